package de.bellero.adept2.base.dbaccess.updatemanager;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.util.ArgChecks;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the database structure of a service to its latest version. The service registers one
 * {@link Update} per version step; the version reached is kept in the table
 * <code>SchemaVersions</code> under the simple name of the service class. A database without a
 * stored version has the version <code>-1</code>, so the service registers an update starting at
 * <code>-1</code> that creates (or adopts) its tables.
 * <p>
 * {@link #performUpdates(ExtendedConnection)} runs the updates one after the other, each followed by
 * storing the version reached and, on a connection without auto commit, a commit.
 */
public class DbUpdateManager {

	/**
	 * One step of the database structure from one version to another.
	 */
	public static abstract class Update {

		/** The version this update starts from. */
		private final int fromVersion;

		/** The version reached by this update. */
		private final int toVersion;

		/** The logger of the update manager this update is registered at. */
		private Logger logger;

		/**
		 * @param fromVersion
		 *            The version this update starts from (<code>-1</code> for no version).
		 * @param toVersion
		 *            The version reached by this update; greater than <code>fromVersion</code>.
		 */
		public Update(int fromVersion, int toVersion) {
			// Equal versions are rejected as well as falling ones. An update from 3 to 3 would
			// leave the version unchanged, and performUpdates would loop forever picking the same
			// update.
			if (toVersion <= fromVersion) {
				String msg = "An update must raise the version, but goes from %d to %d.";
				throw new IllegalArgumentException(String.format(msg, fromVersion, toVersion));
			}
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
		}

		/**
		 * @return The version this update starts from.
		 */
		public int getFromVersion() {
			return this.fromVersion;
		}

		/**
		 * @return The version reached by this update.
		 */
		public int getToVersion() {
			return this.toVersion;
		}

		/**
		 * @return The logger of the update manager this update is registered at.
		 */
		protected Logger getLogger() {
			return this.logger;
		}

		/**
		 * Changes the database structure from the start version to the target version.
		 * 
		 * @param con
		 *            The connection to use; the update must neither commit nor close it.
		 * @throws Exception
		 *             If the update fails.
		 */
		public abstract void performUpdate(ExtendedConnection con) throws Exception;

		@Override
		public String toString() {
			return String.format("Update(%d -> %d)", this.fromVersion, this.toVersion);
		}
	}

	/** The name under which the version is stored. */
	protected final String serviceName;

	/** The logger. */
	protected final Logger logger;

	/** The registered updates by their start version. */
	protected final Map<Integer, Update> updates;

	/**
	 * @param service
	 *            The service class; its simple name is the key of the stored version.
	 * @param logger
	 *            The logger.
	 */
	public DbUpdateManager(Class<?> service, Logger logger) {
		ArgChecks.notNull(service, "service");
		ArgChecks.notNull(logger, "logger");
		this.serviceName = service.getSimpleName();
		this.logger = logger;
		// Keys are start versions. performUpdates finds each next update by exact key, so the
		// chain works only if every target version is the start of another update or is the latest
		// version.
		this.updates = new TreeMap<>();
	}

	/**
	 * Registers an update. Only one update may start at a version.
	 * 
	 * @param update
	 *            The update.
	 */
	public void registerUpdate(Update update) {
		ArgChecks.notNull(update, "update");
		Integer from = Integer.valueOf(update.getFromVersion());
		// A second update from the same version would make the path ambiguous, so it is refused
		// rather than silently replacing the first one.
		if (this.updates.containsKey(from)) {
			String msg = "The service '%s' already has an update starting at version %d: %s. Cannot register %s.";
			msg = String.format(msg, this.serviceName, update.getFromVersion(), this.updates.get(from), update);
			throw new IllegalArgumentException(msg);
		}
		// The logger is assigned only here, so getLogger returns null in an update that was never
		// registered.
		update.logger = this.logger;
		this.updates.put(from, update);
	}

	/**
	 * @return The highest version a registered update reaches, <code>-1</code> if none is
	 *         registered.
	 */
	public int getLatestVersion() {
		// Starting at -1 makes a manager without updates report the no-version value. A fresh
		// database then counts as current and performUpdates does nothing.
		int ret = -1;
		for (Update update : this.updates.values()) {
			// The highest target is taken, not the last one. For example, updates -1->2 and 0->1
			// give 2.
			ret = Math.max(ret, update.getToVersion());
		}
		return ret;
	}

	/**
	 * @return The name under which the version of the service is stored.
	 */
	public String getServiceName() {
		return this.serviceName;
	}

	/**
	 * Runs the updates from the stored version up to the latest version. After each update the
	 * version reached is stored and, if the connection does not use auto commit, committed; a
	 * failing update is rolled back.
	 * 
	 * @param con
	 *            The connection to use.
	 * @throws SQLException
	 *             If the database fails.
	 * @throws UpdateException
	 *             If there is no update path or an update fails.
	 */
	public void performUpdates(ExtendedConnection con) throws SQLException, UpdateException {
		ArgChecks.notNull(con, "con");

		int version = con.getSchemaVersion(this.serviceName);
		int latest = getLatestVersion();

		// Each step jumps to the update's target, which may skip versions. With updates -1->3 and
		// 3->5, a stored -1 takes two steps. A stored version at or above latest skips the loop.
		while (version < latest) {
			// Throws when the chain has a gap, for example stored 1 with updates starting only at
			// -1 and 2. Updates done in earlier rounds are already committed and stay.
			Update update = getUpdate(version, latest);

			this.logger.info(String.format("Updating the database structure of '%s' from version %d to %d.", this.serviceName,
					update.getFromVersion(), update.getToVersion()));
			try {
				update.performUpdate(con);
				// The version is stored before the commit so both land in one transaction. If
				// either fails, the update's changes are rolled back with it.
				con.setSchemaVersion(this.serviceName, update.getToVersion());
				if (!con.getAutoCommit()) {
					con.commit();
				}
			} catch (Exception ex) {
				// Without auto commit this discards the update and the version row together. With
				// auto commit nothing is undone, and statements already run by the update stay.
				rollbackQuietly(con);
				// An UpdateException raised by the update itself keeps its own message instead of
				// being wrapped.
				if (ex instanceof UpdateException) {
					throw (UpdateException) ex;
				}
				String msg = "The update of the database structure of '%s' from version %d to %d failed.";
				throw new UpdateException(String.format(msg, this.serviceName, update.getFromVersion(), update.getToVersion()), ex);
			}
			// Each update's target becomes the key that getUpdate looks up in the next round.
			version = update.getToVersion();
		}

		// Only a stored version above latest is left to report here. It is logged, not rejected,
		// so performUpdates returns normally.
		checkVersion(version, latest);
	}

	/**
	 * Returns the update starting at a version.
	 * 
	 * @param version
	 *            The current version.
	 * @param latest
	 *            The latest version.
	 * @return The update.
	 * @throws UpdateException
	 *             If no update starts at the version.
	 */
	protected Update getUpdate(int version, int latest) throws UpdateException {
		Update update = this.updates.get(Integer.valueOf(version));
		if (update == null) {
			String msg = "The database structure of '%s' has the version %d, but there is no update from it to the latest version %d.";
			throw new UpdateException(String.format(msg, this.serviceName, version, latest));
		}
		return update;
	}

	/**
	 * Logs a database structure newer than the registered updates know.
	 * 
	 * @param version
	 *            The version reached.
	 * @param latest
	 *            The latest version.
	 */
	protected void checkVersion(int version, int latest) {
		if (version > latest) {
			String msg = "The database structure of '%s' has the version %d, which is newer than the latest known version %d.";
			this.logger.warning(String.format(msg, this.serviceName, version, latest));
		}
	}

	private void rollbackQuietly(ExtendedConnection con) {
		try {
			// With auto commit there is no open transaction to roll back.
			if (!con.getAutoCommit()) {
				con.rollback();
			}
		} catch (SQLException | RuntimeException ex) {
			// A failing rollback is only logged, so the caller receives the update's exception
			// rather than this one.
			this.logger.log(Level.WARNING, "Rolling back a failed database update failed. Ignoring it.", ex);
		}
	}
}
