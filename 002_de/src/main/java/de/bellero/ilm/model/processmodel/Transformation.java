/*
 * Converts process models in both directions between the ILM transfer objects of this package and
 * the model objects built by ProcessModelFactory. The fromIlm overloads read public transfer
 * fields and pass them to factory create methods. They recurse from templates and instances down
 * through nodes, executable business processes, parameters, edges, data elements and decision
 * statements. The toIlm overloads read model getters into new transfer objects, with the protected
 * fill helpers sharing field copying between subtypes. Localised texts travel through the sibling
 * i18n Transformation under fixed keys such as "Name" and "Description", so both directions must
 * use the same key strings. On export, collections are sorted with the model comparators and kept
 * in insertion order, and empty collections and false flags are left unset, which the import side
 * reads as absent.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.tools.ParameterComparator;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.DataElementComparator;
import de.bellero.adept2.model.processmodel.DecStatementComparator;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.NodeComparator;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdgeComparator;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.StructuredEdgeComparator;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.ilm.model.common.ActivityConfExtension;
import de.bellero.ilm.model.common.AfConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

/**
 * Implements the transformation between the general Java objects 
 * provided by ProcessModelFactory and the ILM classes.
 */
public class Transformation {

    /////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// fromIlm ////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Transforms the process model template transfer object as specified by the ILM into a corresponding process model template object.
     * 
     * @param   pmf   the process model factory
     * @param   templ the corresponding process model template transfer object
     * @return  the requested process model template object
     */
    public static de.bellero.adept2.model.processmodel.Template fromIlm(ProcessModelFactory pmf, Template templ) {
        // Builds the configuration description and both configuration sets before the template is
        // created. confValues and testConfValues go through the CommonModelFactory overload, so
        // pmf must also implement that type or the cast throws a ClassCastException.
        ConfigurationDescription confDesc = ObjectTools.transformNullSafe(templ.confEntries, e -> de.bellero.ilm.model.common.Transformation.fromIlm(pmf, e));
        Configuration conf = ObjectTools.transformNullSafe(templ.confValues,
                v -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, v));
        Configuration testConf = ObjectTools.transformNullSafe(templ.testConfValues,
                v -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, v));
        QualifiedAgent supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(templ.supervisor);
        Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams = null;
        // A null transfer map leaves the parameter set null, so the factory receives null rather
        // than an empty set. Only the map values are converted; the keys are the parameter names
        // that toIlm(Template) wrote, and they are not needed here.
        if (null != templ.inParams) {
            inParams = CollectionTools.transformColl(templ.inParams.values(), p -> fromIlm(pmf, p));
        }

        Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams = null;
        if (null != templ.outParams) {
            outParams = CollectionTools.transformColl(templ.outParams.values(), p -> fromIlm(pmf, p));
        }

        // Converts every node in one pass and returns three results: the node objects, their
        // structural data keyed by node id, and their disabled connectors keyed by node id. The
        // template id is passed as parentId, so each node's executable business process, including
        // embedded processes, records this template as its parent.
        Triple<Collection<de.bellero.adept2.model.processmodel.Node>, Map<Integer, StructuralNodeData>, Map<Integer, List<Integer>>> nodes =
                Transformation.fromIlm(pmf, templ.nodes.values(), templ.id);

        Collection<de.bellero.adept2.model.processmodel.DataElement> dataElements = null;
        // Data elements are only converted when the transfer map exists, so a template exported
        // without data elements passes null to the factory.
        if (null != templ.dataElements) {
            dataElements = CollectionTools.transformColl(templ.dataElements.values(), dataElement -> fromIlm(pmf, dataElement));
        }

        Set<StructuredEdge> edges = CollectionTools.transformColl(templ.edges, e -> fromIlm(pmf, e));
        Set<StructuredDataEdge> dataEdges = CollectionTools.transformColl(templ.dataEdges, dataEdge -> fromIlm(pmf, dataEdge));

        // locData starts as null, and each addLocalisationData call returns the map to use next.
        // The keys "Name", "Description" and "InstanceNameTemplate" are the same keys
        // toIlm(Template) reads back, so renaming the key on one side breaks the round trip of
        // localised texts.
        Map<String, String> locData = null;
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", templ.locName, locData);
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", templ.locDesc, locData);
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("InstanceNameTemplate", templ.locInstNameTempl, locData);

        // createLocPlugin turns the collected texts into a pair whose two halves are passed as
        // separate arguments to createTemplate.
        Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);

        // The node triple is unpacked here: the node collection, the structural node data and the
        // disabled connector map fill three separate positions of the factory call. The start and
        // end node ids come straight from the transfer object.
        return pmf.createTemplate(templ.id, templ.name, templ.desc, confDesc, conf, testConf, templ.processType, supervisor, templ.version, inParams,
                outParams, null, nodes.getFirst(), dataElements, edges, dataEdges, nodes.getSecond(), nodes.getThird(), templ.startNodeId, templ.endNodeId,
                templ.instNameTempl, pair.getFirst(), pair.getSecond(), templ.userAttributes);
    }

    /**
     * Transforms the process model instance transfer object as specified by the ILM into a corresponding process model instance object.
     * 
     * @param   pmf  the process model factory
     * @param   inst the corresponding process model instance transfer object
     * @return  the requested process model instance object
     */
    public static de.bellero.adept2.model.processmodel.Instance fromIlm(ProcessModelFactory pmf, Instance inst) {
        // Uses the template embedded in the instance transfer object. The argument check rejects
        // an instance whose templ is null before any conversion starts.
        ArgChecks.notNull(inst.templ, "inst.templ");
        return fromIlm(pmf, inst, fromIlm(pmf, inst.templ));
    }

    /**
     * Transforms the process model instance transfer object as specified by the ILM and a corresponding process model template transfer object into a corresponding process model instance object.
     * 
     * @param   pmf             the process model factory
     * @param   inst            the corresponding process model instance transfer object
     * @param   templ           the process model template transfer object
     * @return  the requested process model instance object
     */
    public static de.bellero.adept2.model.processmodel.Instance fromIlm(ProcessModelFactory pmf, Instance inst, Template templ) {
        ArgChecks.notNull(templ, "templ");
        // The separately supplied template transfer object is converted and used for the instance;
        // inst.templ is not read on this path.
        return fromIlm(pmf, inst, fromIlm(pmf, templ));
    }

    /**
     * Transforms the process model instance transfer object as specified by the ILM and a corresponding process model template object into a corresponding process model instance object.
     * 
     * @param   pmf             the process model factory
     * @param   inst            the corresponding process model instance transfer object
     * @param   templ           the process model template object
     * @return  the requested process model instance object
     */
    public static de.bellero.adept2.model.processmodel.Instance fromIlm(ProcessModelFactory pmf, Instance inst,
            de.bellero.adept2.model.processmodel.Template templ) {
        ArgChecks.notNull(templ, "templ");
        // A missing modified flag counts as false. This matches toIlm(Instance), which only ever
        // writes TRUE and otherwise leaves the field unset.
        boolean isModified = (null == inst.modified) ? false : inst.modified.booleanValue();
        EBPInstanceReference parentRef = ObjectTools.transformNullSafe(inst.parentRef, p -> fromIlm(pmf, p));

        // The per-node instance data is split into five maps keyed by node id, each sized to the
        // number of nodes. State and iteration are stored for every node. Execution mode,
        // sub-instance ids and performing agent are stored only when present.
        Map<Integer, NodeState> states = new HashMap<>(inst.nodeData.size());
        Map<Integer, Integer> iterations = new HashMap<>(inst.nodeData.size());
        Map<Integer, ExecutionMode> executionModes = new HashMap<>(inst.nodeData.size());
        Map<Integer, Map<Integer, List<UUID>>> lwpInstIds = new HashMap<>(inst.nodeData.size());
        Map<Integer, QualifiedAgent> perfAgents = new HashMap<>(inst.nodeData.size());

        for (Entry<Integer, NodeInstanceData> nid : inst.nodeData.entrySet()) {
            states.put(nid.getKey(), nid.getValue().state);
            iterations.put(nid.getKey(), nid.getValue().iteration);
            if (null != nid.getValue().executionMode) {
                executionModes.put(nid.getKey(), nid.getValue().executionMode);
            }

            // subInstIds is a list indexed by iteration number, where a null or empty slot means
            // no sub-instances for that iteration. Only filled slots are copied, keyed by their
            // index; for example [null, [], [u1]] becomes {2=[u1]}. A node whose list yields no
            // entries gets no key in lwpInstIds at all.
            List<ArrayList<UUID>> dList = nid.getValue().subInstIds;
            if ((null != dList) && (!dList.isEmpty())) {
                Map<Integer, List<UUID>> lwpIdsPerNode = new LinkedHashMap<>(dList.size());
                for (int i = 0; dList.size() > i; i++) {
                    if ((null != dList.get(i)) && (!dList.get(i).isEmpty())) {
                        lwpIdsPerNode.put(i, dList.get(i));
                    }
                }
                if (!lwpIdsPerNode.isEmpty()) {
                    lwpInstIds.put(nid.getKey(), lwpIdsPerNode);
                }
            }

            // The performing agent is converted only when set, so nodes nobody has worked on have
            // no entry in perfAgents.
            if (null != nid.getValue().performingAgent) {
                perfAgents.put(nid.getKey(), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(nid.getValue().performingAgent));
            }
        }

        // Instances carry only a localised name, under the same "Name" key that toIlm(Instance)
        // reads.
        Map<String, String> locData = null;
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", inst.locName, locData);
        Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);

        // The converted template passed in is the one the instance is built on. The supervisor and
        // initiator are converted here without a null check of their own, and all per-node maps
        // are handed over as built above.
        return pmf.createInstanceLwpIts(inst.id, inst.logId, inst.name, isModified, inst.baseTemplId, templ,
                de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(inst.supervisor),
                de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(inst.initiator),
                parentRef, inst.creationTime, states, iterations, executionModes, lwpInstIds, perfAgents, pair.getFirst(), pair.getSecond(),
                inst.userAttributes);
    }

    /**
     * Converts the structural nodes of one template into the triple used by fromIlm(Template).
     * Every node adds one entry to each of the three results. The two maps are keyed by n.id, so
     * if two input nodes share an id, the later one overwrites the earlier entry in both maps.
     */
    protected static Triple<Collection<de.bellero.adept2.model.processmodel.Node>, Map<Integer, StructuralNodeData>, Map<Integer, List<Integer>>> fromIlm(
            ProcessModelFactory pmf, Collection<StructuralNode> nodes, UUID parentId) {
        Collection<de.bellero.adept2.model.processmodel.Node> nodeSet = new HashSet<>(nodes.size());
        Map<Integer, StructuralNodeData> nodeDataMap = new HashMap<>(nodes.size());
        Map<Integer, List<Integer>> disabledConnsMap = new HashMap<>(nodes.size());
        for (StructuralNode n : nodes) {
            // A node without an executable business process keeps ebp null. Otherwise parentId is
            // forwarded so that nested processes learn the enclosing template id.
            de.bellero.adept2.model.processmodel.ExecutableBusinessProcess ebp = ObjectTools.transformNullSafe(n.ebp, e -> fromIlm(pmf, e, parentId));
            // A null group name is replaced by an empty string. toIlm writes groupName only when
            // StringTools.hasValue accepts it, so a node without a group leaves the transfer field
            // null and arrives here as "".
            String groupName = (null != n.groupName) ? n.groupName : "";

            // Connector mappings and system parameters are grouped by access type by the two
            // helpers below. A node with none of them yields empty maps, not null.
            Map<AccessType, Map<String, Integer>> pcm = createConnMapping(n);

            Map<AccessType, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter>> sysParams = createSysParams(pmf, n);

            // Node texts use the keys "Name" and "Description", the same keys fillNode reads when
            // exporting.
            Map<String, String> locData = null;
            locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", n.locName, locData);
            locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", n.locDesc, locData);

            Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);

            de.bellero.adept2.model.processmodel.Node node = pmf.createNode(n.id, n.name, n.desc, n.assignmentRule, ebp,
                    de.bellero.ilm.util.Transformation.fromIlmNull(n.autoStart), n.iconId, groupName,
                    n.groupExecutionContext, pcm, sysParams, pair.getFirst(), pair.getSecond(), n.userAttributes);

            nodeSet.add(node);

            // Structural data is created separately from the node itself. Type, topological id,
            // branch id and the optional split and block node ids are kept in nodeDataMap, not on
            // the node object, and reach createTemplate as a map of their own.
            StructuralNodeData snd = pmf.createStructuralNodeData(n.id, n.type, n.topId, n.branchId,
                    de.bellero.ilm.util.Transformation.fromIlmNull(n.splitNodeId),
                    de.bellero.ilm.util.Transformation.fromIlmNull(n.blockNodeId));

            nodeDataMap.put(n.id, snd);
            // disabledConns is stored as given, including null for a node without disabled
            // connectors. toIlm(Template) writes the read and write connector ids of a node into
            // this single list.
            disabledConnsMap.put(n.id, n.disabledConns);
        }
        return new Triple<>(nodeSet, nodeDataMap, disabledConnsMap);
    }

    /**
     * Transforms the executable business process transfer object as specified by the ILM into a corresponding executable business process object.
     * 
     * @param   pmf the process model factory
     * @param   ebp the corresponding executable business process transfer object
     * @param   parentId the UUID of the parent process model template
     * @return  the requested executable business process object
     */
    public static de.bellero.adept2.model.processmodel.ExecutableBusinessProcess fromIlm(ProcessModelFactory pmf, ExecutableBusinessProcess ebp,
            UUID parentId) {
        de.bellero.adept2.model.processmodel.ExecutableBusinessProcess ret = null;
        // Execution control properties are converted for every subtype and passed to each of the
        // subtype converters below.
        ExecutionControlProperties ecp = de.bellero.ilm.model.common.Transformation.fromIlm(ebp.execControlProperties);

        Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams = null;
        if (null != ebp.inParams) {
            // Parameters are converted once here and handed to the subtype converters. Unlike the
            // template level, they are collected into TreeSets ordered by ParameterComparator, so
            // parameters that the comparator treats as equal collapse into one.
            inParams = new TreeSet<>(new ParameterComparator());
            inParams.addAll(CollectionTools.transformColl(ebp.inParams.values(), p -> fromIlm(pmf, p)));
        }

        Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams = null;
        if (null != ebp.outParams) {
            outParams = new TreeSet<>(new ParameterComparator());
            outParams.addAll(CollectionTools.transformColl(ebp.outParams.values(), p -> fromIlm(pmf, p)));
        }

        // Dispatches on the transfer subtype. Activities build an ActivityConfiguration from
        // values plus extension, so the plain Configuration objects are only built in the other
        // branch. A transfer object that is not an Activity, a LightWeightProcess or a
        // VariableParallelismEbp leaves ret null, and null is returned.
        if (ebp instanceof Activity) {
            ret = fromIlm(pmf, (Activity) ebp, ecp, inParams, outParams);
        } else {
            Configuration conf = ObjectTools.transformNullSafe(ebp.confValues,
                    c -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, c));
            Configuration testConf = ObjectTools.transformNullSafe(ebp.testConfValues,
                    c -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, c));
            if (ebp instanceof LightWeightProcess) {
                ret = fromIlm(pmf, (LightWeightProcess) ebp, parentId, conf, testConf, ecp, inParams, outParams);
            } else if (ebp instanceof VariableParallelismEbp) {
                ret = fromIlm(pmf, (VariableParallelismEbp) ebp, parentId, conf, testConf, ecp, inParams, outParams);
            }
        }
        return ret;
    }

    /**
     * Builds the activity from its transfer object. For a DecisionActivity, the result is passed
     * to the factory a second time together with the decision parameter and statements.
     * Configuration and test configuration are rebuilt from the value part and the extension part
     * that fillActivity produced with toIlmExt.
     */
    protected static de.bellero.adept2.model.processmodel.Activity fromIlm(ProcessModelFactory pmf, Activity act, ExecutionControlProperties ecp,
            Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams,
            Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams) {
        ActivityConfiguration conf = de.bellero.ilm.model.common.Transformation.fromIlm(pmf, act.confValues, act.confExt);
        ActivityConfiguration testConf = de.bellero.ilm.model.common.Transformation.fromIlm(pmf, act.testConfValues, act.testConfExt);
        // The origin map records, for each locally overridable attribute, where its value comes
        // from. It is rebuilt from the separate origin fields of the transfer object.
        Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = createOriginMap(act);
        Map<String, String> locData = null;
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", act.locActName, locData);
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", act.locDesc, locData);
        // Activities and parameters receive a single PluginDataContainer from createLocPdc,
        // whereas templates, nodes and data elements receive the pair from createLocPlugin.
        PluginDataContainer pdc = de.bellero.ilm.model.common.i18n.Transformation.createLocPdc(pmf, locData);

        // sepClassPaths is copied into a new HashMap when present and passed as null otherwise.
        // The parameter sets were built by the caller, and the remaining arguments are copied
        // field by field.
        de.bellero.adept2.model.processmodel.Activity ret = pmf.createActivity(act.id, act.execCompName, act.opName, act.confName, act.actName,
                act.desc, act.implClass, null == act.sepClassPaths ? null : new HashMap<ActivityModelEntityType, List<String>>(act.sepClassPaths), act.clUsage, act.systemComp, act.guiContextId, ecp, act.supportsViewOnly,
                act.supportsTestExecution, act.iconId, origins, conf, testConf, act.paramChangePolicy, inParams, outParams, pdc, act.userAttributes);

        if (act instanceof DecisionActivity) {
            DecisionActivity dAct = (DecisionActivity) act;
            de.bellero.adept2.model.processmodel.ProcessModelParameter decParam = null;
            // The decision parameter is looked up by name among the output parameters, and the
            // first match wins. If no output parameter carries the name in dAct.decParam, null is
            // passed to createDecisionActivity. toIlm stores only the name of the decision
            // parameter, which is why a lookup is needed.
            for (de.bellero.adept2.model.processmodel.ProcessModelParameter pmp : outParams) {
                if (dAct.decParam.equals(pmp.getName())) {
                    decParam = pmp;
                    break;
                }
            }
            // The edge-code keys are kept unchanged, and each collection of decision statements is
            // converted element by element. For example {1=[s2], 2=[s1, s3]} keeps the same layout
            // with model statements in place of transfer statements.
            Map<Long, Collection<de.bellero.adept2.model.processmodel.DecisionStatement>> decMapping =
                    CollectionTools.transformMap(dAct.decStatements, Function.identity(),
                            c -> CollectionTools.transformColl(c, d -> fromIlm(pmf, d)));
            // The plain activity built above goes into the factory, and the decision activity it
            // returns replaces it as the result.
            ret = pmf.createDecisionActivity(ret, decParam, decMapping);
        }

        return ret;
    }

    /**
     * Converts one decision statement. Its texts are localised under "Label" and "Statement", the
     * same keys toIlm(DecisionStatement) reads.
     */
    protected static de.bellero.adept2.model.processmodel.DecisionStatement fromIlm(ProcessModelFactory pmf, DecisionStatement ds) {
        Map<String, String> locData = null;
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Label", ds.locLabel, locData);
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Statement", ds.locStatement, locData);
        Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);
        return pmf.createDecisionStatement(ds.label, ds.statement, ds.id, pair.getFirst(), pair.getSecond(), ds.userAttributes);
    }

    /**
     * Copies each origin field of the transfer activity into a map keyed by attribute. Nine
     * constants have a matching field; any other constant hits the default branch and gets no
     * entry. Null origin fields are stored as null values, so every handled attribute is present
     * as a key even without an origin.
     */
    private static Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> createOriginMap(Activity act) {
        Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> ret =
                new HashMap<>(LocallyOverrideableActivityAttribute.values().length);
        for (LocallyOverrideableActivityAttribute loaa : LocallyOverrideableActivityAttribute.values()) {
            switch (loaa) {
                case DESCRIPTION:
                    ret.put(LocallyOverrideableActivityAttribute.DESCRIPTION, act.descOrigin);
                    break;
                case IMPLEMENTATION_CLASS:
                    ret.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, act.implClassOrigin);
                    break;
                case CLASS_LOADER_USAGE:
                    ret.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, act.clUsageOrigin);
                    break;
                case SYSTEM_COMPONENT:
                    ret.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, act.systemCompOrigin);
                    break;
                case GUI_CONTEXT_ID:
                    ret.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, act.guiContextIdOrigin);
                    break;
                case EXECUTION_CONTROL_PROPERTIES:
                    ret.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, act.execControlPropertiesOrigin);
                    break;
                case SUPPORTS_VIEW_ONLY:
                    ret.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, act.supportsViewOnlyOrigin);
                    break;
                case SUPPORTS_TEST_EXECUTION:
                    ret.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, act.supportsTestExecutionOrigin);
                    break;
                case ICON_ID:
                    ret.put(LocallyOverrideableActivityAttribute.ICON_ID, act.iconIdOrigin);
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    /**
     * Builds an embedded or referenced process. An embedded process carries its own template,
     * converted through the full template path, and receives null for both parameter sets. A
     * referenced process names its template only by id and fork flag and keeps the parameter sets.
     * Any other subtype returns null.
     */
    protected static de.bellero.adept2.model.processmodel.LightWeightProcess fromIlm(ProcessModelFactory pmf, LightWeightProcess lwp, UUID parentId,
            Configuration conf, Configuration testConf, ExecutionControlProperties ecp,
            Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams,
            Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams) {
        de.bellero.adept2.model.processmodel.LightWeightProcess ret = null;

        if (lwp instanceof EmbeddedProcess) {
            EmbeddedProcess ep = (EmbeddedProcess) lwp;
            // The embedded template may be absent, in which case templ is null and only ep.templId
            // identifies it.
            de.bellero.adept2.model.processmodel.Template templ = ObjectTools.transformNullSafe(ep.templ, e -> fromIlm(pmf, e));
            ret = pmf.createEmbeddedProcess(templ, parentId, ep.templId, conf, testConf, ecp, null, lwp.userAttributes);
        } else if (lwp instanceof ReferencedProcess) {
            ReferencedProcess rp = (ReferencedProcess) lwp;
            ret = pmf.createReferencedProcess(rp.templId, rp.fork, conf, testConf, ecp, inParams, outParams, null, lwp.userAttributes);
        }

        return ret;
    }

    /**
     * Picks those already converted input parameters whose names are keys of vpe.indexedInParams;
     * the transfer values stored under those keys are not read. For example, inputs {a, b, c} with
     * indexed keys {b} give {b}. With null inParams the result is an empty set.
     */
    protected static VariableParallelismEBP fromIlm(ProcessModelFactory pmf, VariableParallelismEbp vpe, UUID parentId, Configuration conf,
            Configuration testConf, ExecutionControlProperties ecp, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams,
            Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams) {
        Collection<String> indInParamNames = vpe.indexedInParams.keySet();
        Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> indInParams = new HashSet<>(indInParamNames.size());
        if (null != inParams) {
            for (de.bellero.adept2.model.processmodel.ProcessModelParameter iip : inParams) {
                if (indInParamNames.contains(iip.getName())) {
                    indInParams.add(iip);
                }
            }
        }

        // The wrapped lightweight process is converted with the same configuration, test
        // configuration, execution control properties and parameter sets as the outer process. It
        // is then passed to the factory as the first argument.
        return pmf.createVariableParallelismEBP(fromIlm(pmf, vpe.lwp, parentId, conf, testConf, ecp, inParams, outParams), indInParams, conf, testConf, ecp,
                inParams, outParams, null, vpe.userAttributes);
    }

    /**
     * Collects a node's four connector mappings under their access types. A null field adds no
     * key, so the map holds between zero and four entries. fillNode sets empty mappings to null on
     * export, so an empty mapping and a missing one both arrive here as an absent key.
     */
    private static Map<AccessType, Map<String, Integer>> createConnMapping(StructuralNode n) {
        Map<AccessType, Map<String, Integer>> ret = new HashMap<>(4);
        if (null != n.inParamConns) {
            ret.put(AccessType.READ, n.inParamConns);
        }
        if (null != n.outParamConns) {
            ret.put(AccessType.WRITE, n.outParamConns);
        }
        if (null != n.sysInParamConns) {
            ret.put(AccessType.SYSTEM_READ, n.sysInParamConns);
        }
        if (null != n.sysOutParamConns) {
            ret.put(AccessType.SYSTEM_WRITE, n.sysOutParamConns);
        }
        return ret;
    }

    /**
     * Converts the node's system input and output parameters under SYSTEM_READ and SYSTEM_WRITE. A
     * null transfer map leaves that key out, so the map holds at most two entries.
     */
    private static Map<AccessType, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter>> createSysParams(ProcessModelFactory pmf,
            StructuralNode n) {
        Map<AccessType, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter>> ret = new HashMap<>(2);
        if (null != n.sysInParams) {
            ret.put(AccessType.SYSTEM_READ, CollectionTools.transformColl(n.sysInParams.values(), p -> fromIlm(pmf, p)));
        }
        if (null != n.sysOutParams) {
            ret.put(AccessType.SYSTEM_WRITE, CollectionTools.transformColl(n.sysOutParams.values(), p -> fromIlm(pmf, p)));
        }
        return ret;
    }

    /**
     * Transforms the structured edge transfer object as specified by the ILM into a corresponding structured edge object.
     * 
     * @param   pmf the process model factory
     * @param   se the corresponding structured edge transfer object
     * @return  the requested structured edge object
     */
    protected static StructuredEdge fromIlm(ProcessModelFactory pmf, StructuralEdge se) {
        // The edge carries type, edge code and user attributes, and the structured edge adds the
        // source and destination node ids. This mirrors the split that toIlm(StructuredEdge) reads
        // through getEdge().
        de.bellero.adept2.model.processmodel.Edge edge = pmf.createEdge(se.type, se.edgeCode, se.userAttributes);
        return pmf.createStructuredEdge(edge, se.srcNodeId, se.destNodeId);
    }

    /**
     * Transforms the data element transfer object as specified by the ILM into a corresponding data element object.
     * 
     * @param   pmf   the process model factory
     * @param   del   the corresponding data element transfer object
     * @return  the requested data element object
     */
    protected static de.bellero.adept2.model.processmodel.DataElement fromIlm(ProcessModelFactory pmf, DataElement del) {
        // Data element texts use the keys "Name" and "Description", matching toIlm(DataElement).
        Map<String, String> locData = null;
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", del.locName, locData);
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", del.locDesc, locData);

        Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);

        // publicDe and virtual are Boolean flags that toIlm sets only to TRUE. They pass through
        // fromIlmNull before reaching the factory.
        return pmf.createDataElement(del.id, del.name, del.type, del.desc, del.udtName, del.iconId, del.identifierId,
                de.bellero.ilm.util.Transformation.fromIlmNull(del.publicDe), de.bellero.ilm.util.Transformation.fromIlmNull(del.virtual),
                pair.getFirst(), pair.getSecond(), del.userAttributes);
    }

    /**
     * Transforms the structured data edge transfer object as specified by the ILM into a corresponding structured data edge object.
     * 
     * @param   pmf   the process model factory
     * @param   sde   the corresponding structured data edge transfer object
     * @return  the requested structured data edge object
     */
    protected static StructuredDataEdge fromIlm(ProcessModelFactory pmf, StructuralDataEdge sde) {
        // As with control edges, the data edge holds access type, optional flag and user
        // attributes. The structured wrapper adds the node, connector and data element ids.
        de.bellero.adept2.model.processmodel.DataEdge dEdge = pmf.createDataEdge(sde.accessType, sde.optional, sde.userAttributes);
        return pmf.createStructuredDataEdge(dEdge, sde.nodeId, sde.connId, sde.dataElementId);
    }

    /**
     * Transforms the execution-based process / activity instance reference as specified by the ILM into a corresponding execution-based process / activity instance reference object.
     * 
     * @param   pmf      the process model factory
     * @param   activity the corresponding execution-based process / activity instance reference transfer object
     * @return  the requested execution-based process / activity instance reference object
     */
    public static EBPInstanceReference fromIlm(ProcessModelFactory pmf, EbpInstanceReference activity) {
        // Both URI lists become arrays. The runtime manager array selects the factory overload:
        // when it is null, the reference is created from the execution manager URIs alone. nodeId
        // and nodeIteration are unboxed, so they must not be null.
        URI[] emUris = ArrayTools.toArray(activity.executionManagerUris, URI.class);
        URI[] rtUris = ArrayTools.toArray(activity.runtimeManagerUris, URI.class);

        EBPInstanceReference ret;
        if (null == rtUris) {
            ret = pmf.createEBPInstanceReference(activity.type, activity.instanceId, activity.instanceLogId, activity.baseTemplateId,
                    activity.nodeId.intValue(), activity.nodeIteration.intValue(), emUris);
        } else {
            ret = pmf.createEBPInstanceReference(activity.type, activity.instanceId, activity.instanceLogId, activity.baseTemplateId,
                    activity.nodeId.intValue(), activity.nodeIteration.intValue(), emUris, rtUris);
        }

        return ret;
    }

    /**
     * Transforms the process model parameter transfer object as specified by the ILM into a corresponding process model parameter object.
     * 
     * @param   pmf the process model factory
     * @param   pmp the corresponding process model parameter transfer object
     * @return  the requested process model parameter object
     */
    public static de.bellero.adept2.model.processmodel.ProcessModelParameter fromIlm(ProcessModelFactory pmf, ProcessModelParameter pmp) {
        // The parameter's activity configuration is optional. fillProcessModelParameter writes
        // conf only when the configuration has entries, so a parameter without entries arrives
        // here with conf null.
        ActivityConfiguration conf = ObjectTools.transformNullSafe(pmp.conf, c -> de.bellero.ilm.model.common.Transformation.fromIlm(pmf, c));

        Map<String, String> locData = null;
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", pmp.locName, locData);
        locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", pmp.locDesc, locData);
        // Like activities, parameters get a single localisation container built from "Name" and
        // "Description".
        PluginDataContainer pdc = de.bellero.ilm.model.common.i18n.Transformation.createLocPdc(pmf, locData);

        return pmf.createProcessModelParameter(pmp.name, pmp.desc, pmp.type, pmp.udtName, pmp.identifierId, pmp.optional,
                pmp.virtual, pmp.failure, pmp.defaultValue, conf, pdc, pmp.userAttributes);
    }

    /**
     * Transforms the template status transfer object as specified by the ILM into a corresponding template status object.
     * 
     * @param   pmf    the process model factory
     * @param   status the corresponding template status transfer object
     * @return  the requested template status object
     */
    public static de.bellero.adept2.model.processmodel.TemplateStatus fromIlm(ProcessModelFactory pmf, TemplateStatus status) {
        // All status flags and their comments are passed by position, so this argument order must
        // follow the parameter list of createTemplateStatus. Each tl field is followed by its sp
        // counterpart, and each flag by its comment.
        return pmf.createTemplateStatus(status.templId, status.buildtimeState, status.usageAsSubprocess,
                status.tlUsable, status.derivable, status.derivableComment, status.tlOutdated, status.tlOutdatedComment,
                status.spOutdated, status.spOutdatedComment, status.tlInstantiable, status.tlInstantiableComment,
                status.spInstantiable, status.spInstantiableComment, status.tlMigratableTo, status.tlMigratableToComment,
                status.spMigratableTo, status.spMigratableToComment, status.tlInstanceChangeable,
                status.tlInstanceChangeableComment, status.spInstanceChangeable, status.spInstanceChangeableComment,
                status.starterRule);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// toIlm //////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Transforms the process model template object into a corresponding process model template transfer object as specified by the ILM.
     * 
     * @param   templ the process model template object
     * @return  the requested process model template transfer object
     */
    public static Template toIlm(de.bellero.adept2.model.processmodel.Template templ) {
        // Fills a new transfer template from the model's getters. Each localised text is read
        // under the same key that fromIlm(Template) writes, and the setter lambda stores it in the
        // matching loc field.
        Template ret = new Template();
        ret.id = templ.getID();
        ret.name = templ.getName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(templ, "Name", t -> ret.locName = t);
        ret.desc = templ.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(templ, "Description", t -> ret.locDesc = t);
        ret.processType = templ.getProcessType();
        ret.version = templ.getVersion();
        ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(templ.getSupervisorAgent());
        ret.instNameTempl = templ.getInstanceNameTemplate();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(templ, "InstanceNameTemplate", t -> ret.locInstNameTempl = t);

        // Nodes are sorted by NodeComparator and put into a LinkedHashMap, so the transfer object
        // lists nodes in a fixed order whatever order the template's own collection has.
        Collection<de.bellero.adept2.model.processmodel.Node> nodes = NodeComparator.getSortedNodes(templ.getNodes());
        ret.nodes = new LinkedHashMap<>(nodes.size());
        for (de.bellero.adept2.model.processmodel.Node n : nodes) {
            int nodeId = n.getID();
            // fillNode copies the node's own attributes. The structural attributes are then looked
            // up on the template by node id.
            StructuralNode sn = fillNode(n, new StructuralNode());
            sn.type = templ.getNodeType(nodeId);
            sn.topId = templ.getNodeTopologicalID(nodeId);
            sn.branchId = templ.getNodeBranchID(nodeId);
            // When the template returns Integer.MIN_VALUE, the node has no split node or no
            // corresponding block node. The transfer field is then left unset instead of storing
            // the sentinel.
            int i = templ.getNodeSplitNodeID(nodeId);
            if (Integer.MIN_VALUE != i) {
                sn.splitNodeId = i;
            }
            i = templ.getNodeCorrespondingBlockNodeID(nodeId);
            if (Integer.MIN_VALUE != i) {
                sn.blockNodeId = i;
            }

            // Disabled read and write connectors are merged into one list, read connectors first;
            // for example read [3] and write [7, 8] give [3, 7, 8]. When both arrays are empty,
            // the list stays unset.
            int[] dInConn = templ.getDisabledConnectors(nodeId, AccessType.READ);
            int[] dOutConn = templ.getDisabledConnectors(nodeId, AccessType.WRITE);
            if (0 < (dInConn.length + dOutConn.length)) {
                sn.disabledConns = new ArrayList<>(dInConn.length + dOutConn.length);
                for (int dConn : dInConn) {
                    sn.disabledConns.add(dConn);
                }
                for (int dConn : dOutConn) {
                    sn.disabledConns.add(dConn);
                }
            }

            ret.nodes.put(nodeId, sn);
        }
        // getStartNode and getEndNode are dereferenced directly, so the template must have both.
        ret.startNodeId = templ.getStartNode().getID();
        ret.endNodeId = templ.getEndNode().getID();

        // Edges, data elements and data edges are sorted by their comparators before conversion,
        // so repeated exports of one template produce the same order.
        Collection<StructuredEdge> edges = StructuredEdgeComparator.getSortedEdges(templ.getEdgeStructure());
        ret.edges = CollectionTools.transformList(edges, Transformation::toIlm);

        Collection<de.bellero.adept2.model.processmodel.DataElement> des = DataElementComparator.getSortedDataElements(templ.getDataElements());
        // Data elements and data edges are only written when present; an empty collection leaves
        // the field unset rather than empty.
        if (!des.isEmpty()) {
            ret.dataElements = new LinkedHashMap<>(des.size());

            for (de.bellero.adept2.model.processmodel.DataElement dataElement : des) {
                ret.dataElements.put(dataElement.getID(), Transformation.toIlm(dataElement));
            }
        }

        Collection<StructuredDataEdge> dees = StructuredDataEdgeComparator.getSortedDataEdges(templ.getDataEdgeStructure());
        if (!dees.isEmpty()) {
            ret.dataEdges = CollectionTools.transformList(dees, Transformation::toIlm);
        }

        // Input and output parameters are sorted, then keyed by parameter name in insertion order.
        // The map is assigned only when non-empty, and fromIlm(Template) reads only its values.
        Map<String, ProcessModelParameter> map =
                CollectionTools.transformCollToMap(ParameterComparator.getSortedParams(templ.getParameters(AccessType.READ)),
                        LinkedHashMap::new,
                        p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.inParams = map;
        }

        map = CollectionTools.transformCollToMap(ParameterComparator.getSortedParams(templ.getParameters(AccessType.WRITE)),
                LinkedHashMap::new,
                p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.outParams = map;
        }

        // Configuration description, configuration and test configuration are converted by the
        // common Transformation. The configuration and test configuration pass through
        // transformNullSafe.
        ret.confEntries = de.bellero.ilm.model.common.Transformation.toIlm(templ.getConfigurationDescription());
        ret.confValues = ObjectTools.transformNullSafe(templ.getConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);
        ret.testConfValues = ObjectTools.transformNullSafe(templ.getTestConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);

        // User attributes are written last through a setter lambda, as in the other toIlm methods
        // of this class.
        de.bellero.ilm.model.common.Transformation.toIlm(templ, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the process model instance object into a corresponding process model instance transfer object as specified by the ILM.
     * 
     * @param   inst the process model instance object
     * @return  the requested process model instance transfer object
     */
    public static Instance toIlm(de.bellero.adept2.model.processmodel.Instance inst) {
        Instance ret = new Instance();
        ret.id = inst.getID();
        ret.logId = inst.getLogID();
        ret.name = inst.getName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(inst, "Name", t -> ret.locName = t);
        // Both flags are written only as TRUE; false leaves the Boolean field unset.
        // fromIlm(Instance) reads a missing modified flag as false and does not read
        // structurallyModified.
        if (inst.isModified()) {
            ret.modified = Boolean.TRUE;
        }
        if (inst.isStructurallyModified()) {
            ret.structurallyModified = Boolean.TRUE;
        }

        ret.baseTemplId = inst.getBaseTemplateID();
        // Both the template id and the fully converted template are written, so
        // fromIlm(ProcessModelFactory, Instance) can rebuild the instance from this object alone.
        ret.templId = inst.getTemplate().getID();
        ret.templ = ObjectTools.transformNullSafe(inst.getTemplate(), Transformation::toIlm);
        ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(inst.getSupervisorAgent());
        ret.initiator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(inst.getInitiatorAgent());
        ret.creationTime = inst.getCreationTime();

        // Per-node data is written for every node of the instance's template, in NodeComparator
        // order.
        Collection<? extends de.bellero.adept2.model.processmodel.Node> nodes = NodeComparator.getSortedNodes(inst.getTemplate().getNodes());
        ret.nodeData = new LinkedHashMap<>(nodes.size());
        for (de.bellero.adept2.model.processmodel.Node n : nodes) {
            int nodeId = n.getID();
            NodeInstanceData nid = new NodeInstanceData();
            nid.state = inst.getNodeState(nodeId);
            nid.iteration = inst.getNodeIteration(nodeId);
            // The identity transform copies the execution mode reference as it is, leaving null
            // for nodes without one.
            nid.executionMode = ObjectTools.transformNullSafe(inst.getExecutionMode(nodeId), Function.identity());
            nid.performingAgent = ObjectTools.transformNullSafe(inst.getPerformingAgent(nodeId),
                    de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
            // Sub-instance ids are collected for every iteration from 0 up to and including the
            // node's current iteration. The initial capacity only sizes the list.
            nid.subInstIds = new ArrayList<>(nid.iteration.intValue());
            for (int i = 0; nid.iteration.intValue() >= i; i++) {
                List<UUID> subInstList = inst.getNodeLWPInstanceID(nodeId, i);
                // Iterations without sub-instances are skipped here, which leaves a gap that the
                // padding below fills once a later iteration has ids.
                if ((null != subInstList) && (!subInstList.isEmpty())) {
                    // pad skipped iterations so that the list index stays the iteration
                    while (nid.subInstIds.size() < i) {
                        nid.subInstIds.add(null);
                    }
                    // After padding, the list size equals i, so this insert appends. For example,
                    // with iteration 2 and ids only in iteration 2, the loop yields [null, null,
                    // [ids]], which fromIlm turns back into {2=[ids]}. A new copy of each list is
                    // stored.
                    nid.subInstIds.add(i, new ArrayList<>(subInstList));
                }
            }
            // A node without any sub-instance ids gets null instead of an empty list.
            if (nid.subInstIds.isEmpty()) {
                nid.subInstIds = null;
            }
            ret.nodeData.put(nodeId, nid);
        }

        // The parent reference is converted only when the instance has one.
        ret.parentRef = ObjectTools.transformNullSafe(inst.getParentEBPReference(), Transformation::toIlm);
        de.bellero.ilm.model.common.Transformation.toIlm(inst, u -> ret.userAttributes = u);

        return ret;
    }

    /**
     * Transforms the executable business process object into a corresponding executable business process transfer object as specified by the ILM.
     * 
     * @param   ebp the executable business process object
     * @return  the requested executable business process transfer object
     */
    public static ExecutableBusinessProcess toIlm(de.bellero.adept2.model.processmodel.ExecutableBusinessProcess ebp) {
        ExecutableBusinessProcess ret = null;
        // DecisionActivity is tested inside the Activity branch because a decision activity is
        // also an activity. Its decision parameter name and grouped statements are set before the
        // shared activity and process fields.
        if (ebp instanceof de.bellero.adept2.model.processmodel.Activity) {
            if (ebp instanceof de.bellero.adept2.model.processmodel.DecisionActivity) {
                de.bellero.adept2.model.processmodel.DecisionActivity dAct = (de.bellero.adept2.model.processmodel.DecisionActivity) ebp;
                ret = new DecisionActivity();
                ((DecisionActivity) ret).decParam = dAct.getDecisionParameter().getName();
                ((DecisionActivity) ret).decStatements = decMappingToIlm(dAct);
            } else {
                ret = new Activity();
            }
            // fillEbp fills confValues and testConfValues only while they are still null. For
            // activities, the values set by fillActivity therefore take precedence, and the plain
            // configuration is used only where fillActivity left a field null.
            fillActivity((de.bellero.adept2.model.processmodel.Activity) ebp, (Activity) ret);
            fillEbp(ebp, ret);
        } else if (ebp instanceof de.bellero.adept2.model.processmodel.LightWeightProcess) {
            // Lightweight processes are built by their own overload, which calls fillEbp itself.
            ret = toIlm((de.bellero.adept2.model.processmodel.LightWeightProcess) ebp);
        } else if (ebp instanceof VariableParallelismEBP) {
            VariableParallelismEBP vEbp = (VariableParallelismEBP) ebp;
            // The indexed input parameters are keyed by name. fromIlm reads only these keys and
            // takes the parameter objects from the regular input parameters.
            ret = new VariableParallelismEbp();
            ((VariableParallelismEbp) ret).indexedInParams =
                    CollectionTools.transformCollToMap(vEbp.getIndexedInputParameters(), LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
            ((VariableParallelismEbp) ret).lwp = toIlm(vEbp.getLightWeightProcess());
            fillEbp(ebp, ret);
        } else {
            // Any other process type is exported with only the shared fields.
            ret = new ExecutableBusinessProcess();
            fillEbp(ebp, ret);
        }

        return ret;
    }

    /**
     * Builds an embedded or referenced process transfer object. An embedded one carries its
     * template converted in full plus the template id; a referenced one carries the id and fork
     * flag. For any other subtype, ret stays null, fillEbp is skipped and null is returned.
     */
    protected static LightWeightProcess toIlm(de.bellero.adept2.model.processmodel.LightWeightProcess lwp) {
        LightWeightProcess ret = null;
        if (lwp instanceof de.bellero.adept2.model.processmodel.EmbeddedProcess) {
            de.bellero.adept2.model.processmodel.EmbeddedProcess ep = (de.bellero.adept2.model.processmodel.EmbeddedProcess) lwp;
            ret = new EmbeddedProcess();
            ((EmbeddedProcess) ret).templ = toIlm(ep.getTemplate());
            ((EmbeddedProcess) ret).templId = ep.getTemplateID();
        } else if (lwp instanceof de.bellero.adept2.model.processmodel.ReferencedProcess) {
            de.bellero.adept2.model.processmodel.ReferencedProcess rp = (de.bellero.adept2.model.processmodel.ReferencedProcess) lwp;
            ret = new ReferencedProcess();
            ((ReferencedProcess) ret).templId = rp.getTemplateID();
            ((ReferencedProcess) ret).fork = rp.fork();
        }
        if (null != ret) {
            fillEbp(lwp, ret);
        }

        return ret;
    }

    /**
     * Copies the fields shared by every executable business process and returns the same object,
     * so callers can chain it. Parameters are keyed by name in the order getParameters returns
     * them; unlike the template level, they are not sorted here.
     */
    protected static <T extends de.bellero.adept2.model.processmodel.ExecutableBusinessProcess, I extends ExecutableBusinessProcess> I fillEbp(T ebp,
            I ret) {
        ret.type = ebp.getType();
        ret.execControlProperties = de.bellero.ilm.model.common.Transformation.toIlm(ebp.getExecutionControlProperties());

        Map<String, ProcessModelParameter> map =
                CollectionTools.transformCollToMap(ebp.getParameters(AccessType.READ), LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.inParams = map;
        }

        map = CollectionTools.transformCollToMap(ebp.getParameters(AccessType.WRITE), LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.outParams = map;
        }
        // These null checks let a subtype filler that already set confValues or testConfValues
        // keep its values.
        if (null == ret.confValues) {
            ret.confValues = ObjectTools.transformNullSafe(ebp.getConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);
        }
        if (null == ret.testConfValues) {
            ret.testConfValues = ObjectTools.transformNullSafe(ebp.getTestConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);
        }
        de.bellero.ilm.model.common.Transformation.toIlm(ebp, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Copies activity fields and returns the same object. toIlmExt splits each configuration into
     * plain values and an activity-specific extension, which fromIlm rejoins from confValues and
     * confExt. Each overridable attribute is paired with its origin from getAttributeOrigins.
     */
    protected static <T extends de.bellero.adept2.model.processmodel.Activity, I extends Activity> I fillActivity(T act, I ret) {
        Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = act.getAttributeOrigins();
        Pair<AfConfiguration, ActivityConfExtension> pair = de.bellero.ilm.model.common.Transformation.toIlmExt(act.getConfiguration());
        ret.confValues = pair.getFirst();
        ret.confExt = pair.getSecond();
        pair = de.bellero.ilm.model.common.Transformation.toIlmExt(act.getTestConfiguration());
        ret.testConfValues = pair.getFirst();
        ret.testConfExt = pair.getSecond();
        ret.id = act.getID();
        ret.execCompName = act.getExecutableComponentName();
        ret.opName = act.getOperationName();
        ret.confName = act.getConfigurationName();
        ret.actName = act.getActivityName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(act, "Name", n -> ret.locActName = n);
        ret.desc = act.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(act, "Description", n -> ret.locDesc = n);
        ret.descOrigin = origins.get(LocallyOverrideableActivityAttribute.DESCRIPTION);
        ret.implClass = act.getImplementationClass();
        ret.implClassOrigin = origins.get(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS);
        ret.classPath = act.getClassPath();
        // Each separated class path list is copied into an ArrayList for the transfer map. A null
        // or empty map is handed on as null to the util Transformation.
        Map<ActivityModelEntityType, ArrayList<String>> sepClassPaths = null;
        if (null != act.getSeparatedClassPaths() && !act.getSeparatedClassPaths().isEmpty()) {
            sepClassPaths = new HashMap<>(act.getSeparatedClassPaths().size());
            for (Map.Entry<ActivityModelEntityType, List<String>> entry : act.getSeparatedClassPaths().entrySet())
                sepClassPaths.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
        }
        de.bellero.ilm.util.Transformation.toIlm(sepClassPaths, c -> ret.sepClassPaths = c);
        ret.clUsage = act.getClassLoaderUsage();
        ret.clUsageOrigin = origins.get(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE);

        ret.systemComp = act.getSystemComponent();
        ret.systemCompOrigin = origins.get(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT);
        ret.guiContextId = act.getGUIContextID();
        ret.guiContextIdOrigin = origins.get(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID);
        // Only the origin of the execution control properties is set here; the properties
        // themselves are written by fillEbp.
        ret.execControlPropertiesOrigin = origins.get(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES);
        ret.supportsViewOnly = act.supportsViewOnly();
        ret.supportsViewOnlyOrigin = origins.get(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY);
        ret.supportsTestExecution = act.supportsTestExecution();
        ret.supportsTestExecutionOrigin = origins.get(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION);
        ret.iconId = act.getIconID();
        ret.iconIdOrigin = origins.get(LocallyOverrideableActivityAttribute.ICON_ID);

        ret.paramChangePolicy = act.getParameterChangePolicy();

        return ret;
    }

    /**
     * Copies node attributes into a transfer node and returns it. Optional values are written only
     * when they carry something: autoStart only as TRUE, group name and context only when
     * StringTools.hasValue accepts them, and parameter maps only when non-empty. Empty connector
     * mappings are set back to null.
     */
    protected static <T extends de.bellero.adept2.model.processmodel.Node, I extends Node> I fillNode(T node, I ret) {
        ret.id = node.getID();
        ret.name = node.getName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(node, "Name", t -> ret.locName = t);
        ret.desc = node.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(node, "Description", t -> ret.locDesc = t);
        ret.iconId = node.getIconID();
        ret.assignmentRule = node.getStaffAssignmentRule();

        // The node's process goes through the dispatching toIlm(ExecutableBusinessProcess), which
        // picks the transfer subtype.
        ret.ebp = ObjectTools.transformNullSafe(node.getExecutableBusinessProcess(), Transformation::toIlm);

        if (node.isAutoStartEnabled()) {
            ret.autoStart = Boolean.TRUE;
        }
        if (StringTools.hasValue(node.getGroupName())) {
            ret.groupName = node.getGroupName();
        }
        if (StringTools.hasValue(node.getGroupExecutionContext())) {
            ret.groupExecutionContext = node.getGroupExecutionContext();
        }

        // System parameters are sorted before being keyed by name, so their order is stable across
        // exports.
        Collection<de.bellero.adept2.model.processmodel.ProcessModelParameter> sortedParams =
                ParameterComparator.getSortedParams(node.getSystemParameters(AccessType.SYSTEM_READ));
        Map<String, ProcessModelParameter> map =
                CollectionTools.transformCollToMap(sortedParams, LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.sysInParams = map;
        }
        sortedParams = ParameterComparator.getSortedParams(node.getSystemParameters(AccessType.SYSTEM_WRITE));
        map = CollectionTools.transformCollToMap(sortedParams, LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.sysOutParams = map;
        }
        ret.inParamConns = node.getConnectorMapping(AccessType.READ);
        if ((null == ret.inParamConns) || (ret.inParamConns.isEmpty())) {
            ret.inParamConns = null;
        }
        ret.outParamConns = node.getConnectorMapping(AccessType.WRITE);
        if ((null == ret.outParamConns) || (ret.outParamConns.isEmpty())) {
            ret.outParamConns = null;
        }
        ret.sysInParamConns = node.getConnectorMapping(AccessType.SYSTEM_READ);
        if ((null == ret.sysInParamConns) || (ret.sysInParamConns.isEmpty())) {
            ret.sysInParamConns = null;
        }
        ret.sysOutParamConns = node.getConnectorMapping(AccessType.SYSTEM_WRITE);
        if ((null == ret.sysOutParamConns) || (ret.sysOutParamConns.isEmpty())) {
            ret.sysOutParamConns = null;
        }
        de.bellero.ilm.model.common.Transformation.toIlm(node, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Groups the activity's decision statements by the edge code each one maps to. Statements are
     * first sorted with DecStatementComparator and then appended to the list for their edge code
     * in a TreeMap, so keys ascend and each list keeps sorted order. For example s1 to 2, s2 to 1,
     * s3 to 2 gives {1=[s2], 2=[s1, s3]}. Returns null when the activity has no statement map.
     */
    protected static Map<Long, ArrayList<DecisionStatement>> decMappingToIlm(de.bellero.adept2.model.processmodel.DecisionActivity dAct) {
        Map<Long, de.bellero.adept2.model.processmodel.DecisionStatement> decStatements = dAct.getDecisionStatements();
        Map<Long, ArrayList<DecisionStatement>> ret = null;

        if (null != decStatements) {
            Collection<de.bellero.adept2.model.processmodel.DecisionStatement> sortedDs =
                    DecStatementComparator.getSortedDecisionStatements(decStatements.values());
            List<DecisionStatement> list = CollectionTools.transformList(sortedDs, Transformation::toIlm);

            ret = new TreeMap<>();
            for (DecisionStatement ds : list) {
                // The edge code is looked up by the converted statement's id, which
                // toIlm(DecisionStatement) copied from the model decision id.
                long edgeCode = dAct.getEdgeCode(ds.id);
                ArrayList<DecisionStatement> entry;
                if (!ret.containsKey(edgeCode)) {
                    entry = new ArrayList<>();
                    ret.put(edgeCode, entry);
                } else {
                    entry = ret.get(edgeCode);
                }
                entry.add(ds);
            }
        }
        return ret;
    }

    /**
     * Converts one decision statement, writing its texts under the keys "Label" and "Statement"
     * that fromIlm uses.
     */
    private static DecisionStatement toIlm(de.bellero.adept2.model.processmodel.DecisionStatement ds) {
        DecisionStatement ret = new DecisionStatement();
        ret.id = ds.getDecisionID();
        ret.label = ds.getDecisionLabel();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ds, "Label", t -> ret.locLabel = t);
        ret.statement = ds.getDecisionStatement();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ds, "Statement", t -> ret.locStatement = t);
        de.bellero.ilm.model.common.Transformation.toIlm(ds, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the structured edge object into a corresponding structured edge transfer object as specified by the ILM.
     * 
     * @param   edge the structured edge object
     * @return  the requested structured edge transfer object
     */
    protected static StructuralEdge toIlm(StructuredEdge edge) {
        // Reads the type from the structured edge but the edge code and user attributes from the
        // wrapped edge, matching how fromIlm builds the pair.
        StructuralEdge ret = new StructuralEdge();
        ret.type = edge.getEdgeType();
        ret.edgeCode = edge.getEdge().getEdgeCode();
        ret.srcNodeId = edge.getSourceNodeID();
        ret.destNodeId = edge.getDestinationNodeID();
        de.bellero.ilm.model.common.Transformation.toIlm(edge.getEdge(), u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the data element object into a corresponding data element transfer object as specified by the ILM.
     * 
     * @param   del the data element object
     * @return  the requested data element transfer object
     */
    protected static DataElement toIlm(de.bellero.adept2.model.processmodel.DataElement del) {
        DataElement ret = new DataElement();
        ret.id = del.getID();
        ret.name = del.getName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(del, "Name", t -> ret.locName = t);
        ret.desc = del.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(del, "Description", t -> ret.locDesc = t);
        ret.type = del.getDataType();
        ret.udtName = del.getUDTName();
        ret.iconId = del.getIconID();
        ret.identifierId = del.getIdentifierID();
        // virtual and publicDe are written only as TRUE, so a false flag leaves the field unset.
        if (del.isVirtual()) {
            ret.virtual = Boolean.TRUE;
        }
        if (del.isPublic()) {
            ret.publicDe = Boolean.TRUE;
        }
        de.bellero.ilm.model.common.Transformation.toIlm(del, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the structured data edge object into a corresponding structured data edge transfer object as specified by the ILM.
     * 
     * @param   edge the structured data edge object
     * @return  the requested structured data edge transfer object
     */
    protected static StructuralDataEdge toIlm(StructuredDataEdge edge) {
        StructuralDataEdge ret = new StructuralDataEdge();
        ret.accessType = edge.getDataEdgeType();
        ret.optional = edge.getDataEdge().isOptional();
        ret.nodeId = edge.getNodeID();
        ret.connId = edge.getConnectorID();
        ret.dataElementId = edge.getDataElementID();
        de.bellero.ilm.model.common.Transformation.toIlm(edge.getDataEdge(), u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the execution-based process / activity instance reference object into a corresponding execution-based process / activity instance reference transfer object as specified by the ILM.
     * 
     * @param   activity the execution-based process / activity instance reference object
     * @return  the requested execution-based process / activity instance reference transfer object
     */
    public static EbpInstanceReference toIlm(EBPInstanceReference activity) {
        // Runtime manager URIs are optional and stay null when absent. fromIlm uses that null to
        // choose the factory overload without runtime manager URIs.
        EbpInstanceReference ret = new EbpInstanceReference();
        ret.type = activity.getType();
        ret.instanceId = activity.getInstanceID();
        ret.instanceLogId = activity.getInstanceLogId();
        ret.baseTemplateId = activity.getBaseTemplateID();
        ret.nodeId = activity.getNodeID();
        ret.nodeIteration = activity.getNodeIteration();
        ret.executionManagerUris = ArrayTools.toList(activity.getExecutionManagerURIs());
        ret.runtimeManagerUris = ObjectTools.transformNullSafe(activity.getRuntimeManagerURIs(), ArrayTools::toList);
        return ret;
    }

    /**
     * Transforms the process model parameter object into a corresponding accessed process model parameter transfer object as specified by the ILM.
     * 
     * @param   at    the given access type
     * @param   param the process model parameter object
     * @return  the requested accessed process model parameter transfer object
     */
    public static AccessedProcessModelParameter toIlm(AccessType at, de.bellero.adept2.model.processmodel.ProcessModelParameter param) {
        // Fills the shared parameter fields and then tags the result with the access type it was
        // requested for.
        AccessedProcessModelParameter ret = fillProcessModelParameter(param, new AccessedProcessModelParameter());
        ret.accessType = at;
        return ret;
    }

    /**
     * Transforms the process model parameter object into a corresponding process model parameter transfer object as specified by the ILM.
     * 
     * @param   param the process model parameter object
     * @return  the requested process model parameter transfer object
     */
    public static ProcessModelParameter toIlm(de.bellero.adept2.model.processmodel.ProcessModelParameter param) {
        return fillProcessModelParameter(param, new ProcessModelParameter());
    }

    /**
     * Fills a parameter transfer object and returns it. fillParameter from the common
     * Transformation sets the shared fields; this method then adds localised texts, flags, default
     * value and configuration.
     */
    protected static <T extends de.bellero.adept2.model.processmodel.ProcessModelParameter, I extends ProcessModelParameter> I fillProcessModelParameter(
            T param, I ret) {
        de.bellero.ilm.model.common.Transformation.fillParameter(param, ret);
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(param, "Name", t -> ret.locName = t);
        ret.desc = param.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(param, "Description", t -> ret.locDesc = t);
        ret.identifierId = param.getIdentifierID();
        ret.optional = param.isOptional();
        ret.virtual = param.isVirtual();
        ret.failure = param.isFailure();
        ret.defaultValue = param.getDefaultValue();
        ActivityConfiguration conf = param.getConfiguration();
        // conf is written only when the configuration has entries, so getConfiguration must not
        // return null. A parameter without entries is exported with conf unset.
        if (!conf.getAllEntries().isEmpty()) {
            ret.conf = de.bellero.ilm.model.common.Transformation.toIlm(conf);
        }
        de.bellero.ilm.model.common.Transformation.toIlm(param, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the template reference object into a corresponding template reference transfer object as specified by the ILM.
     * 
     * @param   ref the template reference object
     * @return  the requested template reference transfer object
     */
    public static TemplateReference toIlm(de.bellero.adept2.model.processmodel.TemplateReference ref) {
        // Each status flag is queried twice: the false argument fills the tl-prefixed field and
        // the true argument the sp-prefixed field. Unlike toIlm(TemplateStatus), no comments are
        // copied.
        TemplateReference ret = new TemplateReference();
        ret.id = ref.getID();
        ret.processType = ref.getProcessType();
        ret.version = ref.getVersion();
        ret.name = ref.getName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ref, "Name", t -> ret.locName = t);
        ret.desc = ref.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ref, "Description", t -> ret.locDesc = t);
        ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ref.getSupervisorAgent());
        // Input and output parameters are sorted and keyed by name, and a map is only assigned
        // when non-empty.
        Map<String, ProcessModelParameter> map =
                CollectionTools.transformCollToMap(ParameterComparator.getSortedParams(ref.getInputParameters()),
                        LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.inParams = map;
        }
        map = CollectionTools.transformCollToMap(ParameterComparator.getSortedParams(ref.getOutputParameters()), LinkedHashMap::new,
                p -> new Pair<>(p.getName(), toIlm(p)));
        if ((null != map) && (!map.isEmpty())) {
            ret.outParams = map;
        }
        ret.tlUsable = ref.isTopLevelUsable();
        ret.usageAsSubprocess = ref.getUsageAsSubprocess();
        ret.tlInstantiable = ref.isInstantiable(false);
        ret.spInstantiable = ref.isInstantiable(true);
        ret.tlOutdated = ref.isOutdated(false);
        ret.spOutdated = ref.isOutdated(true);
        ret.tlInstanceChangeable = ref.areInstancesChangeable(false);
        ret.spInstanceChangeable = ref.areInstancesChangeable(true);
        ret.derivable = ref.isDerivable();
        ret.tlMigratableTo = ref.areInstancesMigratableTo(false);
        ret.spMigratableTo = ref.areInstancesMigratableTo(true);
        ret.buildtimeState = ref.getBuildtimeState();
        de.bellero.ilm.model.common.Transformation.toIlm(ref, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the template status object into a corresponding template status transfer object as specified by the ILM.
     * 
     * @param   status the corresponding template status object
     * @return  the requested template status transfer object
     */
    public static TemplateStatus toIlm(de.bellero.adept2.model.processmodel.TemplateStatus status) {
        // Copies every status flag together with its comment. The false argument fills the tl
        // fields and true the sp fields, in the same pairs that fromIlm(TemplateStatus) passes
        // back.
        TemplateStatus ret = new TemplateStatus();
        ret.templId = status.getTemplateID();
        ret.starterRule = status.getStarterRule();

        ret.tlUsable = status.isTopLevelUsable();
        ret.usageAsSubprocess = status.getUsageAsSubprocess();

        ret.tlInstantiable = status.isInstantiable(false);
        ret.tlInstantiableComment = status.getInstantiableComment(false);
        ret.spInstantiable = status.isInstantiable(true);
        ret.spInstantiableComment = status.getInstantiableComment(true);

        ret.tlOutdated = status.isOutdated(false);
        ret.tlOutdatedComment = status.getOutdatedComment(false);
        ret.spOutdated = status.isOutdated(true);
        ret.spOutdatedComment = status.getOutdatedComment(true);

        ret.tlInstanceChangeable = status.areInstancesChangeable(false);
        ret.tlInstanceChangeableComment = status.getInstancesChangeableComment(false);
        ret.spInstanceChangeable = status.areInstancesChangeable(true);
        ret.spInstanceChangeableComment = status.getInstancesChangeableComment(true);

        ret.derivable = status.isDerivable();
        ret.derivableComment = status.getDerivableComment();

        ret.tlMigratableTo = status.areInstancesMigratableTo(false);
        ret.tlMigratableToComment = status.getInstancesMigratableToComment(false);
        ret.spMigratableTo = status.areInstancesMigratableTo(true);
        ret.spMigratableToComment = status.getInstancesMigratableToComment(true);

        ret.buildtimeState = status.getBuildtimeState();

        return ret;
    }

    /**
     * Transforms the instance reference object into a corresponding instance reference transfer object as specified by the ILM.
     * 
     * @param   ref the instance reference object
     * @return  the requested instance reference transfer object
     */
    public static InstanceReference toIlm(de.bellero.adept2.model.processmodel.InstanceReference ref) {
        InstanceReference ret = new InstanceReference();
        ret.id = ref.getID();
        ret.logId = ref.getLogID();
        ret.name = ref.getName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ref, "Name", t -> ret.locName = t);
        // modified is either TRUE or null, never FALSE.
        ret.modified = ref.isModified() ? Boolean.TRUE : null;
        // The nested template reference is converted by the matching toIlm overload, and that
        // conversion includes its parameters and status flags.
        ret.templRef = toIlm(ref.getTemplate());
        ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ref.getSupervisorAgent());
        ret.initiator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ref.getInitiatorAgent());
        ret.creationTime = ref.getCreationTime();
        ret.parentId = ref.getParentInstanceID();
        ret.execStatus = ref.getExecutionStatus();
        de.bellero.ilm.model.common.Transformation.toIlm(ref, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Transforms the instance status object into a corresponding instance status transfer object as specified by the ILM.
     * 
     * @param   status the instance status object
     * @return  the requested instance status transfer object
     */
    public static InstanceStatus toIlm(de.bellero.adept2.model.processmodel.InstanceStatus status) {
        InstanceStatus ret = new InstanceStatus();
        ret.instId = status.getInstanceID();
        ret.migrationStatus = status.getMigrationStatus();
        ret.migrationStatusDate = status.getMigrationStatusDate();
        ret.migrationStatusComment = status.getMigrationStatusComment();
        ret.executionStatus = status.getExecutionStatus();
        ret.executionStatusDate = status.getExecutionStatusDate();
        ret.executionStatusComment = status.getExecutionStatusComment();
        return ret;
    }

    /**
     * Generates a list of corresponding accessed process model parameter transfer objects. The object creation is delegated to the passed function.
     * 
     * @param   activityRelated               indicates if activity-related process model parameters are needed
     * @param   systemRelated                 indicates if system process model parameters are needed
     * @param   paramProvider                 a function returning the requested parameter objects for a given access type
     * @return  the requested list of accessed process model parameter objects
     */
    public static List<AccessedProcessModelParameter> toIlm(boolean activityRelated, boolean systemRelated,
            Function<AccessType, Collection<de.bellero.adept2.model.processmodel.ProcessModelParameter>> paramProvider) {
        // Selects the access types. Both flags give all values, one flag gives the
        // activity-related or system-related subset, and neither gives an empty array and so an
        // empty list. paramProvider is called once per selected type, and each parameter is tagged
        // with that type; a parameter returned for two types appears twice.
        List<AccessedProcessModelParameter> ret = new ArrayList<>();
        AccessType[] iterate;
        if (activityRelated && systemRelated) {
            iterate = AccessType.values();
        } else if (activityRelated) {
            iterate = AccessType.activityRelatedValues();
        } else if (systemRelated) {
            iterate = AccessType.systemRelatedValues();
        } else {
            iterate = new AccessType[0];
        }
        for (AccessType at : iterate) {
            for (de.bellero.adept2.model.processmodel.ProcessModelParameter p : paramProvider.apply(at)) {
                ret.add(toIlm(at, p));
            }
        }
        return ret;
    }

    /**
     * Transforms a representative instance ID into a corresponding instance ID pair transfer object as specified by the ILM.
     * 
     * @param   instId   the representative instance ID
     * @param   logId the log ID of the instance
     * @return  the requested instance id pair object
     */
    public static InstIdPair toIlm(UUID instId, UUID logId) {
        InstIdPair ret = new InstIdPair();
        ret.instId = instId;
        ret.logId = logId;
        return ret;
    }
}
