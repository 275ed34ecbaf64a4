package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.LockDescription;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.SerialisableProcessType;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.TemplateInformation;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes templates, instances, their statuses and the bookkeeping files of the XML file storages
 * to XML files (see {@link ProcessModelXMLImport} for the reading side).
 */
public class ProcessModelXMLExport {

	/** The namespace of the process model documents. */
	static final String	NS					= "http://www.bellero.de/adept2/processmodel";

	/** The format version of template documents. */
	static final String	TEMPLATE_VERSION	= "16";

	/** The format version of instance documents. */
	static final String	INSTANCE_VERSION	= "3";

	/** The format version of the bookkeeping files (locks, mappings, process types, information). */
	static final String	FILE_VERSION		= "1";

	/**
	 * Creates an exporter.
	 */
	public ProcessModelXMLExport() {
		// stateless
	}

	/**
	 * Writes an element as the root of a new document to a file.
	 * @param document the document the element was created with
	 * @param root the root element
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	private static void write(Document document, Element root, File file) throws IOException, XMLFormatException {
		// DOM allows only one document element, so a document cannot take a second root; every
		// public writer therefore creates a fresh document.
		document.appendChild(root);
		XMLHelperTools.writeDocumentToFile(document, file, null);
	}

	/**
	 * Writes a template together with its status to a template file.
	 * @param template the template
	 * @param templateStatus the status or <code>null</code>
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeTemplateAndStatusToFile(Template template, TemplateStatus templateStatus, File file)
			throws IOException, XMLFormatException {
		// A new document per call keeps the exporter free of state, so one instance can serve any
		// number of writes.
		Document document = XMLHelperTools.createDocument();
		// The element must be built with the same document it is appended to, because DOM nodes
		// belong to the document that created them.
		write(document, ProcessModelXMLExportTools.createTemplateElement(document, template, templateStatus), file);
	}

	/**
	 * Writes an executable instance together with its status to an instance file.
	 * @param instance the instance
	 * @param instanceStatus the status or <code>null</code>
	 * @param file the file
	 * @param structure the template to store in the file or <code>null</code> to store only the ID
	 *        of the template of the instance
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeExecutableInstanceAndStatusToFile(ExecutableInstance instance, InstanceStatus instanceStatus,
			File file, Template structure) throws IOException, XMLFormatException {
		Document document = XMLHelperTools.createDocument();
		// The tools method takes the structure before the status, the reverse of this method's
		// parameter order.
		write(document,
				ProcessModelXMLExportTools.createExecutableInstanceElement(document, instance, structure, instanceStatus),
				file);
	}

	/**
	 * @param locks the template locks by template ID
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeTemplateLocksToFile(Map<UUID, LockDescription> locks, File file)
			throws IOException, XMLFormatException {
		// Template and instance locks share the value type but have separate element builders, so
		// mixing up the two writers produces the wrong kind of lock file.
		Document document = XMLHelperTools.createDocument();
		write(document, ProcessModelXMLExportTools.createTemplateLocksElement(document, locks), file);
	}

	/**
	 * @param locks the instance locks by instance ID
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeInstanceLocksToFile(Map<UUID, LockDescription> locks, File file)
			throws IOException, XMLFormatException {
		Document document = XMLHelperTools.createDocument();
		write(document, ProcessModelXMLExportTools.createInstanceLocksElement(document, locks), file);
	}

	/**
	 * @param mapping the parent template IDs by embedded template ID
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeEmbeddedTemplateMappingToFile(Map<UUID, UUID> mapping, File file)
			throws IOException, XMLFormatException {
		// Keys are embedded template IDs and values their parent template IDs; a key appears once,
		// so an embedded template maps to exactly one parent.
		Document document = XMLHelperTools.createDocument();
		write(document, ProcessModelXMLExportTools.createEmbeddedTemplateMappingElement(document, mapping), file);
	}

	/**
	 * @param mapping the base template IDs by template ID
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeBaseTemplateMappingToFile(Map<UUID, UUID> mapping, File file)
			throws IOException, XMLFormatException {
		Document document = XMLHelperTools.createDocument();
		write(document, ProcessModelXMLExportTools.createBaseTemplateMappingElement(document, mapping), file);
	}

	/**
	 * @param mapping the instance IDs (or <code>null</code>) by instance-specific template ID
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeAdhocTemplateMappingToFile(Map<UUID, UUID> mapping, File file)
			throws IOException, XMLFormatException {
		// Unlike the other mappings, values may be null here, for templates that have no instance.
		Document document = XMLHelperTools.createDocument();
		write(document, ProcessModelXMLExportTools.createAdhocTemplateMappingElement(document, mapping), file);
	}

	/**
	 * @param processTypes the process types
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeProcessTypesToFile(Set<SerialisableProcessType> processTypes, File file)
			throws IOException, XMLFormatException {
		// Duplicates are removed by SerialisableProcessType equality, so each pair of name and
		// root ID is written once, while one name may occur with several root IDs.
		Document document = XMLHelperTools.createDocument();
		write(document, ProcessModelXMLExportTools.createProcessTypesElement(document, processTypes), file);
	}

	/**
	 * @param informations the information by template ID
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 * @throws XMLFormatException if the document cannot be serialised
	 */
	public void writeTemplateInformationsToFile(Map<UUID, TemplateInformation> informations, File file)
			throws IOException, XMLFormatException {
		Document document = XMLHelperTools.createDocument();
		write(document, ProcessModelXMLExportTools.createTemplateInformationsElement(document, informations), file);
	}
}
