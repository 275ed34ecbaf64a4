/*
 * Holds TemplateStatus objects as the content of a remote-iterator result, bound to the overridden
 * generic accessors for TemplateStatus content.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplStatusRemoteIteratorData")
public class TemplStatusRemoteIteratorData extends RemoteIteratorData<TemplateStatus> {

	private static final long serialVersionUID = 1L;

	/**
	 * The content of the requested object data (e.g., instances, templates, monitoring objects)
	 */
	public List<@Valid TemplateStatus> templStatuses;

	@Override
	public List<TemplateStatus> getContentAbstract() {
		// Hands out the stored list itself, which is the same list the setter was given.
		return templStatuses;
	}

	@Override
	public void setContentAbstract(List<TemplateStatus> content) {
		templStatuses = content;
	}

}
