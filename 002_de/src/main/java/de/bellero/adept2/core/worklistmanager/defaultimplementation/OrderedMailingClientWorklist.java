package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklist;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Client worklist that mails its owner a summary after every non-empty update, listing items as
 * added, changed, removed or unchanged. It refuses Java serialisation, see writeObject.
 */
public class OrderedMailingClientWorklist extends DefaultClientWorklist {

    private static final long serialVersionUID = 6756819656979594905L;

    public static final String CONF_SUBJECT = "Subject";
    public static final String CONF_BODY = "Body";
    public static final String CONF_ITEM_TEXT = "ItemText";

    public static final String CONF_ADDED_HEADER = "AddedItemsHeader";
    public static final String CONF_CHANGED_HEADER = "ChangedItemsHeader";
    public static final String CONF_REMOVED_HEADER = "RemovedItemsHeader";
    public static final String CONF_UNCHANGED_HEADER = "UnchangedItemsHeader";

    public static final String CONF_DUE_DATE_TEXT = "DueDateText";
    public static final String CONF_DELEGATION_TEXT = "DelegationText";
    public static final String CONF_ENQUIRY_TEXT = "EnquiryText";
    public static final String CONF_REPLY_TEXT = "ReplyText";

    private static final Class<? extends SystemDataFormatter> FORMATTER_TYPE = BasicSystemDataFormatter.class;

    /**
     * Mail address of owner
     */
    private final String mailAddress;

    /**
     * Configuration for the mail texts.
     */
    private final Map<String, String> mailText = new HashMap<String, String>();

    /**
     * Locale used for localised item views and text formatting. It may be null when the agent has
     * none; only dateFormatter falls back to the default locale.
     */
    private Locale locale;
    private final SystemDataFormatter systemDataFormatter;
    private final DateFormat dateFormatter;

    /**
     * Instance of Mail Service
     */
    private transient MailService mailService;

    /**
     * SessionFactory for creation of SessionTokens
     */
    private final SessionFactory sessionFactory;
    private final URI[] worklistManagerURIs;
    private final transient Registry registry;

    private final transient LocalisationFactory localisationFactory;

    /**
     * Constructor - set session token, registry and text configuration
     *
     * @param worklistID
     *            id of worklist
     * @param clientWorklistId
     *            id of worklist on client
     * @param agent
     *            Agent who it belongs to
     * @param worklistConfiguration
     *            worklist configuration
     * @param mailText
     *            System Configuration for the mail texts
     * @param initDate
     *            initialization data of worklist
     * @param revision
     *            revision of worklist
     * @param userAttributes
     *            attribute map
     * @param sessionFactory
     *            factory to create session tokens
     * @param worklistManagerURIs
     *            URIs to create session token for internal access
     * @param registry
     *            registry to access services for internal access
     */
    public OrderedMailingClientWorklist(UUID worklistID, long clientWorklistId, RichAgent agent, WorklistUpdateConfiguration worklistConfiguration,
            Configuration mailText, long initDate, long revision, Map<String, String> userAttributes, SessionFactory sessionFactory,
            URI[] worklistManagerURIs, final Registry registry) {
        // The rich agent is reduced to its qualified agent for the superclass; mail address and
        // locale are taken from the rich agent below.
        super(worklistID, clientWorklistId, agent.getQualifiedAgent(), worklistConfiguration, initDate, revision, userAttributes);

        // create a copy of the configuration
        for (int i = 0; 10 > i; i++) {
            // Reading the keys can throw ConcurrentModificationException when the configuration is
            // changed meanwhile, so the whole copy is retried up to 10 times. Keys already copied
            // are put again on a retry, which overwrites them with the newer value.
            try {
                Iterator<String> keys = mailText.getKeys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String text = mailText.getString(key);

                    if (null != text) {
                        int beginIndex = 0;
                        int endIndex = text.length();

                        // A single leading and trailing '|' is stripped, so texts can keep leading
                        // or trailing whitespace in the configuration. Example: "| Added:|"
                        // becomes " Added:". A text of just "|" becomes empty.
                        if (text.startsWith("|")) {
                            beginIndex++;
                        }

                        if (text.endsWith("|") && endIndex > beginIndex) {
                            endIndex--;
                        }

                        text = text.substring(beginIndex, endIndex);

                        this.mailText.put(key, text);
                    }
                }

                // no exception has happened, escape the loop
                keys = null;
                // Setting i to 10 ends the for loop after this pass.
                i = 10;
            } catch (ConcurrentModificationException cme) {
                // Only the last failed attempt logs, and the texts copied so far are kept, so some
                // keys may be missing and their lookups return null.
                if (9 <= i) {
                    final String msg =
                            String.format(
                                "Got a concurrent modification for the %d th time while retrieving the mail text configuration. Using an incomplete configuration.",
                                Integer.valueOf(10));
                    logger.log(Level.WARNING, msg, cme);
                }
            }
        }

        this.mailAddress = agent.getMailAddress();
        this.sessionFactory = sessionFactory;
        // The array is cloned so later changes by the caller do not affect the URIs used for
        // session tokens.
        this.worklistManagerURIs = worklistManagerURIs.clone();
        this.registry = registry;

        this.locale = agent.getLocale();

        try {
            SystemDataFormatterFactory formatterFactory = registry.getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
            this.systemDataFormatter = formatterFactory.createFormatter(FORMATTER_TYPE);

            this.localisationFactory = registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);
        } catch (ServiceNotKnownException snke) {
            // Missing model factories are unchecked here, so construction fails with a
            // RuntimeException.
            throw new RTServiceNotKnownException (snke);
        }

        // FULL style for both date and time, in the agent's locale or the JVM default when the
        // agent has none.
        this.dateFormatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                (agent.getLocale() != null ? agent.getLocale() : Locale.getDefault()));
    }

    @Override
    protected void updateWorklist(UUID worklistId, long srcRevision, long trgtRevision, long initDate, int maxPriority, WorklistUpdate update) {

        // Updates that are null or empty send no mail and are not applied by this method.
        if (update != null && update.getAll().size() > 0) {

            // The items must be captured before the superclass applies the update, because they
            // are needed to sort ADDED_OR_CHANGED and REMOVED_OR_NOTHING entries and to list
            // unchanged items.
            Collection<ClientWorklistItem> oldItems = getWorklistItems();

            update = super.updateWorklist(worklistId, srcRevision, trgtRevision, initDate, maxPriority, update, true);

            // The update returned by the superclass is mailed, not the one passed in.
            sendUpdateMail(update, oldItems);
        }
    }

    protected MailService getMailService() {
        // Resolved lazily on first use because the field is transient; the lookup uses a session
        // token from the worklist manager URIs.
        if (this.mailService == null) {
            try {
                this.mailService = this.registry.getServiceOfType(this.sessionFactory.getSessionToken(this.worklistManagerURIs),
                                                                  "MailService",
                                                                  MailService.class);
            } catch (ServiceNotKnownException snke) {
                throw new RTServiceNotKnownException (snke);
            }
        }

        return this.mailService;
    }

    /**
     * Send email describing the update to the owner of the worklist.
     *
     * @param update
     *            update to be mailed
     * @param oldItems
     *            old items of client worklist
     */
    protected void sendUpdateMail (WorklistUpdate update, Collection<ClientWorklistItem> oldItems) {

        // A missing header text gives null, and StringBuilder(null) throws NullPointerException,
        // so all four header keys must be configured.
        StringBuilder addedItems = new StringBuilder(this.mailText.get(CONF_ADDED_HEADER));
        addedItems.append('\n');
        StringBuilder changedItems = new StringBuilder(this.mailText.get(CONF_CHANGED_HEADER));
        changedItems.append('\n');
        StringBuilder removedItems = new StringBuilder(this.mailText.get(CONF_REMOVED_HEADER));
        removedItems.append('\n');
        StringBuilder unchangedItems = new StringBuilder(this.mailText.get(CONF_UNCHANGED_HEADER));
        unchangedItems.append('\n');

        // This is a working copy: items matched by the update are removed, so whatever is left
        // counts as unchanged. Matching relies on the items' equals and hashCode.
        Collection<ClientWorklistItem> oldItemCopy = new HashSet<ClientWorklistItem>(oldItems);

        long added = 0;
        long changed = 0;
        long removed = 0;
        long unchanged = 0;
        for (WorklistItemUpdate<ClientWorklistItem> itemUpdate : update.getAll()) {
            ClientWorklistItem item = itemUpdate.getWorklistItem();

            //ignore TLPInstances
            if ("de.bellero.TLPInstanceReference".equals(item.getActivityReference().getActivityReferenceType())) {
                continue;
            }

            // Only the localised view is formatted and used for matching, so that view must
            // compare equal to the original item for the remove calls below to work.
            item = this.localisationFactory.createLocalisedView(ClientWorklistItem.class, item, this.locale);
            WorklistConstants.WorklistItemUpdateType updateType = itemUpdate.getUpdateType();
            String itemText = formatWorklistItem(item, updateType);
            switch (updateType) {
            case ADDED:
                addedItems.append(itemText);
                added++;
                break;
            case ADDED_OR_CHANGED:
                // An item already present before the update counts as changed; otherwise it counts
                // as added.
                if (oldItemCopy.remove(item)) {
                    changedItems.append(itemText);
                    changed++;
                } else {
                    addedItems.append(itemText);
                    added++;
                }
                break;
            case CHANGED:
                changedItems.append(itemText);
                changed++;
                oldItemCopy.remove(item);
                break;
            case REMOVED:
            case REMOVED_OR_NOTHING:
                // Removals are listed only for items that were present before the update. A
                // REMOVED_OR_NOTHING for an unknown item is dropped silently.
                if (oldItemCopy.remove(item)) {
                    removedItems.append(itemText);
                    removed++;
                }
                break;
            default:
                break;
            }
        }

        // all unchanged items
        for (ClientWorklistItem item : oldItemCopy) {
            // TLP instance references are excluded here as well, so they never show up in any
            // section of the mail.
            if (!"de.bellero.TLPInstanceReference".equals(item.getActivityReference().getActivityReferenceType())) {
                String itemText = formatWorklistItem(item, null);
                unchangedItems.append(itemText);
                unchanged++;
            }
        }

        // The sections are joined in a fixed order: added, changed, removed, unchanged. Every
        // header is included even when its section is empty.
        addedItems.append(changedItems.toString());
        addedItems.append(removedItems.toString());
        addedItems.append(unchangedItems.toString());
        Map<String, Serializable> wlValues = getWorklistValues(update, oldItems.size(), added, changed, removed, unchanged);
        // The subject is formatted before "items" is added to the values, so the subject template
        // cannot use the item list.
        String subject = formatSubject(update, wlValues);
        wlValues.put("items", addedItems.toString());
        String body = formatBody(update, wlValues);

        try {
            // Send email
            this.logger.info("Sending update Message by Mail to " + this.mailAddress);
            SessionToken session = this.sessionFactory.getSessionToken(this.worklistManagerURIs);
            EmailResult res = getMailService().sendMail(session, Collections.singletonList(this.mailAddress), subject, body, false);
            if (!res.successful()) {
                final String message = String.format("Email Exception while trying to send a mail to '%s'!", this.mailAddress);
                this.logger.log(Level.SEVERE, message, res.getThrowable());
            }
        } catch (RuntimeException e) {
            final String message = String.format("Email Exception while trying to send a mail to '%s'!", this.mailAddress);
            this.logger.log(Level.SEVERE, message, e);
        }
    }

    protected String formatSubject(WorklistUpdate update, Map<String, Serializable> wlValues) {
        return this.systemDataFormatter.format(this.mailText.get(CONF_SUBJECT), wlValues, this.locale);
    }

    protected String formatBody(WorklistUpdate update, Map<String, Serializable> wlValues) {
        return this.systemDataFormatter.format(this.mailText.get(CONF_BODY), wlValues, this.locale);
    }

    /**
     * Format a single item for the mail. This method can be overwritten by sub classes to add additional details.
     *
     * @param item
     *            item to format
     * @param updateType
     *            info about update
     * @return string representation of the item
     */
    protected String formatWorklistItem(ClientWorklistItem item, WorklistConstants.WorklistItemUpdateType updateType) {

        // Add Mail specific entries
        Map<String, Serializable> values = getWorklistItemValues(item, updateType);
        // These lines are computed from the same values map and then stored in it, so the item
        // text can embed them. Each line template itself cannot refer to another line.
        values.put("dueDateLine", formatDueDateLine(item, values));
        values.put("delegationLine", formatDelegationLine(item, values));
        values.put("enquiryLine", formatEnquiryLine(item, values));
        values.put("replyLine", formatReplyLine(item, values));

        return this.systemDataFormatter.format(this.mailText.get(CONF_ITEM_TEXT), values, this.locale);
    }

    /**
     * If the due date is set a formatted due date String is created otherwise an empty String is returned.
     *
     * @param item
     *            item to create a due date line for
     * @param itemValues
     *            item values Map
     * @return the formatted due date line
     */
    protected String formatDueDateLine(ClientWorklistItem item, Map<String, Serializable> itemValues) {
        String ret = "";
        // A due date of 0 or below counts as unset and produces no line.
        if (item.getDueDate() > 0) {
            ret = this.systemDataFormatter.format(this.mailText.get(CONF_DUE_DATE_TEXT), itemValues, this.locale);
        }
        return ret;
    }

    /**
     * If the work item is currently delegated a formatted delegation line is created, otherwise an empty String is returned.
     *
     * @param item
     *            item to create a delegation line for
     * @param itemValues
     *            item values Map
     * @return the formatted delegation line
     */
    protected String formatDelegationLine(ClientWorklistItem item, Map<String, Serializable> itemValues) {
        String ret = "";
        if (item.getCurrentDelegation() != null) {
            ret = this.systemDataFormatter.format(this.mailText.get(CONF_DELEGATION_TEXT), itemValues, this.locale);
        }
        return ret;
    }

    /**
     * If the work item has an active current enquiry an enquiry line is created, otherwise an empty String is returned.
     *
     * @param item
     *            item to create an enquiry line for
     * @param itemValues
     *            item values Map
     * @return the formatted enquiry line
     */
    protected String formatEnquiryLine(ClientWorklistItem item, Map<String, Serializable> itemValues) {
        String ret = "";
        if (item.getCurrentEnquiry() != null) {
            ret = this.systemDataFormatter.format(this.mailText.get(CONF_ENQUIRY_TEXT), itemValues, this.locale);
        }
        return ret;
    }

    /**
     * If the work item has a replied enquiry a reply line is created, otherwise an empty String is returned..
     *
     * @param item
     *            item to create a reply line for
     * @param itemValues
     *            item values Map
     * @return the formatted reply line
     */
    protected String formatReplyLine(ClientWorklistItem item, Map<String, Serializable> itemValues) {
        String ret = "";
        if (item.getRepliedEnquiry() != null) {
            ret = this.systemDataFormatter.format(this.mailText.get(CONF_REPLY_TEXT), itemValues, this.locale);
        }
        return ret;
    }

    /**
     * Fill a values map with values of an item
     *
     * @param item
     *            item to get values for.
     * @param updateType
     *            update type of.
     * @return a map containing values of the item.
     */
    protected Map<String, Serializable> getWorklistItemValues(ClientWorklistItem item, WorklistConstants.WorklistItemUpdateType updateType) {
        Map<String, Serializable> result = new HashMap<String, Serializable> ();
        result.put("id", item.getID().toString());
        result.put("title", item.getTitle());
        result.put("individualTitle", item.getIndividualTitle());
        result.put("description", item.getDescription());
        result.put("priority", item.getPriority());
        result.put("dueDate", getDateString(item.getDueDate()));
        result.put("escalationDate", getDateString(item.getEscalationDate()));
        result.put("state", item.getState().toString());
        QualifiedAgent agent = item.getAssignedAgent();
        // Null values are stored when there is no assigned agent; the formatter receives the keys
        // with null values.
        result.put("assignedAgent.agentID", agent == null ? null : agent.getAgentID());
        result.put("assignedAgent.agentUserName", agent == null ? null : agent.getAgentUserName());
        result.put("assignedAgent.orgPositionID", agent == null ? null : agent.getOrgPositionID());
        result.put("assignedAgent.orgPositionName", agent == null ? null : agent.getOrgPositionName());
        result.put("escalationLevel", item.getCurrentEscalationLevel());
        result.put("activationDate", getDateString(item.getActivationDate()));
        result.put("assignmentDate", getDateString(item.getAssignmentDate()));
        result.put("complexity", item.getComplexity());
        result.put("delegationLevel", item.getCurrentDelegationLevel());
        WorklistItem.Delegation del = item.getCurrentDelegation();
        result.put("delegation.agentID", del == null ? null : del.getDelegator().getAgentID());
        result.put("delegation.agentUserName", del == null ? null : del.getDelegator().getAgentUserName());
        result.put("delegation.orgPositionID", del == null ? null : del.getDelegator().getOrgPositionID());
        result.put("delegation.orgPositionName", del == null ? null : del.getDelegator().getOrgPositionName());
        result.put("delegation.comment", del == null ? null : del.getComment());
        Enquiry enq = item.getCurrentEnquiry();
        result.put("currentEnquiry",  enq == null ? null : enq.toString());
        result.put("currentEnquiry.question", enq == null ? null : enq.getQuestion());
        agent = enq == null ? null : enq.getOriginator();
        result.put("currentEnquiry.originator.agentID", agent == null ? null : agent.getAgentID());
        result.put("currentEnquiry.originator.agentUserName", agent == null ? null : agent.getAgentUserName());
        result.put("currentEnquiry.originator.orgPositionID", agent == null ? null : agent.getOrgPositionID());
        result.put("currentEnquiry.originator.orgPositionName", agent == null ? null : agent.getOrgPositionName());
        enq = item.getRepliedEnquiry();
        result.put("repliedEnquiry",  enq == null ? null : enq.toString());
        result.put("repliedEnquiry.question", enq == null ? null : enq.getQuestion());
        agent = enq == null ? null : enq.getOriginator();
        result.put("repliedEnquiry.originator.agentID", agent == null ? null : agent.getAgentID());
        result.put("repliedEnquiry.originator.agentUserName", agent == null ? null : agent.getAgentUserName());
        result.put("repliedEnquiry.originator.orgPositionID", agent == null ? null : agent.getOrgPositionID());
        result.put("repliedEnquiry.originator.orgPositionName", agent == null ? null : agent.getOrgPositionName());
        agent = enq == null ? null : enq.getReplier();
        result.put("repliedEnquiry.reply", enq == null ? null : enq.getReply());
        result.put("repliedEnquiry.replier.agentID", agent == null ? null : agent.getAgentID());
        result.put("repliedEnquiry.replier.agentUserName", agent == null ? null : agent.getAgentUserName());
        result.put("repliedEnquiry.replier.orgPositionID", agent == null ? null : agent.getOrgPositionID());
        result.put("repliedEnquiry.replier.orgPositionName", agent == null ? null : agent.getOrgPositionName());

        result.put("processTemplateName", item.getProcessTemplateName());
        result.put("processInstanceName", item.getProcessInstanceName());
        result.put("updateType", updateType == null ? "unchanged" : updateType.toString());

        // individualTitle is put a second time with the same value, which has no further effect.
        result.put("individualTitle", item.getIndividualTitle());
        result.put("individualPriority", item.getIndividualPriority());
        result.put("individualDueDate", item.getIndividualDueDate());
        result.put("individualEscalationDate", item.getIndividualEscalationDate());
        result.put("individualEscalationHandlingProcedureID", item.getIndividualEscalationHandlingProcedureID());

        return result;
    }

    /**
     * Fill a values map with values of a worklist.
     *
     * @param update
     *            update to get values.
     * @param oldSize
     *            size of worklist before update.
     * @param added
     *            number of added items.
     * @param changed
     *            number of changed items.
     * @param removed
     *            number of removed items.
     * @param unchanged
     *            number of unchanged items.
     * @return a map containing values of the worklist.
     */
    protected Map<String, Serializable> getWorklistValues(WorklistUpdate update, long oldSize, long added, long changed, long removed, long unchanged) {
        Map<String, Serializable> result = new HashMap<String, Serializable> ();

        result.put("clusterName", this.registry.getClusterName());
        result.put("serviceInstanceName", this.registry.getInstanceName());

        result.put("id", getID().toString());

        // "revision" and "revision.updateCount" hold the same value, so templates can use either
        // key.
        result.put("revision", getRevision().getUpdateCount());
        result.put("revision.updateCount", getRevision().getUpdateCount());
        result.put("revision.initialisingDate", getRevision().getInitialisationDate());

        result.put("agentID", getAgent().getAgentID());
        result.put("agentUserName", getAgent().getAgentUserName());
        result.put("orgPositionID", getAgent().getOrgPositionID());
        result.put("orgPositionName", getAgent().getOrgPositionName());
        result.put("currentTime", getDateString(new Date()));
        result.put("oldItemCount", oldSize);
        result.put("itemCount", (long) getWorklistItems().size());

        result.put("sourceRevision", update.getSourceRevision().getUpdateCount());
        result.put("sourceRevision.updateCount", update.getSourceRevision().getUpdateCount());
        result.put("sourceRevision.initialisingDate", update.getSourceRevision().getInitialisationDate());

        result.put("targetRevision", update.getTargetRevision());
        result.put("itemsUpdated", (long) update.getAll().size());
        result.put("itemsAdded", added);
        result.put("itemsChanged", changed);
        result.put("itemsRemoved", removed);
        result.put("itemsUnchanged", unchanged);

        return result;
    }

    /**
     * Create a formatted data and time String for given milliseconds.
     *
     * @param date
     *            milliseconds representing date and time.
     * @return formatted String containing the date and time.
     */
    private String getDateString(long date) {
        // A value of 0 or below is treated as unset and shown as the fixed text "<not set>"
        // instead of being formatted as a date.
        if (date <= 0) {
            return "<not set>";
        } else {
            return getDateString(new Date(date));
        }
    }

    /**
     * Create a formatted data and time String for given date and time.
     *
     * @param date
     *            date and time to create String for.
     * @return formatted String containing the date and time.
     */
    private String getDateString(Date date) {
        return this.dateFormatter.format(date);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Prevents serialisation of this worklist.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Serialising always fails; registry, mail service and localisation factory are transient
        // and would be missing after deserialisation.
        throw new NotSerializableException(this.getClass().getName());
    }
}
