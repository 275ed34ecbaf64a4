/*
 * Iterator data of SessionContextResponse items kept in contexts. getContentAbstract hands out
 * that field, and setContentAbstract overwrites it with the caller's list reference.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * A RemoteIterator of SessionContextResponses.
 */
@XmlType(name = "ScRemoteIteratorData")
public class ScRemoteIteratorData extends RemoteIteratorData<SessionContextResponse> {

	private static final long serialVersionUID = 1L;

	public List<@Valid SessionContextResponse> contexts;

	@Override
	public List<SessionContextResponse> getContentAbstract() {
		return contexts;
	}

	@Override
	public void setContentAbstract(List<SessionContextResponse> content) {
		contexts = content;
	}
}
