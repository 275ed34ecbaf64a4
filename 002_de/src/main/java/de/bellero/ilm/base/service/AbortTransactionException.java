package de.bellero.ilm.base.service;

import de.bellero.ilm.base.sessionmanagement.Session;
import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.service.AbortTransactionException}-equivalent.
 */
@XmlType(name = "AbortTransactionException")
public class AbortTransactionException extends IlmException {
	private static final long serialVersionUID = 1L;

	/** The provided session. */
	@NotNull
	@XmlElement(required = true)
	public Session session;

	/**
	 * Default constructor, set session to <code>null</code>.
	 */
	public AbortTransactionException() {
	}

	/**
	 * Creates an exception description based on an adept counterpart.
	 *
	 * @param ate
	 *            Exception to be converted to the ILM equivalent.
	 */
	public AbortTransactionException(@NotNull final de.bellero.adept2.base.service.AbortTransactionException ate) {
		// The session is converted through toIlmSession, so only ids, caller URIs and parent chain
		// are kept.
		super(ate);
		this.session = de.bellero.ilm.base.sessionmanagement.Transformation.toIlmSession(ate.getSession());
	}
}
