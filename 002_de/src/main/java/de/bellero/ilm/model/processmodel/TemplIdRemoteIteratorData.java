/*
 * Holds template UUIDs as remote-iterator content, and the overridden generic accessors read and
 * write that one field.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplIdRemoteIteratorData")
public class TemplIdRemoteIteratorData extends RemoteIteratorData<UUID> {

	private static final long serialVersionUID = 1L;

	/**
	 * The content of the requested object data (e.g., instances, templates, monitoring objects)
	 */
	public List<UUID> templIds;

	@Override
	public List<UUID> getContentAbstract() {
		return templIds;
	}

	@Override
	public void setContentAbstract(List<UUID> content) {
		// Stores the caller's list reference as it is, so later changes to that list show here.
		templIds = content;
	}

}
