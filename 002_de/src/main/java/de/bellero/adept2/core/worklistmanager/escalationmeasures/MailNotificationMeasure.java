/*
 * Sends e-mail notifications when a worklist item's deadline passes, as one escalation measure.
 * deadlineReached reads the item's mail-notification plugin data and gathers recipient addresses
 * from two sources: the org model (the item's agents, their supervisors, or both) and configured
 * address lists. It then fills the item's values into the subject and body templates with
 * replaceFields and sends one separate mail per address. Supervisors are found by getSupervisor
 * through a policy expression, and addresses come from the agent entity's email attribute via
 * getEmailAddressForAgent. The org model explorer and the mail service are looked up once in the
 * constructor and shared by all later calls.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.MailNotificationData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.DataSourceException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Escalation handling measure for performing mail notifications.
 */
public class MailNotificationMeasure extends AbstractEscalationHandling
{
   /**
    * Fetched from the registry in the constructor; deadlineReached reaches it only through
    * getMailService(), so a subclass overriding that getter changes where mail is sent.
    */
   private MailService mailService;
   /**
    * Used by getEmailAddressForAgent to load agent entities and read their email attribute.
    */
   protected final ModelExplorer modelExplorer;

   public MailNotificationMeasure(Configuration configuration, AbstractWorklistManager worklistManager)
	  throws ServiceNotKnownException, SecurityTokenIntegrityException
   {
	  super(configuration, worklistManager, "MailNotificationMeasure");

	  // Each registry lookup uses a fresh session token from createSessionToken; if a service name
	  // is unknown, construction fails with ServiceNotKnownException.
	  OrgModelManager omm = worklistManager.getRegistry().getServiceOfType(createSessionToken(), "OrgModelManager", OrgModelManager.class);

	  modelExplorer = omm.getModelExplorer();

	  mailService = worklistManager.getRegistry().getServiceOfType(createSessionToken(), "MailService",
		 MailService.class);
   }

   public MailNotificationMeasure(Configuration configuration, AbstractWorklistManager worklistManager,
	  Registry registry) throws ServiceNotKnownException, SecurityTokenIntegrityException
   {
	  this(configuration, worklistManager);
   }

   public MailService getMailService()
   {
	  return mailService;
   }

   @Override
   public void deadlineReached(WorklistItem item, String staffAssignmentRule,
	  long deadline, EscalationHandling.EscalationMeasures measures, SessionToken session, PolicyResolution orgModel)
   {
	  // The plugin data is stored under the key "MailNotificationMeasure" and viewed as
	  // MailNotificationData; its addressee selection drives every later step.
	  MailNotificationData data = ModelViewer.createView(item.getPluginData("MailNotificationMeasure").getPluginData(),
		 MailNotificationData.class);

	  // A set, so an address reached both as a member and as a supervisor is kept only once.
	  Collection<String> assignedRecipients = new HashSet<String>();
	  // The labelled block lets the plain MailAddresses selection and unknown selections skip all
	  // org-model lookups by breaking out of it, which leaves assignedRecipients empty.
	  recipientSelection:
	  {
		 if (data.getAddressees() == MailNotificationData.Addressees.MailAddresses)
		 {
			break recipientSelection;
		 }

		 Collection<String> temp;

		 // The four cases that fall through here add supervisor addresses; AssignmentMembers and
		 // AssignmentMembersAndMail go straight on to the member step below.
		 switch (data.getAddressees())
		 {
		 case Both:
		 case AssignmentMembersAndSupervisors:
		 case AssignmentSupervisorMembers:
		 case AssignmentSupervisorMembersAndMail:
			// get addresses of supervisors
			if (data.getAddressees() != MailNotificationData.Addressees.AssignmentMembers
				&& data.getAddressees() != MailNotificationData.Addressees.AssignmentMembersAndMail)
			{
			   // Whose supervisors are used is chosen in this order: the assigned agent, else the
			   // recipients of the current enquiry, else those of the current delegation, else
			   // everyone the staff assignment rule resolves to.
			   if (item.getAssignedAgent() != null)
			   {
				  temp = getSupervisorEmailAddressesForAgents(Collections.singletonList(item.getAssignedAgent()),
					 orgModel);
				  assignedRecipients.addAll(temp);
			   }
			   else if (item.getCurrentEnquiry() != null)
			   {
				  // Collected as a set, so supervisor agents that are equal as QualifiedAgent
				  // objects are looked up for an address only once.
				  Set<QualifiedAgent> recipientsSupervisor = new HashSet<QualifiedAgent>();
				  for (QualifiedAgent enquiryAgent : item.getCurrentEnquiry().getRecipients())
				  {
					 Collection<QualifiedAgent> supervisorAgents = getSupervisor(enquiryAgent, orgModel);
					 recipientsSupervisor.addAll(supervisorAgents);
				  }
				  temp = getEmailAddressesForAgents(recipientsSupervisor);
				  assignedRecipients.addAll(temp);
			   }
			   else if (item.getCurrentDelegation() != null)
			   {
				  Set<QualifiedAgent> delegationsSupervisor = new HashSet<QualifiedAgent>();
				  for (QualifiedAgent delegationAgent : item.getCurrentDelegation().getRecipients())
				  {
					 Collection<QualifiedAgent> supervisorAgents = getSupervisor(delegationAgent, orgModel);
					 delegationsSupervisor.addAll(supervisorAgents);
				  }
				  temp = getEmailAddressesForAgents(delegationsSupervisor);
				  assignedRecipients.addAll(temp);
			   }
			   else
			   {
				  try
				  {
					 // the item may or may not be assigned at this point
					 Collection<QualifiedAgent> agents = orgModel.resolvePolicy(session, staffAssignmentRule);
					 temp = getSupervisorEmailAddressesForAgents(agents, orgModel);
					 assignedRecipients.addAll(temp);
				  }
				  catch (PolicyResolutionException pre)
				  {
					 String message = String.format(
						"Could not resolve staff assignment rule '%s' while escalating worklist item '%s'.addresses for notification, SAR='%s'.",
						staffAssignmentRule, item, staffAssignmentRule);
					 logger.log(Level.SEVERE, message, pre);
					 // Resolution failures are logged and rethrown unchecked, which ends the whole
					 // notification before any mail is sent.
					 throw new InternalServiceException(message, pre);
				  }
				  catch (DataSourceException dse)
				  {
					 String message = String.format("Data source problems while resolving staff assignment rule '%s' for sending mail notification for worklist item '%s'.",
						staffAssignmentRule, item);
					 logger.log(Level.SEVERE, message, dse);
					 throw new InternalServiceException(message, dse);
				  }
			   }
			}
			break;
		 case AssignmentMembers:
		 case AssignmentMembersAndMail:
			break;
		 default:
			// An unknown selection is only warned about; breaking out of the labelled block leaves
			// no org-model recipients, and the combining switch below meets the same value again.
			logger.warning(String.format("Unsupported case '%s'!", data.getAddressees()));
			break recipientSelection;
		 }

		 // Member addresses are added for every selection that reaches this point except the two
		 // supervisor-only ones.
		 if (data.getAddressees() != MailNotificationData.Addressees.AssignmentSupervisorMembers
			 && data.getAddressees() != MailNotificationData.Addressees.AssignmentSupervisorMembersAndMail)
		 {
			if (item.getAssignedAgent() != null)
			{
			   // get addresses of members
			   String address = getEmailAddressForAgent(item.getAssignedAgent());
			   // The enquiry, delegation and rule paths drop agents that have no address, but a
			   // missing address for the assigned agent ends the escalation with an exception.
			   if (address == null || address.equals(""))
				  throw new RuntimeException("Can't notify agent since the email address is missing.");
			   temp = new HashSet<String>();
			   temp.add(address);
			}
			else if (item.getCurrentEnquiry() != null)
			{
			   temp = getEmailAddressesForAgents(item.getCurrentEnquiry().getRecipients());
			}
			else if (item.getCurrentDelegation() != null)
			{
			   temp = getEmailAddressesForAgents(item.getCurrentDelegation().getRecipients());
			}
			else
			{
			   try
			   {
				  // the item may or may not be assigned at this point
				  Collection<QualifiedAgent> agents = orgModel.resolvePolicy(session, staffAssignmentRule);
				  temp = getEmailAddressesForAgents(agents);
			   }
			   catch (PolicyResolutionException pre)
			   {
				  String message = String.format(
					 "Could not resolve staff assignment rule '%s' while escalating worklist item '%s'.addresses for notification, SAR='%s'.",
					 staffAssignmentRule, item, staffAssignmentRule);
				  logger.log(Level.SEVERE, message, pre);
				  throw new InternalServiceException(message, pre);
			   }
			   catch (DataSourceException dse)
			   {
				  String message = String.format("Data source problems while resolving staff assignment rule '%s' for sending mail notification for worklist item '%s'.",
					 staffAssignmentRule, item);
				  logger.log(Level.SEVERE, message, dse);
				  throw new InternalServiceException(message, dse);
			   }

			}

			assignedRecipients.addAll(temp);
		 }
	  }

	  // Each configured entry may hold several addresses separated by semicolons, e.g. {"a@x;b@x",
	  // "c@x"} gives [a@x, b@x, c@x]; the pieces are not trimmed. The list is built for every
	  // selection but only used by those that include mail addresses.
	  String[] mailAddressArray = data.getMailAddresses();
	  List<String> mailAddresses = new ArrayList<String>(mailAddressArray.length);
	  for (String mail : mailAddressArray)
		 mailAddresses.addAll(Arrays.asList(mail.split(";")));


	  // combine recipients according to selection
	  Collection<String> recipients = new HashSet<String>();
	  // MailAddresses uses only the configured list. AssignmentMembers,
	  // AssignmentMembersAndSupervisors and AssignmentSupervisorMembers use only org-model
	  // addresses. The *AndMail selections and Both use the union, and the set removes duplicates
	  // between the two sources.
	  switch (data.getAddressees())
	  {
	  case MailAddresses:
		 recipients.addAll(mailAddresses);
		 break;
	  case AssignmentMembers:
	  case AssignmentMembersAndSupervisors:
	  case AssignmentSupervisorMembers:
		 recipients.addAll(assignedRecipients);
		 break;
	  case AssignmentSupervisorMembersAndMail:
	  case AssignmentMembersAndMail:
	  case Both:
		 recipients.addAll(mailAddresses);
		 recipients.addAll(assignedRecipients);
		 break;
	  default:
		 logger.severe("Unknown ");
		 assert false;
	  }

	  String body;
	  // A null or empty subject or body falls back to the defaults defined at the end of the
	  // class, which themselves contain placeholders.
	  if (data.getMailBody() != null && data.getMailBody().length() > 0)
		 body = data.getMailBody();
	  else
		 body = DEFAULT_MAILBODY;
	  String subject;
	  if (data.getMailSubject() != null && data.getMailSubject().length() > 0)
		 subject = data.getMailSubject();
	  else
		 subject = DEFAULT_MAILSUBJECT;

	  // replace fields with values
	  subject = replaceFields(item, subject);
	  body = replaceFields(item, body);

	  // send the same mail to all recipients
	  for (String mail : recipients)
	  {
		 // Each address gets its own mail, so one failing address does not stop the others;
		 // unsuccessful results and runtime exceptions from the mail service are only logged.
		 logger.info(String.format("Sending email notification for item %s (%s) to %s.", item.getTitle(), item.getID(), mail));

		 try
		 {
			EmailResult res = getMailService().sendMail(session, Collections.singletonList(mail),
			   subject, body, false);

			if (!res.successful())
			{
			   String message = String.format("Failed to send mail to " + mail);
			   logger.log(Level.WARNING, message, res.getThrowable());
			}
		 }
		 catch (RuntimeException e)
		 {
			String message = String.format("Failed to send mail to " + mail);
			logger.log(Level.WARNING, message, e);
		 }
	  }

	  // An empty recipient set is not treated as an error; it only produces a warning once the
	  // empty loop has run.
	  if (recipients.size() == 0)
		 logger.warning("No mail recipients could be found for notification in item " + item);
   }

   /**
	* Resolves the agents holding the manager position of the org unit of the position of the given agent.
	*/
   private Collection<QualifiedAgent> getSupervisor(QualifiedAgent assignedAgent, PolicyResolution policyResolution)
   {
	  SessionToken session = this.createSessionToken();

	  try
	  {
		 // Builds a policy expression from the agent's org position, e.g. position 42 gives
		 // "OrgPosition(id=42).getOrgUnit().getManagerPosition()". It resolves that expression to
		 // the agents holding the manager position of the position's org unit.
		 String policy = String.format("OrgPosition(id=%d).getOrgUnit().getManagerPosition()", assignedAgent.getOrgPositionID());
		 return policyResolution.resolvePolicy(session, policy);
	  }
	  catch (OrgModelException e)
	  {
		 // All three failure kinds are logged and rethrown as InternalServiceException, so they
		 // propagate out of deadlineReached unhandled.
		 String message = String
			.format("Policy resolution exception while retrieving mail addresses for notification, agent ID '%s'.",
			   assignedAgent.getAgentID());
		 logger.log(Level.SEVERE, message, e);
		 throw new InternalServiceException(message, e);
	  }
	  catch (DataSourceException e)
	  {
		 String message = String
			.format("Data source problems while retrieving mail addresses for notification, agent ID '%s'.",
			   assignedAgent.getAgentID());
		 logger.log(Level.SEVERE, message, e);
		 throw new InternalServiceException(message, e);
	  }
	  catch (PolicyResolutionException pre)
	  {
		 String message = String.format("Could not resolve supervisor for agent '%s'.", assignedAgent);
		 logger.log(Level.SEVERE, message, pre);
		 throw new InternalServiceException(message, pre);
	  }
   }


   /**
    * Substitutes each MailNotificationData.MailField placeholder in s with the item's current
    * value and returns the result; deadlineReached calls it once for the subject and once for the
    * body. A value is computed for every field whether or not s contains its placeholder, so the
    * data-context and worklist lookups below run on each call.
    */
   private String replaceFields(WorklistItem item, String s)
   {
	  // replace fields with actual values
	  String result = s;
	  for (MailNotificationData.MailField field : MailNotificationData.MailField.values())
	  {
		 String replacement;
		 switch (field)
		 {
		 case TITLE:
			replacement = item.getTitle();
			break;
		 case DESCRIPTION:
			replacement = item.getDescription();
			break;
		 // A due date of zero or less means none was set. In that case the Date text, in
		 // Date.toString's fixed format, is built but then discarded in favour of "<not set>".
		 case DUE_DATE:
			replacement = new Date(item.getDueDate()).toString();
			if (item.getDueDate() <= 0)
			   replacement = "<not set>";
			break;
		 case PRIORITY:
			replacement = WorklistConstants.Priority.toString(item.getPriority(), Locale.ROOT);
			break;
		 case PROCESS_INSTANCE:
			replacement = item.getProcessInstanceName();
			break;
		 case PROCESS_TEMPLATE:
			replacement = item.getProcessTemplateName();
			break;
		 // Rendered as the delegator's user name, a colon and the delegation comment, or "(-)"
		 // when there is no current delegation.
		 case DELEGATION:
			WorklistItem.Delegation delegation = item.getCurrentDelegation();
			if (delegation != null)
			   replacement = delegation.getDelegator().getAgentUserName() + ": " + delegation.getComment();
			else
			   replacement = "(-)";
			break;
		 // OPEN_ENQUIRY takes the question of the current enquiry, while ENQUIRY_QUESTION and
		 // ENQUIRY_REPLY read the replied enquiry; each gives "(-)" when the enquiry is absent.
		 case OPEN_ENQUIRY:
			if(item.getCurrentEnquiry() != null)
			   replacement = item.getCurrentEnquiry().getQuestion();
			else
			   replacement = "(-)";
			break;
		 case ENQUIRY_REPLY:
			if(item.getRepliedEnquiry() != null)
			   replacement = item.getRepliedEnquiry().getReply();
			else
			   replacement = "(-)";
			break;
		 case ENQUIRY_QUESTION:
			   if(item.getRepliedEnquiry() != null)
				  replacement = item.getRepliedEnquiry().getQuestion();
			   else
				  replacement = "(-)";
			   break;
		 case PUBLIC_DATA_ELEMENTS:
			// Lists every parameter of the item's attached data context as one "name: value" line,
			// e.g. an INTEGER amount of 5 and a null note give "amount: 5\nnote: \n". A null
			// value, an unsupported type or a failed retrieval still yields the line, with an
			// empty value.
			ParameterDataContext data =
			   worklistManager.getWorklistUpdateManager().getAttachedDataContext(createSessionToken(), item.getID());
			if (data != null)
			{
			   StringBuilder builder = new StringBuilder();

			   Map<String, ProcessConstants.AdeptDataType> params = data.getParameters();
			   for (Map.Entry<String, ProcessConstants.AdeptDataType> entry : params.entrySet())
			   {
				  String paramName = entry.getKey();
				  String stringValue = "";
				  try
				  {
					 if (!data.isNull(paramName))
					 {
						switch (entry.getValue())
						{
						case BOOLEAN:
						   stringValue = Boolean.toString(data.retrieveBooleanParameterValue(paramName));
						   break;
						case DATE:
						   // Dates use the JVM default locale's short date format, so this text
						   // depends on the server's locale settings.
						   DateFormat dataFormat = DateFormat.getDateInstance(DateFormat.SHORT);
						   stringValue = dataFormat.format(data.retrieveDateParameterValue(paramName));
						   break;
						case FLOAT:
						   stringValue = Double.toString(data.retrieveFloatParameterValue(paramName));
						   break;
						case INTEGER:
						   stringValue = Long.toString(data.retrieveIntegerParameterValue(paramName));
						   break;
						case STRING:
						   stringValue = data.retrieveStringParameterValue(paramName);
						   break;
						case URI:
						   stringValue = data.retrieveURIParameterValue(paramName).toString();
						   break;
						default:
						   logger.warning(String.format("Unsupported data type '%s'!", entry.getValue()));
						   break;
						}
					 }
				  }
				  catch (InvalidDataTypeException idte)
				  {
					 String message = String.format("Could not retrieve value of public data '%s' for usage in a mail notification when escalating worklist item '%s'. The data type is wrong, ignoring the data element.",
						paramName, item);
					 logger.log(Level.WARNING, message, idte);
				  }
				  catch (NoSuchParameterException nspe)
				  {
					 String message = String.format("Could not retrieve value of public data '%s' for usage in a mail notification when escalating worklist item '%s'. The data does not exist, ignoring it.",
						paramName, item);
					 logger.log(Level.WARNING, message, nspe);
				  }
				  builder.append(paramName);
				  builder.append(": ");
				  builder.append(stringValue);
				  builder.append("\n");
			   }
			   replacement = builder.toString();
			}
			else
			   replacement = "(-)";
			break;
		 case WORKLIST_OWNER:
			// Only items that refer to an EBP instance list owners: one "user (position)" line per
			// agent whose worklist contains the reference.
			if (item.getActivityReference() instanceof EBPInstanceReference)
			{
			   EBPInstanceReference ebpir = (EBPInstanceReference) item.getActivityReference();
			   SessionToken session = createSessionToken();
			   WorklistAdministration admin = worklistManager.getAdministration();
			   Map<QualifiedAgent, UUID> owner = admin.getWorklistsContaining(session, ebpir);
			   StringBuilder ownerString = new StringBuilder();
			   for(QualifiedAgent agent : owner.keySet())
			   {
				  ownerString.append(agent.getAgentUserName()).append(" (").append(agent.getOrgPositionName()).append(")\n");
			   }
			   replacement = ownerString.toString();
			}
			else
			   replacement = "(-)";
			break;
		 default:
			// Fields without a case keep their own placeholder as the value, so the replacement
			// below leaves the text unchanged.
			replacement = field.variable;
			break;
		 }
		 try
		 {
			// Pattern.quote makes the placeholder match literally, but the replacement is still
			// parsed for $ and \ references; a description containing "$5" throws, and that
			// placeholder stays in the text. Every occurrence is replaced, which the default body
			// needs because TITLE and DUE_DATE each appear twice.
			result = result.replaceAll(Pattern.quote(field.variable), replacement);
		 }
		 catch (RuntimeException e)
		 {
			// We're replacing a string from a mail notification with arbitrary values. It may be the case that
			// the replacement string breaks the regular expression pattern. We MUST catch that.
			logger.log(Level.WARNING, String.format("Unable to replace field '%s' with '%s' for string '%s' in an email escalation of item %s, continuing w/o replacement. Exception: %s", field.variable, replacement, result, item, e));
		 }
	  }
	  return result;
   }

   /**
    * Loads the agent entity from the org model and returns its "email" attribute. A null or empty
    * value is logged and returned unchanged, leaving callers to skip it or fail; lookup failures
    * are rethrown as InternalServiceException.
    */
   private String getEmailAddressForAgent(QualifiedAgent agent)
   {
	  SessionToken session = this.createSessionToken();
	  Entity entity;
	  try
	  {
		 entity = modelExplorer.getEntity(session, EntityType.AGENT, agent.getAgentID());
	  }
	  catch (OrgModelException e)
	  {
		 String message = String
			.format("Policy resolution exception while retrieving mail addresses for notification, agent ID '%s'.",
			   agent.getAgentID());
		 logger.log(Level.SEVERE, message, e);
		 throw new InternalServiceException(message, e);
	  }
	  catch (DataSourceException e)
	  {
		 String message = String
			.format("Data source problems while retrieving mail addresses for notification, agent ID '%s'.",
			   agent.getAgentID());
		 logger.log(Level.SEVERE, message, e);
		 throw new InternalServiceException(message, e);
	  }
	  String email = entity.getString("email");

	  if (email != null && email.length() != 0)
	  {
		 return email;
	  }
	  else
	  {
		 String msg = String.format("No email address found for agent '%s'!", agent);
		 logger.warning(msg);
		 return email;
	  }
   }

   /**
    * Returns the addresses of the given agents in iteration order. Agents without an address are
    * dropped, and duplicates are kept for the caller's set to remove.
    */
   private Collection<String> getEmailAddressesForAgents(Collection<QualifiedAgent> agents)
   {
	  List<String> mailAddresses = new LinkedList<String>();
	  for (QualifiedAgent agent : agents)
	  {
		 String email = getEmailAddressForAgent(agent);
		 if (email != null && email.length() > 0)
			mailAddresses.add(email);
	  }
	  return mailAddresses;
   }


   /**
    * For each agent, resolves its supervisors with getSupervisor and collects their non-empty
    * addresses; an agent whose position resolves to several manager agents contributes all of
    * their addresses.
    */
   private Collection<String> getSupervisorEmailAddressesForAgents(Collection<QualifiedAgent> agents,
	  PolicyResolution policyResolution)
   {
	  List<String> mailAddresses = new LinkedList<String>();
	  for (QualifiedAgent agent : agents)
	  {
		 for (QualifiedAgent supervisorAgent : getSupervisor(agent, policyResolution))
		 {
			String email = getEmailAddressForAgent(supervisorAgent);
			if (email != null && email.length() > 0)
			   mailAddresses.add(email);
		 }
	  }
	  return mailAddresses;
   }

   /**
	* Default mail body. Contains all variables present in {@link MailNotificationData.MailField} (w/o WORKLIST_OWNER).
	*/
   private static final String DEFAULT_MAILBODY =
	  "Dear Sir or Madam," + "\n" +
		 "\n" +
		 MailNotificationData.MailField.TITLE.variable
		 + " is due on "
		 + MailNotificationData.MailField.DUE_DATE.variable
		 + "\n" +
		 "\nSummary for "
		 + MailNotificationData.MailField.TITLE.variable
		 + ":\n"
		 + MailNotificationData.MailField.DESCRIPTION.variable
		 + "\n"
		 + "\nPriority:\t" + MailNotificationData.MailField.PRIORITY.variable
		 + "\nDue Date:\t" + MailNotificationData.MailField.DUE_DATE.variable
		 + "\nProcess:\t" + MailNotificationData.MailField.PROCESS_TEMPLATE.variable
		 + "\nInstance:\t" + MailNotificationData.MailField.PROCESS_INSTANCE.variable
		 + "\nOpen Enquriy:\t" + MailNotificationData.MailField.OPEN_ENQUIRY.variable
		 + "\nReplied Enquiry:\t" + MailNotificationData.MailField.ENQUIRY_QUESTION.variable
		 + "\nAnswered with:\t" + MailNotificationData.MailField.ENQUIRY_REPLY.variable
		 + "\nDelegation:\t" + MailNotificationData.MailField.DELEGATION.variable
		 + "\nProcess Variable Values:\t" + MailNotificationData.MailField.PUBLIC_DATA_ELEMENTS.variable
		 + "\n";

   /**
	* Default mail subject. Contains variables present in {@link MailNotificationData.MailField} (only title and due date).
	*/
   private final static String DEFAULT_MAILSUBJECT =
	  "Reminder for " + MailNotificationData.MailField.TITLE.variable + " (due " + MailNotificationData.MailField.DUE_DATE.variable + ")";

}
