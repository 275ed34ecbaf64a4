package de.bellero.adept2.model.events;

import java.nio.file.Path;

/**
 * A file event for a data file that is accompanied by a lock file.
 */
public interface LockFileEvent extends FileEvent
{
	/** @return the path of the lock file belonging to the data file ({@link #getPath()}) */
	public Path getLockPath();
}
