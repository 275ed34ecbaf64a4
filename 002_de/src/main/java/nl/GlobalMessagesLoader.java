package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Message keys (mostly A-F branding) for loading global branding locale resources.
 */
public final class GlobalMessagesLoader
{
  /** The full name of the company. */
  public static final String GLOBAL_COMPANY_NAME = "CompanyName";
  
  /** The UI theme to use for the client application. */
  public static final String UI_THEME = "UI.Theme";
  
  /** Client Application's Gradient Start RGB values */
  public static final String UI_COLOUR_GRAD_START_R = "UI.Colour.GradStart.R";
  /**
   * The green component key follows the same "UI.Colour.<Name>.<Channel>" pattern as the red key
   * above it. Renaming one channel without the others breaks the lookup of that channel only.
   */
  public static final String UI_COLOUR_GRAD_START_G = "UI.Colour.GradStart.G";
  /**
   * This is the blue channel of the gradient start colour. All three channel keys must exist in
   * the bundle for the colour to be complete.
   */
  public static final String UI_COLOUR_GRAD_START_B = "UI.Colour.GradStart.B";

  /** Client Application's Gradient End RGB values */
  public static final String UI_COLOUR_GRAD_END_R = "UI.Colour.GradEnd.R";
  /**
   * This is the green channel of the gradient end colour, using the same key pattern as the start
   * colour.
   */
  public static final String UI_COLOUR_GRAD_END_G = "UI.Colour.GradEnd.G";
  /**
   * This is the blue channel of the gradient end colour.
   */
  public static final String UI_COLOUR_GRAD_END_B = "UI.Colour.GradEnd.B";

  /** Client Application's Key Line RGB values */
  public static final String UI_COLOUR_KEY_LINE_R = "UI.Colour.KeyLine.R";
  /**
   * This is the green channel of the key line colour.
   */
  public static final String UI_COLOUR_KEY_LINE_G = "UI.Colour.KeyLine.G";
  /**
   * This is the blue channel of the key line colour.
   */
  public static final String UI_COLOUR_KEY_LINE_B = "UI.Colour.KeyLine.B";

  /** Title Bar Background RGB values */
  public static final String UI_COLOUR_TBBG_R = "UI.Colour.Tbbg.R";
  /**
   * This is the green channel of the title bar background. The key segment is spelt "Tbbg" and
   * must match the resource files exactly.
   */
  public static final String UI_COLOUR_TBBG_G = "UI.Colour.Tbbg.G";
  /**
   * This is the blue channel of the title bar background.
   */
  public static final String UI_COLOUR_TBBG_B = "UI.Colour.Tbbg.B";

  /** Font RGB values */
  public static final String UI_COLOUR_FONT_R = "UI.Colour.Font.R";
  /**
   * This is the green channel of the font colour.
   */
  public static final String UI_COLOUR_FONT_G = "UI.Colour.Font.G";
  /**
   * This is the blue channel of the font colour.
   */
  public static final String UI_COLOUR_FONT_B = "UI.Colour.Font.B";

  /** Foreground RGB values */
  public static final String UI_COLOUR_FOREGROUND_R = "UI.Colour.Foreground.R";
  /**
   * This is the green channel of the foreground colour.
   */
  public static final String UI_COLOUR_FOREGROUND_G = "UI.Colour.Foreground.G";
  /**
   * This is the blue channel of the foreground colour.
   */
  public static final String UI_COLOUR_FOREGROUND_B = "UI.Colour.Foreground.B";

  /** Hover RGB values */
  public static final String UI_COLOUR_HOVER_R = "UI.Colour.Hover.R";
  /**
   * This is the green channel of the hover colour.
   */
  public static final String UI_COLOUR_HOVER_G = "UI.Colour.Hover.G";
  /**
   * This is the blue channel of the hover colour.
   */
  public static final String UI_COLOUR_HOVER_B = "UI.Colour.Hover.B";

  /** Background RGB values */
  public static final String UI_COLOUR_BACKGROUND_R = "UI.Colour.Background.R";
  /**
   * This is the green channel of the background colour.
   */
  public static final String UI_COLOUR_BACKGROUND_G = "UI.Colour.Background.G";
  /**
   * This is the blue channel of the background colour.
   */
  public static final String UI_COLOUR_BACKGROUND_B = "UI.Colour.Background.B";

  /** Highlight RGB values */
  public static final String UI_COLOUR_HIGHLIGHT_R = "UI.Colour.Highlight.R";
  /**
   * This is the green channel of the highlight colour.
   */
  public static final String UI_COLOUR_HIGHLIGHT_G = "UI.Colour.Highlight.G";
  /**
   * This is the blue channel of the highlight colour.
   */
  public static final String UI_COLOUR_HIGHLIGHT_B = "UI.Colour.Highlight.B";

  
  /** The message to show on the warning dialogue for pre-release software. */
  public static final String PRE_RELEASE_WARNING = "PreReleaseWarning";
  
  
  /** The label to show on buttons for the "OK" button. */
  public static final String BUTTON_OK = "Button.OK";
  
  /** The label to show on buttons for the "Cancel" button. */
  public static final String BUTTON_CANCEL = "Button.Cancel";
  
  /** The label to show on buttons for the "Finish" button. */
  public static final String BUTTON_FINISH = "Button.Finish";
  
  /** The label to show on buttons for the "Close" button. */
  public static final String BUTTON_CLOSE = "Button.Close";
  
  
  /** The title of the documentation dialogue. */
  public static final String DOCUMENTATION_DIALOGUE_TITLE = "DocumentationDialogue.Title";
  
  /** The message to show when loading the documentation dialogue. */
  public static final String DOCUMENTATION_DIALOGUE_LOADING = "DocumentationDialogue.Loading";

  /** The dialogue header for process definition and instance documentation and descriptions. */
  public static final String DOCUMENTATION_DIALOGUE_DOCUMENTATION = "DocumentationDialogue.Documentation";
  
  /** The message on the documentation dialogue for having no description. */
  public static final String DOCUMENTATION_DIALOGUE_NO_DESCRIPTION = "DocumentationDialogue.NoDescription";
  
  /** The title of the description field. */
  public static final String DOCUMENTATION_DIALOGUE_DESCRIPTION = "DocumentationDialogue.Description";

  /** The title of the job title field. */
  public static final String DOCUMENTATION_DIALOGUE_JOB_TITLE = "DocumentationDialogue.JobTitle";
  
  /** The message on the documentation dialogue for having no documentation. */
  public static final String DOCUMENTATION_DIALOGUE_UNDOCUMENTED = "DocumentationDialogue.Undocumented";
  
  
  /**
   * The start of the file name for the appropriate {@link AgentSelectionMethod} loading
   * in the found namespace.
   * <p><b>Note:</b> The implementation class is additionally prepended with "selection_".</p>
   */
  public static final String AGENT_SELECTION_PREFIX = "AgentSelection.";


  /** The {@link AgentSelectionDialogue} dialogue title key. */
  public static final String AGENT_DIALOGUE_TITLE = "Dia.Title";

  /** The {@link AgentSelectionDialogue} dialogue main message key. */
  public static final String AGENT_DIALOGUE_LABEL = "Dia.Lbl";

  /** The {@link AgentSelectionDialogue} multi-select main message key. */
  public static final String AGENT_DIALOGUE_LABEL_MULTISEL = "Dia.Lbl.MultiSel";

  /** The {@link AgentSelectionDialogue} comment field label key. */
  public static final String AGENT_DIALOGUE_COMMENT_LABEL = "Dia.Lbl.Comment";

  /** The {@link AgentSelectionDialogue} agent name column key. */
  public static final String AGENT_DIALOGUE_COLUMN_AGENT_USERNAME = "Col.AgentName";
  
  /** The {@link AgentSelectionDialogue} agent id column key. */
  public static final String AGENT_DIALOGUE_COLUMN_AGENT_ID = "Col.AgentID";

  /** The {@link AgentSelectionDialogue} organisational position name column key. */
  public static final String AGENT_DIALOGUE_COLUMN_ORGPOS_NAME = "Col.OrgPosName";


  /** The {@link NewNameDialogue} dialogue title key. */
  public static final String NEW_NAME_DIALOGUE_TITLE = "Dia.Title";

  /** The {@link NewNameDialogue} dialogue main message key. */
  public static final String NEW_NAME_DIALOGUE_LABEL = "Dia.Lbl";

  /** The {@link NewNameDialogue} dialogue "OK" button label key. */
  public static final String NEW_NAME_DIALOGUE_BTN_OK = "Button.OK";

  /** The {@link NewNameDialogue} dialogue "Cancel" button label key. */
  public static final String NEW_NAME_DIALOGUE_BTN_CANCEL = "Button.Cancel";


  /** The {@link ListUIComponent} copy cell text menu entry. */
  public static final String LIST_UI_COMPONENT_COPY_CELL_TEXT = "ListUIComponent.CopyCellText";

  /** The {@link ListUIComponent} copy cell text menu entry for a cell without value. */
  public static final String LIST_UI_COMPONENT_COPY_CELL_TEXT_NO_VALUE = "ListUIComponent.CopyCellTextNoValue";

  /** The {@link ListUIComponent} columns menu. */
  public static final String LIST_UI_COMPONENT_COLUMNS = "ListUIComponent.Columns";

  /** The {@link ListUIComponent} show all columns menu entry. */
  public static final String LIST_UI_COMPONENT_SHOW_ALL_COLUMNS = "ListUIComponent.ShowAllColumns";

  /** The {@link ListUIComponent} restore default column order menu entry. */
  public static final String LIST_UI_COMPONENT_RESTORE_DEFAULT_COLUMN_ORDER = "ListUIComponent.RestoreDefaultColumnOrder";

  /** The {@link ListUIComponent} restore default column widths menu entry. */
  public static final String LIST_UI_COMPONENT_RESTORE_DEFAULT_COLUMN_WIDTHS = "ListUIComponent.RestoreDefaultColumnWidths";

  /** The {@link ListUIComponent} hide column menu entry. */
  public static final String LIST_UI_COMPONENT_HIDE_COLUMN = "ListUIComponent.HideColumn";

  /** The {@link ListUIComponent} hide column menu entry including column name. */
  public static final String LIST_UI_COMPONENT_HIDE_COLUMN_NAME = "ListUIComponent.HideColumnName";


  /** The {@link FilteredListUIComponent} quick search bar text. */
  public static final String FILTERED_LIST_UI_COMPONENT_QUICK_SEARCH = "FilteredListUIComponent.QuickSearch";

  /** The {@link FilteredListUIComponent} moreFilters menu button text. */
  public static final String FILTERED_LIST_UI_COMPONENT_FILTERS = "FilteredListUIComponent.Filters";

  /** The {@link FilteredListUIComponent} moreFilters menu clear option text. */
  public static final String FILTERED_LIST_UI_COMPONENT_CLEAR_FILTERS = "FilteredListUIComponent.ClearFilters";

  /** The {@link FilteredListUIComponent} moreFilters menu no filters available text. */
  public static final String FILTERED_LIST_UI_COMPONENT_NO_FILTERS_AVAILABLE = "FilteredListUIComponent.NoFiltersAvailable";

  /** The {@link FilteredListUIComponent} moreFilters single filter mode menu entry text. */
  public static final String FILTERED_LIST_UI_COMPONENT_SINGLE_FILTER_MODE = "FilteredListUIComponent.SingleFilterMode";

  /** The {@link FilteredListUIComponent} moreFilters match any filter menu entry text. */
  public static final String FILTERED_LIST_UI_COMPONENT_MATCH_ANY_FILTER = "FilteredListUIComponent.MatchAnyFilter";

  /** The {@link FilteredListUIComponent} moreFilters match all filters menu entry text. */
  public static final String FILTERED_LIST_UI_COMPONENT_MATCH_ALL_FILTERS = "FilteredListUIComponent.MatchAllFilters";


  /** The {@link ClientListProviderModelImpl} unknown type error message key. */
  public static final String MODEL_UNKNOWN_ACCESS_TYPE = "Model.UnknownAccessType";

  
  /** The process model checks exception error message key. */
  public static final String PROC_MODEL_CHECKS_EXCEPTION_OCCURRED = "ProcModelChecks.ExceptionOccurred";

  /** The process model checks embedded process contains messages message key. */
  public static final String PROC_MODEL_CHECKS_EMBEDDED_CONTAINS_MESSAGES = "ProcModelChecks.EmbeddedContainsMessages";

  /** The process model checks embedded process input parameter error message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_INPUT_PARAMETER = "ProcModelChecks.MissingInputParameter";

  /** The process model checks embedded process output parameter error message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_OUTPUT_PARAMETER = "ProcModelChecks.MissingOutputParameter";

  /** The process model checks embedded process optional input parameter error message key. */
  public static final String PROC_MODEL_CHECKS_OPTIONAL_INPUT_PARAMETER = "ProcModelChecks.OptionalInputParameter";

  /** The process model checks embedded process optional output parameter error message key. */
  public static final String PROC_MODEL_CHECKS_OPTIONAL_OUTPUT_PARAMETER = "ProcModelChecks.OptionalOutputParameter";

  /** The process model checks embedded process no optional input parameter error message key. */
  public static final String PROC_MODEL_CHECKS_NO_OPTIONAL_INPUT_PARAMETER = "ProcModelChecks.NoOptionalInputParameter";

  /** The process model checks embedded process no optional output parameter error message key. */
  public static final String PROC_MODEL_CHECKS_NO_OPTIONAL_OUTPUT_PARAMETER = "ProcModelChecks.NoOptionalOutputParameter";

  /** The process model checks embedded process type of input parameter error message key. */
  public static final String PROC_MODEL_CHECKS_TYPE_OF_INPUT_PARAMETER = "ProcModelChecks.TypeOfInputParameter";

  /** The process model checks embedded process type of output parameter error message key. */
  public static final String PROC_MODEL_CHECKS_TYPE_OF_OUTPUT_PARAMETER = "ProcModelChecks.TypeOfOutputParameter";

  /** The process model checks embedded process input parameter data type error message key. */
  public static final String PROC_MODEL_CHECKS_INPUT_PARAMETER_DATA_TYPE = "ProcModelChecks.InputParameterDataType";

  /** The process model checks configuration entry must be set message key. */
  public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_MUST_BE_SET = "ProcModelChecks.ConfigurationEntryMustBeSet";

  /** The process model checks configuration field is not required message key. */
  public static final String PROC_MODEL_CHECKS_CONFIGURATION_FIELD_IS_NOT_REQUIRED = "ProcModelChecks.ConfigurationFieldIsNotRequired";

  /** The process model checks configuration entry value cannot be parsed message key. */
  public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_CANNOT_BE_PARSED = "ProcModelChecks.ConfigurationEntryCannotBeParsed";

  /** The process model checks missing input parameter and configuration entry message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_IP_AND_CE = "ProcModelChecks.MissingIPAndCE";

  /** The process model checks one of configuration entries may be present message key. */
  public static final String PROC_MODEL_CHECKS_ONE_OF_CONFIGURATION_ENTRIES_MAY_BE_PRESENT = "ProcModelChecks.OneOfConfigurationEntriesMayBePresent";

  /** The process model checks one of configuration entries must be present message key. */
  public static final String PROC_MODEL_CHECKS_ONE_OF_CONFIGURATION_ENTRIES_MUST_BE_PRESENT = "ProcModelChecks.OneOfConfigurationEntriesMustBePresent";

  /** The process model checks missing input parameter for configuration value message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_VALUE_INPUT_PARAM = "ProcModelChecks.MissingConfigurationValueInputParam";

  /** The process model checks missing output parameter for configuration value message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_VALUE_OUTPUT_PARAM = "ProcModelChecks.MissingConfigurationValueOutputParam";

  /** The process model checks missing activity for configuration value message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_VALUE_FROM_ACTIVITY = "ProcModelChecks.MissingConfigurationValueFromActivity";

  /** The process model checks missing configuration entry input message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_ENTRY_INPUT = "ProcModelChecks.MissingConfigurationEntryInput";

  /** The process model checks missing configuration entry output message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_CONFIGURATION_ENTRY_OUTPUT = "ProcModelChecks.MissingConfigurationEntryOutput";

  /** The process model checks value from activity is not available message key. */
  public static final String PROC_MODEL_CHECKS_VALUE_FROM_ACTIVITY_IS_NOT_AVAILABLE = "ProcModelChecks.ValueFromActivityIsNotAvailable";

  /** The process model checks value from input parameter is not available message key. */
  public static final String PROC_MODEL_CHECKS_VALUE_FROM_INPUT_PARAMETER_IS_NOT_AVAILABLE = "ProcModelChecks.ValueFromInputParameterIsNotAvailable";

  /** The process model checks value from output parameter is not available message key. */
  public static final String PROC_MODEL_CHECKS_VALUE_FROM_OUTPUT_PARAMETER_IS_NOT_AVAILABLE = "ProcModelChecks.ValueFromOutputParameterIsNotAvailable";

  /** The process model checks configuration entry activity unexpected datatype message key. */
  public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_ACTIVITY_UNEXPECTED_DATA_TYPE = "ProcModelChecks.ConfigurationEntryActivityUnexpectedDataType";

  /** The process model checks configuration entry input parameter unexpected datatype message key. */
  public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_INPUT_PARAMETER_UNEXPECTED_DATA_TYPE = "ProcModelChecks.ConfigurationEntryInputParameterUnexpectedDataType";

  /** The process model checks configuration entry output parameter unexpected datatype message key. */
  public static final String PROC_MODEL_CHECKS_CONFIGURATION_ENTRY_OUTPUT_PARAMETER_UNEXPECTED_DATA_TYPE = "ProcModelChecks.ConfigurationEntryOutputParameterUnexpectedDataType";

  /** The process model checks not user defined output parameter message key. */
  public static final String PROC_MODEL_CHECKS_OUTPUT_PARAMETERS_NOT_USERDEFINED = "ProcModelChecks.OutputParametersNotUserdefined";

  /** The process model checks input parameter not declared message key. */
  public static final String PROC_MODEL_CHECKS_INPUT_PARAMETER_NOT_DECLARED = "ProcModelChecks.InputParameterNotDeclared";

  /** The process model checks values not corresponding message key. */
  public static final String PROC_MODEL_CHECKS_VALUES_NOT_MATCH = "ProcModelChecks.ValuesNotMatch";

  /** The process model checks branch already used message key. */
  public static final String PROC_MODEL_CHECKS_BRANCH_ALREADY_USED = "ProcModelChecks.BranchAlreadyUsed";

  /** The process model checks branches not matches with decorated activity message key. */
  public static final String PROC_MODEL_CHECKS_BRANCHES_NOT_MATCH = "ProcModelChecks.BranchesNotMatch";

  /** The process model checks join node not found message key. */
  public static final String PROC_MODEL_CHECKS_JOIN_NOT_FOUND = "ProcModelChecks.JoinNotFound";

  /** The process model checks decorated node not found message key. */
  public static final String PROC_MODEL_CHECKS_BLOCK_NODE_NOT_FOUND = "ProcModelChecks.BlockNodeNotFound";

  /** The process model checks decorated not correct message key. */
  public static final String PROC_MODEL_CHECKS_BLOCK_NODE_NOT_CORRECT = "ProcModelChecks.BlockNodeNotCorrect";

  /** The process model checks data types not match message key. */
  public static final String PROC_MODEL_CHECKS_DATA_TYPES_NOT_MATCH = "ProcModelChecks.DataTypesNotMatch";

  /** The process model checks user defined data types not match message key. */
  public static final String PROC_MODEL_CHECKS_USER_DEFINED_DATA_TYPES_NOT_MATCH = "ProcModelChecks.UserDefinedDataTypesNotMatch";

  /** The process model checks parameter write or read data from data element message key. */
  public static final String PROC_MODEL_CHECKS_PARAMETER_WRITES_OR_READS_DATA_ELEMENT = "ProcModelChecks.ParameterWritesOrReadsDataElement";

  /** The process model checks no decision activity message key. */
  public static final String PROC_MODEL_CHECKS_NO_DECISION_ACTIVITY = "ProcModelChecks.NoDecisionActivity";

  /** The process model checks no valid decision parameter message key. */
  public static final String PROC_MODEL_CHECKS_NO_VALID_DECISION_PARAMETER = "ProcModelChecks.NoValidDecisionParameter";

  /** The process model checks null decision parameter message key. */
  public static final String PROC_MODEL_CHECKS_NULL_DECISION_PARAMETER = "ProcModelChecks.NullDecisionParameter";

  /** The process model checks no predefined set message key. */
  public static final String PROC_MODEL_CHECKS_NOT_IN_THE_SET = "ProcModelChecks.NotInTheSet";

  /** The process model checks no type integer message key. */
  public static final String PROC_MODEL_CHECKS_NO_TYPE_INTEGER = "ProcModelChecks.NoTypeInteger";

  /** The process model checks decision parameter not virtual message key. */
  public static final String PROC_MODEL_CHECKS_DECISION_PARAMETER_NOT_VIRTUAL = "ProcModelChecks.DecisionParameterNotVirtual";

  /** The process model checks mandatory decision parameter message key. */
  public static final String PROC_MODEL_CHECKS_MANDATORY_DECISION_PARAMETER = "ProcModelChecks.MandatoryDecisionParameter";

  /** The process model checks decision parameter is disabled message key. */
  public static final String PROC_MODEL_CHECKS_DECISION_PARAMETER_DISABLED = "ProcModelChecks.DecisionParameterDisabled";

  /** The process model checks remove user defined split node message key. */
  public static final String PROC_MODEL_CHECKS_REMOVE_SPLIT_NODE = "ProcModelChecks.RemoveSplitNode";

  /** The process model checks activity reads parameter message key. */
  public static final String PROC_MODEL_CHECKS_REMOVE_READ_DATA_ACCESS = "ProcModelChecks.RemoveReadDataAccess";

  /** The process model checks activity writes parameter message key. */
  public static final String PROC_MODEL_CHECKS_REMOVE_WRITE_DATA_ACCESS = "ProcModelChecks.RemoveWriteDataAccess";

  /** The process model checks process contains empty branch error message key. */
  public static final String PROC_MODEL_CHECKS_EMPTY_BRANCH = "ProcModelChecks.EmptyBranch";

  /** The process model checks activity node error message key. */
  public static final String PROC_MODEL_CHECKS_NODE_WITH_ACTIVITY = "ProcModelChecks.NodeWithActivity";

  /** The process model checks unspecified error message key. */
  public static final String PROC_MODEL_CHECKS_GENERAL_ERROR = "ProcModelChecks.GeneralError";
  
  /** The process model checks no edge error message key. */
  public static final String PROC_MODEL_CHECKS_NO_EDGE = "ProcModelChecks.NoEdge";

  /** The process model checks no decision id error message key. */
  public static final String PROC_MODEL_CHECKS_NO_DECISION_ID = "ProcModelChecks.NoDecisionID";

  /** The process model checks multiple edges error message key. */
  public static final String PROC_MODEL_CHECKS_MULTIPLE_EDGES = "ProcModelChecks.MultipleEdges";

  /** The process model checks unknown decision id error message key. */
  public static final String PROC_MODEL_CHECKS_UNKNOWN_DECISION_ID = "ProcModelChecks.UnknownDecisionID";

  /** The process model checks missing edge error message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_EDGE = "ProcModelChecks.MissingEdge";

  /** The process model checks null edge instead of a valid reference error message key. */
  public static final String PROC_MODEL_CHECKS_NULL_EDGE = "ProcModelChecks.NullEdge";

  /** The process model checks edge with different reference problem message key. */
  public static final String PROC_MODEL_CHECKS_EDGE_DIFFERENT_REFERENCE= "ProcModelChecks.EdgeDifferentReference";

  /** The process model checks naming not unique problem message key. */
  public static final String PROC_MODEL_CHECKS_NAMING_NOT_UNIQUE = "ProcModelChecks.NamingNotUnique";

  /** The process model checks StartFlow with duplicate Entry and id error message key. */
  public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_INPUT_PARAM = "ProcModelChecks.DuplicateEntriesInputParam";

  /** The process model checks EndFlow with duplicate Entry and id error message key. */
  public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_OUTPUT_PARAM = "ProcModelChecks.DuplicateEntriesOutputParam";

  /** The process model checks StartFlow with duplicate system data and id error message key. */
  public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_SYSTEM_INPUT_PARAM = "ProcModelChecks.DuplicateEntriesSystemInputParam";

  /** The process model checks EndFlow with duplicate system data and id error message key. */
  public static final String PROC_MODEL_CHECKS_DUPLICATE_ENTRIES_SYSTEM_OUTPUT_PARAM = "ProcModelChecks.DuplicateEntriesSystemOutputParam";

  /** The process model checks StartFlow with unequal source, target data type and id error message key. */
  public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_INPUT_PARAM = "ProcModelChecks.UnequalTypesInputParam";

  /** The process model checks EndFlow with unequal source, target data type and id error message key. */
  public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_OUTPUT_PARAM = "ProcModelChecks.UnequalTypesOutputParam";

  /** The process model checks StartFlow with unequal system source, target data type and id error message key. */
  public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_SYSTEM_INPUT_PARAM = "ProcModelChecks.UnequalTypesSystemInputParam";

  /** The process model checks EndFlow with unequal system source, target data type and id error message key. */
  public static final String PROC_MODEL_CHECKS_UNEQUAL_TYPES_SYSTEM_OUTPUT_PARAM = "ProcModelChecks.UnequalTypesSystemOutputParam";

  /** The process model checks StartFlow without a connector id error message key. */
  public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_INPUT_PARAM = "ProcModelChecks.NoConnectorIdInputParam";

  /** The process model checks EndFlow without a connector id error message key. */
  public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_OUTPUT_PARAM = "ProcModelChecks.NoConnectorIdOutputParam";

  /** The process model checks StartFlow system parameter without a connector id error message key. */
  public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_SYSTEM_INPUT_PARAM = "ProcModelChecks.NoConnectorIdSystemInputParam";

  /** The process model checks EndFlow system parameter without a connector id error message key. */
  public static final String PROC_MODEL_CHECKS_NO_CONNECTOR_ID_SYSTEM_OUTPUT_PARAM = "ProcModelChecks.NoConnectorIdSystemOutputParam";

  /** The process model checks start flow node false node type error message key. */
  public static final String PROC_MODEL_CHECKS_START_NODE_FALSE_TYPE = "ProcModelChecks.StartNodeFalseType";

  /** The process model checks end flow node false node type error message key. */
  public static final String PROC_MODEL_CHECKS_END_NODE_FALSE_TYPE = "ProcModelChecks.EndNodeFalseType";

  /** The process model checks incoming edges error message key. */
  public static final String PROC_MODEL_CHECKS_INCOMING_EDGES = "ProcModelChecks.IncomingEdges";

  /** The process model checks outgoing edges error message key. */
  public static final String PROC_MODEL_CHECKS_OUTGOING_EDGES = "ProcModelChecks.OutgoingEdges";
  
  /** The process model checks node with at least one predecessor error message key. */
  public static final String PROC_MODEL_CHECKS_NODE_WITH_AT_LEAST_ONE_PREDECESSOR = "ProcModelChecks.NodeWithAtLeastOnePredecessor";
  
  /** The process model checks node with exactly one predecessor error message key. */
  public static final String PROC_MODEL_CHECKS_NODE_WITH_EXACTLY_ONE_PREDECESSOR = "ProcModelChecks.NodeWithExactlyOnePredecessor";

  /** The process model checks node with at least one successor error message key. */
  public static final String PROC_MODEL_CHECKS_NODE_WITH_AT_LEAST_ONE_SUCCESSOR = "ProcModelChecks.NodeWithAtLeastOneSuccessor";

  /** The process model checks node with exactly one successor error message key. */
  public static final String PROC_MODEL_CHECKS_NODE_WITH_EXACTLY_ONE_SUCCESSOR = "ProcModelChecks.NodeWithExactlyOneSuccessor";

  /** The process model checks joined split node correct error message key. */
  public static final String PROC_MODEL_CHECKS_SPLIT_NODE_NOT_CORRECT = "ProcModelChecks.SplitNodeNotCorrect";
  
  /** The process model checks start node with null instead of the referenced node error message key. */
  public static final String PROC_MODEL_CHECKS_START_NODE_IS_NULL = "ProcModelChecks.StartNodeIsNull";

  /** The process model checks start node with unequal reference id error message key. */
  public static final String PROC_MODEL_CHECKS_DIFFERENT_START_NODE_IDS = "ProcModelChecks.DifferentStartNodeIDs";

  /** The process model checks end node with null instead of the referenced node error message key. */
  public static final String PROC_MODEL_CHECKS_END_NODE_IS_NULL = "ProcModelChecks.EndNodeIsNull";

  /** The process model checks end node with unequal reference id error message key. */
  public static final String PROC_MODEL_CHECKS_DIFFERENT_END_NODE_IDS = "ProcModelChecks.DifferentEndNodeIDs";

  /** The process model checks input parameter is not written error message key. */
  public static final String PROC_MODEL_CHECKS_INPUT_PARAMETER_IS_NOT_WRITTEN = "ProcModelChecks.InputParameterIsNotWritten";

  /** The process model checks no template input parameter error message key. */
  public static final String PROC_MODEL_CHECKS_NO_TEMPLATE_INPUT_PARAMETER = "ProcModelChecks.NoTemplateInputParameter";

  /** The process model checks disabled connector id error message key. */
  public static final String PROC_MODEL_CHECKS_DISABLED_CONNECTOR_ID = "ProcModelChecks.DisabledConnectorID";

  /** The process model checks disabled connector ids error message key. */
  public static final String PROC_MODEL_CHECKS_DISABLED_CONNECTOR_IDS = "ProcModelChecks.DisabledConnectorIDs";

  /** The process model checks connector id duplicate usage id error message key. */
  public static final String PROC_MODEL_CHECKS_DUPLICATE_CONNECTER_ID = "ProcModelChecks.DuplicateConnecterID";

  /** The process model checks connector id nonexistent usage id error message key. */
  public static final String PROC_MODEL_CHECKS_CONNECTED_NON_EXISTENT_CONNECTOR = "ProcModelChecks.ConnectedNonExistentConnector";

  /** The process model checks connector id disabled usage id error message key. */
  public static final String PROC_MODEL_CHECKS_CONNECTED_DISABLED_CONNECTOR = "ProcModelChecks.ConnectedDisabledConnector";

  /** The process model checks user defined split/join node is not null message key. */
  public static final String PROC_MODEL_CHECKS_TOPOLOGICAL_NODE_ID_IS_NOT_NULL = "ProcModelChecks.TopologicalNodeIDIsNotNull";

  /** The process model checks the amount of start flow participant parameters and ids error message key. */
  public static final String PROC_MODEL_CHECKS_DIFFERENT_AMOUNTS = "ProcModelChecks.DifferentAmounts";

  /** The process model checks the id of a process input parameter source/target error message key. */
  public static final String PROC_MODEL_CHECKS_WRONG_TOPOLOGICAL_ID = "ProcModelChecks.WrongTopologicalID";

  /** The process model checks unconnected input parameters error message key. */
  public static final String PROC_MODEL_CHECKS_UNCONNECTED_INPUT_PARAMETERS = "ProcModelChecks.UnconnectedInputParameters";

  /** The process model checks unconnected output parameters error message key. */
  public static final String PROC_MODEL_CHECKS_UNCONNECTED_OUTPUT_PARAMETERS = "ProcModelChecks.UnconnectedOutputParameters";

  /** The process model checks unconnected system input parameters error message key. */
  public static final String PROC_MODEL_CHECKS_UNCONNECTED_SYSTEM_INPUT_PARAMETERS = "ProcModelChecks.UnconnectedSystemInputParameters";

  /** The process model checks unconnected system output parameters error message key. */
  public static final String PROC_MODEL_CHECKS_UNCONNECTED_SYSTEM_OUTPUT_PARAMETERS = "ProcModelChecks.UnconnectedSystemOutputParameters";

  /** The process model checks no existing parameter error message key. */
  public static final String PROC_MODEL_CHECKS_NO_EXISTING_PARAMETER = "ProcModelChecks.NoExistingParameter";

  /** The process model checks disabled not optional input parameter message key. */
  public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_INPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalInputParameter";

  /** The process model checks disabled not optional system input parameter message key. */
  public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_SYSTEM_INPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalSystemInputParameter";

  /** The process model checks disabled not optional output parameter message key. */
  public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_OUTPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalOutputParameter";

  /** The process model checks disabled not optional system output parameter message key. */
  public static final String PROC_MODEL_CHECKS_DISABLED_NON_OPTIONAL_SYSTEM_OUTPUT_PARAMETER = "ProcModelChecks.DisabledNonOptionalSystemOutputParameter";

  /** The process model checks disabled parameter unknown access type error message key. */
  public static final String PROC_MODEL_CHECKS_DISABLED_PARAMETER_UNKNOWN_ACCESS_TYPE = "ProcModelChecks.DisabledParameterUnknownAccessType";

  /** The process model checks no parallel written error message key. */
  public static final String PROC_MODEL_CHECKS_NO_PARALLEL_WRITTEN = "ProcModelChecks.NoParallelWritten";

  /** The process model checks public data element error message key. */
  public static final String PROC_MODEL_CHECKS_PUBLIC_DATA_ELEMENT = "ProcModelChecks.PublicDataElement";

  /** The process model checks data element with parameter without PIP and SDP error message key. */
  public static final String PROC_MODEL_CHECKS_NO_PIP_AND_SDP = "ProcModelChecks.NoPIPAndSDP";

  /** The process model checks data element with parameter without SDP error message key. */
  public static final String PROC_MODEL_CHECKS_SDP_PARAMETER_NO_SDP = "ProcModelChecks.SDPParameterNoSDP";

  /** The process model checks service data parameter without SDP error message key. */
  public static final String PROC_MODEL_CHECKS_SOP_NO_SDP = "ProcModelChecks.SOPNoSDP";

  /** The process model checks service data parameter in building block without SDP error message key. */
  public static final String PROC_MODEL_CHECKS_SOP_NO_SDP_OF_NODE = "ProcModelChecks.SOPNoSDPOfNode";

  /** The process model checks parameter with user defined type without type name error message key. */
  public static final String PROC_MODEL_CHECKS_PARAMETER_NO_UDT_NAME = "ProcModelChecks.ParameterNoUDTName";

  /** The process model checks data element without name with user defined type error message key. */
  public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NO_UDT_NAME = "ProcModelChecks.DataElementNoUDTName";

  /** The process model checks data element without a supplied read access error message key. */
  public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NOT_SUPPLIED_READ_ACCESS = "ProcModelChecks.DataElementNotSuppliedReadAccess";

  /** The process model checks data element without a supplied read access of a node error message key. */
  public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NOT_SUPPLIED_READ_ACCESS_NODE_ID = "ProcModelChecks.DataElementNotSuppliedReadAccessNodeID";

  /** The process model checks edge code must be unique error message key. */
  public static final String PROC_MODEL_CHECKS_EDGE_CODE_NOT_UNIQUE = "ProcModelChecks.EdgeCodeNotUnique";

  /** The process model checks deadline error handler must have at least one escalation error message key. */
  public static final String PROC_MODEL_CHECKS_FINISH_WITH_DEFAULT_MEASURE_ESCALATION = "ProcModelChecks.FinishWithDefaultMeasureEscalation";

  /** The process model checks user defined enabled node error message key. */
  public static final String PROC_MODEL_CHECKS_ENABLED_NODE = "ProcModelChecks.EnabledNode";

  /** The process model checks node not suspensible error message key. */
  public static final String PROC_MODEL_CHECKS_NODE_NOT_SUSPENSIBLE = "ProcModelChecks.NodeNotSuspensible";

  /** The process model checks invalid setting of a process setting message key. */
  public static final String PROC_MODEL_CHECKS_INVALID_SETTING = "ProcModelChecks.InvalidSetting";

  /** The process model checks invalid parameter with empty configuration key message key. */
  public static final String PROC_MODEL_CHECKS_TEMPLATE_PARAMETER_EMPTY_CONFIGURATION_KEY = "ProcModelChecks.TemplateParameterEmptyConfigurationKey";

  /** The process model checks invalid node parameter with empty configuration key message key. */
  public static final String PROC_MODEL_CHECKS_NODE_PARAMETER_EMPTY_CONFIGURATION_KEY = "ProcModelChecks.NodeParameterEmptyConfigurationKey";

  /** The process model checks invalid escalation parameter with empty configuration key message key. */
  public static final String PROC_MODEL_CHECKS_EBP_PARAMETER_EMPTY_CONFIGURATION_KEY = "ProcModelChecks.EBPParameterEmptyConfigurationKey";

  /** The process model checks overlapping relative due date with others message key. */
  public static final String PROC_MODEL_CHECKS_EXCEED_RELATIVE_DUE_DATE = "ProcModelChecks.ExceedRelativeDueDate";

  /** The process model checks overlapping absolute due date with others message key. */
  public static final String PROC_MODEL_CHECKS_EXCEED_ABSOLUTE_DUE_DATE = "ProcModelChecks.ExceedAbsoluteDueDate";

  /** The process model checks mixed reference points for relative and absolute dates message key. */
  public static final String PROC_MODEL_CHECKS_DATES_MIXED_REFERENCE_POINTS = "ProcModelChecks.DatesMixedReferencePoints";

  /** The process model checks relative date as first escalation of unspecified deadline message key. */
  public static final String PROC_MODEL_CHECKS_FIRST_ESCALATION_RELATIVE = "ProcModelChecks.FirstEscalationRelative";

  /** The process model checks absolute date as first escalation of unspecified deadline message key. */
  public static final String PROC_MODEL_CHECKS_FIRST_ESCALATION_ABSOLUTE = "ProcModelChecks.FirstEscalationAbsolute";

  /** The process model checks no escalation set for deadline message key. */
  public static final String PROC_MODEL_CHECKS_NO_ESCALATION_SPECIFIED = "ProcModelChecks.NoEscalationSpecified";

  /** The process model checks BelleRo Client not start message key. */
  public static final String PROC_MODEL_CHECKS_ARISTA_FLOW_CLIENT_NOT_START = "ProcModelChecks.BelleRoClientNotStart";

  /** The process model checks no input parameters message key. */
  public static final String PROC_MODEL_CHECKS_NO_INPUT_PARAMETERS = "ProcModelChecks.NoInputParameters";

  /** The process model checks no input parameters on node message key. */
  public static final String PROC_MODEL_CHECKS_NO_INPUT_PARAMETERS_ON_NODE = "ProcModelChecks.NoInputParametersOnNode";

  /** The process model checks no opening process edge with type start flow message key. */
  public static final String PROC_MODEL_CHECKS_NO_START_NODE = "ProcModelChecks.NoStartNode";

  /** The process model checks incoming edge to start node with type start flow message key. */
  public static final String PROC_MODEL_CHECKS_START_NODE_WITH_INCOMING_EDGE = "ProcModelChecks.StartNodeWithIncomingEdge";

  /** The process model checks multiple outgoing edge from node message key. */
  public static final String PROC_MODEL_CHECKS_MULTIPLE_OUTGOING_EDGES = "ProcModelChecks.MultipleOutgoingEdges";

  /** The process model checks for a non-control edge message key. */
  public static final String PROC_MODEL_CHECKS_OUTGOING_NON_CONTROL_EDGE = "ProcModelChecks.OutgoingNonControlEdge";

  /** The process model checks for no outgoing control edge message key. */
  public static final String PROC_MODEL_CHECKS_NO_OUTGOING_CONTROL_EDGE = "ProcModelChecks.NoOutgoingControlEdge";

  /** The process model checks for no predecessors message key. */
  public static final String PROC_MODEL_CHECKS_NO_PREDECESSORS = "ProcModelChecks.NoPredecessors";

  /** The process model checks for no successors message key. */
  public static final String PROC_MODEL_CHECKS_NO_SUCCESSORS = "ProcModelChecks.NoSuccessors";

  /** The process model checks for condition one not met message key. */
  public static final String PROC_MODEL_CHECKS_CONDITION_ONE_NOT_MET = "ProcModelChecks.ConditionOneNotMet";

  /** The process model checks for condition two not met message key. */
  public static final String PROC_MODEL_CHECKS_CONDITION_TWO_NOT_MET = "ProcModelChecks.ConditionTwoNotMet";

  /** The process model checks for condition three not met message key. */
  public static final String PROC_MODEL_CHECKS_CONDITION_THREE_NOT_MET = "ProcModelChecks.ConditionThreeNotMet";

  /** The process model checks for condition four not met message key. */
  public static final String PROC_MODEL_CHECKS_CONDITION_FOUR_NOT_MET = "ProcModelChecks.ConditionFourNotMet";

  /** The process model checks node own transitive successors message key. */
  public static final String PROC_MODEL_CHECKS_NODE_OWN_TRANSITIVE_SUCCESSORS = "ProcModelChecks.NodeOwnTransitiveSuccessors";

  /** The process model checks node own transitive predecessors message key. */
  public static final String PROC_MODEL_CHECKS_NODE_OWN_TRANSITIVE_PREDECESSORS = "ProcModelChecks.NodeOwnTransitivePredecessors";

  /** The process model checks node sync edges own transitive successors and vice versa message key. */
  public static final String PROC_MODEL_CHECKS_NODE_SYNC_EDGES_OWN_TRANSITIVE_SUCCESSORS = "ProcModelChecks.NodeSyncEdgesOwnTransitiveSuccessors";

  /** The process model checks node sync edges own transitive predecessors and vice versa message key. */
  public static final String PROC_MODEL_CHECKS_NODE_SYNC_EDGES_OWN_TRANSITIVE_PREDECESSORS = "ProcModelChecks.NodeSyncEdgesOwnTransitivePredecessors";

  /** The process model checks no branch Nodes message key. */
  public static final String PROC_MODEL_CHECKS_NO_BRANCH_NODES = "ProcModelChecks.NoBranchNodes";
  
  /** The process model checks no start and split message key. */
  public static final String PROC_MODEL_CHECKS_NO_AND_SPLIT = "ProcModelChecks.NoAndSplit";

  /** The process model checks no start and join message key. */
  public static final String PROC_MODEL_CHECKS_NO_AND_JOIN = "ProcModelChecks.NoAndJoin";

  /** The process model checks endloop no transitive successor message key. */
  public static final String PROC_MODEL_CHECKS_ENDLOOP_NO_TRANSITIVE_SUCCESSOR = "ProcModelChecks.EndloopNoTransitiveSuccessor";

  /** The process model checks found pair block nodes message key. */
  public static final String PROC_MODEL_CHECKS_FOUND_PAIR_BLOCK_NODES = "ProcModelChecks.FoundPairBlockNodes";

  /** The process model checks found pair loop nodes message key. */
  public static final String PROC_MODEL_CHECKS_FOUND_PAIR_LOOP_NODES = "ProcModelChecks.FoundPairLoopNodes";

  /** The process model checks source destination node within the graph message key. */
  public static final String PROC_MODEL_CHECKS_SOURCE_OR_DESTINATION_NODE = "ProcModelChecks.SourceOrDestinationNode";
  
  /** The process model checks source destination node within the Loop Block message key. */
  public static final String PROC_MODEL_CHECKS_SOURCE_OR_DESTINATION_NODE_NOT_IN_LOOP_BLOCK = "ProcModelChecks.SourceOrDestinationNodeNotInLoopBlock";

  /** The process model checks unused data element within the graph message key. */
  public static final String PROC_MODEL_CHECKS_UNUSED_DATA_ELEMENT = "ProcModelChecks.UnusedDataElement";

  /** The process model checks data element never written message key. */
  public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NEVER_WRITTEN = "ProcModelChecks.DataElementNeverWritten";

  /** The process model checks data element never read message key. */
  public static final String PROC_MODEL_CHECKS_DATA_ELEMENT_NEVER_READ = "ProcModelChecks.DataElementNeverRead";

  /** The process model checks Decision Activity attached message key. */
  public static final String PROC_MODEL_CHECKS_DECISION_ACTIVITY_ATTACHED = "ProcModelChecks.DecisionActivityAttached";

  /** The process model checks LWPReference internal service exception message key. */
  public static final String PROC_MODEL_CHECKS_LWP_REFERENCE_INTERNAL_SERVICE_EXCEPTION = "ProcModelChecks.LWPReferenceInternalServiceException";

  /** The process model checks LWPReference illegal argument exception message key. */
  public static final String PROC_MODEL_CHECKS_LWP_REFERENCE_ILLEGAL_ARGUMENT_EXCEPTION = "ProcModelChecks.LWPReferenceIllegalArgumentException";

  /** The process model checks no EBP assigned to node message key. */
  public static final String PROC_MODEL_CHECKS_NO_EBP_ASSIGNED = "ProcModelChecks.NoEBPAssigned";

  /** The process model checks node reads data element without assigned EBP message key. */
  public static final String PROC_MODEL_CHECKS_READ_NODE_MISSING_EBP_ATTACHED = "ProcModelChecks.ReadNodeMissingEBPAttached";

  /** The process model checks node writes data element without assigned EBP message key. */
  public static final String PROC_MODEL_CHECKS_WRITTEN_NODE_MISSING_EBP_ATTACHED = "ProcModelChecks.WrittenNodeMissingEBPAttached";
  
  /** The process model checks missing node staffassignment rule message key. */
  public static final String PROC_MODEL_CHECKS_MISSING_STAFFASSIGNMENT_RULE = "ProcModelChecks.MissingStaffassignmentRule";

  /** The process model checks node staffassignment rule evaluation exeptions message key. */
  public static final String PROC_MODEL_CHECKS_EXCEPTION_STAFFASSIGNMENT_RULE = "ProcModelChecks.ExceptionStaffassignmentRule";

  /** The process model checks node staffassignment rule errors message key. */
  public static final String PROC_MODEL_CHECKS_ERROR_STAFFASSIGNMENT_RULE = "ProcModelChecks.ErrorStaffassignmentRule";

  /** The process model checks node staffassignment rule message key. */
  public static final String PROC_MODEL_CHECKS_NODE_STAFFASSIGNMENT_RULE = "ProcModelChecks.NodeStaffassignmentRule";

  
  /** The process model checks BSH script parameter not set message key. */
  public static final String ACT_CHECKS_BSH_SCRIPT_PARAMETER_MUST_BE_SET = "ActTypeChecks.BSH.ScriptParameterMustBeSet";
  
  /** The process model checks BSH script parameter syntax errors message key. */
  public static final String ACT_CHECKS_BSH_SCRIPT_HAS_SYNTAX_ERRORS = "ActTypeChecks.BSH.ScriptHasSyntaxErrors";

  /** The process model checks BSH script parameter leads to an error message key. */
  public static final String ACT_CHECKS_BSH_SCRIPT_LEADS_TO_AN_ERROR = "ActTypeChecks.BSH.ScriptLeadsToAnError";
  
  /** The process model checks BSH parameter name not valid message key. */
  public static final String ACT_CHECKS_BSH_PARAMETER_NAME_IS_NOT_VALID = "ActTypeChecks.BSH.ParameterNameIsNotValid";
  
  /** The process model checks BSH activity type configuration must be set message key. */
  public static final String ACT_CHECKS_BSH_CONFIGURATION_FIELD_MUST_BE_SET = "ActTypeChecks.BSH.ConfigurationFieldMustBeSet";
  
  /** The process model checks BSH activity type configuration unknown value message key. */
  public static final String ACT_CHECKS_BSH_CONFIGURATION_FIELD_UNKNOWN_VALUE = "ActTypeChecks.BSH.ConfigurationFieldUnknownValue";

  /** The process model checks BSH name of file access parameter is reserved message key. */
  public static final String ACT_CHECKS_BSH_NAME_IS_RESERVED = "ActTypeChecks.BSH.NameIsReserved";

  
  /** The process model checks EXE activity requires SWT context message key. */
  public static final String ACT_CHECKS_EXE_ACTIVITY_REQUIRES_SWT_CONTEXT = "ActTypeChecks.EXE.ActivityRequiresSWTContext";
  
  /** The process model checks EXE activity requires command URI message key. */
  public static final String ACT_CHECKS_EXE_ACTIVITY_REQUIRES_COMMAND_URI = "ActTypeChecks.EXE.ActivityRequiresCommandUri";
  
  /** The process model checks EXE is not a file URI message key. */
  public static final String ACT_CHECKS_EXE_IS_NOT_A_FILE_URI = "ActTypeChecks.EXE.IsNotAFileUri";
  
  /** The process model checks EXE file URI not valid message key. */
  public static final String ACT_CHECKS_EXE_FILE_URI_NOT_VALID = "ActTypeChecks.EXE.FileUriNotValid";
  
  /** The process model checks EXE parameter does not appear in the CLA message key. */
  public static final String ACT_CHECKS_EXE_PARAMETER_NOT_APPEAR_IN_CLA = "ActTypeChecks.EXE.ParameterNotAppearInCLA";
  
  /** The process model checks EXE UDT parameters forbidden message key. */
  public static final String ACT_CHECKS_EXE_UDT_PARAMETERS_FORBIDDEN = "ActTypeChecks.EXE.UDTParametersForbidden";
  
  /** The process model checks EXE only one return parameter message key. */
  public static final String ACT_CHECKS_EXE_ONLY_ONE_RETURN_PARAMETER = "ActTypeChecks.EXE.OnlyOneReturnParameter";
  
  /** The process model checks EXE position must be null message key. */
  public static final String ACT_CHECKS_EXE_POSITION_MUST_BE_NULL = "ActTypeChecks.EXE.PositionMustBeNull";
  
  /** The process model checks EXE data type must be integer message key. */
  public static final String ACT_CHECKS_EXE_DATA_TYPE_MUST_BE_INTEGER = "ActTypeChecks.EXE.DataTypeMustBeInteger";
  
  /** The process model checks EXE parameter positions not connected message key. */
  public static final String ACT_CHECKS_EXE_PARAMETER_POSITIONS_NOT_CONNECTED = "ActTypeChecks.EXE.ParameterPositionsNotConnected";
  
  /** The process model checks EXE activity requires null GUI context message key. */
  public static final String ACT_CHECKS_EXE_ACTIVITY_REQUIRES_NULL_GUICONTEXT = "ActTypeChecks.EXE.ActivityRequiresNullGUIContext";
  
  /** The process model checks EXE input parameter missing position message key. */
  public static final String ACT_CHECKS_EXE_INPUT_PARAMETER_MISSING_POSITION = "ActTypeChecks.EXE.InputParameterMissingPosition";
  
  /** The process model checks EXE output parameter missing position message key. */
  public static final String ACT_CHECKS_EXE_OUTPUT_PARAMETER_MISSING_POSITION = "ActTypeChecks.EXE.OutputParameterMissingPosition";
  
  /** The process model checks EXE input parameter invalid position value  message key. */
  public static final String ACT_CHECKS_EXE_INPUT_PARAMETER_HAS_INVALID_POSITION_VALUE = "ActTypeChecks.EXE.InputParameterHasInvalidPositionValue";
  
  /** The process model checks EXE output parameter invalid position value  message key. */
  public static final String ACT_CHECKS_EXE_OUTPUT_PARAMETER_HAS_INVALID_POSITION_VALUE = "ActTypeChecks.EXE.OutputParameterHasInvalidPositionValue";

  /** The process model checks EXE input parameter position already used  message key. */
  public static final String ACT_CHECKS_EXE_INPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.EXE.InputParameterPositionAlreadyUsed";

  /** The process model checks EXE output parameter position already used  message key. */
  public static final String ACT_CHECKS_EXE_OUTPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.EXE.OutputParameterPositionAlreadyUsed";
  
  
  /** The process model checks GenForm another form environment found message key. */
  public static final String ACT_CHECKS_GEN_FORM_ANOTHER_FORM_ENVIRONMENT_FOUND = "ActTypeChecks.GenForm.AnotherFormEnvironmentFound";

  
  /** The process model checks Java parameter positions not connected message key. */
  public static final String ACT_CHECKS_JAVA_PARAMETER_POSITIONS_NOT_CONNECTED = "ActTypeChecks.Java.ParameterPositionsNotConnected";

  /** The process model checks Java output parameter not of type userdefined value . */
  public static final String ACT_CHECKS_JAVA_OUTPUT_PARAM_NOT_OF_TYPE_USERDEFINED = "ActTypeChecks.Java.OutputParamNotOfTypeUserdefined";

  /** The process model checks Java input parameter not of type userdefined value. */
  public static final String ACT_CHECKS_JAVA_INPUT_PARAM_NOT_OF_TYPE_USERDEFINED = "ActTypeChecks.Java.InputParamNotOfTypeUserdefined";

  /** The process model checks UDTs of Java input and output parameters not match  message key. */
  public static final String ACT_CHECKS_JAVA_UDTS_FROM_OUTPUT_AND_INPUT_PARAMETERS_NOT_MATCH = "ActTypeChecks.Java.UDTsFromOutputAndInputParametersNotMatch";

  /** The process model checks native data types of java input and output parameters not match  message key. */
  public static final String ACT_CHECKS_JAVA_NDTS_FROM_OUTPUT_AND_INPUT_PARAMETERS_NOT_MATCH = "ActTypeChecks.Java.NDTsFromOutputAndInputParametersNotMatch";

  /** The process model checks Java input parameter missing position value. */
  public static final String ACT_CHECKS_JAVA_INPUT_PARAMETER_POSITION_IS_MISSING = "ActTypeChecks.Java.InputParameterPositionIsMissing";

  /** The process model checks Java output parameter missing position value. */
  public static final String ACT_CHECKS_JAVA_OUTPUT_PARAMETER_POSITION_IS_MISSING = "ActTypeChecks.Java.OutputParameterPositionIsMissing";

  /** The process model checks Java input parameter invalid position value. */
  public static final String ACT_CHECKS_JAVA_INVALID_INPUT_PARAMETER_POSITION_VALUE = "ActTypeChecks.Java.InvalidInputParameterPositionValue";

  /** The process model checks Java output parameter invalid position value. */
  public static final String ACT_CHECKS_JAVA_INVALID_OUTPUT_PARAMETER_POSITION_VALUE = "ActTypeChecks.Java.InvalidOutputParameterPositionValue";

  /** The process model checks Java input parameter position already used. */
  public static final String ACT_CHECKS_JAVA_INPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.Java.InputParameterPositionAlreadyUsed";

  /** The process model checks Java output parameter position already used. */
  public static final String ACT_CHECKS_JAVA_OUTPUT_PARAMETER_POSITION_ALREADY_USED = "ActTypeChecks.Java.OutputParameterPositionAlreadyUsed";

  /** The process model checks if class name is missing. */
  public static final String ACT_CHECKS_JAVA_NO_CLASS_NAME = "ActTypeChecks.Java.NoClassName";

  /** The process model checks if qualified class name is valid. */
  public static final String ACT_CHECKS_JAVA_NO_VALID_QUALIFIED_CLASS_NAME = "ActTypeChecks.Java.NoValidQualifiedClassName";

  /** The process model checks if native data type missing input. */
  public static final String ACT_CHECKS_JAVA_NO_NATIVE_DATA_TYPE_INPUT = "ActTypeChecks.Java.NoNativeDataTypeInput";

  /** The process model checks if native data type missing output. */
  public static final String ACT_CHECKS_JAVA_NO_NATIVE_DATA_TYPE_OUTPUT = "ActTypeChecks.Java.NoNativeDataTypeOutput";

  /** The process model checks if parameter type missing input. */
  public static final String ACT_CHECKS_JAVA_NO_VALID_PARAMETER_TYPE_INPUT = "ActTypeChecks.Java.NoValidParameterTypeInput";

  /** The process model checks if parameter type missing output. */
  public static final String ACT_CHECKS_JAVA_NO_VALID_PARAMETER_TYPE_OUTPUT = "ActTypeChecks.Java.NoValidParameterTypeOutput";

  /** The process model checks if native data type input not compatible. */
  public static final String ACT_CHECKS_JAVA_NATIVE_DATA_TYPE_INPUT_NOT_COMPATIBLE = "ActTypeChecks.Java.NativeDataTypeInputNotCompatible";

  /** The process model checks if native data type output not compatible. */
  public static final String ACT_CHECKS_JAVA_NATIVE_DATA_TYPE_OUTPUT_NOT_COMPATIBLE = "ActTypeChecks.Java.NativeDataTypeOutputNotCompatible";

  /** The process model checks if wrong context used. */
  public static final String ACT_CHECKS_JAVA_WRONG_CONTEXT_USED = "ActTypeChecks.Java.WrongContextUsed";

  
  /** The process model error for checking unknown operation message key. */
  public static final String ACT_CHECKS_OM_ACCESS_UNKNOWN_OPERATION_ENCOUNTERED = "ActTypeChecks.OmAccess.UnknownOperationEncountered";
  
  /** The process model error for checking unknown entity type message key. */
  public static final String ACT_CHECKS_OM_ACCESS_UNKNOWN_ENTITY_TYPE = "ActTypeChecks.OmAccess.UnknownEntityType";

  /** The process modell error for entity param identifier message key. */
  public static final String ACT_CHECKS_OM_ACCESS_PARAM_IDENTIFIER_NOT_INDENTIFY_ENTITY_TYPE = "ActTypeChecks.OmAccess.ParamIdentifierNotIndentifyEntityType";

  /** The process model error for usage of entity type message key. */
  public static final String ACT_CHECKS_OM_ACCESS_USAGE_OF_ENTITY_TYPE = "ActTypeChecks.OmAccess.UsageOfEntityType";

  /** The process model error for organisation policy message key. */
  public static final String ACT_CHECKS_OM_ACCESS_PROBLEM_WITH_ORG_POLICY = "ActTypeChecks.OmAccess.ProblemWithOrgPolicy";

  /** The process model error for entity type message key. */
  public static final String ACT_CHECKS_OM_ACCESS_ENTITY_TYPES_NOT_MATCH = "ActTypeChecks.OmAccess.EntityTypesNotMatch";

  /** The process model error for not existing input parameter message key. */
  public static final String ACT_CHECKS_OM_ACCESS_REFERENCED_INPUT_PARAMETER_NOT_EXIST = "ActTypeChecks.OmAccess.ReferencedInputParameterNotExist";

  /** The process model error for not expected data type message key. */
  public static final String ACT_CHECKS_OM_ACCESS_REFERENCED_INPUT_PARAM_NOT_HAVE_EXPECTED_DT = "ActTypeChecks.OmAccess.ReferencedInputParamNotHaveExpectedDT";

  /** The process model error for missing input parameter entry message key. */
  public static final String ACT_CHECKS_OM_ACCESS_MISSING_ENTRY = "ActTypeChecks.OmAccess.MissingEntry";

  /** The process model error for unkwon employee relation message key. */
  public static final String ACT_CHECKS_OM_ACCESS_UNKNOWN_RELATION_TYPE = "ActTypeChecks.OmAccess.UnknownRelationType";

  /** The process model error for include disabled entires message key. */
  public static final String ACT_CHECKS_OM_ACCESS_INCLUDE_DISABLED_NOT_SET = "ActTypeChecks.OmAccess.IncludeDisabledNotSet";

  
  /** The process model check value cannot be checked positive result message key. */
  public static final String ACT_CHECKS_SCRIPTING_VALUE_CANNOT_BE_CHECKED = "ActTypeChecks.Scripting.ValueCannotBeChecked";
  
  /** The process model check configuration entry is missing positive result message key. */
  public static final String ACT_CHECKS_SCRIPTING_CONFIGURATION_ENTRY_IS_MISSING = "ActTypeChecks.Scripting.ConfigurationEntryIsMissing";
  
  /** The process model check configuration entry could not be parsed positive result message key. */
  public static final String ACT_CHECKS_SCRIPTING_CONFIGURATION_ENTRY_COULD_NOT_BE_PARSED = "ActTypeChecks.Scripting.ConfigurationEntryCouldNotBeParsed";
  
  
  /** The process model errors for SQL activity check returning if an ATPCF has an invalid integer value message key. */
  public static final String ACT_CHECKS_SQL_ATPCF_HAS_INVALID_INTEGER_VALUE = "ActTypeChecks.SQL.ATPCFHasInvalidIntegerValue";
  
  /** The process model error for SQL activity check returning if an ATPCF has an negative value message key. */
  public static final String ACT_CHECKS_SQL_ATPCF_HAS_NEGATIVE_VALUE = "ActTypeChecks.SQL.ATPCFHasNegativeValue";
  
  /** The process model error for SQL activity check returning if an entry is missing or has no value message key. */
  public static final String ACT_CHECKS_SQL_ENTRY_IS_MISSING_OR_HAS_NO_VALUE = "ActTypeChecks.SQL.EntryIsMissingOrHasNoValue";
  
  /** The process model error for SQL activity check returning if an input parameter never used message key. */
  public static final String ACT_CHECKS_SQL_INPUT_PARAMETER_NEVER_USED = "ActTypeChecks.SQL.InputParameterNeverUsed";
  
  /** The process model error for SQL activity check returning if an input parameter not exist message key. */
  public static final String ACT_CHECKS_SQL_INPUT_PARAMETER_NOT_EXIST = "ActTypeChecks.SQL.InputParameterNotExist";
  
  /** The process model error for SQL activity check returning if an JDBC type not recognised message key. */
  public static final String ACT_CHECKS_SQL_JDBC_TYPE_NOT_RECOGNISED = "ActTypeChecks.SQL.JdbcTypeNotRecognised";
  
  /** The process model error for SQL activity check returning if input/output parameters must have elements message key. */
  public static final String ACT_CHECKS_SQL_MUST_HAVE_ELEMENTS = "ActTypeChecks.SQL.MustHaveElements";
  
  /** The process model error for SQL activity check returning if no activity-specific configuration of a parameter message key. */
  public static final String ACT_CHECKS_SQL_NO_ACTIVITY_TYPE_PARAM_CONFIGURATION = "ActTypeChecks.SQL.NoActivityTypeParamConfiguration";
  
  /** The process model error for SQL activity check returning if an optional output parameter must have a value message key. */
  public static final String ACT_CHECKS_SQL_NO_VALUE_IS_SUPPLIED = "ActTypeChecks.SQL.NoValueIsSupplied";
  
  /** The process model error for SQL activity check returning if only one of SQL.ACTIVITY_TYPE_PARAM_CONFIG values must defined message key. */
  public static final String ACT_CHECKS_SQL_ONLY_ONE_OF_ACT_TYPE_PARAM_CONFIG_FIELDS = "ActTypeChecks.SQL.OnlyOneofActTypeParamConfigFields";
  
  /** The process model error for SQL activity check returning if an optional output parameter never written message key. */
  public static final String ACT_CHECKS_SQL_OPTIONAL_OUTPUT_PARAM_NEVER_WRITTEN = "ActTypeChecks.SQL.OptionalOutputParamNeverWritten";
  
  /** The process model error for SQL activity check returning if an output parameter is written twice message key. */
  public static final String ACT_CHECKS_SQL_OUTPUT_PARAMETER_IS_WRITTEN_TWICE = "ActTypeChecks.SQL.OutputParameterIsWrittenTwice";
  
  /** The process model error for SQL activity check returning if an output parameter not exist message key. */
  public static final String ACT_CHECKS_SQL_OUTPUT_PARAMETER_NOT_EXIST = "ActTypeChecks.SQL.OutputParameterNotExist";
  
  /** The process model error for SQL activity check returning if a referenced input parameter has a different data type message key. */
  public static final String ACT_CHECKS_SQL_REFERENCE_INPUT_PARAM_DIFFERENT_DATA_TYPE = "ActTypeChecks.SQL.ReferenceInputParamDifferentDataType";
  
  /** The process model error for SQL activity check returning if a referenced output parameter has a different data type message key. */
  public static final String ACT_CHECKS_SQL_REFERENCE_OUTPUT_PARAM_DIFFERENT_DATA_TYPE = "ActTypeChecks.SQL.ReferenceOutputParamDifferentDataType";
  
  /** The process model error for SQL activity check returning if the SQL statement is empty or blank string message key. */
  public static final String ACT_CHECKS_SQL_SQL_STATEMENT_IS_EMPTY_OR_BLANK_STRING = "ActTypeChecks.SQL.SqlStatementIsEmptyOrBlankString";
  
  /** The process model error for SQL activity check returning if a master table name must not blank or contains no spaces message key. */
  public static final String ACT_CHECKS_SQL_TABLE_NAME_NOT_BLANK_OR_CONTAINS_NO_SPACES = "ActTypeChecks.SQL.TableNameNotBlankOrContainsNoSpaces";
  
  /** The process model error for SQL activity check returning if an unknown operation encountered message key. */
  public static final String ACT_CHECKS_SQL_UNKNOWN_OPERATION_ENCOUNTERED = "ActTypeChecks.SQL.UnknownOperationEncountered";
  
  /** The process model error for SQL activity check returning if a value of an output parameter is written twice message key. */
  public static final String ACT_CHECKS_SQL_VALUE_OF_OUTPUT_PARAM_IS_WRITTEN_TWICE = "ActTypeChecks.SQL.ValueOfOutputParamIsWrittenTwice";

  /** The process model error for SurveyJS activity check if file question needs udt parameter message key. */
  public static final String ACT_CHECKS_SURVEY_JS_FILE_QUESTION_NEEDS_UDT_PARAMETER = "ActTypeChecks.SurveyJS.FileQuestionNeedsUdtParameter";

  /** The process model error for SurveyJS activity check if file question is stored as text parameter message key. */
  public static final String ACT_CHECKS_SURVEY_JS_FILE_QUESTION_STORE_DATA_AS_TEXT_WARNING = "ActTypeChecks.SurveyJS.FileQuestionStoreDataAsTextWarning";

  /** The process model error for SurveyJS activity check if survey data parameter has wrong type message key. */
  public static final String ACT_CHECKS_SURVEY_JS_SURVEY_DATA_PARAM_WRONG_TYPE = "ActTypeChecks.SurveyJS.SurveyDataParamWrongType";

  /** The process model error for SurveyJS activity check if error during parsing survey creator message key. */
  public static final String ACT_CHECKS_SURVEY_JS_ERROR_PARSING_SURVEY = "ActTypeChecks.SurveyJS.ErrorParsingSurvey";

  /** The process model error for SurveyJS activity check if no Survey Creator JSON found message key. */
  public static final String ACT_CHECKS_SURVEY_JS_NO_SURVEY_DEFINITION_FOUND = "ActTypeChecks.SurveyJS.NoSurveyDefinitionFound";


  /** The process model error for checking default value context is used message key. */
  public static final String ACT_CHECKS_DEF_VAL_CONTEXT_IS_USED = "ActTypeChecks.DefValue.ContextIsUsed";
  
  /** The process model error for checking no default value type message key. */
  public static final String ACT_CHECKS_DEF_VAL_NO_DEFAULT_VALUE = "ActTypeChecks.DefValue.NoDefaultValue";


  /** The process model error for FileIO activity check returning if an input parameter for readed files not exists message key. */
  public static final String ACT_CHECKS_FILE_IO_INPUT_PARAMETER_FOR_INPUT_NOT_EXISTS = "ActTypeChecks.FileIO.InputParameterForInputNotExists";
  
  /** The process model error for FileIO activity check returning if an input parameter for writed files not exists message key. */
  public static final String ACT_CHECKS_FILE_IO_INPUT_PARAMETER_FOR_OUTPUT_NOT_EXISTS = "ActTypeChecks.FileIO.InputParameterForOutputNotExists";
  
  /** The process model error for FileIO activity check returning if an input parameter never used message key. */
  public static final String ACT_CHECKS_FILE_IO_INPUT_PARAMETER_NEVER_USED = "ActTypeChecks.FileIO.InputParameterNeverUsed";
  
  /** The process model error for FileIO activity check returning if an input parameter for input not has required data type uri message key. */
  public static final String ACT_CHECKS_FILE_IO_INPUT_PARAM_FOR_INPUT_NOT_HAS_REQUIRED_DATA_TYPE_URI = "ActTypeChecks.FileIO.InputParamForInputNotHasRequiredDataTypeUri";
  
  /** The process model error for FileIO activity check returning if an input parameter for output not has required data type uri message key. */
  public static final String ACT_CHECKS_FILE_IO_INPUT_PARAM_FOR_OUTPUT_NOT_HAS_REQUIRED_DATA_TYPE_URI = "ActTypeChecks.FileIO.InputParamForOutputNotHasRequiredDataTypeUri";
  
  /** The process model error for FileIO activity check returning if an invalid input file URI encountered message key. */
  public static final String ACT_CHECKS_FILE_IO_INVALID_INPUT_FILE_URI = "ActTypeChecks.FileIO.InvalidInputFileUri";
  
  /** The process model error for FileIO activity check returning if an invalid input URI encountered message key. */
  public static final String ACT_CHECKS_FILE_IO_INVALID_INPUT_URI = "ActTypeChecks.FileIO.InvalidInputUri";
  
  /** The process model error for FileIO activity check returning if an invalid output file URI encountered message key. */
  public static final String ACT_CHECKS_FILE_IO_INVALID_OUTPUT_FILE_URI = "ActTypeChecks.FileIO.InvalidOutputFileUri";
  
  /** The process model error for FileIO activity check returning if an invalid output URI encountered message key. */
  public static final String ACT_CHECKS_FILE_IO_INVALID_OUTPUT_URI = "ActTypeChecks.FileIO.InvalidOutputUri";
  
  /** The process model error for FileIO activity check returning if reading files into an output parameter not supported message key. */
  public static final String ACT_CHECKS_FILE_IO_NO_READING_FILES_INTO_OUTPUT_PARAM = "ActTypeChecks.FileIO.NoReadingFilesIntoOutputParam";
  
  /** The process model error for FileIO activity check returning if writing files from an input parameter not supported message key. */
  public static final String ACT_CHECKS_FILE_IO_NO_WRITING_FILES_FROM_INPUT_PARAM = "ActTypeChecks.FileIO.NoWritingFilesFromInputParam";
  
  /** The process model error for FileIO activity check returning if one of fileAccessParamName fields for an input parameter must be specified message key. */
  public static final String ACT_CHECKS_FILE_IO_ONE_OF_BOTH_MUST_BE_SPECIFIED_FOR_INPUT_PARAM = "ActTypeChecks.FileIO.OneOfBothMustBeSpecifiedForInputParam";
  
  /** The process model error for FileIO activity check returning if one of fileAccessParamName fields for an output parameter must be specified message key. */
  public static final String ACT_CHECKS_FILE_IO_ONE_OF_BOTH_MUST_BE_SPECIFIED_FOR_OUTPUT_PARAM = "ActTypeChecks.FileIO.OneOfBothMustBeSpecifiedForOutputParam";
  
  /** The process model error for FileIO activity check returning if only one of fileAccessParamName fields for an input parameter may be specified message key. */
  public static final String ACT_CHECKS_FILE_IO_ONLY_ONE_MAY_BE_SPECIFIED_FOR_INPUT_PARAM = "ActTypeChecks.FileIO.OnlyOneMayBeSpecifiedForInputParam";
  
  /** The process model error for FileIO activity check returning if only one of fileAccessParamName fields for an output parameter may be specified message key. */
  public static final String ACT_CHECKS_FILE_IO_ONLY_ONE_MAY_BE_SPECIFIED_FOR_OUTPUT_PARAM = "ActTypeChecks.FileIO.OnlyOneMayBeSpecifiedForOutputParam";
  
  /** The process model error for FileIO activity check returning if configured operation not supported message key. */
  public static final String ACT_CHECKS_FILE_IO_OPERATION_NOT_SUPPORTED = "ActTypeChecks.FileIO.OperationNotSupported";
  
  /** The process model error for FileIO activity check returning if an string input parameters with unknown encoding configured message key. */
  public static final String ACT_CHECKS_FILE_IO_STRING_INPUT_PARAM_UNKWNOWN_ENCODING = "ActTypeChecks.FileIO.StringInputParamUnkwnownEncoding";
  
  /** The process model error for FileIO activity check returning if an string output parameters with unknown encoding configured message key. */
  public static final String ACT_CHECKS_FILE_IO_STRING_OUTPUT_PARAM_UNKWNOWN_ENCODING = "ActTypeChecks.FileIO.StringOutputParamUnkwnownEncoding";
  
  
  /** The process model error for File Transfer check if port is a valid positive number message key. */
  public static final String ACT_CHECKS_FILE_TRANSFER_PORT_MUST_BE_A_NUMBER = "ActTypeChecks.FileTransfer.PortMustBeANumber";
  
  /** The process model error for File Transfer positive number message key. */
  public static final String ACT_CHECKS_FILE_TRANSFER_POSITIVE_NUMBER = "ActTypeChecks.FileTransfer.PositiveNumber";
  
  
  /** The process model message for FormatMail activity check returning if unsupported format style encountered message key. */
  public static final String ACT_CHECKS_FORMAT_MAIL_FORMAT_STYLE_NOT_ALLOWED = "ActTypeChecks.FormatMail.FormatStyleNotAllowed";
  
  /** The process model message for FormatMail activity check returning if invalid format locale encountered message key. */
  public static final String ACT_CHECKS_FORMAT_MAIL_INVALID_FORMAT_LOCALE = "ActTypeChecks.FormatMail.InvalidFormatLocale";
  
  /** The process model message for FormatMail activity check returning if an email body parameter has not all message arguments formatted message key. */
  public static final String ACT_CHECKS_FORMAT_MAIL_UNFORMATTED_EMAIL_BODY = "ActTypeChecks.FormatMail.UnformattedEmailBody";
  
  /** The process model message for FormatMail activity check returning if an email subject parameter has not all message arguments formatted message key. */
  public static final String ACT_CHECKS_FORMAT_MAIL_UNFORMATTED_EMAIL_SUBJECT = "ActTypeChecks.FormatMail.UnformattedEmailSubject";
  
  
  /** The process model error for HTTP activity check returning if fasle data type for an input parameter encountered message key. */
  public static final String ACT_CHECKS_HTTP_INPUT_PARAM_FALSE_DATA_TYPE = "ActTypeChecks.HTTP.InputParamFalseDataType";
  
  /** The process model error for HTTP activity check returning if invalid specified URL encountered message key. */
  public static final String ACT_CHECKS_HTTP_INVALID_SPECIFIED_URL = "ActTypeChecks.HTTP.InvalidSpecifiedUrl";
  
  /** The process model error for HTTP activity check returning if number of attempts must be positive message key. */
  public static final String ACT_CHECKS_HTTP_NUMBER_OF_ATTEMPTS_MUST_BE_POSITIVE = "ActTypeChecks.HTTP.NumberOfAttemptsMustBePositive";
  
  /** The process model error for HTTP activity check returning if false data type for an output parameter encountered message key. */
  public static final String ACT_CHECKS_HTTP_OUTPUT_PARAM_FALSE_DATA_TYPE = "ActTypeChecks.HTTP.OutputParamFalseDataType";
  
  /** The process model error for HTTP activity check returning if unknown operation encountered message key. */
  public static final String ACT_CHECKS_HTTP_UNKNOWN_OPERATION_ENCOUNTERD = "ActTypeChecks.HTTP.UnknownOperationEncounterd";
  
  
  /** The process model error for checking string format activity if data type ot supported message key. */
  public static final String ACT_CHECKS_STRING_FORMAT_DATA_TYPE_NOT_SUPPORTED = "ActTypeChecks.StringFormat.DataTypeNotSupported";

  /** The process model error for checking string format activity if invalid specified locale message key. */
  public static final String ACT_CHECKS_STRING_FORMAT_INVALID_SPECIFIED_LOCALE = "ActTypeChecks.StringFormat.InvalidSpecifiedLocale";
  
  /** The process model error for checking string format activity if no specified format string message key. */
  public static final String ACT_CHECKS_STRING_FORMAT_NO_SPECIFIED_FORMAT_STRING = "ActTypeChecks.StringFormat.NoSpecifiedFormatString";
  
  /** The process model error for checking string format activity if number format arguments message key. */
  public static final String ACT_CHECKS_STRING_FORMAT_NUMBER_FORMAT_ARGUMENTS = "ActTypeChecks.StringFormat.NumberFormatArguments";
  
  /** The process model error for checking string format activity if same argument index message key. */
  public static final String ACT_CHECKS_STRING_FORMAT_SAME_ARGUMENT_INDEX = "ActTypeChecks.StringFormat.SameArgumentIndex";
  
  /** The process model error for checking string format activity has no formatted format string message key. */
  public static final String ACT_CHECKS_STRING_FORMAT_UNFORMATTED_FORMAT_STRING = "ActTypeChecks.StringFormat.UnformattedFormatString";
  
  /** The process model error for checking string format activity has unrecognized specified format style message key. */
  public static final String ACT_CHECKS_STRING_FORMAT_UNRECOGNIZED_SPECIFIED_FORMAT_STYLE = "ActTypeChecks.StringFormat.UnrecognizedSpecifiedFormatStyle";
  
  
  /** The process model error for Wait check returning if duration not negative message key. */
  public static final String ACT_CHECKS_WAIT_DURATION_NOT_NEGATIVE = "ActTypeChecks.Wait.DurationNotNegative";
  
  /** The process model error for Wait check returning if output params not supported message key. */
  public static final String ACT_CHECKS_WAIT_OUTPUT_PARAMS_NOT_SUPPORTED = "ActTypeChecks.Wait.OutputParamsNotSupported";
  
  /** The process model error for Wait check returning if unspecified time message key. */
  public static final String ACT_CHECKS_WAIT_UNSPECIFIED_TIME = "ActTypeChecks.Wait.UnspecifiedTime";
  
  
  /** The process model error for XSLT check returning if fasle type for an input parameter encountered message key. */
  public static final String ACT_CHECKS_XSLT_INPUT_PARAM_FALSE_TYPE = "ActTypeChecks.XSLT.InputParamFalseType";
  
  /** The process model error for XSLT check returning if invalid provided URL encountered message key. */
  public static final String ACT_CHECKS_XSLT_INVALID_PROVIDED_URL = "ActTypeChecks.XSLT.InvalidProvidedUrl";
  
  /** The process model error for XSLT check returning if false type for an output parameter encountered message key. */
  public static final String ACT_CHECKS_XSLT_OUTPUT_PARAM_FALSE_TYPE = "ActTypeChecks.XSLT.OutputParamFalseType";

  
  /** The process model error for XOR decision check returning if XML configuration not available message key. */
  public static final String ACT_CHECKS_XOR_XML_CONFIGURATION_NOT_READING= "ActTypeChecks.XOR.XMLConfigurationNotReading";
  
  /** The process model error for XOR decision check returning if syntax error message key. */
  public static final String ACT_CHECKS_XOR_SYNTAX_ERROR= "ActTypeChecks.XOR.SyntaxError";
  
  /** The process model error for XOR decision check returning if unknown variable data type message key. */
  public static final String ACT_CHECKS_XOR_UNKNOWN_VARIABLE_DATA_TYPE= "ActTypeChecks.XOR.UnknownVariableDataType";
  
  /** The process model debug for XOR decision check returning if coverage error found message key. */
  public static final String ACT_CHECKS_XOR_COVERAGE_ERROR= "ActTypeChecks.XOR.CoverageError";
  
  /** The process model warning for XOR decision check returning if unassigned decision path message key. */
  public static final String ACT_CHECKS_XOR_UNASSIGNED_DECISION_PATH= "ActTypeChecks.XOR.UnassignedDecisionPath";
  
  /** The process model warning for XOR decision check returning if unassigned decision paths message key. */
  public static final String ACT_CHECKS_XOR_UNASSIGNED_DECISION_PATHS= "ActTypeChecks.XOR.UnassignedDecisionPaths";
  
  /** The process model debug for XOR decision check returning if decision ids without predicate message key. */
  public static final String ACT_CHECKS_XOR_DECISION_IDS_WITHOUT_PREDICATE= "ActTypeChecks.XOR.DecisionIDsWithoutPredicate";
  
  /** The process model debug for XOR decision check returning if decision id without predicate message key. */
  public static final String ACT_CHECKS_XOR_DECISION_ID_WITHOUT_PREDICATE= "ActTypeChecks.XOR.DecisionIDWithoutPredicate";
  
  /** The process model debug for XOR decision check returning if unused input parameter message key. */
  public static final String ACT_CHECKS_XOR_UNUSED_INPUT_PARAMETER= "ActTypeChecks.XOR.UnusedInputParameter";

  
  /** The process model error for XPath activity check if missing locale message key. */
  public static final String ACT_CHECKS_XPATH_NO_LOCALE = "ActTypeChecks.XPath.NoLocale";

  /** The process model error for XPath activity check if missing data format message key. */
  public static final String ACT_CHECKS_XPATH_NO_DATA_FORMAT = "ActTypeChecks.XPath.NoDataFormat";

  /** The process model error for XPath activity check if invalid data format pattern message key. */
  public static final String ACT_CHECKS_XPATH_INVALID_DATA_FORMAT_PATTERN = "ActTypeChecks.XPath.InvalidDataFormatPattern";

  /** The process model error for XPath activity check if unspecified data format pattern message key. */
  public static final String ACT_CHECKS_XPATH_UNSPECIFIED_DATA_FORMAT_PATTERN = "ActTypeChecks.XPath.UnspecifiedDataFormatPattern";

  /** The process model error for XPath activity check if uncompiled xPath expression message key. */
  public static final String ACT_CHECKS_XPATH_UNCOMPILED_XPATH_EXPRESSION = "ActTypeChecks.XPath.UncompiledXpathExpression";

  /** The process model error for XPath activity check if no assigned expression message key. */
  public static final String ACT_CHECKS_XPATH_NO_ASSIGNED_EXPRESSION = "ActTypeChecks.XPath.NoAssignedExpression";

  /** The process model error for XPath activity check if invalid input param type message key. */
  public static final String ACT_CHECKS_XPATH_INVALID_INPUT_PARAM_TYPE = "ActTypeChecks.XPath.InvalidInputParamType";

  /** The process model error for XPath activity check if only one input param message key. */
  public static final String ACT_CHECKS_XPATH_ONLY_ONE_INPUT_PARAM = "ActTypeChecks.XPath.OnlyOneInputParam";

  /** The process model error for XPath activity check if no namespace message key. */
  public static final String ACT_CHECKS_XPATH_NO_NAMESPACE = "ActTypeChecks.XPath.NoNamespace";

  /** The process model error for XPath activity check if false context message key. */
  public static final String ACT_CHECKS_XPATH_FALSE_CONTEXT = "ActTypeChecks.XPath.FalseContext";

  
  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} column id title message key. */
  public static final String TEMPL_REF_LIST_ID = "TemplRefList.Id";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} column name title message key. */
  public static final String TEMPL_REF_LIST_NAME = "TemplRefList.Name";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} column description title message key. */
  public static final String TEMPL_REF_LIST_DESCRIPTION = "TemplRefList.Description";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} column process type title message key. */
  public static final String TEMPL_REF_LIST_PROCESSTYPE = "TemplRefList.ProcessType";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} column version title message key. */
  public static final String TEMPL_REF_LIST_VERSION = "TemplRefList.Version";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} column outdated title message key. */
  public static final String TEMPL_REF_LIST_OUTDATED = "TemplRefList.Outdated";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} column instantiable title message key. */
  public static final String TEMPL_REF_LIST_INSTANTIABLE = "TemplRefList.Instantiable";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} entry for users as supervisor message key. */
  public static final String TEMPL_REF_LIST_SUPERVISOR = "TemplRefList.Supervisor";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} value for boolean value being true message key. */
  public static final String TEMPL_REF_LIST_YES = "TemplRefList.Yes";

  /** The {@link de.bellero.adept2.aristaflowclient.tabs.comps.TemplateReferenceListComponent} value for boolean value being false message key. */
  public static final String TEMPL_REF_LIST_NO = "TemplRefList.No";

  
  /** The label for the licence file message key. */
  public static final String LIC_INF_DIAL_LICENCE_FILE = "LicInfDial.LicenceFile";
  
  /** The title of the licence file information dialogue message key. */
  public static final String LIC_INF_DIAL_TITLE = "LicInfDial.Title";
  
  /** The label for the information about the licensee message key. */
  public static final String LIC_INF_DIAL_LICENSEE = "LicInfDial.Licensee";
  
  /** The label for the information about the distributor message key. */
  public static final String LIC_INF_DIAL_DISTRIBUTOR = "LicInfDial.Distributor";
  
  /** The label for the licence ID message key. */
  public static final String LIC_INF_DIAL_LICENCE_ID = "LicInfDial.LicenceId";
  
  /** The label for the licenced release message key. */
  public static final String LIC_INF_DIAL_LICENSED_RELEASE = "LicInfDial.LicensedRelease";
  
  /** The label for the licence type message key. */
  public static final String LIC_INF_DIAL_LICENCE_TYPE = "LicInfDial.LicenceType";
  
  /** The label for the licence's expiry date message key. */
  public static final String LIC_INF_DIAL_EXPIRY_DATE = "LicInfDial.ExpiryDate";
  
  /** The label for the software version message key. */
  public static final String LIC_INF_DIAL_SW_VERSION = "LicInfDial.SWVersion";
  
  /** The label for the server's release message key. */
  public static final String LIC_INF_DIAL_SERVER_RELEASE = "LicInfDial.ServerRelease";
  
  /** The label of the "Close" button on the dialogue message key. */
  public static final String LIC_INF_DIAL_CLOSE_BTN = "LicInfDial.CloseBtn";


  /** The label of the change recorder table field Origin Change Instruction message key. */
  public static final String ACT_REP_ORIGIN_CS = "ActRep.Origin_CS";
  
  /** The label of the change recorder table field Origin Editor Change Dialog message key. */
  public static final String ACT_REP_ORIGIN_ECD = "ActRep.Origin_ECD";
  
  /** The label of the change recorder table field Origin Operation message key. */
  public static final String ACT_REP_ORIGIN_OP = "ActRep.Origin_OP";
  
  /** The label of the change recorder table field Origin Agent Transition Dialog message key. */
  public static final String ACT_REP_ORIGIN_ATD = "ActRep.Origin_ATD";
  
  /** The label of the change recorder table field Origin Param Templ message key. */
  public static final String ACT_REP_ORIGIN_PARAM_TEMPL = "ActRep.Origin_Param_Templ";
  
  /** The label of the change recorder table field Origin Param message key. */
  public static final String ACT_REP_ORIGIN_PARAM = "ActRep.Origin_Param";
  
  /** The label of the change recorder table field Origin Conf message key. */
  public static final String ACT_REP_ORIGIN_CONF = "ActRep.Origin_Conf";
  
  /** The label of the change recorder table field Origin Conf Desc message key. */
  public static final String ACT_REP_ORIGIN_CONF_DESC = "ActRep.Origin_Conf_Desc";
  
  /** The label of the change recorder table field Origin Test Conf message key. */
  public static final String ACT_REP_ORIGIN_TEST_CONF = "ActRep.Origin_Test_Conf";

  /** Unable to widen suspension message key. */
  public static final String ACT_REP_ECPS_NOT_WIDEN_SUSP = "ActRep.ECPsNotWidenSusp";

  /** Unable to widen reset message key. */
  public static final String ACT_REP_ECPS_NOT_WIDEN_RESET = "ActRep.ECPsNotWidenReset";

  /** Unable to widen close message key. */
  public static final String ACT_REP_ECPS_NOT_WIDEN_CLOSE = "ActRep.ECPsNotWidenClose";

  /** Unable to widen Support View message key. */
  public static final String ACT_REP_SUPPORT_NOT_ACTIVATED_FOR_VIEW_ONLY = "ActRep.SupportNotActivatedForViewOnly";
  
  /** Unable to widen Support Test Execution message key. */
  public static final String ACT_REP_SUPPORT_NOT_ACTIVATED_FOR_TEST_EXECUTION = "ActRep.SupportNotActivatedForTestExecution";

  /** Unable to widen PCP message key. */
  public static final String ACT_REP_PCP_NOT_WIDEN = "ActRep.PCPNotWiden";

  /** PARAM cannot be removed message key. */
  public static final String ACT_REP_PARAM_CANNOT_REMOVED = "ActRep.ParamCannotRemoved";
  
  /** Mandatory PARAM cannot be removed message key. */
  public static final String ACT_REP_MANDATORY_PARAM_CANNOT_REMOVED = "ActRep.MandatoryParamCannotRemoved";
  
  /** PARAM Missing Attribute Description message key. */
  public static final String ACT_REP_MISSING_ATTRIBUTE_DESC = "ActRep.MissingAttributeDesc";
  
  /** PARAM Missing Attribute Dev Description message key. */
  public static final String ACT_REP_MISSING_ATTRIBUTE_DEV_DESC = "ActRep.MissingAttributeDevDesc";
  
  /** PARAM Missing Attribute DT message key. */
  public static final String ACT_REP_MISSING_ATTRIBUTE_DT = "ActRep.MissingAttributeDT";
  
  /** PARAM Missing Attribute ID message key. */
  public static final String ACT_REP_MISSING_ATTRIBUTE_ID = "ActRep.MissingAttributeID";
  
  /** PARAM Missing Attribute Optional message key. */
  public static final String ACT_REP_MISSING_ATTRIBUTE_OPT = "ActRep.MissingAttributeOpt";

  /** PARAM Missing Attribute virtual message key. */
  public static final String ACT_REP_MISSING_ATTRIBUTE_VIRT = "ActRep.MissingAttributeVirt";
  
  /** PARAM Missing Attribute Fail message key. */
  public static final String ACT_REP_MISSING_ATTRIBUTE_FAIL = "ActRep.MissingAttributeFail";
  
  /** Param CFG Argument not overriden DT message key. */
  public static final String ACT_REP_ARG_NOT_OVERRIDEN_DT = "ActRep.ArgNotOverridenDT";
  
  /** Param CFG Argument not overriden ID message key. */
  public static final String ACT_REP_ARG_NOT_OVERRIDEN_ID = "ActRep.ArgNotOverridenID";
  
  /** Param CFG Argument not overriden Virt message key. */
  public static final String ACT_REP_ARG_NOT_OVERRIDEN_VIRT = "ActRep.ArgNotOverridenVirt";
  
  /** Param CFG Argument not overriden FAIL message key. */
  public static final String ACT_REP_ARG_NOT_OVERRIDEN_FAIL = "ActRep.ArgNotOverridenFail";
  
  /** Param CFG mandatory Parameter cannot be overridden message key. */
  public static final String ACT_REP_MANDATORY_PARAM_CANNOT_OVERRIDDEN = "ActRep.MandatoryParamCannotOverridden";
  
  /** Param CFG Attributes cannot be overridden template-description message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_TEMP_DESC = "ActRep.SetAttributesCannotOverriddenTempDesc";
  
  /** Param CFG Attributes cannot be overridden access type message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_ACC_TYPE = "ActRep.SetAttributesCannotOverriddenAccType";
  
  /** Param CFG Attributes cannot be overridden Name message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_NAME = "ActRep.SetAttributesCannotOverriddenName";
  
  /** Param CFG Attributes cannot be overridden Desc message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_DESC = "ActRep.SetAttributesCannotOverriddenDesc";
  
  /** Param CFG Attributes cannot be overridden DT message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_DT = "ActRep.SetAttributesCannotOverriddenDT";
  
  /** Param CFG Attributes cannot be overridden UDT message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_UDT = "ActRep.SetAttributesCannotOverriddenUDT";
  
  /** Param CFG Attributes cannot be overridden ID message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_ID = "ActRep.SetAttributesCannotOverriddenID";
  
  /** Param CFG Attributes cannot be overridden Opt message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_OPT = "ActRep.SetAttributesCannotOverriddenOpt";

  /** Param CFG Attributes cannot be overridden Virt message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_VIRT = "ActRep.SetAttributesCannotOverriddenVirt";
  
  /** Param CFG Attributes cannot be overridden Fail message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_FAIL = "ActRep.SetAttributesCannotOverriddenFail";
  
  /** Param CFG Attributes cannot be overridden Def message key. */
  public static final String ACT_REP_SET_ATTRIBUTES_CANNOT_OVERRIDDEN_DEF = "ActRep.SetAttributesCannotOverriddenDef";

  /** Configuration Entries cannot be overridden message key */
  public static final String ACT_REP_CONFIGURATION_ENTRIES_CANNOT_OVERRIDDEN = "ActRep.ConfigurationEntriesCannotOverridden";

  /** Mandatory configuration entries cannot be removed message key */
  public static final String ACT_REP_MANDATORY_CONFIG_ENTRIES_CANNOT_REMOVED = "ActRep.MandatoryConfigEntriesCannotRemoved";

  /** Data type of configuration entry cannot be overridden message key */
  public static final String ACT_REP_DATA_TYPE_CANNOT_OVERRIDDEN = "ActRep.DataTypeCannotOverridden";

  /** Mandatory configuration entries cannot be changed to optional message key */
  public static final String ACT_REP_MANDATORY_CONFIG_ENTRIES_CANNOT_REMOVED_TO_OPT = "ActRep.MandatoryConfigEntriesCannotRemovedToOpt";

  /** More than one source configured message key */
  public static final String ACT_REP_MORE_THAN_ONE_SOURCE = "ActRep.MoreThanOneSource";

  /** Entry not overridden message key */
  public static final String ACT_REP_ENTRY_CANNOT_OVERRIDDEN = "ActRep.EntryCannotOverridden";

  /** Entry is fixed message key */
  public static final String ACT_REP_ENTRY_IS_FIXED = "ActRep.EntryIsFixed";
  
  /** Latest revision not supported message key */
  public static final String ACT_REP_LATEST_REVISION = "ActRep.LatestRevision";
  
  /** Not implemented virtual check comparison message key. */
  public static final String ACT_REP_VCC_NOT_IMPLEMENTED = "ActRep.VCCNotImplemented";
  
  /** Comparison didn't match 100%. */
  public static final String ACT_REP_RESULTS_NOT_EXACT = "ActRep.ResultsNotExact";
  
  /** Result doesn't have any differiences. */
  public static final String ACT_REP_NO_PROBLEMS_DETECTED = "ActRep.NoProblemsDetected";
  
  
  /** The 'change operation' client interface operation's: Instance not of type changeable Instance. */
  public static final String CHANGE_OP_INSTANCE_NOT_OF_TYPE_CHANGEABLE_INSTANCE = "ChangeOp.InstanceNotOfTypeChangeableInstance";

  /** The 'change operation' client interface operation's: Parameter not referenced. */
  public static final String CHANGE_OP_PARAMETER_NOT_REFERENCED = "ChangeOp.ParameterNotReferenced";

  /** The 'change operation' client interface operation's: Stucture operation applied at false node state. */
  public static final String CHANGE_OP_NODE_OPERATION = "ChangeOp.NodeOperation";

  /** The 'change operation' client interface operation's: Template does not contain node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODE = "ChangeOp.TemplateNotContainNode";

  /** The 'change operation' client interface operation's: Node contains system parameter. */
  public static final String CHANGE_OP_NODE_CONTAINS_SYSTEM_PARAMETER = "ChangeOp.NodeContainsSystemParameter";

  /** The 'change operation' client interface operation's: AccessType of parameter does not correspond to the given type. */
  public static final String CHANGE_OP_ACCESS_TYPE = "ChangeOp.AccessType";

  /** The 'change operation' client interface operation's: Nodes of given template must be different. */
  public static final String CHANGE_OP_NODES_MUST_BE_DIFFERENT = "ChangeOp.NodesMustBeDifferent";

  /** The 'change operation' client interface operation's: False node state period after the user selected the producer node. */
  public static final String CHANGE_OP_PRODUCER_NODE_INFO = "ChangeOp.ProducerNodeInfo";

  /** The 'change operation' client interface operation's: Parameter type or parameter id does not match with the produced system data type. */
  public static final String CHANGE_OP_PARAMETER_NOT_MATCHES_SYSTEM_DATA_PRODUCER = "ChangeOp.ParameterNotMatchesSystemDataProducer";

  /** The 'change operation' client interface operation's: False node state period after the user selected the consumer node. */
  public static final String CHANGE_OP_CONSUMER_NODE_OPERATION = "ChangeOp.ConsumerNodeOperation";

  /** The 'change operation' client interface operation's: Process instance does not contain the flow node. */
  public static final String CHANGE_OP_TEMPLATE_INSTANCE_NOT_CONTAIN = "ChangeOp.TemplateInstanceNotContain";

  /** The 'change operation' client interface operation's: System Data Type must not be null. */
  public static final String CHANGE_OP_SYSTEM_DATA_TYPE_NOT_NULL = "ChangeOp.SystemDataTypeNotNull";

  /** The 'change operation' client interface operation's: Node has parameter with the given name. */
  public static final String CHANGE_OP_PARAMETER_WITH_GIVEN_NAME = "ChangeOp.ParameterWithGivenName";

  /** The 'change operation' client interface operation's: The type of node to delete must be Normal. */
  public static final String CHANGE_OP_NORMAL_PROCESS_NODE = "ChangeOp.NormalProcessNode";

  /** The 'change operation' client interface operation's: Node has assigned escalation parameter. */
  public static final String CHANGE_OP_NODE_WITH_EBP = "ChangeOp.NodeWithEBP";

  /** The 'change operation' client interface operation's: Subprocess does not work with Activity assignment type. */
  public static final String CHANGE_OP_SUBPROCESS_ASSIGNMENT_TYPE = "ChangeOp.SubprocessAssignmentType";

  /** The 'change operation' client interface operation's: Given process instance does not contain the given node. */
  public static final String CHANGE_OP_TEMPLATE_INSTANCE_NOT_CONTAIN_GIVEN_NODE = "ChangeOp.TemplateInstanceNotContainGivenNode";

  /** The 'change operation' client interface operation's: Given parameter bindings are not suitable to the given AccessType. */
  public static final String CHANGE_OP_ACCESS_TYPE_NOT_SUITABLE = "ChangeOp.AccessTypeNotSuitable";

  /** The 'change operation' client interface operation's: Given parameter is not optional. */
  public static final String CHANGE_OP_PARAMETER_NOT_OPTIONAL = "ChangeOp.ParameterNotOptional";

  /** The 'change operation' client interface operation's: Given parameter is not compatible with the given parameter binding. */
  public static final String CHANGE_OP_PARAMETER_NOT_COMPATIBLE = "ChangeOp.ParameterNotCompatible";

  /** The 'change operation' client interface operation's: Given UDT ID does not match Parameter UDT ID. */
  public static final String CHANGE_OP_DIFFERENT_USER_DEFINED_TYPE = "ChangeOp.DifferentUserDefinedType";

  /** The 'change operation' client interface operation's: Given parameter is already used with the given AccessType. */
  public static final String CHANGE_OP_PARAMETER_ALREADY_USED = "ChangeOp.ParameterAlreadyUsed";

  /** The 'change operation' client interface operation's: EBP does not work with the given assignment type. */
  public static final String CHANGE_OP_EBP_ASSIGNMENT_TYPE = "ChangeOp.EBPAssignmentType";

  /** The 'change operation' client interface operation's: The amount of selected elements is less or more as two. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_ELEMENTS = "ChangeOp.NotEnoughSelectedElements";

  /** The 'change operation' client interface operation's: Node or EBP does not exist in the given process instance. */
  public static final String CHANGE_OP_NOT_CONTAIN_NODE_OR_EBP = "ChangeOp.NotContainNodeOrEBP";

  /** The 'change operation' client interface operation's: Template contains structure operations. */
  public static final String CHANGE_OP_NOT_CHANGEABLE_TEMPLATE = "ChangeOp.NotChangeableTemplate";

  /** The 'change operation' client interface operation's: The type of copied node must be Normal or LWP. */
  public static final String CHANGE_OP_COPYING_NODE_FALSE_TYPE = "ChangeOp.CopyingNodeFalseType";

  /** The 'change operation' client interface operation's: Insertion of given LWP or CSP GATEWAY node is not allowed. */
  public static final String CHANGE_OP_INSERTION_NOT_ALLOWED = "ChangeOp.InsertionNotAllowed";

  /** The 'change operation' client interface operation's: Node scheduled or completed as selected nodes must be active. */
  public static final String CHANGE_OP_STATES_OF_NODE = "ChangeOp.StatesOfNode";

  /** The 'change operation' client interface operation's: Source template does not contain given node. */
  public static final String CHANGE_OP_SOURCE_TEMPLATE_NOT_CONTAIN_NODE = "ChangeOp.SourceTemplateNotContainNode";

  /** The 'change operation' client interface operation's: Template does not contain node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODES = "ChangeOp.TemplateNotContainNodes";

  /** The 'change operation' client interface operation's: Selected node must be a normal node or script node. */
  public static final String CHANGE_OP_SELECTED_NODE_FALSE_TYPE = "ChangeOp.SelectedNodeFalseType";

  /** The 'change operation' client interface operation's: Start node element must be a direct predecessor of the last node element. */
  public static final String CHANGE_OP_START_ELEMENT_MUST_BE_A_PREDECESSOR = "ChangeOp.StartElementMustBeAPredecessor";

  /** The 'change operation' client interface operation's: Selected nodes are on the same branch. */
  public static final String CHANGE_OP_SELECTED_NODES_SAME_BRANCH = "ChangeOp.SelectedNodesSameBranch";

  /** The 'change operation' client interface operation's: Surrounding block has invalid types. */
  public static final String CHANGE_OP_SURROUNDING_BLOCK_FALSE_TYPE = "ChangeOp.SurroundingBlockFalseType";

  /** The 'change operation' client interface operation's: Violation of BelleRo Model semantic (e.g. violation of block structure). */
  public static final String CHANGE_OP_VIOLATION_OF_ADEPT_META_MODEL = "ChangeOp.ViolationOfAdeptMetaModel";

  /** The 'change operation' client interface operation's: The given successor node is not in state not activated. */
  public static final String CHANGE_OP_SUCC_NODE_FALSE_STATE = "ChangeOp.SuccNodeFalseState";

  /** The 'change operation' client interface operation's: The given first node has a false state. */
  public static final String CHANGE_OP_FIRST_NODE_FALSE_STATE = "ChangeOp.FirstNodeFalseState";

  /** The 'change operation' client interface operation's: One node is needed for the operation. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES = "ChangeOp.NotEnoughSelectedNodes";

  /** The 'change operation' client interface operation's: Template does not contain first and last node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_FIRST_AND_LAST_NODE = "ChangeOp.TemplateNotContainsFirstAndLastNode";

  /** The 'change operation' client interface operation's: Node is not a start loop node. */
  public static final String CHANGE_OP_NODE_NOT_TYPE_LOOP_START = "ChangeOp.NodeNotTypeLoopStart";

  /** The 'change operation' client interface operation's: Node is not an end loop node. */
  public static final String CHANGE_OP_NODE_NOT_TYPE_LOOP_END = "ChangeOp.NodeNotTypeLoopEnd";

  /** The 'change operation' client interface operation's: Delegation of a Node is not allowed under the following circumstances: There is a running or completed node between sender and receiver, the two users are identical, the sender has no authorisation. */
  public static final String CHANGE_OP_DELEGATION_NOT_POSSIBLE = "ChangeOp.DelegationNotPossible";

  /** The 'change operation' client interface operation's: The type of join node must be Normal_Join. */
  public static final String CHANGE_OP_JOIN_NODE_FALSE_STATE = "ChangeOp.JoinNodeFalseState";

  /** The 'change operation' client interface operation's: Start or end of the loop is needed. */
  public static final String CHANGE_OP_START_AND_END_LOOP_IS_NEEDED = "ChangeOp.StartAndEndLoopIsNeeded";

  /** The 'change operation' client interface operation's: Border nodes do not exist in process instance. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_BORDER_NODES = "ChangeOp.TemplateNotContainsBorderNodes";

  /** The 'change operation' client interface operation's: No reading system data edge. */
  public static final String CHANGE_OP_NO_READING_SYSTEM_DATA_EDGE = "ChangeOp.NoReadingSystemDataEdge";

  /** The 'change operation' client interface operation's: No reading data edge. */
  public static final String CHANGE_OP_NO_READING_DATA_EDGE = "ChangeOp.NoReadingDataEdge";

  /** The 'change operation' client interface operation's: No writing system data edge. */
  public static final String CHANGE_OP_NO_WRITING_SYSTEM_DATA_EDGE = "ChangeOp.NoWritingSystemDataEdge";

  /** The 'change operation' client interface operation's: No writing data edge. */
  public static final String CHANGE_OP_NO_WRITING_DATA_EDGE = "ChangeOp.NoWritingDataEdge";

  /** The 'change operation' client interface operation's: Node has an invalid type or is in a undefined state. */
  public static final String CHANGE_OP_NODE_FALSE_STATE = "ChangeOp.NodeFalseState";

  /** The 'change operation' client interface operation's: A single node and a data element (partner activity) are needed for the operation. */
  public static final String CHANGE_OP_SINGLE_NODE_AND_DATA_ELEMENT_ARE_NEEDED = "ChangeOp.SingleNodeAndDataElementAreNeeded";

  /** The 'change operation' client interface operation's: Template does not contain data element or node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_DATA_ELEMENT_AND_NODE = "ChangeOp.TemplateNotContainsDataElementAndNode";

  /** The 'change operation' client interface operation's: Data element is null. */
  public static final String CHANGE_OP_DATA_ELEMENT_IS_NULL = "ChangeOp.DataElementIsNull";

  /** The 'change operation' client interface operation's: No writing, reading, node is not a service node or no reading data edge. */
  public static final String CHANGE_OP_WRITING_NODE_FALSE_STATE = "ChangeOp.WritingNodeFalseState";

  /** The 'change operation' client interface operation's: A single data element (partner activity) is needed for the operation. */
  public static final String CHANGE_OP_SINGLE_DATA_ELEMENT_IS_NEEDED = "ChangeOp.SingleDataElementIsNeeded";

  /** The 'change operation' client interface operation's: Template does not contain data element. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_DATA_ELEMENT = "ChangeOp.TemplateNotContainsDataElement";

  /** The 'change operation' client interface operation's: The type of selected node must be 'Split'. */
  public static final String CHANGE_OP_NODE_NOT_OF_TYPE_SPLIT = "ChangeOp.NodeNotOfTypeSplit";

  /** The 'change operation' client interface operation's: The given Split and Join node are not corresponding. */
  public static final String CHANGE_OP_SPLIT_AND_JOIN_NODE_ARE_NOT_CORRESPONDING = "ChangeOp.SplitAndJoinNodeAreNotCorresponding";

  /** The 'change operation' client interface operation's: The type of selected node must be 'Loop To Block'. */
  public static final String CHANGE_OP_NODE_NOT_OF_TYPE_LOOP = "ChangeOp.NodeNotOfTypeLoop";

  /** The 'change operation' client interface operation's: Edge between Loop start and end node cannot be deleted. */
  public static final String CHANGE_OP_EDGE_BETWEEN_LOOP_START_AND_END_NODE_CAN_NOT_DELETED = "ChangeOp.EdgeBetweenLoopStartAndEndNodeCanNotDeleted";

  /** The 'change operation' client interface operation's: Edge between Split and Join node cannot be deleted. */
  public static final String CHANGE_OP_EDGE_BETWEEN_SPLIT_AND_JOIN_NODE_CAN_NOT_DELETED = "ChangeOp.EdgeBetweenSplitAndJoinNodeCanNotDeleted";

  /** The 'change operation' client interface operation's: The given Split and Join nodes are not connected by an edge. */
  public static final String CHANGE_OP_SPLIT_AND_JOIN_NODE_ARE_NOT_CONNECTED = "ChangeOp.SplitAndJoinNodeAreNotConnected";

  /**  The 'change operation' client interface operation's: A node, which is used as a target node of a branch must be in an initial state. */
  public static final String CHANGE_OP_NODE_AS_TARGET_OF_BRANCH_FALSE_STATE = "ChangeOp.NodeAsTargetOfBranchFalseState";

  /** The 'change operation' client interface operation's: The given Split and Join nodes must be selected for this operation. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_SPLIT_AND_JOIN_ARE_NEEDED = "ChangeOp.NotEnoughSelectedNodesSplitAndJoinAreNeeded";

  /** The 'change operation' client interface operation's: The template does not contain the given Split and Join node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_SPLIT_AND_JOIN_NODE = "ChangeOp.TemplateNotContainsSplitAndJoinNode";

  /** The 'change operation' client interface operation's: The type of deleted normal node must be 'Normal'. */
  public static final String CHANGE_OP_NODE_NOT_OF_TYPE_NT_NORMAL = "ChangeOp.NodeNotOfTypeNTNormal";

  /** The 'change operation' client interface operation's: State of deleted node is not activated. */
  public static final String CHANGE_OP_DELETED_NODE_FALSE_STATE = "ChangeOp.DeletedNodeFalseState";

  /** The 'change operation' client interface operation's: The given Node must be selected for this operation. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_SINGLE_NODE_IS_NEEDED = "ChangeOp.NotEnoughSelectedNodesSingleNodeIsNeeded";

  /** The 'change operation' client interface operation's: Template does not contain the given node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_DELETED_NODE= "ChangeOp.TemplateNotContainDeletedNode";

  /** The 'change operation' client interface operation's: Succ node as start/end activity is not allowed. */
  public static final String CHANGE_OP_SUCC_NODE_AS_START_OR_END_NODE_IS_NOT_ALLOWED= "ChangeOp.SuccNodeAsStartOrEndNodeIsNotAllowed";

  /** The 'change operation' client interface operation's: Pred node as start/end activity is not allowed. */
  public static final String CHANGE_OP_PRED_NODE_AS_START_OR_END_NODE_IS_NOT_ALLOWED= "ChangeOp.PredNodeAsStartOrEndNodeIsNotAllowed";

  /** The 'change operation' client interface operation's: Pred node as successor of successor node is not allowed. */
  public static final String CHANGE_OP_PRED_NODE_AS_SUCCESSOR_NODE_IS_NOT_ALLOWED= "ChangeOp.PredNodeAsSuccessorNodeIsNotAllowed";

  /** The 'change operation' client interface operation's: The given pred and succ nodes are in a loop. */
  public static final String CHANGE_OP_PRED_OR_SUCC_NODE_IN_A_LOOP_IS_NOT_ALLOWED= "ChangeOp.PredOrSuccNodeInALoopIsNotAllowed";

  /** The 'change operation' client interface operation's: The node, which is a successors must be in state activated. */
  public static final String CHANGE_OP_SUCCESSORS_NODE_FALSE_STATE= "ChangeOp.SuccessorsNodeFalseState";

  /** The 'change operation' client interface operation's: The given pred and succ nodes must be selected for this operation. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_PRED_AND_SUCC_NODES_ARE_NEEDED= "ChangeOp.NotEnoughSelectedNodesPredAndSuccNodesAreNeeded";

  /** The 'change operation' client interface operation's: Template doesn't contain pred node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_PRED_NODE= "ChangeOp.TemplateNotContainPredNode";

  /** The 'change operation' client interface operation's: Template doesn't contain succ node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_SUCC_NODE= "ChangeOp.TemplateNotContainSuccNode";

  /** The 'change operation' client interface operation's: Selected node can not have in or outgoing data edges. */
  public static final String CHANGE_OP_NODE_CAN_NOT_HAVE_IN_OR_OUTGOING_DATA_EDGES= "ChangeOp.NodeCanNotHaveInOrOutgoingDataEdges";

  /** The 'change operation' client interface operation's: Type of data edge between data element and node already exists. */
  public static final String CHANGE_OP_TYPE_OF_DATA_EDGE_BETW_DATA_ELEMENT_AND_NODE_ALREADY_EXISTS= "ChangeOp.TypeOfDataEdgeBetwDataElementAndNodeAlreadyExists";

  /** The 'change operation' client interface operation's: Start node can not read a data element. */
  public static final String CHANGE_OP_START_NODE_CAN_NOT_READ_DATA_ELEMENTS= "ChangeOp.StartNodeCanNotReadDataElements";

  /** The 'change operation' client interface operation's: Type of data edge between node and data element already exists. */
  public static final String CHANGE_OP_TYPE_OF_DATA_EDGE_BETW_NODE_AND_DATA_ELEMENT_ALREADY_EXISTS= "ChangeOp.TypeOfDataEdgeBetwNodeAndDataElementAlreadyExists";

  /** The 'change operation' client interface operation's: Start node can not write a data element. */
  public static final String CHANGE_OP_START_NODE_CAN_NOT_WRITE_DATA_ELEMENTS= "ChangeOp.StartNodeCanNotWriteDataElements";

  /** The 'change operation' client interface operation's: EBP is not empty or not virtual and must have exactly one input parameter and one output parameter. */
  public static final String CHANGE_OP_EBP_NOT_HAVE_INPUT_AND_OUTPUT_PARAMETERS= "ChangeOp.EBPNotHaveInputAndOutputParameters";

  /** The 'change operation' client interface operation's: EBP has more than a single free input or output parameter. */
  public static final String CHANGE_OP_EBP_HAS_MORE_THAN_A_SINGLE_FREE_INPUT_OUTPUT_PARAMETERS= "ChangeOp.EBPHasMoreThanASingleFreeInputOutputParameters";

  /** The 'change operation' client interface operation's: Compatible system parameter(s) does not exists at all or already exists in the given node. */
  public static final String CHANGE_OP_COMPATIBLE_SYSTEM_PARAMETER_NOT_EXISTS_OR_ALREADY_EXISTS= "ChangeOp.CompatibleSystemParameterNotExistsOrAlreadyExists";

  /** The 'change operation' client interface operation's: Selected data element and/or node are not valid for this operation. */
  public static final String CHANGE_OP_NO_VALID_ELEMENTS_SELECTED= "ChangeOp.NoValidElementsSelected";

  /** The 'change operation' client interface operation's: Node has not enough compliant unconnected parameters. */
  public static final String CHANGE_OP_NOT_ENOUGH_COMPLIANT_UNCONNECTED_PARAMETERS= "ChangeOp.NotEnoughCompliantUnconnectedParameters";

  /** The 'change operation' client interface operation's: Parameter is not a element of the process instance. */
  public static final String CHANGE_OP_PARAMETER_DOES_NOT_EXIST= "ChangeOp.ParameterDoesNotExist";

  /** The 'change operation' client interface operation's: EBP is not empty or not virtual and assigned parameter(s) does not exist in EBP. */
  public static final String CHANGE_OP_EBP_NOT_HAVE_PARAMETER= "ChangeOp.EBPNotHaveParameter";

  /** The 'change operation' client interface operation's: Node does not contain system parameter. */
  public static final String CHANGE_OP_NODE_NOT_CONTAIN_SYSTEM_PARAMETER= "ChangeOp.NodeNotContainSystemParameter";

  /** The 'change operation' client interface operation's: Parameter is already connected with a data element. */
  public static final String CHANGE_OP_PARAMETER_IS_ALREADY_CONNECTED= "ChangeOp.ParameterIsAlreadyConnected";

  /** The 'change operation' client interface operation's: Parameter and data element are not compatible. */
  public static final String CHANGE_OP_PARAMETER_NOT_COMPATIBLE_WITH_DATA_ELEMENT= "ChangeOp.ParameterNotCompatibleWithDataElement";

  /** The 'change operation' client interface operation's: False state of connected node. */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_CONNECTED_TO_DATA_EDGE= "ChangeOp.FalseStateOfNodeConnectedToDataEdge";

  /** The 'change operation' client interface operation's: Insertion is not allowed between successor and predecessor node. */
  public static final String CHANGE_OP_INSERTION_BETW_SUCC_AND_PRED_NODE_NOT_ALLOWED= "ChangeOp.InsertionBetwSuccAndPredNodeNotAllowed";

  /** The 'change operation' client interface operation's: Successor node of new empty block has false state. */
  public static final String CHANGE_OP_SUCC_NODE_OF_NEW_EMPTY_BLOCK_FALSE_STATE= "ChangeOp.SuccNodeOfNewEmptyBlockFalseState";

  /** The 'change operation' client interface operation's: Predecessor and successor node of empty block is needed for given operation. */
  public static final String CHANGE_OP_PRED_AND_SUCC_NODE_OF_EMPTY_BLOCK_ARE_NEEDED= "ChangeOp.PredAndSuccNodeOfEmptyBlockAreNeeded";

  /** The 'change operation' client interface operation's: Process Instance does not contain pred and succ node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAINS_PRED_AND_SUCC_NODE= "ChangeOp.TemplateNotContainsPredAndSuccNode";

  /** The 'change operation' client interface operation's: Type of last node in new branch must be Join. */
  public static final String CHANGE_OP_NODE_NOT_OF_TYPE_JOIN= "ChangeOp.NodeNotOfTypeJoin";

  /** The 'change operation' client interface operation's: New/Existing branch is empty between split and join node. */
  public static final String CHANGE_OP_EMPTY_BRANCH_BETW_SPLIT_AND_JOIN_NODE= "ChangeOp.EmptyBranchBetwSplitAndJoinNode";

  /** The 'change operation' client interface operation's: Type of predecessor node must be Split or ANY_SPLIT. */
  public static final String CHANGE_OP_SPLIT_NODE_FALSE_STATE= "ChangeOp.SplitNodeFalseState";

  /** The 'change operation' client interface operation's: False state of join node as target of new branch. */
  public static final String CHANGE_OP_FALSE_STATE_OF_JOIN_NODE_AS_TARGET_OF_NEW_BRANCH= "ChangeOp.FalseStateOfJoinNodeAsTargetOfNewBranch";

  /** The 'change operation' client interface operation's: False state of successor node. */
  public static final String CHANGE_OP_SUCCESSOR_NODE_FALSE_STATE= "ChangeOp.SuccessorNodeFalseState";

  /** The 'change operation' client interface operation's: Predecessor and successor node of new block are needed for operation. */
  public static final String CHANGE_OP_NOT_ENOUGH_NODES_PRED_AND_SUCC_NODES_ARE_NEEDED= "ChangeOp.NotEnoughNodesPredAndSuccNodesAreNeeded";

  /** The 'change operation' client interface operation's: Process instance does not contain given pred and succ node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_PRED_SUCC_NODES= "ChangeOp.TemplateNotContainPredSuccNodes";

  /** The 'change operation' client interface operation's: False type of move nodes. */
  public static final String CHANGE_OP_FALSE_TYPE_OF_MOVE_NODES= "ChangeOp.FalseTypeOfMoveNodes";

  /** The 'change operation' client interface operation's: Movement between given nodes is not allowed. */
  public static final String CHANGE_OP_MOVEMENT_BETW_NODES_IS_NOT_ALLOWED= "ChangeOp.MovementBetwNodesIsNotAllowed";

  /** The 'change operation' client interface operation's: The first node of block must be a predecessor of the last node. */
  public static final String CHANGE_OP_FIRST_NODE_MUST_BE_A_PRED_OF_THE_LAST_NODE= "ChangeOp.FirstNodeMustBeAPredOfTheLastNode";

  /** The 'change operation' client interface operation's: First and last node of block must be on the same block level. */
  public static final String CHANGE_OP_FIRST_LAST_NODES_MUST_BE_ON_THE_SAME_BLOCK_LEVEL= "ChangeOp.FirstLastNodesMustBeOnTheSameBlockLevel";

  /** The 'change operation' client interface operation's: Predecessor and successor nodes of block must not be included in block. */
  public static final String CHANGE_OP_PRED_AND_SUCC_MUST_NOT_INCLUDED_IN_MOVE_BLOCK= "ChangeOp.PredAndSuccMustNotIncludedInMoveBlock";

  /** The 'change operation' client interface operation's: First and last node of block must not be a respectively a start and end split node. */
  public static final String CHANGE_OP_FIRST_AND_LAST_NODE_MUST_NOT_BE_A_START_AND_END_SPLIT_NODE= "ChangeOp.FirstAndLastNodeMustNotBeAStartAndEndSplitNode";

  /** The 'change operation' client interface operation's: Start and end control flow nodes are not part of a valid move block. */
  public static final String CHANGE_OP_START_END_FLOW_NODES_NOT_PART_OF_VALID_MOVE_BLOCK= "ChangeOp.StartEndFlowNodesNotPartOfValidMoveBlock";

  /** The 'change operation' client interface operation's: First node must be a pred of the last node via control edges. */
  public static final String CHANGE_OP_FIRST_NODE_MUST_BE_A_PRED_CONTROL_EDGES= "ChangeOp.FirstNodeMustBeAPredControlEdges";

  /** The 'change operation' client interface operation's: Block is invalid. */
  public static final String CHANGE_OP_BLOCK_IS_INVALID= "ChangeOp.BlockIsInvalid";

  /** The 'change operation' client interface operation's: False node state of first or successor node. */
  public static final String CHANGE_OP_FALSE_STATE_OF_FIRST_OR_SUCC_NODE= "ChangeOp.FalseStateOfFirstOrSuccNode";

  /** The 'change operation' client interface operation's: False node state of first node. */
  public static final String CHANGE_OP_FALSE_STATE_OF_FIRST_NODE= "ChangeOp.FalseStateOfFirstNode";

  /** The 'change operation' client interface operation's: Block must be selected b for this operation. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_THE_BLOCK_IS_NEEDED= "ChangeOp.NotEnoughSelectedNodesTheBlockIsNeeded";

  /** The 'change operation' client interface operation's: Template does not contain first, last and succ node of selected block. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODES_FOR_MOVE_OPERATION= "ChangeOp.TemplateNotContainNodesForMoveOperation";

  /** The 'change operation' client interface operation's: First and last node of block must be selected. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_FIRST_LAST_NODES_ARE_NEEDED= "ChangeOp.NotEnoughSelectedNodesFirstLastNodesAreNeeded";

  /** The 'change operation' client interface operation's: Template does not contain first and last node. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODES_FOR_VALID_MOVE_BLOCK= "ChangeOp.TemplateNotContainNodesForValidMoveBlock";

  /** The 'change operation' client interface operation's: Node does not have an assigned EBP with empty parameters. */
  public static final String CHANGE_OP_NODE_NOT_HAVE_ASSIGNED_EBP= "ChangeOp.NodeNotHaveAssignedEBP";

  /** The 'change operation' client interface operation's: Type parameter of data element and parameter binding have to be compatible. */
  public static final String CHANGE_OP_TYPE_PARAMETER_OF_DATA_ELEMENT_IS_NOT_COMPATIBLE= "ChangeOp.TypeParameterOfDataElementIsNotCompatible";

  /** The 'change operation' client interface operation's: isVirtual attribute of data element and parameter binding have to be compatible. */
  public static final String CHANGE_OP_IS_VIRTUAL_ATTRIBUTE_OF_DATA_ELEMENT_IS_NOT_COMPATIBLE= "ChangeOp.IsVirtualAttributeOfDataElementIsNotCompatible";

  /** The 'change operation' client interface operation's: identifier/id of data element and parameter binding have to be compatible. */
  public static final String CHANGE_OP_IDENTIFIER_ATTRIBUTE_OF_DATA_ELEMENT_IS_NOT_COMPATIBLE= "ChangeOp.IdentifierAttributeOfDataElementIsNotCompatible";

  /** The 'change operation' client interface operation's: False node state of involved node(s). */
  public static final String CHANGE_OP_FALSE_STATE_OF_INVOLVED_NODE= "ChangeOp.FalseStateOfInvolvedNode";

  /** The 'change operation' client interface operation's: Data edge, parameter, node or data element is null. */
  public static final String CHANGE_OP_DATA_EDGE_PARAMETER_NODE_DATA_ELEMENT_ARE_NEEDED= "ChangeOp.DataEdgeParameterNodeDataElementAreNeeded";

  /** The 'change operation' client interface operation's: Node and data element of data edge do not exist in the given template. */
  public static final String CHANGE_OP_NODE_AND_DATA_ELEMENT_NOT_EXIST_IN_THE_GRAPH= "ChangeOp.NodeAndDataElementNotExistInTheGraph";

  /** The 'change operation' client interface operation's: Given node does not have an assigned EBP with empty parameters. */
  public static final String CHANGE_OP_GIVEN_NODE_NOT_HAVE_ASSIGNED_EBP= "ChangeOp.GivenNodeNotHaveAssignedEBP";

  /** The 'change operation' client interface operation's: Removed EBP must not be empty. */
  public static final String CHANGE_OP_FALSE_STATE_OF_REMOVED_EBP_IN_NODE= "ChangeOp.FalseStateOfRemovedEBPInNode";

  /** The 'change operation' client interface operation's: Single node is needed. */
  public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_SINGLE_NODE_IS_NEEDED= "ChangeOp.NotEnoughElementsSingleNodeIsNeeded";

  /** The 'change operation' client interface operation's: Given process instance does not contain the given node. */
  public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_GIVEN_NODE= "ChangeOp.GivenTemplateNotContainGivenNode";

  /** The 'change operation' client interface operation's: Parameter cannot be removed from node. */
  public static final String CHANGE_OP_PARAMETER_CANNOT_BE_REMOVED= "ChangeOp.ParameterCannotBeRemoved";

  /** The 'change operation' client interface operation's: False state of node with removed system parameter. */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_REMOVED_SYSTEM_PARAMETER= "ChangeOp.FalseStateOfNodeWithRemovedSystemParameter";

  /** The 'change operation' client interface operation's: Given template does not contain the given node. */
  public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_NODE= "ChangeOp.GivenTemplateNotContainNode";

  /** The 'change operation' client interface operation's: Given system parameter does not exist at all or is not installed for the given node. */
  public static final String CHANGE_OP_GIVEN_SYSTEM_PARAMETER_NOT_EXIST= "ChangeOp.GivenSystemParameterNotExist";

  /** The 'change operation' client interface operation's: System data flow cannot be removed, only changed. */
  public static final String CHANGE_OP_SYSTEM_DATA_FLOW_CAN_NOT_REMOVED= "ChangeOp.SystemDataFlowCanNotRemoved";

  /** The 'change operation' client interface operation's: False state of node with changed parameter. */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_PARAMETER= "ChangeOp.FalseStateOfNodeWithParameter";

  /** The 'change operation' client interface operation's: The given template does not contain a node with the given ID in the template. */
  public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_GIVEN_ID_NODE= "ChangeOp.GivenTemplateNotContainGivenIDNode";

  /** The 'change operation' client interface operation's: When passing non-null names, the node must have a parameter with the given name. */
  public static final String CHANGE_OP_NODE_MUST_HAVE_PARAMETER_WITH_GIVEN_NAME= "ChangeOp.NodeMustHaveParameterWithGivenName";

  /** The 'change operation' client interface operation's: Two data edges needed. */
  public static final String CHANGE_OP_NOT_ENOUGH_DATA_EDGES_TWO_DATA_EDGES_ARE_NEEDED= "ChangeOp.NotEnoughDataEdgesTwoDataEdgesAreNeeded";

  /** The 'change operation' client interface operation's: Data elements are not in the given template. */
  public static final String CHANGE_OP_DATA_ELEMENTS_ARE_NOT_IN_THE_GIVEN_TEMPLATE= "ChangeOp.DataElementsAreNotInTheGivenTemplate";

  /** The 'change operation' client interface operation's: Given data edges must have same access type. */
  public static final String CHANGE_OP_GIVEN_DATA_EDGES_MUST_HAVE_SAME_ACCESS_TYPE= "ChangeOp.GivenDataEdgesMustHaveSameAccessType";

  /** The 'change operation' client interface operation's: Type attribute of data elements are not compatible to second param binding. */
  public static final String CHANGE_OP_TYPE_ATTRIBUTE_NOT_COMPATIBLE_TO_SECOND_PARAM= "ChangeOp.TypeAttributeNotCompatibleToSecondParam";

  /** The 'change operation' client interface operation's: IsVirtual attribute of data elements are not compatible to second param binding. */
  public static final String CHANGE_OP_IS_VIRTUAL_ATTRIBUTE_NOT_COMPATIBLE_TO_SECOND_PARAM= "ChangeOp.IsVirtualAttributeNotCompatibleToSecondParam";

  /** The 'change operation' client interface operation's: identifierId attribute of data elements are not compatible to second param binding. */
  public static final String CHANGE_OP_IDENTIFIER_ID_ATTRIBUTE_NOT_COMPATIBLE_TO_SECOND_PARAM= "ChangeOp.IdentifierIdAttributeNotCompatibleToSecondParam";

  /** The 'change operation' client interface operation's: Type attribute of data elements are not compatible to first param binding. */
  public static final String CHANGE_OP_TYPE_ATTRIBUTE_NOT_COMPATIBLE_TO_FIRST_PARAM= "ChangeOp.TypeAttributeNotCompatibleToFirstParam";

  /** The 'change operation' client interface operation's: IsVirtual attribute of data elements are not compatible to first param binding. */
  public static final String CHANGE_OP_IS_VIRTUAL_ATTRIBUTE_NOT_COMPATIBLE_TO_FIRST_PARAM= "ChangeOp.IsVirtualAttributeNotCompatibleToFirstParam";

  /** The 'change operation' client interface operation's: identifierId attribute of data elements are not compatible to first param binding. */
  public static final String CHANGE_OP_IDENTIFIER_ID_ATTRIBUTE_NOT_COMPATIBLE_TO_FIRST_PARAM= "ChangeOp.IdentifierIdAttributeNotCompatibleToFirstParam";

  /** The 'change operation' client interface operation's: False node state of new target node of data edge. */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_CHANGED_DATA_ELEMENT_MAPPING= "ChangeOp.FalseStateOfNodeWithChangedDataElementMapping";

  /** The 'change operation' client interface operation's: Given node does not exist in the given template. */
  public static final String CHANGE_OP_NODE_NOT_EXIST_IN_THE_GIVEN_TEMPLATE= "ChangeOp.NodeNotExistInTheGivenTemplate";

  /** The 'change operation' client interface operation's: Node is process Start Node or process End Node or End of a block. */
  public static final String CHANGE_OP_NODE_IS_PROC_START_OR_PROC_END_OR_BLOCK_END_NODE= "ChangeOp.NodeIsProcStartOrProcEndOrBlockEndNode";

  /** The 'change operation' client interface operation's: Node is located in a hidden block. */
  public static final String CHANGE_OP_NODE_IS_LOCATED_IN_A_HIDDEN_BLOCK= "ChangeOp.NodeIsLocatedInAHiddenBlock";

  /** The 'change operation' client interface operation's: Template must not be null and node has to be contained in given template. */
  public static final String CHANGE_OP_TEMPL_MUST_NOT_BE_NULL_AND_NODE_HAS_TO_BE_CONTAINED_TEMPL= "ChangeOp.TemplMustNotBeNullAndNodeHasToBeContainedTempl";

  /** The 'change operation' client interface operation's: For the requested operation the source and the target node must not be identical. */
  public static final String CHANGE_OP_GIVEN_NODES_ARE_EQUAL= "ChangeOp.GivenNodesAreEqual";

  /** The 'change operation' client interface operation's: Source and the target node must not be in the same branch. */
  public static final String CHANGE_OP_GIVEN_NODES_SAME_BRANCH= "ChangeOp.GivenNodesSameBranch";

  /** The 'change operation' client interface operation's: Source node must be of type Split, Join, Loop or ANY. */
  public static final String CHANGE_OP_GIVEN_NODES_ILLEGAL_TYPE= "ChangeOp.GivenNodesIllegalType";

  /** The 'change operation' client interface operation's: Sync edge would not be compliant, since it would lead to a cycle. */
  public static final String CHANGE_OP_SYNC_EDGE_BETW_GIVEN_NODES_LEADS_TO_A_CYCLE= "ChangeOp.SyncEdgeBetwGivenNodesLeadsToACycle";

  /** The 'change operation' client interface operation's: Sync edge would cross boundaries of loop block. */
  public static final String CHANGE_OP_SYNC_EDGE_BETW_GIVEN_NODES_CROSSES_BOUNDARIES_OF_LOOP_BLOCK= "ChangeOp.SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock";

  /** The 'change operation' client interface operation's: Source node must not be predecessor of target node. */
  public static final String CHANGE_OP_NODE_IS_PRED_OF_SUCC_NODE= "ChangeOp.NodeIsPredOfSuccNode";

  /** The 'change operation' client interface operation's: Source node must not be successor of target node. */
  public static final String CHANGE_OP_NODE_IS_SUCC_OF_SUCC_NODE= "ChangeOp.NodeIsSuccOfSuccNode";

  /** The 'change operation' client interface operation's: Split node must be of type AND_Split. */
  public static final String CHANGE_OP_SPLIT_NODE_MUST_BE_OF_TYPE_AND_SPLIT= "ChangeOp.SplitNodeMustBeOfTypeAndSplit";

  /** The 'change operation' client interface operation's: Nodes do not have an AND_Split node as a common predecessor. */
  public static final String CHANGE_OP_NODES_NOT_HAVE_AND_SPLIT_NODE= "ChangeOp.NodesNotHaveAndSplitNode";

  /** The 'change operation' client interface operation's: Sync edge would not be compliant since it would lead to a deadlock. */
  public static final String CHANGE_OP_SYNC_EDGE_BETW_GIVEN_NODES_LEADS_TO_A_DEADLOCK= "ChangeOp.SyncEdgeBetwGivenNodesLeadsToADeadlock";

  /** The 'change operation' client interface operation's: False node state of target node for sync edge. */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_TARGET_FOR_SYNC_EDGE= "ChangeOp.FalseStateOfNodeTargetForSyncEdge";

  /** The 'change operation' client interface operation's: Source and target node are needed for given operation. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_NODES_SYNC_EDGE_START_AND_END_ARE_NEEDED= "ChangeOp.NotEnoughSelectedNodesSyncEdgeStartAndEndAreNeeded";

  /** The 'change operation' client interface operation's: Template does not contain source and target node needed for given operation. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_SOURCE_NODES= "ChangeOp.TemplateNotContainSourceNodes";

  /** The 'change operation' client interface operation's: Only write or read edges could be changed into each other. */
  public static final String CHANGE_OP_FORBIDDEN_CHANGE_TYPE_OF_DATA_EDGE= "ChangeOp.ForbiddenChangeTypeOfDataEdge";

  /** The 'change operation' client interface operation's: Node has already an assigned activity. */
  public static final String CHANGE_OP_NODE_HAS_ALREADY_ASSIGNED_ACTIVITY= "ChangeOp.NodeHasAlreadyAssignedActivity";

  /** The 'change operation' client interface operation's: False state of source node. */
  public static final String CHANGE_OP_FALSE_STATE_OF_SOURCE_NODE_OF_DATA_EDGE= "ChangeOp.FalseStateOfSourceNodeOfDataEdge";

  /** The 'change operation' client interface operation's: Given template does not contain node with given ID. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_NODE_WITH_GIVEN_ID= "ChangeOp.TemplateNotContainNodeWithGivenId";

  /** The 'change operation' client interface operation's: Given template does not contain data element with given ID. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_DATA_ELEMENT_WITH_GIVEN_ID= "ChangeOp.TemplateNotContainDataElementWithGivenId";

  /** The 'change operation' client interface operation's: Given template does not contain given data edge. */
  public static final String CHANGE_OP_TEMPLATE_NOT_CONTAIN_DATA_EDGE= "ChangeOp.TemplateNotContainDataEdge";

  /** The 'change operation' client interface operation's: Data element is connected with a node by a system data edge. */
  public static final String CHANGE_OP_DATA_ELEMENT_CONNECTED_TO_NODE_VIA_SYSTEM_DATA_EDGE= "ChangeOp.DataElementConnectedToNodeViaSystemDataEdge";

  /** The 'change operation' client interface operation's: Data element is connected to a node with assigned EBP. */
  public static final String CHANGE_OP_DATA_ELEMENT_CONNECTED_TO_NODE_WITH_EBP= "ChangeOp.DataElementConnectedToNodeWithEBP";

  /** The 'change operation' client interface operation's: False state of writing node. */
  public static final String CHANGE_OP_FALSE_STATE_OF_WRITING_NODE= "ChangeOp.FalseStateOfWritingNode";

  /** The 'change operation' client interface operation's: Single data element is needed. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_ELEMENTS_SINGLE_DATA_ELEMENT_IS_NEEDED= "ChangeOp.NotEnoughSelectedElementsSingleDataElementIsNeeded";

  /** The 'change operation' client interface operation's: False state of node with new EBP properties. */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_EBP_PROPERTIES= "ChangeOp.FalseStateOfNodeWithEBPProperties";

  /** The 'change operation' client interface operation's: Single EBP is needed. */
  public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_EBP_IS_NEEDED= "ChangeOp.NotEnoughElementsEBPIsNeeded";

  /** The 'change operation' client interface operation's: Given template does not contain given node with given ID. */
  public static final String CHANGE_OP_GIVEN_TEMPLATE_NOT_CONTAIN_GIVEN_NODE_WITH_ID= "ChangeOp.GivenTemplateNotContainGivenNodeWithId";

  /** The 'change operation' client interface operation's: False state of start node with input parameters. */
  public static final String CHANGE_OP_FALSE_STATE_OF_START_NODE_WITH_INPUT_PARAMETERS= "ChangeOp.FalseStateOfStartNodeWithInputParameters";

  /** The 'change operation' client interface operation's: Properties of user defined Start End node cannot be changed. */
  public static final String CHANGE_OP_PROPERTIES_OF_PROCESS_START_AND_END_NODE_CANNOT_BE_CHANGED= "ChangeOp.PropertiesOfProcessStartAndEndNodeCannotBeChanged";

  /** The 'change operation' client interface operation's: You are not allowed to change a node's id. */
  public static final String CHANGE_OP_FORBIDDEN_TO_CHANGE_NODE_ID= "ChangeOp.ForbiddenToChangeNodeId";

  /** The 'change operation' client interface operation's: Update property of a node is needed. */
  public static final String CHANGE_OP_UPDATE_PROPERTY_OF_A_NODE= "ChangeOp.UpdatePropertyOfANode";

  /**  The 'change operation' client interface operation's: Property contains parameter references. */
  public static final String CHANGE_OP_PROPERTY_CONTAINS_PARAMETER_REFERENCES= "ChangeOp.PropertyContainsParameterReferences";

  /** The 'change operation' client interface operation's: False state of Node with properties (e.g. user attribute container). */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_PROPERTIES= "ChangeOp.FalseStateOfNodeWithProperties";

  /** The 'change operation' client interface operation's: Single node is needed for the selected elements. */
  public static final String CHANGE_OP_NOT_ENOUGH_SELECTED_ELEMENTS_SINGLE_NODE_IS_NEEDED= "ChangeOp.NotEnoughSelectedElementsSingleNodeIsNeeded";

  /** The 'change operation' client interface operation's: The given Instance does not contain the specified Node. */
  public static final String CHANGE_OP_GIVEN_INSTANCE_NOT_CONTAIN_NODE= "ChangeOp.GivenInstanceNotContainNode";

  /** The 'change operation' client interface operation's: The specified property cannot be changed. */
  public static final String CHANGE_OP_GIVEN_PROPERTY_CAN_NOT_BE_CHANGED= "ChangeOp.GivenPropertyCanNotBeChanged";

  /** The 'change operation' client interface operation's: IllegalArgumentException if specified property is STAFF_ASSIGNMENT_RULE. */
  public static final String CHANGE_OP_STAFF_ASSIGNMENT_RULE_CAN_NOT_BE_CHANGED= "ChangeOp.StaffAssignmentRuleCanNotBeChanged";

  /**  The 'change operation' client interface operation's: ID of parameter is not contained in parameter bindingcontainer of the specified instance. **/
  public static final String CHANGE_OP_PARAM_NOT_CONTAINED_IN_PARAM_BINDING_MAP= "ChangeOp.ParamNotContainedInParamBindingMap";

  /**  The 'change operation' client interface operation's: Data types of the given parameters do not match. **/
  public static final String CHANGE_OP_DATA_TYPES_OF_PARAMETERS_NOT_MATCH= "ChangeOp.DataTypesOfParametersNotMatch";

  /**  The 'change operation' client interface operation's: Data type identifier IDs of the given parameters do not match. **/
  public static final String CHANGE_OP_DATA_TYPES_IDENTIFIER_IDS_NOT_MATCH= "ChangeOp.DataTypesIdentifierIdsNotMatch";

  /**  The 'change operation' client interface operation's: Parameter names are not unique within a flow node. **/
  public static final String CHANGE_OP_PARAMETER_NAME_ALREADY_EXISTS= "ChangeOp.ParameterNameAlreadyExists";

  /** The 'change operation' client interface operation's: False state of temp. node with properties (e.g. user attribute container). */
  public static final String CHANGE_OP_FALSE_STATE_OF_TEMP_NODE_WITH_PROPERTIES= "ChangeOp.FalseStateOfTempNodeWithProperties";

  /**  The 'change operation' client interface operation's: ParameterBinding is null. **/
  public static final String CHANGE_OP_PARAMETER_BINDING_IS_NULL= "ChangeOp.ParameterBindingIsNull";

  /** The 'change operation' client interface operation's: False state of effected node (e.g. Node which has assigned the plug in data container). */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_CHANGED_PLUG_IN_DATA_CONTAINER= "ChangeOp.FalseStateOfNodeWithChangedPlugInDataContainer";

  /** The 'change operation' client interface operation's: More than one element/node is needed. */
  public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_MORE_ELEMENTS_ARE_NEEDED= "ChangeOp.NotEnoughElementsMoreElementsAreNeeded";

  /** The 'change operation' client interface operation's: Incorrect element combination. */
  public static final String CHANGE_OP_INCORRECT_ELEMENT_COMBINATION= "ChangeOp.IncorrectElementCombination";

  /** The 'change operation' client interface operation's: False state of affected node (e.g. user attribute container). */
  public static final String CHANGE_OP_FALSE_STATE_OF_NODE_WITH_USER_ATTRIBUTE_CONTAINER= "ChangeOp.FalseStateOfNodeWithUserAttributeContainer";

  /** The 'change operation' client interface operation's: Not enough elements, user attribute container and user attribute are needed. */
  public static final String CHANGE_OP_NOT_ENOUGH_ELEMENTS_UAC_AND_ATTR_ARE_NEEDED= "ChangeOp.NotEnoughElementsUACAndAttrAreNeeded";

  
  /** The 'Template Manager' client interface operation's: Template already exists. */
  public static final String TEMPL_MGR_TEMPLATE_ALREADY_EXISTS = "TemplMgr.TemplateAlreadyExist";

  /** The 'Template Manager' client interface operation's: Buildtime state not released. */
  public static final String TEMPL_MGR_BUILDTIME_STATE_NOT_RELEASED = "TemplMgr.BuildtimeStateNotReleased";

  /** The 'Template Manager' client interface operation's: Template not instantiable. */
  public static final String TEMPL_MGR_TEMPLATE_NOT_INSTANTIABLE = "TemplMgr.TemplateNotInstantiable";

  /** The 'Template Manager' client interface operation's: Template not top level. */
  public static final String TEMPL_MGR_TEMPLATE_NOT_TOP_LEVEL = "TemplMgr.TemplateNotTopLevel";

  /** The 'Template Manager' client interface operation's: Unknow child template. */
  public static final String TEMPL_MGR_UNKNOWN_CHILD_TEMPLATE = "TemplMgr.UnknownChildTemplate";

  /** The 'Template Manager' client interface operation's: Forked Subprocess not top level. */
  public static final String TEMPL_MGR_FORKED_SUBPROCESS_NO_TOP_LEVEL = "TemplMgr.ForkedSubprocessNoTopLevel";

  /** The 'Template Manager' client interface operation's: No referenced Subprocess. */
  public static final String TEMPL_MGR_NO_REFERENCED_SUBPROCESS = "TemplMgr.NoReferencedSubprocess";

  /** The 'Template Manager' client interface operation's: No top level Process. */
  public static final String TEMPL_MGR_NO_TOP_LEVEL_PROCESS = "TemplMgr.NoTopLevelProcess";

  /** The 'Template Manager' client interface operation's: No Sub-Process. */
  public static final String TEMPL_MGR_NO_SUB_PROCESS = "TemplMgr.NoSubProcess";

  /** The 'Template Manager' client interface operation's: Storing template failed. */
  public static final String TEMPL_MGR_STORING_TEMPLATE_FAILED = "TemplMgr.StoringTemplateFailed";


  /** The process representations: Cannot find referenced existing template. */
  public static final String PROC_REP_REFERENCED_TEMPLATE_NOT_FOUND = "ProcRep.ReferencedTemplateNotFound";

  /** The process representations: Cannot find referenced existing non-forked template. */
  public static final String PROC_REP_REFERENCED_NON_FORKED_TEMPLATE_NOT_FOUND = "ProcRep.ReferencedNonForkedTemplateNotFound";

  /** The process representations: Cannot find referenced existing forked template. */
  public static final String PROC_REP_REFERENCED_FORKED_TEMPLATE_NOT_FOUND = "ProcRep.ReferencedForkedTemplateNotFound";


  /** Header label for the {@link DataContainer} value. */
  public static final String UDTVAL_CED_VALUE = "UdtValCEd.Value";

  /** Button label to read from a {@link DataContainer} file. */
  public static final String UDTVAL_CED_FILE = "UdtValCEd.File";

  /** Button label to read from a {@link DataContainer} JSON value. */
  public static final String UDTVAL_CED_JSON = "UdtValCEd.JSON";

  /** Button label to read from a {@link DataContainer} localisation value. */
  public static final String UDTVAL_CED_LOCALISATION = "UdtValCEd.Localisation";

  /** Button label to read from a {@link DataContainer} text value. */
  public static final String UDTVAL_CED_TEXT = "UdtValCEd.Text";

  /** Button label to read from a {@link DataContainer} list value. */
  public static final String UDTVAL_CED_LIST = "UdtValCEd.List";

  /** Label to indicate that a non-File based {@link DataContainer} was provided to a {@link DataContainerFileEditorComponent}. */
  public static final String UDTVAL_CED_INV_FILEUDT = "UdtValCEd.InvFileUDT";

  /** Indication label that an invalid {@link DataContainerUDT} was provided to a {@link DataContainerUDTEditorComponent}. */
  public static final String UDTVAL_CED_INV_UDT = "UdtValCEd.InvUDT";

  /** Indication label that an invalid inner type was detected in a {@link DataContainer} for the {@link DataContainerListEditorDialog}. */
  public static final String UDTVAL_CED_INV_INNER_TYPE = "UdtValCEd.InvInnerType";

  /** Label for an IO exception when reading a File. */
  public static final String UDTVAL_CED_FILE_IOEXCEPTION = "UdtValCEd.FileIOException";

  /** Label for the name of a {@link DataContainer} file. */
  public static final String UDTVAL_CED_FILE_NAME = "UdtValCEd.FileName";

  /** Label for the size of a {@link DataContainer} file. */
  public static final String UDTVAL_CED_FILE_SIZE = "UdtValCEd.FileSize";

  /** Button label to load a file from disk for the {@link DataContainerDialog}. */
  public static final String UDTVAL_CED_LOAD_FILE = "UdtValCEd.LoadFile";

  /** Button label for the {@link DataContainerDialog} to save the entered data for the inner {@link BelleRoClientApp}. */
  public static final String UDTVAL_CED_PROVIDE_FILE = "UdtValCEd.ProvideFile";

  /** Warning dialogue label for failed file read. */
  public static final String UDTVAL_CED_READ_FILE_ERROR = "UdtValCEd.ReadFileError";

  /** Header label for the JSON entry in the {@link DataContainerDialog}. */
  public static final String UDTVAL_CED_ENTER_JSON = "UdtValCEd.EnterJSON";

  /** Warning dialogue label for invalid JSON format. */
  public static final String UDTVAL_CED_JSON_ERROR = "UdtValCEd.JSONError";

  /** Indication label for a {@link DataContainerLocalisationValue} being loaded. */
  public static final String UDTVAL_CED_LOC_DOC = "UdtValCEd.LocDoc";

  /** Indication label that an invalid {@link DataContainerLocalisationValue} was found. */
  public static final String UDTVAL_CED_LOC_ERROR = "UdtValCEd.LocError";

  /** Window title label for the {@link DataContainerListEditorDialog} showing the parent UDT configuration. */
  public static final String UDTVAL_CED_LIST_EDITOR = "UdtValCEd.ListEditor";

  /** Entry label for {@link DataContainerListEditorDialog} showing the selected list entry. */
  public static final String UDTVAL_CED_LIST_ENTRY = "UdtValCEd.ListEntry";

  /** Warning dialogue label for failed list editing. */
  public static final String UDTVAL_CED_LIST_ERROR = "UdtValCEd.ListError";

  /** Indication label for viewing a read-only list entry in the {@link DataContainerListEditorDialog}. */
  public static final String UDTVAL_CED_READONLY_CONTENT = "UdtValCEd.ReadOnlyContent";

  /** Button label for the {@link DataContainerListEditorDialog} to save the entered data for the {@link EditorComponent}. */
  public static final String UDTVAL_CED_SAVE = "UdtValCEd.Save";

  /** Button label for the {@link DataContainerListEditorDialog} to save the entered data anyway for the {@link EditorComponent}. */
  public static final String UDTVAL_CED_SAVE_ANYWAY = "UdtValCEd.SaveAnyway";

  /** Button label for the {@link DataContainerListEditorDialog} to close the dialogue without saving the entered data for the {@link EditorComponent}. */
  public static final String UDTVAL_CED_CLOSE = "UdtValCEd.Close";

  /** Label for adding a list entry in the {@link DataContainerListEditorDialog}. */
  public static final String UDTVAL_CED_ADD = "UdtValCEd.Add";

  /** Label for removing a list entry in the {@link DataContainerListEditorDialog}. */
  public static final String UDTVAL_CED_REMOVE = "UdtValCEd.Remove";

  /** Label for moving a list entry up in the {@link DataContainerListEditorDialog}. */
  public static final String UDTVAL_CED_MOVE_UP = "UdtValCEd.MoveUp";

  /** Label for moving a list entry down in the {@link DataContainerListEditorDialog}. */
  public static final String UDTVAL_CED_MOVE_DOWN = "UdtValCEd.MoveDown";

  /** Label for not having a value to a {@link DataContainer} in the {@link DataContainerDialog}. */
  public static final String UDTVAL_CED_UNSET_VALUE = "UdtValCEd.UnsetValue";

  /** Label for indicating a failed list operation in a {@link DataContainer} in the {@link DataContainerListEditorDialog}. */
  public static final String UDTVAL_CED_LIST_FAILED = "UdtValCEd.ListFailed.";
  
  
  /** Indication label for {@link ConfigurationEditorDialog} that UDT format was invalid. */
  public static final String CED_INVALID = "CEd.Invalid";
  
  
  /** Button label for the {@link StartInstanceWizard} for starting the process. */
  public static final String SIW_START_PROCESS_INSTANCE = "SIW.StartProcessInstance";

  /** Button label for the {@link StartInstanceWizard} for providing the input values. */
  public static final String SIW_INPUT_VALUES = "SIW.InputValues";

  /** Button label for the {@link StartInstanceWizard} for verifying the input values. */
  public static final String SIW_VERIFY_INPUT_VALUES = "SIW.VerifyInputValues";

  
  /** Button label for the {@link WorkListDetailsComponent} for the details overview tab. */
  public static final String WD_OVERVIEW = "WD.Overview";
  
  
  /** Label for the {@link ParameterValueDialog} "parameter's name". */
  public static final String PV_NAME = "PV.Name";
  
  /** Label for the {@link ParameterValueDialog} "parameter's data type". */
  public static final String PV_DATA_TYPE = "PV.DataType";
  
  /** Label for the {@link ParameterValueDialog} "parameter's optionality". */
  public static final String PV_OPTIONAL = "PV.Optional";
  
  /** Label for the {@link ParameterValueDialog} reply to "no" to optionality. */
  public static final String PV_NO = "PV.No";
  
  /** Label for the {@link ParameterValueDialog} input field for value. */
  public static final String PV_VALUE = "PV.Value";
  
  /** Label for the {@link ParameterValueDialog} indicator of a non-existing parameter. */
  public static final String PV_PARAM_NOT_FOUND = "PV.ParamNotFound";
  
  /** Label for the {@link ParameterValueDialog} indicator of an unexpected data type. */
  public static final String PV_UNEXPECTED_DATA_TYPE = "PV.UnexpectedDataType";

  
  /** The class whose resource bundles provide the messages. */
  private static final String LOADER_CLASS = "nl.GlobalMessages";

  /** The message provider. */
  private static final MessagesProvider msgProvider;
  
  /*
   * Initialise the message provider.
   */
  static
  {
    // The provider is built once, when this class is first initialised. If that fails, the class
    // is never usable: the first access gets an ExceptionInInitializerError and every later access
    // gets a NoClassDefFoundError. That is why the lookup failure below carries a message that
    // names the class it needed.
    try
    {
      // The bundle class is looked up by name at runtime rather than referenced directly, so this
      // class compiles without it. Whatever supplies "nl.GlobalMessages" on the classpath decides
      // which branding and localisation resources are loaded. Class.forName also initialises that
      // class.
      msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
    }
    catch(ClassNotFoundException cnfe)
    {
      // The message is formatted only on the failure path, and the class name is taken from
      // LOADER_CLASS so the two cannot drift apart.
      String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
      // With the current constant, '%s' becomes 'nl.GlobalMessages'.
      msg = String.format(msg, LOADER_CLASS);
      // The ClassNotFoundException is kept as the cause so the original lookup failure stays
      // visible in the stack trace. Being unchecked is required here, because a static initialiser
      // cannot throw a checked exception.
      throw new RuntimeException(msg, cnfe);
    }
  }
  
  /**
   * Retrieve the messages object for specific locale.
   * @param locale The locale for message's loading.
   * @return The messages object for specific locale.
   */
  public static Messages forLocale(Locale locale)
  {
    // Every call goes through the single shared provider. What is returned for a locale, including
    // any fallback when no bundle matches, is decided by MessagesProvider and not by this class.
    return msgProvider.forLocale(locale);
  }
  
  /** @return The locale messages provider implementation. */
  public static Function<Locale, Messages> getProvider()
  {
    // The shared provider instance itself is returned, typed only as a Function, so callers can
    // pass it wherever a locale-to-messages mapping is expected. Calling apply on it gives the
    // same kind of result as forLocale.
    return msgProvider;
  }
}
