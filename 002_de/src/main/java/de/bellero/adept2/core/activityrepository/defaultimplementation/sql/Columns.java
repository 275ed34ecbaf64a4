/*
 * Keeps the SQL column names of the storage tables in one package-private holder class per record
 * kind, so code in this package spells each name from a single place when building queries and
 * reading result sets. Every member is a compile-time String constant, including the names built
 * by concatenation. Java therefore copies the values into each class that uses them, and renaming
 * a column means recompiling those classes. Many names, such as name, description and
 * configuration, repeat across tables, but each table class declares its own copy.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

/**
 * Contains all the column names of storage tables in a usable form.
 */
final class Columns {
  /**
   * REVISION here is revisionNo, while CommonColumn.REVISION is revision. The two name different
   * columns and must not be swapped.
   */
  static final class RevisionColumn {

    static final String REVISION = "revisionNo";

    /**
     * The trailing underscore is part of the stored name, as with comment_ below, so queries must
     * spell it exactly.
     */
    static final String TIMESTAMP = "timestamp_";

    static final String AGENT_ID = "agentID";

    static final String AGENT_USERNAME = "agentUserName";

    static final String AGENT_ORGPOS_ID = "agentOrgposID";

    static final String AGENT_ORGPOS_NAME = "agentOrgposName";

    static final String COMMENT = "comment_";

    private RevisionColumn() {
    };
  }

  /**
   * A branch has two agent groups, creation and modification, each with an ID, user name, org
   * position ID and org position name, plus its own time column. BRANCH is branchNo, which is
   * distinct from CommonColumn.BRANCH.
   */
  static final class BranchColumn {

    static final String BRANCH = "branchNo";

    static final String BASE_REVISION = "baseRevision";

    static final String CREATION_TIME = "creationTime";

    static final String CREATION_AGENT_ID = "creationAgentID";

    static final String CREATION_AGENT_USERNAME = "creationAgentUserName";

    static final String CREATION_AGENT_ORGPOS_ID = "creationAgentOrgposID";

    static final String CREATION_AGENT_ORGPOS_NAME = "creationAgentOrgposName";

    static final String MODIFICATION_TIME = "modificationTime";

    static final String MODIFICATION_AGENT_ID = "modificationAgentID";

    static final String MODIFICATION_AGENT_USERNAME = "modificationAgentUserName";

    static final String MODIFICATION_AGENT_ORGPOS_ID = "modificationAgentOrgposID";

    static final String MODIFICATION_AGENT_ORGPOS_NAME = "modificationAgentOrgposName";

    static final String COMMENT = "comment_";

    private BranchColumn() {
    };
  }

  static final class IdentifierColumn {

    /**
     * This prefix feeds both names below, so id yields id_hi and id_lo. Changing it renames both
     * columns at once.
     */
    static final String ID_PREFIX = "id";

    static final String ID_HI = ID_PREFIX + "_hi";

    static final String ID_LO = ID_PREFIX + "_lo";

    static final String NAME = "name";

    static final String DESCRIPTION = "description";

    private IdentifierColumn() {
    };
  }

  /**
   * ECDColumn has no id pair of its own, but its icon reference is split the same way: the prefix
   * iconID gives iconID_hi and iconID_lo.
   */
  static final class ECDColumn {

    static final String NAME = "name";

    static final String DEVELOPER_DESCRIPTION = "devDescription";

    static final String IMPLEMENTATION_CLASS = "implementationClass";

    static final String CLASS_PATH = "classPath";

    static final String CLASS_LOADER_USAGE = "classLoaderUsage";

    static final String SYSTEM_COMPONENT_SIGNATURE = "sysCompSignature";

    static final String GUI_CONTEXT_ID = "guiContextID";

    static final String EXECUTION_CONTROL_PROPERTIES = "executionControlProperties";

    static final String ICON_ID_PREFIX = "iconID";

    static final String ICON_ID_HI = ICON_ID_PREFIX + "_hi";

    static final String ICON_ID_LO = ICON_ID_PREFIX + "_lo";

    static final String LICENCE_INFORMATION = "licence";

    static final String CONFIGURATION_DESCRIPTION = "configurationDescription";

    private ECDColumn() {
    };
  }

  /**
   * Repeats the ECD columns and adds ecName, description, supportsViewOnly, supportsTestExecution,
   * configuration, testConfiguration, parameterChangePolicy and staffAssignmentRule.
   */
  static final class OpColumn {

    static final String EC_NAME = "ecName";

    static final String NAME = "name";

    static final String DESCRIPTION = "description";

    static final String DEVELOPER_DESCRIPTION = "devDescription";

    static final String IMPLEMENTATION_CLASS = "implementationClass";

    static final String CLASS_PATH = "classPath";

    static final String CLASS_LOADER_USAGE = "classLoaderUsage";

    static final String SYSTEM_COMPONENT_SIGNATURE = "sysCompSignature";

    static final String GUI_CONTEXT_ID = "guiContextID";

    static final String EXECUTION_CONTROL_PROPERTIES = "executionControlProperties";

    static final String SUPPORTS_VIEW_ONLY = "supportsViewOnly";

    static final String SUPPORTS_TEST_EXECUTION = "supportsTestExecution";

    static final String ICON_ID_PREFIX = "iconID";

    static final String ICON_ID_HI = ICON_ID_PREFIX + "_hi";

    static final String ICON_ID_LO = ICON_ID_PREFIX + "_lo";

    static final String LICENCE_INFORMATION = "licence";

    static final String CONFIGURATION_DESCRIPTION = "configurationDescription";

    static final String CONFIGURATION = "configuration";

    static final String TEST_CONFIGURATION = "testConfiguration";

    static final String PARAMETER_CHANGE_POLICY = "parameterChangePolicy";

    static final String STAFF_ASSIGNMENT_RULE = "staffAssignmentRule";

    private OpColumn() {
    };
  }

  static final class CSColumn {

    static final String NAME = "name";

    static final String DEVELOPER_DESCRIPTION = "devDescription";

    private CSColumn() {
    };
  }

  /**
   * An entry row carries csID together with ecName and opName, plus four configuration and staff
   * columns that also appear on operations.
   */
  static final class CS_EntryColumn {

    static final String _CS_ID = "csID";

    static final String EC_NAME = "ecName";

    static final String OPERATION_NAME = "opName";

    static final String CONFIGURATION_DESCRIPTION = "configurationDescription";

    static final String CONFIGURATION = "configuration";

    static final String TEST_CONFIGURATION = "testConfiguration";

    static final String STAFF_ASSIGNMENT_RULE = "staffAssignmentRule";

    private CS_EntryColumn() {
    };
  }

  /**
   * Contains every OpColumn constant with the same value, plus opName, configurationSetName and
   * its own id_hi and id_lo pair.
   */
  static final class ATDColumn {

    static final String EC_NAME = "ecName";

    static final String OPERATION_NAME = "opName";

    static final String CS_NAME = "configurationSetName";

    static final String ID_PREFIX = "id";

    static final String ID_HI = ID_PREFIX + "_hi";

    static final String ID_LO = ID_PREFIX + "_lo";

    static final String NAME = "name";

    static final String DESCRIPTION = "description";

    static final String DEVELOPER_DESCRIPTION = "devDescription";

    static final String IMPLEMENTATION_CLASS = "implementationClass";

    static final String CLASS_PATH = "classPath";

    static final String CLASS_LOADER_USAGE = "classLoaderUsage";

    static final String SYSTEM_COMPONENT_SIGNATURE = "sysCompSignature";

    static final String GUI_CONTEXT_ID = "guiContextID";

    static final String EXECUTION_CONTROL_PROPERTIES = "executionControlProperties";

    static final String SUPPORTS_VIEW_ONLY = "supportsViewOnly";

    static final String SUPPORTS_TEST_EXECUTION = "supportsTestExecution";

    static final String ICON_ID_PREFIX = "iconID";

    static final String ICON_ID_HI = ICON_ID_PREFIX + "_hi";

    static final String ICON_ID_LO = ICON_ID_PREFIX + "_lo";

    static final String LICENCE_INFORMATION = "licence";

    static final String CONFIGURATION_DESCRIPTION = "configurationDescription";

    static final String CONFIGURATION = "configuration";

    static final String TEST_CONFIGURATION = "testConfiguration";

    static final String PARAMETER_CHANGE_POLICY = "parameterChangePolicy";

    static final String STAFF_ASSIGNMENT_RULE = "staffAssignmentRule";

    private ATDColumn() {
    };
  }

  /**
   * A parameter row has both an opID and an atdID column. Its identifier reference is split like
   * the id pairs, giving identifierID_hi and identifierID_lo.
   */
  static final class ParameterColumn {

    static final String _OP_ID = "opID";

    static final String _ATD_ID = "atdID";

    static final String ACCESS_TYPE = "accessType";

    static final String NAME = "name";

    static final String REMOVED = "removed";

    static final String DESCRIPTION = "description";

    static final String DEVELOPER_DESCRIPTION = "devDescription";

    static final String DATA_TYPE = "dataType";

    static final String UDT_NAME = "udtName";

    static final String IDENTIFIER_ID_PREFIX = "identifierID";

    static final String IDENTIFIER_ID_HI = IDENTIFIER_ID_PREFIX + "_hi";

    static final String IDENTIFIER_ID_LO = IDENTIFIER_ID_PREFIX + "_lo";

    static final String IS_OPTIONAL = "isOptional";

    static final String IS_VIRTUAL = "isVirtual";

    static final String IS_FAILURE = "isFailure";

    static final String DEFAULT_VALUE = "defaultValue";

    static final String CONFIGURATION_DESCRIPTION = "configurationDescription";

    static final String CONFIGURATION = "configuration";

    private ParameterColumn() {
    };
  }

  /**
   * The first six constants are link columns: ecdID, opID, csID, csECName, csOpName and atdID. The
   * key arrays at the end group them.
   */
  static final class ParameterTemplateColumn {

    static final String _ECD_ID = "ecdID";

    static final String _OP_ID = "opID";

    static final String _CS_ID = "csID";

    static final String _CS_ECNAME = "csECName";

    static final String _CS_OPNAME = "csOpName";

    static final String _ATD_ID = "atdID";

    static final String TEMPLATE_NAME = "templateName";

    static final String REMOVED = "removed";

    static final String TEMPLATE_DESCRIPTION = "templateDescription";

    static final String ACCESS_TYPE = "accessType";

    static final String NAME = "name";

    static final String DESCRIPTION = "description";

    static final String DATA_TYPE = "dataType";

    static final String UDT_NAME = "udtName";

    static final String IDENTIFIER_ID_PREFIX = "identifierID";

    static final String IDENTIFIER_ID_HI = IDENTIFIER_ID_PREFIX + "_hi";

    static final String IDENTIFIER_ID_LO = IDENTIFIER_ID_PREFIX + "_lo";

    static final String IS_OPTIONAL = "isOptional";

    static final String IS_VIRTUAL = "isVirtual";

    static final String IS_FAILURE = "isFailure";

    static final String DEFAULT_VALUE = "defaultValue";

    static final String CONFIGURATION_DESCRIPTION = "configurationDescription";

    static final String CONFIGURATION = "configuration";

    /**
     * Each single-element array wraps one link column, so these four name groups of size one.
     */
    static final String[] _ECD_REF_KEYS = {_ECD_ID};

    static final String[] _OP_REF_KEYS = {_OP_ID};

    static final String[] _CS_REF_KEYS = {_CS_ID};

    /**
     * For each CS level, the REF and NULL arrays together cover all three cs columns. At the CS
     * level, {csID} pairs with {csECName, csOpName}. At the CS_ECD level, {csID, csECName} pairs
     * with {csOpName}.
     */
    static final String[] _CS_NULL_KEYS = {_CS_ECNAME, _CS_OPNAME};

    static final String[] _CS_ECD_REF_KEYS = {_CS_ID, _CS_ECNAME};

    static final String[] _CS_ECD_NULL_KEYS = {_CS_OPNAME};

    /**
     * At the deepest level all three cs columns are reference keys, and there is no matching NULL
     * array.
     */
    static final String[] _CS_ECD_OP_REF_KEYS = {_CS_ID, _CS_ECNAME, _CS_OPNAME};

    static final String[] _ATD_REF_KEYS = {_ATD_ID};

    private ParameterTemplateColumn() {
    };
  }

  /**
   * Resource rows hold the id pair, name, description and data. IconColumn has the same columns
   * except data, while IconDataColumn holds width, height and data.
   */
  static final class ResourceColumn {

    static final String ID_PREFIX = "id";

    static final String ID_HI = ID_PREFIX + "_hi";

    static final String ID_LO = ID_PREFIX + "_lo";

    static final String NAME = "name";

    static final String DESCRIPTION = "description";

    static final String DATA = "data";

    private ResourceColumn() {
    };
  }

  static final class IconColumn {

    static final String ID_PREFIX = "id";

    static final String ID_HI = ID_PREFIX + "_hi";

    static final String ID_LO = ID_PREFIX + "_lo";

    static final String NAME = "name";

    static final String DESCRIPTION = "description";

    private IconColumn() {
    };
  }

  static final class IconDataColumn {

    /**
     * Here iconID is a single column name, not a prefix, so no _hi or _lo names are derived from
     * it, unlike ICON_ID_PREFIX in the ECD, operation and ATD classes.
     */
    static final String _ICON_ID = "iconID";

    static final String WIDTH = "width";

    static final String HEIGHT = "height";

    static final String DATA = "data";

    private IconDataColumn() {
    };
  }

  /**
   * ID is ID_ in upper case with a trailing underscore. REVISION and BRANCH here differ from
   * RevisionColumn.REVISION and BranchColumn.BRANCH.
   */
  static final class CommonColumn {

    static final String ID = "ID_";

    static final String REVISION = "revision";

    static final String BRANCH = "branch";

    static final String STATE = "state";

    static final String PLUGIN_DATA = "pluginData";

    static final String USER_ATTRIBUTES = "userAttributes";

    private CommonColumn() {
    };
  }

  /**
   * Private constructors here and in every nested class keep code outside from instantiating them,
   * so only the constants can be used.
   */
  private Columns() {
  }
}
