/*
 * Puts the repository's resource operations behind a session-checked front and hands each call on
 * to the resource storage reached through the inherited getStorage(). Every method first checks
 * its arguments and then calls sessionActive, and sessionFinished runs in an outer finally.
 * Single-result reads and writes reserve a storage connection and release it in an inner finally,
 * reads passing true and writes passing false. Iterator methods open and close an iterator
 * transaction instead. The two incremental methods reuse the byte-array reads and wrap the bytes
 * in an in-memory stream.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ResourceManager;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.communication.ServerInputStream;
import de.bellero.adept2.model.common.communication.ServerStream;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Default implementation of the {@link ResourceManager} interface to be used with the
 * {@link DefaultActivityRepository}. See the interface documentation for a general description of the available
 * methods.
 */
public class DefaultResourceManager extends AbstractManager implements ResourceManager {

  /**
   * The repository goes to AbstractManager. This class declares no fields, so its methods share
   * only the state the superclass holds.
   */
  public DefaultResourceManager(DefaultActivityRepository activityRepository) {
    super(activityRepository);
  }

  @Override
  public Collection<ResourceDescriptor> getLatestResourceDescriptors(SessionToken session, boolean productionOnly) {
    // The checks run before sessionActive, so a rejected argument throws before the session is
    // marked active and sessionFinished is never reached, which keeps the two calls paired.
    ArgChecks.notNull(session, "session");
    sessionActive(session);
    // The outer try makes sessionFinished run even when reserveConnection itself throws.
    try {
      getStorage().reserveConnection(session, true);
      // The inner try starts only after the reservation has succeeded, so unreserveConnection is
      // called only for a connection that was actually reserved.
      try {
        // The return value is computed before the finally blocks run, so the connection is
        // released only after storage has produced the whole collection.
        return getStorage().getResourceStorage().getLatestResources(session, productionOnly);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public RemoteIterator<List<ResourceDescriptor>> getLatestResourceDescriptorsIterator(SessionToken session, boolean productionOnly) {
    ArgChecks.notNull(session, "session");
    sessionActive(session);
    try {
      // The iterator variants open an iterator transaction rather than reserving a connection.
      // Both finally blocks run as the method returns, so closeIteratorTransaction has already run
      // by the time the caller receives the iterator.
      getStorage().startIteratorTransaction(session);
      try {
        return getStorage().getResourceStorage().getLatestResourcesIterator(session, productionOnly);
      }
      finally {
        getStorage().closeIteratorTransaction(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public ResourceDescriptor getLatestResourceDescriptor(SessionToken session, UUID resourceID) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // The storage call decides what comes back for an unknown ID; this layer passes its result
        // through unchanged.
        return getStorage().getResourceStorage().getLatestResourceDescriptor(session, resourceID);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public byte[] getLatestResource(SessionToken session, UUID resourceID) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        return getStorage().getResourceStorage().getLatestResource(session, resourceID);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  /**
   * This method and getResourceRevisionIncrementally wrap a nested call to a public method of this
   * class. The session and connection are therefore bracketed twice. The inner sessionActive,
   * reserveConnection, unreserveConnection and sessionFinished all finish before the outer
   * unreserveConnection and sessionFinished run.
   */
  @Override
  public ServerStream getLatestResourceIncrementally(SessionToken session, UUID resourceID) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // The whole resource is read into memory first, so the returned stream only replays bytes
        // that have already been loaded.
        byte[] ret = getLatestResource(session, resourceID);
        // If storage returns null here, the ByteArrayInputStream constructor throws
        // NullPointerException. The finally blocks still release the connection and finish the
        // session.
        return new ServerInputStream(new ByteArrayInputStream(ret));
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public List<ResourceDescriptor> getResourceDescriptorRevisions(SessionToken session, UUID resourceID) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // This is the list form of the revision history. The iterator form below reaches the same
        // data through an iterator transaction instead of a reserved connection.
        return getStorage().getResourceStorage().getResourceRevisionHistory(session, resourceID);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public RemoteIterator<List<ResourceDescriptor>> getResourceDescriptorRevisionsIterator(SessionToken session, UUID resourceID) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    sessionActive(session);
    try {
      // The transaction is opened and closed for the same session inside this single call.
      getStorage().startIteratorTransaction(session);
      try {
        return getStorage().getResourceStorage().getResourceRevisionHistoryIterator(session, resourceID);
      }
      finally {
        getStorage().closeIteratorTransaction(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public Collection<ResourceDescriptor> getResourceDescriptorsRevision(SessionToken session, long revision) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(revision, "revision");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // Only the revision number selects the result here; no resource ID narrows it.
        return getStorage().getResourceStorage().getResourcesOfRevision(session, revision);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public RemoteIterator<List<ResourceDescriptor>> getResourceDescriptorsRevisionIterator(SessionToken session, long revision) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(revision, "revision");
    sessionActive(session);
    try {
      getStorage().startIteratorTransaction(session);
      try {
        // The same bracketing applies as in the other iterator methods, with the revision passed
        // through unchanged.
        return getStorage().getResourceStorage().getResourcesOfRevisionIterator(session, revision);
      }
      finally {
        getStorage().closeIteratorTransaction(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public ResourceDescriptor getResourceDescriptorRevision(SessionToken session, UUID resourceID,
          long revision) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    ArgChecks.notNegative(revision, "revision");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // Both the resource ID and the revision go to storage, which selects one descriptor for
        // that pair.
        return getStorage().getResourceStorage().getResourceDescriptorRevision(session, resourceID, revision);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public byte[] getResourceRevision(SessionToken session, UUID resourceID, long revision) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    ArgChecks.notNegative(revision, "revision");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // This is the byte-array read that getResourceRevisionIncrementally calls back into.
        return getStorage().getResourceStorage().getResourceRevision(session, resourceID, revision);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public ServerStream getResourceRevisionIncrementally(SessionToken session, UUID resourceID, long revision) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    ArgChecks.notNegative(revision, "revision");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // The nested call checks the same three arguments again and brackets the session a second
        // time inside this method's own bracket.
        byte[] ret = getResourceRevision(session, resourceID, revision);
        return new ServerInputStream(new ByteArrayInputStream(ret));
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public Collection<ChangeableResourceDescriptor> getDevelopmentResourceDescriptors(SessionToken session,
          long branch) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(branch, "branch");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // Both development listing methods pass a fixed false as the last storage argument, so
        // callers cannot choose that flag through this interface.
        return getStorage().getResourceStorage().getDevelopmentResources(session, branch, false);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public RemoteIterator<List<ChangeableResourceDescriptor>> getDevelopmentResourceDescriptorsIterator(
          SessionToken session, long branch) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNegative(branch, "branch");
    sessionActive(session);
    try {
      getStorage().startIteratorTransaction(session);
      try {
        // The branch value is passed to storage as given once the notNegative check has accepted
        // it.
        return getStorage().getResourceStorage().getDevelopmentResourcesIterator(session, branch, false);
      }
      finally {
        getStorage().closeIteratorTransaction(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public ChangeableResourceDescriptor getDevelopmentResourceDescriptor(SessionToken session, UUID resourceID,
          long branch) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    ArgChecks.notNegative(branch, "branch");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // Development reads are keyed by branch, while the latest and revision reads above are
        // keyed by revision or by none.
        return getStorage().getResourceStorage().getDevelopmentResourceDescriptor(session, resourceID, branch);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public byte[] getDevelopmentResource(SessionToken session, UUID resourceID, long branch) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    ArgChecks.notNegative(branch, "branch");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // The development content read still reserves its connection with true, like the other
        // reads.
        return getStorage().getResourceStorage().getDevelopmentResource(session, resourceID, branch);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public void storeDevelopmentResourceDescriptor(SessionToken session, ResourceDescriptor resourceDescriptor,
          byte[] resource, long branch) {
    ArgChecks.notNull(session, "session");
    // The descriptor is null-checked but the resource byte array is not, so a null array reaches
    // storage unchanged.
    ArgChecks.notNull(resourceDescriptor, "resourceDescriptor");
    ArgChecks.notNegative(branch, "branch");
    sessionActive(session);
    try {
      // Write methods reserve their connection with false, while every read method in this class
      // passes true.
      getStorage().reserveConnection(session, false);
      try {
        // The descriptor, content and branch go to storage in one call, and the connection is held
        // until it returns.
        getStorage().getResourceStorage().storeDevelopmentResourceDescriptor(session, resourceDescriptor, resource, branch);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public void revertDevelopmentResource(SessionToken session, UUID resourceID, long branch) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    ArgChecks.notNegative(branch, "branch");
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, false);
      try {
        // The reversal is done entirely in storage; this layer only checks the arguments and holds
        // the connection and session around it.
        getStorage().getResourceStorage().revertDevelopmentResource(session, resourceID, branch);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public CheckReport simulateUpdateOfDevelopmentResource(SessionToken session, UUID resourceID, long branch) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    ArgChecks.notNegative(branch, "branch");
    // Even when the body throws, the finally below calls sessionFinished, so this method leaves
    // the session paired like the others.
    sessionActive(session);
    try {
      throw new UnsupportedOperationException("not yet implemented");
    }
    finally {
      sessionFinished(session);
    }
  }

  @Override
  public void outdateResource(SessionToken session, UUID resourceID) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(resourceID, "resourceID");
    sessionActive(session);
    try {
      // Outdating takes no branch or revision, only the resource ID, and uses the same write-style
      // reservation as the development store and revert methods.
      getStorage().reserveConnection(session, false);
      try {
        // Any exception from storage propagates after the inner finally releases the connection
        // and the outer finally finishes the session.
        getStorage().getResourceStorage().outdateResource(session, resourceID);
      }
      finally {
        getStorage().unreserveConnection(session);
      }
    }
    finally {
      sessionFinished(session);
    }
  }
}
