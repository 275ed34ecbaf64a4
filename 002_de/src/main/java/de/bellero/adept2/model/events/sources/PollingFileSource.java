package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.model.events.FileEvent;

/**
 * An event source polling a folder for files, raising a file event for each file found.
 */
@ConfigurationDescription(properties = {
		@Property(name = "PollTime", type = Property.Type.LONG, defaultNull = true, description = "The time span between two polls in milliseconds (required, possibly given by the activity)."),
		@Property(name = "StartPoint", type = Property.Type.LONG, defaultValue = "0", description = "The time (milliseconds since 1970) of the first poll; a time in the past starts polling at once."),
		@Property(name = "SearchDirectoryPath", defaultNull = true, description = "The path of the folder that is searched for files (required, possibly given by the activity)."),
		@Property(name = "FilenameFilter", defaultNull = true, description = "A regular expression the name or the absolute path of a file has to match."),
		@Property(name = "SkipDirectories", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether directories are skipped."),
		@Property(name = "SkipFiles", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether files (not directories) are skipped."),
		@Property(name = "SkipLocked", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether locked files (having a lock file) and lock files are skipped."),
		@Property(name = "LockSuffix", defaultValue = ".lock", description = "The suffix appended to the path of a file to get its lock file."),
		@Property(name = "LockFileEvent", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether lock file events (data file with its lock file) are raised instead of file events."),
		@Property(name = "IsLockFile", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the files found are the lock files (true) or the data files (false) when raising lock file events.") })
public interface PollingFileSource extends EventSource<FileEvent>
{
	/** Polls the folder once and passes an event for each file found to the handlers. */
	public void checkForAndHandleEvent();
}
