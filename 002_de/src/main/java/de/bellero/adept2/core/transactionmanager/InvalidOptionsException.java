package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.service.InvalidServiceUsageException;

/**
 * Signals that a nested transaction was requested with options (writable, hierarchical, isolation) the transaction already started for the object cannot provide.
 */
public class InvalidOptionsException extends InvalidServiceUsageException {

	/**
	 * Fixed serial version; change it only if the serialized form of this exception stops being
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The description of the problem.
	 */
	public InvalidOptionsException(String message) {
		super(message);
	}
}
