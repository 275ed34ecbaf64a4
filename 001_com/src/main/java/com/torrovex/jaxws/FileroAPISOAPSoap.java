/*
 * Declares a client-side JAX-WS service endpoint interface in which each method maps one Java call
 * to one document-style SOAP operation, all in a single target namespace. Because the parameter
 * style is bare, JAXB marshals the single argument object as the whole request body element. The
 * returned object is unmarshalled from the single reply element, and both sides use the part name
 * "parameters". A JAX-WS runtime turns this interface into a proxy that sends the declared action
 * with each request and blocks until the reply arrives. No method declares checked exceptions, so
 * SOAP faults and transport failures reach callers as unchecked web-service exceptions. The
 * interface holds no state and enforces no order between operations; any sequence is left to the
 * caller and the endpoint.
 */
package com.torrovex.jaxws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The ObjectFactory named in XmlSeeAlso is added to the JAXB context, so the element factories it
 * declares are known when the wrapper types are marshalled. The interface name and target
 * namespace must match the service description for a port to bind. Bare style means the runtime
 * adds no extra element around the argument, so each request class must itself map to the named
 * body element.
 */
@WebService(targetNamespace = "http://filero.com", name = "FileroAPISOAPSoap")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface FileroAPISOAPSoap {

    // The whole AddFILAreaDocument object becomes the request body, so every input must be set on
    // it before the call, and the reply comes back as one response object. Nothing here links this
    // call to updateFILAreaDocument, which has its own wrapper pair.
    @WebMethod(operationName = "AddFILAreaDocument", action = "http://filero.com/Filero.API.SOAP.AddFILAreaDocument")
    @WebResult(name = "AddFILAreaDocumentResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public AddFILAreaDocumentResponse addFILAreaDocument(
        @WebParam(partName = "parameters", name = "AddFILAreaDocument", targetNamespace = "http://filero.com")
        AddFILAreaDocument parameters);

    // Like every method here, this one takes exactly one wrapper. Bare style sends that object as
    // the named body element, with nothing around it.
    @WebMethod(operationName = "GetFileroSystemInformation", action = "http://filero.com/Filero.API.SOAP.GetFileroSystemInformation")
    @WebResult(name = "GetFileroSystemInformationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFileroSystemInformationResponse getFileroSystemInformation(
        @WebParam(partName = "parameters", name = "GetFileroSystemInformation", targetNamespace = "http://filero.com")
        GetFileroSystemInformation parameters);

    // Its reply type differs from the one sendCommunicationMessage returns. A result from one
    // cannot be passed where the other's wrapper is expected without copying fields into a new
    // object.
    @WebMethod(operationName = "CreateCommunicationForTemplate", action = "http://filero.com/Filero.API.SOAP.CreateCommunicationForTemplate")
    @WebResult(name = "CreateCommunicationForTemplateResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public CreateCommunicationForTemplateResponse createCommunicationForTemplate(
        @WebParam(partName = "parameters", name = "CreateCommunicationForTemplate", targetNamespace = "http://filero.com")
        CreateCommunicationForTemplate parameters);

    // By name this is the counterpart of addUserToGroup, but the two share no types. Each request
    // carries its own element name and action on the wire, and that is what tells them apart.
    @WebMethod(operationName = "RemoveUserFromGroup", action = "http://filero.com/Filero.API.SOAP.RemoveUserFromGroup")
    @WebResult(name = "RemoveUserFromGroupResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public RemoveUserFromGroupResponse removeUserFromGroup(
        @WebParam(partName = "parameters", name = "RemoveUserFromGroup", targetNamespace = "http://filero.com")
        RemoveUserFromGroup parameters);

    // The call blocks the invoking thread until the reply is unmarshalled. No asynchronous variant
    // is declared for this or any other operation in the interface.
    @WebMethod(operationName = "SetArchiveNodeSorting", action = "http://filero.com/Filero.API.SOAP.SetArchiveNodeSorting")
    @WebResult(name = "SetArchiveNodeSortingResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetArchiveNodeSortingResponse setArchiveNodeSorting(
        @WebParam(partName = "parameters", name = "SetArchiveNodeSorting", targetNamespace = "http://filero.com")
        SetArchiveNodeSorting parameters);

    // By name this pairs with releaseFILAreaItemLock. The interface itself holds no state between
    // calls, so any link between an acquire and a later release travels only inside the wrapper
    // contents.
    @WebMethod(operationName = "AcquireFILAreaItemLock", action = "http://filero.com/Filero.API.SOAP.AcquireFILAreaItemLock")
    @WebResult(name = "AcquireFILAreaItemLockResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public AcquireFILAreaItemLockResponse acquireFILAreaItemLock(
        @WebParam(partName = "parameters", name = "AcquireFILAreaItemLock", targetNamespace = "http://filero.com")
        AcquireFILAreaItemLock parameters);

    // In name this mirrors moveFromFILArea, but the two send different body elements and actions.
    // The direction is fixed by which method is called, not by any flag in the signature.
    @WebMethod(operationName = "MoveToFILArea", action = "http://filero.com/Filero.API.SOAP.MoveToFILArea")
    @WebResult(name = "MoveToFILAreaResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public MoveToFILAreaResponse moveToFILArea(
        @WebParam(partName = "parameters", name = "MoveToFILArea", targetNamespace = "http://filero.com")
        MoveToFILArea parameters);

    // Four similarly named operations exist: this one, getRecordApisMetaInformation,
    // getRecordApiMetaInfo and getRecordApiMetaInfos. Each has its own element and action, so
    // picking the wrong method sends a different request.
    @WebMethod(operationName = "GetRecordApiMetaInformation", action = "http://filero.com/Filero.API.SOAP.GetRecordApiMetaInformation")
    @WebResult(name = "GetRecordApiMetaInformationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApiMetaInformationResponse getRecordApiMetaInformation(
        @WebParam(partName = "parameters", name = "GetRecordApiMetaInformation", targetNamespace = "http://filero.com")
        GetRecordApiMetaInformation parameters);

    // This is one of three SearchEx-family operations, alongside searchEx and
    // searchExResultAsUserObjectDesc. They differ only in the wrapper and response types bound
    // here, so the shape of the result depends on the method chosen.
    @WebMethod(operationName = "SearchExResultIDs", action = "http://filero.com/Filero.API.SOAP.SearchExResultIDs")
    @WebResult(name = "SearchExResultIDsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SearchExResultIDsResponse searchExResultIDs(
        @WebParam(partName = "parameters", name = "SearchExResultIDs", targetNamespace = "http://filero.com")
        SearchExResultIDs parameters);

    // Differs from getUserObjectDesc and getUserObjectDescBases only in element names and types.
    // The three are not interchangeable on the wire.
    @WebMethod(operationName = "GetUserObjectDescs", action = "http://filero.com/Filero.API.SOAP.GetUserObjectDescs")
    @WebResult(name = "GetUserObjectDescsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserObjectDescsResponse getUserObjectDescs(
        @WebParam(partName = "parameters", name = "GetUserObjectDescs", targetNamespace = "http://filero.com")
        GetUserObjectDescs parameters);

    // No checked exception is declared, so any fault the endpoint raises arrives as an unchecked
    // SOAP fault exception. Callers that want to handle it must catch it explicitly.
    @WebMethod(operationName = "AddUserToGroup", action = "http://filero.com/Filero.API.SOAP.AddUserToGroup")
    @WebResult(name = "AddUserToGroupResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public AddUserToGroupResponse addUserToGroup(
        @WebParam(partName = "parameters", name = "AddUserToGroup", targetNamespace = "http://filero.com")
        AddUserToGroup parameters);

    // The Java method name can be renamed freely. The operationName and action values are what
    // reach the endpoint, and they must stay as declared for the request to match.
    @WebMethod(operationName = "NewUser", action = "http://filero.com/Filero.API.SOAP.NewUser")
    @WebResult(name = "NewUserResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewUserResponse newUser(
        @WebParam(partName = "parameters", name = "NewUser", targetNamespace = "http://filero.com")
        NewUser parameters);

    // This is separate from changePassword, which has its own wrapper pair. The two bodies go out
    // under different element names and actions.
    @WebMethod(operationName = "ChangePasswordForUser", action = "http://filero.com/Filero.API.SOAP.ChangePasswordForUser")
    @WebResult(name = "ChangePasswordForUserResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ChangePasswordForUserResponse changePasswordForUser(
        @WebParam(partName = "parameters", name = "ChangePasswordForUser", targetNamespace = "http://filero.com")
        ChangePasswordForUser parameters);

    // The response name and namespace in WebResult must match what the endpoint sends back.
    // Otherwise the reply cannot be unmarshalled into the declared type, and the call throws.
    @WebMethod(operationName = "GetArchiveNodeIdPath", action = "http://filero.com/Filero.API.SOAP.GetArchiveNodeIdPath")
    @WebResult(name = "GetArchiveNodeIdPathResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetArchiveNodeIdPathResponse getArchiveNodeIdPath(
        @WebParam(partName = "parameters", name = "GetArchiveNodeIdPath", targetNamespace = "http://filero.com")
        GetArchiveNodeIdPath parameters);

    // By name this relates to getDesignStyle, setDesignStyle and activateDesignStyle. The
    // interface enforces no order among them, so any sequence is up to the caller.
    @WebMethod(operationName = "NewDesignStyle", action = "http://filero.com/Filero.API.SOAP.NewDesignStyle")
    @WebResult(name = "NewDesignStyleResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewDesignStyleResponse newDesignStyle(
        @WebParam(partName = "parameters", name = "NewDesignStyle", targetNamespace = "http://filero.com")
        NewDesignStyle parameters);

    // The partName value ties this method to the matching message part in the service description.
    // Request and response use the same part name here, as in every method of this interface.
    @WebMethod(operationName = "GetGroupMemberNames", action = "http://filero.com/Filero.API.SOAP.GetGroupMemberNames")
    @WebResult(name = "GetGroupMemberNamesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetGroupMemberNamesResponse getGroupMemberNames(
        @WebParam(partName = "parameters", name = "GetGroupMemberNames", targetNamespace = "http://filero.com")
        GetGroupMemberNames parameters);

    // This is the singular counterpart of getOfficeTemplates. Each has its own request and reply
    // classes, so results are not shared between them.
    @WebMethod(operationName = "GetOfficeTemplate", action = "http://filero.com/Filero.API.SOAP.GetOfficeTemplate")
    @WebResult(name = "GetOfficeTemplateResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetOfficeTemplateResponse getOfficeTemplate(
        @WebParam(partName = "parameters", name = "GetOfficeTemplate", targetNamespace = "http://filero.com")
        GetOfficeTemplate parameters);

    // It shares a name root with getCirculationInfo and setClassCirculation but no types. Each of
    // these calls is a standalone request-response exchange.
    @WebMethod(operationName = "CirculateRecord", action = "http://filero.com/Filero.API.SOAP.CirculateRecord")
    @WebResult(name = "CirculateRecordResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public CirculateRecordResponse circulateRecord(
        @WebParam(partName = "parameters", name = "CirculateRecord", targetNamespace = "http://filero.com")
        CirculateRecord parameters);

    // This is a sibling of getUserObjectHistoryChanges, and the two take distinct wrapper classes.
    // Inputs for one cannot be passed to the other without building a new request object.
    @WebMethod(operationName = "GetUserObjectHistoryEntries", action = "http://filero.com/Filero.API.SOAP.GetUserObjectHistoryEntries")
    @WebResult(name = "GetUserObjectHistoryEntriesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserObjectHistoryEntriesResponse getUserObjectHistoryEntries(
        @WebParam(partName = "parameters", name = "GetUserObjectHistoryEntries", targetNamespace = "http://filero.com")
        GetUserObjectHistoryEntries parameters);

    // The declared action string travels with the request alongside the body element. It must be
    // kept exactly as written for this operation to be addressed as declared.
    @WebMethod(operationName = "SendCommunicationMessage", action = "http://filero.com/Filero.API.SOAP.SendCommunicationMessage")
    @WebResult(name = "SendCommunicationMessageResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SendCommunicationMessageResponse sendCommunicationMessage(
        @WebParam(partName = "parameters", name = "SendCommunicationMessage", targetNamespace = "http://filero.com")
        SendCommunicationMessage parameters);

    // It sits next to getCurrentCatalogVersion by name only. The interface does not require either
    // call to come before the other.
    @WebMethod(operationName = "GetCatalogPart", action = "http://filero.com/Filero.API.SOAP.GetCatalogPart")
    @WebResult(name = "GetCatalogPartResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetCatalogPartResponse getCatalogPart(
        @WebParam(partName = "parameters", name = "GetCatalogPart", targetNamespace = "http://filero.com")
        GetCatalogPart parameters);

    // JAXB unmarshals the reply element into the return object. A fault instead of a reply
    // surfaces as a thrown exception, not as a null return.
    @WebMethod(operationName = "GetCirculationInfo", action = "http://filero.com/Filero.API.SOAP.GetCirculationInfo")
    @WebResult(name = "GetCirculationInfoResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetCirculationInfoResponse getCirculationInfo(
        @WebParam(partName = "parameters", name = "GetCirculationInfo", targetNamespace = "http://filero.com")
        GetCirculationInfo parameters);

    // Every input travels inside the single ChangeRecordOwner wrapper. Adding an input therefore
    // means changing that class, not this signature.
    @WebMethod(operationName = "ChangeRecordOwner", action = "http://filero.com/Filero.API.SOAP.ChangeRecordOwner")
    @WebResult(name = "ChangeRecordOwnerResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ChangeRecordOwnerResponse changeRecordOwner(
        @WebParam(partName = "parameters", name = "ChangeRecordOwner", targetNamespace = "http://filero.com")
        ChangeRecordOwner parameters);

    // This is one of several language calls, together with getLanguage, getActiveLanguages,
    // getLanguageDomains and setLanguage. Each uses its own element pair.
    @WebMethod(operationName = "GetLanguages", action = "http://filero.com/Filero.API.SOAP.GetLanguages")
    @WebResult(name = "GetLanguagesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLanguagesResponse getLanguages(
        @WebParam(partName = "parameters", name = "GetLanguages", targetNamespace = "http://filero.com")
        GetLanguages parameters);

    // By name this is the opposite of removeOfficeTemplateFromArchives. The two are independent
    // operations with separate wrapper types and actions.
    @WebMethod(operationName = "AddOfficeTemplateToArchives", action = "http://filero.com/Filero.API.SOAP.AddOfficeTemplateToArchives")
    @WebResult(name = "AddOfficeTemplateToArchivesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public AddOfficeTemplateToArchivesResponse addOfficeTemplateToArchives(
        @WebParam(partName = "parameters", name = "AddOfficeTemplateToArchives", targetNamespace = "http://filero.com")
        AddOfficeTemplateToArchives parameters);

    // The result comes wrapped in a response class rather than a bare collection, because bare
    // style maps the whole reply element to one object.
    @WebMethod(operationName = "GetAllowedArchiveNodeIds", action = "http://filero.com/Filero.API.SOAP.GetAllowedArchiveNodeIds")
    @WebResult(name = "GetAllowedArchiveNodeIdsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetAllowedArchiveNodeIdsResponse getAllowedArchiveNodeIds(
        @WebParam(partName = "parameters", name = "GetAllowedArchiveNodeIds", targetNamespace = "http://filero.com")
        GetAllowedArchiveNodeIds parameters);

    // Bare style means the runtime does not wrap the argument again. The DeleteClass object itself
    // must map to the body element named here.
    @WebMethod(operationName = "DeleteClass", action = "http://filero.com/Filero.API.SOAP.DeleteClass")
    @WebResult(name = "DeleteClassResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteClassResponse deleteClass(
        @WebParam(partName = "parameters", name = "DeleteClass", targetNamespace = "http://filero.com")
        DeleteClass parameters);

    // This is distinct from updateDocument, which takes a different wrapper and action. The
    // FILArea form is chosen only by calling this method.
    @WebMethod(operationName = "UpdateFILAreaDocument", action = "http://filero.com/Filero.API.SOAP.UpdateFILAreaDocument")
    @WebResult(name = "UpdateFILAreaDocumentResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public UpdateFILAreaDocumentResponse updateFILAreaDocument(
        @WebParam(partName = "parameters", name = "UpdateFILAreaDocument", targetNamespace = "http://filero.com")
        UpdateFILAreaDocument parameters);

    // This is the counterpart of newArchiveNode by name. The proxy sends the argument as given,
    // and this interface adds no checks of its own before sending.
    @WebMethod(operationName = "DeleteArchiveNode", action = "http://filero.com/Filero.API.SOAP.DeleteArchiveNode")
    @WebResult(name = "DeleteArchiveNodeResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteArchiveNodeResponse deleteArchiveNode(
        @WebParam(partName = "parameters", name = "DeleteArchiveNode", targetNamespace = "http://filero.com")
        DeleteArchiveNode parameters);

    // Its request and reply classes are used by no other method here, so changes to them affect
    // only this operation.
    @WebMethod(operationName = "GetFiPostSearch", action = "http://filero.com/Filero.API.SOAP.GetFiPostSearch")
    @WebResult(name = "GetFiPostSearchResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFiPostSearchResponse getFiPostSearch(
        @WebParam(partName = "parameters", name = "GetFiPostSearch", targetNamespace = "http://filero.com")
        GetFiPostSearch parameters);

    // By name this relates to setImpersonateEnabled and setActAsImpersonationEnabled. The
    // interface does not order them, and each call stands alone.
    @WebMethod(operationName = "ImpersonateToUser", action = "http://filero.com/Filero.API.SOAP.ImpersonateToUser")
    @WebResult(name = "ImpersonateToUserResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ImpersonateToUserResponse impersonateToUser(
        @WebParam(partName = "parameters", name = "ImpersonateToUser", targetNamespace = "http://filero.com")
        ImpersonateToUser parameters);

    // This is separate from openStream and openTextStream. Its response class differs from theirs,
    // so the results of these calls arrive as different return types.
    @WebMethod(operationName = "GetStreamMetaData", action = "http://filero.com/Filero.API.SOAP.GetStreamMetaData")
    @WebResult(name = "GetStreamMetaDataResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetStreamMetaDataResponse getStreamMetaData(
        @WebParam(partName = "parameters", name = "GetStreamMetaData", targetNamespace = "http://filero.com")
        GetStreamMetaData parameters);

    // This is one of three child lookups that differ in result type: this one,
    // getChildrenAsIdClassNamePair and getChildrenAsRecordApi. The method chosen fixes the reply
    // class.
    @WebMethod(operationName = "GetChildrenAsUserObjectDesc", action = "http://filero.com/Filero.API.SOAP.GetChildrenAsUserObjectDesc")
    @WebResult(name = "GetChildrenAsUserObjectDescResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetChildrenAsUserObjectDescResponse getChildrenAsUserObjectDesc(
        @WebParam(partName = "parameters", name = "GetChildrenAsUserObjectDesc", targetNamespace = "http://filero.com")
        GetChildrenAsUserObjectDesc parameters);

    // GlobalSearch has three forms here: plain, AsRecordApis and Tiny. They send different body
    // elements, so the endpoint receives three distinct operations.
    @WebMethod(operationName = "GlobalSearch", action = "http://filero.com/Filero.API.SOAP.GlobalSearch")
    @WebResult(name = "GlobalSearchResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GlobalSearchResponse globalSearch(
        @WebParam(partName = "parameters", name = "GlobalSearch", targetNamespace = "http://filero.com")
        GlobalSearch parameters);

    // It is named alongside compileHandlerClassDefinition, but the two carry different wrappers
    // and actions. Calling one never triggers the other from this side.
    @WebMethod(operationName = "CompileClass", action = "http://filero.com/Filero.API.SOAP.CompileClass")
    @WebResult(name = "CompileClassResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public CompileClassResponse compileClass(
        @WebParam(partName = "parameters", name = "CompileClass", targetNamespace = "http://filero.com")
        CompileClass parameters);

    // The reply is unmarshalled into its own response class. See getChildrenAsUserObjectDesc and
    // getChildrenAsRecordApi for the other result types of the child lookups.
    @WebMethod(operationName = "GetChildrenAsIdClassNamePair", action = "http://filero.com/Filero.API.SOAP.GetChildrenAsIdClassNamePair")
    @WebResult(name = "GetChildrenAsIdClassNamePairResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetChildrenAsIdClassNamePairResponse getChildrenAsIdClassNamePair(
        @WebParam(partName = "parameters", name = "GetChildrenAsIdClassNamePair", targetNamespace = "http://filero.com")
        GetChildrenAsIdClassNamePair parameters);

    // By name this is the counterpart of newOfficeTemplate and setOfficeTemplate. Each of the
    // three sends its own element under its own action.
    @WebMethod(operationName = "DeleteOfficeTemplate", action = "http://filero.com/Filero.API.SOAP.DeleteOfficeTemplate")
    @WebResult(name = "DeleteOfficeTemplateResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteOfficeTemplateResponse deleteOfficeTemplate(
        @WebParam(partName = "parameters", name = "DeleteOfficeTemplate", targetNamespace = "http://filero.com")
        DeleteOfficeTemplate parameters);

    // This mirrors addMemberToLocation by name. The interface holds no membership state, so each
    // change goes to the endpoint in the one request.
    @WebMethod(operationName = "RemoveMemberFromLocation", action = "http://filero.com/Filero.API.SOAP.RemoveMemberFromLocation")
    @WebResult(name = "RemoveMemberFromLocationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public RemoveMemberFromLocationResponse removeMemberFromLocation(
        @WebParam(partName = "parameters", name = "RemoveMemberFromLocation", targetNamespace = "http://filero.com")
        RemoveMemberFromLocation parameters);

    // The call is synchronous: the thread waits for the GetCurrentCatalogVersionResponse element
    // before the method returns.
    @WebMethod(operationName = "GetCurrentCatalogVersion", action = "http://filero.com/Filero.API.SOAP.GetCurrentCatalogVersion")
    @WebResult(name = "GetCurrentCatalogVersionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetCurrentCatalogVersionResponse getCurrentCatalogVersion(
        @WebParam(partName = "parameters", name = "GetCurrentCatalogVersion", targetNamespace = "http://filero.com")
        GetCurrentCatalogVersion parameters);

    // This is a sibling of getFILAreaHistoryItems. Each returns its own response class, and they
    // share no request type.
    @WebMethod(operationName = "GetFILAreaItems", action = "http://filero.com/Filero.API.SOAP.GetFILAreaItems")
    @WebResult(name = "GetFILAreaItemsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFILAreaItemsResponse getFILAreaItems(
        @WebParam(partName = "parameters", name = "GetFILAreaItems", targetNamespace = "http://filero.com")
        GetFILAreaItems parameters);

    // By name this pairs with setFavorites. The interface caches nothing, so a value read here is
    // only as current as the moment of the call.
    @WebMethod(operationName = "GetFavorites", action = "http://filero.com/Filero.API.SOAP.GetFavorites")
    @WebResult(name = "GetFavoritesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFavoritesResponse getFavorites(
        @WebParam(partName = "parameters", name = "GetFavorites", targetNamespace = "http://filero.com")
        GetFavorites parameters);

    // This is one of three user lookups, together with getUser and getUsers. Each has separate
    // element names, and the reply type differs per method.
    @WebMethod(operationName = "GetUserNames", action = "http://filero.com/Filero.API.SOAP.GetUserNames")
    @WebResult(name = "GetUserNamesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserNamesResponse getUserNames(
        @WebParam(partName = "parameters", name = "GetUserNames", targetNamespace = "http://filero.com")
        GetUserNames parameters);

    // Faults from the endpoint come back as unchecked exceptions. A failed delete therefore does
    // not appear as a special return value.
    @WebMethod(operationName = "DeleteGroup", action = "http://filero.com/Filero.API.SOAP.DeleteGroup")
    @WebResult(name = "DeleteGroupResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteGroupResponse deleteGroup(
        @WebParam(partName = "parameters", name = "DeleteGroup", targetNamespace = "http://filero.com")
        DeleteGroup parameters);

    // By name this is the counterpart of getLanguage, but the two share no types. To resend a
    // value read through getLanguage, it has to be placed in a SetLanguage object.
    @WebMethod(operationName = "SetLanguage", action = "http://filero.com/Filero.API.SOAP.SetLanguage")
    @WebResult(name = "SetLanguageResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetLanguageResponse setLanguage(
        @WebParam(partName = "parameters", name = "SetLanguage", targetNamespace = "http://filero.com")
        SetLanguage parameters);

    // By name this groups with getHandlerClassDefinition and setHandlerClassDefinition. The
    // interface leaves the order of get, set and compile to the caller.
    @WebMethod(operationName = "CompileHandlerClassDefinition", action = "http://filero.com/Filero.API.SOAP.CompileHandlerClassDefinition")
    @WebResult(name = "CompileHandlerClassDefinitionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public CompileHandlerClassDefinitionResponse compileHandlerClassDefinition(
        @WebParam(partName = "parameters", name = "CompileHandlerClassDefinition", targetNamespace = "http://filero.com")
        CompileHandlerClassDefinition parameters);

    // This is separate from hasChildren and sends its own element. Any extra input it needs
    // travels inside its wrapper, not as an added method argument.
    @WebMethod(operationName = "HasChildrenWithMD5Hash", action = "http://filero.com/Filero.API.SOAP.HasChildrenWithMD5Hash")
    @WebResult(name = "HasChildrenWithMD5HashResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public HasChildrenWithMD5HashResponse hasChildrenWithMD5Hash(
        @WebParam(partName = "parameters", name = "HasChildrenWithMD5Hash", targetNamespace = "http://filero.com")
        HasChildrenWithMD5Hash parameters);

    // By name this pairs with setLogo. The request and reply classes of each are unique, and no
    // other method here references them.
    @WebMethod(operationName = "GetLogo", action = "http://filero.com/Filero.API.SOAP.GetLogo")
    @WebResult(name = "GetLogoResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLogoResponse getLogo(
        @WebParam(partName = "parameters", name = "GetLogo", targetNamespace = "http://filero.com")
        GetLogo parameters);

    // By name this groups with setRange and deleteRange. Each is an independent exchange with its
    // own action string.
    @WebMethod(operationName = "SetRangeCaption", action = "http://filero.com/Filero.API.SOAP.SetRangeCaption")
    @WebResult(name = "SetRangeCaptionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetRangeCaptionResponse setRangeCaption(
        @WebParam(partName = "parameters", name = "SetRangeCaption", targetNamespace = "http://filero.com")
        SetRangeCaption parameters);

    // See getUserObjectHistoryEntries; the two send different body elements and return different
    // classes.
    @WebMethod(operationName = "GetUserObjectHistoryChanges", action = "http://filero.com/Filero.API.SOAP.GetUserObjectHistoryChanges")
    @WebResult(name = "GetUserObjectHistoryChangesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserObjectHistoryChangesResponse getUserObjectHistoryChanges(
        @WebParam(partName = "parameters", name = "GetUserObjectHistoryChanges", targetNamespace = "http://filero.com")
        GetUserObjectHistoryChanges parameters);

    // This plural parent lookup is distinct from getParentRecordApi, which returns its own
    // response class. Neither calls the other.
    @WebMethod(operationName = "GetParentsAsUserObjectDesc", action = "http://filero.com/Filero.API.SOAP.GetParentsAsUserObjectDesc")
    @WebResult(name = "GetParentsAsUserObjectDescResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetParentsAsUserObjectDescResponse getParentsAsUserObjectDesc(
        @WebParam(partName = "parameters", name = "GetParentsAsUserObjectDesc", targetNamespace = "http://filero.com")
        GetParentsAsUserObjectDesc parameters);

    // The WebResult name fixes the reply element this call expects. If the endpoint answers with
    // another element, unmarshalling into the declared response fails with an exception.
    @WebMethod(operationName = "GetFILAreaHistoryItems", action = "http://filero.com/Filero.API.SOAP.GetFILAreaHistoryItems")
    @WebResult(name = "GetFILAreaHistoryItemsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFILAreaHistoryItemsResponse getFILAreaHistoryItems(
        @WebParam(partName = "parameters", name = "GetFILAreaHistoryItems", targetNamespace = "http://filero.com")
        GetFILAreaHistoryItems parameters);

    // This is the third child lookup, beside the UserObjectDesc and IdClassNamePair forms. At this
    // level only the wrapper types differ.
    @WebMethod(operationName = "GetChildrenAsRecordApi", action = "http://filero.com/Filero.API.SOAP.GetChildrenAsRecordApi")
    @WebResult(name = "GetChildrenAsRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetChildrenAsRecordApiResponse getChildrenAsRecordApi(
        @WebParam(partName = "parameters", name = "GetChildrenAsRecordApi", targetNamespace = "http://filero.com")
        GetChildrenAsRecordApi parameters);

    // This is a sibling of getRecordApiAsOfTimeStamp and getRecordApisWithHigherVersion. Each
    // one's input lives in its own wrapper class.
    @WebMethod(operationName = "GetRecordApiAsOfVersion", action = "http://filero.com/Filero.API.SOAP.GetRecordApiAsOfVersion")
    @WebResult(name = "GetRecordApiAsOfVersionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApiAsOfVersionResponse getRecordApiAsOfVersion(
        @WebParam(partName = "parameters", name = "GetRecordApiAsOfVersion", targetNamespace = "http://filero.com")
        GetRecordApiAsOfVersion parameters);

    // Like every setter here, it returns a response object rather than void, because bare style
    // binds the reply element to a return value.
    @WebMethod(operationName = "SetRange", action = "http://filero.com/Filero.API.SOAP.SetRange")
    @WebResult(name = "SetRangeResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetRangeResponse setRange(
        @WebParam(partName = "parameters", name = "SetRange", targetNamespace = "http://filero.com")
        SetRange parameters);

    // This is the base member of the SearchEx family. As declared here, searchExResultIDs and
    // searchExResultAsUserObjectDesc are separate operations, not options of this one.
    @WebMethod(operationName = "SearchEx", action = "http://filero.com/Filero.API.SOAP.SearchEx")
    @WebResult(name = "SearchExResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SearchExResponse searchEx(
        @WebParam(partName = "parameters", name = "SearchEx", targetNamespace = "http://filero.com")
        SearchEx parameters);

    // This differs from globalSearch and globalSearchTiny only in element names and classes. The
    // reply type decides how results reach the caller.
    @WebMethod(operationName = "GlobalSearchAsRecordApis", action = "http://filero.com/Filero.API.SOAP.GlobalSearchAsRecordApis")
    @WebResult(name = "GlobalSearchAsRecordApisResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GlobalSearchAsRecordApisResponse globalSearchAsRecordApis(
        @WebParam(partName = "parameters", name = "GlobalSearchAsRecordApis", targetNamespace = "http://filero.com")
        GlobalSearchAsRecordApis parameters);

    // This is the counterpart of acquireFILAreaItemLock. Nothing in this interface issues a
    // release on its own, so the request goes out only when a caller invokes this method.
    @WebMethod(operationName = "ReleaseFILAreaItemLock", action = "http://filero.com/Filero.API.SOAP.ReleaseFILAreaItemLock")
    @WebResult(name = "ReleaseFILAreaItemLockResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ReleaseFILAreaItemLockResponse releaseFILAreaItemLock(
        @WebParam(partName = "parameters", name = "ReleaseFILAreaItemLock", targetNamespace = "http://filero.com")
        ReleaseFILAreaItemLock parameters);

    // This is the base lookup among the many RecordApi calls, which include getRecordApis,
    // getRootRecordApi and getParentRecordApi. All of them have separate element pairs.
    @WebMethod(operationName = "GetRecordApi", action = "http://filero.com/Filero.API.SOAP.GetRecordApi")
    @WebResult(name = "GetRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApiResponse getRecordApi(
        @WebParam(partName = "parameters", name = "GetRecordApi", targetNamespace = "http://filero.com")
        GetRecordApi parameters);

    // This is one of many typed field-definition setters, such as setStringFieldDef and
    // setIntegerFieldDef. The method picked determines which element and action are sent.
    @WebMethod(operationName = "SetBoolFieldDef", action = "http://filero.com/Filero.API.SOAP.SetBoolFieldDef")
    @WebResult(name = "SetBoolFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetBoolFieldDefResponse setBoolFieldDef(
        @WebParam(partName = "parameters", name = "SetBoolFieldDef", targetNamespace = "http://filero.com")
        SetBoolFieldDef parameters);

    // This is the plural of getRecordApiMetaInformation. Although the names differ by one letter,
    // the two send different body elements, so mixing them up changes the request.
    @WebMethod(operationName = "GetRecordApisMetaInformation", action = "http://filero.com/Filero.API.SOAP.GetRecordApisMetaInformation")
    @WebResult(name = "GetRecordApisMetaInformationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApisMetaInformationResponse getRecordApisMetaInformation(
        @WebParam(partName = "parameters", name = "GetRecordApisMetaInformation", targetNamespace = "http://filero.com")
        GetRecordApisMetaInformation parameters);

    // By name this relates to getArchiveNodeTinies and getArchiveNodeIdPath. Each returns its own
    // response class.
    @WebMethod(operationName = "GetArchiveNodeDesc", action = "http://filero.com/Filero.API.SOAP.GetArchiveNodeDesc")
    @WebResult(name = "GetArchiveNodeDescResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetArchiveNodeDescResponse getArchiveNodeDesc(
        @WebParam(partName = "parameters", name = "GetArchiveNodeDesc", targetNamespace = "http://filero.com")
        GetArchiveNodeDesc parameters);

    // This call reads through its own element pair. setDesignStyle and activateDesignStyle are
    // separate exchanges that the caller issues as needed.
    @WebMethod(operationName = "GetDesignStyle", action = "http://filero.com/Filero.API.SOAP.GetDesignStyle")
    @WebResult(name = "GetDesignStyleResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetDesignStyleResponse getDesignStyle(
        @WebParam(partName = "parameters", name = "GetDesignStyle", targetNamespace = "http://filero.com")
        GetDesignStyle parameters);

    // By name this sits beside isIndexingQueueOn. Neither call depends on the other at this level.
    @WebMethod(operationName = "GetIndexQueueClassNames", action = "http://filero.com/Filero.API.SOAP.GetIndexQueueClassNames")
    @WebResult(name = "GetIndexQueueClassNamesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetIndexQueueClassNamesResponse getIndexQueueClassNames(
        @WebParam(partName = "parameters", name = "GetIndexQueueClassNames", targetNamespace = "http://filero.com")
        GetIndexQueueClassNames parameters);

    // This is the counterpart of removeMemberFromLocation. Faults are thrown as unchecked
    // exceptions, not returned inside the response object.
    @WebMethod(operationName = "AddMemberToLocation", action = "http://filero.com/Filero.API.SOAP.AddMemberToLocation")
    @WebResult(name = "AddMemberToLocationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public AddMemberToLocationResponse addMemberToLocation(
        @WebParam(partName = "parameters", name = "AddMemberToLocation", targetNamespace = "http://filero.com")
        AddMemberToLocation parameters);

    // Even this query returns a full response class, since bare style always binds one whole reply
    // element to the return value.
    @WebMethod(operationName = "IsIndexingQueueOn", action = "http://filero.com/Filero.API.SOAP.IsIndexingQueueOn")
    @WebResult(name = "IsIndexingQueueOnResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public IsIndexingQueueOnResponse isIndexingQueueOn(
        @WebParam(partName = "parameters", name = "IsIndexingQueueOn", targetNamespace = "http://filero.com")
        IsIndexingQueueOn parameters);

    // The request goes out as a DeleteRecord element. The runtime marshals whatever the argument
    // holds, and this interface adds no checks of its own.
    @WebMethod(operationName = "DeleteRecord", action = "http://filero.com/Filero.API.SOAP.DeleteRecord")
    @WebResult(name = "DeleteRecordResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteRecordResponse deleteRecord(
        @WebParam(partName = "parameters", name = "DeleteRecord", targetNamespace = "http://filero.com")
        DeleteRecord parameters);

    // This groups with getNFU, getNFUs, getNFUNames, setNFU and deleteNFU. All six use distinct
    // wrapper pairs and actions.
    @WebMethod(operationName = "NewNFU", action = "http://filero.com/Filero.API.SOAP.NewNFU")
    @WebResult(name = "NewNFUResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewNFUResponse newNFU(
        @WebParam(partName = "parameters", name = "NewNFU", targetNamespace = "http://filero.com")
        NewNFU parameters);

    // This is separate from getFieldDefinition and from the typed setters such as setDateFieldDef.
    // Each has its own element, so they are not aliases of one another.
    @WebMethod(operationName = "SetFieldDefinition", action = "http://filero.com/Filero.API.SOAP.SetFieldDefinition")
    @WebResult(name = "SetFieldDefinitionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetFieldDefinitionResponse setFieldDefinition(
        @WebParam(partName = "parameters", name = "SetFieldDefinition", targetNamespace = "http://filero.com")
        SetFieldDefinition parameters);

    // See changePasswordForUser; the two differ by element and action, and the inputs each accepts
    // are defined by its own wrapper.
    @WebMethod(operationName = "ChangePassword", action = "http://filero.com/Filero.API.SOAP.ChangePassword")
    @WebResult(name = "ChangePasswordResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ChangePasswordResponse changePassword(
        @WebParam(partName = "parameters", name = "ChangePassword", targetNamespace = "http://filero.com")
        ChangePassword parameters);

    // By name this pairs with getAutoGroups. The interface keeps no copy of what was set, so
    // reading it back takes another call.
    @WebMethod(operationName = "SetAutoGroups", action = "http://filero.com/Filero.API.SOAP.SetAutoGroups")
    @WebResult(name = "SetAutoGroupsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetAutoGroupsResponse setAutoGroups(
        @WebParam(partName = "parameters", name = "SetAutoGroups", targetNamespace = "http://filero.com")
        SetAutoGroups parameters);

    // This is a sibling of login and isValidTicket. The interface holds no session, so anything
    // from the reply that later calls need is up to the caller to keep.
    @WebMethod(operationName = "LoginWithTicket", action = "http://filero.com/Filero.API.SOAP.LoginWithTicket")
    @WebResult(name = "LoginWithTicketResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public LoginWithTicketResponse loginWithTicket(
        @WebParam(partName = "parameters", name = "LoginWithTicket", targetNamespace = "http://filero.com")
        LoginWithTicket parameters);

    // See setRange and setRangeCaption; deletion is its own operation with a separate action
    // string.
    @WebMethod(operationName = "DeleteRange", action = "http://filero.com/Filero.API.SOAP.DeleteRange")
    @WebResult(name = "DeleteRangeResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteRangeResponse deleteRange(
        @WebParam(partName = "parameters", name = "DeleteRange", targetNamespace = "http://filero.com")
        DeleteRange parameters);

    // This takes its own wrapper, distinct from the one setDesignStyle uses. Activating and
    // setting are two separate exchanges on the wire.
    @WebMethod(operationName = "ActivateDesignStyle", action = "http://filero.com/Filero.API.SOAP.ActivateDesignStyle")
    @WebResult(name = "ActivateDesignStyleResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ActivateDesignStyleResponse activateDesignStyle(
        @WebParam(partName = "parameters", name = "ActivateDesignStyle", targetNamespace = "http://filero.com")
        ActivateDesignStyle parameters);

    // This is the third of the UserObjectDesc lookups, beside getUserObjectDesc and
    // getUserObjectDescs. Its result class is unique to it.
    @WebMethod(operationName = "GetUserObjectDescBases", action = "http://filero.com/Filero.API.SOAP.GetUserObjectDescBases")
    @WebResult(name = "GetUserObjectDescBasesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserObjectDescBasesResponse getUserObjectDescBases(
        @WebParam(partName = "parameters", name = "GetUserObjectDescBases", targetNamespace = "http://filero.com")
        GetUserObjectDescBases parameters);

    // This is another typed field-definition setter. setStream is a different operation that
    // shares only part of the name.
    @WebMethod(operationName = "SetStreamFieldDef", action = "http://filero.com/Filero.API.SOAP.SetStreamFieldDef")
    @WebResult(name = "SetStreamFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetStreamFieldDefResponse setStreamFieldDef(
        @WebParam(partName = "parameters", name = "SetStreamFieldDef", targetNamespace = "http://filero.com")
        SetStreamFieldDef parameters);

    // This differs from setTemplateStream, which has its own element pair. Each change is sent
    // through the method whose wrapper it is built on.
    @WebMethod(operationName = "SetOfficeTemplate", action = "http://filero.com/Filero.API.SOAP.SetOfficeTemplate")
    @WebResult(name = "SetOfficeTemplateResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetOfficeTemplateResponse setOfficeTemplate(
        @WebParam(partName = "parameters", name = "SetOfficeTemplate", targetNamespace = "http://filero.com")
        SetOfficeTemplate parameters);

    // By name this relates to openDocumentPool and getOpenDocumentPoolUserInfos. The interface
    // imposes no call order among them.
    @WebMethod(operationName = "AddDocumentPoolEntryToRecord", action = "http://filero.com/Filero.API.SOAP.AddDocumentPoolEntryToRecord")
    @WebResult(name = "AddDocumentPoolEntryToRecordResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public AddDocumentPoolEntryToRecordResponse addDocumentPoolEntryToRecord(
        @WebParam(partName = "parameters", name = "AddDocumentPoolEntryToRecord", targetNamespace = "http://filero.com")
        AddDocumentPoolEntryToRecord parameters);

    // By name this pairs with setUserInterfaceInfoText. Each side has dedicated classes that are
    // used nowhere else in this interface.
    @WebMethod(operationName = "GetUserInterfaceInfoText", action = "http://filero.com/Filero.API.SOAP.GetUserInterfaceInfoText")
    @WebResult(name = "GetUserInterfaceInfoTextResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserInterfaceInfoTextResponse getUserInterfaceInfoText(
        @WebParam(partName = "parameters", name = "GetUserInterfaceInfoText", targetNamespace = "http://filero.com")
        GetUserInterfaceInfoText parameters);

    // This is a typed field-definition setter. Its type-specific wrapper is what separates it from
    // setMaskedTextFieldDef and the other setters.
    @WebMethod(operationName = "SetStringFieldDef", action = "http://filero.com/Filero.API.SOAP.SetStringFieldDef")
    @WebResult(name = "SetStringFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetStringFieldDefResponse setStringFieldDef(
        @WebParam(partName = "parameters", name = "SetStringFieldDef", targetNamespace = "http://filero.com")
        SetStringFieldDef parameters);

    // This is the read counterpart of setAutoGroups by name. The reply is unmarshalled fresh on
    // every call.
    @WebMethod(operationName = "GetAutoGroups", action = "http://filero.com/Filero.API.SOAP.GetAutoGroups")
    @WebResult(name = "GetAutoGroupsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetAutoGroupsResponse getAutoGroups(
        @WebParam(partName = "parameters", name = "GetAutoGroups", targetNamespace = "http://filero.com")
        GetAutoGroups parameters);

    // This is not the same operation as getClientConfigStream or openStream. Each of them sends a
    // different body element.
    @WebMethod(operationName = "GetClientStream", action = "http://filero.com/Filero.API.SOAP.GetClientStream")
    @WebResult(name = "GetClientStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetClientStreamResponse getClientStream(
        @WebParam(partName = "parameters", name = "GetClientStream", targetNamespace = "http://filero.com")
        GetClientStream parameters);

    // This is the base form of hasChildrenWithMD5Hash. Because of the bare binding, both return
    // response classes rather than primitives.
    @WebMethod(operationName = "HasChildren", action = "http://filero.com/Filero.API.SOAP.HasChildren")
    @WebResult(name = "HasChildrenResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public HasChildrenResponse hasChildren(
        @WebParam(partName = "parameters", name = "HasChildren", targetNamespace = "http://filero.com")
        HasChildren parameters);

    // By type this is independent of the search calls. None of its request or reply classes is
    // shared with searchEx or globalSearch.
    @WebMethod(operationName = "GetSearchFacets", action = "http://filero.com/Filero.API.SOAP.GetSearchFacets")
    @WebResult(name = "GetSearchFacetsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetSearchFacetsResponse getSearchFacets(
        @WebParam(partName = "parameters", name = "GetSearchFacets", targetNamespace = "http://filero.com")
        GetSearchFacets parameters);

    // This is separate from addFILAreaDocument and addDocumentPoolEntryToRecord. Each sends its
    // own element and action.
    @WebMethod(operationName = "AddDocument", action = "http://filero.com/Filero.API.SOAP.AddDocument")
    @WebResult(name = "AddDocumentResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public AddDocumentResponse addDocument(
        @WebParam(partName = "parameters", name = "AddDocument", targetNamespace = "http://filero.com")
        AddDocument parameters);

    // This is a typed field-definition setter with its own wrapper pair. Like the others, it is
    // one synchronous exchange.
    @WebMethod(operationName = "SetIDGeneratorFieldDef", action = "http://filero.com/Filero.API.SOAP.SetIDGeneratorFieldDef")
    @WebResult(name = "SetIDGeneratorFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetIDGeneratorFieldDefResponse setIDGeneratorFieldDef(
        @WebParam(partName = "parameters", name = "SetIDGeneratorFieldDef", targetNamespace = "http://filero.com")
        SetIDGeneratorFieldDef parameters);

    // It shares the Tinies suffix with getClassDefinitionTinies but no types. Each returns its own
    // response class.
    @WebMethod(operationName = "GetArchiveNodeTinies", action = "http://filero.com/Filero.API.SOAP.GetArchiveNodeTinies")
    @WebResult(name = "GetArchiveNodeTiniesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetArchiveNodeTiniesResponse getArchiveNodeTinies(
        @WebParam(partName = "parameters", name = "GetArchiveNodeTinies", targetNamespace = "http://filero.com")
        GetArchiveNodeTinies parameters);

    // This variant of openStream has a separate element and action. It is a distinct operation,
    // not a flag on openStream.
    @WebMethod(operationName = "OpenStreamWithGeneratedFileName", action = "http://filero.com/Filero.API.SOAP.OpenStreamWithGeneratedFileName")
    @WebResult(name = "OpenStreamWithGeneratedFileNameResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public OpenStreamWithGeneratedFileNameResponse openStreamWithGeneratedFileName(
        @WebParam(partName = "parameters", name = "OpenStreamWithGeneratedFileName", targetNamespace = "http://filero.com")
        OpenStreamWithGeneratedFileName parameters);

    // This is the write counterpart of getLogo by name. Its inputs travel inside the SetLogo
    // object, which is its only argument.
    @WebMethod(operationName = "SetLogo", action = "http://filero.com/Filero.API.SOAP.SetLogo")
    @WebResult(name = "SetLogoResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetLogoResponse setLogo(
        @WebParam(partName = "parameters", name = "SetLogo", targetNamespace = "http://filero.com")
        SetLogo parameters);

    // There are several stream setters: setStream, setTextStream, setTemplateStream and
    // setClientConfigStream. Each uses its own element pair.
    @WebMethod(operationName = "SetStream", action = "http://filero.com/Filero.API.SOAP.SetStream")
    @WebResult(name = "SetStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetStreamResponse setStream(
        @WebParam(partName = "parameters", name = "SetStream", targetNamespace = "http://filero.com")
        SetStream parameters);

    // See setStream for the sibling stream setters. Their bodies differ by element name, so they
    // go out as four separate operations.
    @WebMethod(operationName = "SetTemplateStream", action = "http://filero.com/Filero.API.SOAP.SetTemplateStream")
    @WebResult(name = "SetTemplateStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetTemplateStreamResponse setTemplateStream(
        @WebParam(partName = "parameters", name = "SetTemplateStream", targetNamespace = "http://filero.com")
        SetTemplateStream parameters);

    // This is a typed field-definition setter, and like every operation here it returns its own
    // response class.
    @WebMethod(operationName = "SetUrlFieldDef", action = "http://filero.com/Filero.API.SOAP.SetUrlFieldDef")
    @WebResult(name = "SetUrlFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetUrlFieldDefResponse setUrlFieldDef(
        @WebParam(partName = "parameters", name = "SetUrlFieldDef", targetNamespace = "http://filero.com")
        SetUrlFieldDef parameters);

    // This is the base stream opener. openTextStream and openStreamWithGeneratedFileName are
    // separate operations with different wrapper types.
    @WebMethod(operationName = "OpenStream", action = "http://filero.com/Filero.API.SOAP.OpenStream")
    @WebResult(name = "OpenStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public OpenStreamResponse openStream(
        @WebParam(partName = "parameters", name = "OpenStream", targetNamespace = "http://filero.com")
        OpenStream parameters);

    // It is listed beside getClientConfigStream and setClientConfigStream. The interface does not
    // require the names to be fetched first.
    @WebMethod(operationName = "GetClientConfigNames", action = "http://filero.com/Filero.API.SOAP.GetClientConfigNames")
    @WebResult(name = "GetClientConfigNamesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetClientConfigNamesResponse getClientConfigNames(
        @WebParam(partName = "parameters", name = "GetClientConfigNames", targetNamespace = "http://filero.com")
        GetClientConfigNames parameters);

    // By name this relates to loginWithTicket. The interface holds no ticket state, so every input
    // travels in the IsValidTicket object.
    @WebMethod(operationName = "IsValidTicket", action = "http://filero.com/Filero.API.SOAP.IsValidTicket")
    @WebResult(name = "IsValidTicketResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public IsValidTicketResponse isValidTicket(
        @WebParam(partName = "parameters", name = "IsValidTicket", targetNamespace = "http://filero.com")
        IsValidTicket parameters);

    // This is the singular AsRecordApi form, unlike the plural AsRecordApis forms of globalSearch,
    // exactSearch and sortSearch. The types differ accordingly.
    @WebMethod(operationName = "UniqueSearchAsRecordApi", action = "http://filero.com/Filero.API.SOAP.UniqueSearchAsRecordApi")
    @WebResult(name = "UniqueSearchAsRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public UniqueSearchAsRecordApiResponse uniqueSearchAsRecordApi(
        @WebParam(partName = "parameters", name = "UniqueSearchAsRecordApi", targetNamespace = "http://filero.com")
        UniqueSearchAsRecordApi parameters);

    // By name this groups with getGroup, getGroups, setGroup and deleteGroup. Each is its own
    // operation with its own classes.
    @WebMethod(operationName = "NewGroup", action = "http://filero.com/Filero.API.SOAP.NewGroup")
    @WebResult(name = "NewGroupResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewGroupResponse newGroup(
        @WebParam(partName = "parameters", name = "NewGroup", targetNamespace = "http://filero.com")
        NewGroup parameters);

    // This is distinct from activateDesignStyle and newDesignStyle. Setting, creating and
    // activating are three separate exchanges here.
    @WebMethod(operationName = "SetDesignStyle", action = "http://filero.com/Filero.API.SOAP.SetDesignStyle")
    @WebResult(name = "SetDesignStyleResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetDesignStyleResponse setDesignStyle(
        @WebParam(partName = "parameters", name = "SetDesignStyle", targetNamespace = "http://filero.com")
        SetDesignStyle parameters);

    // This is a typed field-definition setter. Its wrapper class is used only by this method, so
    // changes to that class stay local.
    @WebMethod(operationName = "SetFloatFieldDef", action = "http://filero.com/Filero.API.SOAP.SetFloatFieldDef")
    @WebResult(name = "SetFloatFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetFloatFieldDefResponse setFloatFieldDef(
        @WebParam(partName = "parameters", name = "SetFloatFieldDef", targetNamespace = "http://filero.com")
        SetFloatFieldDef parameters);

    // This single-user lookup is separate from getUsers and getUserNames. Its reply arrives only
    // as GetUserResponse.
    @WebMethod(operationName = "GetUser", action = "http://filero.com/Filero.API.SOAP.GetUser")
    @WebResult(name = "GetUserResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserResponse getUser(
        @WebParam(partName = "parameters", name = "GetUser", targetNamespace = "http://filero.com")
        GetUser parameters);

    // The name is similar to getFILAreaDocumentAsLinkServerFile, but this is a different operation
    // with its own element and action.
    @WebMethod(operationName = "GetStreamLinkServerFile", action = "http://filero.com/Filero.API.SOAP.GetStreamLinkServerFile")
    @WebResult(name = "GetStreamLinkServerFileResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetStreamLinkServerFileResponse getStreamLinkServerFile(
        @WebParam(partName = "parameters", name = "GetStreamLinkServerFile", targetNamespace = "http://filero.com")
        GetStreamLinkServerFile parameters);

    // This is one of several caption setters, together with setClassCaption, setRangeCaption and
    // setArchiveGroupCaption. Each sends its own element.
    @WebMethod(operationName = "SetFieldCaption", action = "http://filero.com/Filero.API.SOAP.SetFieldCaption")
    @WebResult(name = "SetFieldCaptionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetFieldCaptionResponse setFieldCaption(
        @WebParam(partName = "parameters", name = "SetFieldCaption", targetNamespace = "http://filero.com")
        SetFieldCaption parameters);

    // This is the read side of setHandlerClassDefinition. compileHandlerClassDefinition is
    // separate and is not called from here.
    @WebMethod(operationName = "GetHandlerClassDefinition", action = "http://filero.com/Filero.API.SOAP.GetHandlerClassDefinition")
    @WebResult(name = "GetHandlerClassDefinitionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetHandlerClassDefinitionResponse getHandlerClassDefinition(
        @WebParam(partName = "parameters", name = "GetHandlerClassDefinition", targetNamespace = "http://filero.com")
        GetHandlerClassDefinition parameters);

    // By name this pairs with setClientConfigStream. Neither method caches anything in this
    // interface.
    @WebMethod(operationName = "GetClientConfigStream", action = "http://filero.com/Filero.API.SOAP.GetClientConfigStream")
    @WebResult(name = "GetClientConfigStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetClientConfigStreamResponse getClientConfigStream(
        @WebParam(partName = "parameters", name = "GetClientConfigStream", targetNamespace = "http://filero.com")
        GetClientConfigStream parameters);

    // This is a typed field-definition setter. The element name, not a flag in the signature, is
    // what distinguishes it from the other setters.
    @WebMethod(operationName = "SetRadioBtnFieldDef", action = "http://filero.com/Filero.API.SOAP.SetRadioBtnFieldDef")
    @WebResult(name = "SetRadioBtnFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetRadioBtnFieldDefResponse setRadioBtnFieldDef(
        @WebParam(partName = "parameters", name = "SetRadioBtnFieldDef", targetNamespace = "http://filero.com")
        SetRadioBtnFieldDef parameters);

    // This is the write side of getClientConfigStream. The call blocks until the
    // SetClientConfigStreamResponse element is received.
    @WebMethod(operationName = "SetClientConfigStream", action = "http://filero.com/Filero.API.SOAP.SetClientConfigStream")
    @WebResult(name = "SetClientConfigStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetClientConfigStreamResponse setClientConfigStream(
        @WebParam(partName = "parameters", name = "SetClientConfigStream", targetNamespace = "http://filero.com")
        SetClientConfigStream parameters);

    // By name this pairs with openTextStream; see setStream for the other stream setters.
    @WebMethod(operationName = "SetTextStream", action = "http://filero.com/Filero.API.SOAP.SetTextStream")
    @WebResult(name = "SetTextStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetTextStreamResponse setTextStream(
        @WebParam(partName = "parameters", name = "SetTextStream", targetNamespace = "http://filero.com")
        SetTextStream parameters);

    // The result comes back in a response class. A fault raised by the endpoint is thrown, not
    // mapped into that object.
    @WebMethod(operationName = "IsValidClassName", action = "http://filero.com/Filero.API.SOAP.IsValidClassName")
    @WebResult(name = "IsValidClassNameResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public IsValidClassNameResponse isValidClassName(
        @WebParam(partName = "parameters", name = "IsValidClassName", targetNamespace = "http://filero.com")
        IsValidClassName parameters);

    // This is the base login, and loginWithTicket is a separate operation. The interface keeps no
    // session, so anything in the reply that later calls need is the caller's to keep.
    @WebMethod(operationName = "Login", action = "http://filero.com/Filero.API.SOAP.Login")
    @WebResult(name = "LoginResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public LoginResponse login(
        @WebParam(partName = "parameters", name = "Login", targetNamespace = "http://filero.com")
        Login parameters);

    // By name this is the opposite of addOfficeTemplateToArchives. Each sends its own element
    // under its own action.
    @WebMethod(operationName = "RemoveOfficeTemplateFromArchives", action = "http://filero.com/Filero.API.SOAP.RemoveOfficeTemplateFromArchives")
    @WebResult(name = "RemoveOfficeTemplateFromArchivesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public RemoveOfficeTemplateFromArchivesResponse removeOfficeTemplateFromArchives(
        @WebParam(partName = "parameters", name = "RemoveOfficeTemplateFromArchives", targetNamespace = "http://filero.com")
        RemoveOfficeTemplateFromArchives parameters);

    // By name this relates to addDocumentPoolEntryToRecord and getOpenDocumentPoolUserInfos. No
    // order among them is enforced here.
    @WebMethod(operationName = "OpenDocumentPool", action = "http://filero.com/Filero.API.SOAP.OpenDocumentPool")
    @WebResult(name = "OpenDocumentPoolResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public OpenDocumentPoolResponse openDocumentPool(
        @WebParam(partName = "parameters", name = "OpenDocumentPool", targetNamespace = "http://filero.com")
        OpenDocumentPool parameters);

    // This is independent of the FILArea lock calls. The interface does not acquire or release
    // anything around it.
    @WebMethod(operationName = "DeleteFILAreaItem", action = "http://filero.com/Filero.API.SOAP.DeleteFILAreaItem")
    @WebResult(name = "DeleteFILAreaItemResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteFILAreaItemResponse deleteFILAreaItem(
        @WebParam(partName = "parameters", name = "DeleteFILAreaItem", targetNamespace = "http://filero.com")
        DeleteFILAreaItem parameters);

    // The request and reply classes are unique to this method. The name is kept as it stands in
    // both operationName and action.
    @WebMethod(operationName = "GetACResult", action = "http://filero.com/Filero.API.SOAP.GetACResult")
    @WebResult(name = "GetACResultResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetACResultResponse getACResult(
        @WebParam(partName = "parameters", name = "GetACResult", targetNamespace = "http://filero.com")
        GetACResult parameters);

    // This plural RecordApi lookup is distinct from getRecordApis and getRecordApiAsOfVersion.
    // Each has its own wrapper pair.
    @WebMethod(operationName = "GetRecordApisWithHigherVersion", action = "http://filero.com/Filero.API.SOAP.GetRecordApisWithHigherVersion")
    @WebResult(name = "GetRecordApisWithHigherVersionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApisWithHigherVersionResponse getRecordApisWithHigherVersion(
        @WebParam(partName = "parameters", name = "GetRecordApisWithHigherVersion", targetNamespace = "http://filero.com")
        GetRecordApisWithHigherVersion parameters);

    // This single-group lookup sits beside getGroups and getGroupNames. Its results come back in
    // GetGroupResponse.
    @WebMethod(operationName = "GetGroup", action = "http://filero.com/Filero.API.SOAP.GetGroup")
    @WebResult(name = "GetGroupResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetGroupResponse getGroup(
        @WebParam(partName = "parameters", name = "GetGroup", targetNamespace = "http://filero.com")
        GetGroup parameters);

    // See openDocumentPool; the two are separate exchanges with separate types.
    @WebMethod(operationName = "GetOpenDocumentPoolUserInfos", action = "http://filero.com/Filero.API.SOAP.GetOpenDocumentPoolUserInfos")
    @WebResult(name = "GetOpenDocumentPoolUserInfosResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetOpenDocumentPoolUserInfosResponse getOpenDocumentPoolUserInfos(
        @WebParam(partName = "parameters", name = "GetOpenDocumentPoolUserInfos", targetNamespace = "http://filero.com")
        GetOpenDocumentPoolUserInfos parameters);

    // See newNFU for the related NFU operations; this one sends only the DeleteNFU element.
    @WebMethod(operationName = "DeleteNFU", action = "http://filero.com/Filero.API.SOAP.DeleteNFU")
    @WebResult(name = "DeleteNFUResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteNFUResponse deleteNFU(
        @WebParam(partName = "parameters", name = "DeleteNFU", targetNamespace = "http://filero.com")
        DeleteNFU parameters);

    // This is the plural of getRecordApiMetaInfo and separate from the MetaInformation forms. See
    // getRecordApiMetaInformation for the full set of look-alikes.
    @WebMethod(operationName = "GetRecordApiMetaInfos", action = "http://filero.com/Filero.API.SOAP.GetRecordApiMetaInfos")
    @WebResult(name = "GetRecordApiMetaInfosResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApiMetaInfosResponse getRecordApiMetaInfos(
        @WebParam(partName = "parameters", name = "GetRecordApiMetaInfos", targetNamespace = "http://filero.com")
        GetRecordApiMetaInfos parameters);

    // This is among several per-class setters, together with setClassIndexing, setClassIcon and
    // setClassCaption. Each is a separate operation.
    @WebMethod(operationName = "SetClassCirculation", action = "http://filero.com/Filero.API.SOAP.SetClassCirculation")
    @WebResult(name = "SetClassCirculationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetClassCirculationResponse setClassCirculation(
        @WebParam(partName = "parameters", name = "SetClassCirculation", targetNamespace = "http://filero.com")
        SetClassCirculation parameters);

    // By name this is the read side of setPermission. The name is plural here and singular there,
    // and each has its own classes.
    @WebMethod(operationName = "GetPermissions", action = "http://filero.com/Filero.API.SOAP.GetPermissions")
    @WebResult(name = "GetPermissionsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetPermissionsResponse getPermissions(
        @WebParam(partName = "parameters", name = "GetPermissions", targetNamespace = "http://filero.com")
        GetPermissions parameters);

    // See sortSearch and sortSearchTiny; the three differ only in element names and reply classes.
    @WebMethod(operationName = "SortSearchAsRecordApis", action = "http://filero.com/Filero.API.SOAP.SortSearchAsRecordApis")
    @WebResult(name = "SortSearchAsRecordApisResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SortSearchAsRecordApisResponse sortSearchAsRecordApis(
        @WebParam(partName = "parameters", name = "SortSearchAsRecordApis", targetNamespace = "http://filero.com")
        SortSearchAsRecordApis parameters);

    // It is listed with newLocation, setLocation, deleteLocation and getLocationMembers. The
    // interface enforces no order among them.
    @WebMethod(operationName = "GetLocations", action = "http://filero.com/Filero.API.SOAP.GetLocations")
    @WebResult(name = "GetLocationsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLocationsResponse getLocations(
        @WebParam(partName = "parameters", name = "GetLocations", targetNamespace = "http://filero.com")
        GetLocations parameters);

    // This is separate from login and loginWithTicket. It sends its own element and returns a
    // reply class that no other method here uses.
    @WebMethod(operationName = "GetFileroLoginInformation", action = "http://filero.com/Filero.API.SOAP.GetFileroLoginInformation")
    @WebResult(name = "GetFileroLoginInformationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFileroLoginInformationResponse getFileroLoginInformation(
        @WebParam(partName = "parameters", name = "GetFileroLoginInformation", targetNamespace = "http://filero.com")
        GetFileroLoginInformation parameters);

    // This is the read side of setClassDefinition. setClassDef is a different operation despite
    // the similar name.
    @WebMethod(operationName = "GetClassDefinition", action = "http://filero.com/Filero.API.SOAP.GetClassDefinition")
    @WebResult(name = "GetClassDefinitionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetClassDefinitionResponse getClassDefinition(
        @WebParam(partName = "parameters", name = "GetClassDefinition", targetNamespace = "http://filero.com")
        GetClassDefinition parameters);

    // This per-class setter has its own element pair; see setClassCirculation for its siblings.
    @WebMethod(operationName = "SetClassIcon", action = "http://filero.com/Filero.API.SOAP.SetClassIcon")
    @WebResult(name = "SetClassIconResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetClassIconResponse setClassIcon(
        @WebParam(partName = "parameters", name = "SetClassIcon", targetNamespace = "http://filero.com")
        SetClassIcon parameters);

    // This is separate from setRecordApi. The two take different wrappers, so each request must be
    // built for the call it goes to.
    @WebMethod(operationName = "SetRecordApiStructure", action = "http://filero.com/Filero.API.SOAP.SetRecordApiStructure")
    @WebResult(name = "SetRecordApiStructureResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetRecordApiStructureResponse setRecordApiStructure(
        @WebParam(partName = "parameters", name = "SetRecordApiStructure", targetNamespace = "http://filero.com")
        SetRecordApiStructure parameters);

    // See getGroup and getGroups; this form returns GetGroupNamesResponse.
    @WebMethod(operationName = "GetGroupNames", action = "http://filero.com/Filero.API.SOAP.GetGroupNames")
    @WebResult(name = "GetGroupNamesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetGroupNamesResponse getGroupNames(
        @WebParam(partName = "parameters", name = "GetGroupNames", targetNamespace = "http://filero.com")
        GetGroupNames parameters);

    // By name this is the write side of getGroup. Like all setters here, it returns a response
    // object, not void.
    @WebMethod(operationName = "SetGroup", action = "http://filero.com/Filero.API.SOAP.SetGroup")
    @WebResult(name = "SetGroupResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetGroupResponse setGroup(
        @WebParam(partName = "parameters", name = "SetGroup", targetNamespace = "http://filero.com")
        SetGroup parameters);

    // The request and reply classes are unique to this method. The call blocks until the reply
    // element is fully unmarshalled.
    @WebMethod(operationName = "GetThumbnail", action = "http://filero.com/Filero.API.SOAP.GetThumbnail")
    @WebResult(name = "GetThumbnailResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetThumbnailResponse getThumbnail(
        @WebParam(partName = "parameters", name = "GetThumbnail", targetNamespace = "http://filero.com")
        GetThumbnail parameters);

    // See getStreamLinkServerFile. This is also separate from openFILAreaDocument, which returns
    // its own class.
    @WebMethod(operationName = "GetFILAreaDocumentAsLinkServerFile", action = "http://filero.com/Filero.API.SOAP.GetFILAreaDocumentAsLinkServerFile")
    @WebResult(name = "GetFILAreaDocumentAsLinkServerFileResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFILAreaDocumentAsLinkServerFileResponse getFILAreaDocumentAsLinkServerFile(
        @WebParam(partName = "parameters", name = "GetFILAreaDocumentAsLinkServerFile", targetNamespace = "http://filero.com")
        GetFILAreaDocumentAsLinkServerFile parameters);

    // Membership changes go through addMemberToLocation and removeMemberFromLocation. This read is
    // a separate exchange.
    @WebMethod(operationName = "GetLocationMembers", action = "http://filero.com/Filero.API.SOAP.GetLocationMembers")
    @WebResult(name = "GetLocationMembersResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLocationMembersResponse getLocationMembers(
        @WebParam(partName = "parameters", name = "GetLocationMembers", targetNamespace = "http://filero.com")
        GetLocationMembers parameters);

    // This is distinct from openFILAreaDocument and openDocumentPool. The element name determines
    // which operation is invoked.
    @WebMethod(operationName = "OpenDocument", action = "http://filero.com/Filero.API.SOAP.OpenDocument")
    @WebResult(name = "OpenDocumentResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public OpenDocumentResponse openDocument(
        @WebParam(partName = "parameters", name = "OpenDocument", targetNamespace = "http://filero.com")
        OpenDocument parameters);

    // This is not the same as setClassDef. Both exist with different wrappers and actions, so the
    // intended one has to be called explicitly.
    @WebMethod(operationName = "SetClassDefinition", action = "http://filero.com/Filero.API.SOAP.SetClassDefinition")
    @WebResult(name = "SetClassDefinitionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetClassDefinitionResponse setClassDefinition(
        @WebParam(partName = "parameters", name = "SetClassDefinition", targetNamespace = "http://filero.com")
        SetClassDefinition parameters);

    // This is the plural NFU lookup; see newNFU for the whole group.
    @WebMethod(operationName = "GetNFUs", action = "http://filero.com/Filero.API.SOAP.GetNFUs")
    @WebResult(name = "GetNFUsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetNFUsResponse getNFUs(
        @WebParam(partName = "parameters", name = "GetNFUs", targetNamespace = "http://filero.com")
        GetNFUs parameters);

    // By name this is the reverse of moveToFILArea. It has a separate element, action and reply
    // class.
    @WebMethod(operationName = "MoveFromFILArea", action = "http://filero.com/Filero.API.SOAP.MoveFromFILArea")
    @WebResult(name = "MoveFromFILAreaResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public MoveFromFILAreaResponse moveFromFILArea(
        @WebParam(partName = "parameters", name = "MoveFromFILArea", targetNamespace = "http://filero.com")
        MoveFromFILArea parameters);

    // By name this is the counterpart of newUser. A failure on the endpoint surfaces as an
    // unchecked exception from this call.
    @WebMethod(operationName = "DeleteUser", action = "http://filero.com/Filero.API.SOAP.DeleteUser")
    @WebResult(name = "DeleteUserResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteUserResponse deleteUser(
        @WebParam(partName = "parameters", name = "DeleteUser", targetNamespace = "http://filero.com")
        DeleteUser parameters);

    // The call returns its own response class. Its request wrapper is the only input path, since
    // bare style allows exactly one argument.
    @WebMethod(operationName = "GetFileroTranslation", action = "http://filero.com/Filero.API.SOAP.GetFileroTranslation")
    @WebResult(name = "GetFileroTranslationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFileroTranslationResponse getFileroTranslation(
        @WebParam(partName = "parameters", name = "GetFileroTranslation", targetNamespace = "http://filero.com")
        GetFileroTranslation parameters);

    // This is a per-class setter; see setClassCirculation. Indexing reads such as
    // isIndexingQueueOn are separate operations.
    @WebMethod(operationName = "SetClassIndexing", action = "http://filero.com/Filero.API.SOAP.SetClassIndexing")
    @WebResult(name = "SetClassIndexingResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetClassIndexingResponse setClassIndexing(
        @WebParam(partName = "parameters", name = "SetClassIndexing", targetNamespace = "http://filero.com")
        SetClassIndexing parameters);

    // This is the singular of getRecordApiMetaInfos. See getRecordApiMetaInformation for the four
    // look-alike operations.
    @WebMethod(operationName = "GetRecordApiMetaInfo", action = "http://filero.com/Filero.API.SOAP.GetRecordApiMetaInfo")
    @WebResult(name = "GetRecordApiMetaInfoResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApiMetaInfoResponse getRecordApiMetaInfo(
        @WebParam(partName = "parameters", name = "GetRecordApiMetaInfo", targetNamespace = "http://filero.com")
        GetRecordApiMetaInfo parameters);

    // This is the third SearchEx-family call. Its reply class differs from those of searchEx and
    // searchExResultIDs.
    @WebMethod(operationName = "SearchExResultAsUserObjectDesc", action = "http://filero.com/Filero.API.SOAP.SearchExResultAsUserObjectDesc")
    @WebResult(name = "SearchExResultAsUserObjectDescResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SearchExResultAsUserObjectDescResponse searchExResultAsUserObjectDesc(
        @WebParam(partName = "parameters", name = "SearchExResultAsUserObjectDesc", targetNamespace = "http://filero.com")
        SearchExResultAsUserObjectDesc parameters);

    // See getRecordApi and getParentRecordApi; each takes its own wrapper and returns its own
    // response.
    @WebMethod(operationName = "GetRootRecordApi", action = "http://filero.com/Filero.API.SOAP.GetRootRecordApi")
    @WebResult(name = "GetRootRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRootRecordApiResponse getRootRecordApi(
        @WebParam(partName = "parameters", name = "GetRootRecordApi", targetNamespace = "http://filero.com")
        GetRootRecordApi parameters);

    // Its request element is unique. Apart from the name, nothing in this interface links it to
    // the search calls.
    @WebMethod(operationName = "DeleteSearchResultId", action = "http://filero.com/Filero.API.SOAP.DeleteSearchResultId")
    @WebResult(name = "DeleteSearchResultIdResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteSearchResultIdResponse deleteSearchResultId(
        @WebParam(partName = "parameters", name = "DeleteSearchResultId", targetNamespace = "http://filero.com")
        DeleteSearchResultId parameters);

    // This is separate from newFiPostRecordApi and setRecordApi. Each sends a different element
    // under a different action.
    @WebMethod(operationName = "NewRecordApi", action = "http://filero.com/Filero.API.SOAP.NewRecordApi")
    @WebResult(name = "NewRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewRecordApiResponse newRecordApi(
        @WebParam(partName = "parameters", name = "NewRecordApi", targetNamespace = "http://filero.com")
        NewRecordApi parameters);

    // This singular setter pairs by name with the plural getPermissions; see that method.
    @WebMethod(operationName = "SetPermission", action = "http://filero.com/Filero.API.SOAP.SetPermission")
    @WebResult(name = "SetPermissionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetPermissionResponse setPermission(
        @WebParam(partName = "parameters", name = "SetPermission", targetNamespace = "http://filero.com")
        SetPermission parameters);

    // This is the read side of setLicenseDisabled. It returns GetLicenseDisabledResponse rather
    // than a primitive.
    @WebMethod(operationName = "GetLicenseDisabled", action = "http://filero.com/Filero.API.SOAP.GetLicenseDisabled")
    @WebResult(name = "GetLicenseDisabledResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLicenseDisabledResponse getLicenseDisabled(
        @WebParam(partName = "parameters", name = "GetLicenseDisabled", targetNamespace = "http://filero.com")
        GetLicenseDisabled parameters);

    // See exactSearchAsRecordApis; the plain and AsRecordApis forms differ in their reply classes.
    @WebMethod(operationName = "ExactSearch", action = "http://filero.com/Filero.API.SOAP.ExactSearch")
    @WebResult(name = "ExactSearchResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ExactSearchResponse exactSearch(
        @WebParam(partName = "parameters", name = "ExactSearch", targetNamespace = "http://filero.com")
        ExactSearch parameters);

    // This is a typed field-definition setter; see setBoolFieldDef for the family.
    @WebMethod(operationName = "SetPrincipalFieldDef", action = "http://filero.com/Filero.API.SOAP.SetPrincipalFieldDef")
    @WebResult(name = "SetPrincipalFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetPrincipalFieldDefResponse setPrincipalFieldDef(
        @WebParam(partName = "parameters", name = "SetPrincipalFieldDef", targetNamespace = "http://filero.com")
        SetPrincipalFieldDef parameters);

    // See getGroup and getGroupNames; the plural form has its own request and reply classes.
    @WebMethod(operationName = "GetGroups", action = "http://filero.com/Filero.API.SOAP.GetGroups")
    @WebResult(name = "GetGroupsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetGroupsResponse getGroups(
        @WebParam(partName = "parameters", name = "GetGroups", targetNamespace = "http://filero.com")
        GetGroups parameters);

    // By name this is the read side of setFieldHintHide. Both are single synchronous exchanges.
    @WebMethod(operationName = "GetFieldHintHide", action = "http://filero.com/Filero.API.SOAP.GetFieldHintHide")
    @WebResult(name = "GetFieldHintHideResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFieldHintHideResponse getFieldHintHide(
        @WebParam(partName = "parameters", name = "GetFieldHintHide", targetNamespace = "http://filero.com")
        GetFieldHintHide parameters);

    // This is the write side of getFieldHintHide. The interface keeps no copy, so reading the
    // value back requires calling the getter.
    @WebMethod(operationName = "SetFieldHintHide", action = "http://filero.com/Filero.API.SOAP.SetFieldHintHide")
    @WebResult(name = "SetFieldHintHideResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetFieldHintHideResponse setFieldHintHide(
        @WebParam(partName = "parameters", name = "SetFieldHintHide", targetNamespace = "http://filero.com")
        SetFieldHintHide parameters);

    // This is the creation call in the location group; see getLocations.
    @WebMethod(operationName = "NewLocation", action = "http://filero.com/Filero.API.SOAP.NewLocation")
    @WebResult(name = "NewLocationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewLocationResponse newLocation(
        @WebParam(partName = "parameters", name = "NewLocation", targetNamespace = "http://filero.com")
        NewLocation parameters);

    // This is separate from the field-definition setters and takes its own DeleteField wrapper.
    @WebMethod(operationName = "DeleteField", action = "http://filero.com/Filero.API.SOAP.DeleteField")
    @WebResult(name = "DeleteFieldResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteFieldResponse deleteField(
        @WebParam(partName = "parameters", name = "DeleteField", targetNamespace = "http://filero.com")
        DeleteField parameters);

    // This is the base of the sortSearch trio, with sortSearchAsRecordApis and sortSearchTiny.
    @WebMethod(operationName = "SortSearch", action = "http://filero.com/Filero.API.SOAP.SortSearch")
    @WebResult(name = "SortSearchResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SortSearchResponse sortSearch(
        @WebParam(partName = "parameters", name = "SortSearch", targetNamespace = "http://filero.com")
        SortSearch parameters);

    // This is a typed field-definition setter. setTimeFieldDef and setTimeStampFieldDef are
    // separate operations with their own wrappers.
    @WebMethod(operationName = "SetDateFieldDef", action = "http://filero.com/Filero.API.SOAP.SetDateFieldDef")
    @WebResult(name = "SetDateFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetDateFieldDefResponse setDateFieldDef(
        @WebParam(partName = "parameters", name = "SetDateFieldDef", targetNamespace = "http://filero.com")
        SetDateFieldDef parameters);

    // This is the plural of getRecordApi; see getRecordApisWithHigherVersion for another plural
    // lookup.
    @WebMethod(operationName = "GetRecordApis", action = "http://filero.com/Filero.API.SOAP.GetRecordApis")
    @WebResult(name = "GetRecordApisResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApisResponse getRecordApis(
        @WebParam(partName = "parameters", name = "GetRecordApis", targetNamespace = "http://filero.com")
        GetRecordApis parameters);

    // This is the plural of getOfficeTemplate, and it returns GetOfficeTemplatesResponse.
    @WebMethod(operationName = "GetOfficeTemplates", action = "http://filero.com/Filero.API.SOAP.GetOfficeTemplates")
    @WebResult(name = "GetOfficeTemplatesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetOfficeTemplatesResponse getOfficeTemplates(
        @WebParam(partName = "parameters", name = "GetOfficeTemplates", targetNamespace = "http://filero.com")
        GetOfficeTemplates parameters);

    // The request and reply classes are unique to this method. It is separate from setClassIcon.
    @WebMethod(operationName = "GetFieldTypeIcons", action = "http://filero.com/Filero.API.SOAP.GetFieldTypeIcons")
    @WebResult(name = "GetFieldTypeIconsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFieldTypeIconsResponse getFieldTypeIcons(
        @WebParam(partName = "parameters", name = "GetFieldTypeIcons", targetNamespace = "http://filero.com")
        GetFieldTypeIcons parameters);

    // By name this is the text counterpart of openStream; see setTextStream for the write side.
    @WebMethod(operationName = "OpenTextStream", action = "http://filero.com/Filero.API.SOAP.OpenTextStream")
    @WebResult(name = "OpenTextStreamResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public OpenTextStreamResponse openTextStream(
        @WebParam(partName = "parameters", name = "OpenTextStream", targetNamespace = "http://filero.com")
        OpenTextStream parameters);

    // This is the write side of getUserInterfaceInfoText. Faults surface as unchecked exceptions.
    @WebMethod(operationName = "SetUserInterfaceInfoText", action = "http://filero.com/Filero.API.SOAP.SetUserInterfaceInfoText")
    @WebResult(name = "SetUserInterfaceInfoTextResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetUserInterfaceInfoTextResponse setUserInterfaceInfoText(
        @WebParam(partName = "parameters", name = "SetUserInterfaceInfoText", targetNamespace = "http://filero.com")
        SetUserInterfaceInfoText parameters);

    // This is the Tiny form of globalSearch; see globalSearch for the trio.
    @WebMethod(operationName = "GlobalSearchTiny", action = "http://filero.com/Filero.API.SOAP.GlobalSearchTiny")
    @WebResult(name = "GlobalSearchTinyResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GlobalSearchTinyResponse globalSearchTiny(
        @WebParam(partName = "parameters", name = "GlobalSearchTiny", targetNamespace = "http://filero.com")
        GlobalSearchTiny parameters);

    // This is the read side of setFieldDefinition, separate from getFieldHintHide and
    // getFieldTypeIcons.
    @WebMethod(operationName = "GetFieldDefinition", action = "http://filero.com/Filero.API.SOAP.GetFieldDefinition")
    @WebResult(name = "GetFieldDefinitionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetFieldDefinitionResponse getFieldDefinition(
        @WebParam(partName = "parameters", name = "GetFieldDefinition", targetNamespace = "http://filero.com")
        GetFieldDefinition parameters);

    // This is the removal call in the location group; see getLocations.
    @WebMethod(operationName = "DeleteLocation", action = "http://filero.com/Filero.API.SOAP.DeleteLocation")
    @WebResult(name = "DeleteLocationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public DeleteLocationResponse deleteLocation(
        @WebParam(partName = "parameters", name = "DeleteLocation", targetNamespace = "http://filero.com")
        DeleteLocation parameters);

    // See exactSearch; this form returns ExactSearchAsRecordApisResponse.
    @WebMethod(operationName = "ExactSearchAsRecordApis", action = "http://filero.com/Filero.API.SOAP.ExactSearchAsRecordApis")
    @WebResult(name = "ExactSearchAsRecordApisResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ExactSearchAsRecordApisResponse exactSearchAsRecordApis(
        @WebParam(partName = "parameters", name = "ExactSearchAsRecordApis", targetNamespace = "http://filero.com")
        ExactSearchAsRecordApis parameters);

    // This is separate from getRecordApiMetaInformation and sends its own element and action.
    @WebMethod(operationName = "ExplainRecordApiMetaInformation", action = "http://filero.com/Filero.API.SOAP.ExplainRecordApiMetaInformation")
    @WebResult(name = "ExplainRecordApiMetaInformationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ExplainRecordApiMetaInformationResponse explainRecordApiMetaInformation(
        @WebParam(partName = "parameters", name = "ExplainRecordApiMetaInformation", targetNamespace = "http://filero.com")
        ExplainRecordApiMetaInformation parameters);

    // See getLanguages; the active form is its own operation with its own reply class.
    @WebMethod(operationName = "GetActiveLanguages", action = "http://filero.com/Filero.API.SOAP.GetActiveLanguages")
    @WebResult(name = "GetActiveLanguagesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetActiveLanguagesResponse getActiveLanguages(
        @WebParam(partName = "parameters", name = "GetActiveLanguages", targetNamespace = "http://filero.com")
        GetActiveLanguages parameters);

    // See getClassDefinition and getArchiveNodeTinies; this one returns
    // GetClassDefinitionTiniesResponse.
    @WebMethod(operationName = "GetClassDefinitionTinies", action = "http://filero.com/Filero.API.SOAP.GetClassDefinitionTinies")
    @WebResult(name = "GetClassDefinitionTiniesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetClassDefinitionTiniesResponse getClassDefinitionTinies(
        @WebParam(partName = "parameters", name = "GetClassDefinitionTinies", targetNamespace = "http://filero.com")
        GetClassDefinitionTinies parameters);

    // By name this is the read side of setLanguage; see getLanguages for the other language calls.
    @WebMethod(operationName = "GetLanguage", action = "http://filero.com/Filero.API.SOAP.GetLanguage")
    @WebResult(name = "GetLanguageResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLanguageResponse getLanguage(
        @WebParam(partName = "parameters", name = "GetLanguage", targetNamespace = "http://filero.com")
        GetLanguage parameters);

    // This language-group call has its own wrapper pair. No order relative to setLanguage is
    // enforced here.
    @WebMethod(operationName = "GetLanguageDomains", action = "http://filero.com/Filero.API.SOAP.GetLanguageDomains")
    @WebResult(name = "GetLanguageDomainsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLanguageDomainsResponse getLanguageDomains(
        @WebParam(partName = "parameters", name = "GetLanguageDomains", targetNamespace = "http://filero.com")
        GetLanguageDomains parameters);

    // This is the read side of setLocaleSetting. Since the interface caches nothing, each call
    // fetches the value anew.
    @WebMethod(operationName = "GetLocaleSetting", action = "http://filero.com/Filero.API.SOAP.GetLocaleSetting")
    @WebResult(name = "GetLocaleSettingResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetLocaleSettingResponse getLocaleSetting(
        @WebParam(partName = "parameters", name = "GetLocaleSetting", targetNamespace = "http://filero.com")
        GetLocaleSetting parameters);

    // This is the singular NFU lookup; see newNFU for the group.
    @WebMethod(operationName = "GetNFU", action = "http://filero.com/Filero.API.SOAP.GetNFU")
    @WebResult(name = "GetNFUResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetNFUResponse getNFU(
        @WebParam(partName = "parameters", name = "GetNFU", targetNamespace = "http://filero.com")
        GetNFU parameters);

    // This is the names form of the NFU lookups, and it returns GetNFUNamesResponse.
    @WebMethod(operationName = "GetNFUNames", action = "http://filero.com/Filero.API.SOAP.GetNFUNames")
    @WebResult(name = "GetNFUNamesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetNFUNamesResponse getNFUNames(
        @WebParam(partName = "parameters", name = "GetNFUNames", targetNamespace = "http://filero.com")
        GetNFUNames parameters);

    // See getRootRecordApi and getParentsAsUserObjectDesc; each returns its own response class.
    @WebMethod(operationName = "GetParentRecordApi", action = "http://filero.com/Filero.API.SOAP.GetParentRecordApi")
    @WebResult(name = "GetParentRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetParentRecordApiResponse getParentRecordApi(
        @WebParam(partName = "parameters", name = "GetParentRecordApi", targetNamespace = "http://filero.com")
        GetParentRecordApi parameters);

    // The request and reply classes are used by no other method here.
    @WebMethod(operationName = "GetProdSettings", action = "http://filero.com/Filero.API.SOAP.GetProdSettings")
    @WebResult(name = "GetProdSettingsResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetProdSettingsResponse getProdSettings(
        @WebParam(partName = "parameters", name = "GetProdSettings", targetNamespace = "http://filero.com")
        GetProdSettings parameters);

    // See getRecordApiAsOfVersion. The two differ in wrapper, so their inputs are set on different
    // classes.
    @WebMethod(operationName = "GetRecordApiAsOfTimeStamp", action = "http://filero.com/Filero.API.SOAP.GetRecordApiAsOfTimeStamp")
    @WebResult(name = "GetRecordApiAsOfTimeStampResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetRecordApiAsOfTimeStampResponse getRecordApiAsOfTimeStamp(
        @WebParam(partName = "parameters", name = "GetRecordApiAsOfTimeStamp", targetNamespace = "http://filero.com")
        GetRecordApiAsOfTimeStamp parameters);

    // This is the singular of getUserObjectDescs; see that method for the group.
    @WebMethod(operationName = "GetUserObjectDesc", action = "http://filero.com/Filero.API.SOAP.GetUserObjectDesc")
    @WebResult(name = "GetUserObjectDescResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUserObjectDescResponse getUserObjectDesc(
        @WebParam(partName = "parameters", name = "GetUserObjectDesc", targetNamespace = "http://filero.com")
        GetUserObjectDesc parameters);

    // This is the plural user lookup; see getUser and getUserNames.
    @WebMethod(operationName = "GetUsers", action = "http://filero.com/Filero.API.SOAP.GetUsers")
    @WebResult(name = "GetUsersResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public GetUsersResponse getUsers(
        @WebParam(partName = "parameters", name = "GetUsers", targetNamespace = "http://filero.com")
        GetUsers parameters);

    // It returns a response object, not a boolean, because the reply element is bound whole.
    @WebMethod(operationName = "HasSystemAccess", action = "http://filero.com/Filero.API.SOAP.HasSystemAccess")
    @WebResult(name = "HasSystemAccessResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public HasSystemAccessResponse hasSystemAccess(
        @WebParam(partName = "parameters", name = "HasSystemAccess", targetNamespace = "http://filero.com")
        HasSystemAccess parameters);

    // This is separate from moveToFILArea and moveFromFILArea, with its own element and action.
    @WebMethod(operationName = "MoveRecord", action = "http://filero.com/Filero.API.SOAP.MoveRecord")
    @WebResult(name = "MoveRecordResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public MoveRecordResponse moveRecord(
        @WebParam(partName = "parameters", name = "MoveRecord", targetNamespace = "http://filero.com")
        MoveRecord parameters);

    // By name this is the creation counterpart of deleteArchiveNode; see also
    // setArchiveNodeSorting.
    @WebMethod(operationName = "NewArchiveNode", action = "http://filero.com/Filero.API.SOAP.NewArchiveNode")
    @WebResult(name = "NewArchiveNodeResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewArchiveNodeResponse newArchiveNode(
        @WebParam(partName = "parameters", name = "NewArchiveNode", targetNamespace = "http://filero.com")
        NewArchiveNode parameters);

    // See newRecordApi. By name this also relates to getFiPostSearch, but the two share no types.
    @WebMethod(operationName = "NewFiPostRecordApi", action = "http://filero.com/Filero.API.SOAP.NewFiPostRecordApi")
    @WebResult(name = "NewFiPostRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewFiPostRecordApiResponse newFiPostRecordApi(
        @WebParam(partName = "parameters", name = "NewFiPostRecordApi", targetNamespace = "http://filero.com")
        NewFiPostRecordApi parameters);

    // This is the creation call in the office-template group; see deleteOfficeTemplate.
    @WebMethod(operationName = "NewOfficeTemplate", action = "http://filero.com/Filero.API.SOAP.NewOfficeTemplate")
    @WebResult(name = "NewOfficeTemplateResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public NewOfficeTemplateResponse newOfficeTemplate(
        @WebParam(partName = "parameters", name = "NewOfficeTemplate", targetNamespace = "http://filero.com")
        NewOfficeTemplate parameters);

    // See openDocument; the FILArea form takes its own wrapper.
    @WebMethod(operationName = "OpenFILAreaDocument", action = "http://filero.com/Filero.API.SOAP.OpenFILAreaDocument")
    @WebResult(name = "OpenFILAreaDocumentResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public OpenFILAreaDocumentResponse openFILAreaDocument(
        @WebParam(partName = "parameters", name = "OpenFILAreaDocument", targetNamespace = "http://filero.com")
        OpenFILAreaDocument parameters);

    // This is separate from setRecordApi. The capitalisation of the operation name is kept exactly
    // as the action declares it.
    @WebMethod(operationName = "ReSaveRecord", action = "http://filero.com/Filero.API.SOAP.ReSaveRecord")
    @WebResult(name = "ReSaveRecordResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public ReSaveRecordResponse reSaveRecord(
        @WebParam(partName = "parameters", name = "ReSaveRecord", targetNamespace = "http://filero.com")
        ReSaveRecord parameters);

    // See impersonateToUser and setImpersonateEnabled. The two similarly named setters are each
    // their own operation.
    @WebMethod(operationName = "SetActAsImpersonationEnabled", action = "http://filero.com/Filero.API.SOAP.SetActAsImpersonationEnabled")
    @WebResult(name = "SetActAsImpersonationEnabledResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetActAsImpersonationEnabledResponse setActAsImpersonationEnabled(
        @WebParam(partName = "parameters", name = "SetActAsImpersonationEnabled", targetNamespace = "http://filero.com")
        SetActAsImpersonationEnabled parameters);

    // This is a caption setter; see setFieldCaption for its siblings.
    @WebMethod(operationName = "SetArchiveGroupCaption", action = "http://filero.com/Filero.API.SOAP.SetArchiveGroupCaption")
    @WebResult(name = "SetArchiveGroupCaptionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetArchiveGroupCaptionResponse setArchiveGroupCaption(
        @WebParam(partName = "parameters", name = "SetArchiveGroupCaption", targetNamespace = "http://filero.com")
        SetArchiveGroupCaption parameters);

    // This is a per-class caption setter; see setClassCirculation and setFieldCaption.
    @WebMethod(operationName = "SetClassCaption", action = "http://filero.com/Filero.API.SOAP.SetClassCaption")
    @WebResult(name = "SetClassCaptionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetClassCaptionResponse setClassCaption(
        @WebParam(partName = "parameters", name = "SetClassCaption", targetNamespace = "http://filero.com")
        SetClassCaption parameters);

    // This is not the same operation as setClassDefinition; see that method.
    @WebMethod(operationName = "SetClassDef", action = "http://filero.com/Filero.API.SOAP.SetClassDef")
    @WebResult(name = "SetClassDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetClassDefResponse setClassDef(
        @WebParam(partName = "parameters", name = "SetClassDef", targetNamespace = "http://filero.com")
        SetClassDef parameters);

    // This is the write side of getFavorites. The interface keeps no copy of what was sent.
    @WebMethod(operationName = "SetFavorites", action = "http://filero.com/Filero.API.SOAP.SetFavorites")
    @WebResult(name = "SetFavoritesResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetFavoritesResponse setFavorites(
        @WebParam(partName = "parameters", name = "SetFavorites", targetNamespace = "http://filero.com")
        SetFavorites parameters);

    // This field-level setter has its own wrapper, separate from setFieldDefinition and
    // setFieldCaption.
    @WebMethod(operationName = "SetFieldScreenInfo", action = "http://filero.com/Filero.API.SOAP.SetFieldScreenInfo")
    @WebResult(name = "SetFieldScreenInfoResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetFieldScreenInfoResponse setFieldScreenInfo(
        @WebParam(partName = "parameters", name = "SetFieldScreenInfo", targetNamespace = "http://filero.com")
        SetFieldScreenInfo parameters);

    // This is the write side of getHandlerClassDefinition. compileHandlerClassDefinition is a
    // separate call.
    @WebMethod(operationName = "SetHandlerClassDefinition", action = "http://filero.com/Filero.API.SOAP.SetHandlerClassDefinition")
    @WebResult(name = "SetHandlerClassDefinitionResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetHandlerClassDefinitionResponse setHandlerClassDefinition(
        @WebParam(partName = "parameters", name = "SetHandlerClassDefinition", targetNamespace = "http://filero.com")
        SetHandlerClassDefinition parameters);

    // See setActAsImpersonationEnabled and impersonateToUser; each is an independent exchange.
    @WebMethod(operationName = "SetImpersonateEnabled", action = "http://filero.com/Filero.API.SOAP.SetImpersonateEnabled")
    @WebResult(name = "SetImpersonateEnabledResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetImpersonateEnabledResponse setImpersonateEnabled(
        @WebParam(partName = "parameters", name = "SetImpersonateEnabled", targetNamespace = "http://filero.com")
        SetImpersonateEnabled parameters);

    // This is a typed field-definition setter; see setBoolFieldDef.
    @WebMethod(operationName = "SetIntegerFieldDef", action = "http://filero.com/Filero.API.SOAP.SetIntegerFieldDef")
    @WebResult(name = "SetIntegerFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetIntegerFieldDefResponse setIntegerFieldDef(
        @WebParam(partName = "parameters", name = "SetIntegerFieldDef", targetNamespace = "http://filero.com")
        SetIntegerFieldDef parameters);

    // This is the write side of getLicenseDisabled, with its own element and action.
    @WebMethod(operationName = "SetLicenseDisabled", action = "http://filero.com/Filero.API.SOAP.SetLicenseDisabled")
    @WebResult(name = "SetLicenseDisabledResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetLicenseDisabledResponse setLicenseDisabled(
        @WebParam(partName = "parameters", name = "SetLicenseDisabled", targetNamespace = "http://filero.com")
        SetLicenseDisabled parameters);

    // This is the write side of getLocaleSetting; the value sent is not kept by this interface.
    @WebMethod(operationName = "SetLocaleSetting", action = "http://filero.com/Filero.API.SOAP.SetLocaleSetting")
    @WebResult(name = "SetLocaleSettingResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetLocaleSettingResponse setLocaleSetting(
        @WebParam(partName = "parameters", name = "SetLocaleSetting", targetNamespace = "http://filero.com")
        SetLocaleSetting parameters);

    // This is the update call in the location group; see getLocations.
    @WebMethod(operationName = "SetLocation", action = "http://filero.com/Filero.API.SOAP.SetLocation")
    @WebResult(name = "SetLocationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetLocationResponse setLocation(
        @WebParam(partName = "parameters", name = "SetLocation", targetNamespace = "http://filero.com")
        SetLocation parameters);

    // This typed field-definition setter is separate from setStringFieldDef.
    @WebMethod(operationName = "SetMaskedTextFieldDef", action = "http://filero.com/Filero.API.SOAP.SetMaskedTextFieldDef")
    @WebResult(name = "SetMaskedTextFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetMaskedTextFieldDefResponse setMaskedTextFieldDef(
        @WebParam(partName = "parameters", name = "SetMaskedTextFieldDef", targetNamespace = "http://filero.com")
        SetMaskedTextFieldDef parameters);

    // This is the update call in the NFU group; see newNFU.
    @WebMethod(operationName = "SetNFU", action = "http://filero.com/Filero.API.SOAP.SetNFU")
    @WebResult(name = "SetNFUResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetNFUResponse setNFU(
        @WebParam(partName = "parameters", name = "SetNFU", targetNamespace = "http://filero.com")
        SetNFU parameters);

    // See setRecordApiStructure and newRecordApi; each takes its own wrapper.
    @WebMethod(operationName = "SetRecordApi", action = "http://filero.com/Filero.API.SOAP.SetRecordApi")
    @WebResult(name = "SetRecordApiResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetRecordApiResponse setRecordApi(
        @WebParam(partName = "parameters", name = "SetRecordApi", targetNamespace = "http://filero.com")
        SetRecordApi parameters);

    // This is separate from setLocation despite the shared word, with its own element and action.
    @WebMethod(operationName = "SetRecordLocation", action = "http://filero.com/Filero.API.SOAP.SetRecordLocation")
    @WebResult(name = "SetRecordLocationResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetRecordLocationResponse setRecordLocation(
        @WebParam(partName = "parameters", name = "SetRecordLocation", targetNamespace = "http://filero.com")
        SetRecordLocation parameters);

    // This is a typed field-definition setter; see setBoolFieldDef.
    @WebMethod(operationName = "SetReferenceFieldDef", action = "http://filero.com/Filero.API.SOAP.SetReferenceFieldDef")
    @WebResult(name = "SetReferenceFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetReferenceFieldDefResponse setReferenceFieldDef(
        @WebParam(partName = "parameters", name = "SetReferenceFieldDef", targetNamespace = "http://filero.com")
        SetReferenceFieldDef parameters);

    // See setDateFieldDef and setTimeStampFieldDef; each is its own operation.
    @WebMethod(operationName = "SetTimeFieldDef", action = "http://filero.com/Filero.API.SOAP.SetTimeFieldDef")
    @WebResult(name = "SetTimeFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetTimeFieldDefResponse setTimeFieldDef(
        @WebParam(partName = "parameters", name = "SetTimeFieldDef", targetNamespace = "http://filero.com")
        SetTimeFieldDef parameters);

    // See setTimeFieldDef. The wrapper class, not an argument, marks the difference between them.
    @WebMethod(operationName = "SetTimeStampFieldDef", action = "http://filero.com/Filero.API.SOAP.SetTimeStampFieldDef")
    @WebResult(name = "SetTimeStampFieldDefResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetTimeStampFieldDefResponse setTimeStampFieldDef(
        @WebParam(partName = "parameters", name = "SetTimeStampFieldDef", targetNamespace = "http://filero.com")
        SetTimeStampFieldDef parameters);

    // By name this is the write side of getUser; see also newUser and deleteUser.
    @WebMethod(operationName = "SetUser", action = "http://filero.com/Filero.API.SOAP.SetUser")
    @WebResult(name = "SetUserResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SetUserResponse setUser(
        @WebParam(partName = "parameters", name = "SetUser", targetNamespace = "http://filero.com")
        SetUser parameters);

    // This is the Tiny form of sortSearch, with its own reply class.
    @WebMethod(operationName = "SortSearchTiny", action = "http://filero.com/Filero.API.SOAP.SortSearchTiny")
    @WebResult(name = "SortSearchTinyResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public SortSearchTinyResponse sortSearchTiny(
        @WebParam(partName = "parameters", name = "SortSearchTiny", targetNamespace = "http://filero.com")
        SortSearchTiny parameters);

    // This is the base of the unique-search pair; see uniqueSearchAsRecordApi.
    @WebMethod(operationName = "UniqueSearch", action = "http://filero.com/Filero.API.SOAP.UniqueSearch")
    @WebResult(name = "UniqueSearchResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public UniqueSearchResponse uniqueSearch(
        @WebParam(partName = "parameters", name = "UniqueSearch", targetNamespace = "http://filero.com")
        UniqueSearch parameters);

    // See updateFILAreaDocument; at this level the two differ only by element and action.
    @WebMethod(operationName = "UpdateDocument", action = "http://filero.com/Filero.API.SOAP.UpdateDocument")
    @WebResult(name = "UpdateDocumentResponse", targetNamespace = "http://filero.com", partName = "parameters")
    public UpdateDocumentResponse updateDocument(
        @WebParam(partName = "parameters", name = "UpdateDocument", targetNamespace = "http://filero.com")
        UpdateDocument parameters);
}
