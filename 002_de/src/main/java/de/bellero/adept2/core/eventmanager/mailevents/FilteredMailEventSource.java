/*
 * Restricts a mail event source to messages that pass configured filters: optional regular
 * expressions on subject, recipients, senders and body text, and optional required states for
 * seven standard message flags. setConfiguration copies the filter strings and flag settings from
 * the configuration, compiles the patterns only on the completing call, and then hands on to
 * MailEventSource. createMailEvent asks filtersApply first and builds an event through the parent
 * only on a match, otherwise returning null. A null pattern or flag setting means that filter is
 * not in use.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.events.sources.FilteredMailSource;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.configuration2.Configuration;

public class FilteredMailEventSource extends MailEventSource implements FilteredMailSource {

  /**
   * Raw filter texts as read from the configuration; createPattern turns them into the pattern
   * fields below.
   */
  protected String filterSubject;

  protected String filterTo;

  protected String filterFrom;

  protected String filterBody;

  /**
   * Compiled forms used for matching; they are assigned only on a completing setConfiguration
   * call, so before that they hold their default null.
   */
  protected Pattern patternSubject;

  protected Pattern patternTo;

  protected Pattern patternFrom;

  protected Pattern patternBody;

  /**
   * Three-state flag filters: null ignores the flag, true requires it set and false requires it
   * clear.
   */
  protected Boolean filterFlagAnswered;

  protected Boolean filterFlagDeleted;

  protected Boolean filterFlagDraft;

  protected Boolean filterFlagFlagged;

  protected Boolean filterFlagRecent;

  protected Boolean filterFlagSeen;

  protected Boolean filterFlagUser;

  public FilteredMailEventSource(
      Configuration conf,
      DefaultEventManager eventManager,
      Registry registry) throws ConfigurationException {
    super(conf, eventManager, registry, FilteredMailEventSource.class);
  }

  @Override
  protected void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException {
    // Each key overwrites its field only when present, so a repeated call keeps earlier values for
    // keys it does not contain.
    if (conf.containsKey("SubjectFilter")) {
      filterSubject = conf.getString("SubjectFilter");
    }

    if (conf.containsKey("ToFilter")) {
      filterTo = conf.getString("ToFilter");
    }

    if (conf.containsKey("FromFilter")) {
      filterFrom = conf.getString("FromFilter");
    }

    if (conf.containsKey("BodyFilter")) {
      filterBody = conf.getString("BodyFilter");
    }

    // Patterns are built only on the completing call, after all filter strings for this call have
    // been read.
    if (completed) {
      patternSubject = this.createPattern(filterSubject);
      patternTo = this.createPattern(filterTo);
      patternFrom = this.createPattern(filterFrom);
      patternBody = this.createPattern(filterBody);
    }

    if (conf.containsKey("FlagAnsweredFilter")) {
      // The overload with a null default lets the field stay a nullable Boolean rather than
      // falling back to false.
      filterFlagAnswered = conf.getBoolean("FlagAnsweredFilter", null);
    }

    if (conf.containsKey("FlagDeletedFilter")) {
      filterFlagDeleted = conf.getBoolean("FlagDeletedFilter", null);
    }

    if (conf.containsKey("FlagDraftFilter")) {
      filterFlagDraft = conf.getBoolean("FlagDraftFilter", null);
    }

    if (conf.containsKey("FlagFlaggedFilter")) {
      filterFlagFlagged = conf.getBoolean("FlagFlaggedFilter", null);
    }

    if (conf.containsKey("FlagRecentFilter")) {
      filterFlagRecent = conf.getBoolean("FlagRecentFilter", null);
    }

    if (conf.containsKey("FlagSeenFilter")) {
      filterFlagSeen = conf.getBoolean("FlagSeenFilter", null);
    }

    if (conf.containsKey("FlagUserFilter")) {
      filterFlagUser = conf.getBoolean("FlagUserFilter", null);
    }

    // The parent is configured after the filter fields, with the same completion flag.
    super.setConfiguration(conf, completed);
  }

  /**
   * Returns null for a message that fails any set filter, so callers must read null as no event.
   */
  @Override
  protected MailEvent createMailEvent(Message message) throws MessagingException, IOException {
    MailEvent ret = null;
    // Passing true requires every set filter to match, not just one of them.
    if (this.filtersApply(message, true)) {
      ret = super.createMailEvent(message);
      String msg = "Filters match message %s of mail event '%s/%s/%s/%s'.";
      logger.finest(String.format(msg,
          MailTools.toString(message, logger),
          ret.getEventType(),
          ret.getSourceType(),
          ret.getSourceID(),
          Long.valueOf(ret.getID())));
    } else {
      String msg = "Filters do not match message %s. Ignoring message.";
      logger.finest(String.format(msg,
          MailTools.toString(message, logger)));
    }

    return ret;
  }

  /**
   * Delegates to the full overload with this source's compiled patterns and flag settings as
   * arguments.
   */
  protected boolean filtersApply(Message message, boolean all) throws MessagingException, IOException {
    return this.filtersApply(message,
        patternSubject,
        patternTo,
        patternFrom,
        patternBody,
        filterFlagAnswered,
        filterFlagDeleted,
        filterFlagDraft,
        filterFlagFlagged,
        filterFlagRecent,
        filterFlagSeen,
        filterFlagUser,
        all);
  }

  /**
   * Evaluates each set filter separately, then combines the results; the all flag chooses between
   * requiring every set filter and the OR form below.
   */
  protected boolean filtersApply(
      Message message,
      Pattern subjectFilter,
      Pattern toFilter,
      Pattern fromFilter,
      Pattern bodyFilter,
      Boolean answeredFlag,
      Boolean deletedFlag,
      Boolean draftFlag,
      Boolean flaggedFlag,
      Boolean recentFlag,
      Boolean seenFlag,
      Boolean userFlag,
      boolean all) throws MessagingException, IOException {
    // A missing subject is matched as "", so a pattern accepting the empty string also accepts
    // subjectless messages; matches() needs the whole subject, e.g. "Order.*" accepts "Order 42"
    // but not "Re: Order 42".
    boolean subjectApplies = false;
    if (subjectFilter != null) {
      String subject = message.getSubject();
      subjectApplies = subjectFilter.matcher(subject == null ? "" : subject).matches();
    }

    // One matching recipient address is enough; the loop stops at the first match.
    boolean toApplies = false;
    if (toFilter != null) {
      String[] recipients = MailTools.toString(message.getAllRecipients(), logger);
      for (String address : recipients) {
        toApplies = toFilter.matcher(address).matches();
        if (toApplies) break;
      }
    }

    boolean fromApplies = false;
    if (fromFilter != null) {
      String[] senders = MailTools.toString(message.getFrom(), logger);
      for (String address : senders) {
        fromApplies = fromFilter.matcher(address).matches();
        if (fromApplies) break;
      }
    }

    boolean bodyApplies = false;
    if (bodyFilter != null) {
      // matches() must cover the whole body text, so a pattern meant for a word inside the body
      // needs wildcards around it.
      String body = MailTools.getStringContentOfMessage(message);
      bodyApplies = bodyFilter.matcher(body).matches();
    }

    // The message flag must equal the wanted value, e.g. seenFlag false on a message already read
    // gives false.
    boolean answeredFlagApplies = false;
    if (answeredFlag != null) {
      answeredFlagApplies = message.isSet(Flags.Flag.ANSWERED) == answeredFlag.booleanValue();
    }

    boolean deletedFlagApplies = false;
    if (deletedFlag != null) {
      deletedFlagApplies = message.isSet(Flags.Flag.DELETED) == deletedFlag.booleanValue();
    }

    boolean draftFlagApplies = false;
    if (draftFlag != null) {
      draftFlagApplies = message.isSet(Flags.Flag.DRAFT) == draftFlag.booleanValue();
    }

    boolean flaggedFlagApplies = false;
    if (flaggedFlag != null) {
      flaggedFlagApplies = message.isSet(Flags.Flag.FLAGGED) == flaggedFlag.booleanValue();
    }

    boolean recentFlagApplies = false;
    if (recentFlag != null) {
      recentFlagApplies = message.isSet(Flags.Flag.RECENT) == recentFlag.booleanValue();
    }

    boolean seenFlagApplies = false;
    if (seenFlag != null) {
      seenFlagApplies = message.isSet(Flags.Flag.SEEN) == seenFlag.booleanValue();
    }

    boolean userFlagApplies = false;
    if (userFlag != null) {
      userFlagApplies = message.isSet(Flags.Flag.USER) == userFlag.booleanValue();
    }

    boolean ret;
    // In this mode each unset filter counts as passed and each set one must match, e.g. with only
    // a subject pattern set the result equals subjectApplies.
    if (all) {
      ret = (subjectFilter == null || subjectApplies) &&
          (toFilter == null || toApplies) &&
          (fromFilter == null || fromApplies) &&
          (bodyFilter == null || bodyApplies) &&
          (answeredFlag == null || answeredFlagApplies) &&
          (deletedFlag == null || deletedFlagApplies) &&
          (draftFlag == null || draftFlagApplies) &&
          (flaggedFlag == null || flaggedFlagApplies) &&
          (recentFlag == null || recentFlagApplies) &&
          (seenFlag == null || seenFlagApplies) &&
          (userFlag == null || userFlagApplies);
    } else {
      ret = subjectFilter == null || subjectApplies ||
          toFilter == null || toApplies ||
          fromFilter == null || fromApplies ||
          bodyFilter == null || bodyApplies ||
          answeredFlag == null || answeredFlagApplies ||
          deletedFlag == null || deletedFlagApplies ||
          draftFlag == null || draftFlagApplies ||
          flaggedFlag == null || flaggedFlagApplies ||
          recentFlag == null || recentFlagApplies ||
          seenFlag == null || seenFlagApplies ||
          userFlag == null || userFlagApplies;
    }

    return ret;
  }
}
