package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.service.InvalidServiceUsageException;

/**
 * Signals that no transaction has been started for a transaction object.
 */
public class TransactionUnknownException extends InvalidServiceUsageException {

	/**
	 * Fixed serial version; change it only if the serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The description of the problem.
	 */
	public TransactionUnknownException(String message) {
		super(message);
	}
}
