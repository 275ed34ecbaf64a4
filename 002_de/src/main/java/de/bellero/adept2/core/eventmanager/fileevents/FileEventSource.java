package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.PropertyNotSetException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractEventSource;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.model.events.sources.PollingFileSource;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * The main component of the file event (i.e. "things that happens when somebody drops a file in a folder") feature
 * which creates an instance of {@linkplain FileEvent}. The configuration is a custom, possibly empty, configuration.
 * <br/>
 * 
 * The configuration of this event source (type) is
 * <ul>
 * <li><code>StartPoint</code> corresponds to the initial start of this event source given in milliseconds</li>
 * <li><code>PollTime</code> is a polling interval in milliseconds</li>
 * <li><code>SearchDirectoryPath</code> is the path that is searched for (potentially new) files</li>
 * <li><code>SkipDirectories</code> is a boolean that is used to selectively skip directories.</li>
 * <li><code>SkipFiles</code> is a boolean that is used to selectively skip files.</li>
 * <li><code>SkipLocked</code> is a boolean that is used to skip locked files, where a file is considered locked if
 * either (a) a file with its name plus the lock suffix exists, or (b) it itself <em>is</em> a lock-file.</li>
 * <li><code>FilenameFilter</code> is a string (see {@link FileEventFilter#accept(File)} for details) containing a
 * regular expression used to filter filenames in the search directory.</li>
 * <li><code>LockSuffix</code> is a suffix that is attached to a file path to retrieve its lock file, e. g. ".lock".</li>
 * <li><code>LockFileEvent</code> is a boolean that specifies whether a {@linkplain FileEvent} or a
 * {@linkplain LockFileEvent} is raised (if <code>false</code> a {@linkplain FileEvent} is raised), and</li>
 * <li><code>IsLockFile</code> is a boolean that defines whether this event source handles lock files</li>
 * </ul>
 * 
 * Only one of <code>SkipDirectories</code> and <code>SkipFiles</code> may be <code>true</code>, since otherwise no
 * file event would ever occur.
 */
public class FileEventSource extends AbstractEventSource<FileEvent> implements PollingFileSource
{
	/** The time to wait in ms. */
	protected Long pollTime;

	/** The initial point when this event source starts polling... */
	protected Long startPoint;
	
	/** The URL/URI to the directory that should be watched. */
	protected URL searchPath;

	/** A pattern that will be used to filter the occurred files. */
	protected String filterName;

	/** The corresponding pattern. */
	protected Pattern namePattern;

	/** Whether directories should be skipped. */
	protected boolean skipDirectories;

	/** Whether files should be skipped. */
	protected boolean skipFiles;

	/** Whether locked files should be skipped. */
	protected boolean skipLocked;

	/** The suffix used for a lock file. */
	protected String lockSuffix;
	
	/**	Whether a {@linkplain FileEvent} or a {@linkplain LockFileEvent} is raised... */
	protected boolean lockFileEvent;
	
	/** Whether this is a lock file source containing lock files, `true`, or data files, `false`. */
	protected boolean isLockFile;

	/** The event manager URIs. */
	protected final URI[] eventManagerURIs;

	/**
	 * Creates a simple file source with the given configuration.
	 * 
	 * @param conf
	 *            the custom file event configuration (may be empty). See the top-level class documentation for details
	 * @param eventManager
	 *            the event manager used for invoke events
	 * @param registry
	 *            the ADEPT registry
	 * @throws ConfigurationException
	 *             if the configuration is not as desired
	 */
	public FileEventSource(Configuration conf, EventManager eventManager, Registry registry)
			throws ConfigurationException
	{
		// sourceType used in validation below is set by this super call, so it must come first.
		super(registry, "FileEvent");
		eventManagerURIs = eventManager.getURIs();

		Class<?> confDesc = PollingFileSource.class;
		// Validation is against the PollingFileSource description, not this class, so allowed keys
		// are those declared there.
		ConfigurationDescriptionTools.validateConfiguration(conf, confDesc, true, sourceType);
		
		// Called with false because the configuration may still be incomplete; verification waits
		// for setConfiguration(conf, id).
		setConfiguration(conf, false);
	}
	
	/**
	 * Sets the local configuration. See the top-level class documentation for the configuration values.
	 * 
	 * @param conf
	 *            the custom file event configuration (may be empty). See the top-level class documentation for details
	 * @param completed
	 *            whether the configuration is complete and the configuration values should be verified
	 * @throws ConfigurationException
	 *             if the configuration is not as desired
	 */
	protected void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException
	{
		if(conf.containsKey("PollTime"))
			pollTime = conf.getLong("PollTime");
		if(conf.containsKey("StartPoint"))
			startPoint = conf.getLong("StartPoint");
		if(conf.containsKey("SearchDirectoryPath"))
			searchPath = FileTools.pathPropertyToURL(conf.getString("SearchDirectoryPath"), logger);
		if(conf.containsKey("FilenameFilter"))
		{
			filterName = conf.getString("FilenameFilter");
			// Filter string and compiled pattern are updated together so namePattern never lags
			// behind filterName here.
			namePattern = createPattern(filterName);
		}
		if(conf.containsKey("SkipDirectories"))
			skipDirectories = conf.getBoolean("SkipDirectories");
		if(conf.containsKey("SkipFiles"))
			skipFiles = conf.getBoolean("SkipFiles");
		if(conf.containsKey("SkipLocked"))
			skipLocked = conf.getBoolean("SkipLocked");
		if(conf.containsKey("LockSuffix"))
			lockSuffix = conf.getString("LockSuffix");
		if(conf.containsKey("LockFileEvent"))
			lockFileEvent = conf.getBoolean("LockFileEvent");
		if(conf.containsKey("IsLockFile"))
			isLockFile = conf.getBoolean("IsLockFile");
				
		if(completed)
			verifyConfigurationValues();
	}
	
	/**
	 * Verifies the values of the configuration :
	 * @throws ConfigurationException if at least one constraint is violated
	 */
	protected void verifyConfigurationValues() throws ConfigurationException
	{
		// Only the first failing check is reported; later checks are skipped once msg is set.
		String msg = null;
		// Consistency checks
		if(pollTime == null)
		{
			msg = "The poll time needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "PollTime");
		}
		else if(searchPath == null || !ConfigurationTools.stringValid(searchPath.toString()))
		{
			msg = "The search path for the file needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "SearchDirectoryPath");
		}
		else if(skipDirectories && skipFiles)
		{
			msg = "Only one of the settings %s and %s can be set to true, since otherwise no file event will ever "
					+ "occur!";
			msg = String.format(msg, "SkipDirectories", "SkipFiles");
		}
		if(msg != null)
			throw new PropertyNotSetException(msg);
	}
	
	@Override
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException
	{
		super.setConfiguration(conf, id);
		// The public configuration is always treated as complete, so values are verified here.
		setConfiguration(conf, true);
	}

	@Override
	public long getPollTime()
	{
		// Unboxing throws NullPointerException if no poll time was configured; verification
		// rejects that case beforehand.
		return pollTime;
	}

	@Override
	public long getStartTime()
	{
		// StartPoint is not verified, so unboxing fails here if it was never configured.
		return startPoint;
	}

	@Override
	public void init()
	{
		// Nothing to do
	}
	
	@Override
	public void checkForAndHandleEvent()
	{
		try
		{
			// A search path that is not a valid URI is caught below and logged; polling simply
			// yields nothing this round.
			File searchDir = new File(searchPath.toURI());
			// A missing, non-directory or unreadable search directory silently produces no events.
			if(searchDir.exists() && searchDir.isDirectory() && searchDir.canRead())
			{
				File[] files;
				// only use a filter if some filtering is configured
				if(skipDirectories || skipFiles || namePattern != null || skipLocked)
				{
					FileFilter filter = new FileEventFilter(skipDirectories, skipFiles, namePattern, skipLocked, lockSuffix);
					files = searchDir.listFiles(filter);
				}
				else
					files = searchDir.listFiles();

				try
				{
					// listFiles returns null on an I/O error; the existence and directory checks
					// above make that unlikely but not impossible.
					for(File file : files)
					{
						// Checked before each file so terminate stops the scan without creating
						// further events.
						if(Thread.currentThread().isInterrupted())
						{
							if(logger.isLoggable(Level.FINER))
							{
								String msg = "Interrupted while polling files for '%s' at %,d.";
								logger.finer(String.format(msg, getHierarchicalSourceName(),
										System.currentTimeMillis()));
							}
							return;
						}
						try
						{
							if(logger.isLoggable(Level.FINER))
							{
								String msg = "Polling '%s' returns a file at %,d.";
								logger.finer(String.format(msg, getHierarchicalSourceName(),
										System.currentTimeMillis()));
							}
							FileEvent event;
							if(lockFileEvent)	// handling lock file events
							{
								File origFile, lockFile;
								if(isLockFile)
								{
									lockFile = file;
									// Removes every occurrence of the suffix in the absolute path,
									// not only a trailing one, e.g. "/a.lock/x.lock" with ".lock"
									// becomes "/a/x".
									String origName = lockFile.getAbsolutePath().replace(lockSuffix, "");
									origFile = new File(origName);
									if(!origFile.exists())
									{
										if(logger.isLoggable(Level.FINE))
										{
											String msg = "No original data file '%s' found while polling files for "
													+ "'%s' at %,d.";
											msg = String.format(msg, origFile.getAbsolutePath(),
													getHierarchicalSourceName(),
													System.currentTimeMillis());
											logger.fine(msg);
										}
										// Skips only this file, so files after one without
										// its counterpart are still examined in this round.
										continue;
									}
								}
								else
								{
									origFile = file;
									// A lock file is found by appending the suffix to the full
									// path, e.g. "/in/a.csv" with ".lock" gives "/in/a.csv.lock".
									lockFile = new File(origFile.getAbsolutePath() + lockSuffix);
									if(!lockFile.exists())
									{
										if(logger.isLoggable(Level.FINE))
										{
											String msg = "No lock file '%s' found while polling files for '%s' at "
													+ "%,d.";
											msg = String.format(msg, lockFile.getAbsolutePath(),
													getHierarchicalSourceName(),
													System.currentTimeMillis());
											logger.fine(msg);
										}
										continue;
									}
								}
								event = createLockFileEvent(origFile.toPath(), lockFile.toPath());
							}
							else	// raise normal file event
								event = createFileEvent(file.toPath());
							// Checked again after event creation so no event is forwarded once
							// termination has begun.
							if(Thread.currentThread().isInterrupted())
							{
								if(logger.isLoggable(Level.FINER))
								{
									String msg = "Interrupted while polling files for '%s' at %,d.";
									logger.finer(String.format(msg, getHierarchicalSourceName(),
											System.currentTimeMillis()));
								}
								return;
							}
							if(event != null)
							{
								if(logger.isLoggable(Level.FINEST))
								{
									String msg = "Handling event '%s/%s' occurred at %,d.";
									logger.finest(String.format(msg, getHierarchicalSourceName(), event.getID(),
											System.currentTimeMillis()));
								}

								forwardEvent(event, false, true);
								// Thread.interrupted clears the flag, so after the break the
								// interrupt is no longer visible to callers.
								if(Thread.interrupted())
									break;
							}
						}
						catch(IOException ioe)
						{
							// An unreadable file only skips that file; remaining files are still
							// processed.
							if(logger.isLoggable(Level.INFO))
							{
								String msg = "Retrieving the URL of file '%s' in folder '%s' failed for event source "
										+ "'%s'. Message handling and polling will continue.";
	
								msg = String.format(msg, file.getAbsolutePath(), searchPath,
										getHierarchicalSourceName());
								logger.log(Level.INFO, msg, ioe);
							}
						}
					}
				}
				catch(EventHandlingException ehe)
				{
					// A handling failure stops the rest of this round's files; the next poll
					// starts over.
					if(logger.isLoggable(Level.INFO))
					{
						String msg = "Handling the event of event source '%s' for files in folder '%s' failed. "
								+ "Polling will continue.";
						msg = String.format(msg, getHierarchicalSourceName(), searchPath);
						logger.log(Level.INFO, msg, ehe);
					}
				}
			}
		}
		catch(URISyntaxException use)
		{
			if(logger.isLoggable(Level.WARNING))
			{
				String msg = "Converting the search path '%s' of event source '%s' to a file failed.";
				msg = String.format(msg, searchPath, getHierarchicalSourceName());
				logger.log(Level.WARNING, msg, use);
			}
		}
	}

	@Override
	public void terminate()
	{
		if(logger.isLoggable(Level.FINER))
		{
			String msg = "Terminating file event source '%s'.";
			logger.finer(String.format(msg, getHierarchicalSourceName()));
		}
		
		// Termination relies on the interrupt checks in checkForAndHandleEvent and the handler's
		// canHandle.
		maskedInterrupt();
	}
	
	/**
	 * Creates a new {@linkplain FileEvent}.
	 * 
	 * @param path
	 *            the path of the file for which this event was raised
	 * @return the new {@linkplain FileEvent}
	 * @throws IOException
	 *             if the attributes of the file cannot be read
	 */
	protected FileEvent createFileEvent(Path path) throws IOException
	{
		return new FileEventImpl(eventManagerURIs, eventType, getType(), getID(), path);
	}
		
	/**
	 * Creates a new {@linkplain LockFileEvent}.
	 * 
	 * @param file		the origin file
	 * @param lockFile	the lock file corresponding to `file`
	 * @return the new lock file event
	 * @throws IOException
	 *             if the attributes of the files cannot be read
	 */
	protected LockFileEvent createLockFileEvent(Path file, Path lockFile) throws IOException
	{
		return new LockFileEventImpl(eventManagerURIs, eventType, getType(), getID(),
				file, lockFile);
	}

	/**
	 * Always continues with the next handler.
	 */
	@Override
	protected boolean nextHandler(FileEvent event, boolean prevProcessed, boolean prevRollback)
	{
		// Every handler sees each event regardless of whether earlier handlers processed or rolled
		// back.
		return true;
	}

	/**
	 * The standard file filter for this event source. Accepts a file if it agrees with each of the settings and the
	 * values of this filter.
	 * 
	 * @see FileFilter
	 */
	protected static class FileEventFilter implements FileFilter
	{
		protected final boolean skipDirectories;
		protected final boolean skipFiles;
		protected final Pattern namePattern;
		protected final boolean skipLocked;
		protected final String lockSuffix;
		protected final Pattern lockPattern;
		
		/**
		 * Creates the filter using the given values. The single fields are described in
		 * {@link FileEventSource}.
		 * 
		 */
		protected FileEventFilter(boolean skipDirectories, boolean skipFiles, Pattern namePattern,
				boolean skipLocked, String lockSuffix)
		{
			this.skipDirectories = skipDirectories;
			this.skipFiles = skipFiles;
			this.namePattern = namePattern;
			this.skipLocked = skipLocked;
			if(lockSuffix != null)
			{
				this.lockSuffix = lockSuffix;
				lockPattern = Pattern.compile(".*" + Pattern.quote(lockSuffix));
			}
			else
			{
				this.lockSuffix = null;
				lockPattern = null;
			}
		}
		
		@Override
		public boolean accept(File file)
		{
			if(skipDirectories && file.isDirectory())
				return false;
			if(skipFiles && !file.isDirectory())
				return false;
			// skip lock files themselves
			if(skipLocked && lockPattern.matcher(file.getName()).matches())
				return false;
			if(skipLocked)
			{
				// A file is skipped if its lock file exists, e.g. "a.csv" while "a.csv.lock" is
				// present.
				File lockFile = new File(file.getAbsolutePath() + lockSuffix);
				if(lockFile.exists())
					return false;
			}
			// The pattern may match either the bare name or the full absolute path; matches()
			// requires the whole string to match.
			if(namePattern != null)
				return namePattern.matcher(file.getName()).matches() || 
						namePattern.matcher(file.getAbsolutePath()).matches();
			else
				return true;
		}
	}
}
