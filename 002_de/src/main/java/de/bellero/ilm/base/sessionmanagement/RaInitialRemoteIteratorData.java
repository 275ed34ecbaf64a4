package de.bellero.ilm.base.sessionmanagement;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * Transformation class for serializing the internals of an initial remote iterator of rich agents.
 */
@XmlType(name = "RaInitialRemoteIteratorData")
public class RaInitialRemoteIteratorData extends InitialRemoteIteratorData<RichAgent> {
	/**
	 * Content is held in agents, which is exposed through the abstract content accessors.
	 */
	private static final long serialVersionUID = 1L;

	/** The agents received in the initial call. */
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
