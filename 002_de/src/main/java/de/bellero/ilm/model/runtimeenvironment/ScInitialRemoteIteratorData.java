/*
 * Initial iterator fragment of SessionContextResponse items, each holding a context or an
 * exception. The base class's content accessors read and replace the contexts field directly,
 * without copying it.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * An initial fragment of a RemoteIterator of SessionContextResponses.
 */
@XmlType(name = "ScInitialRemoteIteratorData")
public class ScInitialRemoteIteratorData
extends InitialRemoteIteratorData<SessionContextResponse> {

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
