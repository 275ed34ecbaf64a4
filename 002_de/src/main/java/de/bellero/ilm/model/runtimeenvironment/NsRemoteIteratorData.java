/*
 * Iterator data holding ActivityWithNodeState entries in states. The overridden accessors give the
 * base class direct access to that field, with no copy, filtering or null check.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * A RemoteIterator of ActivityWithNodeState.
 */
@XmlType(name = "NsRemoteIteratorData")
public class NsRemoteIteratorData extends RemoteIteratorData<ActivityWithNodeState> {

	private static final long serialVersionUID = 1L;

	public List<@Valid ActivityWithNodeState> states;

	@Override
	public List<ActivityWithNodeState> getContentAbstract() {
		return states;
	}

	@Override
	public void setContentAbstract(List<ActivityWithNodeState> content) {
		states = content;
	}
}
