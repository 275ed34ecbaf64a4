package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.wrapper.DatabaseMetaDataGuard;
import de.bellero.adept2.base.dbaccess.wrapper.ExtendedConnectionGuard;

import java.sql.DatabaseMetaData;

/**
 * A {@link DatabaseMetaDataGuard} holding the driver meta data it wraps.
 */
public class DefaultDatabaseMetaDataGuard extends DatabaseMetaDataGuard {

	/** The wrapped meta data. */
	private final DatabaseMetaData metaData;

	/**
	 * @param metaData
	 *            The meta data to wrap.
	 * @param conn
	 *            The guard of the connection the meta data belongs to.
	 * @param unwrapAllowed
	 *            Whether the meta data may be unwrapped.
	 */
	public DefaultDatabaseMetaDataGuard(DatabaseMetaData metaData, ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		super(conn, unwrapAllowed);
		this.metaData = metaData;
	}

	/**
	 * Returns the meta data given to the constructor unchanged. The constructor does not check it
	 * for null, but DefaultExtendedConnectionGuard only creates this guard for non-null meta data.
	 */
	@Override
	protected DatabaseMetaData unwrapDatabaseMetaData() {
		return this.metaData;
	}
}
