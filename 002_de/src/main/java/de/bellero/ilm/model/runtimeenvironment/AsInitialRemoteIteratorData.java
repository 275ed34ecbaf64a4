/*
 * Initial iterator fragment whose content is a list of ActivityWithActState. The base class's
 * generic content accessors are mapped onto the states field, so reading and writing share the
 * same list reference and may see null.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * An initial fragment of a RemoteIterator of ActivityWithActState.
 */
@XmlType(name = "AsInitialRemoteIteratorData")
public class AsInitialRemoteIteratorData
extends InitialRemoteIteratorData<ActivityWithActState> {

	private static final long serialVersionUID = 1L;

	public List<@Valid ActivityWithActState> states;

	@Override
	public List<ActivityWithActState> getContentAbstract() {
		return states;
	}

	@Override
	public void setContentAbstract(List<ActivityWithActState> content) {
		states = content;
	}
}
