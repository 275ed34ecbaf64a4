package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.FileTools;

import org.apache.commons.configuration2.Configuration;

/**
 * The event source (component) for file events that is managed by an activity. The files occurring in the given
 * search directory are checked whether they match the given filename filter. If so, a file event is created and each
 * of the event handlers associated to this source will be called.
 * 
 * The namings of the configuration values are the same as for the superclass itself. When the configuration is
 * completed, it needs to provide a {@linkplain SimpleSessionContext} (property <code>SimpleSessionContext</code>);
 * the values set in the configuration of the corresponding activity instance override the values of the
 * superclass. Value parameters in the search directory path, the filename filter and the lock suffix are replaced
 * using the data context of the activity.
 * 
 * The activity configuration of this event source (type) may contain
 * <ul>
 * <li><code>PollTime</code> is the polling interval,</li>
 * <li><code>SearchDirectoryPath</code> is the search path,</li>
 * <li><code>SkipDirectories</code> is a boolean that is used to selectively skip directories,</li>
 * <li><code>SkipFiles</code> is a boolean that is used to selectively skip files,</li>
 * <li><code>SkipLocked</code> is a boolean that is used to skip locked files, i. e. files that have a lock file next
 * to them (or <em>are</em> a lock file),</li>
 * <li><code>FilenameFilter</code> is a regular expression used to filter filenames in the search directory,</li>
 * <li><code>LockSuffix</code> contains the suffix used for the lock file corresponding to a normal file,</li>
 * <li><code>LockFileEvent</code> is a boolean that specifies whether a file event or a lock file event is raised (if
 * <code>false</code> a file event is raised), and</li>
 * <li><code>IsLockFile</code> is a boolean that defines whether this activity handles lock files.</li>
 * </ul>
 */
public class FileEventActivitySource extends FileEventSource
{
	/**
	 * Creates the activity event source. The activity-specific values are set when the configuration is completed
	 * with a simple session context.
	 */
	public FileEventActivitySource(Configuration conf, EventManager eventManager, Registry registry)
			throws ConfigurationException
	{
		// The superclass constructor calls setConfiguration(conf, false), which is dispatched to
		// the override below before the session context exists.
		super(conf, eventManager, registry);
	}
	
	@Override
	public void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException
	{
		// A completed configuration must carry a SimpleSessionContext instance; an incomplete one
		// is accepted without it.
		if(completed && !(conf.containsKey("SimpleSessionContext") && conf.getProperty("SimpleSessionContext")
				instanceof SimpleSessionContext))
		{
			String msg = "The configuration for activity event source '%s' cannot be set since it does not provide "
					+ "the required simple session context.";
			msg = String.format(msg, getHierarchicalSourceName());
			throw new ConfigurationException(msg);
		}
		// Always passes false so the base values are read without verification; verification
		// happens only after activity values have been applied.
		super.setConfiguration(conf, false);
		if(completed)
		{
			SimpleSessionContext sessionContext = (SimpleSessionContext) conf.getProperty("SimpleSessionContext");
			ActivityConfiguration actConf = sessionContext.getActivityInstance().getConfiguration();
			InputDataContext dataContext = sessionContext.getDataContext();
			
			// Activity configuration values override the base values only where set; absent keys
			// keep what the event source configuration provided.
			if(actConf.getInteger("PollTime") != null)
				pollTime = actConf.getInteger("PollTime");
			// Stays null if the activity sets no search directory, so searchPath keeps the base value.
			String searchPathString = null;
			if(actConf.getString("SearchDirectoryPath") != null)
			{
				searchPathString = actConf.getString("SearchDirectoryPath");
				searchPathString = replaceValueParams(searchPathString, dataContext);
			}
			if(actConf.getString("FilenameFilter") != null)
				filterName = actConf.getString("FilenameFilter");
			// Boolean keys are checked via getString so that an absent key leaves the base value
			// untouched instead of yielding a default.
			if(actConf.getString("SkipDirectories") != null)
				skipDirectories = actConf.getBoolean("SkipDirectories");
			if(actConf.getString("SkipFiles") != null)
				skipFiles = actConf.getBoolean("SkipFiles");
			if(actConf.getString("SkipLocked") != null)
				skipLocked = actConf.getBoolean("SkipLocked");
			if(actConf.getString("LockSuffix") != null)
				lockSuffix = actConf.getString("LockSuffix");
			if(actConf.getString("LockFileEvent") != null)
				lockFileEvent = actConf.getBoolean("LockFileEvent");
			if(actConf.getString("IsLockFile") != null)
				isLockFile = actConf.getBoolean("IsLockFile");
			
			// Value parameters are replaced only after all overrides, so both base and activity
			// values of filter and lock suffix get data context substitution.
			if(searchPathString != null)
				searchPath = FileTools.pathPropertyToURL(searchPathString, logger);
			filterName = replaceValueParams(filterName, dataContext);
			// The pattern is rebuilt from the substituted filter so it reflects the activity's
			// data context.
			namePattern = createPattern(filterName);
			lockSuffix = replaceValueParams(lockSuffix, dataContext);
			
			// Runs last, after substitution, so the checks see the final poll time, search path
			// and skip flags.
			verifyConfigurationValues();
		}
	}
}
