package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.LockDescription;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.SerialisableProcessType;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.TemplateInformation;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads templates, instances, their statuses and the bookkeeping files of the XML file storages
 * from XML files or documents (see {@link ProcessModelXMLExport} for the writing side). The
 * format version of every file is checked; a file in another version is refused with a
 * {@link VersionException}.
 */
public class ProcessModelXMLImport {

	/** The factory the model objects are created with. */
	private final ProcessModelFactory	pmf;

	/**
	 * @param pmf the factory the model objects are created with
	 */
	public ProcessModelXMLImport(ProcessModelFactory pmf) {
		// The factory is checked once here; every non-static reader below passes it on without
		// checking it again.
		this.pmf = ArgChecks.notNull(pmf, "pmf");
	}

	/**
	 * Checks the format version of a file.
	 * @param found the version found (may be <code>null</code> or empty)
	 * @param expected the version this import reads
	 * @param what the kind of file, for the message
	 * @throws VersionException if the versions differ
	 */
	static void checkVersion(String found, String expected, String what) throws VersionException {
		// Calling equals on expected means a null found version is refused as a mismatch instead
		// of throwing a NullPointerException. The match is exact, so no older or newer version is
		// accepted and no surrounding whitespace is ignored.
		if (!expected.equals(found)) {
			// A missing version appears as 'null' in the message.
			String msg = String.format("The %s has the format version '%s', but only version '%s' can be read.", what,
					found, expected);
			throw new VersionException(msg);
		}
	}

	/**
	 * @param file an XML file
	 * @return its root element
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 */
	private static Element readRoot(File file) throws IOException, XMLFormatException {
		// Only the root element is kept. The instance readers need the whole Document, so they
		// parse their files themselves instead of using this.
		return XMLHelperTools.getDocumentFromFile(file, null, null).getDocumentElement();
	}

	// -------------------------------------------------------------------------
	// templates
	// -------------------------------------------------------------------------

	/**
	 * Reads a template from a template file.
	 * @param file the file
	 * @return the template
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public Template getTemplateFromFile(File file) throws IOException, XMLFormatException, VersionException {
		// getTemplate checks the version before it reads anything else.
		return getTemplate(readRoot(file));
	}

	/**
	 * Reads a template from a stream holding a template document.
	 * @param in the stream
	 * @return the template
	 * @throws IOException if the stream cannot be read
	 * @throws XMLFormatException if the stream holds no well-formed XML
	 * @throws VersionException if the document has another format version
	 */
	public Template getTemplateFromStream(InputStream in) throws IOException, XMLFormatException, VersionException {
		// A missing stream is refused with an IOException, so it matches the declared exceptions
		// instead of failing inside the parser.
		if (in == null) {
			throw new IOException("No stream to read the template from.");
		}
		return getTemplate(XMLHelperTools.getDocumentFromStream(in).getDocumentElement());
	}

	/**
	 * @param root the template element
	 * @return the template
	 * @throws IOException if an embedded part cannot be read
	 * @throws VersionException if the element has another format version
	 */
	private Template getTemplate(Element root) throws IOException, VersionException {
		// The version is checked before the template is built, so a file of another version is
		// never partly read.
		checkVersion(ProcessModelXMLImportTools.getTemplateVersion(root), ProcessModelXMLExport.TEMPLATE_VERSION,
				"template");
		return ProcessModelXMLImportTools.getTemplate(this.pmf, root);
	}

	/**
	 * Reads the status of a template from its template file.
	 * @param file the file
	 * @return the status or <code>null</code> if the file holds none
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public TemplateStatus getTemplateStatusFromTemplateFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		// This repeats the check in getTemplate because the status is read straight from the root.
		// Both checks must expect the same version.
		checkVersion(ProcessModelXMLImportTools.getTemplateVersion(root), ProcessModelXMLExport.TEMPLATE_VERSION,
				"template");
		return ProcessModelXMLImportTools.getTemplateStatus(this.pmf, root);
	}

	// -------------------------------------------------------------------------
	// instances
	// -------------------------------------------------------------------------

	/**
	 * @param document an instance document
	 * @return the instance element
	 * @throws VersionException if the document has another format version
	 */
	private static Element getInstanceRoot(Document document) throws VersionException {
		Element root = document.getDocumentElement();
		// Every public instance-document reader passes through here, so the version is checked on
		// each call, even when the same document is read several times.
		checkVersion(ProcessModelXMLImportTools.getInstanceVersion(root), ProcessModelXMLExport.INSTANCE_VERSION,
				"instance");
		return root;
	}

	/**
	 * Reads an executable instance whose template is stored in the instance file.
	 * @param executionFactory the factory for the executable instance
	 * @param file the instance file
	 * @return the instance
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public ExecutableInstance getExecutableInstanceFromFile(ExecutionFactory executionFactory, File file)
			throws IOException, XMLFormatException, VersionException {
		// The file is parsed to a Document rather than through readRoot because the document
		// reader takes a Document. The null template means the template must be stored in the
		// file.
		return getExecutableInstanceFromDocument(executionFactory, XMLHelperTools.getDocumentFromFile(file, null, null),
				null);
	}

	/**
	 * Reads an executable instance from an instance document.
	 * @param executionFactory the factory for the executable instance
	 * @param document the document
	 * @param template the template of the instance if it is not stored in the document, else
	 *        <code>null</code>
	 * @return the instance
	 * @throws IOException if the stored template cannot be read
	 * @throws XMLFormatException if the document is malformed
	 * @throws VersionException if the document has another format version
	 */
	public ExecutableInstance getExecutableInstanceFromDocument(ExecutionFactory executionFactory, Document document,
			Template template) throws IOException, XMLFormatException, VersionException {
		// getInstanceRoot runs first, so a document of another version is refused before the given
		// template is used.
		return ProcessModelXMLImportTools.getExecutableInstance(this.pmf, executionFactory, getInstanceRoot(document),
				template);
	}

	/**
	 * @param document an instance document
	 * @return whether the instance has been changed
	 * @throws XMLFormatException if the document is malformed
	 * @throws VersionException if the document has another format version
	 */
	public boolean getIsModifiedFromInstanceDocument(Document document) throws XMLFormatException, VersionException {
		// An IllegalArgumentException from the element reader is reported as a format error and
		// keeps its cause. A VersionException is not caught and passes through unchanged.
		try {
			return ProcessModelXMLImportTools.getIsModifiedFromInstanceElement(getInstanceRoot(document));
		} catch (IllegalArgumentException iae) {
			throw new XMLFormatException(iae.getMessage(), iae);
		}
	}

	/**
	 * @param document an instance document whose template is not stored in the document
	 * @return the ID of the template of the instance
	 * @throws XMLFormatException if the document stores the template or is malformed
	 * @throws VersionException if the document has another format version
	 */
	public UUID getTemplateIDFromInstanceDocument(Document document) throws XMLFormatException, VersionException {
		try {
			// This uses the same conversion as above, so callers see a malformed instance document
			// only as an XMLFormatException.
			return ProcessModelXMLImportTools.getTemplateIDFromInstanceElement(getInstanceRoot(document));
		} catch (IllegalArgumentException iae) {
			throw new XMLFormatException(iae.getMessage(), iae);
		}
	}

	/**
	 * Reads the status of an instance from its instance file.
	 * @param file the file
	 * @return the status or <code>null</code> if the file holds none
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public InstanceStatus getInstanceStatusFromInstanceFile(File file)
			throws IOException, XMLFormatException, VersionException {
		return getInstanceStatusFromInstanceDocument(XMLHelperTools.getDocumentFromFile(file, null, null));
	}

	/**
	 * Reads the status of an instance from an instance document.
	 * @param document the document
	 * @return the status or <code>null</code> if the document holds none
	 * @throws VersionException if the document has another format version
	 */
	public InstanceStatus getInstanceStatusFromInstanceDocument(Document document) throws VersionException {
		return ProcessModelXMLImportTools.getInstanceStatus(this.pmf, getInstanceRoot(document));
	}

	/**
	 * @param document an instance document
	 * @return whether the status in the document holds the dates its values were set
	 * @throws VersionException if the document has another format version
	 */
	public boolean instanceStatusDatePresent(Document document) throws VersionException {
		Element root = getInstanceRoot(document);
		// getElementsByTagNameNS searches all descendants, not only direct children. It matches by
		// namespace and local name, so an element without the namespace is not counted. Finding
		// either of the two date elements is enough.
		return root.getElementsByTagNameNS(ProcessModelXMLExport.NS, "migrationStatusDate").getLength() > 0
				|| root.getElementsByTagNameNS(ProcessModelXMLExport.NS, "executionStatusDate").getLength() > 0;
	}

	// -------------------------------------------------------------------------
	// bookkeeping files of the storages
	// -------------------------------------------------------------------------

	/**
	 * @param file a template lock file
	 * @return the locks by template ID
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public static Map<UUID, LockDescription> getTemplateLocksFromFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		// All bookkeeping files share FILE_VERSION, so changing it makes every lock, mapping,
		// process type and template information file unreadable at once. These readers are static
		// because they need no factory.
		checkVersion(ProcessModelXMLImportTools.getTemplateLocksVersion(root), ProcessModelXMLExport.FILE_VERSION,
				"template lock file");
		return ProcessModelXMLImportTools.getTemplateLocks(root);
	}

	/**
	 * @param file an instance lock file
	 * @return the locks by instance ID
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public static Map<UUID, LockDescription> getInstanceLocksFromFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		checkVersion(ProcessModelXMLImportTools.getInstanceLocksVersion(root), ProcessModelXMLExport.FILE_VERSION,
				"instance lock file");
		return ProcessModelXMLImportTools.getInstanceLocks(root);
	}

	/**
	 * @param file a file of embedded template mappings
	 * @return the parent template IDs by embedded template ID
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public static Map<UUID, UUID> getEmbeddedTemplateMappingFromFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		checkVersion(ProcessModelXMLImportTools.getEmbeddedTemplateMappingVersion(root),
				ProcessModelXMLExport.FILE_VERSION, "embedded template mapping file");
		return ProcessModelXMLImportTools.getEmbeddedTemplateMapping(root);
	}

	/**
	 * @param file a file of base template mappings
	 * @return the base template IDs by template ID
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public static Map<UUID, UUID> getBaseTemplateMappingFromFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		checkVersion(ProcessModelXMLImportTools.getBaseTemplateMappingVersion(root), ProcessModelXMLExport.FILE_VERSION,
				"base template mapping file");
		return ProcessModelXMLImportTools.getBaseTemplateMapping(root);
	}

	/**
	 * @param file a file of ad-hoc template mappings
	 * @return the instance IDs (or <code>null</code>) by instance-specific template ID
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public static Map<UUID, UUID> getAdhocTemplateMappingFromFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		checkVersion(ProcessModelXMLImportTools.getAdhocTemplateMappingVersion(root),
				ProcessModelXMLExport.FILE_VERSION, "ad-hoc template mapping file");
		return ProcessModelXMLImportTools.getAdhocTemplateMapping(root);
	}

	/**
	 * @param file a file of process types
	 * @return the process types
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public static Set<SerialisableProcessType> getProcessTypesFromFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		checkVersion(ProcessModelXMLImportTools.getProcessTypesVersion(root), ProcessModelXMLExport.FILE_VERSION,
				"process type file");
		return ProcessModelXMLImportTools.getProcessTypes(root);
	}

	/**
	 * @param file a file of template information
	 * @return the information by template ID
	 * @throws IOException if the file cannot be read
	 * @throws XMLFormatException if the file is no well-formed XML
	 * @throws VersionException if the file has another format version
	 */
	public static Map<UUID, TemplateInformation> getTemplateInformationsFromFile(File file)
			throws IOException, XMLFormatException, VersionException {
		Element root = readRoot(file);
		checkVersion(ProcessModelXMLImportTools.getTemplateInformationsVersion(root),
				ProcessModelXMLExport.FILE_VERSION, "template information file");
		return ProcessModelXMLImportTools.getTemplateInformations(root);
	}
}
