/*
 * Keeps one progress monitor per execution session ID and forwards remote progress reports to it.
 * Each report first has its token and session ID checked by the session checker, then looks up the
 * monitor under the read lock and calls it. Add and remove change the map under the write lock. A
 * report for a session with no registered monitor fails with UnknownSessionException.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DefaultRemoteProgressMonitor implements RemoteProgressMonitor {

  /**
   * The write lock guards changes to the map; the read lock lets lookups and forwarded reports run
   * at the same time.
   */
  protected final ReadWriteLock             lock     = new ReentrantReadWriteLock();
  protected final Map<String, ProgressMonitor> monitors = new HashMap<String, ProgressMonitor>();

  protected final SessionChecker            sessionChecker;


  protected DefaultRemoteProgressMonitor(SessionChecker sessionChecker) {
    this.sessionChecker = sessionChecker;
  }


  /**
   * Takes no lock itself, so callers must already hold the read or write lock.
   */
  protected ProgressMonitor getOrThrowUSE(String sessionID) throws UnknownSessionException {
    ProgressMonitor ret = monitors.get(sessionID);
    if (ret == null) {
      String msg = "No progress monitor available for the execution session.";
      throw new UnknownSessionException(sessionID, msg);
    }
    return ret;
  }


  /**
   * Arguments are checked before the lock is taken; a second add for the same session ID replaces
   * the earlier monitor.
   */
  public void add(String sessionID, ProgressMonitor monitor) {
    ArgChecks.notEmpty(sessionID, "sessionID");
    ArgChecks.notNull(monitor, "monitor");
    lock.writeLock().lock();
    try {
      monitors.put(sessionID, monitor);
    } finally {
      lock.writeLock().unlock();
    }
  }


  /**
   * Throws instead of returning null when no monitor is registered.
   */
  public ProgressMonitor get(String sessionID) throws UnknownSessionException {
    lock.readLock().lock();
    try {
      return getOrThrowUSE(sessionID);
    } finally {
      lock.readLock().unlock();
    }
  }


  /**
   * Removing an unknown session ID does nothing, and no argument check is made.
   */
  public void remove(String sessionID) {
    lock.writeLock().lock();
    try {
      monitors.remove(sessionID);
    } finally {
      lock.writeLock().unlock();
    }
  }


  @Override
  public void beginTask(SessionToken token, String sessionID) throws UnknownSessionException {
    // The session check runs before the lock is taken, so the lookup happens only after it returns
    // normally.
    sessionChecker.checkSessions(token, sessionID);
    lock.readLock().lock();
    try {
      getOrThrowUSE(sessionID).beginTask();
    } finally {
      lock.readLock().unlock();
    }
  }


  @Override
  public void beginTask(SessionToken token, String sessionID, int overallWorkUnits) throws UnknownSessionException {
    sessionChecker.checkSessions(token, sessionID);
    lock.readLock().lock();
    try {
      // The work-unit count is passed through unchanged.
      getOrThrowUSE(sessionID).beginTask(overallWorkUnits);
    } finally {
      lock.readLock().unlock();
    }
  }


  @Override
  public void progress(SessionToken token, String sessionID) throws UnknownSessionException {
    sessionChecker.checkSessions(token, sessionID);
    lock.readLock().lock();
    try {
      getOrThrowUSE(sessionID).progress();
    } finally {
      lock.readLock().unlock();
    }
  }


  @Override
  public void endTask(SessionToken token, String sessionID) throws UnknownSessionException {
    sessionChecker.checkSessions(token, sessionID);
    lock.readLock().lock();
    try {
      getOrThrowUSE(sessionID).endTask();
    } finally {
      lock.readLock().unlock();
    }
  }


  @Override
  public void setTaskState(SessionToken token, String sessionID, TaskState taskState) throws UnknownSessionException {
    sessionChecker.checkSessions(token, sessionID);
    lock.readLock().lock();
    try {
      // The task state is handed to the monitor as given, under the same check-then-read-lock
      // steps as the other reports.
      getOrThrowUSE(sessionID).setTaskState(taskState);
    } finally {
      lock.readLock().unlock();
    }
  }
}
