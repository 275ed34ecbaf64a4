/*
 * Holds TemplateReference objects as the content of an initial remote-iterator result. The generic
 * accessors map onto templRefs, and its @Valid element annotation makes bean validation check each
 * reference.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplRefInitialRemoteIteratorData")
public class TemplRefInitialRemoteIteratorData extends InitialRemoteIteratorData<TemplateReference> {

	private static final long serialVersionUID = 1L;

	/**
	 * The content of the requested object data (e.g., instances, templates, monitoring objects)
	 */
	public List<@Valid TemplateReference> templRefs;

	@Override
	public List<TemplateReference> getContentAbstract() {
		return templRefs;
	}

	@Override
	public void setContentAbstract(List<TemplateReference> content) {
		// Passing null clears the content.
		templRefs = content;
	}

}
