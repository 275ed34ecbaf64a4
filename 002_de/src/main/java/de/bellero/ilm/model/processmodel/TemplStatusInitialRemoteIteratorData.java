/*
 * Holds TemplateStatus objects as the content of an initial remote-iterator result, and
 * getContentAbstract and setContentAbstract read and replace the templStatuses field.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplStatusInitialRemoteIteratorData")
public class TemplStatusInitialRemoteIteratorData extends InitialRemoteIteratorData<TemplateStatus> {

	private static final long serialVersionUID = 1L;

	/**
	 * The content of the requested object data (e.g., instances, templates, monitoring objects)
	 */
	public List<@Valid TemplateStatus> templStatuses;

	@Override
	public List<TemplateStatus> getContentAbstract() {
		return templStatuses;
	}

	/**
	 * Replaces the list by reference, and nothing is merged or copied.
	 */
	@Override
	public void setContentAbstract(List<TemplateStatus> content) {
		templStatuses = content;
	}

}
