package de.bellero.adept2.xml1.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.execution.EXMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Enables the marshalling of specially for the WLM (the WorklistModel component) developed classes to 
 * their xml representation. 
 */
public class WMMarshaller
{
  /**
   * Marshals a WorklistRevision object to xml.
   * 
   * @param revision the WorklistRevision object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalWorklistRevision(WorklistRevision revision, Node parent, Element nsRoot)
  {
    // Setting the xmlns attribute on nsRoot again in every method just overwrites it with the same
    // value, so each method can be called on its own without relying on a caller having declared
    // the prefix.
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    //initialisation date:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:initalisationDate");
    // The revision is written as two plain long values, initialisation date first and update count
    // second.
    BasicMarshaller.marshalLong(revision.getInitialisationDate(), child);
    parent.appendChild(child);
    
    //update count:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:updateCount");
    BasicMarshaller.marshalLong(revision.getUpdateCount(), child);
    parent.appendChild(child);
  }

  /**
   * Marshals a WorklistItem object to xml.
   * 
   * @param item WorklistItem object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalWorklistItem(WorklistItem item, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    //id:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:id");
    // The ID and the fields up to state are always written, so a missing value there is not turned
    // into an omitted element.
    BasicMarshaller.marshalUUID(item.getID(), child);
    parent.appendChild(child);

    //title:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:title");
    // setTextContent with a null title leaves the element present but empty, which differs from
    // the optional fields below that are skipped on null.
    child.setTextContent(item.getTitle());
    parent.appendChild(child);

    //description:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:description");
    child.setTextContent(item.getDescription());
    parent.appendChild(child);

    //activationDate:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:activationDate");
    BasicMarshaller.marshalLong(item.getActivationDate(), child);
    parent.appendChild(child);
    
    //activity reference:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:activityReference");
    // The reference is marshalled before being appended; its element may receive an xsi:type
    // attribute inside that call.
    marshalActivityReference(item.getActivityReference(), child, nsRoot);
    parent.appendChild(child);
    
    //complexity:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:complexity");
    BasicMarshaller.marshalLong(item.getComplexity(), child);
    parent.appendChild(child);
    
    //priority:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:priority");
    BasicMarshaller.marshalInteger(item.getPriority(), child);
    parent.appendChild(child);
    
    //process instance name:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:processInstanceName");
    child.setTextContent(item.getProcessInstanceName());
    parent.appendChild(child);
    
    //process template name:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:processTemplateName");
    child.setTextContent(item.getProcessTemplateName());
    parent.appendChild(child);
    
    //process template version:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:processTemplateVersion");
    child.setTextContent(item.getProcessTemplateVersion());
    parent.appendChild(child);
    
    //process type:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:processType");
    child.setTextContent(item.getProcessType());
    parent.appendChild(child);
    
    //state:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:state");
    BasicMarshaller.marshalEnum(item.getState(), child);
    parent.appendChild(child);
    
    //assignedAgent (optional):
    QualifiedAgent assignedAgent = item.getAssignedAgent();
    // The optional fields from here on are written only when set, so their absence means "not
    // set".
    if (assignedAgent != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:assignedAgent");
      SMMarshaller.marshalQualifiedAgent(assignedAgent, child, nsRoot);
      parent.appendChild(child);
    }
    
    //assignmentDate (optional):
    long assignmentDate = item.getAssignmentDate();
    // A date of 0 or less counts as unset and produces no element. A reader must therefore treat a
    // missing element as "no date", not as a zero timestamp.
    if (assignmentDate > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:assignmentDate");
      BasicMarshaller.marshalLong(assignmentDate, child);
      parent.appendChild(child);
    }
    
    //currentDelegation (optional):
    Delegation currentDelegation = item.getCurrentDelegation();
    if (currentDelegation != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:currentDelegation");
      marshalDelegation(currentDelegation, child, nsRoot);
      parent.appendChild(child);
    }
    
    //currentDelegationLevel (optional):
    int currentDelegationLevel = item.getCurrentDelegationLevel();
    // A delegation level of 0 (or below) is omitted, so a missing element stands for level 0.
    if (currentDelegationLevel > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:currentDelegationLevel");
      BasicMarshaller.marshalInteger(currentDelegationLevel, child);
      parent.appendChild(child);
    }
    
    //currentEnquiry (optional):
    Enquiry currentEnquiry = item.getCurrentEnquiry();
    if (currentEnquiry != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:currentEnquiry");
      EXMMarshaller.marshalEnquiry(currentEnquiry, child, nsRoot);
      parent.appendChild(child);
    }
    
    //currentEscalationLevel (optional):
    int currentEscalationLevel = item.getCurrentEscalationLevel();
    // An escalation level of 0 (or below) is omitted in the same way as the delegation level.
    if (currentEscalationLevel > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:currentEscalationLevel");
      BasicMarshaller.marshalInteger(currentEscalationLevel, child);
      parent.appendChild(child);
    }
    
    //dueDate (optional):
    long dueDate = item.getDueDate();
    if (dueDate > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:dueDate");
      BasicMarshaller.marshalLong(dueDate, child);
      parent.appendChild(child);
    }
    
    //escalationDate (optional):
    long escalationDate = item.getEscalationDate();
    if (escalationDate > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:escalationDate");
      BasicMarshaller.marshalLong(escalationDate, child);
      parent.appendChild(child);
    }
    
    //iconID (optional):
    UUID iconID = item.getIconID();
    if (iconID != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:iconID");
      BasicMarshaller.marshalUUID(iconID, child);
      parent.appendChild(child);
    }
    
    //groupId (optional):
    UUID groupId = item.getGroupId();
    if (groupId != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:groupID");
      BasicMarshaller.marshalUUID(groupId, child);
      parent.appendChild(child);
    }
    
    //repliedEnquiry (optional):
    Enquiry repliedEnquiry = item.getRepliedEnquiry();
    if (repliedEnquiry != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:repliedEnquiry");
      EXMMarshaller.marshalEnquiry(repliedEnquiry, child, nsRoot);
      parent.appendChild(child);
    }
    
    //supportedPlugins:
    Map<String, Set<String>> supportedPlugins = item.getSupportedPlugins();
    // The map only decides whether the element appears. The whole item is handed on, and the
    // container is built from the item itself.
    if (supportedPlugins != null && supportedPlugins.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:pluginDataContainer");
      CMNMarshaller.marshalPluginDataContainer(item, child, nsRoot);
      parent.appendChild(child);
    }
    
    //userAttributes (optional):
    Map<String, String> userAttributes = item.getUserAttributes();
    // A null map and an empty map are both treated as "no user attributes".
    if (userAttributes != null && userAttributes.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
      parent.appendChild(child);
    }
    
    
  }

  /**
   * Marshals an ActivityReference object to xml.
   * 
   * @param ar ActivityReference object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalActivityReference(ActivityReference ar, Element parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();//The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //Activity reference type:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:type");
    child.setTextContent(ar.getActivityReferenceType());
    parent.appendChild(child);
    
    //userAttributes (optional):
    Map<String, String> userAttributes = ar.getUserAttributes();
    if (userAttributes != null && userAttributes.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
      parent.appendChild(child);
    }
    
    //afEBPReference:
    if (ar instanceof ADEPT2EBPReference)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:afEBPReference");
      // Passing false keeps the EBP reference from writing user attributes a second time, because
      // the enclosing activityReference element already received them just above.
      marshalAFEBPReference((ADEPT2EBPReference)ar, child, nsRoot, false);
      parent.appendChild(child);
    }
    //tlpInstReference:
    else if (ar instanceof TLPInstanceReference)
    {
      // TLP and group references are written inline: their fields go straight into the
      // activityReference element, which is tagged with xsi:type. EBP references instead get a
      // nested afEBPReference child. The prefix is declared on the element itself so that the
      // xsi:type value "wlm:..." resolves there even if the element is moved away from nsRoot.
      parent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
          "xsi:type",
          "wlm:TLPInstReference");
      marshalTLPInstReference((TLPInstanceReference)ar, parent, nsRoot);
    }
    //actGroupReference:
    else if (ar instanceof ActivityGroupReference)
    {
      parent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
          "xsi:type",
          "wlm:ActGroupReference");
      marshalActGroupReference((ActivityGroupReference)ar, parent, nsRoot);
    }
  }

  /**
   * Marshals an ADEPT2EBPReference object to xml.
   * 
   * @param ar ADEPT2EBPReference object to marshal
   * @param node The parent xml node
   * @param nsRoot The root node containing the namespaces
   * @param marshalUserAttributes Whether to marshal UA into parent xml document
   */
  private static void marshalAFEBPReference(ADEPT2EBPReference ar, Element node, Element nsRoot,
      boolean marshalUserAttributes)
  {
    // The xsi:type chosen here tells a reader which concrete reference type to rebuild. An
    // ADEPT2EBPReference that is neither subtype leaves the node without xsi:type and without
    // content.
    if (ar instanceof ADEPT2ActivityReference)
    {
      node.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      node.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
          "xsi:type",
          "wlm:AFActReference");
      marshalAFActReference((ADEPT2ActivityReference)ar, node, nsRoot, marshalUserAttributes);
    }
    else if (ar instanceof LWPActivityReference)
    {
      node.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      node.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
          "xsi:type",
          "wlm:LWPActReference");
      marshalLWPActReference((LWPActivityReference)ar, node, nsRoot, marshalUserAttributes);
    }
  }
  
  /**
   * Marshals an ADEPT2ActivityReference object to xml.
   * 
   * @param ar ADEPT2ActivityReference object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   * @param marshalUserAttributes Whether to marshal UA into parent xml document
   */
  private static void marshalAFActReference(ADEPT2ActivityReference ar, Element parent, Element nsRoot,
      boolean marshalUserAttributes)
  {
    Document doc = parent.getOwnerDocument();//The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //AFEBPReference part:
    PMMarshaller.marshalEBPInstanceReference(ar, parent, nsRoot);
    
    //Execution control properties:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:execCtrlProp");
    // Execution control properties are always written, even for references without an EC name.
    CMNMarshaller.marshalExecCtrlProp(ar.getExecutionControlProperties(), child, nsRoot);
    parent.appendChild(child);
    
    //EC name (optional):
    String ecName = ar.getExecutableComponentName();
    // Only null omits the EC name. An empty string still produces an element.
    if (ecName != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:ecName");
      child.setTextContent(ecName);
      parent.appendChild(child);
    }
    
    //Gui context id:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:guiContextID");
    child.setTextContent(ar.getGUIContextID());
    parent.appendChild(child);
    
    //userAttributes:
    Map<String, String> userAttributes = ar.getUserAttributes();
    // The user attribute map is not null-checked here. Only the short-circuit on
    // marshalUserAttributes keeps size() from running, and the only caller in this file passes
    // false. Passing true with a null map would throw a NullPointerException.
    if (marshalUserAttributes && 0 < userAttributes.size())
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
      parent.appendChild(child);
    }
    
    //viewOnly:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:viewOnly");
    BasicMarshaller.marshalBoolean(ar.supportsViewOnly(), child);
    parent.appendChild(child);
    
  }

  /**
   * Marshals a LWPActivityReference object to xml.
   * 
   * @param lwp LWPActivityReference object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   * @param marshalUserAttributes Whether to marshal UA into parent xml document
   */
  private static void marshalLWPActReference(LWPActivityReference lwp, Element parent, Element nsRoot,
      boolean marshalUserAttributes)
  {
    Document doc = parent.getOwnerDocument();//The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //AFEBPReference part:
    PMMarshaller.marshalEBPInstanceReference(lwp, parent, nsRoot);
    
    //Execution control properties:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:execCtrlProp");
    CMNMarshaller.marshalExecCtrlProp(lwp.getExecutionControlProperties(), child, nsRoot);
    parent.appendChild(child);
    
    //Gui context id:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:guiContextID");
    child.setTextContent(lwp.getGUIContextID());
    parent.appendChild(child);
    
    //userAttributes:
    Map<String, String> userAttributes = lwp.getUserAttributes();
    // The same rule applies here: with marshalUserAttributes true, getUserAttributes() must not
    // return null.
    if (marshalUserAttributes && 0 < userAttributes.size())
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
      parent.appendChild(child);
    }
    
  }

  /**
   * Marshals a TLPInstReference object to xml.
   * 
   * @param tlp TLPInstanceReference object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalTLPInstReference(TLPInstanceReference tlp, Element parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();//The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //instanceID:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:instanceID");
    // The instance ID and base template ID are always written; only the log ID is optional.
    BasicMarshaller.marshalUUID(tlp.getInstanceID(), child);
    parent.appendChild(child);
    
    //instanceLogId (optional):
    if (tlp.getInstanceLogId() != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:instanceLogId");
      BasicMarshaller.marshalUUID(tlp.getInstanceLogId(), child);
      parent.appendChild(child);
    }
    
    //baseTemplateID:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:baseTemplateID");
    BasicMarshaller.marshalUUID(tlp.getBaseTemplateID(), child);
    parent.appendChild(child);
    
    //executionManagerURIs:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:emURIs");
    // The execution manager URIs are always written as an element, even if the array holds no
    // entries.
    BasicMarshaller.marshalURIArray(tlp.getExecutionManagerURIs(), child, nsRoot);
    parent.appendChild(child);
  }

  /**
   * Marshals a ActivityGroupReference object to xml.
   * 
   * @param agr ActivityGroupReference object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalActGroupReference(ActivityGroupReference agr, Element parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();//The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    // group id:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:groupID");
    BasicMarshaller.marshalUUID(agr.getGroupId(), child);
    parent.appendChild(child);

    // group name:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:groupName");
    child.setTextContent(agr.getGroupName());
    parent.appendChild(child);
    
    // group execution context (optional):
    String groupExecContext = agr.getGroupExecutionContext();
    // This check is stricter than the plain null checks used elsewhere: the element is written
    // only when StringTools.hasValue accepts the string.
    if (StringTools.hasValue(groupExecContext))
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:groupExecutionContext");
      child.setTextContent(groupExecContext);
      parent.appendChild(child);
    }
  }

  /**
   * Marshals an AdministrativeWorklist object to xml.
   * 
   * @param aw AdministrativeWorklist object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   * @param logger The logger to use
   */
  public static void marshalAdministrativeWorklist(Worklist<? extends AdministrativeWorklistItem> aw, Node parent,
      Element nsRoot, Logger logger)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element current; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    //worklistID:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:worklistID");
    // The worklist ID, agent, revision and aggregation flag are always present, in this order.
    BasicMarshaller.marshalUUID(aw.getID(), current);
    parent.appendChild(current);

    //agent:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:agent");
    SMMarshaller.marshalQualifiedAgent(aw.getAgent(), current, nsRoot);
    parent.appendChild(current);

    //revision:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:revision");
    marshalWorklistRevision(aw.getRevision(), current, nsRoot);
    parent.appendChild(current);
    
    //aggregateGroups:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:aggregrateGroups");
    BasicMarshaller.marshalBoolean(aw.getAggregateGroups(), current);
    parent.appendChild(current);
    
    //worklistItems:
    List<? extends AdministrativeWorklistItem> worklistItems = aw.getWorklistItemsFlat(true);
    if (worklistItems != null && worklistItems.size() > 0)
    {
      current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:worklistItems");
      marshalAdministrativeWorklistItems(worklistItems, current, nsRoot, logger);
      parent.appendChild(current);
    }
    
    //userAttributes:
    Map<String, String> userAttributes = aw.getUserAttributes();
    if (userAttributes != null && userAttributes.size() > 0)
    {
      current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, current, nsRoot);
      parent.appendChild(current);
    }
  }

  /**
   * Marshals a collection of AdministrativeWorklistItems objects to xml.
   * 
   * @param worklistItems Collection of AdministrativeWorklistItems objects to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   * @param logger The logger to use
   */
  public static void marshalAdministrativeWorklistItems(List<? extends AdministrativeWorklistItem> worklistItems,
      Node parent, Element nsRoot, Logger logger)
  {
    Document doc = parent.getOwnerDocument(); //The document
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    // A null list writes nothing but still declares the namespace on nsRoot.
    if (worklistItems != null)
    {
      for (AdministrativeWorklistItem item : worklistItems)
      {
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
            "wlm:worklistItem");
        // The xsi:type tells a reader to rebuild the administrative subtype rather than a plain
        // WorklistItem.
        child.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
            "http://bellero.de/adept2/xml1/model/worklistmodel");
        child.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
            "xsi:type",
            "wlm:AdministrativeWorklistItem");
        marshalAdministrativeWorklistItem(item, child, nsRoot, logger);
        parent.appendChild(child);
      }
    }
  }

  /**
   * Marshals a AdministrativeWorklistItem object to xml.
   * 
   * @param item AdministrativeWorklistItem object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   * @param logger The logger to use
   */
  static void marshalAdministrativeWorklistItem(AdministrativeWorklistItem item, Element parent, Element nsRoot,
      Logger logger)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");    
    
    //Super:
    marshalWorklistItem(item, parent, nsRoot);
    
    //worklistIDs:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:worklistIDs");
    // Worklist IDs are always written, without an emptiness check.
    BasicMarshaller.marshalUUIDArray(item.getWorklistIDs(), child, nsRoot);
    parent.appendChild(child);
    
    //staffAssignmentRule:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:staffAssignmentRule");
    child.setTextContent(item.getStaffAssignmentRule());
    parent.appendChild(child);
    
    //attachedDataContext:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:attachedDataContext");
    // The logger is only needed for the data context, which is why it is passed down through these
    // methods.
    EXMMarshaller.marshalParameterDataContext(item.getAttachedDataContext(), child, nsRoot, logger);
    parent.appendChild(child);
    
    //delegationHandlingProcedureID (optional):
    String delegationHandlingProcedureID = item.getDelegationHandlingProcedureID();
    // Only null omits the procedure ID; an empty string is still written.
    if (delegationHandlingProcedureID != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:delegationHandlingProcedureID");
      child.setTextContent(delegationHandlingProcedureID);
      parent.appendChild(child);
    }
    
    //delegation history:
    List<Delegation> delegationHistory = item.getDelegationHistory();
    // The history element appears only when at least one delegation exists.
    if (delegationHistory != null && delegationHistory.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:delegationHistory");
      marshalDelegationHistory(delegationHistory, child, nsRoot);
      parent.appendChild(child);
    }
    
    //distributionHandlingProcedureID (optional):
    String distributionHandlingProcedureID = item.getDistributionHandlingProcedureID();
    if (distributionHandlingProcedureID != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:distributionHandlingProcedureID");
      child.setTextContent(distributionHandlingProcedureID);
      parent.appendChild(child);
    }
    
    //escalationHandlingProcedureID (optional):
    String escalationHandlingProcedureID = item.getEscalationHandlingProcedureID();
    if (escalationHandlingProcedureID != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:escalationHandlingProcedureID");
      child.setTextContent(escalationHandlingProcedureID);
      parent.appendChild(child);
    }
  }

  /**
   * Marshals a collection of delegations objects to xml.
   * 
   * @param delegationHistory Collection of Delegation objects to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalDelegationHistory(List<Delegation> delegationHistory, Element parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    // There is no null check; the caller writes the history only when it is non-null and
    // non-empty.
    for (Delegation delegation : delegationHistory)
    {
      Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:delegation");
      marshalDelegation(delegation, child, nsRoot);
      parent.appendChild(child);
    }
  }

  /**
   * Marshals a ClientWorklist object to xml.
   * 
   * @param cw ClientWorklist object to marshal
   * @param ignoreAggregation Whether to ignore the aggregation of client worklist items for group entries or not
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  public static void marshalClientWorklist(ClientWorklist cw, boolean ignoreAggregation, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element current; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //worklistID:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:worklistID");
    BasicMarshaller.marshalUUID(cw.getID(), current);
    parent.appendChild(current);

    //agent:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:agent");
    SMMarshaller.marshalQualifiedAgent(cw.getAgent(), current, nsRoot);
    parent.appendChild(current);

    //revision:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:revision");
    marshalWorklistRevision(cw.getRevision(), current, nsRoot);
    parent.appendChild(current);
    
    //aggregateGroups:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:aggregrateGroups");
    BasicMarshaller.marshalBoolean(cw.getAggregateGroups(), current);
    parent.appendChild(current);
    
    //worklistItems:
    List<ClientWorklistItem> worklistItems;
    // With ignoreAggregation set, the flat list is written. Otherwise getWorklistItems() supplies
    // the list as the worklist holds it, so group entries may stay aggregated.
    if (ignoreAggregation)
    {
      worklistItems = cw.getWorklistItemsFlat(true);
    }
    else
    {
      worklistItems = cw.getWorklistItems();
    }
    
    // Both a null list and an empty list omit the worklistItems element completely. No empty
    // container is written.
    if (worklistItems != null && worklistItems.size() > 0)
    {
      current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:worklistItems");
      // The prefix is declared again on the container so that the xsi:type values on its children
      // resolve locally.
      current.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      marshalClientWorklistItems(worklistItems, current, nsRoot);
      parent.appendChild(current);
    }
    
    //userAttributes:
    Map<String, String> userAttributes = cw.getUserAttributes();
    if (userAttributes != null && userAttributes.size() > 0)
    {
      current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, current, nsRoot);
      parent.appendChild(current);
    }
    
    //clientWorklistID:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:clientWorklistID");
    // The client worklist ID and update configuration follow the user attributes and are always
    // present.
    BasicMarshaller.marshalLong(cw.getClientWorklistId(), current);
    parent.appendChild(current);
    
    //worklistUpdateConfiguration:
    current = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:worklistUpdateConfiguration");
    marshalWorklistUpdateConfiguration(cw.getWorklistUpdateConfiguration(), current, nsRoot);
    parent.appendChild(current);
  }

  /**
   * Marshals a list of ClientWorklist objects to xml.
   * 
   * @param cwls List of ClientWorklist objects to marshal
   * @param ignoreAggregation Whether to ignore the aggregation of client worklist items for group entries or not
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  public static void marshalClientWorklistList(Collection<ClientWorklist> cwls, boolean ignoreAggregation, Node parent,
      Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    // A null collection writes nothing; each worklist otherwise gets its own clientWorklist
    // element.
    if (cwls != null)
    {
      for (ClientWorklist cwl : cwls)
      {
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
            "wlm:clientWorklist");
        marshalClientWorklist(cwl, ignoreAggregation, child, nsRoot);
        parent.appendChild(child);
      }
    }
  }

  /**
   * Marshals a collection of ClientWorklistItem objects to xml.
   * 
   * @param worklistItems Collection of ClientWorklistItem objects to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalClientWorklistItems(Collection<ClientWorklistItem> worklistItems, Element parent,
      Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    // The collection is not null-checked; the only caller makes sure it is non-null and non-empty.
    for (ClientWorklistItem item : worklistItems)
    {
      Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:worklistItem");
      // Each item declares the wlm prefix itself because its xsi:type value
      // "wlm:ClientWorklistItem" needs that prefix in scope.
      child.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      child.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
          "xsi:type",
          "wlm:ClientWorklistItem");
      marshalClientWorklistItem(item, child, nsRoot);
      parent.appendChild(child);
    }
  }

  /**
   * Marshals a ClientWorklistItem object to xml.
   * 
   * @param item ClientWorklistItem object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  static void marshalClientWorklistItem(ClientWorklistItem item, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //super:
    marshalWorklistItem(item, parent, nsRoot);
    
    //worklistID:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:worklistID");
    BasicMarshaller.marshalUUID(item.getWorklistID(), child);
    parent.appendChild(child);
    
    //resubmissionDate (optional):
    long resubmissionDate = item.getResubmissionDate();
    if (resubmissionDate > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:resubmissionDate");
      BasicMarshaller.marshalLong(resubmissionDate, child);
      parent.appendChild(child);
    }
    
    //individualTitle (optional):
    String individualTitle = item.getIndividualTitle();
    // Individual values override the base ones on the client side, so they are written only when
    // set and never replace the base fields in the output.
    if (individualTitle != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualTitle");
      child.setTextContent(individualTitle);
      parent.appendChild(child);
    }
    
    //individualDescription (optional):
    String individualDescription = item.getIndividualDescription();
    if (individualDescription != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualDescription");
      child.setTextContent(individualDescription);
      parent.appendChild(child);
    }
    
    //individualPriority (optional):
    int individualPriority = item.getIndividualPriority();
    // Priority 0 is a real value here, so only negative numbers mean "no individual priority" and
    // are left out. For example, -1 is omitted while 0 is written. The date fields below differ:
    // for them 0 is treated as unset.
    if (individualPriority >= 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualPriority");
      BasicMarshaller.marshalInteger(individualPriority, child);
      parent.appendChild(child);
    }
    
    //individualDueDate (optional):
    long individualDueDate = item.getIndividualDueDate();
    if (individualDueDate > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualDueDate");
      BasicMarshaller.marshalLong(individualDueDate, child);
      parent.appendChild(child);
    }
    
    //individualEscalationDate (optional):
    long individualEscalationDate = item.getIndividualEscalationDate();
    if (individualEscalationDate > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualEscalationDate");
      BasicMarshaller.marshalLong(individualEscalationDate, child);
      parent.appendChild(child);
    }
    
    //individualEscalationHandlingProcedureID (optional):
    String individualEscalationHandlingProcedureID = item.getIndividualEscalationHandlingProcedureID();
    if (individualEscalationHandlingProcedureID != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualEscalationHandlingProcedureID");
      child.setTextContent(individualEscalationHandlingProcedureID);
      parent.appendChild(child);
    }
    
    //indivPluginDataContainer:
    Map<String, Set<String>> indSupportedPlugins = item.getIndividualSupportedPlugins();
    // Unlike the base item's container, the individual plugin map and the individual plugin data
    // are passed separately. The map again decides whether the element is written at all.
    if (indSupportedPlugins != null && indSupportedPlugins.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualPluginDataContainer");
      CMNMarshaller.marshalPluginDataContainer(indSupportedPlugins, item.getIndividualPluginDatas(), child, nsRoot);
      parent.appendChild(child);
    }

    //indivUserAttributes (optional):
    Map<String, String> indUserAttributes = item.getIndividualUserAttributes();
    if (indUserAttributes != null && indUserAttributes.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:individualUserAttributes");
      BasicMarshaller.marshalStringMap(indUserAttributes, child, nsRoot);
      parent.appendChild(child);
    }
    
    //substitutedFrom (optional):
    Set<QualifiedAgent> substitutedFrom = item.getSubstitutedFrom();
    // An empty set of substituted agents is treated like null and omitted.
    if (substitutedFrom != null && substitutedFrom.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:substitutedFrom");
      SMMarshaller.marshalQualifiedAgentList(substitutedFrom, child, nsRoot);
      parent.appendChild(child);
    }
  }

  /**
   * Marshals a Delegation object to xml.
   * 
   * @param delegation Delegation object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  public static void marshalDelegation(Delegation delegation, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //delegator:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:delegator");
    SMMarshaller.marshalQualifiedAgent(delegation.getDelegator(), child, nsRoot);
    parent.appendChild(child);
    
    //recipients:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:recipients");
    // Recipients are always written, even when the list holds no agents.
    SMMarshaller.marshalQualifiedAgentList(delegation.getRecipients(), child, nsRoot);
    parent.appendChild(child);
    
    //comment (optional):
    if (delegation.getComment() != null)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:comment");
      child.setTextContent(delegation.getComment());
      parent.appendChild(child);
    }
  }
  
  /**
   * Marshals a WorklistUpdateConfiguration object to xml.
   * 
   * @param wuc WorklistUpdateConfiguration object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  public static void marshalWorklistUpdateConfiguration(WorklistUpdateConfiguration wuc, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //updateModeThreshold:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:updateModeThreshold");
    // The update mode threshold is always written, before any interval thresholds.
    BasicMarshaller.marshalInteger(wuc.getUpdateModeThreshold(), child);
    parent.appendChild(child);
    
    //updateIntervalThresholds:
    int[] intervalThresholds = wuc.getUpdateIntervalThresholds();
    // A null or empty array omits the thresholds element; no empty wrapper is written.
    if (intervalThresholds != null && intervalThresholds.length > 0)
    {
      // One child is written per priority, and each carries the priority as an unqualified
      // attribute with the interval as its text. For example, thresholds {3, 7} give two elements,
      // priority="3" and priority="7", each holding getUpdateInterval of that priority. Order
      // follows the array.
      Element thresholds = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel", 
          "wlm:updateIntervalThresholds");
      for (int prio : intervalThresholds)
      {
        Element threshold = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
            "wlm:updateIntervalThreshold");
        threshold.setAttributeNS(null, "priority", Integer.toString(prio));
        BasicMarshaller.marshalLong(wuc.getUpdateInterval(prio), threshold);
        thresholds.appendChild(threshold);
      }
      parent.appendChild(thresholds);
    }
    
    //incrementalUpdates:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:incrementalUpdates");
    // This value is always written as false, whatever the configuration holds.
    BasicMarshaller.marshalBoolean(false, child);
    parent.appendChild(child);

    //userAttributes (optional):
    Map<String, String> userAttributes = wuc.getUserAttributes();
    if (userAttributes != null && userAttributes.size() > 0)
    {
      Element uas = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, uas, nsRoot);
      parent.appendChild(uas);
    }
  }

  /**
   * Marshals a WorklistUpdate object to xml.
   * 
   * @param update WorklistUpdate object to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  public static void marshalWorklistUpdate(WorklistUpdate update, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.

    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");
    
    //worklistID:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:worklistID");
    BasicMarshaller.marshalUUID(update.getWorklistID(), child);
    parent.appendChild(child);
    
    //sourceRevision:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:sourceRevision");
    // The source revision is written in full (initialisation date and update count), while the
    // target revision below is only a single long.
    marshalWorklistRevision(update.getSourceRevision(), child, nsRoot);
    parent.appendChild(child);
    
    //targetRevision:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:targetRevision");
    BasicMarshaller.marshalLong(update.getTargetRevision(), child);
    parent.appendChild(child);
    
    //maxPriority:
    child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
        "wlm:maxPriority");
    BasicMarshaller.marshalInteger(update.getMaxPriority(), child);
    parent.appendChild(child);
    
    //itemUpdates(optional):
    Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates = update.getAll();
    // The prefix is redeclared on the container so the nested item types resolve within it.
    if (itemUpdates != null && itemUpdates.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel", 
          "wlm:itemUpdates");
      child.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      marshalWorklistItemUpdateList(itemUpdates, child, nsRoot);
      parent.appendChild(child);
    }
    
    //userAttributes (optional):
    Map<String, String> userAttributes = update.getUserAttributes();
    // Again, null and empty both mean "no user attributes".
    if (userAttributes != null && userAttributes.size() > 0)
    {
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel", 
          "wlm:userAttributes");
      BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
      parent.appendChild(child);
    }
  }

  /**
   * Marshals a collection of WorklistItemUpdate objects to xml.
   * 
   * @param itemUpdates Collection of WorklistItemUpdate objects to marshal
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  private static void marshalWorklistItemUpdateList(Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates, 
      Element parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    // Each entry becomes an itemUpdate holding the full client item followed by its update type.
    // The item element must carry xsi:type so a reader knows its concrete type.
    for (WorklistItemUpdate<ClientWorklistItem> itemUpdate : itemUpdates) {
      Element itemUpdateElem = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:itemUpdate");
      Element item = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:worklistItem");
      item.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
          "http://bellero.de/adept2/xml1/model/worklistmodel");
      item.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
          "xsi:type",
          "wlm:ClientWorklistItem");
      marshalClientWorklistItem(itemUpdate.getWorklistItem(), item, nsRoot);
      itemUpdateElem.appendChild(item);
      child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
          "wlm:updateType");
      BasicMarshaller.marshalEnum(itemUpdate.getUpdateType(), child);
      itemUpdateElem.appendChild(child);
      parent.appendChild(itemUpdateElem);
    }
  }
  
  /**
   * Marshals a collection of WorklistItemUpdate objects to xml.
   * 
   * @param itemUpdates Collection of WorklistItemUpdate objects to marshal, may be null
   * @param parent The parent xml node
   * @param nsRoot The root node containing the namespaces
   */
  public static void marshalWorklistItemUpdateCollection(Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates, 
      Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument(); //The document
    Element child; //The current child element being processed.
    
    //Add namespaces:
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
        "http://bellero.de/adept2/xml1/model/worklistmodel");

    // This public variant accepts null and then writes nothing. The private list variant above
    // requires a non-null collection.
    if (itemUpdates != null)
    {
      // The structure is the same as in marshalWorklistItemUpdateList, so a reader handles output
      // from both methods alike. Changes should be kept in step between the two.
      for (WorklistItemUpdate<ClientWorklistItem> itemUpdate : itemUpdates) {
        Element itemUpdateElem = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
            "wlm:itemUpdate");
        Element item = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
            "wlm:worklistItem");
        item.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wlm",
            "http://bellero.de/adept2/xml1/model/worklistmodel");
        item.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
            "xsi:type",
            "wlm:ClientWorklistItem");
        marshalClientWorklistItem(itemUpdate.getWorklistItem(), item, nsRoot);
        itemUpdateElem.appendChild(item);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/model/worklistmodel",
            "wlm:updateType");
        BasicMarshaller.marshalEnum(itemUpdate.getUpdateType(), child);
        itemUpdateElem.appendChild(child);
        parent.appendChild(itemUpdateElem);
      }
    }
  }
  
  
}
