package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * An extended {@link DefaultClientWorklist} that is able to send out email
 * notifications when the worklist is updated.
 *
 */
public class MailingClientWorklist extends DefaultClientWorklist {

	/**
	 * User attribute for the subject of the notification mail that will be sent out
	 * with this kind of client worklist
	 */
	public static final String MAIL_NOTIFICATION_SUBJECT = "mailNotification.subject";

	/**
	 * User attribute for the formatting of a single item within the body of the
	 * notification mail that will be sent out with this kind of client worklist
	 */
	public static final String MAIL_NOTIFICATION_ITEM_TEXT = "mailNotification.itemText";

	/**
	 * User attribute for the formatting of the body of the notification mail that
	 * will be sent out with this kind of client worklist
	 */
	public static final String MAIL_NOTIFICATION_BODY = "mailNotification.body";

	/**
	 * Every worklist uses this one formatter type for subject, items and body.
	 */
	private static final Class<? extends SystemDataFormatter> FORMATTER_TYPE = BasicSystemDataFormatter.class;

	private static final String DEFAULT_SUBJECT = "Worklist Update (%i:itemsUpdated% Item(s) changed)";

	private static final String DEFAULT_ITEM_TEXT = "%i:index%.)"
			+ "  %s:title% \n" + "\t%s:description%" + "\n\tDue Date: %s:dueDate%"
			+ "\n\tAssigned Agent: %s:assignedAgent.agentUserName% - %s:assignedAgent.orgPositionName%"
			+ "\n-------------------------------------------------------\n";

	private static final String DEFAULT_BODY = "Worklist for: %s:agentUserName% (%s:orgPositionName%)\n\n"
			+ "%s:items%\n(%i:itemsAdded% "
			+ "Item(s) Added, %i:itemsChanged% Item(s) Changed, %i:itemsRemoved% Item(s) Removed)\n\n"
			+ "Time Stamp: %s:currentTime%";

	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = 6797992291614020360L;

	private final String mailAddress;

	private Locale locale;

	private final SystemDataFormatter systemDataFormatter;

	private final DateFormat dateFormatter;

	/**
	 * Transient and fetched lazily by getMailService(); writeObject refuses serialization anyway.
	 */
	private transient MailService mailService;

	private final SessionFactory sessionFactory;

	private final URI[] worklistManagerURIs;

	private final Registry registry;

	/**
	 * Creates a new {@link MailingClientWorklist} with the given settings
	 *
	 * @param instanceId            the instance ID of the worklist
	 * @param baseId                the static (= instance-unique) base ID of the
	 *                              worklist
	 * @param agent                 the agent to which the worklist belongs
	 * @param updateConfiguration   the worklist update configuration
	 * @param revisionInitTime      the time of initialisation of this worklist
	 * @param updateCount           the update count of this worklist
	 * @param userAttributes        user-defined attributes of the worklist
	 * @param sessionFactory        the session factory to get a session for mail
	 *                              service access
	 * @param worklistManagerURIs   the worklist manager URIs for the service access
	 * @param registry              the registry to get the mail service (and others)
	 */
	public MailingClientWorklist(UUID instanceId, long baseId, RichAgent agent,
			WorklistUpdateConfiguration updateConfiguration, long revisionInitTime, long updateCount,
			Map<String, String> userAttributes, SessionFactory sessionFactory, URI[] worklistManagerURIs,
			Registry registry) {
		super(instanceId, baseId, agent.getQualifiedAgent(), updateConfiguration, revisionInitTime, updateCount,
				userAttributes);
		this.mailAddress = agent.getMailAddress();
		this.sessionFactory = sessionFactory;
		// Cloned so later changes to the caller's array do not affect the session lookup.
		this.worklistManagerURIs = worklistManagerURIs.clone();
		this.registry = registry;
		this.locale = agent.getLocale();

		try {
			SystemDataFormatterFactory formatterFactory = registry.getModelFactory("SystemDataFormatterFactory",
					SystemDataFormatterFactory.class);
			this.systemDataFormatter = formatterFactory.createFormatter(FORMATTER_TYPE);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
		// Full date and time style in the agent's locale, falling back to the JVM default. The
		// locale field itself is passed to the formatter even when it is null.
		this.dateFormatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
				agent.getLocale() != null ? agent.getLocale() : Locale.getDefault());
	}

	@Override
	protected void updateWorklist(UUID clientWorklistUUID, long sourceUpdateCount, long targetUpdateCount,
			long modifyDate, int countWorklistEntries, WorklistUpdate updates) {
		// Empty or null updates are not applied here at all, so no mail is sent and the revision
		// does not advance.
		if ((updates != null) && (updates.getAll().size() > 0)) {
			// Remember the old worklist items -> we need them for the mail
			// notification!
			Collection<ClientWorklistItem> oldItems = getWorklistItems();

			super.updateWorklist(clientWorklistUUID, sourceUpdateCount, targetUpdateCount, modifyDate,
					countWorklistEntries, updates);

			// Mail is sent after the update is applied, so the item list in the body shows the new
			// state.
			sendUpdateMail(updates, oldItems);
		}
	}

	/**
	 * Returns the mail service instance
	 *
	 * @return the mail service
	 */
	@SuppressWarnings("unchecked")
	protected MailService getMailService() {
		if (this.mailService == null) {
			try {
				this.mailService = this.registry.getServiceOfType(
						this.sessionFactory.getSessionToken(this.worklistManagerURIs), "MailService",
						MailService.class);
			}
			catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}
		}
		return this.mailService;
	}

	/**
	 * Sends the worklist update notification mail to the corresponding client
	 *
	 * @param updates  the worklist update that triggered this mail
	 * @param oldItems the worklist items before the update has been applied
	 */
	protected void sendUpdateMail(WorklistUpdate updates, Collection<ClientWorklistItem> oldItems) {
		String subject = formatSubject(updates, oldItems);

		StringBuilder itemTexts = new StringBuilder();

		int index = 1;
		// Numbering starts at 1 and fills %i:index% in the item template. Every item is listed,
		// not only the changed ones.
		for (ClientWorklistItem item : getWorklistItems()) {
			itemTexts.append(formatWorklistItem(index++, item));
		}

		String body = formatBody(updates, oldItems, itemTexts.toString());

		// finally send the mail
		try {
			this.logger.info("Sending update Message by Mail to " + this.mailAddress);
			// Any RuntimeException, including a failed mail service lookup, is logged and
			// swallowed. A failed mail never undoes the update already applied.
			SessionToken session = this.sessionFactory.getSessionToken(this.worklistManagerURIs);

			EmailResult res = getMailService().sendMail(session, Collections.singletonList(this.mailAddress), subject,
					body, false);
			if (!res.successful()) {
				String message = String.format("Email Exception while trying to send a mail to '%s'!", this.mailAddress);
				this.logger.log(Level.SEVERE, message, res.getThrowable());
			}
		}
		catch (RuntimeException e) {
			String message = String.format("Email Exception while trying to send a mail to '%s'!", this.mailAddress);
			this.logger.log(Level.SEVERE, message, e);
		}
	}

	/**
	 * Helper method that formats the subject of the notification mail
	 *
	 * @param updates  the worklist update that triggered this mail
	 * @param oldItems the worklist items before the update has been applied
	 * @return the formatted subject
	 */
	protected String formatSubject(WorklistUpdate updates, Collection<ClientWorklistItem> oldItems) {
		Map<String, Serializable> values = getWorklistValues();
		values.putAll(getWorklistUpdateValues(updates, oldItems));
		return this.systemDataFormatter.format(getParameterisedSubject(), values, this.locale);
	}

	/**
	 * Helper method that formats the body of the notification mail
	 *
	 * @param updates   the worklist update that triggered this mail
	 * @param oldItems  the worklist items before the update has been applied
	 * @param itemTexts the formatted strings of each worklist item
	 * @return the formatted body
	 */
	protected String formatBody(WorklistUpdate updates, Collection<ClientWorklistItem> oldItems, String itemTexts) {
		Map<String, Serializable> values = getWorklistValues();
		values.putAll(getWorklistUpdateValues(updates, oldItems));
		// Set after the shared values so that "items" always holds the rendered item texts.
		values.put("items", itemTexts);
		return this.systemDataFormatter.format(getParameterisedBodyText(), values, this.locale);
	}

	/**
	 * Helper method that returns the formatted string of the given worklist item
	 *
	 * @param position the position of the item in the worklist
	 * @param item     the item to format
	 * @return the formatted string
	 */
	protected String formatWorklistItem(int position, ClientWorklistItem item) {
		return this.systemDataFormatter.format(getParameterisedWorklistItemText(),
				getWorklistItemValues(position, item), this.locale);
	}

	/**
	 * Helper method that returns the values for worklist item formatting
	 *
	 * @param index the position of the item in the worklist
	 * @param item  the item for which to create the formatting values
	 * @return the value for worklist item formatting
	 */
	@SuppressWarnings("boxing")
	protected Map<String, Serializable> getWorklistItemValues(int index, ClientWorklistItem item) {
		Map<String, Serializable> result = new HashMap<>();
		// first the hierarchical structure because it is more clear
		result.put("index", (long) index);
		result.put("id", item.getID());
		result.put("title", item.getTitle());
		result.put("individualTitle", item.getIndividualTitle());
		result.put("description", item.getDescription());
		result.put("priority", (long) item.getPriority());
		result.put("dueDate", getDateString(item.getDueDate()));
		result.put("escalationDate", getDateString(item.getEscalationDate()));
		result.put("state", item.getState().toString());
		result.put("assignedAgent.agentID",
				item.getAssignedAgent() == null ? null : Long.valueOf(item.getAssignedAgent().getAgentID()));
		result.put("assignedAgent.agentUserName",
				item.getAssignedAgent() == null ? null : item.getAssignedAgent().getAgentUserName());
		result.put("assignedAgent.orgPositionID",
				item.getAssignedAgent() == null ? null : Long.valueOf(item.getAssignedAgent().getOrgPositionID()));
		result.put("assignedAgent.orgPositionName",
				item.getAssignedAgent() == null ? null : item.getAssignedAgent().getOrgPositionName());
		result.put("escalationLevel", (long) item.getCurrentEscalationLevel());
		result.put("activationDate", getDateString(item.getActivationDate()));
		result.put("assignmentDate", getDateString(item.getAssignmentDate()));
		result.put("complexity", item.getComplexity());
		result.put("delegationLevel", (long) item.getCurrentDelegationLevel());
		result.put("repliedEnquiry", item.getRepliedEnquiry() == null ? null : item.getRepliedEnquiry().toString());
		result.put("processTemplateName", item.getProcessTemplateName());
		result.put("processInstanceName", item.getProcessInstanceName());
		// now the flat level
		result.put("individualTitle", item.getIndividualTitle());
		result.put("individualPriority", (long) item.getIndividualPriority());
		// Unlike dueDate, these individual dates go in unformatted.
		result.put("individualDueDate", item.getIndividualDueDate());
		result.put("individualEscalationDate", item.getIndividualEscalationDate());
		result.put("individualEscalationHandlingProcedureID", item.getIndividualEscalationHandlingProcedureID());
		return result;
	}

	/**
	 * Helper method that returns the values for worklist update formatting
	 *
	 * @param updates  the worklist update that triggered this mail
	 * @param oldItems the worklist items before the update has been applied
	 * @return the value for worklist update formatting
	 */
	@SuppressWarnings("boxing")
	protected Map<String, Serializable> getWorklistUpdateValues(WorklistUpdate updates,
			Collection<ClientWorklistItem> oldItems) {
		Map<String, Serializable> result = new HashMap<>();
		// Raw count of all update entries, including REMOVED_OR_NOTHING entries for items that
		// were never there. It can therefore be higher than added + changed + removed.
		result.put("itemsUpdated", (long) updates.getAll().size());
		long added = 0;
		long changed = 0;
		long removed = 0;
		// Starts at the old item count and goes down once per changed or removed old item. With 4
		// old items, 1 changed and 1 removed, 2 remain unchanged.
		long unchanged = oldItems.size();
		for (WorklistItemUpdate<ClientWorklistItem> update : updates.getAll()) {
			ClientWorklistItem item = update.getWorklistItem();
			WorklistConstants.WorklistItemUpdateType updateType = update.getUpdateType();
			switch (updateType) {
			case ADDED:
				added++;
				break;
			case ADDED_OR_CHANGED:
				// Relies on ClientWorklistItem.equals to find the item among the old items.
				if (oldItems.contains(item)) {
					changed++;
					unchanged--;
				}
				else {
					added++;
				}
				break;
			case CHANGED:
				changed++;
				unchanged--;
				break;
			case REMOVED:
			// Removals of items the client never held are not counted.
			case REMOVED_OR_NOTHING:
				if (oldItems.contains(item)) {
					removed++;
					unchanged--;
				}
				break;
			default: {
				String msg = String.format("Unexpected worklist item update type '%s' occurred!",
						update.getUpdateType());
				this.logger.warning(msg);
				break;
			}
			}
		}
		result.put("itemsAdded", added);
		result.put("itemsChanged", changed);
		result.put("itemsRemoved", removed);
		result.put("itemsUnchanged", unchanged);
		return result;
	}

	/**
	 * Helper method that returns the values for worklist formatting
	 *
	 * @return the value for worklist formatting
	 */
	@SuppressWarnings("boxing")
	protected Map<String, Serializable> getWorklistValues() {
		Map<String, Serializable> result = new HashMap<>();
		result.put("clusterName", this.registry.getClusterName());
		result.put("serviceInstanceName", this.registry.getInstanceName());
		result.put("id", getID().toString());
		result.put("revision", getRevision().getUpdateCount());
		result.put("revision.updateCount", getRevision().getUpdateCount());
		result.put("revision.initialisationDate", getRevision().getInitialisationDate());
		result.put("agentID", getAgent().getAgentID());
		result.put("agentUserName", getAgent().getAgentUserName());
		result.put("orgPositionID", getAgent().getOrgPositionID());
		result.put("orgPositionName", getAgent().getOrgPositionName());
		result.put("currentTime", getDateString(new Date()));
		result.put("itemCount", (long) getWorklistItems().size());
		return result;
	}

	/**
	 * Extracts the formatting parameter for the subject
	 */
	private String getParameterisedSubject() {
		String subject = getUserAttributeValue(MAIL_NOTIFICATION_SUBJECT);
		// A missing or empty user attribute falls back to the built-in template; the same rule
		// holds for the item text and the body.
		if ((subject == null) || "".equals(subject)) {
			subject = DEFAULT_SUBJECT;
		}
		return subject;
	}

	/**
	 * Extracts the formatting parameter for the item text
	 */
	private String getParameterisedWorklistItemText() {
		String itemText = getUserAttributeValue(MAIL_NOTIFICATION_ITEM_TEXT);
		if ((itemText == null) || "".equals(itemText)) {
			itemText = DEFAULT_ITEM_TEXT;
		}
		return itemText;
	}

	/**
	 * Extracts the formatting parameter for the body
	 */
	private String getParameterisedBodyText() {
		String body = getUserAttributeValue(MAIL_NOTIFICATION_BODY);
		if ((body == null) || "".equals(body)) {
			body = DEFAULT_BODY;
		}
		return body;
	}

	private String getDateString(long date) {
		// Non-positive timestamps mean no date, so 0 prints as "none" rather than 1970.
		if (date <= 0)
			return "none";

		return getDateString(new Date(date));
	}

	private String getDateString(Date date) {
		return this.dateFormatter.format(date);
	}

	/**
	 * Always throws, so instances cannot be serialized even though the superclass is serializable.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// this is neither serializable nor transferable
		throw new NotSerializableException(getClass().getName());
	}

}
