package de.bellero.ilm.base.sessionmanagement;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * Transformation class for serializing the internals of a remote iterator of rich agents.
 */
@XmlType(name = "RaRemoteIteratorData")
public class RaRemoteIteratorData extends RemoteIteratorData<RichAgent> {
	/**
	 * Same content handling as the initial variant, but used for any call.
	 */
	private static final long serialVersionUID = 1L;

	/** The rich agents received in (any) call. */
	public List<@Valid RichAgent> agents;

	/**
	 * Returns the field itself, not a copy.
	 */
	@Override
	public List<RichAgent> getContentAbstract() {
		return this.agents;
	}

	/**
	 * Stores the given list by reference.
	 */
	@Override
	public void setContentAbstract(List<RichAgent> content) {
		this.agents = content;
	}
}
