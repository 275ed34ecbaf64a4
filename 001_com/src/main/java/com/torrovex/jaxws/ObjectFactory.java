/*
 * Acts as the JAXB registry for the bound classes of this package. Its no-argument create methods
 * each build a fresh object with a plain constructor call. Its @XmlElementDecl methods wrap a raw
 * value in a JAXBElement that carries an element name, a declared type and a scope. Eleven static
 * QName constants are the only state, and they are immutable, so calls can come in any order and
 * any number of times. Several element names are shared by different owning types, and only the
 * scope in each declaration tells them apart. A JAXBContext built over this package or class reads
 * these declarations, so they must stay in step with the bound classes.
 */
package com.torrovex.jaxws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * All eleven constants use the same namespace URI and differ only in the local part. QName is
     * immutable, so one instance can back any number of JAXBElement objects and any number of
     * threads. The MsgDomain and Message names serve the two global element declarations near the
     * end.
     */
    private static final QName _MsgDomain_QNAME = new QName("http://filero.com", "MsgDomain");
    private static final QName _Message_QNAME = new QName("http://filero.com", "Message");
    /**
     * maxLen and minLen are used only by the TextFieldDefinitionType-scoped declarations. They are
     * also the only element names here whose values are Integer rather than Long, so the 32-bit
     * int range applies to them.
     */
    private static final QName _TextFieldDefinitionTypeMaxLen_QNAME = new QName("http://filero.com", "maxLen");
    private static final QName _TextFieldDefinitionTypeMinLen_QNAME = new QName("http://filero.com", "minLen");
    /**
     * Whatever the field names say, these three constants hold only the local parts defaultValue,
     * maxVal and minVal. They are reused by the Time, Date, Integer and Float definition scopes
     * below as well as the timestamp scope. Changing one of them renames that element for all five
     * scopes at once.
     */
    private static final QName _TimeStampDefinitionTypeDefaultValue_QNAME = new QName("http://filero.com", "defaultValue");
    private static final QName _TimeStampDefinitionTypeMaxVal_QNAME = new QName("http://filero.com", "maxVal");
    private static final QName _TimeStampDefinitionTypeMinVal_QNAME = new QName("http://filero.com", "minVal");
    /**
     * scale is referenced only by the FloatDefinitionType-scoped declaration, which carries a Long
     * value.
     */
    private static final QName _FloatDefinitionTypeScale_QNAME = new QName("http://filero.com", "scale");
    /**
     * The three autoComplete names are used only with ReferenceDefinitionType scope and Long
     * values, one declaration each.
     */
    private static final QName _ReferenceDefinitionTypeAutoCompleteMinLength_QNAME = new QName("http://filero.com", "autoCompleteMinLength");
    private static final QName _ReferenceDefinitionTypeAutoCompleteMaxMatches_QNAME = new QName("http://filero.com", "autoCompleteMaxMatches");
    private static final QName _ReferenceDefinitionTypeAutoCompleteDelay_QNAME = new QName("http://filero.com", "autoCompleteDelay");

    /**
     * JAXB and callers create the registry through this public no-argument constructor. It sets no
     * instance fields because the class has none, so every ObjectFactory instance behaves the same
     * as any other.
     */
    public ObjectFactory() {
    }

    /**
     * Every plain factory method in this class has this shape: it calls the no-argument
     * constructor and returns the new object. Nothing is cached, so each call yields a distinct
     * instance that the caller may fill without affecting objects returned earlier.
     */
    public AcquireFILAreaItemLock createAcquireFILAreaItemLock() {
        return new AcquireFILAreaItemLock();
    }

    /**
     * Most names in the upper part of the registry come in X / XResponse pairs. The two factories
     * are independent, and nothing here links a response object to the object it pairs with.
     * Callers that need them matched have to track that themselves.
     */
    public AcquireFILAreaItemLockResponse createAcquireFILAreaItemLockResponse() {
        return new AcquireFILAreaItemLockResponse();
    }

    /**
     * Factories for shared data types sit between the paired ones. Listing StatusType here is what
     * registers it with a context built from this registry, even if no annotated field elsewhere
     * points to it.
     */
    public StatusType createStatusType() {
        return new StatusType();
    }

    public ActivateDesignStyle createActivateDesignStyle() {
        return new ActivateDesignStyle();
    }

    public ActivateDesignStyleResponse createActivateDesignStyleResponse() {
        return new ActivateDesignStyleResponse();
    }

    /**
     * StringStatusType gets its own factory, separate from StatusType. The registry makes no link
     * between them, so each must be created and filled on its own.
     */
    public StringStatusType createStringStatusType() {
        return new StringStatusType();
    }

    /**
     * The factory takes no arguments and does no checks. Any required content has to be set on the
     * returned object before it is marshalled, because this method cannot supply it.
     */
    public AddDocument createAddDocument() {
        return new AddDocument();
    }

    /**
     * DocumentPropertiesType is one of the standalone data types. Its factory neither reads nor
     * changes any registry state, so it can be called from any thread on a shared ObjectFactory.
     */
    public DocumentPropertiesType createDocumentPropertiesType() {
        return new DocumentPropertiesType();
    }

    public AddDocumentResponse createAddDocumentResponse() {
        return new AddDocumentResponse();
    }

    public AddDocumentPoolEntryToRecord createAddDocumentPoolEntryToRecord() {
        return new AddDocumentPoolEntryToRecord();
    }

    public AddDocumentPoolEntryToRecordResponse createAddDocumentPoolEntryToRecordResponse() {
        return new AddDocumentPoolEntryToRecordResponse();
    }

    public AddFILAreaDocument createAddFILAreaDocument() {
        return new AddFILAreaDocument();
    }

    public AddFILAreaDocumentResponse createAddFILAreaDocumentResponse() {
        return new AddFILAreaDocumentResponse();
    }

    public AddMemberToLocation createAddMemberToLocation() {
        return new AddMemberToLocation();
    }

    public AddMemberToLocationResponse createAddMemberToLocationResponse() {
        return new AddMemberToLocationResponse();
    }

    public AddOfficeTemplateToArchives createAddOfficeTemplateToArchives() {
        return new AddOfficeTemplateToArchives();
    }

    /**
     * ArrayOf... holder classes are created empty, just like the others. Filling their contents is
     * left to the caller and the holder class; the factory adds nothing.
     */
    public ArrayOfarchiveNodesItemStringType createArrayOfarchiveNodesItemStringType() {
        return new ArrayOfarchiveNodesItemStringType();
    }

    public AddOfficeTemplateToArchivesResponse createAddOfficeTemplateToArchivesResponse() {
        return new AddOfficeTemplateToArchivesResponse();
    }

    public AddUserToGroup createAddUserToGroup() {
        return new AddUserToGroup();
    }

    public AddUserToGroupResponse createAddUserToGroupResponse() {
        return new AddUserToGroupResponse();
    }

    /**
     * Password-related classes have factories of the same shape as the rest. The registry stores
     * no values, so any data set on the returned objects lives only in those objects.
     */
    public ChangePassword createChangePassword() {
        return new ChangePassword();
    }

    public ChangePasswordResponse createChangePasswordResponse() {
        return new ChangePasswordResponse();
    }

    public ChangePasswordForUser createChangePasswordForUser() {
        return new ChangePasswordForUser();
    }

    public ChangePasswordForUserResponse createChangePasswordForUserResponse() {
        return new ChangePasswordForUserResponse();
    }

    public ChangeRecordOwner createChangeRecordOwner() {
        return new ChangeRecordOwner();
    }

    public ChangeRecordOwnerResponse createChangeRecordOwnerResponse() {
        return new ChangeRecordOwnerResponse();
    }

    public CirculateRecord createCirculateRecord() {
        return new CirculateRecord();
    }

    public CirculateRecordResponse createCirculateRecordResponse() {
        return new CirculateRecordResponse();
    }

    /**
     * The CompileClass pair and the CompileHandlerClassDefinition pair below follow the same
     * two-factory pattern. Neither creates the other's object.
     */
    public CompileClass createCompileClass() {
        return new CompileClass();
    }

    public CompileClassResponse createCompileClassResponse() {
        return new CompileClassResponse();
    }

    public CompileHandlerClassDefinition createCompileHandlerClassDefinition() {
        return new CompileHandlerClassDefinition();
    }

    public CompileHandlerClassDefinitionResponse createCompileHandlerClassDefinitionResponse() {
        return new CompileHandlerClassDefinitionResponse();
    }

    public CreateCommunicationForTemplate createCreateCommunicationForTemplate() {
        return new CreateCommunicationForTemplate();
    }

    public CreateCommunicationForTemplateResponse createCreateCommunicationForTemplateResponse() {
        return new CreateCommunicationForTemplateResponse();
    }

    /**
     * CommunicationBaseApiType comes right after the CreateCommunicationForTemplate pair and is
     * registered in its own right. The email and SMS communication types near the end of the
     * registry have their own separate factories.
     */
    public CommunicationBaseApiType createCommunicationBaseApiType() {
        return new CommunicationBaseApiType();
    }

    /**
     * The Delete... pairs that follow are all plain constructor calls. They share no state, so
     * their order of use doesn't matter.
     */
    public DeleteArchiveNode createDeleteArchiveNode() {
        return new DeleteArchiveNode();
    }

    public DeleteArchiveNodeResponse createDeleteArchiveNodeResponse() {
        return new DeleteArchiveNodeResponse();
    }

    public DeleteClass createDeleteClass() {
        return new DeleteClass();
    }

    public DeleteClassResponse createDeleteClassResponse() {
        return new DeleteClassResponse();
    }

    public DeleteFILAreaItem createDeleteFILAreaItem() {
        return new DeleteFILAreaItem();
    }

    public DeleteFILAreaItemResponse createDeleteFILAreaItemResponse() {
        return new DeleteFILAreaItemResponse();
    }

    public DeleteField createDeleteField() {
        return new DeleteField();
    }

    public DeleteFieldResponse createDeleteFieldResponse() {
        return new DeleteFieldResponse();
    }

    public DeleteGroup createDeleteGroup() {
        return new DeleteGroup();
    }

    public DeleteGroupResponse createDeleteGroupResponse() {
        return new DeleteGroupResponse();
    }

    public DeleteLocation createDeleteLocation() {
        return new DeleteLocation();
    }

    public DeleteLocationResponse createDeleteLocationResponse() {
        return new DeleteLocationResponse();
    }

    public DeleteNFU createDeleteNFU() {
        return new DeleteNFU();
    }

    public DeleteNFUResponse createDeleteNFUResponse() {
        return new DeleteNFUResponse();
    }

    public DeleteOfficeTemplate createDeleteOfficeTemplate() {
        return new DeleteOfficeTemplate();
    }

    public DeleteOfficeTemplateResponse createDeleteOfficeTemplateResponse() {
        return new DeleteOfficeTemplateResponse();
    }

    public DeleteRange createDeleteRange() {
        return new DeleteRange();
    }

    public DeleteRangeResponse createDeleteRangeResponse() {
        return new DeleteRangeResponse();
    }

    public DeleteRecord createDeleteRecord() {
        return new DeleteRecord();
    }

    public DeleteRecordResponse createDeleteRecordResponse() {
        return new DeleteRecordResponse();
    }

    public DeleteSearchResultId createDeleteSearchResultId() {
        return new DeleteSearchResultId();
    }

    public DeleteSearchResultIdResponse createDeleteSearchResultIdResponse() {
        return new DeleteSearchResultIdResponse();
    }

    public DeleteUser createDeleteUser() {
        return new DeleteUser();
    }

    public DeleteUserResponse createDeleteUserResponse() {
        return new DeleteUserResponse();
    }

    /**
     * Here a helper holder (ArrayOfMatchingAttributeType) appears between a class and its
     * Response, and the element type itself (MatchingAttributeType) is created much further down.
     * Position in this file says nothing about ownership; each class is registered only because it
     * is a return type.
     */
    public ExactSearch createExactSearch() {
        return new ExactSearch();
    }

    public ArrayOfMatchingAttributeType createArrayOfMatchingAttributeType() {
        return new ArrayOfMatchingAttributeType();
    }

    public ExactSearchResponse createExactSearchResponse() {
        return new ExactSearchResponse();
    }

    public ExactSearchType createExactSearchType() {
        return new ExactSearchType();
    }

    public ExactSearchAsRecordApis createExactSearchAsRecordApis() {
        return new ExactSearchAsRecordApis();
    }

    /**
     * RuleSetBaseType is created directly here. The rule types AttributeRuleType, ClassRuleType
     * and TypeRuleType, and the ArrayOfRuleSetBaseType holder, have their own factories further
     * down.
     */
    public RuleSetBaseType createRuleSetBaseType() {
        return new RuleSetBaseType();
    }

    public ExactSearchAsRecordApisResponse createExactSearchAsRecordApisResponse() {
        return new ExactSearchAsRecordApisResponse();
    }

    /**
     * RecordApiType is registered here. ArrayOfRecordApiType gets its own factory further down.
     */
    public RecordApiType createRecordApiType() {
        return new RecordApiType();
    }

    public ExplainRecordApiMetaInformation createExplainRecordApiMetaInformation() {
        return new ExplainRecordApiMetaInformation();
    }

    public ExplainRecordApiMetaInformationResponse createExplainRecordApiMetaInformationResponse() {
        return new ExplainRecordApiMetaInformationResponse();
    }

    public GetACResult createGetACResult() {
        return new GetACResult();
    }

    public GetACResultResponse createGetACResultResponse() {
        return new GetACResultResponse();
    }

    /**
     * KeyValuePairType and the related KeyValuePairWMetaType, KeyValuePairsWIdType and
     * KeyValuesPairType each have a separate factory. They are distinct classes, so one cannot be
     * passed where another is expected.
     */
    public KeyValuePairType createKeyValuePairType() {
        return new KeyValuePairType();
    }

    public GetActiveLanguages createGetActiveLanguages() {
        return new GetActiveLanguages();
    }

    public GetActiveLanguagesResponse createGetActiveLanguagesResponse() {
        return new GetActiveLanguagesResponse();
    }

    public GetAllowedArchiveNodeIds createGetAllowedArchiveNodeIds() {
        return new GetAllowedArchiveNodeIds();
    }

    public GetAllowedArchiveNodeIdsResponse createGetAllowedArchiveNodeIdsResponse() {
        return new GetAllowedArchiveNodeIdsResponse();
    }

    public GetArchiveNodeDesc createGetArchiveNodeDesc() {
        return new GetArchiveNodeDesc();
    }

    public GetArchiveNodeDescResponse createGetArchiveNodeDescResponse() {
        return new GetArchiveNodeDescResponse();
    }

    /**
     * ArchiveDescType is created here, while ArchiveDescBaseType and the two holder types
     * ArrayOfArchiveDescType and ArrayOfArchiveDescBaseType are created near the end. All four are
     * registered the same way.
     */
    public ArchiveDescType createArchiveDescType() {
        return new ArchiveDescType();
    }

    public GetArchiveNodeIdPath createGetArchiveNodeIdPath() {
        return new GetArchiveNodeIdPath();
    }

    public GetArchiveNodeIdPathResponse createGetArchiveNodeIdPathResponse() {
        return new GetArchiveNodeIdPathResponse();
    }

    public GetArchiveNodeTinies createGetArchiveNodeTinies() {
        return new GetArchiveNodeTinies();
    }

    public GetArchiveNodeTiniesResponse createGetArchiveNodeTiniesResponse() {
        return new GetArchiveNodeTiniesResponse();
    }

    /**
     * ArchiveNodeTinyType here matches the ArrayOfArchiveNodeTinyType holder created in the
     * trailing data-type section.
     */
    public ArchiveNodeTinyType createArchiveNodeTinyType() {
        return new ArchiveNodeTinyType();
    }

    public GetAutoGroups createGetAutoGroups() {
        return new GetAutoGroups();
    }

    public GetAutoGroupsResponse createGetAutoGroupsResponse() {
        return new GetAutoGroupsResponse();
    }

    public ArrayOfAutoGroupType createArrayOfAutoGroupType() {
        return new ArrayOfAutoGroupType();
    }

    public GetCatalogPart createGetCatalogPart() {
        return new GetCatalogPart();
    }

    public GetCatalogPartResponse createGetCatalogPartResponse() {
        return new GetCatalogPartResponse();
    }

    public CatalogPartType createCatalogPartType() {
        return new CatalogPartType();
    }

    public GetChildrenAsIdClassNamePair createGetChildrenAsIdClassNamePair() {
        return new GetChildrenAsIdClassNamePair();
    }

    /**
     * The lower-case segment in holder names such as ArrayOfincludeClassesItemStringType is kept
     * exactly as the class is named. Renaming the class means changing this factory's return type
     * and constructor call together.
     */
    public ArrayOfincludeClassesItemStringType createArrayOfincludeClassesItemStringType() {
        return new ArrayOfincludeClassesItemStringType();
    }

    public GetChildrenAsIdClassNamePairResponse createGetChildrenAsIdClassNamePairResponse() {
        return new GetChildrenAsIdClassNamePairResponse();
    }

    /**
     * IdClassNamePairType and its holder ArrayOfIdClassNamePairType are created in separate places
     * in the file. Either can be built without the other.
     */
    public IdClassNamePairType createIdClassNamePairType() {
        return new IdClassNamePairType();
    }

    public GetChildrenAsRecordApi createGetChildrenAsRecordApi() {
        return new GetChildrenAsRecordApi();
    }

    public ArrayOfStringType createArrayOfStringType() {
        return new ArrayOfStringType();
    }

    public GetChildrenAsRecordApiResponse createGetChildrenAsRecordApiResponse() {
        return new GetChildrenAsRecordApiResponse();
    }

    public GetChildrenAsUserObjectDesc createGetChildrenAsUserObjectDesc() {
        return new GetChildrenAsUserObjectDesc();
    }

    public GetChildrenAsUserObjectDescResponse createGetChildrenAsUserObjectDescResponse() {
        return new GetChildrenAsUserObjectDescResponse();
    }

    /**
     * UserObjectDescType is a standalone data type. UserObjectDescBaseType and the matching
     * holders are registered further down.
     */
    public UserObjectDescType createUserObjectDescType() {
        return new UserObjectDescType();
    }

    public GetCirculationInfo createGetCirculationInfo() {
        return new GetCirculationInfo();
    }

    public GetCirculationInfoResponse createGetCirculationInfoResponse() {
        return new GetCirculationInfoResponse();
    }

    public CirculationInfoType createCirculationInfoType() {
        return new CirculationInfoType();
    }

    public GetClassDefinition createGetClassDefinition() {
        return new GetClassDefinition();
    }

    public GetClassDefinitionResponse createGetClassDefinitionResponse() {
        return new GetClassDefinitionResponse();
    }

    /**
     * ClassDefinitionType and ClassDefinitionTinyType just below are separate classes with
     * separate factories. The tiny variant is not derived from the full one by this code.
     */
    public ClassDefinitionType createClassDefinitionType() {
        return new ClassDefinitionType();
    }

    public GetClassDefinitionTinies createGetClassDefinitionTinies() {
        return new GetClassDefinitionTinies();
    }

    public GetClassDefinitionTiniesResponse createGetClassDefinitionTiniesResponse() {
        return new GetClassDefinitionTiniesResponse();
    }

    public ClassDefinitionTinyType createClassDefinitionTinyType() {
        return new ClassDefinitionTinyType();
    }

    public GetClientConfigNames createGetClientConfigNames() {
        return new GetClientConfigNames();
    }

    public GetClientConfigNamesResponse createGetClientConfigNamesResponse() {
        return new GetClientConfigNamesResponse();
    }

    public GetClientConfigStream createGetClientConfigStream() {
        return new GetClientConfigStream();
    }

    public GetClientConfigStreamResponse createGetClientConfigStreamResponse() {
        return new GetClientConfigStreamResponse();
    }

    /**
     * StreamType is a plain data type. ArrayOfStreamType near the end is its holder, and
     * CharacterStreamType and TextStreamType have factories of their own.
     */
    public StreamType createStreamType() {
        return new StreamType();
    }

    public GetClientStream createGetClientStream() {
        return new GetClientStream();
    }

    public GetClientStreamResponse createGetClientStreamResponse() {
        return new GetClientStreamResponse();
    }

    public GetCurrentCatalogVersion createGetCurrentCatalogVersion() {
        return new GetCurrentCatalogVersion();
    }

    public GetCurrentCatalogVersionResponse createGetCurrentCatalogVersionResponse() {
        return new GetCurrentCatalogVersionResponse();
    }

    public GetDesignStyle createGetDesignStyle() {
        return new GetDesignStyle();
    }

    public GetDesignStyleResponse createGetDesignStyleResponse() {
        return new GetDesignStyleResponse();
    }

    /**
     * KeyValuePairWMetaType is registered here, and its holder ArrayOfKeyValuePairWMetaType is
     * registered near the end.
     */
    public KeyValuePairWMetaType createKeyValuePairWMetaType() {
        return new KeyValuePairWMetaType();
    }

    public GetFILAreaDocumentAsLinkServerFile createGetFILAreaDocumentAsLinkServerFile() {
        return new GetFILAreaDocumentAsLinkServerFile();
    }

    public GetFILAreaDocumentAsLinkServerFileResponse createGetFILAreaDocumentAsLinkServerFileResponse() {
        return new GetFILAreaDocumentAsLinkServerFileResponse();
    }

    /**
     * CharacterStreamType is created right after the GetFILAreaDocumentAsLinkServerFile pair. The
     * registry itself doesn't tie the two together.
     */
    public CharacterStreamType createCharacterStreamType() {
        return new CharacterStreamType();
    }

    public GetFILAreaHistoryItems createGetFILAreaHistoryItems() {
        return new GetFILAreaHistoryItems();
    }

    public GetFILAreaHistoryItemsResponse createGetFILAreaHistoryItemsResponse() {
        return new GetFILAreaHistoryItemsResponse();
    }

    /**
     * The history and item holders for the FIL area are created empty here. Their element types
     * FilAreaHistoryType and FilAreaItemType are created separately in the trailing section.
     */
    public ArrayOfFilAreaHistoryType createArrayOfFilAreaHistoryType() {
        return new ArrayOfFilAreaHistoryType();
    }

    public GetFILAreaItems createGetFILAreaItems() {
        return new GetFILAreaItems();
    }

    public GetFILAreaItemsResponse createGetFILAreaItemsResponse() {
        return new GetFILAreaItemsResponse();
    }

    public ArrayOfFilAreaItemType createArrayOfFilAreaItemType() {
        return new ArrayOfFilAreaItemType();
    }

    public GetFavorites createGetFavorites() {
        return new GetFavorites();
    }

    public GetFavoritesResponse createGetFavoritesResponse() {
        return new GetFavoritesResponse();
    }

    public ArrayOfFavDataType createArrayOfFavDataType() {
        return new ArrayOfFavDataType();
    }

    public GetFiPostSearch createGetFiPostSearch() {
        return new GetFiPostSearch();
    }

    public GetFiPostSearchResponse createGetFiPostSearchResponse() {
        return new GetFiPostSearchResponse();
    }

    public GetFieldDefinition createGetFieldDefinition() {
        return new GetFieldDefinition();
    }

    public GetFieldDefinitionResponse createGetFieldDefinitionResponse() {
        return new GetFieldDefinitionResponse();
    }

    public GetFieldHintHide createGetFieldHintHide() {
        return new GetFieldHintHide();
    }

    public GetFieldHintHideResponse createGetFieldHintHideResponse() {
        return new GetFieldHintHideResponse();
    }

    public GetFieldTypeIcons createGetFieldTypeIcons() {
        return new GetFieldTypeIcons();
    }

    public GetFieldTypeIconsResponse createGetFieldTypeIconsResponse() {
        return new GetFieldTypeIconsResponse();
    }

    public GetFileroLoginInformation createGetFileroLoginInformation() {
        return new GetFileroLoginInformation();
    }

    public GetFileroLoginInformationResponse createGetFileroLoginInformationResponse() {
        return new GetFileroLoginInformationResponse();
    }

    public FileroLoginInformationType createFileroLoginInformationType() {
        return new FileroLoginInformationType();
    }

    public GetFileroSystemInformation createGetFileroSystemInformation() {
        return new GetFileroSystemInformation();
    }

    public GetFileroSystemInformationResponse createGetFileroSystemInformationResponse() {
        return new GetFileroSystemInformationResponse();
    }

    public FileroSystemInformationType createFileroSystemInformationType() {
        return new FileroSystemInformationType();
    }

    public GetFileroTranslation createGetFileroTranslation() {
        return new GetFileroTranslation();
    }

    public GetFileroTranslationResponse createGetFileroTranslationResponse() {
        return new GetFileroTranslationResponse();
    }

    /**
     * The long ArrayOfStringPairOf... and PairOf... names encode key and value types in the class
     * name. Each holder/pair combination is its own class with its own factory, such as
     * PairOfGetFileroTranslationResultKeyStringType further down.
     */
    public ArrayOfStringPairOfGetFileroTranslationResultKeyStringType createArrayOfStringPairOfGetFileroTranslationResultKeyStringType() {
        return new ArrayOfStringPairOfGetFileroTranslationResultKeyStringType();
    }

    public GetGroup createGetGroup() {
        return new GetGroup();
    }

    public GetGroupResponse createGetGroupResponse() {
        return new GetGroupResponse();
    }

    /**
     * GroupType here and ArrayOfGroupType a few methods below are separate classes. Adding a
     * GroupType to the holder is the caller's job.
     */
    public GroupType createGroupType() {
        return new GroupType();
    }

    public GetGroupMemberNames createGetGroupMemberNames() {
        return new GetGroupMemberNames();
    }

    public GetGroupMemberNamesResponse createGetGroupMemberNamesResponse() {
        return new GetGroupMemberNamesResponse();
    }

    public GetGroupNames createGetGroupNames() {
        return new GetGroupNames();
    }

    public GetGroupNamesResponse createGetGroupNamesResponse() {
        return new GetGroupNamesResponse();
    }

    public GetGroups createGetGroups() {
        return new GetGroups();
    }

    public GetGroupsResponse createGetGroupsResponse() {
        return new GetGroupsResponse();
    }

    public ArrayOfGroupType createArrayOfGroupType() {
        return new ArrayOfGroupType();
    }

    public GetHandlerClassDefinition createGetHandlerClassDefinition() {
        return new GetHandlerClassDefinition();
    }

    public GetHandlerClassDefinitionResponse createGetHandlerClassDefinitionResponse() {
        return new GetHandlerClassDefinitionResponse();
    }

    public HandlerClassDefinitionType createHandlerClassDefinitionType() {
        return new HandlerClassDefinitionType();
    }

    public GetIndexQueueClassNames createGetIndexQueueClassNames() {
        return new GetIndexQueueClassNames();
    }

    public GetIndexQueueClassNamesResponse createGetIndexQueueClassNamesResponse() {
        return new GetIndexQueueClassNamesResponse();
    }

    public GetLanguage createGetLanguage() {
        return new GetLanguage();
    }

    public GetLanguageResponse createGetLanguageResponse() {
        return new GetLanguageResponse();
    }

    public GetLanguageDomains createGetLanguageDomains() {
        return new GetLanguageDomains();
    }

    /**
     * ArrayOfwantedDomainListItemStringType is a plain holder created empty, like the other
     * ArrayOf... factories.
     */
    public ArrayOfwantedDomainListItemStringType createArrayOfwantedDomainListItemStringType() {
        return new ArrayOfwantedDomainListItemStringType();
    }

    public GetLanguageDomainsResponse createGetLanguageDomainsResponse() {
        return new GetLanguageDomainsResponse();
    }

    /**
     * The three message-related types come together here. MsgDomainType and MessageType are also
     * the value types of the two global element declarations at the end of the class, so objects
     * from these factories can be passed straight to createMsgDomain or createMessage.
     */
    public MessageMetaInformationType createMessageMetaInformationType() {
        return new MessageMetaInformationType();
    }

    /**
     * A MsgDomainType from this factory marshals as a root element only after createMsgDomain
     * wraps it. That wrapper supplies the MsgDomain element name in the registry namespace.
     */
    public MsgDomainType createMsgDomainType() {
        return new MsgDomainType();
    }

    /**
     * MessageType follows the same pattern, with createMessage supplying the Message element name.
     */
    public MessageType createMessageType() {
        return new MessageType();
    }

    public GetLanguages createGetLanguages() {
        return new GetLanguages();
    }

    public GetLanguagesResponse createGetLanguagesResponse() {
        return new GetLanguagesResponse();
    }

    public GetLicenseDisabled createGetLicenseDisabled() {
        return new GetLicenseDisabled();
    }

    public GetLicenseDisabledResponse createGetLicenseDisabledResponse() {
        return new GetLicenseDisabledResponse();
    }

    public GetLocaleSetting createGetLocaleSetting() {
        return new GetLocaleSetting();
    }

    public GetLocaleSettingResponse createGetLocaleSettingResponse() {
        return new GetLocaleSettingResponse();
    }

    public LocaleSettingType createLocaleSettingType() {
        return new LocaleSettingType();
    }

    public GetLocationMembers createGetLocationMembers() {
        return new GetLocationMembers();
    }

    public GetLocationMembersResponse createGetLocationMembersResponse() {
        return new GetLocationMembersResponse();
    }

    public GetLocations createGetLocations() {
        return new GetLocations();
    }

    public GetLocationsResponse createGetLocationsResponse() {
        return new GetLocationsResponse();
    }

    /**
     * LocationDefType is created directly. ArrayOfLocationDefType and
     * ArrayOfGetLocationMembersResultItemStringType are its related holders in the trailing
     * section.
     */
    public LocationDefType createLocationDefType() {
        return new LocationDefType();
    }

    public GetLogo createGetLogo() {
        return new GetLogo();
    }

    public GetLogoResponse createGetLogoResponse() {
        return new GetLogoResponse();
    }

    public GetNFU createGetNFU() {
        return new GetNFU();
    }

    public GetNFUResponse createGetNFUResponse() {
        return new GetNFUResponse();
    }

    /**
     * UserDefType appears here, and its holder ArrayOfUserDefType sits a few methods below. Both
     * are registered even though neither is part of a request/response pair.
     */
    public UserDefType createUserDefType() {
        return new UserDefType();
    }

    public GetNFUNames createGetNFUNames() {
        return new GetNFUNames();
    }

    public GetNFUNamesResponse createGetNFUNamesResponse() {
        return new GetNFUNamesResponse();
    }

    public GetNFUs createGetNFUs() {
        return new GetNFUs();
    }

    public GetNFUsResponse createGetNFUsResponse() {
        return new GetNFUsResponse();
    }

    public ArrayOfUserDefType createArrayOfUserDefType() {
        return new ArrayOfUserDefType();
    }

    public GetOfficeTemplate createGetOfficeTemplate() {
        return new GetOfficeTemplate();
    }

    public GetOfficeTemplateResponse createGetOfficeTemplateResponse() {
        return new GetOfficeTemplateResponse();
    }

    /**
     * OfficeTemplateType and ArrayOfOfficeTemplateType near the end have independent factories of
     * identical shape.
     */
    public OfficeTemplateType createOfficeTemplateType() {
        return new OfficeTemplateType();
    }

    public GetOfficeTemplates createGetOfficeTemplates() {
        return new GetOfficeTemplates();
    }

    public GetOfficeTemplatesResponse createGetOfficeTemplatesResponse() {
        return new GetOfficeTemplatesResponse();
    }

    public GetOpenDocumentPoolUserInfos createGetOpenDocumentPoolUserInfos() {
        return new GetOpenDocumentPoolUserInfos();
    }

    public GetOpenDocumentPoolUserInfosResponse createGetOpenDocumentPoolUserInfosResponse() {
        return new GetOpenDocumentPoolUserInfosResponse();
    }

    public GetParentRecordApi createGetParentRecordApi() {
        return new GetParentRecordApi();
    }

    public GetParentRecordApiResponse createGetParentRecordApiResponse() {
        return new GetParentRecordApiResponse();
    }

    public GetParentsAsUserObjectDesc createGetParentsAsUserObjectDesc() {
        return new GetParentsAsUserObjectDesc();
    }

    public GetParentsAsUserObjectDescResponse createGetParentsAsUserObjectDescResponse() {
        return new GetParentsAsUserObjectDescResponse();
    }

    public GetPermissions createGetPermissions() {
        return new GetPermissions();
    }

    public GetPermissionsResponse createGetPermissionsResponse() {
        return new GetPermissionsResponse();
    }

    /**
     * PermissionType is created here and its holder ArrayOfPermissionType near the end. Like every
     * plain factory, neither takes input.
     */
    public PermissionType createPermissionType() {
        return new PermissionType();
    }

    public GetProdSettings createGetProdSettings() {
        return new GetProdSettings();
    }

    public GetProdSettingsResponse createGetProdSettingsResponse() {
        return new GetProdSettingsResponse();
    }

    public GetRecordApi createGetRecordApi() {
        return new GetRecordApi();
    }

    public GetRecordApiResponse createGetRecordApiResponse() {
        return new GetRecordApiResponse();
    }

    public GetRecordApiAsOfTimeStamp createGetRecordApiAsOfTimeStamp() {
        return new GetRecordApiAsOfTimeStamp();
    }

    public GetRecordApiAsOfTimeStampResponse createGetRecordApiAsOfTimeStampResponse() {
        return new GetRecordApiAsOfTimeStampResponse();
    }

    public GetRecordApiAsOfVersion createGetRecordApiAsOfVersion() {
        return new GetRecordApiAsOfVersion();
    }

    public GetRecordApiAsOfVersionResponse createGetRecordApiAsOfVersionResponse() {
        return new GetRecordApiAsOfVersionResponse();
    }

    public GetRecordApiMetaInfo createGetRecordApiMetaInfo() {
        return new GetRecordApiMetaInfo();
    }

    public GetRecordApiMetaInfoResponse createGetRecordApiMetaInfoResponse() {
        return new GetRecordApiMetaInfoResponse();
    }

    /**
     * RecordApiMetaInfoType comes with the GetRecordApiMetaInfo pair. ArrayOfIntegerType just
     * below is a generic holder that carries no record-specific data of its own.
     */
    public RecordApiMetaInfoType createRecordApiMetaInfoType() {
        return new RecordApiMetaInfoType();
    }

    public GetRecordApiMetaInformation createGetRecordApiMetaInformation() {
        return new GetRecordApiMetaInformation();
    }

    public GetRecordApiMetaInformationResponse createGetRecordApiMetaInformationResponse() {
        return new GetRecordApiMetaInformationResponse();
    }

    public GetRecordApiMetaInfos createGetRecordApiMetaInfos() {
        return new GetRecordApiMetaInfos();
    }

    public ArrayOfIntegerType createArrayOfIntegerType() {
        return new ArrayOfIntegerType();
    }

    public GetRecordApiMetaInfosResponse createGetRecordApiMetaInfosResponse() {
        return new GetRecordApiMetaInfosResponse();
    }

    public GetRecordApis createGetRecordApis() {
        return new GetRecordApis();
    }

    public GetRecordApisResponse createGetRecordApisResponse() {
        return new GetRecordApisResponse();
    }

    public GetRecordApisMetaInformation createGetRecordApisMetaInformation() {
        return new GetRecordApisMetaInformation();
    }

    public GetRecordApisMetaInformationResponse createGetRecordApisMetaInformationResponse() {
        return new GetRecordApisMetaInformationResponse();
    }

    public KeyValuePairsWIdType createKeyValuePairsWIdType() {
        return new KeyValuePairsWIdType();
    }

    public GetRecordApisWithHigherVersion createGetRecordApisWithHigherVersion() {
        return new GetRecordApisWithHigherVersion();
    }

    /**
     * ArrayOfIdVersionPairType is created empty. Its element type IdVersionPairType is registered
     * separately in the trailing section.
     */
    public ArrayOfIdVersionPairType createArrayOfIdVersionPairType() {
        return new ArrayOfIdVersionPairType();
    }

    public GetRecordApisWithHigherVersionResponse createGetRecordApisWithHigherVersionResponse() {
        return new GetRecordApisWithHigherVersionResponse();
    }

    public GetRootRecordApi createGetRootRecordApi() {
        return new GetRootRecordApi();
    }

    public GetRootRecordApiResponse createGetRootRecordApiResponse() {
        return new GetRootRecordApiResponse();
    }

    public GetSearchFacets createGetSearchFacets() {
        return new GetSearchFacets();
    }

    public GetSearchFacetsResponse createGetSearchFacetsResponse() {
        return new GetSearchFacetsResponse();
    }

    public GetStreamLinkServerFile createGetStreamLinkServerFile() {
        return new GetStreamLinkServerFile();
    }

    public GetStreamLinkServerFileResponse createGetStreamLinkServerFileResponse() {
        return new GetStreamLinkServerFileResponse();
    }

    public GetStreamMetaData createGetStreamMetaData() {
        return new GetStreamMetaData();
    }

    public GetStreamMetaDataResponse createGetStreamMetaDataResponse() {
        return new GetStreamMetaDataResponse();
    }

    /**
     * StreamMetaDataType is registered alongside the GetStreamMetaData pair, but the registry sets
     * nothing on it.
     */
    public StreamMetaDataType createStreamMetaDataType() {
        return new StreamMetaDataType();
    }

    public GetThumbnail createGetThumbnail() {
        return new GetThumbnail();
    }

    public GetThumbnailResponse createGetThumbnailResponse() {
        return new GetThumbnailResponse();
    }

    public GetUser createGetUser() {
        return new GetUser();
    }

    public GetUserResponse createGetUserResponse() {
        return new GetUserResponse();
    }

    public GetUserInterfaceInfoText createGetUserInterfaceInfoText() {
        return new GetUserInterfaceInfoText();
    }

    public GetUserInterfaceInfoTextResponse createGetUserInterfaceInfoTextResponse() {
        return new GetUserInterfaceInfoTextResponse();
    }

    /**
     * MatchingAttributeType is the element type of the ArrayOfMatchingAttributeType holder
     * registered earlier. The two factories don't interact.
     */
    public MatchingAttributeType createMatchingAttributeType() {
        return new MatchingAttributeType();
    }

    public GetUserNames createGetUserNames() {
        return new GetUserNames();
    }

    public GetUserNamesResponse createGetUserNamesResponse() {
        return new GetUserNamesResponse();
    }

    public GetUserObjectDesc createGetUserObjectDesc() {
        return new GetUserObjectDesc();
    }

    public GetUserObjectDescResponse createGetUserObjectDescResponse() {
        return new GetUserObjectDescResponse();
    }

    public GetUserObjectDescBases createGetUserObjectDescBases() {
        return new GetUserObjectDescBases();
    }

    public GetUserObjectDescBasesResponse createGetUserObjectDescBasesResponse() {
        return new GetUserObjectDescBasesResponse();
    }

    /**
     * UserObjectDescBaseType has its own factory even though UserObjectDescType exists. Each is
     * registered separately, so both can be used by a context built from this class.
     */
    public UserObjectDescBaseType createUserObjectDescBaseType() {
        return new UserObjectDescBaseType();
    }

    public GetUserObjectDescs createGetUserObjectDescs() {
        return new GetUserObjectDescs();
    }

    public GetUserObjectDescsResponse createGetUserObjectDescsResponse() {
        return new GetUserObjectDescsResponse();
    }

    public GetUserObjectHistoryChanges createGetUserObjectHistoryChanges() {
        return new GetUserObjectHistoryChanges();
    }

    public GetUserObjectHistoryChangesResponse createGetUserObjectHistoryChangesResponse() {
        return new GetUserObjectHistoryChangesResponse();
    }

    /**
     * The history change and history entry types, and their holders near the end, are four
     * distinct classes built the same way.
     */
    public UserObjectHistoryChangeType createUserObjectHistoryChangeType() {
        return new UserObjectHistoryChangeType();
    }

    public GetUserObjectHistoryEntries createGetUserObjectHistoryEntries() {
        return new GetUserObjectHistoryEntries();
    }

    public GetUserObjectHistoryEntriesResponse createGetUserObjectHistoryEntriesResponse() {
        return new GetUserObjectHistoryEntriesResponse();
    }

    public UserObjectHistoryEntryType createUserObjectHistoryEntryType() {
        return new UserObjectHistoryEntryType();
    }

    public GetUsers createGetUsers() {
        return new GetUsers();
    }

    public GetUsersResponse createGetUsersResponse() {
        return new GetUsersResponse();
    }

    public GlobalSearch createGlobalSearch() {
        return new GlobalSearch();
    }

    public GlobalSearchResponse createGlobalSearchResponse() {
        return new GlobalSearchResponse();
    }

    /**
     * GlobalSearchType is a plain data type. The GlobalSearch, GlobalSearchAsRecordApis and
     * GlobalSearchTiny pairs around it each keep their own factories.
     */
    public GlobalSearchType createGlobalSearchType() {
        return new GlobalSearchType();
    }

    public GlobalSearchAsRecordApis createGlobalSearchAsRecordApis() {
        return new GlobalSearchAsRecordApis();
    }

    public GlobalSearchAsRecordApisResponse createGlobalSearchAsRecordApisResponse() {
        return new GlobalSearchAsRecordApisResponse();
    }

    public GlobalSearchTiny createGlobalSearchTiny() {
        return new GlobalSearchTiny();
    }

    public GlobalSearchTinyResponse createGlobalSearchTinyResponse() {
        return new GlobalSearchTinyResponse();
    }

    public HasChildren createHasChildren() {
        return new HasChildren();
    }

    public HasChildrenResponse createHasChildrenResponse() {
        return new HasChildrenResponse();
    }

    public HasChildrenWithMD5Hash createHasChildrenWithMD5Hash() {
        return new HasChildrenWithMD5Hash();
    }

    public HasChildrenWithMD5HashResponse createHasChildrenWithMD5HashResponse() {
        return new HasChildrenWithMD5HashResponse();
    }

    public HasSystemAccess createHasSystemAccess() {
        return new HasSystemAccess();
    }

    public HasSystemAccessResponse createHasSystemAccessResponse() {
        return new HasSystemAccessResponse();
    }

    public ImpersonateToUser createImpersonateToUser() {
        return new ImpersonateToUser();
    }

    public ImpersonateToUserResponse createImpersonateToUserResponse() {
        return new ImpersonateToUserResponse();
    }

    /**
     * LoginContextType is registered next to the ImpersonateToUser pair, but this class sets none
     * of its values.
     */
    public LoginContextType createLoginContextType() {
        return new LoginContextType();
    }

    public IsIndexingQueueOn createIsIndexingQueueOn() {
        return new IsIndexingQueueOn();
    }

    public IsIndexingQueueOnResponse createIsIndexingQueueOnResponse() {
        return new IsIndexingQueueOnResponse();
    }

    public IsValidClassName createIsValidClassName() {
        return new IsValidClassName();
    }

    public IsValidClassNameResponse createIsValidClassNameResponse() {
        return new IsValidClassNameResponse();
    }

    public IsValidTicket createIsValidTicket() {
        return new IsValidTicket();
    }

    public IsValidTicketResponse createIsValidTicketResponse() {
        return new IsValidTicketResponse();
    }

    /**
     * The login-related factories hold no credentials or session state. Each returned object
     * carries only what the caller puts into it.
     */
    public Login createLogin() {
        return new Login();
    }

    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    public LoginWithTicket createLoginWithTicket() {
        return new LoginWithTicket();
    }

    public LoginWithTicketResponse createLoginWithTicketResponse() {
        return new LoginWithTicketResponse();
    }

    public MoveFromFILArea createMoveFromFILArea() {
        return new MoveFromFILArea();
    }

    public MoveFromFILAreaResponse createMoveFromFILAreaResponse() {
        return new MoveFromFILAreaResponse();
    }

    public MoveRecord createMoveRecord() {
        return new MoveRecord();
    }

    public MoveRecordResponse createMoveRecordResponse() {
        return new MoveRecordResponse();
    }

    public MoveToFILArea createMoveToFILArea() {
        return new MoveToFILArea();
    }

    public MoveToFILAreaResponse createMoveToFILAreaResponse() {
        return new MoveToFILAreaResponse();
    }

    public NewArchiveNode createNewArchiveNode() {
        return new NewArchiveNode();
    }

    public NewArchiveNodeResponse createNewArchiveNodeResponse() {
        return new NewArchiveNodeResponse();
    }

    public NewDesignStyle createNewDesignStyle() {
        return new NewDesignStyle();
    }

    public NewDesignStyleResponse createNewDesignStyleResponse() {
        return new NewDesignStyleResponse();
    }

    public NewFiPostRecordApi createNewFiPostRecordApi() {
        return new NewFiPostRecordApi();
    }

    public NewFiPostRecordApiResponse createNewFiPostRecordApiResponse() {
        return new NewFiPostRecordApiResponse();
    }

    public NewGroup createNewGroup() {
        return new NewGroup();
    }

    public NewGroupResponse createNewGroupResponse() {
        return new NewGroupResponse();
    }

    public NewLocation createNewLocation() {
        return new NewLocation();
    }

    public NewLocationResponse createNewLocationResponse() {
        return new NewLocationResponse();
    }

    public NewNFU createNewNFU() {
        return new NewNFU();
    }

    public NewNFUResponse createNewNFUResponse() {
        return new NewNFUResponse();
    }

    public NewOfficeTemplate createNewOfficeTemplate() {
        return new NewOfficeTemplate();
    }

    public NewOfficeTemplateResponse createNewOfficeTemplateResponse() {
        return new NewOfficeTemplateResponse();
    }

    public NewRecordApi createNewRecordApi() {
        return new NewRecordApi();
    }

    public NewRecordApiResponse createNewRecordApiResponse() {
        return new NewRecordApiResponse();
    }

    public NewUser createNewUser() {
        return new NewUser();
    }

    public NewUserResponse createNewUserResponse() {
        return new NewUserResponse();
    }

    public OpenDocument createOpenDocument() {
        return new OpenDocument();
    }

    public OpenDocumentResponse createOpenDocumentResponse() {
        return new OpenDocumentResponse();
    }

    public OpenDocumentPool createOpenDocumentPool() {
        return new OpenDocumentPool();
    }

    public OpenDocumentPoolResponse createOpenDocumentPoolResponse() {
        return new OpenDocumentPoolResponse();
    }

    /**
     * DocPoolEntryType is created here, and its holder ArrayOfDocPoolEntryType is created later.
     * Filling the holder is up to the caller.
     */
    public DocPoolEntryType createDocPoolEntryType() {
        return new DocPoolEntryType();
    }

    public OpenFILAreaDocument createOpenFILAreaDocument() {
        return new OpenFILAreaDocument();
    }

    public OpenFILAreaDocumentResponse createOpenFILAreaDocumentResponse() {
        return new OpenFILAreaDocumentResponse();
    }

    public OpenStream createOpenStream() {
        return new OpenStream();
    }

    public OpenStreamResponse createOpenStreamResponse() {
        return new OpenStreamResponse();
    }

    public OpenStreamWithGeneratedFileName createOpenStreamWithGeneratedFileName() {
        return new OpenStreamWithGeneratedFileName();
    }

    public OpenStreamWithGeneratedFileNameResponse createOpenStreamWithGeneratedFileNameResponse() {
        return new OpenStreamWithGeneratedFileNameResponse();
    }

    public OpenTextStream createOpenTextStream() {
        return new OpenTextStream();
    }

    public OpenTextStreamResponse createOpenTextStreamResponse() {
        return new OpenTextStreamResponse();
    }

    /**
     * TextStreamType is the third stream-shaped data class after StreamType and
     * CharacterStreamType. Each is a separate class with its own factory.
     */
    public TextStreamType createTextStreamType() {
        return new TextStreamType();
    }

    public ReSaveRecord createReSaveRecord() {
        return new ReSaveRecord();
    }

    public ReSaveRecordResponse createReSaveRecordResponse() {
        return new ReSaveRecordResponse();
    }

    public ReleaseFILAreaItemLock createReleaseFILAreaItemLock() {
        return new ReleaseFILAreaItemLock();
    }

    public ReleaseFILAreaItemLockResponse createReleaseFILAreaItemLockResponse() {
        return new ReleaseFILAreaItemLockResponse();
    }

    public RemoveMemberFromLocation createRemoveMemberFromLocation() {
        return new RemoveMemberFromLocation();
    }

    public RemoveMemberFromLocationResponse createRemoveMemberFromLocationResponse() {
        return new RemoveMemberFromLocationResponse();
    }

    public RemoveOfficeTemplateFromArchives createRemoveOfficeTemplateFromArchives() {
        return new RemoveOfficeTemplateFromArchives();
    }

    public RemoveOfficeTemplateFromArchivesResponse createRemoveOfficeTemplateFromArchivesResponse() {
        return new RemoveOfficeTemplateFromArchivesResponse();
    }

    public RemoveUserFromGroup createRemoveUserFromGroup() {
        return new RemoveUserFromGroup();
    }

    public RemoveUserFromGroupResponse createRemoveUserFromGroupResponse() {
        return new RemoveUserFromGroupResponse();
    }

    public SearchEx createSearchEx() {
        return new SearchEx();
    }

    public SearchExResponse createSearchExResponse() {
        return new SearchExResponse();
    }

    /**
     * SearchInfoExType stands alone among the SearchEx pairs. Each of the three SearchEx variants
     * has its own request and response classes.
     */
    public SearchInfoExType createSearchInfoExType() {
        return new SearchInfoExType();
    }

    public SearchExResultAsUserObjectDesc createSearchExResultAsUserObjectDesc() {
        return new SearchExResultAsUserObjectDesc();
    }

    public SearchExResultAsUserObjectDescResponse createSearchExResultAsUserObjectDescResponse() {
        return new SearchExResultAsUserObjectDescResponse();
    }

    public SearchExResultIDs createSearchExResultIDs() {
        return new SearchExResultIDs();
    }

    public SearchExResultIDsResponse createSearchExResultIDsResponse() {
        return new SearchExResultIDsResponse();
    }

    public SendCommunicationMessage createSendCommunicationMessage() {
        return new SendCommunicationMessage();
    }

    public SendCommunicationMessageResponse createSendCommunicationMessageResponse() {
        return new SendCommunicationMessageResponse();
    }

    public SetActAsImpersonationEnabled createSetActAsImpersonationEnabled() {
        return new SetActAsImpersonationEnabled();
    }

    public SetActAsImpersonationEnabledResponse createSetActAsImpersonationEnabledResponse() {
        return new SetActAsImpersonationEnabledResponse();
    }

    public SetArchiveGroupCaption createSetArchiveGroupCaption() {
        return new SetArchiveGroupCaption();
    }

    public SetArchiveGroupCaptionResponse createSetArchiveGroupCaptionResponse() {
        return new SetArchiveGroupCaptionResponse();
    }

    public SetArchiveNodeSorting createSetArchiveNodeSorting() {
        return new SetArchiveNodeSorting();
    }

    /**
     * ArrayOfchildOrderListItemLongType and ArrayOfChildrenDisplayOrderItemLongType further down
     * are separate holder classes. They cannot be used in place of each other despite their
     * similar names.
     */
    public ArrayOfchildOrderListItemLongType createArrayOfchildOrderListItemLongType() {
        return new ArrayOfchildOrderListItemLongType();
    }

    public SetArchiveNodeSortingResponse createSetArchiveNodeSortingResponse() {
        return new SetArchiveNodeSortingResponse();
    }

    public SetAutoGroups createSetAutoGroups() {
        return new SetAutoGroups();
    }

    public SetAutoGroupsResponse createSetAutoGroupsResponse() {
        return new SetAutoGroupsResponse();
    }

    /**
     * The Set...FieldDef pairs that start here (bool, date, float, integer, masked text,
     * principal, radio button, reference, stream, string, time, timestamp, url) have a matching
     * ...DefinitionType data class in the trailing section. The registry builds each
     * independently.
     */
    public SetBoolFieldDef createSetBoolFieldDef() {
        return new SetBoolFieldDef();
    }

    public SetBoolFieldDefResponse createSetBoolFieldDefResponse() {
        return new SetBoolFieldDefResponse();
    }

    public SetClassCaption createSetClassCaption() {
        return new SetClassCaption();
    }

    public SetClassCaptionResponse createSetClassCaptionResponse() {
        return new SetClassCaptionResponse();
    }

    public SetClassCirculation createSetClassCirculation() {
        return new SetClassCirculation();
    }

    public SetClassCirculationResponse createSetClassCirculationResponse() {
        return new SetClassCirculationResponse();
    }

    public SetClassDef createSetClassDef() {
        return new SetClassDef();
    }

    public SetClassDefResponse createSetClassDefResponse() {
        return new SetClassDefResponse();
    }

    public SetClassDefinition createSetClassDefinition() {
        return new SetClassDefinition();
    }

    public SetClassDefinitionResponse createSetClassDefinitionResponse() {
        return new SetClassDefinitionResponse();
    }

    public SetClassIcon createSetClassIcon() {
        return new SetClassIcon();
    }

    public SetClassIconResponse createSetClassIconResponse() {
        return new SetClassIconResponse();
    }

    public SetClassIndexing createSetClassIndexing() {
        return new SetClassIndexing();
    }

    public SetClassIndexingResponse createSetClassIndexingResponse() {
        return new SetClassIndexingResponse();
    }

    public SetClientConfigStream createSetClientConfigStream() {
        return new SetClientConfigStream();
    }

    public SetClientConfigStreamResponse createSetClientConfigStreamResponse() {
        return new SetClientConfigStreamResponse();
    }

    public SetDateFieldDef createSetDateFieldDef() {
        return new SetDateFieldDef();
    }

    public SetDateFieldDefResponse createSetDateFieldDefResponse() {
        return new SetDateFieldDefResponse();
    }

    public SetDesignStyle createSetDesignStyle() {
        return new SetDesignStyle();
    }

    public SetDesignStyleResponse createSetDesignStyleResponse() {
        return new SetDesignStyleResponse();
    }

    public SetFavorites createSetFavorites() {
        return new SetFavorites();
    }

    public SetFavoritesResponse createSetFavoritesResponse() {
        return new SetFavoritesResponse();
    }

    public SetFieldCaption createSetFieldCaption() {
        return new SetFieldCaption();
    }

    public SetFieldCaptionResponse createSetFieldCaptionResponse() {
        return new SetFieldCaptionResponse();
    }

    public SetFieldDefinition createSetFieldDefinition() {
        return new SetFieldDefinition();
    }

    public SetFieldDefinitionResponse createSetFieldDefinitionResponse() {
        return new SetFieldDefinitionResponse();
    }

    public SetFieldHintHide createSetFieldHintHide() {
        return new SetFieldHintHide();
    }

    public SetFieldHintHideResponse createSetFieldHintHideResponse() {
        return new SetFieldHintHideResponse();
    }

    public SetFieldScreenInfo createSetFieldScreenInfo() {
        return new SetFieldScreenInfo();
    }

    public SetFieldScreenInfoResponse createSetFieldScreenInfoResponse() {
        return new SetFieldScreenInfoResponse();
    }

    public SetFloatFieldDef createSetFloatFieldDef() {
        return new SetFloatFieldDef();
    }

    public SetFloatFieldDefResponse createSetFloatFieldDefResponse() {
        return new SetFloatFieldDefResponse();
    }

    public SetGroup createSetGroup() {
        return new SetGroup();
    }

    public SetGroupResponse createSetGroupResponse() {
        return new SetGroupResponse();
    }

    public SetHandlerClassDefinition createSetHandlerClassDefinition() {
        return new SetHandlerClassDefinition();
    }

    public SetHandlerClassDefinitionResponse createSetHandlerClassDefinitionResponse() {
        return new SetHandlerClassDefinitionResponse();
    }

    public SetIDGeneratorFieldDef createSetIDGeneratorFieldDef() {
        return new SetIDGeneratorFieldDef();
    }

    public SetIDGeneratorFieldDefResponse createSetIDGeneratorFieldDefResponse() {
        return new SetIDGeneratorFieldDefResponse();
    }

    public SetImpersonateEnabled createSetImpersonateEnabled() {
        return new SetImpersonateEnabled();
    }

    public SetImpersonateEnabledResponse createSetImpersonateEnabledResponse() {
        return new SetImpersonateEnabledResponse();
    }

    public SetIntegerFieldDef createSetIntegerFieldDef() {
        return new SetIntegerFieldDef();
    }

    public SetIntegerFieldDefResponse createSetIntegerFieldDefResponse() {
        return new SetIntegerFieldDefResponse();
    }

    public SetLanguage createSetLanguage() {
        return new SetLanguage();
    }

    public SetLanguageResponse createSetLanguageResponse() {
        return new SetLanguageResponse();
    }

    public SetLicenseDisabled createSetLicenseDisabled() {
        return new SetLicenseDisabled();
    }

    public SetLicenseDisabledResponse createSetLicenseDisabledResponse() {
        return new SetLicenseDisabledResponse();
    }

    public SetLocaleSetting createSetLocaleSetting() {
        return new SetLocaleSetting();
    }

    public SetLocaleSettingResponse createSetLocaleSettingResponse() {
        return new SetLocaleSettingResponse();
    }

    public SetLocation createSetLocation() {
        return new SetLocation();
    }

    public SetLocationResponse createSetLocationResponse() {
        return new SetLocationResponse();
    }

    public SetLogo createSetLogo() {
        return new SetLogo();
    }

    public SetLogoResponse createSetLogoResponse() {
        return new SetLogoResponse();
    }

    public SetMaskedTextFieldDef createSetMaskedTextFieldDef() {
        return new SetMaskedTextFieldDef();
    }

    public SetMaskedTextFieldDefResponse createSetMaskedTextFieldDefResponse() {
        return new SetMaskedTextFieldDefResponse();
    }

    public SetNFU createSetNFU() {
        return new SetNFU();
    }

    public SetNFUResponse createSetNFUResponse() {
        return new SetNFUResponse();
    }

    public SetOfficeTemplate createSetOfficeTemplate() {
        return new SetOfficeTemplate();
    }

    public SetOfficeTemplateResponse createSetOfficeTemplateResponse() {
        return new SetOfficeTemplateResponse();
    }

    public SetPermission createSetPermission() {
        return new SetPermission();
    }

    public SetPermissionResponse createSetPermissionResponse() {
        return new SetPermissionResponse();
    }

    public SetPrincipalFieldDef createSetPrincipalFieldDef() {
        return new SetPrincipalFieldDef();
    }

    public SetPrincipalFieldDefResponse createSetPrincipalFieldDefResponse() {
        return new SetPrincipalFieldDefResponse();
    }

    public SetRadioBtnFieldDef createSetRadioBtnFieldDef() {
        return new SetRadioBtnFieldDef();
    }

    /**
     * This holder is created between the SetRadioBtnFieldDef pair. Its element class
     * PairOfenumValListKeyKeyValuesPairType and the KeyValuesPairType class are registered later.
     */
    public ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType createArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType() {
        return new ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType();
    }

    public SetRadioBtnFieldDefResponse createSetRadioBtnFieldDefResponse() {
        return new SetRadioBtnFieldDefResponse();
    }

    public SetRange createSetRange() {
        return new SetRange();
    }

    public SetRangeResponse createSetRangeResponse() {
        return new SetRangeResponse();
    }

    public SetRangeCaption createSetRangeCaption() {
        return new SetRangeCaption();
    }

    public SetRangeCaptionResponse createSetRangeCaptionResponse() {
        return new SetRangeCaptionResponse();
    }

    public SetRecordApi createSetRecordApi() {
        return new SetRecordApi();
    }

    public SetRecordApiResponse createSetRecordApiResponse() {
        return new SetRecordApiResponse();
    }

    public SetRecordApiStructure createSetRecordApiStructure() {
        return new SetRecordApiStructure();
    }

    /**
     * ArrayOfRecordApiType, like other holders, is created empty. Adding RecordApiType elements is
     * left to the caller.
     */
    public ArrayOfRecordApiType createArrayOfRecordApiType() {
        return new ArrayOfRecordApiType();
    }

    public SetRecordApiStructureResponse createSetRecordApiStructureResponse() {
        return new SetRecordApiStructureResponse();
    }

    public SetRecordLocation createSetRecordLocation() {
        return new SetRecordLocation();
    }

    public SetRecordLocationResponse createSetRecordLocationResponse() {
        return new SetRecordLocationResponse();
    }

    public SetReferenceFieldDef createSetReferenceFieldDef() {
        return new SetReferenceFieldDef();
    }

    /**
     * ArrayOflistOfFieldsToLinkItemStringType is a separate class from
     * ArrayOffieldLinksItemStringType, which is created later with ReferenceDefinitionType.
     */
    public ArrayOflistOfFieldsToLinkItemStringType createArrayOflistOfFieldsToLinkItemStringType() {
        return new ArrayOflistOfFieldsToLinkItemStringType();
    }

    public SetReferenceFieldDefResponse createSetReferenceFieldDefResponse() {
        return new SetReferenceFieldDefResponse();
    }

    public SetStream createSetStream() {
        return new SetStream();
    }

    public SetStreamResponse createSetStreamResponse() {
        return new SetStreamResponse();
    }

    public SetStreamFieldDef createSetStreamFieldDef() {
        return new SetStreamFieldDef();
    }

    public SetStreamFieldDefResponse createSetStreamFieldDefResponse() {
        return new SetStreamFieldDefResponse();
    }

    public SetStringFieldDef createSetStringFieldDef() {
        return new SetStringFieldDef();
    }

    public SetStringFieldDefResponse createSetStringFieldDefResponse() {
        return new SetStringFieldDefResponse();
    }

    public SetTemplateStream createSetTemplateStream() {
        return new SetTemplateStream();
    }

    public SetTemplateStreamResponse createSetTemplateStreamResponse() {
        return new SetTemplateStreamResponse();
    }

    public SetTextStream createSetTextStream() {
        return new SetTextStream();
    }

    public SetTextStreamResponse createSetTextStreamResponse() {
        return new SetTextStreamResponse();
    }

    public SetTimeFieldDef createSetTimeFieldDef() {
        return new SetTimeFieldDef();
    }

    public SetTimeFieldDefResponse createSetTimeFieldDefResponse() {
        return new SetTimeFieldDefResponse();
    }

    public SetTimeStampFieldDef createSetTimeStampFieldDef() {
        return new SetTimeStampFieldDef();
    }

    public SetTimeStampFieldDefResponse createSetTimeStampFieldDefResponse() {
        return new SetTimeStampFieldDefResponse();
    }

    public SetUrlFieldDef createSetUrlFieldDef() {
        return new SetUrlFieldDef();
    }

    public SetUrlFieldDefResponse createSetUrlFieldDefResponse() {
        return new SetUrlFieldDefResponse();
    }

    public SetUser createSetUser() {
        return new SetUser();
    }

    public SetUserResponse createSetUserResponse() {
        return new SetUserResponse();
    }

    public SetUserInterfaceInfoText createSetUserInterfaceInfoText() {
        return new SetUserInterfaceInfoText();
    }

    public SetUserInterfaceInfoTextResponse createSetUserInterfaceInfoTextResponse() {
        return new SetUserInterfaceInfoTextResponse();
    }

    public SortSearch createSortSearch() {
        return new SortSearch();
    }

    public SortSearchResponse createSortSearchResponse() {
        return new SortSearchResponse();
    }

    public SortSearchAsRecordApis createSortSearchAsRecordApis() {
        return new SortSearchAsRecordApis();
    }

    public SortSearchAsRecordApisResponse createSortSearchAsRecordApisResponse() {
        return new SortSearchAsRecordApisResponse();
    }

    public SortSearchTiny createSortSearchTiny() {
        return new SortSearchTiny();
    }

    public SortSearchTinyResponse createSortSearchTinyResponse() {
        return new SortSearchTinyResponse();
    }

    public UniqueSearch createUniqueSearch() {
        return new UniqueSearch();
    }

    public UniqueSearchResponse createUniqueSearchResponse() {
        return new UniqueSearchResponse();
    }

    public UniqueSearchAsRecordApi createUniqueSearchAsRecordApi() {
        return new UniqueSearchAsRecordApi();
    }

    public UniqueSearchAsRecordApiResponse createUniqueSearchAsRecordApiResponse() {
        return new UniqueSearchAsRecordApiResponse();
    }

    public UpdateDocument createUpdateDocument() {
        return new UpdateDocument();
    }

    public UpdateDocumentResponse createUpdateDocumentResponse() {
        return new UpdateDocumentResponse();
    }

    public UpdateFILAreaDocument createUpdateFILAreaDocument() {
        return new UpdateFILAreaDocument();
    }

    public UpdateFILAreaDocumentResponse createUpdateFILAreaDocumentResponse() {
        return new UpdateFILAreaDocumentResponse();
    }

    /**
     * From here to the last plain factory only data and holder classes appear, with no Response
     * classes. The classes registered here are still needed whenever a context is built from this
     * registry.
     */
    public RegisteredObjectType createRegisteredObjectType() {
        return new RegisteredObjectType();
    }

    public ArrayOfKeyValuePairType createArrayOfKeyValuePairType() {
        return new ArrayOfKeyValuePairType();
    }

    /**
     * The email and SMS communication types are separate classes from CommunicationBaseApiType.
     * Each needs its own factory to be registered.
     */
    public CommunicationEMailApiType createCommunicationEMailApiType() {
        return new CommunicationEMailApiType();
    }

    public ArrayOfStreamType createArrayOfStreamType() {
        return new ArrayOfStreamType();
    }

    public CommunicationSMSApiType createCommunicationSMSApiType() {
        return new CommunicationSMSApiType();
    }

    /**
     * The three rule types and RuleListType are plain constructor calls. The registry sets up no
     * link between a rule list and the rules it may hold.
     */
    public AttributeRuleType createAttributeRuleType() {
        return new AttributeRuleType();
    }

    public ClassRuleType createClassRuleType() {
        return new ClassRuleType();
    }

    public RuleListType createRuleListType() {
        return new RuleListType();
    }

    public ArrayOfRuleSetBaseType createArrayOfRuleSetBaseType() {
        return new ArrayOfRuleSetBaseType();
    }

    public TypeRuleType createTypeRuleType() {
        return new TypeRuleType();
    }

    public RecordBaseType createRecordBaseType() {
        return new RecordBaseType();
    }

    public ArrayOfAttributeApiType createArrayOfAttributeApiType() {
        return new ArrayOfAttributeApiType();
    }

    /**
     * The attribute types that follow, plain, binary stream and character stream, each come with a
     * matching ...MetaInfoType. Every one of them is a separate class with its own factory.
     */
    public AttributeApiType createAttributeApiType() {
        return new AttributeApiType();
    }

    public AttributeBaseType createAttributeBaseType() {
        return new AttributeBaseType();
    }

    public AttributeApiMetaInfoType createAttributeApiMetaInfoType() {
        return new AttributeApiMetaInfoType();
    }

    public AttributeBinaryStreamApiType createAttributeBinaryStreamApiType() {
        return new AttributeBinaryStreamApiType();
    }

    public AttributeBinaryStreamApiMetaInfoType createAttributeBinaryStreamApiMetaInfoType() {
        return new AttributeBinaryStreamApiMetaInfoType();
    }

    public AttributeCharacterStreamApiType createAttributeCharacterStreamApiType() {
        return new AttributeCharacterStreamApiType();
    }

    public AttributeCharacterStreamApiMetaInfoType createAttributeCharacterStreamApiMetaInfoType() {
        return new AttributeCharacterStreamApiMetaInfoType();
    }

    public ArrayOfExplainRecordApiMetaInformationResultItemStringType createArrayOfExplainRecordApiMetaInformationResultItemStringType() {
        return new ArrayOfExplainRecordApiMetaInformationResultItemStringType();
    }

    public ArrayOfGetActiveLanguagesResultItemStringType createArrayOfGetActiveLanguagesResultItemStringType() {
        return new ArrayOfGetActiveLanguagesResultItemStringType();
    }

    public ArchiveDescBaseType createArchiveDescBaseType() {
        return new ArchiveDescBaseType();
    }

    public ArrayOfCaptionsItemPairOfCaptionsKeyStringType createArrayOfCaptionsItemPairOfCaptionsKeyStringType() {
        return new ArrayOfCaptionsItemPairOfCaptionsKeyStringType();
    }

    /**
     * PairOf... classes are the element types of the matching ArrayOf...PairOf... holders. For
     * example, this one pairs with ArrayOfCaptionsItemPairOfCaptionsKeyStringType just above.
     */
    public PairOfCaptionsKeyStringType createPairOfCaptionsKeyStringType() {
        return new PairOfCaptionsKeyStringType();
    }

    public ArrayOfChildrenDisplayOrderItemLongType createArrayOfChildrenDisplayOrderItemLongType() {
        return new ArrayOfChildrenDisplayOrderItemLongType();
    }

    public ClassLinkType createClassLinkType() {
        return new ClassLinkType();
    }

    public DateTimeAutoGroupType createDateTimeAutoGroupType() {
        return new DateTimeAutoGroupType();
    }

    public DelimitedStringType createDelimitedStringType() {
        return new DelimitedStringType();
    }

    public IntegerAutoGroupType createIntegerAutoGroupType() {
        return new IntegerAutoGroupType();
    }

    public StringAutoGroupType createStringAutoGroupType() {
        return new StringAutoGroupType();
    }

    public ArrayOfArchiveNodeTinyType createArrayOfArchiveNodeTinyType() {
        return new ArrayOfArchiveNodeTinyType();
    }

    public ArrayOfArchiveDescType createArrayOfArchiveDescType() {
        return new ArrayOfArchiveDescType();
    }

    public ArrayOfClassDefinitionType createArrayOfClassDefinitionType() {
        return new ArrayOfClassDefinitionType();
    }

    public ArrayOfStringPairOfcaptionKeyStringType createArrayOfStringPairOfcaptionKeyStringType() {
        return new ArrayOfStringPairOfcaptionKeyStringType();
    }

    public PairOfcaptionKeyStringType createPairOfcaptionKeyStringType() {
        return new PairOfcaptionKeyStringType();
    }

    public ArrayOfStringPairOfscreenInfoKeyStringType createArrayOfStringPairOfscreenInfoKeyStringType() {
        return new ArrayOfStringPairOfscreenInfoKeyStringType();
    }

    public PairOfscreenInfoKeyStringType createPairOfscreenInfoKeyStringType() {
        return new PairOfscreenInfoKeyStringType();
    }

    /**
     * The ...DefinitionType classes from here down are the owning scopes of the scoped element
     * declarations at the end. Besides creating the objects, the registry maps the defaultValue,
     * maxVal, minVal and similar elements inside them to JAXBElement values.
     */
    public BooleanDefinitionType createBooleanDefinitionType() {
        return new BooleanDefinitionType();
    }

    /**
     * DateDefinitionType is the scope of three declarations below (defaultValue, maxVal, minVal),
     * all carrying XMLGregorianCalendar values.
     */
    public DateDefinitionType createDateDefinitionType() {
        return new DateDefinitionType();
    }

    public FieldDefinitionLinkType createFieldDefinitionLinkType() {
        return new FieldDefinitionLinkType();
    }

    public PrincipalDefinitionType createPrincipalDefinitionType() {
        return new PrincipalDefinitionType();
    }

    /**
     * ReferenceDefinitionType is the scope of the three autoComplete... declarations, each
     * carrying a Long. ArrayOffieldLinksItemStringType just below is a separate holder.
     */
    public ReferenceDefinitionType createReferenceDefinitionType() {
        return new ReferenceDefinitionType();
    }

    public ArrayOffieldLinksItemStringType createArrayOffieldLinksItemStringType() {
        return new ArrayOffieldLinksItemStringType();
    }

    /**
     * FloatDefinitionType is the scope of four declarations: defaultValue, maxVal and minVal with
     * Double values, and scale with a Long.
     */
    public FloatDefinitionType createFloatDefinitionType() {
        return new FloatDefinitionType();
    }

    public IdGeneratorType createIdGeneratorType() {
        return new IdGeneratorType();
    }

    /**
     * IntegerDefinitionType scopes defaultValue, maxVal and minVal with Long values. The same
     * element names inside FloatDefinitionType map to Double instead.
     */
    public IntegerDefinitionType createIntegerDefinitionType() {
        return new IntegerDefinitionType();
    }

    public MaskedTextDefinitionType createMaskedTextDefinitionType() {
        return new MaskedTextDefinitionType();
    }

    public RadioBtnDefinitionType createRadioBtnDefinitionType() {
        return new RadioBtnDefinitionType();
    }

    public PairOfenumValListKeyKeyValuesPairType createPairOfenumValListKeyKeyValuesPairType() {
        return new PairOfenumValListKeyKeyValuesPairType();
    }

    public KeyValuesPairType createKeyValuesPairType() {
        return new KeyValuesPairType();
    }

    public ArrayOfStringPairOfvaluesKeyStringType createArrayOfStringPairOfvaluesKeyStringType() {
        return new ArrayOfStringPairOfvaluesKeyStringType();
    }

    public PairOfvaluesKeyStringType createPairOfvaluesKeyStringType() {
        return new PairOfvaluesKeyStringType();
    }

    public StreamDefinitionType createStreamDefinitionType() {
        return new StreamDefinitionType();
    }

    public StringDefinitionType createStringDefinitionType() {
        return new StringDefinitionType();
    }

    /**
     * TimeDefinitionType and TimeStampDefinitionType just below both scope
     * defaultValue/maxVal/minVal with XMLGregorianCalendar values. Which declaration applies
     * depends only on the enclosing type.
     */
    public TimeDefinitionType createTimeDefinitionType() {
        return new TimeDefinitionType();
    }

    public TimeStampDefinitionType createTimeStampDefinitionType() {
        return new TimeStampDefinitionType();
    }

    public UrlDefinitionType createUrlDefinitionType() {
        return new UrlDefinitionType();
    }

    public ArrayOfFieldDefinitionType createArrayOfFieldDefinitionType() {
        return new ArrayOfFieldDefinitionType();
    }

    public FontBasedIconType createFontBasedIconType() {
        return new FontBasedIconType();
    }

    /**
     * ArrayOfIconInfoType and IconInfoType, and FontBasedIconType just above, are three distinct
     * classes registered independently.
     */
    public ArrayOfIconInfoType createArrayOfIconInfoType() {
        return new ArrayOfIconInfoType();
    }

    public IconInfoType createIconInfoType() {
        return new IconInfoType();
    }

    public ArrayOfRangeDefinitionType createArrayOfRangeDefinitionType() {
        return new ArrayOfRangeDefinitionType();
    }

    public RangeDefinitionType createRangeDefinitionType() {
        return new RangeDefinitionType();
    }

    public ArrayOfRecordSearchType createArrayOfRecordSearchType() {
        return new ArrayOfRecordSearchType();
    }

    public RecordSearchType createRecordSearchType() {
        return new RecordSearchType();
    }

    public ArrayOfStringPairOffieldMappingKeyStringType createArrayOfStringPairOffieldMappingKeyStringType() {
        return new ArrayOfStringPairOffieldMappingKeyStringType();
    }

    public PairOffieldMappingKeyStringType createPairOffieldMappingKeyStringType() {
        return new PairOffieldMappingKeyStringType();
    }

    public ArrayOfIdClassNamePairType createArrayOfIdClassNamePairType() {
        return new ArrayOfIdClassNamePairType();
    }

    public ArrayOfUserObjectDescType createArrayOfUserObjectDescType() {
        return new ArrayOfUserObjectDescType();
    }

    public ArrayOfClassDefinitionTinyType createArrayOfClassDefinitionTinyType() {
        return new ArrayOfClassDefinitionTinyType();
    }

    public ArrayOfFieldDefinitionTinyType createArrayOfFieldDefinitionTinyType() {
        return new ArrayOfFieldDefinitionTinyType();
    }

    public FieldDefinitionTinyType createFieldDefinitionTinyType() {
        return new FieldDefinitionTinyType();
    }

    public ArrayOfGetClientConfigNamesResultItemStringType createArrayOfGetClientConfigNamesResultItemStringType() {
        return new ArrayOfGetClientConfigNamesResultItemStringType();
    }

    public ArrayOfKeyValuePairWMetaType createArrayOfKeyValuePairWMetaType() {
        return new ArrayOfKeyValuePairWMetaType();
    }

    /**
     * FilAreaHistoryType and FilAreaItemType are the element types of the FIL-area holders
     * registered earlier. Creating one does not create the other.
     */
    public FilAreaHistoryType createFilAreaHistoryType() {
        return new FilAreaHistoryType();
    }

    public FilAreaItemType createFilAreaItemType() {
        return new FilAreaItemType();
    }

    public ArrayOfDocPoolEntryType createArrayOfDocPoolEntryType() {
        return new ArrayOfDocPoolEntryType();
    }

    public FavDataType createFavDataType() {
        return new FavDataType();
    }

    public ArrayOfpatchesItemStringType createArrayOfpatchesItemStringType() {
        return new ArrayOfpatchesItemStringType();
    }

    public PairOfGetFileroTranslationResultKeyStringType createPairOfGetFileroTranslationResultKeyStringType() {
        return new PairOfGetFileroTranslationResultKeyStringType();
    }

    public ArrayOfGetGroupMemberNamesResultItemStringType createArrayOfGetGroupMemberNamesResultItemStringType() {
        return new ArrayOfGetGroupMemberNamesResultItemStringType();
    }

    public ArrayOfGetGroupNamesResultItemStringType createArrayOfGetGroupNamesResultItemStringType() {
        return new ArrayOfGetGroupNamesResultItemStringType();
    }

    /**
     * The method, parameter and property definition types and their holders are six separate
     * classes. The registry builds them only as empty objects.
     */
    public ArrayOfMethodDefinitionType createArrayOfMethodDefinitionType() {
        return new ArrayOfMethodDefinitionType();
    }

    public MethodDefinitionType createMethodDefinitionType() {
        return new MethodDefinitionType();
    }

    public ArrayOfParameterDefinitionType createArrayOfParameterDefinitionType() {
        return new ArrayOfParameterDefinitionType();
    }

    public ParameterDefinitionType createParameterDefinitionType() {
        return new ParameterDefinitionType();
    }

    public ArrayOfPropertyDefinitionType createArrayOfPropertyDefinitionType() {
        return new ArrayOfPropertyDefinitionType();
    }

    public PropertyDefinitionType createPropertyDefinitionType() {
        return new PropertyDefinitionType();
    }

    public ArrayOfGetIndexQueueClassNamesResultItemStringType createArrayOfGetIndexQueueClassNamesResultItemStringType() {
        return new ArrayOfGetIndexQueueClassNamesResultItemStringType();
    }

    /**
     * MsgFileType, ArrayOfMsgDomainType and ArrayOfMessageType are plain classes. Only
     * MsgDomainType and MessageType themselves also have global element declarations below.
     */
    public MsgFileType createMsgFileType() {
        return new MsgFileType();
    }

    public ArrayOfMsgDomainType createArrayOfMsgDomainType() {
        return new ArrayOfMsgDomainType();
    }

    public ArrayOfMessageType createArrayOfMessageType() {
        return new ArrayOfMessageType();
    }

    public ArrayOfGetLocationMembersResultItemStringType createArrayOfGetLocationMembersResultItemStringType() {
        return new ArrayOfGetLocationMembersResultItemStringType();
    }

    public ArrayOfLocationDefType createArrayOfLocationDefType() {
        return new ArrayOfLocationDefType();
    }

    /**
     * The contact-number and email holder types that follow are separate classes, each with its
     * own factory. None of them shares an instance with another.
     */
    public ArrayOfprivatePhoneItemStringType createArrayOfprivatePhoneItemStringType() {
        return new ArrayOfprivatePhoneItemStringType();
    }

    public ArrayOfpagerNumberItemStringType createArrayOfpagerNumberItemStringType() {
        return new ArrayOfpagerNumberItemStringType();
    }

    public ArrayOfprivateMobilePhoneItemStringType createArrayOfprivateMobilePhoneItemStringType() {
        return new ArrayOfprivateMobilePhoneItemStringType();
    }

    public ArrayOfprivateEmailItemStringType createArrayOfprivateEmailItemStringType() {
        return new ArrayOfprivateEmailItemStringType();
    }

    public ArrayOffaxMachineNumberItemStringType createArrayOffaxMachineNumberItemStringType() {
        return new ArrayOffaxMachineNumberItemStringType();
    }

    public ArrayOfvoIPNumberItemStringType createArrayOfvoIPNumberItemStringType() {
        return new ArrayOfvoIPNumberItemStringType();
    }

    public ArrayOfalternateNamesItemStringType createArrayOfalternateNamesItemStringType() {
        return new ArrayOfalternateNamesItemStringType();
    }

    public ArrayOfGetNFUNamesResultItemStringType createArrayOfGetNFUNamesResultItemStringType() {
        return new ArrayOfGetNFUNamesResultItemStringType();
    }

    public ArrayOfArchiveDescBaseType createArrayOfArchiveDescBaseType() {
        return new ArrayOfArchiveDescBaseType();
    }

    public ArrayOfpwExprListItemStringType createArrayOfpwExprListItemStringType() {
        return new ArrayOfpwExprListItemStringType();
    }

    public ArrayOfOfficeTemplateType createArrayOfOfficeTemplateType() {
        return new ArrayOfOfficeTemplateType();
    }

    public ArrayOfPermissionType createArrayOfPermissionType() {
        return new ArrayOfPermissionType();
    }

    public ArrayOfRecordApiMetaInfoType createArrayOfRecordApiMetaInfoType() {
        return new ArrayOfRecordApiMetaInfoType();
    }

    public ArrayOfKeyValuePairsWIdType createArrayOfKeyValuePairsWIdType() {
        return new ArrayOfKeyValuePairsWIdType();
    }

    /**
     * IdVersionPairType is the element type for ArrayOfIdVersionPairType, which was registered
     * much earlier.
     */
    public IdVersionPairType createIdVersionPairType() {
        return new IdVersionPairType();
    }

    public ArrayOfGetUserNamesResultItemStringType createArrayOfGetUserNamesResultItemStringType() {
        return new ArrayOfGetUserNamesResultItemStringType();
    }

    public ArrayOfUserObjectDescBaseType createArrayOfUserObjectDescBaseType() {
        return new ArrayOfUserObjectDescBaseType();
    }

    public ArrayOfUserObjectHistoryChangeType createArrayOfUserObjectHistoryChangeType() {
        return new ArrayOfUserObjectHistoryChangeType();
    }

    public ArrayOffieldsItemStringType createArrayOffieldsItemStringType() {
        return new ArrayOffieldsItemStringType();
    }

    public ArrayOfUserObjectHistoryEntryType createArrayOfUserObjectHistoryEntryType() {
        return new ArrayOfUserObjectHistoryEntryType();
    }

    /**
     * UniqueSearchType, ClassSearchType and FieldSearchType are plain data classes built the same
     * way as every other no-argument factory here.
     */
    public UniqueSearchType createUniqueSearchType() {
        return new UniqueSearchType();
    }

    public ArrayOfSearchExResultIDsResultItemStringType createArrayOfSearchExResultIDsResultItemStringType() {
        return new ArrayOfSearchExResultIDsResultItemStringType();
    }

    public ClassSearchType createClassSearchType() {
        return new ClassSearchType();
    }

    public FieldSearchType createFieldSearchType() {
        return new FieldSearchType();
    }

    public ArrayOfStringPairOfsearchListKeyStringType createArrayOfStringPairOfsearchListKeyStringType() {
        return new ArrayOfStringPairOfsearchListKeyStringType();
    }

    public PairOfsearchListKeyStringType createPairOfsearchListKeyStringType() {
        return new PairOfsearchListKeyStringType();
    }

    /**
     * A global element declaration: with no scope attribute it applies wherever a MsgDomain
     * element appears, which matches the null scope passed to JAXBElement. For example,
     * createMsgDomain(d) yields an element named MsgDomain in the registry namespace with declared
     * type MsgDomainType and value d.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "MsgDomain")
    public JAXBElement<MsgDomainType> createMsgDomain(MsgDomainType value) {
        // The declared type is passed as a class literal rather than taken from value.getClass(),
        // so a null value still gives a complete element description. In that case
        // JAXBElement.isNil() reports true.
        return new JAXBElement<MsgDomainType>(_MsgDomain_QNAME, MsgDomainType.class, null, value);
    }

    /**
     * The second global declaration, built the same way as createMsgDomain but with the Message
     * name and MessageType as the declared type.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "Message")
    public JAXBElement<MessageType> createMessage(MessageType value) {
        return new JAXBElement<MessageType>(_Message_QNAME, MessageType.class, null, value);
    }

    /**
     * A scoped declaration: JAXB uses it only when maxLen occurs inside TextFieldDefinitionType.
     * For example, createTextFieldDefinitionTypeMaxLen(255) gives element maxLen, declared type
     * Integer, scope TextFieldDefinitionType and value 255.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "maxLen", scope = TextFieldDefinitionType.class)
    public JAXBElement<Integer> createTextFieldDefinitionTypeMaxLen(Integer value) {
        // The scope argument must match the annotation's scope, or the JAXBElement would describe
        // a different declaration than the one JAXB registered.
        return new JAXBElement<Integer>(_TextFieldDefinitionTypeMaxLen_QNAME, Integer.class, TextFieldDefinitionType.class, value);
    }

    /**
     * Same as the maxLen declaration but for minLen, also Integer-valued. Values outside the int
     * range cannot be held here, unlike the Long-valued elements below.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "minLen", scope = TextFieldDefinitionType.class)
    public JAXBElement<Integer> createTextFieldDefinitionTypeMinLen(Integer value) {
        return new JAXBElement<Integer>(_TextFieldDefinitionTypeMinLen_QNAME, Integer.class, TextFieldDefinitionType.class, value);
    }

    /**
     * The defaultValue element inside TimeStampDefinitionType maps to XMLGregorianCalendar, which
     * keeps the lexical date-time value together with any timezone it carries.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "defaultValue", scope = TimeStampDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createTimeStampDefinitionTypeDefaultValue(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeDefaultValue_QNAME, XMLGregorianCalendar.class, TimeStampDefinitionType.class, value);
    }

    /**
     * maxVal inside TimeStampDefinitionType, built the same way. No check here that it is later
     * than minVal; the factory wraps whatever it is given.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "maxVal", scope = TimeStampDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createTimeStampDefinitionTypeMaxVal(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeMaxVal_QNAME, XMLGregorianCalendar.class, TimeStampDefinitionType.class, value);
    }

    /**
     * minVal for the timestamp scope. Each call returns a new JAXBElement, so changing one
     * wrapper's value later does not affect others.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "minVal", scope = TimeStampDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createTimeStampDefinitionTypeMinVal(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeMinVal_QNAME, XMLGregorianCalendar.class, TimeStampDefinitionType.class, value);
    }

    /**
     * The same defaultValue QName used for the timestamp scope, now scoped to TimeDefinitionType.
     * Only the scope argument separates the two declarations.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "defaultValue", scope = TimeDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createTimeDefinitionTypeDefaultValue(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeDefaultValue_QNAME, XMLGregorianCalendar.class, TimeDefinitionType.class, value);
    }

    /**
     * maxVal for TimeDefinitionType reuses the shared maxVal QName with an XMLGregorianCalendar
     * value.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "maxVal", scope = TimeDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createTimeDefinitionTypeMaxVal(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeMaxVal_QNAME, XMLGregorianCalendar.class, TimeDefinitionType.class, value);
    }

    /**
     * minVal for TimeDefinitionType; the element name and value type are the same as in the
     * timestamp and date scopes.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "minVal", scope = TimeDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createTimeDefinitionTypeMinVal(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeMinVal_QNAME, XMLGregorianCalendar.class, TimeDefinitionType.class, value);
    }

    /**
     * Here defaultValue carries a Long, because the scope is IntegerDefinitionType. The same local
     * name is mapped to three different Java types across the scopes in this class.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "defaultValue", scope = IntegerDefinitionType.class)
    public JAXBElement<Long> createIntegerDefinitionTypeDefaultValue(Long value) {
        return new JAXBElement<Long>(_TimeStampDefinitionTypeDefaultValue_QNAME, Long.class, IntegerDefinitionType.class, value);
    }

    /**
     * For example, createIntegerDefinitionTypeMaxVal(100L) gives element maxVal, declared type
     * Long, scope IntegerDefinitionType and value 100. It shares its QName instance with the
     * timestamp, time, float and date maxVal elements.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "maxVal", scope = IntegerDefinitionType.class)
    public JAXBElement<Long> createIntegerDefinitionTypeMaxVal(Long value) {
        return new JAXBElement<Long>(_TimeStampDefinitionTypeMaxVal_QNAME, Long.class, IntegerDefinitionType.class, value);
    }

    /**
     * minVal with a Long value. Negative values such as -5L are wrapped unchanged, since the
     * factory does no range checks.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "minVal", scope = IntegerDefinitionType.class)
    public JAXBElement<Long> createIntegerDefinitionTypeMinVal(Long value) {
        return new JAXBElement<Long>(_TimeStampDefinitionTypeMinVal_QNAME, Long.class, IntegerDefinitionType.class, value);
    }

    /**
     * In FloatDefinitionType, defaultValue maps to Double, so a value such as 2.5 is wrapped as a
     * Double under the shared defaultValue QName.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "defaultValue", scope = FloatDefinitionType.class)
    public JAXBElement<Double> createFloatDefinitionTypeDefaultValue(Double value) {
        return new JAXBElement<Double>(_TimeStampDefinitionTypeDefaultValue_QNAME, Double.class, FloatDefinitionType.class, value);
    }

    /**
     * maxVal for the float scope, a Double under the shared maxVal name.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "maxVal", scope = FloatDefinitionType.class)
    public JAXBElement<Double> createFloatDefinitionTypeMaxVal(Double value) {
        return new JAXBElement<Double>(_TimeStampDefinitionTypeMaxVal_QNAME, Double.class, FloatDefinitionType.class, value);
    }

    /**
     * minVal for the float scope. Double allows NaN and infinities, and this factory passes them
     * through without checks.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "minVal", scope = FloatDefinitionType.class)
    public JAXBElement<Double> createFloatDefinitionTypeMinVal(Double value) {
        return new JAXBElement<Double>(_TimeStampDefinitionTypeMinVal_QNAME, Double.class, FloatDefinitionType.class, value);
    }

    /**
     * scale is unique to FloatDefinitionType and, unlike the other float-scope elements, carries a
     * Long rather than a Double.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "scale", scope = FloatDefinitionType.class)
    public JAXBElement<Long> createFloatDefinitionTypeScale(Long value) {
        return new JAXBElement<Long>(_FloatDefinitionTypeScale_QNAME, Long.class, FloatDefinitionType.class, value);
    }

    /**
     * autoCompleteMinLength is the first of three Long-valued elements scoped to
     * ReferenceDefinitionType, each with its own dedicated QName.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "autoCompleteMinLength", scope = ReferenceDefinitionType.class)
    public JAXBElement<Long> createReferenceDefinitionTypeAutoCompleteMinLength(Long value) {
        return new JAXBElement<Long>(_ReferenceDefinitionTypeAutoCompleteMinLength_QNAME, Long.class, ReferenceDefinitionType.class, value);
    }

    /**
     * autoCompleteMaxMatches, wrapped the same way; the value is passed through unchanged,
     * including zero or negative numbers.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "autoCompleteMaxMatches", scope = ReferenceDefinitionType.class)
    public JAXBElement<Long> createReferenceDefinitionTypeAutoCompleteMaxMatches(Long value) {
        return new JAXBElement<Long>(_ReferenceDefinitionTypeAutoCompleteMaxMatches_QNAME, Long.class, ReferenceDefinitionType.class, value);
    }

    /**
     * autoCompleteDelay is the last ReferenceDefinitionType-scoped element. It is a Long and has
     * its own dedicated QName.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "autoCompleteDelay", scope = ReferenceDefinitionType.class)
    public JAXBElement<Long> createReferenceDefinitionTypeAutoCompleteDelay(Long value) {
        return new JAXBElement<Long>(_ReferenceDefinitionTypeAutoCompleteDelay_QNAME, Long.class, ReferenceDefinitionType.class, value);
    }

    /**
     * DateDefinitionType reuses the shared defaultValue name with an XMLGregorianCalendar value,
     * making it the fifth scope for this element name.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "defaultValue", scope = DateDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createDateDefinitionTypeDefaultValue(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeDefaultValue_QNAME, XMLGregorianCalendar.class, DateDefinitionType.class, value);
    }

    /**
     * maxVal for the date scope, built like the time and timestamp variants but with
     * DateDefinitionType as the scope.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "maxVal", scope = DateDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createDateDefinitionTypeMaxVal(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeMaxVal_QNAME, XMLGregorianCalendar.class, DateDefinitionType.class, value);
    }

    /**
     * minVal for the date scope closes the declarations. The shared minVal QName here ends up with
     * five scoped declarations in total: timestamp, time, integer, float and date.
     */
    @XmlElementDecl(namespace = "http://filero.com", name = "minVal", scope = DateDefinitionType.class)
    public JAXBElement<XMLGregorianCalendar> createDateDefinitionTypeMinVal(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_TimeStampDefinitionTypeMinVal_QNAME, XMLGregorianCalendar.class, DateDefinitionType.class, value);
    }

}
