/*
 * Serves identifiers of an activity repository, both as committed revisions and as per-branch
 * development copies, using the same call pattern as the icon manager. Arguments are checked
 * first, then sessionActive is called, a storage connection or iterator transaction is opened, the
 * identifier storage is called, and everything is released in reverse order. Reads reserve
 * connections with true and writes with false. outdateIdentifier adds the one rule of its own:
 * identifiers that SystemIdentifier recognises are refused before any storage access.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.SystemIdentifier;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class DefaultIdentifierManager extends AbstractManager implements IdentifierManager {

	/**
	 * Holds no fields of its own; storage and session handling come through AbstractManager from
	 * the given repository.
	 */
	public DefaultIdentifierManager(DefaultActivityRepository activityRepository) {
		super(activityRepository);
	}

	/**
	 * The connection is unreserved before sessionFinished, through the nested finally blocks. If
	 * reserveConnection throws, only sessionFinished runs. A failed null check throws before
	 * sessionActive is called.
	 */
	@Override
	public Collection<Identifier> getLatestIdentifiers(SessionToken session, boolean productionOnly) {
		ArgChecks.notNull(session, "session");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIdentifierStorage().getLatestIdentifiers(session, productionOnly);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * closeIteratorTransaction runs in the finally block as soon as the iterator is returned, so
	 * the transaction covers only the iterator's creation and none of the caller's later fetches.
	 */
	@Override
	public RemoteIterator<List<Identifier>> getLatestIdentifiersIterator(SessionToken session, boolean productionOnly) {
		ArgChecks.notNull(session, "session");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIdentifierStorage().getLatestIdentifiersIterator(session, productionOnly);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Identifier getLatestIdentifier(SessionToken session, UUID identifierID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIdentifierStorage().getLatestIdentifier(session, identifierID);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public List<Identifier> getIdentifierRevisions(SessionToken session, UUID identifierID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIdentifierStorage().getIdentifierRevisionHistory(session, identifierID);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<Identifier>> getIdentifierRevisionsIterator(SessionToken session, UUID identifierID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIdentifierStorage().getIdentifierRevisionHistoryIterator(session, identifierID);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * notNegative lets revision 0 through and stops a negative value such as -1 before the session
	 * is touched.
	 */
	@Override
	public Collection<Identifier> getIdentifiersRevision(SessionToken session, long revision) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIdentifierStorage().getIdentifiersOfRevision(session, revision);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<Identifier>> getIdentifiersRevisionIterator(SessionToken session, long revision) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIdentifierStorage().getIdentifiersOfRevisionIterator(session, revision);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Both the id and the revision select the result, so a revision number alone is not enough
	 * here.
	 */
	@Override
	public Identifier getIdentifierRevision(SessionToken session, UUID identifierID, long revision) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		ArgChecks.notNegative(revision, "revision");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIdentifierStorage().getIdentifierRevision(session, identifierID, revision);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The third argument to storage is fixed to false, matching the iterator variant below, so
	 * both views of a branch are built the same way.
	 */
	@Override
	public Collection<Identifier> getDevelopmentIdentifiers(SessionToken session, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIdentifierStorage().getDevelopmentIdentifiers(session, branch, false);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<Identifier>> getDevelopmentIdentifiersIterator(SessionToken session, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().startIteratorTransaction(session);
			try {
				return getStorage().getIdentifierStorage().getDevelopmentIdentifiersIterator(session, branch, false);
			} finally {
				getStorage().closeIteratorTransaction(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Identifier getDevelopmentIdentifier(SessionToken session, UUID identifierID, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, true);
			try {
				return getStorage().getIdentifierStorage().getDevelopmentIdentifier(session, identifierID, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * This write reserves its connection with false. The identifier is passed to storage after
	 * only a null check and the branch range check.
	 */
	@Override
	public void storeDevelopmentIdentifier(SessionToken session, Identifier identifier, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifier, "identifier");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, false);
			try {
				getStorage().getIdentifierStorage().storeDevelopmentIdentifier(session, identifier, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The revert is delegated to storage for one identifier on one branch, under a write
	 * reservation.
	 */
	@Override
	public void revertDevelopmentIdentifier(SessionToken session, UUID identifierID, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);
		try {
			getStorage().reserveConnection(session, false);
			try {
				getStorage().getIdentifierStorage().revertDevelopmentIdentifier(session, identifierID, branch);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public CheckReport simulateUpdateOfDevelopmentIdentifier(SessionToken session, UUID identifierID, long branch) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		ArgChecks.notNegative(branch, "branch");
		sessionActive(session);

		try {
			// TODO: implement
			throw new UnsupportedOperationException("not yet implemented");
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Outdating applies to the identifier as a whole; no branch argument is taken.
	 */
	@Override
	public void outdateIdentifier(SessionToken session, UUID identifierID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(identifierID, "identifierID");
		sessionActive(session);
		try {
			// The system-identifier check runs before a connection is reserved, so a refused id
			// never reaches storage. Because it sits inside the outer try, sessionFinished still
			// runs after the IllegalArgumentException.
			if (SystemIdentifier.isSystemIdentifier(identifierID)) {
				String msg = "System identifiers cannot be outdated!";
				throw new IllegalArgumentException(msg);
			}
			getStorage().reserveConnection(session, false);
			try {
				getStorage().getIdentifierStorage().outdateIdentifier(session, identifierID);
			} finally {
				getStorage().unreserveConnection(session);
			}
		} finally {
			sessionFinished(session);
		}
	}
}
