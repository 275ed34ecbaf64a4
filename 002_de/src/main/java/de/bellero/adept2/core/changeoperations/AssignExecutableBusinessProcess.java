package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.EdgeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import nl.GlobalMessagesLoader;

/**
 * This class allows to change an ExecutableBusinessProcess in a Template or in an ProcessInstance.
 */
public class AssignExecutableBusinessProcess
{
  private static final String MY_INSTANCE_NAME = "AssignExecutableBusinessProcess";

  private static final String CHECK_ID = "Assign Executable Business Process";

  /**
   * This method checks, if it is possible to assign an ExecutableBusinessProcess to a Node in the input Template.
   * 
   * @param template
   *          The template where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element.
   * @return true, if the assignment of a new ExecutableBusinessProcess is possible, false otherwise
   */
  public static boolean isPossibleId( Template template,
                                      Node node,
                                      ExecutableBusinessProcess ebp,
                                      Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                      Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements )
  {
    // Same check without a report. Failures are then only visible through the return value.
    return isPossibleId( template, node, ebp, paramsWithoutExistingDataElements, paramsWithExistingDataElements, null );
  }

  /**
   * This method checks, if it is possible to assign an ExecutableBusinessProcess to a Node in the input Template.
   * 
   * @param template
   *          The template where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element.
   * @param checkReport
   *          A CheckReport will be returned for specific information.
   * @return true, if the assignment of a new ExecutableBusinessProcess is possible, false otherwise
   */
  public static boolean isPossibleId( Template template,
                                      Node node,
                                      ExecutableBusinessProcess ebp,
                                      Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                      Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
                                      CheckReport checkReport )
  {
    // PRECONDITION: Should not be null.
    // Pre-condition: At least two elements are there: a Node and an ExecutableBusinessProcess
    boolean possible = true;

    // Null node or business process, a node that is not in the template, or an embedded process
    // whose template is not changeable all fail here before the maps are read.
    if ( !enoughParameter( node, ebp, template, checkReport ) )
    {
      return false;
    }
    // Pre-condition: Checks if the mapping data element / parameter is possible.
    for ( Map.Entry<AccessType, Map<ProcessModelParameter, DataMappingType>> mapping : paramsWithoutExistingDataElements.entrySet() )
    {
      AccessType accessType = mapping.getKey();
      if ( !AccessType.isActivityRelatedValue( accessType ) )
      {
        if ( checkReport != null )
        {
          URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
          LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                        "ChangeOp.AccessTypeNotSuitable", GlobalMessagesLoader.getProvider(),
                                                        NonLocalisedString.nonLoc( accessType ) );
        }
        return false;
      }
      // For non-write mappings every disabled parameter has to be optional.
      if ( accessType != AccessType.WRITE )
      {
        Map<ProcessModelParameter, DataMappingType> paramMap = mapping.getValue();

        for ( Entry<ProcessModelParameter, DataMappingType> entry : paramMap.entrySet() )
        {
          if ( entry.getValue() == DataMappingType.DISABLE )
          {
            if ( !entry.getKey().isOptional() )
            {
              possible = false;
              // Create the check report and quit.
              if ( checkReport != null )
              {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getParameterIdentifier( checkReport.getBase(),
                    node, ebp, entry.getKey() ) };
                LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                              "ChangeOp.ParameterNotOptional", GlobalMessagesLoader.getProvider(),
                                                              node, entry.getKey(), ebp );
              }
              break;
            }
          }
        }
      }
      // The first failure ends the check. The report then holds at most one entry from this loop.
      if ( !possible )
        break;
    }

    if ( possible )
    {
      for ( Entry<AccessType, Map<ProcessModelParameter, Integer>> mapping : paramsWithExistingDataElements.entrySet() )
      {
        AccessType accessType = mapping.getKey();

        if ( !AccessType.isActivityRelatedValue( accessType ) )
        {
          if ( checkReport != null )
          {
            URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                          "ChangeOp.AccessTypeNotSuitable", GlobalMessagesLoader.getProvider(),
                                                          NonLocalisedString.nonLoc( mapping.getKey() ) );
          }
          return false;
        }

        Map<ProcessModelParameter, Integer> paramMap = mapping.getValue();
        for ( Entry<ProcessModelParameter, Integer> entry : paramMap.entrySet() )
        {
          // Checks if the mapped Data Element has same DataType
          DataElement data = template.getDataElement( entry.getValue() );
          // A parameter fits an existing data element when data type and virtual flag are equal,
          // and the identifiers are equal or the element uses the universal identifier or has none
          // set yet.
          if ( entry.getKey().getDataType() == data.getDataType() && entry.getKey().isVirtual() == data.isVirtual()
              && ( entry.getKey().getIdentifierID().equals( data.getIdentifierID() )
                  || data.getIdentifierID().equals( ProcessConstants.UNIVERSAL_IDENTIFIER_ID )
                  || data.getIdentifierID().equals( ProcessConstants.IDENTIFIER_NOT_SET ) ) )
          {
            // if both are userdefined, they should have the same name
            if ( entry.getKey().getDataType() == AdeptDataType.USERDEFINED )
            {
              if ( !entry.getKey().getUDTName().equals( data.getUDTName() ) )
              {
                possible = false;
                if ( checkReport != null )
                {
                  URI[] affectedElements = new URI[] {
                      ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node, "userDefinedType" ),
                      ProcessElementIdentifierTools.getEBPIdentifier( checkReport.getBase(), node, ebp ),
                      ProcessElementIdentifierTools.getDataElementIdentifier( checkReport.getBase(), data, "userDefinedType" ) };
                  LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                                "ChangeOp.DifferentUserDefinedType",
                                                                GlobalMessagesLoader.getProvider(), node, data, entry.getKey(),
                                                                ebp );
                }
              }
            }
          }
          else
          {
            // else if dataTypes are different fail.
            possible = false;
            if ( checkReport != null )
            {
              URI[] affectedElements = new URI[] {
                  ProcessElementIdentifierTools.getParameterIdentifier( checkReport.getBase(), node, ebp, entry.getKey() ),
                  ProcessElementIdentifierTools.getDataElementIdentifier( checkReport.getBase(), data ) };
              LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                            "ChangeOp.ParameterNotCompatible", GlobalMessagesLoader.getProvider(),
                                                            node, data, entry.getKey(), ebp );
            }
          }
          // Checks if the same DataElement is mapped by another ProcessModelParameter
          for ( Entry<ProcessModelParameter, Integer> mapping2 : paramMap.entrySet() )
          {
            // Parameters are told apart by object identity, so two parameters with the same
            // identifier ID that map to the same element are reported as a duplicate.
            if ( mapping2.getKey() != entry.getKey() )
            {
              if ( mapping2.getValue().equals( entry.getValue() ) )
              {
                possible = false;
                // Create the check report and quit.
                if ( checkReport != null )
                {
                  URI[] affectedElements = new URI[] {
                      ProcessElementIdentifierTools.getParameterIdentifier( checkReport.getBase(), node, ebp, entry.getKey() ),
                      ProcessElementIdentifierTools.getDataElementIdentifier( checkReport.getBase(), data ),
                      ProcessElementIdentifierTools.getParameterIdentifier( checkReport.getBase(), node, ebp, mapping2.getKey() ) };
                  LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                                "ChangeOp.ParameterAlreadyUsed", GlobalMessagesLoader.getProvider(),
                                                                node, data, entry.getKey(), mapping2.getKey(), ebp );
                }
                break;
              }
            }
          }
        }
        // Unlike the loop above, the type and duplicate checks go on over the rest of the inner
        // map before stopping, so several failure entries can be reported.
        if ( !possible )
          break;
      }
    }
    return possible;
  }

  /**
   * This method checks, if it is possible to assign an ExecutableBusinessProcess to a Node in an Template of the input ChangeableInstance.
   * 
   * @param instance
   *          The template of this instance represents the Template for the pre-condition checks.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>, the DataElement the Name.
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>, not his position within the template list, the DataElement the Name.
   * @return true, if the instance is changeable and the assignment of a new ExecutableBusinessProcess is possible, false otherwise
   */
  public static boolean isPossibleId( ChangeableInstance instance,
                                      Node node,
                                      ExecutableBusinessProcess ebp,
                                      Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                      Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements )
  {
    return isPossibleId( instance, node, ebp, paramsWithoutExistingDataElements, paramsWithExistingDataElements, null );
  }

  /**
   * This method checks, if it is possible to assign an ExecutableBusinessProcess to a Node in an Template of the input ChangeableInstance.
   * 
   * @param instance
   *          The template of this instance represents the Template for the pre-condition checks.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>, the DataElement the Name.
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>, not his position within the template list, the DataElement the Name.
   * @param checkReport
   *          A CheckReport will be returned for specific information.
   * @return true, if the instance is changeable and the assignment of a new ExecutableBusinessProcess is possible, false otherwise
   */
  public static boolean isPossibleId( ChangeableInstance instance,
                                      Node node,
                                      ExecutableBusinessProcess ebp,
                                      Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                      Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
                                      CheckReport checkReport )
  {
    if ( !enoughParameter( node, ebp, instance.getTemplate(), checkReport ) )
    {
      return false;
    }

    // Pre-condition: State of the Node is a explicitly allowed one.
    if ( instance.getNodeState( node.getID() ) != NodeState.NS_ACTIVATED
        && instance.getNodeState( node.getID() ) != NodeState.NS_ACTIVATED_SUPPR
        && instance.getNodeState( node.getID() ) != NodeState.NS_NOT_ACTIVATED )
    {
      if ( checkReport != null )
      {
        URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
        LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                      "ChangeOp.EBPAssignmentType", GlobalMessagesLoader.getProvider(), node,
                                                      NonLocalisedString.nonLoc( instance.getNodeState( node.getID() ) ) );
      }
      return false;
    }
    Template template = instance.getTemplate();

    return isPossibleId( template, node, ebp, paramsWithoutExistingDataElements, paramsWithExistingDataElements, checkReport );
  }

  /**
   * 
   * Do the operation on the ProcessTemplate processGraph.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param template
   *          The template where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>.
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>, not his position within the template list.
   */
  public static void performOperation( final SessionToken session,
                                       final ChangeableTemplate template,
                                       Node node,
                                       ExecutableBusinessProcess ebp,
                                       Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                       Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements )
  {
    performOperation( session, template, node, ebp, paramsWithoutExistingDataElements, paramsWithExistingDataElements, null );
  }

  /**
   * 
   * Do the operation on the ProcessTemplate processGraph.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param template
   *          The template where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>.
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>, not his position within the template list.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   */
  public static void performOperation( final SessionToken session,
                                       final ChangeableTemplate template,
                                       Node node,
                                       ExecutableBusinessProcess ebp,
                                       Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                       Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
                                       UpdateManager updateManager )
  {
    // The cast selects the protected overload that works on ChangePrimitives, instead of calling
    // this method again.
    performOperation( session, (ChangePrimitives) template, node, ebp, paramsWithoutExistingDataElements,
                      paramsWithExistingDataElements, updateManager );
  }

  /**
   * 
   * Do the operation on the ProcessInstance changeableInstance.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param instance
   *          The instance where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>.
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>, not his position within the template list.
   */
  public static void performOperation( final SessionToken session,
                                       final ChangeableInstance instance,
                                       Node node,
                                       ExecutableBusinessProcess ebp,
                                       Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                       Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements )
  {
    performOperation( session, instance, node, ebp, paramsWithoutExistingDataElements, paramsWithExistingDataElements, null );
  }

  /**
   * 
   * Do the operation on the ProcessInstance changeableInstance.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param instance
   *          The instance where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>.
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>, not his position within the template list.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   */
  public static void performOperation( final SessionToken session,
                                       final ChangeableInstance instance,
                                       Node node,
                                       ExecutableBusinessProcess ebp,
                                       Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                       Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
                                       UpdateManager updateManager )
  {
    // The cast selects the protected overload that works on ChangePrimitives, instead of calling
    // this method again.
    performOperation( session, (ChangePrimitives) instance, node, ebp, paramsWithoutExistingDataElements,
                      paramsWithExistingDataElements, updateManager );
  }

  /**
   * 
   * Do the operation on the ProcessTemplate processGraph.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param processGraph
   *          The ChangePrimitive graph where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param ebp
   *          The new ExecutableBusinessProcess.
   * @param paramsWithoutExistingDataElements
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>.
   * @param paramsWithExistingDataElements
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>, not his position within the template list.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   */
  protected static void performOperation( final SessionToken session,
                                          final ChangePrimitives processGraph,
                                          Node node,
                                          ExecutableBusinessProcess ebp,
                                          Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
                                          Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
                                          UpdateManager updateManager )
  {
    // Instance changes read the graph through the instance's template, while template changes use
    // the template itself. This selection repeats in each helper that needs to read the model.
    Template template;
    if ( processGraph instanceof ChangeableInstance )
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }

    boolean ebpExists = false;
    boolean dataExists = false;
    int lowestFreeConnectorID = 0;
    // TODO is it possible for a nonexisting dataElement to have an existing connector? in this case - which one is assigned if another dataElement assigns to the same parameter anyway?
    Map<AccessType, Map<String, Integer>> parameterConnectorMap = new HashMap<AccessType, Map<String, Integer>>();
    Map<String, Integer> inConnectorMap = new HashMap<String, Integer>();
    Map<String, Integer> outConnectorMap = new HashMap<String, Integer>();
    Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<AccessType, Set<ProcessModelParameter>>();

    Set<Integer> usedConnectorIDs = new HashSet<Integer>();
    // Connectors of every system-related access type already in use on the node are collected
    // first. New IDs start at 0 and skip these, so existing connectors are never given out twice.
    for ( AccessType type : AccessType.systemRelatedValues() )
    {
      // no need to check the parameter, this method should not fail anymore now
      usedConnectorIDs.addAll( node.getConnectorMapping( type ).values() );
    }

    if ( node.getExecutableBusinessProcess() != null )
      ebpExists = true;

    Map<Integer, Integer> inDataElementMap = new HashMap<Integer, Integer>();
    int[] readDataElementIDs = template.getDataElementsForNode( node.getID(), AccessType.READ );
    if ( readDataElementIDs.length != 0 )
    {
      for ( int readDataElementID : readDataElementIDs )
      {
        inDataElementMap.put( readDataElementID, template.getConnector( node.getID(), readDataElementID, AccessType.READ ) );
      }
      dataExists = true;
    }

    Map<Integer, Integer> outDataElementMap = new HashMap<Integer, Integer>();
    int[] writtenDataElementIDs = template.getDataElementsForNode( node.getID(), AccessType.WRITE );
    if ( writtenDataElementIDs.length != 0 )
    {
      for ( int writtenDataElementID : writtenDataElementIDs )
      {
        outDataElementMap.put( writtenDataElementID, template.getConnector( node.getID(), writtenDataElementID, AccessType.WRITE ) );
      }
      dataExists = true;
    }

    // Disabled connectors are recycled only when the node already had an executable business
    // process. For a node without one, every DISABLE parameter gets a fresh connector in step
    // four.
    if ( ebpExists )
    {
      // Step one take the disabled Data Elements - with the Optional Yes-Attribute!
      for ( Entry<AccessType, Map<ProcessModelParameter, DataMappingType>> entry : paramsWithoutExistingDataElements.entrySet() )
      {
        switch ( entry.getKey() )
        {
          case SYSTEM_READ:
          case SYSTEM_WRITE:
            // The access type check in isPossibleId already rejects these types, so reaching this
            // case means the check was skipped.
            throw new AssertionError( "isPossible should have failed, illegal access type " + entry.getKey() );
          case READ:
            recycleDisabledConnectors( processGraph, node, entry.getValue(), inConnectorMap, usedConnectorIDs, entry.getKey() );
            break;
          case WRITE:
            recycleDisabledConnectors( processGraph, node, entry.getValue(), outConnectorMap, usedConnectorIDs, entry.getKey() );
            break;
          default:
            throw new AssertionError( "An unknown access type was found!" );
        }
      }
    }

    // Steps two and three run only when the node already has read or write data edges. Otherwise
    // the maps of old connectors are empty and there is nothing to remove or remap.
    if ( dataExists )
    {
      // step two: delete the data edges of data elements which are not mapped anymore
      for ( Entry<AccessType, Map<ProcessModelParameter, Integer>> entry : paramsWithExistingDataElements.entrySet() )
      {
        switch ( entry.getKey() )
        {
          case SYSTEM_READ:
          case SYSTEM_WRITE:
            throw new AssertionError( "isPossible should have failed, illegal access type " + entry.getKey() );
          case READ:
            deleteUnusedDataEdges( session, processGraph, node, entry.getValue(), inDataElementMap, entry.getKey(), updateManager );
            break;
          case WRITE:
            deleteUnusedDataEdges( session, processGraph, node, entry.getValue(), outDataElementMap, entry.getKey(), updateManager );
            break;
          default:
            throw new AssertionError( "An unknown access type was found!" );
        }
      }

      // Step three: map all connectors which still have a connecting datamapping to the appropriate new dataElement. Meanwhile we create a
      // list of the
      // connectors that are still in use
      for ( Entry<AccessType, Map<ProcessModelParameter, Integer>> entry : paramsWithExistingDataElements.entrySet() )
      {
        switch ( entry.getKey() )
        {
          case SYSTEM_READ:
          case SYSTEM_WRITE:
            throw new AssertionError( "isPossible should have failed, illegal access type " + entry.getKey() );
          case READ:
            mapStillUsedDataElements( session, processGraph, entry.getValue(), inConnectorMap, usedConnectorIDs, inDataElementMap,
                                      node.getID(), entry.getKey(), updateManager );
            break;
          case WRITE:
            mapStillUsedDataElements( session, processGraph, entry.getValue(), outConnectorMap, usedConnectorIDs, outDataElementMap,
                                      node.getID(), entry.getKey(), updateManager );
            break;
          default:
            throw new AssertionError( "An unknown access type was found!" );
        }
      }
    }

    // step four: map new non-existing dataElements
    // disabled and later connected parameters are handled in the same step
    for ( Entry<AccessType, Map<ProcessModelParameter, DataMappingType>> entry : paramsWithoutExistingDataElements.entrySet() )
    {
      switch ( entry.getKey() )
      {
        case SYSTEM_READ:
        case SYSTEM_WRITE:
          throw new AssertionError( "isPossible should have failed, illegal access type " + entry.getKey() );
        case READ:
          Map<ProcessModelParameter, DataMappingType> writeMap = paramsWithoutExistingDataElements.get( AccessType.WRITE );
          // The WRITE map is passed so that a READ parameter marked NEW_DATAELEMENT can reuse the
          // data element created for a WRITE parameter of the same name. This only works if WRITE
          // was handled first, because only then does outConnectorMap already contain the name.
          // The order of the entrySet iteration therefore decides whether a data element is shared
          // or duplicated.
          lowestFreeConnectorID = mapRemainingParamsWithoutExistingDataElements( session, processGraph, node, entry.getValue(),
                                                                                 inConnectorMap, usedConnectorIDs, entry.getKey(),
                                                                                 lowestFreeConnectorID, outConnectorMap, writeMap,
                                                                                 updateManager );
          break;
        case WRITE:
          Map<ProcessModelParameter, DataMappingType> readMap = paramsWithoutExistingDataElements.get( AccessType.READ );
          lowestFreeConnectorID = mapRemainingParamsWithoutExistingDataElements( session, processGraph, node, entry.getValue(),
                                                                                 outConnectorMap, usedConnectorIDs, entry.getKey(),
                                                                                 lowestFreeConnectorID, inConnectorMap, readMap,
                                                                                 updateManager );
          break;
        default:
          throw new AssertionError( "An unknown access type was found!" );
      }
    }

    // we created as few new dataElements as possible, now we have to add dataEdges for "rest parameters"
    for ( Entry<AccessType, Map<ProcessModelParameter, Integer>> entry : paramsWithExistingDataElements.entrySet() )
    {
      switch ( entry.getKey() )
      {
        case SYSTEM_READ:
        case SYSTEM_WRITE:
          throw new AssertionError( "isPossible should have failed, illegal access type " + entry.getKey() );
        case READ:
          // lowestFreeConnectorID is threaded through every call for both READ and WRITE.
          // Connector IDs are therefore unique across both access types of the node, not just
          // within one type.
          lowestFreeConnectorID = mapRemainingParamsWithExistingDataElements( session, processGraph, node, entry.getValue(), inConnectorMap,
                                                                              usedConnectorIDs, entry.getKey(), lowestFreeConnectorID,
                                                                              updateManager );
          break;
        case WRITE:
          lowestFreeConnectorID = mapRemainingParamsWithExistingDataElements( session, processGraph, node, entry.getValue(), outConnectorMap,
                                                                              usedConnectorIDs, entry.getKey(), lowestFreeConnectorID,
                                                                              updateManager );
          break;
        default:
          throw new AssertionError( "An unknown access type was found!" );
      }
    }

    // The connector maps are only complete here, after all four steps, and they are what the
    // temporary node carries into UpdateNode.
    parameterConnectorMap.put( AccessType.READ, inConnectorMap );
    parameterConnectorMap.put( AccessType.WRITE, outConnectorMap );

    // next step, inserting temporary node with the current system parameter set
    for ( AccessType accessType : AccessType.systemRelatedValues() )
    {
      nodeParameters.put( accessType, node.getSystemParameters( accessType ) );
    }

    ProcessModelFactory pmf;
    try
    {
      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
    }
    catch ( ServiceNotKnownException snke )
    {
      throw new RTServiceNotKnownException( snke );
    }
    // The temporary node copies every property of the existing node except the business process
    // and the connector maps. UpdateNode applies only the EXECUTABLE_BUSINESS_PROCESS property
    // from it.
    Node temporaryNode =
        pmf.createNode( node.getID(), node.getName(), node.getDescription(), node.getStaffAssignmentRule(), ebp,
                        node.isAutoStartEnabled(), node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(),
                        parameterConnectorMap, nodeParameters, node.getSupportedPlugins(), node.getPluginDatas(), node.getUserAttributes() );
    UpdateNode.performOperation( processGraph, temporaryNode, updateManager, NodeProperty.EXECUTABLE_BUSINESS_PROCESS );

    // if we changed to a decision, we should update the edge labels of all out edges of this node too for the graphical editor
    if ( updateManager != null && ebp instanceof DecisionActivity )
    {
      int[] nodeIDs =
          template.getSuccByEdgeType( node.getID(), EdgeType.ET_CONTROL, EdgeType.ET_LOOP );
      for ( int nodeID : nodeIDs )
      {
        Edge edge = template.getEdge( node.getID(), nodeID, EdgeType.ET_CONTROL );
        // Successors are collected over both control and loop edges, so an edge that is not a
        // control edge is looked up as a loop edge instead.
        if ( edge == null )
          edge = template.getEdge( node.getID(), nodeID, EdgeType.ET_LOOP );
        updateManager.firePropertyChange( edge, EdgeProperties.EDGE_LABEL );
      }
    }
  }

  /**
   * This method recycles disabled connectors of an ActivityInstance by mapping new parameters to them.
   * 
   * @param processGraph
   *          The ChangePrimitive graph where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param mapping
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>.
   * @param connectorMap
   *          This map saves for every ProcessModelParameter its new connectorID.
   * @param usedConnectorIDs
   *          This set will contain all the ConnectorIDs that became conaminated by this very method.
   * @param type
   *          The AccessType of this mapping will be either READ or WRITE.
   */
  private static void recycleDisabledConnectors( ChangePrimitives processGraph,
                                                 Node node,
                                                 Map<ProcessModelParameter, DataMappingType> mapping,
                                                 Map<String, Integer> connectorMap,
                                                 Set<Integer> usedConnectorIDs,
                                                 AccessType type )
  {
    Template template;
    if ( processGraph instanceof ChangeableInstance )
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }
    int[] formerDisabledConnectorIDs = template.getDisabledConnectors( node.getID(), type );
    List<ProcessModelParameter> disabledParameter = new LinkedList<ProcessModelParameter>();
    for ( Map.Entry<ProcessModelParameter, DataMappingType> entry : mapping.entrySet() )
    {
      if ( entry.getValue() == DataMappingType.DISABLE )
        disabledParameter.add( entry.getKey() );
    }
    // Former disabled connectors are paired one by one with parameters mapped to DISABLE, in list
    // order. Connectors left over once the list is empty are removed from the node. Example: three
    // disabled connectors and one DISABLE parameter means the first connector is reused and the
    // other two are deleted.
    for ( int connectorID : formerDisabledConnectorIDs )
    {
      if ( disabledParameter.size() > 0 )
      {
        // set the new ebp parameter into the activity
        ProcessModelParameter param = disabledParameter.get( 0 );
        // The recycled connector is marked as used so that the counter in later steps skips it.
        usedConnectorIDs.add( connectorID );
        connectorMap.put( param.getName(), connectorID );
        disabledParameter.remove( param );
        // once removed, the mapping will eliminate the parameter from the set
        mapping.remove( param );
      }
      else
        // else, the connector has to be deleted
        processGraph.removeDisabledConnector( node.getID(), connectorID );
    }
  }

  /**
   * This method deletes unused datamappings between the activity instance and data elements.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param processGraph
   *          The ChangePrimitive graph where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param mapping
   *          The ProcessModelParameter which is not disabled.
   * @param dataElementMap
   *          This map saves for every used DataElement its connectorID.
   * @param type
   *          The AccessType of this mapping will be either READ or WRITE.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   */
  private static void deleteUnusedDataEdges( final SessionToken session,
                                             final ChangePrimitives processGraph,
                                             Node node,
                                             Map<ProcessModelParameter, Integer> mapping,
                                             Map<Integer, Integer> dataElementMap,
                                             AccessType type,
                                             final UpdateManager updateManager )
  {
    // Delete the unused data edges and remove their data elements from the map.
    Template template;
    if ( processGraph instanceof ChangeableInstance )
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }
    Iterator<Integer> dataElementIDIter = dataElementMap.keySet().iterator();
    while ( dataElementIDIter.hasNext() )
    {
      int dataElementID = dataElementIDIter.next();
      // Only data elements that no parameter maps to any longer lose their edge. These are also
      // removed from dataElementMap, so step three does not reserve their connectors.
      if ( !mapping.containsValue( dataElementID ) )
      {
        // The iterator is used so the entry can be removed while iterating without a
        // ConcurrentModificationException.
        dataElementIDIter.remove();
        DeleteDataEdge.performOperation( session, processGraph, node, template.getDataElement( dataElementID ), type, updateManager );
      }
    }
  }

  /**
   * This method remaps existing dataElements that were formerly connected to an unused connector to a new fitting connector.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param processGraph
   *          The ChangePrimitive graph where we want to assign the ExecutableBusinessProcess.
   * @param mapping
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>.
   * @param connectorMap
   *          This map saves for every ProcessModelParameter its new connectorID.
   * @param usedConnectorIDs
   *          This set will contain all the ConnectorIDs that became conaminated by this very method as well as all unused connectors.
   * @param dataElementMap
   *          This map saves for every used DataElement its formerly connectorID.
   * @param nodeID
   *          The nodeID of the node instance where we want to assign a new ExecutableBusinessProcess.
   * @param type
   *          The AccessType of this mapping will be either READ or WRITE.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   */
  private static void mapStillUsedDataElements( final SessionToken session,
                                                final ChangePrimitives processGraph,
                                                Map<ProcessModelParameter, Integer> mapping,
                                                Map<String, Integer> connectorMap,
                                                Set<Integer> usedConnectorIDs,
                                                Map<Integer, Integer> dataElementMap,
                                                int nodeID,
                                                AccessType type,
                                                final UpdateManager updateManager )
  {
    // for all formerly connected data elements, check if we still have to map them to a new connector
    Template template;
    if ( processGraph instanceof ChangeableInstance )
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }
    // Every connector that still belongs to a remaining data element is marked as used, whether or
    // not a parameter is matched to it. The connector is then kept free of new assignments.
    for ( Map.Entry<Integer, Integer> dataElements : dataElementMap.entrySet() )
    {
      int connectorID = dataElements.getValue();
      // we definitly will use this connector in either way, so add it to the set
      usedConnectorIDs.add( connectorID );
      Iterator<Entry<ProcessModelParameter, Integer>> paramIter = mapping.entrySet().iterator();
      while ( paramIter.hasNext() )
      {
        Entry<ProcessModelParameter, Integer> next = paramIter.next();
        ProcessModelParameter param = next.getKey();
        // Each data element that was already connected is matched to every parameter that maps to
        // that element ID, and each of those parameters takes over the old connector. isPossibleId
        // rejects two parameters mapping to the same element, so normally only one matches.
        if ( next.getValue().intValue() == dataElements.getKey().intValue() )
        {
          // parameter needs to be mapped to this connector and dataElement
          // map it here, then delete it from the parameter-dataElement mapping, so it can not be picked twice
          // TODO we should implement some tool that checks which mapping should be done in order to minimize the number of changed edges
          // but we currently do not distribute connectors in any specified order so this does not make sense yet
          connectorMap.put( param.getName(), connectorID );
          // set new identifier if needed, then update the dataedge optional attribute
          DataElement data = template.getDataElement( dataElements.getKey() );
          // A data element whose identifier is IDENTIFIER_NOT_SET takes the identifier of the
          // parameter now bound to it. isPossibleId accepts this case as compatible, and this is
          // where it is resolved.
          if ( data.getIdentifierID().equals( ProcessConstants.IDENTIFIER_NOT_SET ) )
          {
            UUID paramIdentifierID = param.getIdentifierID();
            ProcessModelFactory pmf;
            try
            {
              pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
            }
            catch ( ServiceNotKnownException snke )
            {
              throw new RTServiceNotKnownException( snke );
            }
            DataElement tempDataElement =
                pmf.createDataElement( data.getID(), data.getName(), data.getDataType(), data.getDescription(), data.getUDTName(),
                                       data.getIconID(), paramIdentifierID, data.isPublic(), data.isVirtual(), data.getSupportedPlugins(),
                                       data.getPluginDatas(), data.getUserAttributes() );
            UpdateDataElement.performOperation( session, processGraph, tempDataElement, updateManager,
                                                DataElementProperty.IDENTIFIER );
          }
          updateDataEdgeOptionalAttribute( session, processGraph, nodeID, type, updateManager, data.getID(), param );
          // Removing the matched entry from the caller's map keeps the later pass
          // (mapRemainingParamsWithExistingDataElements) from adding a second edge for the same
          // parameter.
          paramIter.remove();
        }
      }
    }
  }

  /**
   * This method maps the remaining nonexisting data elements to a connector with InsertDataElement.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param processGraph
   *          The ChangePrimitive graph where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param mapping
   *          The ProcessModelParameter which does not mapped to the Node as data element. If the mapping is invalid, it will be
   *          <code>enum ActivityInstanceAccessType DISABLE</code>.
   * @param connectorMap
   *          This map saves for every ProcessModelParameter its new connectorID.
   * @param usedConnectorIDs
   *          This set will contain all the ConnectorIDs that became conaminated by this very method as well as all unused connectors.
   * @param type
   *          The AccessType of this mapping will be either READ or WRITE.
   * @param lowestFreeConnectorID
   *          This integer marks the lowest connector index at the method call.
   * @param otherConnectorMap
   *          The connector map of the other access type.
   * @param otherMapping
   *          The parameters without existing data elements of the other access type.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   * @return This method returns an admittedly higher connector index to be used by the calling routine.
   */
  private static int mapRemainingParamsWithoutExistingDataElements( final SessionToken session,
                                                                    final ChangePrimitives processGraph,
                                                                    Node node,
                                                                    Map<ProcessModelParameter, DataMappingType> mapping,
                                                                    Map<String, Integer> connectorMap,
                                                                    Set<Integer> usedConnectorIDs,
                                                                    AccessType type,
                                                                    int lowestFreeConnectorID,
                                                                    Map<String, Integer> otherConnectorMap,
                                                                    Map<ProcessModelParameter, DataMappingType> otherMapping,
                                                                    final UpdateManager updateManager )
  {
    // Connector IDs are handed out from a shared counter that only grows. Each parameter gets the
    // lowest ID not in usedConnectorIDs that is at or above the previous result. Example: used =
    // {0, 1, 3} and the counter starts at 0, so three parameters get 2, 4 and 5, and the method
    // returns 6.
    int connectorID = lowestFreeConnectorID;
    for ( Map.Entry<ProcessModelParameter, DataMappingType> entry : mapping.entrySet() )
    {
      ProcessModelParameter parameter = entry.getKey();
      // find the lowest free connector with a higher connector index
      while ( usedConnectorIDs.contains( connectorID ) )
      {
        connectorID++;
      }
      // set the new ebp parameter into the activity
      connectorMap.put( parameter.getName(), connectorID );
      switch ( entry.getValue() )
      {
        case CONNECT_LATER:
          // CONNECT_LATER reserves the connector ID in connectorMap but creates no edge and no
          // disabled connector. The ID is still consumed so that later parameters do not take it.
          connectorID++;
          break;
        case DISABLE:
          // add a disabled connector
          processGraph.addDisabledConnector( node.getID(), connectorID );
          connectorID++;
          break;
        case NEW_DATAELEMENT:
          // reuse the data element of a matching parameter of the other access type, otherwise insert a new one
          DataElement dataWithID = null;
          // The data element is shared only when the other access type already has a connector
          // under the same parameter name, and both parameters agree in data type and identifier
          // ID. Otherwise a separate data element is inserted.
          if ( otherConnectorMap.containsKey( parameter.getName() ) && otherMapping != null )
          {
            ProcessModelParameter otherParam = null;
            // No break here, so when several parameters share the name, the last one the iteration
            // finds wins.
            for ( ProcessModelParameter tempParam : otherMapping.keySet() )
            {
              if ( tempParam.getName().equals( parameter.getName() ) )
              {
                otherParam = tempParam;
              }
            }
            if ( otherParam != null )
            {
              if ( parameter.getDataType().equals( otherParam.getDataType() )
                  && parameter.getIdentifierID().equals( otherParam.getIdentifierID() ) )
              {
                int otherConnectorID = otherConnectorMap.get( otherParam.getName() );
                Template template;
                if ( processGraph instanceof ChangeableInstance )
                {
                  template = ((ChangeableInstance) processGraph).getTemplate();
                }
                else
                {
                  template = (ChangeableTemplate) processGraph;
                }
                dataWithID = template.getDataElement( node.getID(), otherConnectorID );
              }
            }
          }
          if ( dataWithID == null )
          {
            ProcessModelFactory pmf;
            try
            {
              pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
            }
            catch ( ServiceNotKnownException snke )
            {
              throw new RTServiceNotKnownException( snke );
            }
            // Integer.MIN_VALUE is passed as the ID of the new data element. The element that
            // InsertDataElement returns is the one used afterwards, not newData.
            DataElement newData = pmf.createDataElement( Integer.MIN_VALUE, parameter.getName(), parameter.getDataType(),
                                                         parameter.getDescription(), parameter.getUDTName(), null,
                                                         parameter.getIdentifierID(), false, parameter.isVirtual(),
                                                         new HashMap<>(), new HashMap<>(),
                                                         new HashMap<>() );
            dataWithID = InsertDataElement.performOperation( session, processGraph, newData, updateManager );
          }
          InsertDataEdge.performOperation( session, processGraph, node, dataWithID, parameter, connectorID, type, updateManager );
          connectorID++;
          break;
        default:
          // Only CONNECT_LATER, DISABLE and NEW_DATAELEMENT are handled here. Any other mapping
          // type aborts the operation partway, after earlier steps have already changed the graph.
          throw new RuntimeException( "DataMappingType not supported" );
      }
    }
    // deliver back the currently lowest free connector id
    return connectorID;
  }

  /**
   * This method maps the remaining existing data elements to a connector with InsertDataEdge.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param processGraph
   *          The ChangePrimitive graph where we want to assign the ExecutableBusinessProcess.
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param mapping
   *          The ProcessModelParameter which is already mapped to the Node as data element. The Integer represents the
   *          <code>dataElementID</code>.
   * @param connectorMap
   *          This map saves for every ProcessModelParameter its new connectorID.
   * @param usedConnectorIDs
   *          This set will contain all the ConnectorIDs that became conaminated by this very method as well as all unused connectors.
   * @param type
   *          The AccessType of this mapping will be either READ or WRITE.
   * @param lowestFreeConnectorID
   *          This integer marks the lowest connector index at the method call.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   * @return This method returns an admittedly higher connector index to be used by the calling routine.
   */
  private static int mapRemainingParamsWithExistingDataElements( final SessionToken session,
                                                                 final ChangePrimitives processGraph,
                                                                 Node node,
                                                                 Map<ProcessModelParameter, Integer> mapping,
                                                                 Map<String, Integer> connectorMap,
                                                                 Set<Integer> usedConnectorIDs,
                                                                 AccessType type,
                                                                 int lowestFreeConnectorID,
                                                                 final UpdateManager updateManager )
  {
    Template template;
    if ( processGraph instanceof ChangeableInstance )
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }
    // This continues from the counter returned by step four, so parameters with existing data
    // elements always get higher connector IDs than the ones assigned in step four. The IDs are
    // never reused within one operation, because each one is also skipped over via
    // usedConnectorIDs.
    int connectorID = lowestFreeConnectorID;
    for ( Map.Entry<ProcessModelParameter, Integer> entry : mapping.entrySet() )
    {
      // get the dataElement that we need to connect
      DataElement data = template.getDataElement( entry.getValue() );
      // find the lowest free connector *with a greater connector id*, so the following parameter will have a higher one than us
      while ( usedConnectorIDs.contains( connectorID ) )
      {
        connectorID++;
      }
      // set the new ebp parameter into the activity
      connectorMap.put( entry.getKey().getName(), connectorID );

      // insert new edge mapping the parameter to our connector
      InsertDataEdge.performOperation( session, processGraph, node, data, entry.getKey(), connectorID, type, updateManager );
      connectorID++;
    }
    // deliver back the currently lowest free connector id
    return connectorID;
  }

  /**
   * This method updates the OptionalAttribute of a datamapping.
   * 
   * @param session
   *          The SessionToken which is responsible for the permission.
   * @param processGraph
   *          The ChangePrimitive graph where we want to assign the ExecutableBusinessProcess.
   * @param nodeID
   *          The nodeID of the node instance where we want to assign a new ExecutableBusinessProcess.
   * @param type
   *          The AccessType of this mapping will be either READ or WRITE.
   * @param updateManager
   *          The UpdateManager is responsible for updating the existing user interface components.
   * @param dataElementID
   *          The dataelement id which will be used to get the dataedge.
   * @param parameter
   *          The ProcessModelParameter which stores the OptionalAttribute flag.
   */
  private static void updateDataEdgeOptionalAttribute( final SessionToken session,
                                                       final ChangePrimitives processGraph,
                                                       int nodeID,
                                                       AccessType type,
                                                       final UpdateManager updateManager,
                                                       int dataElementID,
                                                       ProcessModelParameter parameter )
  {
    ProcessModelFactory pmf;
    try
    {
      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
    }
    catch ( ServiceNotKnownException snke )
    {
      throw new RTServiceNotKnownException( snke );
    }
    DataEdge dummyDataEdge;
    // Only the optional flag of this edge is applied, because UpdateDataEdge is limited to
    // DataEdgeProperty.OPTIONAL.
    if ( parameter.isOptional() )
    {
      dummyDataEdge = pmf.createDataEdge( type, true, new HashMap<>() );
    }
    else
    {
      dummyDataEdge = pmf.createDataEdge( type, false, new HashMap<>() );
    }
    UpdateDataEdge.performOperation( session, processGraph, nodeID, dataElementID, type, dummyDataEdge, updateManager,
                                     DataEdgeProperty.OPTIONAL );
  }

  /**
   * This method checks, if there are enough parameters to perform the operation.
   * 
   * @param node
   *          The node where we want to assign a new ExecutableBusinessProcess.
   * @param newEbp
   *          The new ExecutableBusinessProcess.
   * @param template
   *          The template where we want to assign the ExecutableBusinessProcess.
   * @param checkReport
   *          The CheckReport representing the overall report.
   * @return true, if node and ExecutableBusinessProcess are given and usable, false otherwise
   */
  private static boolean enoughParameter( Node node, ExecutableBusinessProcess newEbp, Template template, CheckReport checkReport )
  {
    if ( node == null || newEbp == null )
    {
      if ( checkReport != null )
      {
        LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                                                      "ChangeOp.NotEnoughSelectedElements", GlobalMessagesLoader.getProvider() );
      }
      return false;
    }

    // The node is looked up by ID, so a stale Node object with a matching ID still passes.
    if ( template.getNode( node.getID() ) == null )
    {
      if ( checkReport != null )
      {
        LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                                                      "ChangeOp.NotContainNodeOrEBP", GlobalMessagesLoader.getProvider(), node );
      }
      return false;
    }

    if ( newEbp instanceof EmbeddedProcess )
    {
      // An embedded process must carry a ChangeableTemplate.
      if ( !(((EmbeddedProcess) newEbp).getTemplate() instanceof ChangeableTemplate) )
      {
        if ( checkReport != null )
        {
          LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                                                        "ChangeOp.NotChangeableTemplate", GlobalMessagesLoader.getProvider() );
        }
        return false;
      }
    }
    return true;
  }
}
