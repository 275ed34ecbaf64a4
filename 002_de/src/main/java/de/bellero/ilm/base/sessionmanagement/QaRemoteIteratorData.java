package de.bellero.ilm.base.sessionmanagement;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * Transformation class for serializing the internals of a remote iterator of qualified agents.
 */
@XmlType(name = "QaRemoteIteratorData")
public class QaRemoteIteratorData extends RemoteIteratorData<QualifiedAgent> {
	/**
	 * Same content handling as the initial variant, but used for any call.
	 */
	private static final long serialVersionUID = 1L;

	/** The agents received in (any) call. */
	public List<@Valid QualifiedAgent> agents;

	/**
	 * Returns the field itself, not a copy.
	 */
	@Override
	public List<QualifiedAgent> getContentAbstract() {
		return this.agents;
	}

	@Override
	public void setContentAbstract(List<QualifiedAgent> content) {
		this.agents = content;
	}
}
