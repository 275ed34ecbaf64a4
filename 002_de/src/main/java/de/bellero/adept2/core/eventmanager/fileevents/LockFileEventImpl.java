package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

/**
 * Implementation of a {@linkplain LockFileEvent}: the file event of a data file together with its lock file.
 */
public class LockFileEventImpl extends FileEventImpl implements LockFileEvent
{
	/** The path of the lock file. */
	protected final Path lockPath;

	/**
	 * Creates the event.
	 *
	 * @param managerURI
	 *            the URIs of the event manager
	 * @param eventType
	 *            the event type
	 * @param sourceType
	 *            the type of the source
	 * @param sourceID
	 *            the ID of the source
	 * @param path
	 *            the path of the data file
	 * @param lockPath
	 *            the path of the lock file
	 * @throws IOException
	 *             if the attributes of the data file cannot be read
	 */
	public LockFileEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID, Path path,
			Path lockPath) throws IOException
	{
		super(managerURI, eventType, sourceType, sourceID, path);
		this.lockPath = ArgChecks.notNull(lockPath, "lockPath");
	}

	@Override
	public Path getLockPath()
	{
		return lockPath;
	}
}
