/*
 * Builds the SQL text of the read queries used by the SQL storage for process templates, process
 * instances and the rows attached to them. Two strings are set by field initializers and use only
 * static SQLConstants members. The constructor sets all the others once, reading some table names
 * from the passed SQLConstants object and others from the class itself. Column names are either
 * static SQLConstants arrays, picked by index, or written into the text. Some results are finished
 * statements with ? parameters. Others still hold format specifiers such as %1$s or %s, which the
 * caller must fill with String.format before the text can be prepared, in some cases in two
 * passes.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

public class SQLReadConstants {
  /**
   * Field initializers run before the constructor body, so createInstanceReferenceQuery must read
   * nothing the constructor sets. It uses only static SQLConstants members, which keeps this order
   * harmless.
   */
  final String SQL_INSTANCE_REFERENCE = createInstanceReferenceQuery();

  /**
   * Like the field above, this is built only from names reached through the SQLConstants class, so
   * it does not depend on the object given to the constructor.
   */
  final String SQL_INSTANCE_STATUS = SQLHelp.SimpleQueryGenerator
          .generateSelect(SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_ALL, SQLConstants.COL_INSTANCESTATUS_PK);

  final String SQL_TEMPLATE_STATUS;

  final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_PLUGINS;

  final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_RESTRICTIONS;

  final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_UAS;

  final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION;

  final String SQL_TPL_TEMPLATE_CONFIGURATION;

  final String SQL_TPL_TEMPLATE_PLUGINS;

  final String SQL_TPL_TEMPLATE_UAS;

  final String SQL_TPL_TEMPLATE;

  final String SQL_TPL_TEMPLATE_PT;

  final String SQL_TPL_IDS_IN;

  final String SQL_TPL_INSTANCELESS_IN;

  final String SQL_TPL_TEMPLATE_EXISTS;

  final String SQL_TPL_NODE_UAS;

  final String SQL_TPL_NODES;

  final String SQL_TPL_PARAMETER_UAS;

  final String SQL_TPL_PARAMETER_PLUGINS;

  final String SQL_TPL_PARAMETERS;

  final String SQL_TPL_EBP;

  final String SQL_TPL_PARENT_TEMPLATE_ID;

  final String SQL_TPL_PARENT_TPL_OF_EMBEDDED;

  final String SQL_TPL_EBP_PLUGINS;

  final String SQL_TPL_EBP_UAS;

  final String SQL_TPL_SUBPROCESS;

  final String SQL_TPL_DECISION_ACTIVITY_STATEMENT;

  final String SQL_TPL_DEC_STATEMENT_PLUGINS;

  final String SQL_TPL_DEC_STATEMENT_UAS;

  final String SQL_TPL_FIND_DECISION_PARAMETER;

  final String SQL_TPL_ACTIVITY;

  final String SQL_TPL_ACTIVITY_ATTRIBUTE_ORIGINS;

  final String SQL_TPL_ACTIVITY_CLASSPATH;

  final String SQL_TPL_EBP_CONFIGURATION;

  final String SQL_TPL_DATA_EDGES;

  final String SQL_TPL_STRUCTURED_EDGES;

  final String SQL_TPL_DATA_ELEMENTS_UA;

  final String SQL_TPL_DATA_ELEMENTS;

  final String SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL;

  final String SQL_TPL_REFERENCING_TEMPLATES;

  final String SQL_TPL_REFERENCING_TEMPLATES_RECURSION;

  final String SQL_TPL_REFERENCED_TEMPLATES_RECURSION;

  final String SQL_INST_PARENT_EBP;

  final String SQL_INST_PARENT_EBP_EXECUTION_URLS;

  final String SQL_INST_PARENT_EBP_RUNTIME_URLS;

  final String SQL_INST_INSTANCE_DATA;

  final String SQL_INST_USER_ATTRIBUTES;

  final String SQL_INST_PLUGIN_DATA;

  final String SQL_INST_CALLBACK_URIS;

  final String SQL_INST_GET_LOG_ID;

  final String SQL_INST_FIND_TEMPLATE_ID;

  final String SQL_INST_IDS_OF_MODIFIED_TEMPLATES;

  final String SQL_INST_IDS_OF_TEMPLATES;

  final String SQL_INST_IDS_OF_BASE_TEMPLATES;

  final String SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED;

  final String SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED_ORDERED;

  final String SQL_INST_IDS_OF_ALL_TEMPLATES;

  final String SQL_INST_IDS_OF_CHILDREN;

  final String SQL_INST_NODE_INST_ALL;

  final String SQL_INST_LWP_INSTS;

  final String SQL_INST_ENQURIRY_QAS;

  /**
   * Every remaining final field must be assigned exactly once here, or the class will not compile.
   * Names written as sqlConstants.TABLE_... come through the passed object. Names written as
   * SQLConstants.TABLE_..., such as TABLE_INSTANCE or TABLE_LWP_INSTANCE, are static and the same
   * for every object.
   */
  public SQLReadConstants(SQLConstants sqlConstants) {
    // Each generateSelect call passes a table, its _ALL column list and a second column list, here
    // the status key. SQLHelp produces the statement text itself.
    SQL_TEMPLATE_STATUS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATESTATUS, SQLConstants.COL_TEMPLATESTATUS_ALL,
            SQLConstants.COL_TEMPLATESTATUS_PK);

    // This call and the configuration, plugin and user-attribute reads after it pass the child
    // table's PARENT_ID columns as the second list. SQL_TPL_TEMPLATE passes its key instead.
    SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_PLUGINS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
            SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PARENT_ID);

    SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_RESTRICTIONS = SQLHelp.SimpleQueryGenerator
            .generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL,
                    SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PARENT_ID);

    SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_UAS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
            SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PARENT_ID);

    SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,
            SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_PARENT_ID);

    SQL_TPL_TEMPLATE_CONFIGURATION = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_ALL,
            SQLConstants.COL_TEMPLATECONFIGURATION_PARENT_ID);

    SQL_TPL_TEMPLATE_PLUGINS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_ALL,
            SQLConstants.COL_TEMPLATEPLUGINS_PARENT_ID);

    SQL_TPL_TEMPLATE_UAS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ALL,
            SQLConstants.COL_TEMPLATEUSERATTRIBUTES_PARENT_ID);

    SQL_TPL_TEMPLATE = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL, SQLConstants.COL_TEMPLATE_PK);

    // The extension is the first template key column name followed by " > 0". If that column were
    // named K, the extra condition passed on would read "K > 0".
    SQL_TPL_TEMPLATE_PT = SQLHelp.SimpleQueryGenerator.generateSelectWithWhereExtension(sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK,
            SQLConstants.COL_TEMPLATE_PROCESSTYPE, SQLConstants.COL_TEMPLATE_PK[0] + " > 0");

    // This is a plain literal, not passed through String.format, so %1$s survives. The caller
    // supplies the whole WHERE condition, for example a chain of OR-ed id pairs.
    SQL_TPL_IDS_IN = "SELECT IDHigh, IDLow FROM PMTemplate WHERE %1$s";

    // The LEFT OUTER JOIN keeps templates that match no instance, with null instance columns. The
    // IS NULL test on LogIDHigh then keeps only templates that no instance uses as template or as
    // base template. The caller's condition is wrapped in parentheses so an OR inside it cannot
    // bind looser than the AND.
    SQL_TPL_INSTANCELESS_IN = "SELECT DISTINCT template.IDHigh, template.IDLow FROM PMTemplate template LEFT OUTER JOIN PMInstance instance "
            + "ON (template.IDHigh = instance.TemplateIDHigh AND template.IDLow = instance.TemplateIDLow) OR "
            + "(template.IDHigh = instance.BaseTemplateIDHigh AND template.IDLow = instance.BaseTemplateIDLow) "
            + "WHERE instance.LogIDHigh IS NULL AND (%1$s)";

    // The template key columns are passed both as the column list and as the second list, so the
    // only thing read back is the key itself.
    SQL_TPL_TEMPLATE_EXISTS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK, SQLConstants.COL_TEMPLATE_PK);

    // Positional indexes let one column appear twice. %2$s, parent-id column 0, is both selected
    // and used in ORDER BY. Only parent-id columns 1 and 2 are bound, so the statement takes two
    // parameters.
    SQL_TPL_NODE_UAS = String.format("SELECT %2$s, %5$s, %6$s FROM %1$s WHERE %3$s = ? AND %4$s = ? ORDER BY %2$s",
            sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_PARENT_ID[0], SQLConstants.COL_NODEUSERATTRIBUTES_PARENT_ID[1],
            SQLConstants.COL_NODEUSERATTRIBUTES_PARENT_ID[2], SQLConstants.COL_NODEUSERATTRIBUTES_ALL[3],
            SQLConstants.COL_NODEUSERATTRIBUTES_ALL[4]);

    // The join maps node key columns 0, 1 and 2 to plugin parent-id columns 1, 2 and 0, because
    // the two tables order these columns differently. Because this is a LEFT JOIN, a node with no
    // plugin rows still appears once, with null plugin columns. A node with three plugin rows
    // appears three times.
    SQL_TPL_NODES = String.format("SELECT node.*, pd.%9$s, pd.%10$s, pd.%11$s, pd.%12$s FROM %1$s node LEFT JOIN %5$s pd ON node.%2$s = pd.%6$s AND node.%3$s = pd"
                    + ".%7$s AND node.%4$s = pd.%8$s WHERE node.%2$s = ? AND node.%3$s = ? ORDER BY %4$s", sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_PK[0],
            SQLConstants.COL_NODE_PK[1], SQLConstants.COL_NODE_PK[2], sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_PARENT_ID[1],
            SQLConstants.COL_NODEPLUGINS_PARENT_ID[2], SQLConstants.COL_NODEPLUGINS_PARENT_ID[0], SQLConstants.COL_NODEPLUGINS_ALL[0],
            SQLConstants.COL_NODEPLUGINS_ALL[1], SQLConstants.COL_NODEPLUGINS_ALL[2], SQLConstants.COL_NODEPLUGINS_ALL[3]);

    // In String.format, %%s becomes a literal %s. The returned text therefore still holds IN (%s),
    // and a second format call must fill it, for example with "?, ?, ?" for three values.
    // Parameters bind in the order parent-id columns 1, 2 and 0, then the IN list on column 3.
    SQL_TPL_PARAMETER_UAS = String.format("SELECT %4$s, %5$s, %6$s, %7$s, %8$s, %9$s FROM %1$s WHERE %2$s = ? AND %3$s = ? AND %4$s = ? AND %5$s IN (%%s)"
                    + " ORDER BY %4$s, %5$s, %6$s, %7$s", sqlConstants.TABLE_PARAMETER_UA, SQLConstants.COL_PARAMETERUA_PARENT_ID[1],
            SQLConstants.COL_PARAMETERUA_PARENT_ID[2], SQLConstants.COL_PARAMETERUA_PARENT_ID[0], SQLConstants.COL_PARAMETERUA_PARENT_ID[3],
            SQLConstants.COL_PARAMETERUA_PARENT_ID[4], SQLConstants.COL_PARAMETERUA_PARENT_ID[5], SQLConstants.COL_PARAMETERUA_ALL[SQLConstants.IDX_PMP_UA_ALL_UA_KEY],
            SQLConstants.COL_PARAMETERUA_ALL[SQLConstants.IDX_PMP_UA_ALL_UA_VALUE]);

    // Mapping the arguments gives %2$s and %3$s as parent-id columns 4 and 5, %4$s as column 3,
    // and %5$s as column 0. The bound order is therefore columns 4, 5 and 3, then the IN list on
    // column 0. Rows are sorted by column 3 and then columns 0, 1 and 2. As above, the remaining
    // %s must be filled in a second format pass.
    SQL_TPL_PARAMETER_PLUGINS = String
            .format("SELECT %4$s, %5$s, %6$s, %7$s, %8$s, %9$s, %10$s, %11$s FROM %1$s WHERE %2$s = ? AND %3$s = ? AND %4$s = ? AND %5$s IN (%%s) ORDER BY " + "%4$s,"
                    + " %5$s, %6$s, " + "%7$s", sqlConstants.TABLE_PARAMETER_PLUGINS, SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID[4],
                    SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID[5], SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID[3],
                    SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID[0], SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID[1],
                    SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID[2], SQLConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_DATA_KEY], SQLConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_DATA_VALUE],
                    SQLConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_PLUGIN_ID], SQLConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_PLUGIN_EXTENSION_POINT_ID]);

    // Parameter key columns 3, 4, 5, 0, 1 and 2 are joined to configuration parent-id columns 0
    // through 5 in that order, a rotation by three positions. The WHERE clause binds key columns
    // 4, 5 and 3, then takes key column 0 from the IN list left as %s. Because of the LEFT JOIN, a
    // parameter appears once for each configuration row it has, or once with null configuration
    // columns if it has none.
    SQL_TPL_PARAMETERS = String.format("SELECT pa.*, paco.%15$s, paco.%16$s, paco.%17$s, paco.%18$s FROM %1$s pa "
                    + "LEFT JOIN %8$s paco ON pa.%2$s = paco.%9$s AND pa.%3$s = paco" + ".%10$s " + "AND pa.%4$s = paco.%11$s AND pa.%5$s = paco.%12$s AND "
                    + "pa.%6$s" + " = " + "paco.%13$s AND pa.%7$s = paco.%14$s WHERE pa.%3$s = ? AND pa.%4$s = ? AND pa.%2$s = ? AND pa.%5$s IN" + " " + "(%%s) "
                    + "ORDER BY pa" + ".%2$s, pa.%5$s, " + "pa" + ".%6$s," + " pa" + ".%7$s", sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK[3],
            SQLConstants.COL_PROCESSMODELPARAMETER_PK[4], SQLConstants.COL_PROCESSMODELPARAMETER_PK[5], SQLConstants.COL_PROCESSMODELPARAMETER_PK[0],
            SQLConstants.COL_PROCESSMODELPARAMETER_PK[1], SQLConstants.COL_PROCESSMODELPARAMETER_PK[2], sqlConstants.TABLE_PARAMETER_CONFIGURATION,
            SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID[0], SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID[1],
            SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID[2], SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID[3],
            SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID[4], SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID[5],
            SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_TYPE], SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_CONF_KEY], SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_CONF_VALUE],
            SQLConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_IS_FIXED]);

    SQL_TPL_EBP = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EBP, SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL,
            SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_PK);

    // The instance table name is read statically here. The statement maps an instance's template
    // id to its base template id, using two parameters, the two halves of the template id.
    SQL_TPL_PARENT_TEMPLATE_ID = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ?", SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0],
            SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1], SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_TEMPLATE_ID[0],
            SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]);

    // The embedded subprocess type constant is written into the SQL text rather than bound, so
    // only the two referenced-id columns take ? parameters.
    SQL_TPL_PARENT_TPL_OF_EMBEDDED = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ? AND %6$s = %7$s",
            SQLConstants.COL_SUBPROCESS_PK[1], SQLConstants.COL_SUBPROCESS_PK[2], sqlConstants.TABLE_SUBPROCESS,
            SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[0], SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[1],
            SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[2], SQLConstants.SUBPROCESS_TYPE_EMBEDDED);

    SQL_TPL_EBP_PLUGINS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EBP_PLUGINS, SQLConstants.COL_EBPPLUGINS_ALL,
            SQLConstants.COL_EBPPLUGINS_PARENT_ID);

    SQL_TPL_EBP_UAS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EBP_UA, SQLConstants.COL_EBPUSERATTRIBUTES_ALL,
            SQLConstants.COL_EBPUSERATTRIBUTES_PARENT_ID);

    SQL_TPL_SUBPROCESS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_ALL, SQLConstants.COL_SUBPROCESS_PK);

    SQL_TPL_DECISION_ACTIVITY_STATEMENT = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
            SQLConstants.COL_DECISIONACTIVITYSTATEMENT_ALL, SQLConstants.COL_DECISIONACTIVITYSTATEMENT_PARENT_ID);

    // Only the table name is filled in, and the column names are fixed in the text. Ordering by
    // DecisionID keeps every row of one decision next to each other for the reader. The same holds
    // for the user-attribute query below.
    SQL_TPL_DEC_STATEMENT_PLUGINS = String.format("SELECT DecisionID, PluginID, PluginExtensionPointID, DataKey, DataValue FROM %1$s "
                    + "WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? ORDER BY DecisionID",
            sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS);

    SQL_TPL_DEC_STATEMENT_UAS = String.format("SELECT DecisionID, UAKey, UAValue FROM %1$s "
                    + "WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? ORDER BY DecisionID",
            sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA);

    // Parameters are read by the decision parent-id columns instead of by their key, which is the
    // list SQL_TPL_PARAMETERS filters on.
    SQL_TPL_FIND_DECISION_PARAMETER = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL,
            SQLConstants.COL_PROCESSMODELPARAMETER_PARENT_ID_DECISION);

    SQL_TPL_ACTIVITY = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_ACTIVITY, SQLConstants.COL_ACTIVITY_ALL, SQLConstants.COL_ACTIVITY_PK);

    SQL_TPL_ACTIVITY_ATTRIBUTE_ORIGINS = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
            SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_ALL, SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PARENT_ID);

    SQL_TPL_ACTIVITY_CLASSPATH = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_ACTIVITY_CLASSPATH, SQLConstants.COL_ACTIVITYCLASSPATH_ALL,
            SQLConstants.COL_ACTIVITYCLASSPATH_PARENT_ID);

    SQL_TPL_EBP_CONFIGURATION = SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EBP_CONFIGURATION, SQLConstants.COL_EBPCONFIGURATION_ALL,
            SQLConstants.COL_EBPCONFIGURATION_PARENT_ID);

    // All five data-edge key columns must match the user-attribute parent id, but only the first
    // two are bound. With no ORDER BY, the database chooses the row order, and an edge with
    // several attributes returns one row per attribute.
    SQL_TPL_DATA_EDGES = String.format("SELECT edge.*, ua.%13$s, ua.%14$s FROM %1$s edge LEFT JOIN %7$s ua ON edge.%2$s = ua.%8$s AND edge.%3$s = ua" + ".%9$s " +
                    "AND edge.%4$s = ua.%10$s AND edge.%5$s = ua.%11$s AND edge.%6$s = ua.%12$s " + "WHERE edge.%2$s = ? AND edge.%3$s = ?",
            sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_PK[0], SQLConstants.COL_DATAEDGE_PK[1], SQLConstants.COL_DATAEDGE_PK[2],
            SQLConstants.COL_DATAEDGE_PK[3], SQLConstants.COL_DATAEDGE_PK[4], sqlConstants.TABLE_DATA_EDGE_UA, SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[0],
            SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[1], SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[2],
            SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[3], SQLConstants.COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[4], SQLConstants.COL_DATAEDGEUSERATTRIBUTES_ALL[5],
            SQLConstants.COL_DATAEDGEUSERATTRIBUTES_ALL[6]);

    // This is the same pattern as the data-edge query, but the structured edge key has four
    // columns, so the join compares four pairs.
    SQL_TPL_STRUCTURED_EDGES = String.format("SELECT edge.*, ua.%11$s, ua.%12$s FROM %1$s edge LEFT JOIN %6$s ua ON edge.%2$s = ua.%7$s AND edge.%3$s = ua" +
                    ".%8$s " + "AND edge.%4$s = ua.%9$s AND edge.%5$s = ua.%10$s WHERE edge.%2$s = ? AND edge.%3$s = ?", sqlConstants.TABLE_EDGE, SQLConstants.COL_EDGE_PK[0],
            SQLConstants.COL_EDGE_PK[1], SQLConstants.COL_EDGE_PK[2], SQLConstants.COL_EDGE_PK[3], sqlConstants.TABLE_EDGE_UA, SQLConstants.COL_EDGEUSERATTRIBUTES_PARENT_ID[0],
            SQLConstants.COL_EDGEUSERATTRIBUTES_PARENT_ID[1], SQLConstants.COL_EDGEUSERATTRIBUTES_PARENT_ID[2], SQLConstants.COL_EDGEUSERATTRIBUTES_PARENT_ID[3],
            SQLConstants.COL_EDGEUSERATTRIBUTES_ALL[4], SQLConstants.COL_EDGEUSERATTRIBUTES_ALL[5]);

    // Parent-id column 0 is selected and used for ordering, while columns 1 and 2 are the two
    // bound parameters. The pattern matches SQL_TPL_NODE_UAS.
    SQL_TPL_DATA_ELEMENTS_UA = String.format("SELECT %2$s, %5$s, %6$s FROM %1$s WHERE %3$s = ? AND %4$s = ? ORDER BY %2$s",
            sqlConstants.TABLE_DATA_ELEMENT_UA, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[0], SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[1],
            SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[2], SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL[3],
            SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL[4]);

    // Here data-element key column i joins plugin parent-id column i directly, unlike the node
    // query. The statement filters on key columns 1 and 2 and orders by key column 0.
    SQL_TPL_DATA_ELEMENTS = String.format("SELECT de.*, dep.%9$s, dep.%10$s, dep.%11$s, dep.%12$s FROM %1$s de LEFT JOIN %5$s dep ON de.%2$s = dep.%6$s AND de" +
                    ".%3$s = dep.%7$s AND de.%4$s = dep.%8$s WHERE de.%3$s = ? AND de.%4$s = ? ORDER BY de.%2$s", sqlConstants.TABLE_DATA_ELEMENT, SQLConstants.COL_DATAELEMENT_PK[0],
            SQLConstants.COL_DATAELEMENT_PK[1], SQLConstants.COL_DATAELEMENT_PK[2], sqlConstants.TABLE_DATA_ELEMENT_PLUGINS, SQLConstants.COL_DATAELEMENTPLUGINS_PARENT_ID[0],
            SQLConstants.COL_DATAELEMENTPLUGINS_PARENT_ID[1], SQLConstants.COL_DATAELEMENTPLUGINS_PARENT_ID[2], SQLConstants.COL_DATAELEMENTPLUGINS_ALL[0],
            SQLConstants.COL_DATAELEMENTPLUGINS_ALL[1], SQLConstants.COL_DATAELEMENTPLUGINS_ALL[2], SQLConstants.COL_DATAELEMENTPLUGINS_ALL[3]);

    // This stays an unformatted template. %1$s names the relation read as rec, %2$s and %3$s name
    // its two id columns, and %4$s is appended directly after the closing parenthesis. Any text
    // given for %4$s therefore needs its own leading space and connector, and passing an empty
    // string leaves the status test as the whole WHERE clause. DISTINCT collapses templates that
    // have several matching instances.
    SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL = "SELECT DISTINCT rec.%2$s, rec.%3$s FROM %1$s rec JOIN PMInstance instance ON (rec.%2$s = instance.TemplateIDHigh AND "
            + "rec.%3$s = instance.TemplateIDLow) JOIN PMInstanceStatus status ON (instance.IDHigh = status.InstanceIDHigh AND instance.IDLow = status.InstanceIDLow) "
            + "WHERE (status.ExecutionStatus < 4 OR status.ExecutionStatus = 5)%4$s";

    // The two bound values are the halves of the referenced template id. DISTINCT removes repeats
    // when one template references the target more than once.
    SQL_TPL_REFERENCING_TEMPLATES = "SELECT DISTINCT IDHigh, IDLow, Name, Version, TlInstantiable, SpInstantiable  FROM "
            + SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES + " WHERE ReferencedTemplateIDHigh = ?  AND ReferencedTemplateIDLow = ?";

    // Only the source relation is a format argument, and there is no WHERE clause. Any restriction
    // must already be inside the relation passed for %1$s.
    SQL_TPL_REFERENCING_TEMPLATES_RECURSION = "SELECT DISTINCT IDHigh, IDLow, TlInstantiable, SpInstantiable FROM %1$s";

    SQL_TPL_REFERENCED_TEMPLATES_RECURSION = "SELECT DISTINCT ReferencedTemplateIDHigh, ReferencedTemplateIDLow, Type, RefTlInstantiable, RefSpInstantiable FROM %1$s";

    // Starting from a child instance's log id, this joins the parent reference to the parent's
    // PMInstance row. It returns the reference's node and iteration together with the parent's ids
    // and base template id.
    SQL_INST_PARENT_EBP = "SELECT curr.EBPType, curr.NodeID, curr.Iteration, parent.IDHigh, parent.IDLow, parent.LogIDHigh, "
            + "parent.LogIDLow, parent.BaseTemplateIDHigh, parent.BaseTemplateIDLow FROM PMParentEBPInstanceReference curr JOIN PMInstance parent "
            + "ON curr.ParentInstanceIDHigh = parent.IDHigh AND curr.ParentInstanceIDLow = parent.IDLow " + "WHERE curr.InstanceLogIDHigh=? AND curr.InstanceLogIDLow=?";

    SQL_INST_PARENT_EBP_EXECUTION_URLS = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS,
            SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL, SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PARENT_ID);

    SQL_INST_PARENT_EBP_RUNTIME_URLS = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS,
            SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL, SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PARENT_ID);

    SQL_INST_INSTANCE_DATA = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL, SQLConstants.COL_INSTANCE_PK);

    SQL_INST_USER_ATTRIBUTES = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_ALL,
            SQLConstants.COL_INSTANCEUSERATTRIBUTES_PARENT_ID);

    SQL_INST_PLUGIN_DATA = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_ALL,
            SQLConstants.COL_INSTANCEPLUGINS_PARENT_ID);

    SQL_INST_CALLBACK_URIS = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS,
            SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_ALL, SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_PARENT_ID);

    SQL_INST_GET_LOG_ID = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK, SQLConstants.COL_INSTANCE_ID);

    SQL_INST_FIND_TEMPLATE_ID = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_TEMPLATE_ID,
            SQLConstants.COL_INSTANCE_ID);

    // An instance counts as modified when either half of its template id differs from its base
    // template id. The parenthesised OR keeps both halves of that test together under the AND.
    SQL_INST_IDS_OF_MODIFIED_TEMPLATES = "SELECT TemplateIDHigh, TemplateIDLow FROM PMInstance WHERE BaseTemplateIDHigh = ? AND BaseTemplateIDLow = ? AND "
            + "(BaseTemplateIDHigh <> TemplateIDHigh OR BaseTemplateIDLow <> TemplateIDLow)";

    // Sorting by template id groups the instances of one template into consecutive rows.
    SQL_INST_IDS_OF_TEMPLATES = "SELECT IDHigh, IDLow, TemplateIDHigh, TemplateIDLow FROM PMInstance WHERE %1$s ORDER BY TemplateIDHigh, TemplateIDLow";

    // Only instances whose template differs from their base template are kept. They are grouped by
    // base template, and %1$s is parenthesised for the same reason as in SQL_TPL_INSTANCELESS_IN.
    SQL_INST_IDS_OF_BASE_TEMPLATES = "SELECT IDHigh, IDLow, BaseTemplateIDHigh, BaseTemplateIDLow FROM PMInstance " + "WHERE (%1$s) AND (BaseTemplateIDHigh <> TemplateIDHigh OR " + "BaseTemplateIDLow <> TemplateIDLow) ORDER BY BaseTemplateIDHigh, BaseTemplateIDLow";

    // This is a raw literal, so it needs two format passes. The first fills %1$s with the
    // reference relation and turns %%s into %s. The second fills that %s with the template
    // condition. The inner UNION ALL pairs each selected template with itself and each referencing
    // row with its referenced template. An instance is then matched through its template or base
    // template, and the outer DISTINCT drops pairs found through both.
    SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED = "SELECT DISTINCT templ.IDHigh AS THigh, templ.IDLow AS TLow, i.IDHigh, i.IDLow FROM "
            + "(SELECT t.IDHigh, t.IDLow, t.IDHigh AS RefIDHigh, t.IDLow AS RefIDLow FROM PMTemplate t WHERE (%%s) UNION ALL "
            + "SELECT r.IDHigh, r.IDLow, r.ReferencedTemplateIDHigh AS RefIDHigh, r.ReferencedTemplateIDLow AS RefIDLow FROM %1$s r) templ "
            + "JOIN PMInstance i ON (templ.RefIDHigh = i.TemplateIDHigh AND templ.RefIDLow = i.TemplateIDLow) OR (templ.RefIDHigh = i.BaseTemplateIDHigh AND templ.RefIDLow = i"
            + ".BaseTemplateIDLow)";

    // This is the same query as above, but it uses %2$s instead of %%s, so a single format call
    // with the relation and the condition fills both. The ORDER BY groups instances under each
    // template.
    SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED_ORDERED = "SELECT DISTINCT templ.IDHigh AS THigh, templ.IDLow AS TLow, i.IDHigh, i.IDLow FROM "
            + "(SELECT t.IDHigh, t.IDLow, t.IDHigh AS RefIDHigh, t.IDLow AS RefIDLow FROM PMTemplate t WHERE (%2$s) UNION ALL "
            + "SELECT r.IDHigh, r.IDLow, r.ReferencedTemplateIDHigh AS RefIDHigh, r.ReferencedTemplateIDLow AS RefIDLow FROM %1$s r) templ "
            + "JOIN PMInstance i ON (templ.RefIDHigh = i.TemplateIDHigh AND templ.RefIDLow = i.TemplateIDLow) OR (templ.RefIDHigh = i.BaseTemplateIDHigh AND templ" + ".RefIDLow "
            + "= i.BaseTemplateIDLow) ORDER BY THigh, TLow, i.IDHigh, i.IDLow";

    // The first branch lists each matching instance under its own template. The second lists
    // modified instances again under their base template, and each branch gets its own condition.
    // UNION, unlike UNION ALL, removes identical rows. Within one template, TemplateIDHigh DESC
    // and TemplateIDLow DESC fix the order of instances that share a base template.
    SQL_INST_IDS_OF_ALL_TEMPLATES =
            "SELECT IDHigh, IDLow, THigh, TLow FROM (SELECT IDHigh, IDLow, TemplateIDHigh " + "AS " + "THigh, TemplateIDLow AS TLow, BaseTemplateIDHigh, BaseTemplateIDLow, TemplateIDHigh, TemplateIDLow " + "FROM PMInstance WHERE (%1$s) " + "UNION SELECT IDHigh, IDLow," + " " + "BaseTemplateIDHigh "
                    + "AS THigh, BaseTemplateIDLow AS " + "TLow, BaseTemplateIDHigh, BaseTemplateIDLow, TemplateIDHigh, TemplateIDLow FROM PMInstance " + "WHERE (%2$s) "
                    + "AND (BaseTemplateIDHigh <> TemplateIDHigh OR BaseTemplateIDLow <> TemplateIDLow)) AllInsts ORDER BY THigh, TLow, BaseTemplateIDHigh, "
                    + "BaseTemplateIDLow, TemplateIDHigh DESC, TemplateIDLow DESC";

    // A child is found by matching the parent reference's InstanceLogIDHigh and InstanceLogIDLow
    // to the instance's LogIDHigh and LogIDLow. The filter is on the parent's IDHigh and IDLow, so
    // parent and child are matched through different id pairs.
    SQL_INST_IDS_OF_CHILDREN = "SELECT DISTINCT instance.IDHigh, instance.IDLow, instance.TemplateIDHigh, instance.TemplateIDLow, instance.BaseTemplateIDHigh, "
            + "instance.BaseTemplateIDLow FROM PMParentEBPInstanceReference parent JOIN PMInstance instance ON parent.InstanceLogIDHigh = instance.LogIDHigh AND parent" +
            ".InstanceLogIDLow = instance.LogIDLow WHERE parent.ParentInstanceIDHigh = ? AND parent.ParentInstanceIDLow = ?";

    // Both outer joins multiply rows. A node with two run-manager URIs and three enquiries yields
    // six rows, and a node with neither yields one row with null URI and enquiry columns. The
    // ORDER BY keeps each node's rows together so the reader can fold them back.
    SQL_INST_NODE_INST_ALL = "SELECT nid.InstanceLogIDHigh, nid.InstanceLogIDLow, nid.NodeID, nid.Iteration, " + "nid" + ".ExecutionMode, nid.State, nid.AgentID, "
            + "nid.AgentName, nid.OrgPosID, nid.OrgPosName, nid.UserSessionID, runUri.URI, enq.EnquiryIndex, enq.Question, enq.Reply FROM PMNodeInstanceData nid "
            + "LEFT OUTER JOIN PMNIDRunManURIs runUri ON nid.InstanceLogIDHigh=runUri.InstanceLogIDHigh AND nid" + ".InstanceLogIDLow = runUri.InstanceLogIDLow AND "
            + "nid.NodeID=runUri.NodeID LEFT OUTER JOIN PMEnquiry enq ON nid.InstanceLogIDHigh=enq.InstanceLogIDHigh  AND nid" + ".InstanceLogIDLow=enq.InstanceLogIDLow AND "
            + "nid.NodeID=enq.NodeID WHERE nid.InstanceLogIDHigh=? AND nid.InstanceLogIDLow=? ORDER BY nid.NodeID, runUri.URI, EnquiryIndex ASC";

    // The call passes the four value columns (iteration, list index and both child instance id
    // halves), then the three key columns (log id halves and node id), then the iteration and
    // list-index pair, which SQLHelp receives as the last column list.
    SQL_INST_LWP_INSTS = SQLHelp.SimpleQueryGenerator.generateOrderedSelect(SQLConstants.TABLE_LWP_INSTANCE,
            new String[] { SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_ITERATION], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_HIGH],
                    SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_LOW] }, new String[] { SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_INSTANCE_LOG_ID_HIGH], SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_INSTANCE_LOG_ID_LOW],
                    SQLConstants.COL_LWPINSTANCE_PK[SQLConstants.IDX_LWPINSTANCE_PK_NODE_ID] }, new String[] { SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_ITERATION], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX] });

    SQL_INST_ENQURIRY_QAS = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_ENQUIRY_QA, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_ALL,
            SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_PARENT_ID);

  }

  /**
   * Builds the instance reference query with ComplexSelectGenerator from three table descriptors:
   * the instance table as the base, then two LEFT OUTER JOINs. It runs from a field initializer,
   * so it may touch only static members.
   */
  private String createInstanceReferenceQuery() {
    ComplexSelectGenerator.Table tabInstance = new ComplexSelectGenerator.Table(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_INSTANCE_REFERENCE,
            ComplexSelectGenerator.generateWhereStatementEquals(SQLConstants.COL_INSTANCE_ID));
    // Status rows are joined on the two INSTANCE_ID columns. Because the join is outer, an
    // instance without a status row is still returned with a null execution status.
    ComplexSelectGenerator.Table tabInstanceStatus = new ComplexSelectGenerator.Table("LEFT OUTER JOIN", SQLConstants.TABLE_INSTANCE_STATUS,
            SQLConstants.COL_INSTANCESTATUS_EXECUTION_STATUS,
            new ComplexSelectGenerator.WhereStatement(SQLConstants.COL_INSTANCESTATUS_PK[0], "=", tabInstance, SQLConstants.COL_INSTANCE_ID[0]),
            new ComplexSelectGenerator.WhereStatement(SQLConstants.COL_INSTANCESTATUS_PK[1], "=", tabInstance, SQLConstants.COL_INSTANCE_ID[1]));
    // The parent reference is joined on INSTANCE_PK, not INSTANCE_ID, so the two joins compare
    // different column pairs of the instance table. An instance with no parent keeps its row, with
    // null parent columns.
    ComplexSelectGenerator.Table tabParentRef = new ComplexSelectGenerator.Table("LEFT OUTER JOIN", SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PARENT_ID,
            new ComplexSelectGenerator.WhereStatement(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK[0], "=", tabInstance, SQLConstants.COL_INSTANCE_PK[0]),
            new ComplexSelectGenerator.WhereStatement(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK[1], "=", tabInstance, SQLConstants.COL_INSTANCE_PK[1]));

    // The descriptors are passed with the base instance table first, and both joined tables refer
    // back to tabInstance in their join conditions.
    ComplexSelectGenerator select = new ComplexSelectGenerator(tabInstance, tabInstanceStatus, tabParentRef);

    return select.toString();
  }
}
