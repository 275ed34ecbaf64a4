package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set iterator implementation for {@link QualifiedAgent}s, see {@link ResultSetRemoteIterator}\<
 * {@link QualifiedAgent}>
 *
 */
public class QualifiedAgentResSetIterator extends ResultSetRemoteIterator<QualifiedAgent> {

	/**
	 * Constructs a new instance of this class
	 *
	 * @param resultSet
	 *            resultSet from which the object references are obtained
	 * @param aliveTime
	 *            minimum time in ms for the underlying resultSet to be kept alive
	 * @throws DataSourceException
	 *             wrapping a generic SQLException in the case of a JDBC error
	 */
	public QualifiedAgentResSetIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException {
		super(resultSet, aliveTime);
	}

	@Override
	protected QualifiedAgent getObject(ResultSet resultSet) throws SQLException {
		// Column layout follows the SAR query: 1 org position id, 2 org position name, 3 agent id,
		// 4 agent user name.
		String orgPosName = resultSet.getString(2);
		if (orgPosName == null) {
			// failsafe: a missing org position name is replaced by an empty name
			orgPosName = "";
		}
		// Argument order differs from the column order: agent id and user name come first, then
		// the org position id and name.
		return QualifiedAgent.create(resultSet.getLong(3), resultSet.getString(4), resultSet.getLong(1), orgPosName);
	}

}
