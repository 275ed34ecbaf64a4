package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.service.InvalidServiceUsageException;

/**
 * Signals that a transaction, or the level of a nested transaction, has already been finished (or is only a connection reservation) and cannot be used any more.
 */
public class TransactionFinishedException extends InvalidServiceUsageException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The description of the problem.
	 */
	public TransactionFinishedException(String message) {
		// Only a message; no cause is kept.
		super(message);
	}
}
