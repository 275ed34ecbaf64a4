package de.bellero.filero.datasource;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a node in the archive structure of FILERO.<br/>
 * Nodes in the archive structure can be archives or they represent a section inside an archive.<br/>
 * They can contain Objects (FILERO records) and can belong to any FILERO class.
 */
public interface FileroArchiveNode extends Serializable {

	/**
	 * @return the id of this archive node which is unique for all FILERO instances (the ID is also independent of the
	 *         used FILERO LANGUAGE because the according caption can be translated IDs cannot)
	 */
	long getId();

	/**
	 * @return the full path to this archive node (separated by the "/" character)
	 */
	String getArchiveNodePath();

	/**
	 * @return the ID of the parent archive node (or null if there is none)
	 */
	Long getParentId();

	/**
	 * @return the IDs of this archive node's children
	 */
	List<Long> getChildNodeIds();

	/**
	 * @return the name of this archive node (which is the caption in the current FILERO LANGUAGE)
	 */
	String getName();

	/**
	 * @return the language-specific caption to be used in the current FILERO LANGUAGE
	 */
	String getCaption(Locale... fallbackLanguages);

	/**
	 * @return the language-specific caption to be used in the specified FILERO LANGUAGE
	 */
	String getCaption(String... language);

	/**
	 * @return the captions in all languages for which a caption has been defined. Key is the language abbreviation in
	 *         uppercase letters.
	 */
	Map<String, String> getCaptions();

}
