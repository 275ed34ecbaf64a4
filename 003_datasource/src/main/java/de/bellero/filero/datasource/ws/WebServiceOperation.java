/*
 * Lists the FILERO service operations this client calls; LoggingWsCallListener filters which calls
 * it logs by a set of these constants.
 */
package de.bellero.filero.datasource.ws;

/**
 * Enumeration of known FILERO service operations, which are called by this client.
 */
public enum WebServiceOperation {
  /**
   * Authentication operations, used for logins, ticket checks and impersonation.
   */
  Login, IsValidTicket, ImpersonateToUser,
  GlobalSearch, ExactSearch,
  NewRecord, GetRecordApiMetaInfo, GetRecordApiMetaInfos,
  GetUserObjectDesc, GetUserObjectDescs, GetChildrenAsIdClassNamePair, SetRecordApi,
  SetRecordApiStructure, MoveRecord, DeleteRecord, GetArchiveNodeIdPath,
  OpenStream, SetStream, OpenTextStream, SetTextStream,
  GetStreamMetadata, GetThumbnail, AddDocument,
  GetClassDefinition, GetCatalog,
  GetUser, GetUserNames, GetUsers, NewUser, SetUser,
  GetGroup, GetGroupNames, GetGroups, NewGroup, SetGroup,
  GetSystemInformation, GetLocaleSettings, GetFileroTranslation
}
