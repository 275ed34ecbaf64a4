/*
 * Serves configuration-set requests by checking arguments and then handing each call to the
 * configuration-set storage reached through getStorage(). Every public call except the one that
 * only throws is wrapped the same way: sessionActive first, then either a reserved connection or
 * an iterator transaction, with both released in nested finally blocks in reverse order. Lookups
 * reserve with the flag true and the three methods that change data pass false. Methods that
 * return a full ConfigurationSet turn the storage form into the model form with getModelFactory().
 * revertDevelopmentCS also works through the ATD and revision storage to decide, for each ATD of
 * the set, whether to revert it or keep it under a new ID.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ConfigurationSetManager;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.model.activitymodel.AMTools;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.Collection;
import java.util.List;

/**
 * Holds no state of its own; each method works only through getStorage() and getModelFactory()
 * from AbstractManager, so calls for different sessions share only what those objects share.
 */
public class DefaultConfigurationSetManager extends AbstractManager implements ConfigurationSetManager {

    public DefaultConfigurationSetManager(DefaultActivityRepository activityRepository) {
        super(activityRepository);
    }

    @Override
    public Collection<CSReference> getLatestCSReferences(SessionToken session, boolean productionOnly) {
        // Arguments are checked before sessionActive, so a rejected argument throws before the
        // session is marked and the outer finally with sessionFinished is never reached.
        ArgChecks.notNull(session, "session");

        // sessionActive is always paired with sessionFinished in the outer finally, so the session
        // is finished even when reserving the connection or the storage call throws.
        sessionActive(session);
        try {
            // The inner finally gives the connection back before the outer finally finishes the
            // session, so release happens in the reverse order of acquisition.
            getStorage().reserveConnection(session, true);
            try {
                // productionOnly goes to storage unchanged; this method adds no filtering of its
                // own.
                return getStorage().getCSStorage().getLatestCSs(session, productionOnly);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<CSReference>> getLatestCSReferencesIterator(SessionToken session, boolean productionOnly) {
        ArgChecks.notNull(session, "session");

        sessionActive(session);
        try {
            // Iterator variants open an iterator transaction instead of reserving a connection,
            // and closeIteratorTransaction runs in finally as soon as the iterator has been
            // obtained or the call has failed.
            getStorage().startIteratorTransaction(session);
            try {
                return getStorage().getCSStorage().getLatestCSsIterator(session, productionOnly);
            } finally {
                getStorage().closeIteratorTransaction(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public CSReference getLatestCSReference(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, true);
            try {
                return getStorage().getCSStorage().getLatestCSReference(session, csName);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public ConfigurationSet getLatestCS(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, true);
            try {
                // The storage object is fetched and converted while the connection is still
                // reserved, because the finally releases it only after the return value has been
                // computed.
                StorageConfigurationSet scs = getStorage().getCSStorage().getLatestCS(session, csName);
                return getModelFactory().convertConfigurationSet(scs);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public List<CSReference> getCSReferenceRevisions(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, true);
            try {
                return getStorage().getCSStorage().getCSRevisionHistory(session, csName);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<CSReference>> getCSReferenceRevisionsIterator(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        sessionActive(session);
        try {
            getStorage().startIteratorTransaction(session);
            try {
                return getStorage().getCSStorage().getCSRevisionHistoryIterator(session, csName);
            } finally {
                getStorage().closeIteratorTransaction(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public Collection<CSReference> getCSReferencesRevision(SessionToken session, long revision) {
        ArgChecks.notNull(session, "session");
        // notNegative lets revision 0 through and rejects values such as -1 before any session
        // work starts.
        ArgChecks.notNegative(revision, "revision");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, true);
            try {
                return getStorage().getCSStorage().getCSsOfRevision(session, revision);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<CSReference>> getCSReferencesRevisionIterator(SessionToken session, long revision) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(revision, "revision");

        sessionActive(session);
        try {
            getStorage().startIteratorTransaction(session);
            try {
                // Same revision rule as the collection variant, so both return views of the same
                // revision for equal arguments.
                return getStorage().getCSStorage().getCSsOfRevisionIterator(session, revision);
            } finally {
                getStorage().closeIteratorTransaction(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public ConfigurationSet getCSRevision(SessionToken session, String csName, long revision) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(revision, "revision");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, true);
            try {
                StorageConfigurationSet scs = getStorage().getCSStorage().getCSRevision(session, csName, revision);
                // Same pattern as getLatestCS, but pinned to the given revision instead of the
                // latest one.
                return getModelFactory().convertConfigurationSet(scs);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public Collection<CSReference> getDevelopmentCSReferences(SessionToken session, long branch) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branch, "branch");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, true);
            try {
                // The third argument is always false here and in the iterator variant, so callers
                // cannot choose it through this class.
                return getStorage().getCSStorage().getDevelopmentCSs(session, branch, false);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<CSReference>> getDevelopmentCSReferencesIterator(SessionToken session, long branch) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branch, "branch");

        sessionActive(session);
        try {
            getStorage().startIteratorTransaction(session);
            try {
                return getStorage().getCSStorage().getDevelopmentCSsIterator(session, branch, false);
            } finally {
                getStorage().closeIteratorTransaction(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public ConfigurationSet getDevelopmentCS(SessionToken session, String csName, long branch) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(branch, "branch");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, true);
            try {
                StorageConfigurationSet scs = getStorage().getCSStorage().getDevelopmentCS(session, csName, branch);
                return getModelFactory().convertConfigurationSet(scs);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void storeDevelopmentCS(SessionToken session, StorageConfigurationSet cs, long branch) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(cs, "cs");
        ArgChecks.notNegative(branch, "branch");

        sessionActive(session);
        try {
            // Writes reserve with the flag false, unlike every lookup in this class, which passes
            // true.
            getStorage().reserveConnection(session, false);
            try {
                // The storage form is passed straight to storage; unlike the read methods, no
                // model-factory conversion takes place.
                getStorage().getCSStorage().storeDevelopmentCS(session, cs, branch);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void revertDevelopmentCS(SessionToken session, String csName, long branch) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(branch, "branch");

        sessionActive(session);
        try {
            getStorage().reserveConnection(session, false);
            try {
                // The development version is loaded only to read its state; the object itself is
                // not changed or stored again.
                StorageConfigurationSet cs = getStorage().getCSStorage().getDevelopmentCS(session, csName, branch);
                // Only a set in IN_DEVELOPMENT is reverted; for any other state the method returns
                // at once, touching neither the ATDs nor the set, and both finally blocks still
                // run.
                if (cs.getState() != State.IN_DEVELOPMENT) {   // CS is unchanged - nothing to do
                    return;
                }

                // The branch's base revision is the point of comparison for the rest of the
                // method: "released" means present in that revision.
                Branch branchObj = getStorage().getRevisionStorage().getBranchData(session, branch);
                long baseRevision = branchObj.getBaseRevision().getRevision();

                // check if this CS exists officially in the base revision
                boolean csExistsAsReleased;
                // Existence is tested by fetching the set at the base revision and discarding the
                // result; only UnknownEntityException counts as absent, and any other exception
                // aborts the whole revert.
                try {
                    getStorage().getCSStorage().getCSRevision(session, csName, baseRevision);
                    csExistsAsReleased = true;
                } catch (UnknownEntityException ex) {
                    csExistsAsReleased = false;
                }

                ATDStorage atdStorage = getStorage().getATDStorage();
                if (!csExistsAsReleased) {  // CS is branch-specific
                    // thus, revert all ATDs as well
                    Collection<ATDReference> atdsOfCs = atdStorage.getDevelopmentATDsOfCS(session, csName, branch, true);
                    for (ATDReference atdRef : atdsOfCs) {
                        atdStorage.revertDevelopmentATD(session, atdRef.getExecutableComponentName(), atdRef.getOperationName(), atdRef.getName(), branch);
                    }
                } else {  // CS exists in the base revision
                          // specifically revert or replace individual ATDs
                    Collection<ATDReference> atdsOfOp = atdStorage.getDevelopmentATDsOfCS(session, csName, branch, false);
                    for (ATDReference atdRef : atdsOfOp) {
                        String ecName = atdRef.getExecutableComponentName();
                        String opName = atdRef.getOperationName();
                        String atdName = atdRef.getName();

                        // revert if EC-D, Op or ATD was not changed in this branch
                        boolean hasChangedParent = isECDChanged(session, ecName, branch);
                        if (!hasChangedParent) {
                            hasChangedParent = isOpChanged(session, ecName, opName, branch);
                        }
                        // Loaded before the decision because both outcomes use it: it is stored
                        // again under a new ID or compared with the base version.
                        StorageActivityTemplateDefinition atd = atdStorage.getDevelopmentATD(session, ecName, opName, atdName, branch);
                        if (hasChangedParent) {
                            // own parents changed: replace ATD with a new one
                            atd.setID(UUIDTools.createRandomUUID());
                            atdStorage.storeDevelopmentATD(session, atd, branch);
                        } else {
                            // The base-revision version is fetched with the same executable
                            // component, operation and ATD names. Example: if neither parent
                            // changed and AMTools.areEqual finds the content equal, the
                            // development ATD is reverted; if one field differs, it is kept under
                            // a new ID.
                            StorageActivityTemplateDefinition baseATD = atdStorage.getATDRevision(session, ecName, opName, atdName, baseRevision);
                            if (AMTools.areEqual(atd, baseATD)) {
                                atdStorage.revertDevelopmentATD(session, ecName, opName, atdName, branch);
                            } else {
                                // was changed -> replace ATD with a new one
                                atd.setID(UUIDTools.createRandomUUID());
                                atdStorage.storeDevelopmentATD(session, atd, branch);
                            }
                        }
                    }
                }

                // revert the development version of the configuration set itself
                getStorage().getCSStorage().revertDevelopmentCS(session, csName, branch);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public CheckReport simulateUpdateOfDevelopmentCS(SessionToken session, String csName, long branch) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(branch, "branch");

        sessionActive(session);
        try {
            throw new UnsupportedOperationException("not yet implemented"); //TODO implement
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void outdateCS(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        sessionActive(session);
        try {
            // Like the other data-changing calls, it reserves with false and leaves all checks on
            // csName beyond non-null to the storage.
            getStorage().reserveConnection(session, false);
            try {
                getStorage().getCSStorage().outdateCS(session, csName);
            } finally {
                getStorage().unreserveConnection(session);
            }
        } finally {
            sessionFinished(session);
        }
    }

}
