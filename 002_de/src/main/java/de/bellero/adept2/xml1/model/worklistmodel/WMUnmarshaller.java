package de.bellero.adept2.xml1.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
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
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultInternalWorklistItem.DefaultDelegation;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Unmarshals the XML form of worklists, worklist items, revisions, activity references,
 * delegations and worklist updates. Each method reads a fixed leading sequence of child elements
 * by position, then a tail of optional elements matched by tag name in any order. Unknown tail
 * tags are skipped, and a repeated tail tag overwrites the earlier value.
 */
public class WMUnmarshaller
{
    /**
     * This method unmarshals an {@link AdministrativeWorklist} out of a given {@link Node}.
     * For the exact specification of the {@link AdministrativeWorklist} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link AdministrativeWorklist} out of it.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link AdministrativeWorklist}.
     * @return the {@link AdministrativeWorklist} which was extracted out of the {@link Node}.
     */
    public static Worklist<? extends AdministrativeWorklistItem> unmarshalAdministrativeWorklist(
            WorklistModelFactory wmf, ExecutionFactory ef, Node parent) throws IOException
    {
        // The first three children are read by position: worklist ID, agent, revision. Reordering
        // them in the XML breaks parsing, because no tag name is checked here.
        Element child = XMLHelperTools.getElement(parent.getFirstChild());

        UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);

        child = XMLHelperTools.nextElement(child);
        QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);

        child = XMLHelperTools.nextElement(child);
        WorklistRevision revision = unmarshalWorklistRevision(wmf, child);

        // From here on, children are matched by tag name. An absent "worklistItems" element leaves
        // an empty list, and an absent "userAttributes" element leaves an empty map.
        child = XMLHelperTools.nextElement(child);
        List<AdministrativeWorklistItem> worklistItems = new ArrayList<AdministrativeWorklistItem>();
        Map<String, String> userAttributes = new HashMap<String, String>();
        for(; child != null; child = XMLHelperTools.nextElement(child))
        {
            if (XMLHelperTools.hasTagName(child, "userAttributes"))
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            else if (XMLHelperTools.hasTagName(child, "worklistItems"))
                worklistItems = unmarshalAdministrativeWorklistItems(wmf, ef, child);
        }
        
        return wmf.createAdministrativeWorklist(worklistID, agent, worklistItems, revision, userAttributes);
    }

    /**
     * This method unmarshals a {@link List} with {@link AdministrativeWorklistItem}s out of a given {@link Node}.
     * For the exact specification of the {@link List} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating the {@link AdministrativeWorklistItem}s.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param parent
     *            {@link Node} containing the unmarshalled {@link List} of {@link AdministrativeWorklistItem}s.
     * @return The {@link List} containing the {@link AdministrativeWorklistItem}s.
     */
    private static List<AdministrativeWorklistItem> unmarshalAdministrativeWorklistItems(WorklistModelFactory wmf,
            ExecutionFactory ef, Element parent) throws IOException
    {
        List<AdministrativeWorklistItem> list = new ArrayList<AdministrativeWorklistItem>();
        // Every element child is taken as an administrative item, whatever its tag. An empty
        // container yields an empty list.
        for(Element child = XMLHelperTools.getElement(parent.getFirstChild()); child != null; child = XMLHelperTools
                .nextElement(child))
        {
            AdministrativeWorklistItem item = unmarshalAdministrativeWorklistItem(wmf, ef, child);
            list.add(item);
        }
        return list;
    }

    /**
     * This method unmarshals a {@link ClientWorklist} out of a given {@link Node}.
     * For the exact specification of the {@link ClientWorklist} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link ClientWorklist} out of it.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param filter
     *            {@link Filter} used for unmarshalling the {@link WorklistUpdateConfiguration}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link ClientWorklist}.
     * @return the {@link ClientWorklist} which was extracted out of the {@link Node}.
     */
    public static ClientWorklist unmarshalClientWorklist(WorklistModelFactory wmf, ExecutionFactory ef,
            Filter filter, Node parent) throws IOException
    {
        // The items parsed along with the worklist are discarded here. Callers that need them use
        // unmarshalClientWorklistAndItems.
        return unmarshalClientWorklistAndItems(wmf, ef, filter, parent).getFirst();
    }
    
    /**
     * This method unmarshals a {@link ClientWorklist} and also the given contained {@link ClientWorklistItem}s out of
     * a given {@link Node}.
     * For the exact specification of the {@link ClientWorklist} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link ClientWorklist} out of it.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param filter
     *            {@link Filter} used for unmarshalling the {@link WorklistUpdateConfiguration}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link ClientWorklist}.
     * @return a {@link Pair} containing the {@link ClientWorklist} which was extracted out of the {@link Node}.
     *         First object of the pair is the {@link ClientWorklist} itself, the other is a list of its items.
     */
    public static Pair<ClientWorklist, List<WorklistItem>> unmarshalClientWorklistAndItems(
            WorklistModelFactory wmf, ExecutionFactory ef, Filter filter, Node parent) throws IOException
    {
        // The leading sequence is the same as for the administrative worklist: UUID, agent,
        // revision, in that order.
        Element child = XMLHelperTools.getElement(parent.getFirstChild());

        UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);

        child = XMLHelperTools.nextElement(child);
        QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);

        child = XMLHelperTools.nextElement(child);
        WorklistRevision revision = unmarshalWorklistRevision(wmf, child);

        // getElement on the next sibling skips text nodes here, in the same way nextElement does
        // elsewhere.
        child = XMLHelperTools.getElement(child.getNextSibling());
        boolean aggregateGroups = false;
        List<WorklistItem> ret2 = null;
        WorklistUpdateConfiguration worklistConfiguration = null;
        Map<String, String> userAttributes = new HashMap<String, String>();
        // The value stays 0 if no "clientWorklistID" element is present.
        long clientWorklistId = 0;
        for(; child != null; child = XMLHelperTools.nextElement(child))
        {
            // The tag is matched with this exact spelling ("aggregrateGroups"), so the element
            // must use the same spelling to be recognised.
            if (XMLHelperTools.hasTagName(child, "aggregrateGroups"))
                aggregateGroups = BasicUnmarshaller.unmarshalBoolean(child);
            else if (XMLHelperTools.hasTagName(child, "worklistItems"))
                ret2 = unmarshalWorklistItemList(wmf, ef, child);
            else if (XMLHelperTools.hasTagName(child, "userAttributes"))
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            else if (XMLHelperTools.hasTagName(child, "clientWorklistID"))
                clientWorklistId = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "worklistUpdateConfiguration"))
                worklistConfiguration = unmarshalWorklistUpdateConfiguration(wmf, filter, child);
        }

        // An absent "worklistItems" element gives an empty, unmodifiable list rather than null. A
        // present but empty element gives a new, modifiable list.
        if (null == ret2)
            ret2 = Collections.emptyList();

        // The revision is split into its date and count for the factory. The items are not passed
        // to the worklist and are returned separately.
        ClientWorklist ret1 = wmf.createClientWorklist(worklistID, clientWorklistId, agent, revision
                .getInitialisationDate(), revision.getUpdateCount(), worklistConfiguration, userAttributes);
        ret1.setAggregateGroups(aggregateGroups);
        
        return Pair.pair(ret1, ret2);
    }

    /**
     * This method unmarshals a {@link WorklistUpdateConfiguration} out of a given {@link Node}.
     * For the exact specification of the {@link WorklistUpdateConfiguration} XML-Element, see the corresponding
     * {@link XMLSchema}. A contained filter element is ignored, the given {@link Filter} is used instead.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link WorklistUpdateConfiguration} out of it.
     * @param filter
     *            {@link Filter} for the creation of the {@link WorklistUpdateConfiguration}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link WorklistUpdateConfiguration}.
     * @return the {@link WorklistUpdateConfiguration} which was extracted out of the {@link Node}.
     */
    public static WorklistUpdateConfiguration unmarshalWorklistUpdateConfiguration(WorklistModelFactory wmf,
            Filter filter, Node parent)
    {
        Element child = XMLHelperTools.getElement(parent.getFirstChild());
        // The update mode threshold is the first child and is required. The rest are optional and
        // matched by tag.
        int updateModeThreshold = BasicUnmarshaller.unmarshalInteger(child);
        child = XMLHelperTools.nextElement(child);
        HashMap<Integer, Long> updateIntervals = new HashMap<Integer, Long>();
        // Integer.MAX_VALUE is the value used when neither "incUpdateThreshold" nor a true
        // "incrementalUpdates" is present.
        int incUpdateThreshold = Integer.MAX_VALUE;
        Map<String, String> userAttributes = new HashMap<String, String>();
        for(; child != null; child = XMLHelperTools.nextElement(child))
        {
            if (XMLHelperTools.hasTagName(child, "updateIntervalThresholds"))
            {
                // Each inner element carries its priority in the "priority" attribute and its
                // interval as text, for example priority="3" with text "60000" gives the entry 3
                // -> 60000. A non-numeric value throws NumberFormatException, and a repeated
                // priority keeps the last interval.
                for(Element inner = XMLHelperTools.getElement(child.getFirstChild()); inner != null; inner = XMLHelperTools
                        .nextElement(inner))
                {
                    Integer prio = Integer.valueOf(inner.getAttribute("priority"));
                    Long updateInterval = Long.valueOf(inner.getTextContent());
                    updateIntervals.put(prio, updateInterval);
                }
            }
            else if (XMLHelperTools.hasTagName(child, "incrementalUpdates"))
            {
                // A true "incrementalUpdates" sets the threshold to -1. A false one leaves the
                // current value unchanged. Whichever of this element and "incUpdateThreshold"
                // comes later in the XML wins.
                boolean b = BasicUnmarshaller.unmarshalBoolean(child);
                if (b)
                    incUpdateThreshold = -1;
            }
            else if (XMLHelperTools.hasTagName(child, "incUpdateThreshold"))
                incUpdateThreshold = BasicUnmarshaller.unmarshalInteger(child);
            else if (!XMLHelperTools.hasTagName(child, "filter")
                    && XMLHelperTools.hasTagName(child, "userAttributes"))
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
        }

        return wmf.createWorklistConfiguration(updateModeThreshold, updateIntervals, incUpdateThreshold, filter,
            userAttributes);
    }

    /**
     * This method unmarshals a {@link WorklistItem} out of a given {@link Node}.
     * For the exact specification of the {@link WorklistItem} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link WorklistItem} out of it.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link WorklistItem}.
     * @return the {@link WorklistItem} which was extracted out of the {@link Node}.
     */
    public static WorklistItem unmarshalWorklistItem(WorklistModelFactory wmf, ExecutionFactory ef, Node parent)
            throws IOException
    {
        WorklistItem item = null;
        // A node that is not an Element, or whose type matches neither item kind, yields null.
        // unmarshalWorklistItemList then adds that null to its result.
        if (parent instanceof Element)
        {
            Element elem = (Element) parent;
            String xmlType = elem.getAttributeNS(
                    "http://www.w3.org/2001/XMLSchema-instance", "type");
            // The xsi:type suffix is checked first, then the tag name, so either form is accepted.
            // getAttributeNS returns an empty string when the attribute is absent, and the
            // tag-name test then decides.
            if (xmlType.endsWith(ClientWorklistItem.class.getSimpleName())
                    || XMLHelperTools.hasTagName(elem, "clientWorklistItem"))
                item = unmarshalClientWorklistItem(wmf, ef, parent);
            else if (xmlType.endsWith(AdministrativeWorklistItem.class.getSimpleName())
                    || XMLHelperTools.hasTagName((Element) parent, "administrativeWorklistItem"))
                item = unmarshalAdministrativeWorklistItem(wmf, ef, parent);
        }
        return item;
    }

    /**
     * This method unmarshals a {@link List} with {@link WorklistItem}s out of a given {@link Node}.
     * For the exact specification of the {@link List} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating the {@link WorklistItem}s.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param parent
     *            {@link Node} containing the unmarshalled {@link List} of {@link WorklistItem}s.
     * @return The {@link List} containing the {@link WorklistItem}s.
     */
    public static List<WorklistItem> unmarshalWorklistItemList(WorklistModelFactory wmf, ExecutionFactory ef,
            Node parent) throws IOException
    {
        List<WorklistItem> ret = new ArrayList<WorklistItem>();
        Element child = XMLHelperTools.getElement(parent.getFirstChild());
        // Each element child becomes one entry, including null entries for unrecognised item
        // types.
        while(child != null)
        {
            ret.add(unmarshalWorklistItem(wmf, ef, child));
            child = XMLHelperTools.nextElement(child);
        }
        return ret;
    }

    /**
     * This method unmarshals an {@link AdministrativeWorklistItem} out of a given {@link Node}.
     * For the exact specification of the {@link AdministrativeWorklistItem} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link AdministrativeWorklistItem} out of it.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link AdministrativeWorklistItem}.
     * @return the {@link AdministrativeWorklistItem} which was extracted out of the {@link Node}.
     */
    static AdministrativeWorklistItem unmarshalAdministrativeWorklistItem(WorklistModelFactory wmf,
            ExecutionFactory ef, Node parent) throws IOException
    {
        // extract ID
        Element child = XMLHelperTools.getElement(parent.getFirstChild());
        // ID, title, description, activation date, activity reference, complexity, priority,
        // instance name and template name are read strictly by position. A missing element shifts
        // every later field.
        UUID id = BasicUnmarshaller.unmarshalUUID(child);

        // extract title
        child = XMLHelperTools.nextElement(child);
        String titleE = child.getTextContent();

        // extract description
        child = XMLHelperTools.nextElement(child);
        String desc = child.getTextContent();

        // extract worklist item activation date
        child = XMLHelperTools.nextElement(child);
        long activationDate = BasicUnmarshaller.unmarshalLong(child);

        // extract activity reference
        child = XMLHelperTools.nextElement(child);
        ActivityReference actR = unmarshalActivityReference(child);

        // extract item complexity
        child = XMLHelperTools.nextElement(child);
        long complexity = BasicUnmarshaller.unmarshalLong(child);

        // extract item priority
        child = XMLHelperTools.nextElement(child);
        int priority = BasicUnmarshaller.unmarshalInteger(child);

        // extract process instance and template name
        child = XMLHelperTools.nextElement(child);
        String processInstanceName = child.getTextContent();
        child = XMLHelperTools.nextElement(child);
        String processTemplateName = child.getTextContent();

        // extract optional template version and process type
        String templateVersion = null;
        String processType = null;
        child = XMLHelperTools.nextElement(child);
        // The template version and the process type are optional, but must appear in this order.
        // Each is consumed only if its tag matches, so that the state is read from the right
        // element.
        if (XMLHelperTools.hasTagName(child, "processTemplateVersion"))
        {
            templateVersion = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "processType"))
        {
            processType = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // extract current worklist item state
        WorklistItemState state = GLBUnmarshaller.unmarshalWorklistItemState(child);

        QualifiedAgent assignedTo = null;
        long assignmentDate = 0;
        int delegationLevel = 0;
        Enquiry enquiry = null;
        int escalationLevel = 0;
        long dueDate = 0;
        long escalationDate = 0;
        UUID iconID = null;
        UUID groupID = null;
        Enquiry repliedEnquiry = null;
        Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
        Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>();
        Map<String, String> userAttributes = new HashMap<String, String>();
        UUID[] worklistIDs = null;
        String staffAssignmentRule = null;
        ParameterDataContext dataContext = null;
        String delegationHandlingProcedureID = null;
        List<Delegation> delegationHistory = new ArrayList<Delegation>();
        String distributionHandlingProcedureID = null;
        String escalationHandlingProcedureID = null;
        // Initial capacity 1, since usually only a single current enquiry is present.
        List<Enquiry> enquiries = new ArrayList<Enquiry>(1);
        
        // extract all other attributes

        child = XMLHelperTools.nextElement(child);
        while(child != null)
        {
            if (XMLHelperTools.hasTagName(child, "assignedAgent"))
                assignedTo = SMUnmarshaller.unmarshalQualifiedAgent(child);
            else if (XMLHelperTools.hasTagName(child, "assignmentDate"))
                assignmentDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "currentDelegationLevel"))
                delegationLevel = BasicUnmarshaller.unmarshalInteger(child);
            else if (XMLHelperTools.hasTagName(child, "currentEnquiry"))
            {
                // Every "currentEnquiry" element is collected into the list. The single "enquiry"
                // variable keeps only the last one and is not passed to the factory.
                enquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
                enquiries.add(enquiry);
            }
            else if (XMLHelperTools.hasTagName(child, "currentEscalationLevel"))
                escalationLevel = BasicUnmarshaller.unmarshalInteger(child);
            else if (XMLHelperTools.hasTagName(child, "dueDate"))
                dueDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "escalationDate"))
                escalationDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "iconID"))
                iconID = BasicUnmarshaller.unmarshalUUID(child);
            else if (XMLHelperTools.hasTagName(child, "groupID"))
                groupID = BasicUnmarshaller.unmarshalUUID(child);
            else if (XMLHelperTools.hasTagName(child, "repliedEnquiry"))
                repliedEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
            else if (XMLHelperTools.hasTagName(child, "pluginDataContainer"))
            {
                PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
                supportedPlugins = pdc.getSupportedPlugins();
                pluginDatas = pdc.getPluginDatas();
            }
            else if (XMLHelperTools.hasTagName(child, "userAttributes"))
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            else if (XMLHelperTools.hasTagName(child, "worklistIDs"))
            {
                List<UUID> wlIds = BasicUnmarshaller.unmarshalUUIDList(child);
                // The value stays null when no "worklistIDs" element is present, so the factory
                // receives null rather than an empty array.
                worklistIDs = wlIds.toArray(new UUID[wlIds.size()]);
            }
            else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule"))
                staffAssignmentRule = child.getTextContent();
            else if (XMLHelperTools.hasTagName(child, "attachedDataContext"))
                dataContext = EXMUnmarshaller.unmarshalParameterDataContext(ef, child);
            else if (XMLHelperTools.hasTagName(child, "delegationHandlingProcedureID"))
                delegationHandlingProcedureID = child.getTextContent();
            else if (XMLHelperTools.hasTagName(child, "delegationHistory"))
                delegationHistory = unmarshalDelegationList(child);
            else if (XMLHelperTools.hasTagName(child, "distributionHandlingProcedureID"))
                distributionHandlingProcedureID = child.getTextContent();
            else if (XMLHelperTools.hasTagName(child, "escalationHandlingProcedureID"))
                escalationHandlingProcedureID = child.getTextContent();

            child = XMLHelperTools.nextElement(child);
        }

        // Absent optional fields reach the factory as null, 0, or an empty map or list, as
        // initialised above.
        return wmf.createAdministrativeWorklistItem(id, worklistIDs, titleE, desc, actR, iconID, groupID,
            priority, escalationDate, dueDate, state, assignedTo, escalationLevel,
            escalationHandlingProcedureID, distributionHandlingProcedureID, staffAssignmentRule, activationDate,
            assignmentDate, complexity, delegationLevel, delegationHistory, delegationHandlingProcedureID,
            repliedEnquiry, enquiries, processType,
            templateVersion, processTemplateName, processInstanceName, dataContext, supportedPlugins,
            pluginDatas, userAttributes);
    }

    /**
     * This method unmarshals a {@link ClientWorklistItem} out of a given {@link Node}.
     * For the exact specification of the {@link ClientWorklistItem} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link ClientWorklistItem} out of it.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link ClientWorklistItem}.
     * @return the {@link ClientWorklistItem} which was extracted out of the {@link Node}.
     */
    public static ClientWorklistItem unmarshalClientWorklistItem(WorklistModelFactory wmf, ExecutionFactory ef,
            Node parent)
    {
        // extract ID
        Element child = XMLHelperTools.getElement(parent.getFirstChild());
        // The positional prefix matches that of the administrative item: ID through template name,
        // then the optional version and type, then the state.
        UUID id = BasicUnmarshaller.unmarshalUUID(child);

        // extract title
        child = XMLHelperTools.nextElement(child);
        String titleE = child.getTextContent();

        // extract description
        child = XMLHelperTools.nextElement(child);
        String desc = child.getTextContent();

        // extract worklist item activation date
        child = XMLHelperTools.nextElement(child);
        long activationDate = BasicUnmarshaller.unmarshalLong(child);

        // extract activity reference
        child = XMLHelperTools.nextElement(child);
        ActivityReference actR = unmarshalActivityReference(child);

        // extract item complexity
        child = XMLHelperTools.nextElement(child);
        long complexity = BasicUnmarshaller.unmarshalLong(child);

        // extract item priority
        child = XMLHelperTools.nextElement(child);
        int priority = BasicUnmarshaller.unmarshalInteger(child);

        // extract process instance and template name
        child = XMLHelperTools.nextElement(child);
        String processInstanceName = child.getTextContent();
        child = XMLHelperTools.nextElement(child);
        String processTemplateName = child.getTextContent();

        // extract optional template version and process type
        String templateVersion = null;
        String processType = null;
        child = XMLHelperTools.nextElement(child);
        if (XMLHelperTools.hasTagName(child, "processTemplateVersion"))
        {
            templateVersion = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "processType"))
        {
            processType = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // extract current worklist item state
        WorklistItemState state = GLBUnmarshaller.unmarshalWorklistItemState(child);

        QualifiedAgent assignedTo = null;
        long assignmentDate = 0;
        // Client items hold one current delegation instead of a history, and one current enquiry
        // instead of a list.
        Delegation delegation = null;
        int delegationLevel = 0;
        Enquiry enquiry = null;
        int escalationLevel = 0;
        long dueDate = 0;
        long escalationDate = 0;
        UUID iconID = null;
        UUID groupID = null;
        Enquiry repliedEnquiry = null;
        Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
        Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>();
        Map<String, String> userAttributes = new HashMap<String, String>();
        UUID worklistID = null;
        long resubmissionDate = 0;
        String individualTitle = null;
        String individualDescription = null;
        int individualPriority = 0;
        long individualDueDate = 0;
        long individualEscalationDate = 0;
        String individualEscalationHandlingProcedureID = null;
        Map<String, Set<String>> individualSupportedPlugins = new HashMap<String, Set<String>>();
        Map<String, PluginData> individualPluginDatas = new HashMap<String, PluginData>();
        Map<String, String> individualUserAttributes = new HashMap<String, String>();
        Set<QualifiedAgent> substitutedFrom = null;

        // extract all other attributes

        child = XMLHelperTools.nextElement(child);
        while(child != null)
        {
            if (XMLHelperTools.hasTagName(child, "assignedAgent"))
                assignedTo = SMUnmarshaller.unmarshalQualifiedAgent(child);
            else if (XMLHelperTools.hasTagName(child, "assignmentDate"))
                assignmentDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "currentDelegation"))
                delegation = unmarshalDelegation(child);
            else if (XMLHelperTools.hasTagName(child, "currentDelegationLevel"))
                delegationLevel = BasicUnmarshaller.unmarshalInteger(child);
            else if (XMLHelperTools.hasTagName(child, "currentEnquiry"))
                enquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
            else if (XMLHelperTools.hasTagName(child, "currentEscalationLevel"))
                escalationLevel = BasicUnmarshaller.unmarshalInteger(child);
            else if (XMLHelperTools.hasTagName(child, "dueDate"))
                dueDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "escalationDate"))
                escalationDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "iconID"))
                iconID = BasicUnmarshaller.unmarshalUUID(child);
            else if (XMLHelperTools.hasTagName(child, "groupID"))
                groupID = BasicUnmarshaller.unmarshalUUID(child);
            else if (XMLHelperTools.hasTagName(child, "repliedEnquiry"))
                repliedEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
            else if (XMLHelperTools.hasTagName(child, "pluginDataContainer"))
            {
                PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
                supportedPlugins = pdc.getSupportedPlugins();
                pluginDatas = pdc.getPluginDatas();
            }
            else if (XMLHelperTools.hasTagName(child, "userAttributes"))
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            else if (XMLHelperTools.hasTagName(child, "worklistID"))
                worklistID = BasicUnmarshaller.unmarshalUUID(child);
            else if (XMLHelperTools.hasTagName(child, "resubmissionDate"))
                resubmissionDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "individualTitle"))
                individualTitle = child.getTextContent();
            else if (XMLHelperTools.hasTagName(child, "individualDescription"))
                individualDescription = child.getTextContent();
            else if (XMLHelperTools.hasTagName(child, "individualPriority"))
                individualPriority = BasicUnmarshaller.unmarshalInteger(child);
            else if (XMLHelperTools.hasTagName(child, "individualDueDate"))
                individualDueDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "individualEscalationDate"))
                individualEscalationDate = BasicUnmarshaller.unmarshalLong(child);
            else if (XMLHelperTools.hasTagName(child, "individualEscalationHandlingProcedureID"))
                individualEscalationHandlingProcedureID = child.getTextContent();
            else if (XMLHelperTools.hasTagName(child, "individualPluginDataContainer"))
            {
                PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
                individualSupportedPlugins = pdc.getSupportedPlugins();
                individualPluginDatas = pdc.getPluginDatas();
            }
            else if (XMLHelperTools.hasTagName(child, "individualUserAttributes"))
                individualUserAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            else if (XMLHelperTools.hasTagName(child, "substitutedFrom"))
                substitutedFrom = SMUnmarshaller.unmarshalQualifiedAgentSet(child);

            child = XMLHelperTools.nextElement(child);
        }

        // substitutedFrom stays null when absent, while the map fields default to empty maps.
        return wmf.createClientWorklistItem(id, worklistID, titleE, desc, actR, iconID, groupID, state,
            priority, complexity, activationDate, assignmentDate, assignedTo, escalationDate, dueDate,
            escalationLevel, delegationLevel, delegation, repliedEnquiry, enquiry, processType, templateVersion,
            processTemplateName, processInstanceName, individualTitle, individualDescription, individualPriority,
            individualEscalationDate, individualDueDate, individualEscalationHandlingProcedureID, resubmissionDate,
            supportedPlugins, pluginDatas, individualSupportedPlugins, individualPluginDatas, userAttributes,
            individualUserAttributes, substitutedFrom);
    }

    /**
     * This method unmarshals a {@link WorklistRevision} out of a given {@link Node}.
     * For the exact specification of the {@link WorklistRevision} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link WorklistRevision} out of it.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link WorklistRevision}.
     * @return the {@link WorklistRevision} which was extracted out of the {@link Node}.
     */
    public static WorklistRevision unmarshalWorklistRevision(WorklistModelFactory wmf, Element parent)
    {

        // The revision has exactly two positional children: the initialisation date, then the
        // update count.
        Element child = XMLHelperTools.getElement(parent.getFirstChild());
        long initialsiationDate = BasicUnmarshaller.unmarshalLong(child);
        child = XMLHelperTools.getElement(child.getNextSibling());

        long updateCount = BasicUnmarshaller.unmarshalLong(child);

        return wmf.createWorklistRevision(initialsiationDate, updateCount);
    }

    /**
     * This method unmarshals a {@link ActivityReference} out of a given {@link Node}.
     * For the exact specification of the {@link ActivityReference} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param parent
     *            {@link Node} containing an unmarshalled {@link ActivityReference}.
     * @return the {@link ActivityReference} which was extracted out of the {@link Node}.
     */
    private static ActivityReference unmarshalActivityReference(Element parent)
    {
        ActivityReference ret = null;

        String xmlType = parent.getAttributeNS(
                "http://www.w3.org/2001/XMLSchema-instance", "type");

        String arType;
        Map<String, String> userAttributes;
        // The first child holds the reference type as text and is required. It is passed on to the
        // sub-parsers.
        Element child = XMLHelperTools.getElement(parent.getFirstChild());
        arType = child.getTextContent();
        child = XMLHelperTools.nextElement(child);

        // "userAttributes" is optional at this position. When absent, null is passed to the EBP
        // sub-parsers, so that they read any userAttributes nested inside the EBP element. The
        // other references receive an empty map instead.
        if (XMLHelperTools.hasTagName(child, "userAttributes"))
        {
            userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            child = XMLHelperTools.nextElement(child);
        }
        else
            userAttributes = null;

        // An EBP reference is parsed when this child is present. A matching xsi:type on the parent
        // below then replaces the result with a TLP-instance or group reference built from the
        // elements that follow.
        if (XMLHelperTools.hasTagName(child, "afEBPReference"))
        {
            ret = unmarshalAFEBPReference(child, arType, userAttributes);
            child = XMLHelperTools.nextElement(child);
        }
        if (userAttributes == null)
            userAttributes = new HashMap<String, String>();

        // Only the suffix of xsi:type is compared, so any namespace prefix is accepted. An
        // unmatched type with no EBP child yields null.
        if (xmlType.endsWith("TLPInstReference"))
            ret = unmarshalTLPInstReference(child, arType, userAttributes);
        else if (xmlType.endsWith("ActGroupReference"))
            ret = unmarshalActGroupReference(child, arType, userAttributes);

        return ret;
    }

    /**
     * This method unmarshals a {@link ADEPT2EBPReference} out of a given {@link Node}.
     * For the exact specification of the {@link ADEPT2EBPReference} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param node
     *            {@link Node} containing an unmarshalled {@link ADEPT2EBPReference}.
     * @param arType
     *            a {@link String} specifying the type of the {@link ADEPT2EBPReference}.
     * @param userAttributes
     *            {@link Map} containing attributes needed by the {@link ADEPT2EBPReference}.
     * @return the {@link ADEPT2EBPReference} which was extracted out of the {@link Node}.
     */
    private static ADEPT2EBPReference unmarshalAFEBPReference(Element node, String arType,
            Map<String, String> userAttributes)
    {
        ADEPT2EBPReference ret = null;

        String xmlType = node.getAttributeNS(
                "http://www.w3.org/2001/XMLSchema-instance", "type");
        // The concrete EBP subtype is chosen by the xsi:type suffix. Any other value yields null.
        if (xmlType.endsWith("AFActReference"))
            ret = unmarshalAFActReference(node, userAttributes);
        else if (xmlType.endsWith("LWPActReference"))
            ret = unmarshalLWPActReference(node, userAttributes);

        return ret;
    }

    /**
     * This method unmarshals a {@link ADEPT2ActivityReference} out of a given {@link Node}.
     * For the exact specification of the {@link ADEPT2ActivityReference} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param node
     *            {@link Node} containing an unmarshalled {@link ADEPT2ActivityReference}.
     * @param userAttributes
     *            {@link Map} containing attributes needed by the {@link ADEPT2ActivityReference}.
     * @return the {@link ADEPT2ActivityReference} which was extracted out of the {@link Node}.
     */
    private static ADEPT2ActivityReference unmarshalAFActReference(Element node, 
        Map<String, String> userAttributes)
    {
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        // EBP type, instance ID, instance log ID, base template ID and node ID are positional and
        // required.
        EBPType type = GLBUnmarshaller.unmarshalEBPType(child);
        child = XMLHelperTools.nextElement(child);
        UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
        child = XMLHelperTools.nextElement(child);
        UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
        child = XMLHelperTools.nextElement(child);
        UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
        child = XMLHelperTools.nextElement(child);
        int nodeID = BasicUnmarshaller.unmarshalInteger(child);
        child = XMLHelperTools.nextElement(child);
        // set default values
        int iteration = 0;
        String ecName = null;
        String guiContextID = null;
        URI[] emURIs = null;
        URI[] rmURIs = null;
        ExecutionControlProperties ecp = null;
        Map<String, String> nodeUserAttributes = new HashMap<String, String>();
        boolean viewOnly = false;

        // extract attributes which are not nested

        while(child != null)
        {
            if (XMLHelperTools.hasTagName(child, "iteration"))
                iteration = BasicUnmarshaller.unmarshalInteger(child);
            else if (XMLHelperTools.hasTagName(child, "emURIs"))
                emURIs = BasicUnmarshaller.unmarshalURIArray(child);
            else if (XMLHelperTools.hasTagName(child, "rmURIs"))
                rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
            else if (XMLHelperTools.hasTagName(child, "execCtrlProp"))
                ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
            else if (XMLHelperTools.hasTagName(child, "ecName"))
                ecName = child.getTextContent();
            else if (XMLHelperTools.hasTagName(child, "guiContextID"))
                guiContextID = child.getTextContent();
            else if (userAttributes == null && XMLHelperTools.hasTagName(child, "userAttributes"))
                nodeUserAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            else if (XMLHelperTools.hasTagName(child, "viewOnly"))
                viewOnly = BasicUnmarshaller.unmarshalBoolean(child);

            child = XMLHelperTools.nextElement(child);
        }

        // given user attributes take precedence over the ones of the node

        if (userAttributes != null)
            nodeUserAttributes = userAttributes;

        return new ADEPT2ActivityReference(type, instanceID, instanceLogId, baseTemplateID, nodeID, iteration,
            ecName, guiContextID, viewOnly, emURIs, rmURIs, ecp, nodeUserAttributes);
    }

    /**
     * This method unmarshals a {@link LWPActivityReference} out of a given {@link Node}.
     * For the exact specification of the {@link LWPActivityReference} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param node
     *            {@link Node} containing an unmarshalled {@link LWPActivityReference}.
     * @param userAttributes
     *            {@link Map} containing attributes needed by the {@link LWPActivityReference}.
     * @return the {@link LWPActivityReference} which was extracted out of the {@link Node}.
     */
    private static LWPActivityReference unmarshalLWPActReference(Element node,
            Map<String, String> userAttributes)
    {
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        // skip the EBP type
        child = XMLHelperTools.nextElement(child);
        UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
        child = XMLHelperTools.nextElement(child);
        UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
        child = XMLHelperTools.nextElement(child);
        UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
        child = XMLHelperTools.nextElement(child);
        int nodeID = BasicUnmarshaller.unmarshalInteger(child);
        child = XMLHelperTools.nextElement(child);
        // set default values
        int iteration = 0;
        URI[] emURIs = null;
        URI[] rmURIs = null;
        ExecutionControlProperties ecp = null;

        // extract attributes which are not nested

        while(child != null)
        {
            if (XMLHelperTools.hasTagName(child, "iteration"))
                iteration = BasicUnmarshaller.unmarshalInteger(child);
            else if (XMLHelperTools.hasTagName(child, "emURIs"))
                emURIs = BasicUnmarshaller.unmarshalURIArray(child);
            else if (XMLHelperTools.hasTagName(child, "rmURIs"))
                rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
            else if (XMLHelperTools.hasTagName(child, "execCtrlProp"))
                ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
            else if (userAttributes == null && XMLHelperTools.hasTagName(child, "userAttributes"))
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);

            child = XMLHelperTools.nextElement(child);
        }

        return new LWPActivityReference(instanceID, instanceLogId, baseTemplateID, nodeID, iteration, emURIs, rmURIs,
            ecp, userAttributes);
    }

    /**
     * This method unmarshals a {@link TLPInstanceReference} out of a given {@link Node}.
     * For the exact specification of the {@link TLPInstanceReference} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param node
     *            {@link Node} containing an unmarshalled {@link TLPInstanceReference}.
     * @param arType
     *            the {@link String} containing the type of the {@link TLPInstanceReference}. Currently an obsolete parameter.
     * @param userAttributes
     *            the {@link Map} containing attributes needed by the {@link TLPInstanceReference}.
     * @return the {@link TLPInstanceReference} which was extracted out of the {@link Node}.
     */
    private static TLPInstanceReference unmarshalTLPInstReference(Element node, String arType,
            Map<String, String> userAttributes)
    {
        // The node passed in is the instance ID element itself, not a container. The remaining
        // fields are its following siblings in fixed order: log ID, base template ID, URIs.
        UUID instanceID = BasicUnmarshaller.unmarshalUUID(node);
        Element sibling = XMLHelperTools.nextElement(node);
        UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(sibling);
        sibling = XMLHelperTools.nextElement(sibling);
        UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(sibling);
        sibling = XMLHelperTools.nextElement(sibling);
        URI[] emURIs = BasicUnmarshaller.unmarshalURIArray(sibling);
        return new TLPInstanceReference(instanceID, instanceLogId, emURIs, baseTemplateID, userAttributes);
    }

    /**
     * This method unmarshals a {@link ActivityGroupReference} out of a given {@link Node}.
     * For the exact specification of the {@link ActivityGroupReference} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param node
     *            {@link Node} containing an unmarshalled {@link ActivityGroupReference}.
     * @param arType
     *            the {@link String} containing the type of the {@link ActivityGroupReference}. Currently an obsolete parameter.
     * @param userAttributes
     *            the {@link Map} containing attributes needed by the {@link ActivityGroupReference}.
     * @return the {@link ActivityGroupReference} which was extracted out of the {@link Node}.
     */
    private static ActivityGroupReference unmarshalActGroupReference(Element node, String arType,
            Map<String, String> userAttributes)
    {
        // The node passed in is the group ID element. It is followed by the group name and an
        // optional execution context.
        UUID groupId = BasicUnmarshaller.unmarshalUUID(node);
        Element sibling = XMLHelperTools.nextElement(node);
        String groupName = sibling.getTextContent();
        sibling = XMLHelperTools.nextElement(sibling);
        String groupExecutionContext = null;
        // A missing third sibling leaves the execution context null.
        if(null != sibling)
        {
            groupExecutionContext = sibling.getTextContent();
        }
        return new ActivityGroupReference(groupId, groupName, groupExecutionContext, userAttributes);
    }


    /**
     * This method unmarshals a {@link Delegation} out of a given {@link Node}.
     * For the exact specification of the {@link Delegation} XML-Element, see the corresponding
     * {@link XMLSchema}.
     * 
     * @param node
     *            {@link Node} containing an unmarshalled {@link Delegation}.
     * @return the {@link Delegation} which was extracted out of the {@link Node}.
     */
    public static Delegation unmarshalDelegation(Node node)
    {
        // The delegator and the recipients set are positional and required. The trailing comment
        // element is optional and stays null when absent.
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        QualifiedAgent delegator = SMUnmarshaller.unmarshalQualifiedAgent(child);
        child = XMLHelperTools.nextElement(child);
        Set<QualifiedAgent> recipients = SMUnmarshaller.unmarshalQualifiedAgentSet(child);
        child = XMLHelperTools.nextElement(child);
        String comment = null;
        if (child != null)
            comment = child.getTextContent();

        return new DefaultDelegation(delegator, recipients, comment);
    }

    /**
     * This method unmarshals a {@link List} with {@link Delegation}s out of a given {@link Node}.
     * For the exact specification of the {@link List} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param node
     *            {@link Node} containing the unmarshalled {@link List} of {@link Delegation}s.
     * @return The {@link List} containing the {@link Delegation}s.
     */
    public static List<Delegation> unmarshalDelegationList(Node node)
    {
        List<Delegation> ret = new ArrayList<Delegation>();
        // Each element child is one delegation. An empty container gives an empty list.
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        while(child != null)
        {
            ret.add(unmarshalDelegation(child));
            child = XMLHelperTools.nextElement(child);
        }
        return ret;
    }

    /**
     * This method unmarshals a {@link WorklistUpdate} out of a given {@link Node}.
     * For the exact specification of the {@link WorklistUpdate} XML-Element, see the corresponding {@link XMLSchema}.
     * 
     * @param wmf
     *            {@link WorklistModelFactory} for creating an {@link WorklistUpdate} out of it.
     * @param ef
     *            {@link ExecutionFactory} for unmarshalling various {@link Object}s contained in the {@link Node}.
     * @param parent
     *            {@link Node} containing an unmarshalled {@link WorklistUpdate}.
     * @return the {@link WorklistUpdate} which was extracted out of the {@link Node}.
     */
    public static WorklistUpdate unmarshalWorklistUpdate(WorklistModelFactory wmf, ExecutionFactory ef, Node parent)
    {
        Element child = XMLHelperTools.getElement(parent.getFirstChild());
        UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);

        // The worklist ID, revision, target revision and maximum priority are positional. The
        // remaining children are matched by tag.
        child = XMLHelperTools.getElement(child.getNextSibling());
        WorklistRevision revision = unmarshalWorklistRevision(wmf, child);

        child = XMLHelperTools.getElement(child.getNextSibling());
        long targetRevision = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        int maxPriority = BasicUnmarshaller.unmarshalInteger(child);

        child = XMLHelperTools.nextElement(child);
        Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates = new HashMap<ClientWorklistItem, WorklistItemUpdateType>();
        Map<String, String> userAttributes = new HashMap<String, String>();
        while(child != null)
        {
            if (XMLHelperTools.hasTagName(child, "itemUpdates"))
                itemUpdates = unmarshalWorklistItemUpdateList(wmf, ef, child);
            else if (XMLHelperTools.hasTagName(child, "userAttributes"))
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);

            child = XMLHelperTools.nextElement(child);
        }

        // An absent "itemUpdates" element passes an empty map, and an absent "userAttributes"
        // element passes an empty map.
        return wmf.createWorklistUpdate(worklistID, revision, targetRevision, maxPriority, itemUpdates, userAttributes);
    }

    /**
     * Unmarshals the item updates of a {@link WorklistUpdate}, each consisting of a {@link ClientWorklistItem} and
     * its {@link WorklistItemUpdateType}.
     */
    private static Map<ClientWorklistItem, WorklistItemUpdateType> unmarshalWorklistItemUpdateList(
            WorklistModelFactory wmf, ExecutionFactory ef, Element parentRaw)
    {
        Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates = new HashMap<ClientWorklistItem, WorklistItemUpdateType>();
        Element itemUpdate = XMLHelperTools.getElement(parentRaw.getFirstChild());
        while(itemUpdate != null)
        {
            // Each update wrapper holds the client item first and its update type second.
            Element child = XMLHelperTools.getElement(itemUpdate.getFirstChild());
            ClientWorklistItem item = unmarshalClientWorklistItem(wmf, ef, child);

            child = XMLHelperTools.nextElement(child);
            WorklistItemUpdateType type = GLBUnmarshaller.unmarshalWorklistItemUpdateType(child);
            // The map is keyed by the item object. Two updates whose items compare equal keep only
            // the later update type.
            itemUpdates.put(item, type);

            itemUpdate = XMLHelperTools.nextElement(itemUpdate);
        }
        return itemUpdates;
    }

}
