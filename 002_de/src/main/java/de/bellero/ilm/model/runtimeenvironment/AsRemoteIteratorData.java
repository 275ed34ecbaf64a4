/*
 * Iterator data for ActivityWithActState items: getContentAbstract returns the states field
 * itself, and setContentAbstract stores the given list without copying it, so later changes to
 * that list show through.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * A RemoteIterator of ActivityWithActState.
 */
@XmlType(name = "AsRemoteIteratorData")
public class AsRemoteIteratorData extends RemoteIteratorData<ActivityWithActState> {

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
