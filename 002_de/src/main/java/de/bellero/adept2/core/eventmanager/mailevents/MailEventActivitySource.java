package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import org.apache.commons.configuration2.Configuration;

/**
 * Mail event source activity callback, i.e., mail event source which is triggered by the execution of an activity. Considering this, the
 * values in the {@link MailEventSource} namespace in the activity configuration overwrite the values from the service configuration.
 * 
 */
public class MailEventActivitySource extends MailEventSource {

	/**
	 * Constructor for mail event source activity callbacks. This will instantiate a callback event source which can be triggered by activity
	 * service calls.
	 * 
	 * @param conf
	 *            Configuration for this source. The actual configuration will be provided later by
	 *            {@link #setConfiguration(Configuration, boolean)} as soon as the activity registers this service.
	 * @param eventManager
	 *            Calling event manager which manages this service.
	 * @param registry
	 *            Registry for this service.
	 * @throws ConfigurationException
	 */
	public MailEventActivitySource(Configuration conf, EventManager eventManager, Registry registry) throws ConfigurationException {
		// The real settings arrive later through setConfiguration once an activity registers.
		super(conf, eventManager, registry);
	}

	/**
	 * Sets the given configuration to this mail event source activity callback.
	 * 
	 * @param conf
	 *            Configuration to apply for this source and which may overwrite the settings from the generic service.
	 * @param completed
	 *            Whether the configuration is completed and can be checked already.
	 * @throws ConfigurationException
	 *             In case the configuration is not valid and can not be applied.
	 */
	@Override
	public void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException {
		// A completed configuration must carry the session context, because activity settings and
		// data context are read from it. An incomplete one is passed on unchecked.
		if (completed && (!conf.containsKey("SimpleSessionContext") || !(conf.getProperty("SimpleSessionContext") instanceof SimpleSessionContext))) {
			String msg = "The configuration for activity event source '%s' cannot be set since it does not provide the required simple session context.";
			msg = String.format(msg, getHierarchicalSourceName());
			throw new ConfigurationException(msg);
		}
		// The parent always gets false, so it does not verify values before the activity overrides
		// are applied. Verification happens once, below.
		super.setConfiguration(conf, false);
		if (completed) {
			SimpleSessionContext sessionContext = (SimpleSessionContext) conf.getProperty("SimpleSessionContext");
			ActivityConfiguration actConf = sessionContext.getActivityInstance().getConfiguration();
			InputDataContext dataContext = sessionContext.getDataContext();

			// Only keys present in the activity configuration override the service values. Absent
			// keys keep the service settings.
			if (actConf.getInteger("PollTime") != null) {
				pollTime = actConf.getInteger("PollTime");
			}
			if (actConf.getBoolean("KeepConnection") != null) {
				keepConnection = actConf.getBoolean("KeepConnection");
			}
			if (actConf.getString("Protocol") != null) {
				protocol = actConf.getString("Protocol");
			}
			if (actConf.getString("Host") != null) {
				host = actConf.getString("Host");
			}
			if (actConf.getInteger("Port") != null) {
				port = actConf.getInteger("Port").intValue();
			}
			if (actConf.getString("UserName") != null) {
				userName = actConf.getString("UserName");
			}
			if (actConf.getString("Password") != null) {
				password = actConf.getString("Password");
			}
			if (actConf.getString("Folder") != null) {
				folderName = actConf.getString("Folder");
			}

			// activity service config can use data flow parameters:
			protocol = replaceValueParams(protocol, dataContext);
			userName = replaceValueParams(userName, dataContext);
			password = replaceValueParams(password, dataContext);
			folderName = replaceValueParams(folderName, dataContext);

			// Checking runs only after overrides and substitution, so it sees the final values.
			verifyConfigurationValues();
		}
	}
}
