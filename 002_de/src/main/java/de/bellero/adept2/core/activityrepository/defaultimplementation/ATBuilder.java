/*
 * Builds an activity template by merging four storage layers (an executable component description,
 * an operation, an optional configuration set and a template definition) and records rule
 * violations in a check report instead of aborting. buildAT stores its inputs and the localised
 * origin labels in fields. It then resolves each attribute by layer precedence and folds
 * configuration descriptions, configurations, parameters and parameter templates through the
 * private merge helpers before handing the result to the factory. The helpers, fail and
 * getOriginText read those fields, so they only work after buildAT has set them, and each new
 * buildAT call overwrites that state. When the factory is null every check still runs and records
 * failures but null is returned, which lets checkAT and getReport serve as a pure validation path.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import nl.GlobalMessagesLoader;

public class ATBuilder {

  /**
   * Resolves an identifier UUID to its Identifier; buildAT calls it at most once per distinct UUID
   * and never for the universal identifier.
   */
  public interface IdentifierRetrievalCallback {
    public Identifier getIdentifier(UUID identifierID);
  }

  /**
   * May be null, in which case buildAT and all merge helpers return null after running their
   * checks.
   */
  private ActivityModelFactory factory;

  /**
   * May be null, in which case no identifiers are looked up and the factory receives an empty
   * identifier collection.
   */
  private IdentifierRetrievalCallback identifierCallback;

  /**
   * Inputs of the latest buildAT call, read by getOriginText to name the layer a failure came
   * from; cs is only dereferenced for CS origins, which buildAT adds only when cs is non-null.
   */
  private StorageExecutableComponentDescription ecd;
  private StorageOperation op;
  private StorageConfigurationSet cs;
  private StorageActivityTemplateDefinition atd;

  /**
   * Target of every fail call; replaced on each buildAT call by the caller's report or a fresh
   * one.
   */
  private CheckReport checkReport;
  /**
   * Locales in which every failure message is rendered, taken from the check report at the start
   * of buildAT.
   */
  private List<Locale> locales;
  /**
   * Localised labels for each kind of origin, filled at the start of buildAT and joined by
   * getOriginText into the prefix of each failure message.
   */
  private Map<Locale, String> csLoc;
  private Map<Locale, String> ecdLoc;
  private Map<Locale, String> opLoc;
  private Map<Locale, String> atdLoc;
  private Map<Locale, String> ptLoc;
  private Map<Locale, String> pLoc;
  private Map<Locale, String> confLoc;
  private Map<Locale, String> confDescLoc;
  private Map<Locale, String> testConfLoc;

  /**
   * Both arguments may be null; see the fields for what each null means.
   */
  public ATBuilder(ActivityModelFactory factory, IdentifierRetrievalCallback identifierCallback) {
    this.factory = factory;
    this.identifierCallback = identifierCallback;
  }

  /**
   * Merges the executable component description, the operation, the optional
   * configuration set and the activity template definition into an activity
   * template. Violations are added to the check report.
   */
  public ActivityTemplate buildAT(StorageExecutableComponentDescription ecd, StorageOperation op,
      StorageConfigurationSet cs, StorageActivityTemplateDefinition atd, CheckReport checkReport) {
    // The executable component description, operation and template definition are required; cs and
    // checkReport may be null.
    ArgChecks.notNull(ecd, "ecd");
    ArgChecks.notNull(op, "op");
    ArgChecks.notNull(atd, "atd");

    String ecName = ecd.getName();
    String opName = op.getName();

    // Mismatched names are a caller error and throw instead of being reported, e.g. an operation
    // whose executable component name differs from ecd's name.
    if (!ecName.equals(op.getExecutableComponentName())
        || !ecName.equals(atd.getExecutableComponentName()) || !opName.equals(atd.getOperationName())) {
      throw new IllegalArgumentException();
    }

    String csName = null;

    if (cs != null) {
      csName = cs.getName();
      // A given configuration set must be the one named by the template definition.
      if (!csName.equals(atd.getConfigurationSetName())) {
        throw new IllegalArgumentException();
      }
    }

    // Stored before any fail call can happen, because getOriginText reads these objects' names.
    this.ecd = ecd;
    this.op = op;
    this.cs = cs;
    this.atd = atd;

    // Without a caller report a fresh one is created so failures always have a target; checkAT and
    // getReport return it.
    if (null == checkReport) {
      this.checkReport = new CheckReport(null);
    }
    else {
      this.checkReport = checkReport;
    }

    // Check origin text will contain all locales, that checkReport is supporting
    if (this.checkReport instanceof LocalisedCheckReport) {
      locales = ((LocalisedCheckReport) this.checkReport).getPreferredLocales();
    }
    else {
      // A plain report yields a single locale, and fail later uses that locale's message text.
      locales = Collections.singletonList(this.checkReport.getPreferredLocale());
    }
    // The origin labels are computed once per build so each fail call only has to concatenate
    // them.
    Function<Locale, Messages> provider = GlobalMessagesLoader.getProvider();
    csLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_CS", locales, provider);
    ecdLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_ECD", locales, provider);
    opLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_OP", locales, provider);
    atdLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_ATD", locales, provider);
    ptLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Param_Templ", locales, provider);
    pLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Param", locales, provider);
    confLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Conf", locales, provider);
    confDescLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Conf_Desc", locales, provider);
    testConfLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Test_Conf", locales, provider);

    // Take from Template.
    UUID id = atd.getID();
    String name = atd.getName();

    // Most overrideable.

    Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = new HashMap<>();

    // The description comes from the template definition unless inherited, otherwise from the
    // operation; ecd is not consulted, and attributeOrigins records which layer won and is passed
    // to the factory.
    String description;
    if (!atd.isDescriptionInherited()) {
      description = atd.getDescription();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.ATD);
    }
    else {
      description = op.getDescription();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.OPERATION);
    }

    // First non-inherited value of atd, then op, else ecd; unlike the description, the chosen
    // layer is not recorded in attributeOrigins.
    String developerDescription;
    if (!atd.isDeveloperDescriptionInherited()) {
      developerDescription = atd.getDeveloperDescription();
    }
    else if (!op.isDeveloperDescriptionInherited()) {
      developerDescription = op.getDeveloperDescription();
    }
    else {
      developerDescription = ecd.getDeveloperDescription();
    }

    // All others.

    State state = null;

    // The state folds to the least mature value: IN_DEVELOPMENT beats OUTDATED beats
    // IN_PRODUCTION, and the initial null counts as IN_PRODUCTION. E.g. ecd IN_PRODUCTION, op
    // OUTDATED, atd IN_PRODUCTION gives OUTDATED.
    state = combineState(state, ecd.getState());
    state = combineState(state, op.getState());
    state = combineState(state, atd.getState());
    if (cs != null) {
      state = combineState(state, cs.getState());
    }

    String implementationClass;

    // Becomes true only when the template definition supplies its own implementation class; then
    // the widening checks for execution control properties and the support flags are skipped.
    boolean runtimeArbitrary = false;

    // Precedence atd, then op, then ecd, taking the first layer that does not inherit; the same
    // scheme follows for class loader usage, system component, GUI context ID and icon ID.
    if (!atd.isImplementationClassInherited()) {
      implementationClass = atd.getImplementationClass();
      runtimeArbitrary = true;
      attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.ATD);
    }
    else if (!op.isImplementationClassInherited()) {
      implementationClass = op.getImplementationClass();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.OPERATION);
    }
    else {
      implementationClass = ecd.getImplementationClass();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.ECD);
    }

    // The class paths of all three layers are kept separately, keyed by layer, rather than
    // combined; the configuration set contributes none.
    Map<ActivityModelEntityType, List<String>> separatedClassPaths = new HashMap<>();

    separatedClassPaths.put(ActivityModelEntityType.ECD, ecd.getClassPath());
    separatedClassPaths.put(ActivityModelEntityType.OPERATION, op.getClassPath());
    separatedClassPaths.put(ActivityModelEntityType.ATD, atd.getClassPath());

    ClassLoaderUsage classLoaderUsage;

    if (!atd.isClassLoaderUsageInherited()) {
      classLoaderUsage = atd.getClassLoaderUsage();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.ATD);
    }
    else if (!op.isClassLoaderUsageInherited()) {
      classLoaderUsage = op.getClassLoaderUsage();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.OPERATION);
    }
    else {
      classLoaderUsage = ecd.getClassLoaderUsage();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.ECD);
    }

    byte[] systemComponentSignature;

    if (!atd.isSystemComponentInherited()) {
      systemComponentSignature = atd.getSystemComponent();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.ATD);
    }
    else if (!op.isSystemComponentInherited()) {
      systemComponentSignature = op.getSystemComponent();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.OPERATION);
    }
    else {
      systemComponentSignature = ecd.getSystemComponent();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.ECD);
    }

    String guiContextID;

    if (!atd.isGUIContextIDInherited()) {
      guiContextID = atd.getGUIContextID();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.ATD);
    }
    else if (!op.isGUIContextIDInherited()) {
      guiContextID = op.getGUIContextID();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.OPERATION);
    }
    else {
      guiContextID = ecd.getGUIContextID();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.ECD);
    }

    // Execution control properties start at ecd and are replaced wholesale by op's if op does not
    // inherit; the template definition below can only narrow them.
    ExecutionControlProperties ecp = ecd.getExecutionControlProperties();
    attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.ECD);
    if (!op.areExecutionControlPropertiesInterhited()) {
      ecp = op.getExecutionControlProperties();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.OPERATION);
    }
    // Each resulting flag is the AND of the inherited flag and atd's flag, so atd can switch a
    // flag off but never on. E.g. inherited (true, false, true) and atd (false, true, true) give
    // (false, false, true), and unless runtimeArbitrary the reset widening is reported.
    if (!atd.areExecutionControlPropertiesInherited()) {
      boolean isSuspensible = ecp.isSuspensible();
      boolean isResettable = ecp.isResettable();
      boolean isClosable = ecp.isClosable();

      ExecutionControlProperties atdEcp = atd.getExecutionControlProperties();

      // Widening is reported but does not stop the build; the narrowing below still runs and keeps
      // the inherited false.
      if (!runtimeArbitrary) {
        if (!isSuspensible && atdEcp.isSuspensible()) {
          fail(Origin.ATD, "ActRep.ECPsNotWidenSusp");
        }

        if (!isResettable && atdEcp.isResettable()) {
          fail(Origin.ATD, "ActRep.ECPsNotWidenReset");
        }

        if (!isClosable && atdEcp.isClosable()) {
          fail(Origin.ATD, "ActRep.ECPsNotWidenClose");
        }
      }

      if (!atdEcp.isSuspensible()) {
        isSuspensible = false;
      }

      if (!atdEcp.isResettable()) {
        isResettable = false;
      }

      if (!atdEcp.isClosable()) {
        isClosable = false;
      }

      // The result is a new object built from the three ANDed flags, and its origin becomes ATD
      // even if no flag changed.
      ecp = new ExecutionControlProperties(isSuspensible, isResettable, isClosable);
      attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.ATD);
    }

    // View-only support starts from op; atd may only switch it off, and the origin changes to ATD
    // only when it does. If op says false and atd true, a failure is reported (unless
    // runtimeArbitrary) and the value stays false.
    boolean supportsViewOnly = op.supportsViewOnly();
    attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.OPERATION);
    if (!atd.isSupportsViewOnlyInherited()) {
      if (!runtimeArbitrary && !supportsViewOnly && atd.supportsViewOnly()) {
        fail(Origin.ATD, "ActRep.SupportNotActivatedForViewOnly");
      }
      if (!atd.supportsViewOnly()) {
        supportsViewOnly = false;
        attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.ATD);
      }
    }

    // Same rule as view-only support: op decides, atd may only switch test execution support off.
    boolean supportsTestExecution = op.supportsTestExecution();
    attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.OPERATION);
    if (!atd.isSupportsTestExecutionInherited()) {
      if (!runtimeArbitrary && !supportsTestExecution && atd.supportsTestExecution()) {
        fail(Origin.ATD, "ActRep.SupportNotActivatedForTestExecution");
      }
      if (!atd.supportsTestExecution()) {
        supportsTestExecution = false;
        attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.ATD);
      }
    }

    UUID iconID;

    if (!atd.isIconIDInherited()) {
      iconID = atd.getIconID();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.ATD);
    }
    else if (!op.isIconIDInherited()) {
      iconID = op.getIconID();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.OPERATION);
    }
    else {
      iconID = ecd.getIconID();
      attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.ECD);
    }

    String licenceInformation;

    // Precedence atd, op, ecd as for the other attributes, but the origin is not recorded.
    if (!atd.isLicenceInformationInherited()) {
      licenceInformation = atd.getLicenceInformation();
    }
    else if (!op.isLicenceInformationInherited()) {
      licenceInformation = op.getLicenceInformation();
    }
    else {
      licenceInformation = ecd.getLicenceInformation();
    }

    // Configuration descriptions are listed from least to most specific (ecd, op, then the set's
    // global, component-level and operation-level descriptions, then atd); the parallel origin
    // list labels each one for failure messages.
    List<StorageConfigurationDescription> desc = new ArrayList<>();
    List<Origin> descOrigins = new ArrayList<>();

    desc.add(ecd.getConfigurationDescription());
    descOrigins.add(Origin.ECD);

    desc.add(op.getConfigurationDescription());
    descOrigins.add(Origin.OP);

    if (cs != null) {
      desc.add(cs.getConfigurationDescription());
      descOrigins.add(Origin.CS);

      desc.add(cs.getConfigurationDescription(ecName));
      descOrigins.add(Origin.CS_ECD);

      desc.add(cs.getConfigurationDescription(ecName, opName));
      descOrigins.add(Origin.CS_OP);
    }

    desc.add(atd.getConfigurationDescription());
    descOrigins.add(Origin.ATD);

    // Override style: later layers may replace or remove entries, subject to the checks in
    // mergeConfigurationDescription.
    ConfigurationDescription configurationDescription = mergeConfigurationDescription(desc, descOrigins, null, false);

    // Configuration values start at op; ecd contributes none.
    List<StorageConfiguration> conf = new ArrayList<>();
    List<Origin> confOrigins = new ArrayList<>();

    conf.add(op.getConfiguration());
    confOrigins.add(Origin.OP);

    if (cs != null) {
      conf.add(cs.getConfiguration());
      confOrigins.add(Origin.CS);

      conf.add(cs.getConfiguration(ecName));
      confOrigins.add(Origin.CS_ECD);

      conf.add(cs.getConfiguration(ecName, opName));
      confOrigins.add(Origin.CS_OP);
    }

    conf.add(atd.getConfiguration());
    confOrigins.add(Origin.ATD);

    ActivityConfiguration configuration = mergeConfiguration(conf, confOrigins, null, false, false);

    // For the test configuration each layer adds its configuration followed by its test
    // configuration but only one origin, matching the i / 2 mapping in mergeConfiguration, which
    // requires exactly twice as many configurations as origins. E.g. without cs there are 4
    // configurations and 2 origins.
    List<StorageConfiguration> conf1 = new ArrayList<>();
    List<Origin> confOrigins1 = new ArrayList<>();

    conf1.add(op.getConfiguration());
    conf1.add(op.getTestConfiguration());
    confOrigins1.add(Origin.OP);

    if (cs != null) {
      conf1.add(cs.getConfiguration());
      conf1.add(cs.getTestConfiguration());
      confOrigins1.add(Origin.CS);

      conf1.add(cs.getConfiguration(ecName));
      conf1.add(cs.getTestConfiguration(ecName));
      confOrigins1.add(Origin.CS_ECD);

      conf1.add(cs.getConfiguration(ecName, opName));
      conf1.add(cs.getTestConfiguration(ecName, opName));
      confOrigins1.add(Origin.CS_OP);
    }

    conf1.add(atd.getConfiguration());
    conf1.add(atd.getTestConfiguration());
    confOrigins1.add(Origin.ATD);

    ActivityConfiguration testConfiguration = mergeConfiguration(conf1, confOrigins1, null, true, false);

    // The template definition may keep or raise the policy's ordinal but not lower it; e.g. op
    // ordinal 1 and atd ordinal 0 report PCPNotWiden and keep op's policy.
    ParameterChangePolicy pcp = op.getParameterChangePolicy();

    if (!atd.isParameterChangePolicyInherited()) {
      if (atd.getParameterChangePolicy().ordinal() >= pcp.ordinal()) {
        pcp = atd.getParameterChangePolicy();
      }
      else {
        fail(Origin.ATD, "ActRep.PCPNotWiden");
      }
    }

    // Parameters and parameter templates.

    Map<AccessType, Collection<ATParameter>> parameters = new HashMap<>();

    // For each access type, the parameters of op and atd are grouped by name and merged; a name
    // present only in atd is merged alone, with ATD_P as its only origin. Names come from a
    // HashSet, so the order of the result list is unspecified.
    for (AccessType accessType : AccessType.activityRelatedValues()) {

      List<ATParameter> result = new ArrayList<>();

      List<Map<String, StorageActivityModelParameter>> allParameters = new ArrayList<>();
      allParameters.add(op.getParameters(accessType));
      allParameters.add(atd.getParameters(accessType));

      List<Origin> allOrigins = Arrays.asList(Origin.OP_P, Origin.ATD_P);

      Set<String> paramNames = new HashSet<>();
      for (Map<String, StorageActivityModelParameter> params : allParameters) {
        paramNames.addAll(params.keySet());
      }

      List<StorageActivityModelParameter> paramsToMerge = new ArrayList<>();
      List<Origin> originsToMerge = new ArrayList<>();

      for (String paramName : paramNames) {
        // The lists are reused across names and cleared first so one parameter's occurrences never
        // leak into the next; a name mapped to null is still collected and mergeParameter treats
        // that null as a removal.
        paramsToMerge.clear();
        originsToMerge.clear();

        int length = allParameters.size();
        for (int i = 0; i < length; i++) {
          Map<String, StorageActivityModelParameter> params = allParameters.get(i);
          if (params.containsKey(paramName)) {
            paramsToMerge.add(params.get(paramName));
            originsToMerge.add(allOrigins.get(i));
          }
        }

        result.add(mergeParameter(paramsToMerge, originsToMerge));
      }

      parameters.put(accessType, result);
    }

    // Parameter templates are gathered from every layer, including ecd and the three configuration
    // set levels, in the same least-to-most-specific order as configuration descriptions.
    Collection<ATParameterTemplate> parameterTemplates = new ArrayList<>();

    List<Map<String, StorageParameterTemplate>> allTemplates = new ArrayList<>();
    List<Origin> allOrigins = new ArrayList<>();

    allTemplates.add(ecd.getParameterTemplates());
    allOrigins.add(Origin.ECD_PT);

    allTemplates.add(op.getParameterTemplates());
    allOrigins.add(Origin.OP_PT);

    if (cs != null) {
      allTemplates.add(cs.getParameterTemplates());
      allOrigins.add(Origin.CS_PT);

      allTemplates.add(cs.getParameterTemplates(ecName));
      allOrigins.add(Origin.CS_ECD_PT);

      allTemplates.add(cs.getParameterTemplates(ecName, opName));
      allOrigins.add(Origin.CS_OP_PT);
    }

    allTemplates.add(atd.getParameterTemplates());
    allOrigins.add(Origin.ATD_PT);

    Set<String> templateNames = new HashSet<>();
    for (Map<String, StorageParameterTemplate> templates : allTemplates) {
      templateNames.addAll(templates.keySet());
    }

    List<StorageParameterTemplate> templatesToMerge = new ArrayList<>();
    List<Origin> originsToMerge = new ArrayList<>();

    // Each template name is merged over the layers that mention it, preserving layer order so
    // mergeParameterTemplate's set-once rule sees the least specific layer first.
    for (String templateName : templateNames) {
      templatesToMerge.clear();
      originsToMerge.clear();

      int length = allTemplates.size();
      for (int i = 0; i < length; i++) {
        Map<String, StorageParameterTemplate> templates = allTemplates.get(i);
        if (templates.containsKey(templateName)) {
          templatesToMerge.add(templates.get(templateName));
          originsToMerge.add(allOrigins.get(i));
        }
      }

      parameterTemplates.add(mergeParameterTemplate(templatesToMerge, originsToMerge));
    }

    String staffAssignmentRule;

    // atd's own rule wins; otherwise with a configuration set the set's operation-level rule, then
    // its global rule, then op's rule is used, skipping null values; ecd is never asked.
    if (!atd.isStaffAssignmentRuleInherited()) {
      staffAssignmentRule = atd.getStaffAssignmentRule();
    }
    else if (cs != null) {
      staffAssignmentRule = cs.getStaffAssignmentRule(ecName, opName);

      if (staffAssignmentRule == null) {
        staffAssignmentRule = cs.getStaffAssignmentRule();
      }

      if (staffAssignmentRule == null) {
        staffAssignmentRule = op.getStaffAssignmentRule();
      }
    }
    else {
      staffAssignmentRule = op.getStaffAssignmentRule();
    }

    // Identifiers

    Map<UUID, Identifier> identifiers = new HashMap<>();

    // Each distinct identifier UUID of the merged parameters and templates, except the universal
    // identifier, is resolved once through the callback; template identifier IDs may be null and
    // are skipped.
    if (identifierCallback != null) {
      for (AccessType accessType : AccessType.activityRelatedValues()) {
        for (ATParameter param : parameters.get(accessType)) {
          UUID identifierID = param.getIdentifierID();
          if (!identifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
              && !identifiers.containsKey(identifierID)) {
            identifiers.put(identifierID, identifierCallback.getIdentifier(identifierID));
          }
        }
      }

      for (ATParameterTemplate param : parameterTemplates) {
        UUID identifierID = param.getIdentifierID();
        if (identifierID != null && !identifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
            && !identifiers.containsKey(identifierID)) {
          identifiers.put(identifierID, identifierCallback.getIdentifier(identifierID));
        }
      }
    }

    // Without a factory the build only validates; failures are read through checkAT or getReport.
    if (factory == null) {
      return null;
    }
    // The READ and WRITE parameter lists are picked from the per-access-type map, and the template
    // definition itself and its user attributes are passed along as well.
    return factory.createActivityTemplate(id, ecName, opName, csName, name, description, developerDescription, state,
        implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID, ecp,
        supportsViewOnly, supportsTestExecution, iconID, attributeOrigins, licenceInformation, configurationDescription,
        configuration, testConfiguration, pcp, parameters.get(AccessType.READ), parameters.get(AccessType.WRITE),
        parameterTemplates, staffAssignmentRule, identifiers.values(), this.atd, this.atd.getUserAttributes());
  }

  /**
   * Runs a full build and discards the template, returning the report buildAT used: the caller's
   * report, or a fresh one when checkReport is null.
   */
  public CheckReport checkAT(StorageExecutableComponentDescription ecd, StorageOperation op,
      StorageConfigurationSet cs, StorageActivityTemplateDefinition atd, CheckReport checkReport) {
    buildAT(ecd, op, cs, atd, checkReport);
    return this.checkReport;
  }

  /**
   * Report of the latest buildAT or checkAT call; null before the first call.
   */
  public CheckReport getReport() {
    return checkReport;
  }

  /**
   * Any state other than IN_DEVELOPMENT or OUTDATED, null included, counts as IN_PRODUCTION.
   */
  private State combineState(State state1, State state2) {
    State result;
    if (state1 == State.IN_DEVELOPMENT || state2 == State.IN_DEVELOPMENT) {
      result = State.IN_DEVELOPMENT;
    }
    else if (state1 == State.OUTDATED || state2 == State.OUTDATED) {
      result = State.OUTDATED;
    }
    else {
      result = State.IN_PRODUCTION;
    }

    return result;
  }

  /**
   * Walks a parameter's occurrences from least to most specific layer. The first non-null
   * occurrence must define every attribute; later ones may override description, developer
   * description and default value, and may make an optional parameter mandatory, while data type,
   * identifier, virtual and failure must stay the same.
   */
  private ATParameter mergeParameter(List<StorageActivityModelParameter> parameters, List<Origin> origins) {
    boolean isFirstParam = true;
    String name = parameters.get(0).getName();
    String description = null;
    String developerDescription = null;
    AdeptDataType dataType = null;
    String udtName = null;
    UUID identifierID = null;
    boolean isOptional = false;
    boolean isVirtual = false;
    boolean isFailure = false;
    String defaultValue = null;
    List<StorageConfigurationDescription> descToMerge = new ArrayList<>();
    List<StorageConfiguration> confToMerge = new ArrayList<>();

    for (int i = 0, count = parameters.size(); i < count; i++) {
      StorageActivityModelParameter param = parameters.get(i);
      Origin paramOrigin = origins.get(i);
      // A null occurrence removes the parameter: this is always reported when nothing is currently
      // defined, and otherwise only when the parameter is mandatory.
      if (param == null) {
        if (isFirstParam) {
          fail(paramOrigin, name, "ActRep.ParamCannotRemoved");
        }
        else {
          if (!isOptional) {
            fail(paramOrigin, name, "ActRep.MandatoryParamCannotRemoved");
          }
        }
        // Resets so that a following occurrence must define the parameter completely again.
        isFirstParam = true;
      }
      else if (isFirstParam) {
        description = param.getDescription();
        if (param.isDescriptionInherited()) {
          fail(paramOrigin, name, "ActRep.MissingAttributeDesc");
        }
        developerDescription = param.getDeveloperDescription();
        if (param.isDeveloperDescriptionInherited()) {
          fail(paramOrigin, name, "ActRep.MissingAttributeDevDesc");
        }
        dataType = param.getDataType();
        udtName = param.getUDTName();
        if (param.isDataTypeInherited()) {
          fail(paramOrigin, name, "ActRep.MissingAttributeDT");
        }
        identifierID = param.getIdentifierID();
        if (param.isIdentifierIDInherited()) {
          fail(paramOrigin, name, "ActRep.MissingAttributeID");
        }
        isOptional = param.isOptional();
        if (param.isOptionalInherited()) {
          fail(paramOrigin, name, "ActRep.MissingAttributeOpt");
        }
        isVirtual = param.isVirtual();
        if (param.isVirtualInherited()) {
          fail(paramOrigin, name, "ActRep.MissingAttributeVirt");
        }
        isFailure = param.isFailure();
        if (param.isFailureInherited()) {
          fail(paramOrigin, name, "ActRep.MissingAttributeFail");
        }
        defaultValue = param.getDefaultValue();

        // Clearing discards configuration collected for a definition that an earlier null removed.
        descToMerge.clear();
        descToMerge.add(param.getConfigurationDescription());

        confToMerge.clear();
        confToMerge.add(param.getConfiguration());

        isFirstParam = false;
      }
      else {
        if (!param.isDescriptionInherited()) {
          description = param.getDescription();
        }
        if (!param.isDeveloperDescriptionInherited()) {
          developerDescription = param.getDeveloperDescription();
        }
        // Reported only when the data type differs while the UDT name is equal; the merged data
        // type and UDT name always stay those of the defining occurrence.
        if (!param.isDataTypeInherited() && dataType != param.getDataType() && equals(udtName, param.getUDTName())) {
          fail(paramOrigin, name, "ActRep.ArgNotOverridenDT");
        }
        if (!param.isIdentifierIDInherited() && !param.getIdentifierID().equals(identifierID)) {
          fail(paramOrigin, name, "ActRep.ArgNotOverridenID");
        }
        // Mandatory may not become optional, but optional may become mandatory; e.g. op optional
        // and atd mandatory give a mandatory parameter.
        if (!param.isOptionalInherited()) {
          if (param.isOptional() && !isOptional) {
            fail(paramOrigin, name, "ActRep.MandatoryParamCannotOverridden");
          }
          else {
            isOptional = param.isOptional();
          }
        }
        if (!param.isVirtualInherited() && isVirtual != param.isVirtual()) {
          fail(paramOrigin, name, "ActRep.ArgNotOverridenVirt");
        }
        if (!param.isFailureInherited() && isFailure != param.isFailure()) {
          fail(paramOrigin, name, "ActRep.ArgNotOverridenFail");
        }
        if (!param.isDefaultValueInherited()) {
          defaultValue = param.getDefaultValue();
        }

        descToMerge.add(param.getConfigurationDescription());
        confToMerge.add(param.getConfiguration());
      }
    }

    // The parameter's own configuration descriptions and configurations are merged in override
    // style, with its name used as the failure label.
    ConfigurationDescription configurationDescription = mergeConfigurationDescription(descToMerge, origins, name, false);
    ActivityConfiguration configuration = mergeConfiguration(confToMerge, origins, name, false, false);
    if (factory == null) {
      return null;
    }
    return factory.createATParameter(name, description, developerDescription, dataType, udtName, identifierID,
        isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, null, null);
  }

  /**
   * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
   */
  private boolean equals(Object obj1, Object obj2) {
    if (obj1 == null) {
      return obj2 == null;
    }
    return obj1.equals(obj2);
  }

  /**
   * Merges a template's occurrences in set-once style: each attribute may be set by one layer
   * only, and a second non-inherited setting is reported while the first value is kept. A null in
   * a non-inherited attribute counts as not set, so a later layer may still set it.
   */
  private ATParameterTemplate mergeParameterTemplate(List<StorageParameterTemplate> parameterTemplates,
      List<Origin> origins) {

    String templateName = parameterTemplates.get(0).getTemplateName();

    String templateDescription = null;
    AccessType accessType = null;
    String name = null;
    String description = null;
    AdeptDataType dataType = null;
    String udtName = null;
    UUID identifierID = null;
    // Wrapper types let null mean not set yet; attributes no layer sets reach the factory as null.
    Boolean isOptional = null;
    Boolean isVirtual = null;
    Boolean isFailure = null;
    String defaultValue = null;
    List<StorageConfigurationDescription> descToMerge = new ArrayList<>();
    List<StorageConfiguration> confToMerge = new ArrayList<>();

    for (int i = 0, count = parameterTemplates.size(); i < count; i++) {
      StorageParameterTemplate tpl = parameterTemplates.get(i);
      Origin tplOrigin = origins.get(i);

      // A null occurrence discards everything gathered so far, so the following layers start the
      // template afresh.
      if (null == tpl) {
        templateDescription = null;
        accessType = null;
        name = null;
        description = null;
        dataType = null;
        udtName = null;
        identifierID = null;
        isOptional = null;
        isVirtual = null;
        isFailure = null;
        defaultValue = null;
        descToMerge.clear();
        confToMerge.clear();

        continue;
      }

      if (!tpl.isTemplateDescriptionInherited()) {
        if (templateDescription == null) {
          templateDescription = tpl.getTemplateDescription();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenTempDesc");
        }
      }
      if (!tpl.isAccessTypeInherited()) {
        if (accessType == null) {
          accessType = tpl.getAccessType();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenAccType");
        }
      }
      if (!tpl.isNameInherited()) {
        if (name == null) {
          name = tpl.getName();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenName");
        }
      }
      if (!tpl.isDescriptionInherited()) {
        if (description == null) {
          description = tpl.getDescription();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenDesc");
        }
      }
      if (!tpl.isDataTypeInherited()) {
        if (dataType == null) {
          dataType = tpl.getDataType();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenDT");
        }
      }
      if (!tpl.isUDTNameInherited()) {
        if (udtName == null) {
          udtName = tpl.getUDTName();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenUDT");
        }
      }
      if (!tpl.isIdentifierIDInherited()) {
        if (identifierID == null) {
          identifierID = tpl.getIdentifierID();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenID");
        }
      }
      if (!tpl.isOptionalInherited()) {
        if (isOptional == null) {
          isOptional = tpl.isOptional();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenOpt");
        }
      }
      if (!tpl.isVirtualInherited()) {
        if (isVirtual == null) {
          isVirtual = tpl.isVirtual();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenVirt");
        }
      }
      if (!tpl.isFailureInherited()) {
        if (isFailure == null) {
          isFailure = tpl.isFailure();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenFail");
        }
      }
      if (!tpl.isDefaultValueInherited()) {
        if (defaultValue == null) {
          defaultValue = tpl.getDefaultValue();
        }
        else {
          fail(tplOrigin, templateName, "ActRep.SetAttributesCannotOverriddenDef");
        }
      }

      descToMerge.add(tpl.getConfigurationDescription());
      confToMerge.add(tpl.getConfiguration());
    }

    // Unlike the other attributes, the template description is never passed to the factory as
    // null.
    if (templateDescription == null) {
      templateDescription = "";
    }

    // Both the template's configuration description and configuration use set-once style, so any
    // entry repeated by a later layer is reported.
    ConfigurationDescription configurationDescription = mergeConfigurationDescription(descToMerge, origins, templateName, true);

    ActivityConfiguration configuration = mergeConfiguration(confToMerge, origins, templateName, false, true);
    if (factory == null) {
      return null;
    }
    return factory.createATParameterTemplate(templateName, templateDescription, accessType, name, description, dataType,
        udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration,
        null, null);
  }

  /**
   * Merges entries by key from least to most specific. A key's first non-null entry defines it,
   * and a null entry for an unknown key is ignored. In override style a later null removes the
   * entry (reported if mandatory, removed anyway), a changed data type or a mandatory-to-optional
   * change is reported and the old entry kept, and anything else replaces it. In set-once style
   * every repeat is reported and the first entry kept.
   */
  private ConfigurationDescription mergeConfigurationDescription(List<StorageConfigurationDescription> configurationDescriptions,
      List<Origin> origins, String hmm, boolean setOnceStyle) {

    Map<String, ConfigurationEntry> mergedEntries = new HashMap<>();

    int count = configurationDescriptions.size();

    for (int i = 0; i < count; i++) {
      StorageConfigurationDescription desc = configurationDescriptions.get(i);
      Origin descOrigin = origins.get(i);
      Map<String, ConfigurationEntry> entries = desc.getEntries();
      for (Map.Entry<String, ConfigurationEntry> entry : entries.entrySet()) {
        ConfigurationEntry conf = entry.getValue();
        if (!mergedEntries.containsKey(entry.getKey())) {
          if (conf != null) {
            mergedEntries.put(entry.getKey(), conf);
          }
        }
        else {
          if (setOnceStyle) {
            fail(descOrigin, hmm, confDescLoc, "ActRep.ConfigurationEntriesCannotOverridden",
                NonLocalisedString.nonLoc(entry.getKey()));
          }
          else {
            ConfigurationEntry oldEntry = mergedEntries.get(entry.getKey());
            if (conf == null) {
              if (!oldEntry.isOptional()) {
                // E.g. ecd defines mandatory "x" and atd maps "x" to null:
                // MandatoryConfigEntriesCannotRemoved is reported and "x" is still dropped.
                fail(descOrigin, hmm, confDescLoc, "ActRep.MandatoryConfigEntriesCannotRemoved",
                    NonLocalisedString.nonLoc(entry.getKey()));
              }
              mergedEntries.remove(entry.getKey());
            }
            else if (conf.getDataType() != oldEntry.getDataType()) {
              fail(descOrigin, hmm, confDescLoc, "ActRep.DataTypeCannotOverridden",
                  NonLocalisedString.nonLoc(entry.getKey()));
            }
            else if (conf.isOptional() && !oldEntry.isOptional()) {
              fail(descOrigin, hmm, confDescLoc, "ActRep.MandatoryConfigEntriesCannotRemovedToOpt",
                  NonLocalisedString.nonLoc(entry.getKey()));
            }
            else {
              mergedEntries.put(entry.getKey(), conf);
            }
          }
        }
      }
    }

    if (factory == null) {
      return null;
    }
    return factory.createConfigurationDescription(mergedEntries);
  }

  /**
   * Each entry takes its value from one of three sources: a literal value, an input parameter or a
   * process configuration. A later layer replaces the earlier source of an entry completely unless
   * an earlier non-test configuration fixed it. Fixed names accumulate across layers in
   * mergedFixed and are passed to the factory.
   */
  private ActivityConfiguration mergeConfiguration(List<StorageConfiguration> configurations, List<Origin> origins,
      String hmm, boolean mergeTestConfigurations, boolean setOnceStyle) {

    // In test mode configurations come in configuration/test pairs, so any other count would
    // misalign the origin lookup.
    if (mergeTestConfigurations && origins.size() * 2 != configurations.size()) {
      throw new IllegalArgumentException();
    }

    Map<String, String> mergedValues = new HashMap<>();
    Map<String, String> mergedFromParam = new HashMap<>();
    Map<String, String> mergedFromConfig = new HashMap<>();
    Set<String> mergedFixed = new HashSet<>();
    Set<String> mergedEntryNames = new HashSet<>();

    int count = configurations.size();

    for (int i = 0; i < count; i++) {
      StorageConfiguration conf = configurations.get(i);
      // when merging test configurations, each origin has a configuration followed by its test configuration
      Origin confOrigin = origins.get(mergeTestConfigurations ? i / 2 : i);

      // Odd indices hold the test configurations in test mode; they use the test label and fix
      // nothing.
      boolean isTestConf = mergeTestConfigurations && i % 2 == 1;

      Map<Locale, String> postFixLoc = isTestConf ? testConfLoc : confLoc;

      Map<String, String> values = conf.getValues();
      Map<String, String> fromParam;
      Map<String, String> fromConfig;

      if (conf instanceof StorageActivityConfiguration) {
        StorageActivityConfiguration aConf = (StorageActivityConfiguration) conf;
        fromParam = aConf.getFromInputParameters();
        fromConfig = aConf.getFromProcessConfigurations();
      }
      else {
        fromParam = Collections.emptyMap();
        fromConfig = Collections.emptyMap();
      }
      Set<String> fixed;
      if (!isTestConf) {
        // only non-test configurations fix entries for their children
        fixed = conf.getFixedForChildren();
      }
      else {
        fixed = Collections.emptySet();
      }

      Set<String> entryNames = new HashSet<>();
      entryNames.addAll(values.keySet());
      entryNames.addAll(fromParam.keySet());
      entryNames.addAll(fromConfig.keySet());

      for (String entryName : entryNames) {
        // In set-once style a repeated name is reported but, unless fixed, still replaces the
        // earlier value.
        if (mergedEntryNames.contains(entryName) && setOnceStyle) {
          fail(confOrigin, hmm, postFixLoc, "ActRep.ConfigurationEntriesCannotOverridden", NonLocalisedString.nonLoc(entryName));
        }

        // An entry should come from exactly one source; if more than one is given this is
        // reported, and the literal value beats the input parameter, which beats the process
        // configuration.
        int occurrences = 0;
        if (values.containsKey(entryName)) {
          occurrences++;
        }
        if (fromParam.containsKey(entryName)) {
          occurrences++;
        }
        if (fromConfig.containsKey(entryName)) {
          occurrences++;
        }

        if (occurrences > 1) {
          fail(confOrigin, hmm, postFixLoc, "ActRep.MoreThanOneSource", NonLocalisedString.nonLoc(entryName));
        }

        // Fixed entries cannot be replaced by later configurations but can be by test
        // configurations; e.g. op fixes "x", then an atd configuration setting "x" is reported and
        // op's value kept, while atd's test configuration setting "x" replaces it.
        if (!isTestConf && mergedFixed.contains(entryName)) {
          fail(confOrigin, hmm, postFixLoc, "ActRep.EntryCannotOverridden", NonLocalisedString.nonLoc(entryName));
        }
        else {
          // The entry is removed from all three maps first so it ends up in at most one; a null
          // value leaves it removed entirely.
          mergedValues.remove(entryName);
          mergedFromParam.remove(entryName);
          mergedFromConfig.remove(entryName);

          String value;

          if (values.containsKey(entryName)) {
            value = values.get(entryName);
            if (value != null) {
              mergedValues.put(entryName, value);
            }
          }
          else if (fromParam.containsKey(entryName)) {
            value = fromParam.get(entryName);
            if (value != null) {
              mergedFromParam.put(entryName, value);
            }
          }
          else {
            value = fromConfig.get(entryName);
            if (value != null) {
              mergedFromConfig.put(entryName, value);
            }
          }
        }
      }

      // Names are added only after this layer is processed, so the set-once check compares against
      // earlier layers only, while the fixed check below accepts names from this layer too.
      mergedEntryNames.addAll(entryNames);

      Iterator<String> it = fixed.iterator();
      while (it.hasNext()) {
        String entryNameFixed = it.next();
        // A layer may fix only an entry that it or an earlier layer defined; e.g. op fixing an
        // undefined "y" reports EntryIsFixed and "y" is not fixed.
        if (!mergedEntryNames.contains(entryNameFixed)) {
          fail(confOrigin, hmm, postFixLoc, "ActRep.EntryIsFixed", NonLocalisedString.nonLoc(entryNameFixed));
          it.remove();
        }
      }

      mergedFixed.addAll(fixed);
    }

    if (factory == null) {
      return null;
    }
    return factory.createActivityConfiguration(mergedValues, mergedFromParam, mergedFromConfig, mergedFixed);
  }

  /**
   * Shorthands for failures without a name label and without a postfix.
   */
  private void fail(Origin origin, String msgKey) {
    fail(origin, null, msgKey);
  }

  private void fail(Origin origin, String hmm, String msgKey) {
    fail(origin, hmm, null, msgKey);
  }

  /**
   * For each locale, builds "origin prefix + space + message" and adds it as a FAILURE entry; it
   * never throws, so the build continues after every violation. A LocalisedCheckReport receives
   * all locales with the Locale.ROOT text as main message, while other reports get only the first
   * locale's text.
   */
  private void fail(Origin origin, String hmm, Map<Locale, String> originPostfix, String msgKey, LocalisedString... args) {
    Map<Locale, String> locMsgs = new HashMap<>(locales.size());
    Map<Locale, String> origins = getOriginText(origin, hmm, originPostfix);
    for (Locale locale : locales) {
      StringBuilder sb = new StringBuilder();
      String locMsg = LocalisedCheckReport.getLocalisedMessage(msgKey, locale, GlobalMessagesLoader.getProvider(),
          checkReport, args);
      sb.append(LocaleTools.getLocalisedString(locale, origins)).append(' ').append(locMsg);
      locMsgs.put(locale, sb.toString());
    }

    if (checkReport instanceof LocalisedCheckReport) {
      LocalisedCheckReport lcr = (LocalisedCheckReport) checkReport;
      lcr.addReportEntry(null, CheckReport.ResultType.FAILURE, locMsgs.get(Locale.ROOT), locMsgs);
    }
    else {
      checkReport.addReportEntry(null, CheckReport.ResultType.FAILURE, locMsgs.get(locales.get(0)));
    }
  }

  /**
   * Builds a path of labelled names separated by " > ", optionally ending with the postfix and ":
   * ". E.g. ATD_P for parameter "amount" gives ecd label 'E' > op label 'O' > atd label 'T' >
   * parameter label 'amount'. Every origin that sets op, atd, p or pt also sets ecd or cs, so the
   * text never starts with the separator.
   */
  private Map<Locale, String> getOriginText(Origin origin, String hmm, Map<Locale, String> postfix) {
    Map<Locale, String> ret = new HashMap<>(locales.size());
    for (Locale locale : locales) {
      StringBuilder sb = new StringBuilder();
      if (origin.cs()) {
        sb.append(csLoc.get(locale)).append(" '").append(cs.getName()).append("'");
      }
      if (origin.ecd()) {
        if (sb.length() > 0) {
          sb.append(" > ");
        }
        sb.append(ecdLoc.get(locale)).append(" '").append(ecd.getName()).append("'");
      }
      if (origin.op()) {
        sb.append(" > ").append(opLoc.get(locale)).append(" '").append(op.getName()).append("'");
      }
      if (origin.atd()) {
        sb.append(" > ").append(atdLoc.get(locale)).append(" '").append(atd.getName()).append("'");
      }
      if (origin.p()) {
        sb.append(" > ").append(pLoc.get(locale)).append(" '").append(hmm).append("'");
      }
      if (origin.pt()) {
        sb.append(" > ").append(ptLoc.get(locale)).append(" '").append(hmm).append("'");
      }
      if (null != postfix && 0 < postfix.size()) {
        sb.append(" > ").append(LocaleTools.getLocalisedString(locale, postfix)).append(": ");
      }
      ret.put(locale, sb.toString());
    }
    return ret;
  }

  /**
   * Each constant's flags, in constructor order ecd, op, cs, atd, p, pt, select which segments
   * getOriginText prints: _PT marks a parameter template, _P a parameter, and the CS_ constants
   * combine the configuration set with the component or operation level.
   */
  private enum Origin {

    //@formatter:off
    ECD(true, false, false, false, false, false),
    ECD_PT(true, false, false, false, false, true),
    OP(true, true, false, false, false, false),
    OP_PT(true, true, false, false, false, true),
    OP_P(true, true, false, false, true, false),
    CS(false, false, true, false, false, false),
    CS_PT(false, false, true, false, false, true),
    CS_ECD(true, false, true, false, false, false),
    CS_ECD_PT(true, false, true, false, false, true),
    CS_OP(true, true, true, false, false, false),
    CS_OP_PT(true, true, true, false, false, true),
    ATD(true, true, false, true, false, false),
    ATD_PT(true, true, false, true, false, true),
    ATD_P(true, true, false, true, true, false);
    //@formatter:on

    private boolean ecd;
    private boolean op;
    private boolean cs;
    private boolean atd;
    private boolean p;
    private boolean pt;

    private Origin(boolean ecd, boolean op, boolean cs, boolean atd, boolean p, boolean pt) {
      this.ecd = ecd;
      this.op = op;
      this.cs = cs;
      this.atd = atd;
      this.p = p;
      this.pt = pt;
    }

    public boolean ecd() {
      return ecd;
    }

    public boolean op() {
      return op;
    }

    public boolean cs() {
      return cs;
    }

    public boolean atd() {
      return atd;
    }

    public boolean p() {
      return p;
    }

    public boolean pt() {
      return pt;
    }
  }
}
