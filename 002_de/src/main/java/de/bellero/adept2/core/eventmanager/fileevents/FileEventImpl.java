package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Implementation of a {@linkplain FileEvent}. Each event stores the attributes of one file.
 * 
 */
public class FileEventImpl extends AbstractEvent implements FileEvent
{
	/** The file path. */
	protected final Path path;
	
	/** The file attributes associated to {@linkplain #path}. */
	protected final BasicFileAttributes attributes;
	
	/**
	 * Creates the new file event with the given parameters.
	 * 
	 * @param managerURI
	 *            the URIs of the event manager
	 * @param eventType
	 *            the type of the event <em>currently occurred</em>. See {@linkplain Event#getEventType()}
	 * @param sourceType
	 *            the type of the source this event belongs to. See {@linkplain Event#getSourceType()}
	 * @param sourceID
	 *            the ID of the source that created this event. See {@linkplain Event#getSourceID()}
	 * @param path
	 *            the path that was affected by the file event
	 * @throws IOException
	 *             if either the given {@code path} does not exist or the attributes cannot be retrieved
	 * 
	 */
	public FileEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID, Path path)
			throws IOException
	{
		// Attributes are read once here, so the event keeps a snapshot of the file at creation
		// time.
		super(managerURI, eventType, sourceType, sourceID);
		
		this.path = ArgChecks.notNull(path, "path");
		// Throws IOException if the file vanished between listing and event creation; the caller
		// logs it and continues with the next file.
		this.attributes = Files.readAttributes(path, BasicFileAttributes.class);
	}
	
	@Override
	public Path getPath()
	{
		return path;
	}
	
	@Override
	public BasicFileAttributes getFileAttributes()
	{
		return attributes;
	}
}
