/*
 * Configures a filtered mail event source from an activity's session, using the base configuration
 * first and letting each setting present in the activity configuration override it. On the
 * completing call the configuration must hold a SimpleSessionContext under the key
 * "SimpleSessionContext". Its activity instance supplies the override settings, and its data
 * context supplies the values substituted into protocol, user name, password, folder and the four
 * text filters. Patterns are compiled only after that substitution, and verifyConfigurationValues
 * checks the merged result last.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import org.apache.commons.configuration2.Configuration;

/**
 * Changes only how setConfiguration fills the fields; message matching and event creation are
 * inherited unchanged from FilteredMailEventSource.
 */
public class FilteredMailEventActivitySource extends FilteredMailEventSource {

  public FilteredMailEventActivitySource(
      Configuration conf,
      DefaultEventManager eventManager,
      Registry registry) throws ConfigurationException {
    super(conf, eventManager, registry);
  }

  /**
   * A non-completing call skips the session context and behaves like the base class without
   * compiling patterns; only a completing call merges the activity settings.
   */
  @Override
  public void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException {
    // The check runs before anything is applied, so a completing call without a proper session
    // context throws and leaves every field as it was.
    if (completed &&
        (!conf.containsKey("SimpleSessionContext")
            || !(conf.getProperty("SimpleSessionContext") instanceof SimpleSessionContext))) {
      String msg = "The configuration for activity event source '%s/%s/%s' " +
          "cannot be set since it does not provide the required simple session context.";
      msg = String.format(msg, eventType, getType(), getID());
      throw new ConfigurationException(msg);
    }

    // Passing false makes FilteredMailEventSource copy the plain keys without compiling patterns,
    // because the filter strings may still be overridden and substituted below.
    super.setConfiguration(conf, false);

    if (completed) {
      SimpleSessionContext sessionContext = (SimpleSessionContext) conf.getProperty("SimpleSessionContext");
      ActivityConfiguration actConf = sessionContext.getActivityInstance().getConfiguration();
      InputDataContext dataContext = sessionContext.getDataContext();

      // Each setting replaces the base value only when the activity configuration returns non-null
      // for it, so an absent activity key keeps whatever the base configuration set.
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

      if (actConf.getString("SubjectFilter") != null) {
        filterSubject = actConf.getString("SubjectFilter");
      }

      if (actConf.getString("ToFilter") != null) {
        filterTo = actConf.getString("ToFilter");
      }

      if (actConf.getString("FromFilter") != null) {
        filterFrom = actConf.getString("FromFilter");
      }

      if (actConf.getString("BodyFilter") != null) {
        filterBody = actConf.getString("BodyFilter");
      }

      // Substitution runs after the overrides, so values from either source get their parameters
      // filled from the data context.
      protocol = this.replaceValueParams(protocol, dataContext);
      userName = this.replaceValueParams(userName, dataContext);
      password = this.replaceValueParams(password, dataContext);
      folderName = this.replaceValueParams(folderName, dataContext);

      // Replace value parameters by values from the data context.
      filterSubject = this.replaceValueParams(filterSubject, dataContext);
      filterTo = this.replaceValueParams(filterTo, dataContext);
      filterFrom = this.replaceValueParams(filterFrom, dataContext);
      filterBody = this.replaceValueParams(filterBody, dataContext);

      // Compiled from the substituted strings; compiling earlier would turn the unfilled parameter
      // text into the patterns.
      patternSubject = this.createPattern(filterSubject);
      patternTo = this.createPattern(filterTo);
      patternFrom = this.createPattern(filterFrom);
      patternBody = this.createPattern(filterBody);

      // Flag filters get no substitution, and a null from the activity leaves the base value, so a
      // flag filter set in the base configuration cannot be cleared here.
      if (actConf.getBoolean("FlagAnsweredFilter") != null) {
        filterFlagAnswered = actConf.getBoolean("FlagAnsweredFilter");
      }

      if (actConf.getBoolean("FlagDeletedFilter") != null) {
        filterFlagDeleted = actConf.getBoolean("FlagDeletedFilter");
      }

      if (actConf.getBoolean("FlagDraftFilter") != null) {
        filterFlagDraft = actConf.getBoolean("FlagDraftFilter");
      }

      if (actConf.getBoolean("FlagFlaggedFilter") != null) {
        filterFlagFlagged = actConf.getBoolean("FlagFlaggedFilter");
      }

      if (actConf.getBoolean("FlagRecentFilter") != null) {
        filterFlagRecent = actConf.getBoolean("FlagRecentFilter");
      }

      if (actConf.getBoolean("FlagSeenFilter") != null) {
        filterFlagSeen = actConf.getBoolean("FlagSeenFilter");
      }

      if (actConf.getBoolean("FlagUserFilter") != null) {
        filterFlagUser = actConf.getBoolean("FlagUserFilter");
      }

      // Runs only after every override and substitution, so its checks see the values the source
      // will actually use.
      this.verifyConfigurationValues();
    }
  }
}
