package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.sql.SQLException;

/**
 * A {@link DbUpdateManager} for services working with a {@link TxManager}: the updates run in the
 * transaction the caller has started for its transaction object, each one in a nested transaction
 * that also stores the version reached. Committing the outer transaction is left to the caller, so
 * closing it without finishing rolls back all updates.
 * 
 * @param <T>
 *            The type of the transaction objects of the transaction manager.
 */
public class TxDbUpdateManager<T> extends DbUpdateManager {

	/** The transaction manager of the service. */
	protected final TxManager<T> txManager;

	/**
	 * @param service
	 *            The service class; its simple name is the key of the stored version.
	 * @param txManager
	 *            The transaction manager of the service.
	 * @param logService
	 *            The log service supplying the logger.
	 */
	public TxDbUpdateManager(Class<?> service, TxManager<T> txManager, LogService logService) {
		super(service, logService.getClassSpecificJulLogger(service));
		ArgChecks.notNull(txManager, "txManager");
		this.txManager = txManager;
	}

	/**
	 * Runs the updates from the stored version up to the latest version within the transaction of
	 * the transaction object.
	 * 
	 * @param txObject
	 *            The object the caller has started a writable transaction for.
	 * @param con
	 *            The connection of that transaction.
	 * @throws SQLException
	 *             If the database fails.
	 * @throws UpdateException
	 *             If there is no update path or an update fails.
	 */
	public void performUpdates(T txObject, ExtendedConnection con) throws SQLException, UpdateException {
		ArgChecks.notNull(txObject, "txObject");
		ArgChecks.notNull(con, "con");

		// The stored version is read through the caller's connection, outside the nested
		// transactions.
		int version = con.getSchemaVersion(this.serviceName);
		int latest = getLatestVersion();

		while (version < latest) {
			// An update may skip versions; the loop continues from its target version.
			Update update = getUpdate(version, latest);

			this.logger.info(String.format("Updating the database structure of '%s' from version %d to %d.", this.serviceName,
					update.getFromVersion(), update.getToVersion()));
			// Each update gets a writable nested transaction; finishing it commits only this
			// level.
			ExtendedConnection updCon = this.txManager.startTransaction(txObject, false);
			try {
				update.performUpdate(updCon);
				// Stored in the same nested transaction as the update, so both are kept or lost
				// together.
				updCon.setSchemaVersion(this.serviceName, update.getToVersion());
				this.txManager.finishTransaction(txObject);
			} catch (UpdateException | SQLException ex) {
				// Rethrown unchanged so callers see the original type; everything else is wrapped
				// with the versions.
				throw ex;
			} catch (Exception ex) {
				String msg = "The update of the database structure of '%s' from version %d to %d failed.";
				throw new UpdateException(String.format(msg, this.serviceName, update.getFromVersion(), update.getToVersion()), ex);
			} finally {
				// Always closed, which rolls this level back if finishTransaction was not reached.
				this.txManager.closeTransaction(txObject);
			}
			version = update.getToVersion();
		}

		checkVersion(version, latest);
	}
}
