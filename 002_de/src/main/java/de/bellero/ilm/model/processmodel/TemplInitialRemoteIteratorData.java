/*
 * Holds full Template objects as the content of an initial remote-iterator result, with the
 * generic accessors mapped to the templs field.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplInitialRemoteIteratorData")
public class TemplInitialRemoteIteratorData extends InitialRemoteIteratorData<Template> {

	private static final long serialVersionUID = 1L;

	/**
	 * The content of the requested object data (e.g., instances, templates, monitoring objects)
	 */
	public List<@Valid Template> templs;

	@Override
	public List<Template> getContentAbstract() {
		// Returns the same list that setContentAbstract stored, so both accessors share one
		// reference.
		return templs;
	}

	@Override
	public void setContentAbstract(List<Template> content) {
		templs = content;
	}

}
