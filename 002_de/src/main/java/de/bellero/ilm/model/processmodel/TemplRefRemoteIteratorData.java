/*
 * Holds TemplateReference objects as the content of a remote-iterator result, with both overridden
 * generic accessors bound to the one templRefs field.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplRefRemoteIteratorData")
public class TemplRefRemoteIteratorData extends RemoteIteratorData<TemplateReference> {

	private static final long serialVersionUID = 1L;

	/**
	 * The content of the requested object data (e.g., instances, templates, monitoring objects)
	 */
	public List<@Valid TemplateReference> templRefs;

	@Override
	public List<TemplateReference> getContentAbstract() {
		// No copy is made, so a caller that changes this list changes the stored content.
		return templRefs;
	}

	@Override
	public void setContentAbstract(List<TemplateReference> content) {
		templRefs = content;
	}

}
