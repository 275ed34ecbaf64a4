package de.bellero.adept2.model.events;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The event that a file (or directory) was found in a watched folder.
 */
public interface FileEvent extends Event
{
	/** @return the path of the file this event was raised for */
	public Path getPath();

	/** @return the attributes of the file, read when the event was created */
	public BasicFileAttributes getFileAttributes();
}
