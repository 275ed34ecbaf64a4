/*
 * Holds full Template objects as remote-iterator content. Both overridden generic accessors work
 * directly on templs, and @Valid on the element type cascades bean validation into each Template.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplRemoteIteratorData")
public class TemplRemoteIteratorData extends RemoteIteratorData<Template> {

	private static final long serialVersionUID = 1L;

	/**
	 * The content of the requested object data (e.g., instances, templates, monitoring objects)
	 */
	public List<@Valid Template> templs;

	@Override
	public List<Template> getContentAbstract() {
		// Null until set.
		return templs;
	}

	@Override
	public void setContentAbstract(List<Template> content) {
		templs = content;
	}

}
