/*
 * Implements a data source connection that turns record, stream, search, catalog, user and group
 * operations into SOAP requests sent through a stub holder, with the session ticket's bytes
 * attached to each request. Every call follows one round-trip pattern: beforeWebServiceCall, the
 * stub call, afterWebServiceCall in a finally block, then checkStatus, which turns a non-OK status
 * code into a typed exception, while a WebServiceException goes to the data source for
 * translation. Several lookups read the data source's caches for records, archive nodes, classes,
 * the catalog, users and groups before calling the service, and writes offer to or invalidate
 * those caches after a successful status. close hands stub and ticket back to the data source and
 * clears both fields, after which checkTicket rejects further calls. Stream content is swapped for
 * a short placeholder while the before and after hooks see the request or response.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.AddDocument;
import com.torrovex.jaxws.AddDocumentResponse;
import com.torrovex.jaxws.ArchiveDescType;
import com.torrovex.jaxws.ArrayOfAttributeApiType;
import com.torrovex.jaxws.ArrayOfIntegerType;
import com.torrovex.jaxws.ArrayOfMatchingAttributeType;
import com.torrovex.jaxws.ArrayOfRecordApiType;
import com.torrovex.jaxws.ArrayOfStringType;
import com.torrovex.jaxws.ArrayOfincludeClassesItemStringType;
import com.torrovex.jaxws.AttributeApiType;
import com.torrovex.jaxws.CatalogPartType;
import com.torrovex.jaxws.ClassDefinitionType;
import com.torrovex.jaxws.DeleteRecord;
import com.torrovex.jaxws.DeleteRecordResponse;
import com.torrovex.jaxws.DocumentPropertiesType;
import com.torrovex.jaxws.ExactSearch;
import com.torrovex.jaxws.ExactSearchResponse;
import com.torrovex.jaxws.FileroSystemInformationType;
import com.torrovex.jaxws.GetArchiveNodeIdPath;
import com.torrovex.jaxws.GetArchiveNodeIdPathResponse;
import com.torrovex.jaxws.GetCatalogPart;
import com.torrovex.jaxws.GetCatalogPartResponse;
import com.torrovex.jaxws.GetChildrenAsIdClassNamePair;
import com.torrovex.jaxws.GetChildrenAsIdClassNamePairResponse;
import com.torrovex.jaxws.GetClassDefinition;
import com.torrovex.jaxws.GetClassDefinitionResponse;
import com.torrovex.jaxws.GetFileroSystemInformation;
import com.torrovex.jaxws.GetFileroSystemInformationResponse;
import com.torrovex.jaxws.GetFileroTranslation;
import com.torrovex.jaxws.GetFileroTranslationResponse;
import com.torrovex.jaxws.GetGroup;
import com.torrovex.jaxws.GetGroupNames;
import com.torrovex.jaxws.GetGroupNamesResponse;
import com.torrovex.jaxws.GetGroupResponse;
import com.torrovex.jaxws.GetGroups;
import com.torrovex.jaxws.GetGroupsResponse;
import com.torrovex.jaxws.GetRecordApiMetaInfo;
import com.torrovex.jaxws.GetRecordApiMetaInfoResponse;
import com.torrovex.jaxws.GetRecordApiMetaInfos;
import com.torrovex.jaxws.GetRecordApiMetaInfosResponse;
import com.torrovex.jaxws.GetStreamMetaData;
import com.torrovex.jaxws.GetStreamMetaDataResponse;
import com.torrovex.jaxws.GetThumbnail;
import com.torrovex.jaxws.GetThumbnailResponse;
import com.torrovex.jaxws.GetUser;
import com.torrovex.jaxws.GetUserNames;
import com.torrovex.jaxws.GetUserNamesResponse;
import com.torrovex.jaxws.GetUserObjectDesc;
import com.torrovex.jaxws.GetUserObjectDescResponse;
import com.torrovex.jaxws.GetUserObjectDescs;
import com.torrovex.jaxws.GetUserObjectDescsResponse;
import com.torrovex.jaxws.GetUserResponse;
import com.torrovex.jaxws.GetUsers;
import com.torrovex.jaxws.GetUsersResponse;
import com.torrovex.jaxws.GlobalSearch;
import com.torrovex.jaxws.GlobalSearchResponse;
import com.torrovex.jaxws.GroupType;
import com.torrovex.jaxws.IdClassNamePairType;
import com.torrovex.jaxws.MatchingAttributeType;
import com.torrovex.jaxws.MoveRecord;
import com.torrovex.jaxws.MoveRecordResponse;
import com.torrovex.jaxws.NewGroup;
import com.torrovex.jaxws.NewGroupResponse;
import com.torrovex.jaxws.NewRecordApi;
import com.torrovex.jaxws.NewRecordApiResponse;
import com.torrovex.jaxws.NewUser;
import com.torrovex.jaxws.NewUserResponse;
import com.torrovex.jaxws.OpenStream;
import com.torrovex.jaxws.OpenStreamResponse;
import com.torrovex.jaxws.OpenTextStream;
import com.torrovex.jaxws.OpenTextStreamResponse;
import com.torrovex.jaxws.PairOfGetFileroTranslationResultKeyStringType;
import com.torrovex.jaxws.RecordApiMetaInfoType;
import com.torrovex.jaxws.RecordApiType;
import com.torrovex.jaxws.SearchType;
import com.torrovex.jaxws.SetGroup;
import com.torrovex.jaxws.SetGroupResponse;
import com.torrovex.jaxws.SetRecordApi;
import com.torrovex.jaxws.SetRecordApiResponse;
import com.torrovex.jaxws.SetRecordApiStructure;
import com.torrovex.jaxws.SetRecordApiStructureResponse;
import com.torrovex.jaxws.SetStream;
import com.torrovex.jaxws.SetStreamResponse;
import com.torrovex.jaxws.SetTextStream;
import com.torrovex.jaxws.SetTextStreamResponse;
import com.torrovex.jaxws.SetUser;
import com.torrovex.jaxws.SetUserResponse;
import com.torrovex.jaxws.StatusType;
import com.torrovex.jaxws.StreamMetaDataType;
import com.torrovex.jaxws.StreamType;
import com.torrovex.jaxws.TypeRuleType;
import com.torrovex.jaxws.UserDefType;
import com.torrovex.jaxws.UserObjectDescType;
import com.google.common.util.concurrent.UncheckedExecutionException;

import de.bellero.filero.datasource.FileroAccessDeniedException;
import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroNameAlreadyExistsException;
import de.bellero.filero.datasource.FileroNotFoundException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroRecordDesc;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchType;
import de.bellero.filero.datasource.FileroStatusCodes;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.FileroSystemInformation;
import de.bellero.filero.datasource.FileroTextStream;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.datasource.impl.FileroCatalogImpl;
import de.bellero.filero.datasource.impl.FileroRecordDescImpl;
import de.bellero.filero.datasource.impl.InMemoryFileroTextStream;
import de.bellero.filero.datasource.util.ArgChecks;
import de.bellero.filero.datasource.ws.DataTypeConversion;
import de.bellero.filero.datasource.ws.Ticket;
import de.bellero.filero.datasource.ws.WebServiceOperation;
import de.bellero.filero.datasource.ws.WsFileroConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.WebServiceException;

/**
 * FILERO web service connection using the JAX WS web service stack.
 */
public class JaxWsFileroConnection extends WsFileroConnection
{
	/** String to use instead of binary, unstructured content (e.g. streams). */
	private static final String OMITTED_TEXT = "OMITTED";

	/** Binary representation of {@link #OMITTED_TEXT} for SOAP messages. */
	private static final byte[] OMITTED_BYTES = OMITTED_TEXT.getBytes( StandardCharsets.UTF_8 );

	/** Rule set to define which fields should be retrieved when retrieving records. */
	private static final TypeRuleType GET_RECORD_RULE_SET = new TypeRuleType();

	/**
	 * Holder of the SOAP port used for every service call; close sets it to null and returns early
	 * when it is already null, so a second close does nothing.
	 */
	private JaxWsStubHolder stub;

	/**
	 * Runs once at class load: the shared rule set lists only the non-stream field types from
	 * SUPPORTED_NON_STREAM_FIELD_TYPES, so getRecord and getRecords ask the service for those
	 * attributes and stream content is fetched through the stream methods. All instances share
	 * this one TypeRuleType object, so it must not be changed after this block.
	 */
	static
	{
		ArrayOfStringType types = new ArrayOfStringType();
		types.getString().addAll( SUPPORTED_NON_STREAM_FIELD_TYPES );

		GET_RECORD_RULE_SET.setTypesWanted( types );
	}

	/**
	 * Creates a new JAX WS FILERO connection.
	 * 
	 * @param dataSource
	 *            The data source that creates this connection.
	 * @param stub
	 *            The SOAP web service stub to use for this connection.
	 * @param ticket
	 *            The web service session ticket to use for this connection.
	 */
	JaxWsFileroConnection( JaxWsFileroDataSource dataSource, JaxWsStubHolder stub, Ticket ticket )
	{
		// The superclass keeps the ticket in the ticket field that every request here reads; close
		// later clears it together with the stub.
		super( dataSource, ticket );
		this.stub = stub;
	}

	@Override
	protected JaxWsFileroDataSource getDataSource()
	{
		// The cast holds because the only constructor accepts a JaxWsFileroDataSource and hands it
		// to the superclass; it gives the methods below access to the caches and the exception
		// handling of that type.
		return (JaxWsFileroDataSource) super.getDataSource();
	}

	public FileroSystemInformation getSystemInformation() throws FileroException
	{
		checkTicket();

		GetFileroSystemInformation req = new GetFileroSystemInformation();
		req.setTicket( this.ticket.getBytes() );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetSystemInformation );

			// Starts as null so that, when the stub call throws, afterWebServiceCall in the
			// finally block still runs and receives null instead of a response; every service call
			// in this class uses the same pattern.
			GetFileroSystemInformationResponse resp = null;
			try
			{
				resp = this.stub.getApi().getFileroSystemInformation( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetSystemInformation );
			}

			// checkStatus throws for any code other than OKAY, so the result is only read from a
			// successful response.
			checkStatus( resp.getStatus(), WebServiceOperation.GetSystemInformation );

			FileroSystemInformationType sysInfo = resp.getGetFileroSystemInformationResult();
			// The six version and build fields are copied one to one into the returned value; no
			// parsing happens here.
			return new FileroSystemInformation( sysInfo.getMajor(), sysInfo.getMinor(), sysInfo.getLastPatchLevel(), sysInfo.getBuild(), sysInfo.getBuildDate(), sysInfo.getBuildTime() );
		}
		catch( WebServiceException ex )
		{
			// handleWebServiceException builds the exception thrown here, so callers see the data
			// source's translation of transport failures rather than the raw WebServiceException;
			// the operation tells it which call failed.
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetSystemInformation, ex );
		}
	}

	public FileroSearchResult globalSearch( FileroSearchType type, String searchExpression ) throws FileroException
	{
		ArgChecks.notNull( type, "type" );
		ArgChecks.notNull( searchExpression, "searchExpression" );

		checkTicket();

		GlobalSearch req = new GlobalSearch();
		req.setTicket( this.ticket.getBytes() );

		// Only the two enum values below have a service string; any other FileroSearchType is
		// rejected before a request is sent.
		String wsType;
		switch( type )
		{
			case ALL_VERSIONS:
				wsType = "AllVersions";
				break;

			case CURRENT_VERSION:
				wsType = "CurrentVersion";
				break;

			default:
				throw new FileroException( "search type " + type + " not yet implemented" );
		}

		req.setType( wsType );
		req.setExpr( searchExpression );

		req.setGetAll( false );

		// The guard skips building the formatted message when FINE logging is off.
		if( getDataSource().getLogger().isLoggable( Level.FINE ) )
		{
			getDataSource().getLogger().fine( String.format( "search expression: %s", searchExpression ) );
		}

		try
		{
			// Unlike exactSearch, the search expression is passed to the before hook as extra
			// context.
			beforeWebServiceCall( req, WebServiceOperation.GlobalSearch, searchExpression );

			GlobalSearchResponse resp = null;
			try
			{
				resp = this.stub.getApi().globalSearch( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GlobalSearch );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.GlobalSearch );

			// The result container also carries the timings and the deleted-records flag, which
			// parseSearchResult copies into the returned object.
			return parseSearchResult( resp.getGlobalSearchResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GlobalSearch, ex );
		}
	}

	public FileroSearchResult exactSearch( FileroSearchType type, String searchExpression, Map<String, Object> exactValues ) throws FileroException
	{
		// Every call logs a SEVERE notice through the logger named after FileroDataSource, not
		// through the data source's own logger used further below.
		Logger.getLogger( FileroDataSource.class.getName() ).log( Level.SEVERE, "This method will be removed in the future." );

		ArgChecks.notNull( type, "type" );
		ArgChecks.notNull( searchExpression, "searchExpression" );

		checkTicket();

		ExactSearch req = new ExactSearch();
		req.setTicket( this.ticket.getBytes() );

		String wsType;
		switch( type )
		{
			case ALL_VERSIONS:
				wsType = "AllVersions";
				break;

			case CURRENT_VERSION:
				wsType = "CurrentVersion";
				break;

			default:
				throw new FileroException( "search type " + type + " not yet implemented" );
		}

		req.setType( wsType );
		req.setExpr( searchExpression );

		// The container is attached to the request before it is filled; entries added to its list
		// afterwards belong to the same request object.
		ArrayOfMatchingAttributeType matAtList = new ArrayOfMatchingAttributeType();
		req.setAttributesToMatch( matAtList );

		// exactValues is iterated directly, so it must not be null; an empty map sends an empty
		// list of matching attributes. Each entry becomes one name/value pair, its value turned
		// into text by formatValueGuessed, which gets no declared data type, unlike formatValue in
		// recordDataToWsRecord.
		for( Map.Entry<String, Object> entry : exactValues.entrySet() )
		{
			MatchingAttributeType matAt = new MatchingAttributeType();
			String attributeName = entry.getKey();
			// TODO: validate attribute name
			matAt.setName( attributeName );

			Object dbValue = entry.getValue();
			matAt.setValue( DataTypeConversion.formatValueGuessed( dbValue ) );

			matAtList.getMatchingAttribute().add( matAt );
		}

		if( getDataSource().getLogger().isLoggable( Level.FINE ) )
		{
			getDataSource().getLogger().fine( String.format( "search expression: %s", searchExpression ) );
		}

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.ExactSearch );

			ExactSearchResponse resp = null;
			try
			{
				resp = this.stub.getApi().exactSearch( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.ExactSearch );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.ExactSearch );

			return parseSearchResult( resp.getExactSearchResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.ExactSearch, ex );
		}
	}

	/**
	 * Parses the given search result SOAP container and returns a {@link FileroSearchResult}.
	 * 
	 * @param search
	 *            The SOAP container containing the search result.
	 * @return New instance of {@link FileroSearchResult} parsed from the given SOAP container.
	 * @throws FileroException
	 *             If the search result could not be parsed.
	 */
	private FileroSearchResult parseSearchResult( SearchType search ) throws FileroException
	{
		Duration searchTime, adminTime;
		try
		{
			// The service reports times as decimal seconds in text; they are scaled to
			// milliseconds and truncated, so "1.2345" becomes 1234 ms. Text that is not a number
			// is wrapped into FileroException below.
			searchTime = Duration.ofMillis( (long) ( Double.parseDouble( search.getSearchTime() ) * 1000 ) );
			adminTime = Duration.ofMillis( (long) ( Double.parseDouble( search.getAdminTime() ) * 1000 ) );
		}
		catch( NumberFormatException ex )
		{
			String msg = "Failed to parse FILERO response.";
			throw new FileroException( msg, ex );
		}

		List<FileroSearchResult.Item> items = new ArrayList<>();
		for( String result : search.getResult() )
		{
			// Each entry has the form id||className: "4711||Order" gives ID 4711 and class
			// "Order". The first separator splits the entry, so any later "||" stays in the class
			// name. An entry without a separator makes substring throw
			// StringIndexOutOfBoundsException, and a non-numeric ID throws NumberFormatException;
			// neither is caught here, unlike the time fields above.
			int index = result.indexOf( "||" );
			long id = Long.parseLong( result.substring( 0, index ) );
			String className = result.substring( index + "||".length() );
			items.add( new FileroSearchResult.Item( id, className ) );
		}

		// Items keep the order in which the service listed them.
		return new FileroSearchResult( search.getSearchExpression(), searchTime, adminTime, search.isFindDeleted(), items );
	}

	public FileroRecord newRecord( String className, String archiveNodePath ) throws FileroException
	{
		ArgChecks.notNull( className, "className" );
		ArgChecks.notNull( archiveNodePath, "archiveNodePath" );

		checkTicket();

		try
		{
			NewRecordApi req = new NewRecordApi();
			req.setTicket( this.ticket.getBytes() );
			req.setClassName( className );
			req.setArchiveNode( archiveNodePath != null ? archiveNodePath : "0" );
			// Asks the service not to save the new record yet; the record is stored later by
			// sending it through setRecord or setRecords.
			req.setSaveToDB( false );

			beforeWebServiceCall( req, WebServiceOperation.NewRecord, className );

			NewRecordApiResponse resp = null;
			try
			{
				resp = this.stub.getApi().newRecordApi( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.NewRecord );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.NewRecord );

			// The class comes from loadClassAsPrimary, which may use another connection when this
			// ticket is not primary.
			FileroClass fileroClass = loadClassAsPrimary( className );
			// The record wrapper is built from a RecordApiMetaInfoType, but the service returns a
			// plain RecordApiType here, so the six identity and attribute fields are copied across
			// one by one; every other field of the meta type keeps its default.
			RecordApiMetaInfoType recordWs = new RecordApiMetaInfoType();
			RecordApiType recordWsNoMeta = resp.getNewRecordApiResult();
			recordWs.setArchiveNodeId( recordWsNoMeta.getArchiveNodeId() );
			recordWs.setArchiveNodePath( recordWsNoMeta.getArchiveNodePath() );
			recordWs.setAttributes( recordWsNoMeta.getAttributes() );
			recordWs.setClassname( recordWsNoMeta.getClassname() );
			recordWs.setId( recordWsNoMeta.getId() );
			recordWs.setParentId( recordWsNoMeta.getParentId() );
			JaxWsFileroRecord record = new JaxWsFileroRecord( recordWs, fileroClass );

			// An ID of 0 means the service has not assigned one yet. The record then gets a
			// temporary ID from the shared NEXT_TEMP_ID counter; getAndDecrement returns the
			// current value and lowers the counter, so successive new records receive different
			// temporary IDs. setRecords later uses the IDs sent as keys when mapping them to
			// stored IDs.
			if( record.getId() == 0 )
			{
				record.setTemporaryId( NEXT_TEMP_ID.getAndDecrement() );
			}

			return record;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.NewRecord, ex );
		}
	}

	public FileroRecord getRecord( long id ) throws FileroException
	{
		checkTicket();

		try
		{
			// The data source cache is consulted first; a hit skips the service call entirely, so
			// the returned record reflects the state at the time it was cached.
			RecordApiMetaInfoType wsRecord = getDataSource().recordCacheGet( id );
			if( wsRecord == null )
			{
				GetRecordApiMetaInfo req = new GetRecordApiMetaInfo();
				req.setTicket( this.ticket.getBytes() );
				req.setId( id );
				// The shared rule set limits the fetched attributes to non-stream types.
				req.setRuleSet( GET_RECORD_RULE_SET );

				beforeWebServiceCall( req, WebServiceOperation.GetRecordApiMetaInfo, id );

				GetRecordApiMetaInfoResponse resp = null;
				try
				{
					resp = this.stub.getApi().getRecordApiMetaInfo( req );
				}
				finally
				{
					afterWebServiceCall( resp, WebServiceOperation.GetRecordApiMetaInfo );
				}

				StatusType status = resp.getStatus();
				// RECORD_NOT_FOUND is tested before checkStatus, which would otherwise turn this
				// code into FileroNotFoundException; a missing record therefore yields null rather
				// than an exception.
				if( status.getCode() == FileroStatusCodes.RECORD_NOT_FOUND )
				{
					return null;
				}
				checkStatus( resp.getStatus(), WebServiceOperation.GetRecordApiMetaInfo );

				wsRecord = resp.getGetRecordApiMetaInfoResult();
				// Only fresh service results are offered to the cache; cache hits are not offered
				// again.
				getDataSource().recordCacheOffer( wsRecord );
			}

			// Also covers an OK status whose response carries no record.
			if( wsRecord == null )
			{
				return null;
			}

			// The class definition is resolved for each returned record through
			// loadClassAsPrimary, whose getFileroClass path reads the class cache.
			FileroClass fileroClass = loadClassAsPrimary( wsRecord.getClassname() );
			return new JaxWsFileroRecord( wsRecord, fileroClass );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetRecordApiMetaInfo, ex );
		}
	}

	public List<FileroRecord> getRecords( Collection<Long> ids ) throws FileroException
	{
		// noNulls rejects null entries in ids; duplicate IDs are allowed and each gets its own
		// position in the result.
		ArgChecks.noNulls( ids, "ids" );

		checkTicket();

		List<FileroRecord> records = new ArrayList<>( ids.size() );
		try
		{
			// IDs are split into cache hits, kept in cachedRecords, and misses, collected in
			// reqIds for a single batch call. Example: ids [5, 9, 5] with only 9 cached sends [5,
			// 5] to the service and returns three records in the order 5, 9, 5.
			Map<Long, RecordApiMetaInfoType> cachedRecords = new HashMap<>();

			ArrayOfIntegerType reqIds = new ArrayOfIntegerType();
			for( long id : ids )
			{
				RecordApiMetaInfoType cacheEntry = getDataSource().recordCacheGet( id );
				if( cacheEntry != null )
				{
					cachedRecords.put( cacheEntry.getId(), cacheEntry );
				}
				else
				{
					reqIds.getInteger().add( id );
				}
			}

			Map<Long, RecordApiMetaInfoType> recordsById;
			if( !reqIds.getInteger().isEmpty() )
			{
				GetRecordApiMetaInfos req = new GetRecordApiMetaInfos();
				req.setTicket( this.ticket.getBytes() );
				req.setRuleSet( GET_RECORD_RULE_SET );
				req.setIds( reqIds );

				// The log context counts all requested IDs, including those served from the cache.
				beforeWebServiceCall( req, WebServiceOperation.GetRecordApiMetaInfos, ids.size() + " records" );

				GetRecordApiMetaInfosResponse resp = null;
				try
				{
					resp = this.stub.getApi().getRecordApiMetaInfos( req );
				}
				finally
				{
					afterWebServiceCall( resp, WebServiceOperation.GetRecordApiMetaInfos );
				}

				checkStatus( resp.getStatus(), WebServiceOperation.GetRecordApiMetaInfos );

				recordsById = new HashMap<>();
				for( RecordApiMetaInfoType record : resp.getGetRecordApiMetaInfosResult() )
				{
					recordsById.put( record.getId(), record );
					// Each fetched record is offered to the cache, so a later getRecord for the
					// same ID can skip the service.
					getDataSource().recordCacheOffer( record );
				}

				if( !cachedRecords.isEmpty() )
				{
					// Cached entries are merged after the fetched ones, so if the service also
					// returned a cached ID, the cached copy wins.
					recordsById.putAll( cachedRecords );
				}
			}
			else
			{
				// When every ID was a cache hit, no request is made at all.
				recordsById = cachedRecords;
			}

			// The output follows the order of ids, with null wherever neither cache nor service
			// supplied a record, so position i of the result always belongs to the i-th requested
			// ID.
			for( long id : ids )
			{
				RecordApiMetaInfoType recordWs = recordsById.get( id );
				if( recordWs != null )
				{
					FileroClass fileroClass = loadClassAsPrimary( recordWs.getClassname() );
					records.add( new JaxWsFileroRecord( recordWs, fileroClass ) );
				}
				else
				{
					records.add( null );
				}
			}

			return records;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetRecordApiMetaInfos, ex );
		}
	}

	public FileroRecordDesc getRecordDescriptor( long id ) throws FileroException
	{
		checkTicket();

		// Descriptors are not cached, so each call goes to the service.
		try
		{
			GetUserObjectDesc req = new GetUserObjectDesc();
			req.setTicket( this.ticket.getBytes() );
			req.setId( id );

			beforeWebServiceCall( req, WebServiceOperation.GetUserObjectDesc, id );

			GetUserObjectDescResponse resp = null;
			try
			{
				resp = this.stub.getApi().getUserObjectDesc( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetUserObjectDesc );
			}

			StatusType status = resp.getStatus();
			// As in getRecord, RECORD_NOT_FOUND becomes null before checkStatus can raise
			// FileroNotFoundException.
			if( status.getCode() == FileroStatusCodes.RECORD_NOT_FOUND )
			{
				return null;
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetUserObjectDesc );

			UserObjectDescType wsRecord = resp.getGetUserObjectDescResult();
			if( wsRecord == null )
			{
				return null;
			}

			// A parent ID of 0 or below is reported as null, meaning no parent: parentId 0 gives
			// null, 812 gives 812.
			Long parentId = wsRecord.getParentId() > 0 ? wsRecord.getParentId() : null;
			return new FileroRecordDescImpl( wsRecord.getId(), parentId, wsRecord.getClassName(), wsRecord.getIdentifier(), wsRecord.getArchiveNode().getArchiveNodeID(), wsRecord.getArchiveNode().getQualifiedArchiveName() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetUserObjectDesc, ex );
		}
	}

	public List<FileroRecordDesc> getRecordDescriptors( Collection<Long> ids ) throws FileroException
	{
		ArgChecks.noNulls( ids, "ids" );

		checkTicket();

		try
		{
			GetUserObjectDescs req = new GetUserObjectDescs();
			req.setTicket( this.ticket.getBytes() );

			ArrayOfIntegerType idsContainer = new ArrayOfIntegerType();
			// All IDs go to the service in one request; no cache is used.
			idsContainer.getInteger().addAll( ids );
			req.setIds( idsContainer );

			beforeWebServiceCall( req, WebServiceOperation.GetUserObjectDescs, ids );

			GetUserObjectDescsResponse resp = null;
			try
			{
				resp = this.stub.getApi().getUserObjectDescs( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetUserObjectDescs );
			}

			List<FileroRecordDesc> result = new ArrayList<>();

			StatusType status = resp.getStatus();
			// A RECORD_NOT_FOUND status for the whole batch yields an empty list instead of an
			// exception. Otherwise the list follows the order and content of the service response,
			// so unlike getRecords it has no null placeholders and is not aligned with ids.
			if( status.getCode() != FileroStatusCodes.RECORD_NOT_FOUND )
			{
				checkStatus( resp.getStatus(), WebServiceOperation.GetUserObjectDescs );

				List<UserObjectDescType> wsRecords = resp.getGetUserObjectDescsResult();
				for( UserObjectDescType wsRecord : wsRecords )
				{
					// Same parent mapping as getRecordDescriptor: 0 or less becomes null.
					Long parentId = wsRecord.getParentId() > 0 ? wsRecord.getParentId() : null;
					result.add( new FileroRecordDescImpl( wsRecord.getId(), parentId, wsRecord.getClassName(), wsRecord.getIdentifier(), wsRecord.getArchiveNode().getArchiveNodeID(), wsRecord.getArchiveNode().getQualifiedArchiveName() ) );
				}
			}

			return result;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetUserObjectDescs, ex );
		}
	}

	public List<Long> getChildRecordIds( long parentId, String fileroClassName ) throws FileroException
	{
		checkTicket();

		GetChildrenAsIdClassNamePair req = new GetChildrenAsIdClassNamePair();
		req.setTicket( this.ticket.getBytes() );
		req.setId( parentId );
		// A null or empty class name sends no class filter, so children of every class are
		// returned.
		if( fileroClassName != null && !fileroClassName.isEmpty() )
		{
			ArrayOfincludeClassesItemStringType includedClasses = new ArrayOfincludeClassesItemStringType();
			req.setIncludeClasses( includedClasses );
			includedClasses.getIncludeClassesItem().add( fileroClassName );
		}

		List<Long> ids = new ArrayList<>();

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetChildrenAsIdClassNamePair, parentId );

			GetChildrenAsIdClassNamePairResponse resp = null;
			try
			{
				resp = this.stub.getApi().getChildrenAsIdClassNamePair( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetChildrenAsIdClassNamePair );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.GetChildrenAsIdClassNamePair );

			// Only the IDs are kept; the class name in each pair is dropped, and the order is that
			// of the service response.
			for( IdClassNamePairType pair : resp.getGetChildrenAsIdClassNamePairResult() )
			{
				ids.add( pair.getId() );
			}

			return ids;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetChildrenAsIdClassNamePair, ex );
		}
	}

	public long setRecord( FileroRecord record, boolean changesOnly ) throws FileroException
	{
		ArgChecks.notNull( record, "record" );

		checkTicket();
		// checkRecord guarantees the JaxWsFileroRecord casts used below and in recordToWsRecord.
		checkRecord( record );

		// With changesOnly and no pending change, nothing is sent and the current ID is returned,
		// which for a never-saved record is its temporary ID.
		if( changesOnly && !record.isChanged() )
		{
			return record.getId();
		}

		// Negative IDs are treated as temporary: the ID is reset to 0 before the request is built,
		// so the service receives 0 for this record.
		if( record.getId() < 0 )
		{
			record.setTemporaryId( 0 );
		}

		SetRecordApi req = new SetRecordApi();
		req.setTicket( this.ticket.getBytes() );
		// The request carries a fresh copy built by recordToWsRecord, so sending does not change
		// the record's own service object.
		req.setRec( recordToWsRecord( record, changesOnly ) );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.SetRecordApi, record.getFileroClassName() + ":" + record.getId() );

			SetRecordApiResponse resp = null;
			try
			{
				resp = this.stub.getApi().setRecordApi( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetRecordApi );
			}

			StatusType status = resp.getSetRecordApiResult();
			checkStatus( status, WebServiceOperation.SetRecordApi );

			// isNew is read before setId replaces the ID, so only records that existed before this
			// call are removed from the cache.
			if( !record.isNew() )
			{
				getDataSource().recordCacheInvalidate( record.getId() );
			}

			// The ID from the status is written back and the changed flag cleared, so a following
			// setRecord with changesOnly sends nothing until the record is modified again.
			long id = status.getId();
			((JaxWsFileroRecord) record).setId( id );
			((JaxWsFileroRecord) record).setChanged( false );

			return id;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetRecordApi, ex );
		}
	}

	public long setRecords( Collection<FileroRecord> records, boolean changesOnly ) throws FileroException
	{
		// The collection must be non-empty and free of nulls, and every record passes checkRecord
		// before any request is built, so a wrong record type fails before anything is sent.
		ArgChecks.notEmpty( records, "records" );
		ArgChecks.noNulls( records, "records" );

		checkTicket();

		for( FileroRecord record : records )
		{
			checkRecord( record );
		}

		SetRecordApiStructure req = new SetRecordApiStructure();
		req.setTicket( this.ticket.getBytes() );

		ArrayOfRecordApiType structure = new ArrayOfRecordApiType();
		req.setStructure( structure );
		List<RecordApiType> wsRecords = structure.getRecordApi();

		// Unlike setRecord, temporary IDs are not reset: each record is sent with its current ID,
		// which later serves as the key in the ID mapping returned by the service. Unchanged
		// records are not skipped either; with changesOnly only their changed attributes are
		// included.
		for( FileroRecord record : records )
		{
			wsRecords.add( recordToWsRecord( record, changesOnly ) );
		}

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.SetRecordApiStructure, records.size() + " records" );

			SetRecordApiStructureResponse resp = null;
			try
			{
				resp = this.stub.getApi().setRecordApiStructure( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetRecordApiStructure );
			}

			StatusType status = resp.getSetRecordApiStructureResult();
			checkStatus( status, WebServiceOperation.SetRecordApiStructure );

			// Cache invalidation for existing records runs before new records receive their stored
			// IDs, while isNew still reflects the state before the call.
			for( FileroRecord record : records )
			{
				if( record.isNew() )
				{
					continue;
				}

				getDataSource().recordCacheInvalidate( record.getId() );
			}

			// The status message maps each sent ID to the stored one; for example
			// "-1->501;-2->502" gives the two new records IDs 501 and 502. Existing records are
			// not touched by this step.
			Map<Long, Long> newIdMapping = getRecordStructureIdMapping( status );
			for( FileroRecord record : records )
			{
				if( record.isNew() )
				{
					((JaxWsFileroRecord) record).setId( newIdMapping.get( record.getId() ) );
					((JaxWsFileroRecord) record).setChanged( false );
				}
			}

			// The status ID is returned as is; its meaning is defined by the service.
			return status.getId();
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetRecordApiStructure, ex );
		}
	}

	private static RecordApiType recordToWsRecord( FileroRecord record, boolean changesOnly )
	{
		// Identity fields are copied from the record's underlying service object into a new one;
		// the original stays as it is.
		RecordApiType origRecordWs = ((JaxWsFileroRecord) record).getWsRecord();
		RecordApiType recordWs = new RecordApiType();
		recordWs.setId( origRecordWs.getId() );
		recordWs.setClassname( origRecordWs.getClassname() );
		recordWs.setParentId( origRecordWs.getParentId() );
		recordWs.setArchiveNodeId( origRecordWs.getArchiveNodeId() );
		recordWs.setArchiveNodePath( origRecordWs.getArchiveNodePath() );

		ArrayOfAttributeApiType wsAttributes = new ArrayOfAttributeApiType();
		recordWs.setAttributes( wsAttributes );

		// With changesOnly only attributes flagged as changed are included; otherwise every
		// attribute is sent. Values are copied as the strings already held by each attribute's
		// service object, so no formatting happens here.
		for( FileroRecord.Attribute attr : record.getAttributes() )
		{
			if( changesOnly && !attr.isChanged() )
			{
				continue;
			}

			AttributeApiType origAttributeWs = ((JaxWsFileroRecord.JaxWsAttribute) attr).getWsAttribute();
			AttributeApiType wsAttr = new AttributeApiType();
			wsAttributes.getAttributeApi().add( wsAttr );
			wsAttr.setName( origAttributeWs.getName() );

			wsAttr.setValue( origAttributeWs.getValue() );
		}
		return recordWs;
	}

	/**
	 * Stores a plain FileroRecordData rather than a JaxWsFileroRecord, so no record type check
	 * applies; the request body comes from recordDataToWsRecord.
	 */
	public long setRecordData( FileroRecordData recordData )
	{
		ArgChecks.notNull( recordData, "recordData" );

		SetRecordApi req = new SetRecordApi();
		req.setTicket( this.ticket.getBytes() );

		RecordApiType recordWs = recordDataToWsRecord( recordData );

		// For a new record the ID is forced to 0 after recordDataToWsRecord copied the caller's
		// ID, so the service receives 0 for it.
		if( recordData.isNew() )
		{
			recordWs.setId( 0 );
		}

		req.setRec( recordWs );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.SetRecordApi, recordData.getFileroClassName() + ":" + recordData.getId() );

			SetRecordApiResponse resp = null;
			try
			{
				resp = this.stub.getApi().setRecordApi( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetRecordApi );
			}

			StatusType status = resp.getSetRecordApiResult();
			checkStatus( status, WebServiceOperation.SetRecordApi );

			long id = status.getId();

			// The stored ID is written back into recordData, and the cache is invalidated by that
			// ID, which covers new and existing records with one call.
			recordData.setId( id );

			getDataSource().recordCacheInvalidate( id );

			return id;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetRecordApi, ex );
		}
	}

	public long setRecordDatas( Collection<FileroRecordData> recordDatas ) throws FileroException
	{
		ArgChecks.notEmpty( recordDatas, "recordDatas" );
		ArgChecks.noNulls( recordDatas, "recordDatas" );

		checkTicket();

		SetRecordApiStructure req = new SetRecordApiStructure();
		req.setTicket( this.ticket.getBytes() );

		ArrayOfRecordApiType structure = new ArrayOfRecordApiType();
		req.setStructure( structure );

		// Each entry is converted by recordDataToWsRecord; new entries keep the ID the caller set,
		// which is the key in the returned ID mapping, so new entries in one batch need distinct
		// IDs.
		for( FileroRecordData recordData : recordDatas )
		{
			structure.getRecordApi().add( recordDataToWsRecord( recordData ) );
		}

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.SetRecordApiStructure );

			SetRecordApiStructureResponse resp = null;
			try
			{
				resp = this.stub.getApi().setRecordApiStructure( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetRecordApiStructure );
			}

			StatusType status = resp.getSetRecordApiStructureResult();
			checkStatus( status, WebServiceOperation.SetRecordApiStructure );

			for( FileroRecordData recordData : recordDatas )
			{
				if( recordData.isNew() )
				{
					continue;
				}

				getDataSource().recordCacheInvalidate( recordData.getId() );
			}

			// Only new entries receive IDs from the mapping; existing ones keep theirs.
			Map<Long, Long> newIdMapping = getRecordStructureIdMapping( status );
			for( FileroRecordData recordData : recordDatas )
			{
				if( recordData.isNew() )
				{
					recordData.setId( newIdMapping.get( recordData.getId() ) );
				}
			}

			return status.getId();
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetRecordApiStructure, ex );
		}
	}

	private static RecordApiType recordDataToWsRecord( FileroRecordData recordData )
	{
		RecordApiType recordWs = new RecordApiType();
		recordWs.setId( recordData.getId() );
		recordWs.setClassname( recordData.getFileroClassName() );

		// A new record without parent ID, archive node ID and archive node path is rejected before
		// any request is built. FileroException is thrown from a method with no throws clause, so
		// it is an unchecked exception type.
		if( recordData.isNew() && recordData.getParentId() == null && recordData.getArchiveNodeId() == null && recordData.getArchiveNodePath() == null )
		{
			String msg = "For new records, a parent ID or an archive node (or both) must be specified.";
			throw new FileroException( msg );
		}

		if( recordData.getParentId() != null )
		{
			recordWs.setParentId( recordData.getParentId() );
		}

		// An archive node ID takes precedence; the path is only sent when no ID is given.
		if( recordData.getArchiveNodeId() != null )
		{
			recordWs.setArchiveNodeId( recordData.getArchiveNodeId() );
		}
		else
		{
			// set archive node path (if present; otherwise null)
			recordWs.setArchiveNodePath( recordData.getArchiveNodePath() );
		}

		ArrayOfAttributeApiType wsAttributes = new ArrayOfAttributeApiType();

		// Attributes typed as ID generator or stream are never sent; stream content is written
		// through setBinaryStream and setTextStream.
		for( String attrName : recordData.getAttributeNames() )
		{
			FileroDataType<?> dataType = recordData.getType( attrName );

			// exclude ID attribute
			if( FileroDataType.ID_GENERATOR.equals( dataType ) )
			{
				continue;
			}

			// exclude stream types
			if( FileroDataType.STREAM.equals( dataType ) )
			{
				continue;
			}

			AttributeApiType wsAttr = new AttributeApiType();
			wsAttr.setName( attrName );

			Object value = recordData.getValue( attrName );
			String valueString;
			// Null values are sent as null strings. With a known data type the value is formatted
			// for that type; when getType returns null, formatValueGuessed is used, as in
			// exactSearch.
			if( value == null )
			{
				valueString = null;
			}
			else if( dataType != null )
			{
				valueString = DataTypeConversion.formatValue( value, dataType );
			}
			else
			{
				valueString = DataTypeConversion.formatValueGuessed( value );
			}

			wsAttr.setValue( valueString );
			wsAttributes.getAttributeApi().add( wsAttr );
		}

		recordWs.setAttributes( wsAttributes );

		return recordWs;
	}

	/**
	 * @return Map of old IDs to new IDs.
	 */
	private static Map<Long, Long> getRecordStructureIdMapping( StatusType status )
	{
		// Parses a status message of old->new pairs joined by ';': "-1->501;7->7" gives {-1=501,
		// 7=7}. Each token must contain "->", otherwise reading index 1 throws
		// ArrayIndexOutOfBoundsException, and both sides must parse as long. Splitting with limit
		// 2 keeps any further "->" in the new ID text, where Long.parseLong rejects it.
		Map<Long, Long> newIdMapping = new HashMap<>();
		for( String recIdToken : status.getMsg().split( ";" ) )
		{
			String[] idMappingTokens = recIdToken.split( "->", 2 );
			String oldIdString = idMappingTokens[0];
			String newIdString = idMappingTokens[1];

			newIdMapping.put( Long.parseLong( oldIdString ), Long.parseLong( newIdString ) );
		}

		return newIdMapping;
	}

	public void refreshRecord( FileroRecord record )
	{
		ArgChecks.notNull( record, "record" );
		// A new record has nothing stored on the server yet, so it is left unchanged.
		if( record.isNew() )
		{
			return;
		}
		// TODO: check type and record ID
		JaxWsFileroRecord updatedRecord = (JaxWsFileroRecord) getRecord( record.getId() );
		// getRecord consults the record cache first, so the refreshed data may come from the cache
		// rather than the service.
		if( updatedRecord == null )
		{
			// skip records that cannot be refreshed
			return;
		}
		((JaxWsFileroRecord) record).updateWith( updatedRecord.getWsRecord() );
	}

	public void refreshRecords( Collection<FileroRecord> records ) throws FileroException
	{
		ArgChecks.notNull( records, "records" );
		// Null and new records are left out of the request, and an empty ID list ends the call
		// without a service round trip.
		List<Long> ids = records.stream().filter( r -> r != null && !r.isNew() ).map( r -> r == null ? null : r.getId() ).collect( Collectors.toList() );
		if( ids.isEmpty() )
		{
			return;
		}
		// getRecords returns one entry per requested ID; nulls for missing records are dropped and
		// the rest keyed by ID. If records holds two records with the same ID, getRecords returns
		// that record twice and Collectors.toMap throws IllegalStateException for the duplicate
		// key.
		Map<Long, FileroRecord> updatedRecords = getRecords( ids ).stream().filter( Objects::nonNull ).collect( Collectors.toMap( r -> r.getId(), r -> r ) );
		for( FileroRecord record : records )
		{
			if( record == null || record.isNew() )
			{
				continue;
			}

			// Records are matched by ID, so every input record is refreshed from the one batch
			// call.
			FileroRecord updatedRecord = updatedRecords.get( record.getId() );
			if( updatedRecord == null )
			{
				// skip records that cannot be refreshed
				continue;
			}
			((JaxWsFileroRecord) record).updateWith( ((JaxWsFileroRecord) updatedRecord).getWsRecord() );
		}
	}

	public void moveRecord( long id, Long newParentId, String newArchiveNodePath ) throws FileroException
	{
		checkTicket();

		FileroRecord record = null;
		FileroRecord parentRecord = null;
		// A null newParentId keeps the record under its current parent, read from the record
		// itself.
		if( newParentId == null )
		{
			record = getRecord( id );
			newParentId = record.getParentId();
		}

		// if the name is identical to the FILERO class name, we just try to set it
		boolean checkArchiveNodePath = false;
		// With no target path, the record's node name relative to its current parent is reused:
		// for a record at "A.B.Order" under a parent at "A.B", the substring after the parent path
		// and its dot separator is "Order". parentRecord here is the current parent, which may
		// differ from newParentId.
		if( newArchiveNodePath == null )
		{
			if( record == null )
			{
				record = getRecord( id );
			}

			if( parentRecord == null )
			{
				parentRecord = getRecord( record.getParentId() );
			}

			newArchiveNodePath = record.getArchiveNodePath().substring( parentRecord.getArchiveNodePath().length() + 1 );

			// if the name is not identical to the class, we should check the existence of the VPath!
			if( !newArchiveNodePath.equals( record.getFileroClassName() ) )
			{
				checkArchiveNodePath = true;
			}
		}

		// Paths beginning with "." and strings that parse as a long are sent unchanged; a numeric
		// string is the same form getArchiveNodePath sends to the service for a node ID.
		if( !newArchiveNodePath.startsWith( "." ) )
		{
			try
			{
				Long.parseLong( newArchiveNodePath );
			}
			catch( NumberFormatException ex )
			{
				// not a number - we add the parent record path

				String relativePath = newArchiveNodePath;
				FileroRecord newParentRecord;

				// The current parent record is reused when it is also the target, saving a fetch;
				// the Long is unboxed for the comparison, so equal values match.
				if( parentRecord != null && newParentId == parentRecord.getId() )
				{
					newParentRecord = parentRecord;
				}
				else
				{
					newParentRecord = getRecord( newParentId );
				}

				// A plain name becomes a path below the new parent: with the new parent at "X.Y"
				// and the name "Order", the target is "X.Y.Order".
				newArchiveNodePath = newParentRecord.getArchiveNodePath() + "." + relativePath;
				// The existence check only runs when the name was derived and differs from the
				// class name; getArchiveNodeId reports a missing node as FileroNotFoundException,
				// and the target then becomes "0".
				if( checkArchiveNodePath )
				{
					try
					{
						getArchiveNodeId( newArchiveNodePath );
					}
					catch( FileroNotFoundException ex2 )
					{
						// archive node does not exist
						newArchiveNodePath = Long.toString( 0 );
					}
				}
			}
		}

		MoveRecord req = new MoveRecord();
		req.setTicket( this.ticket.getBytes() );
		req.setRecordId( id );
		req.setNewParentId( newParentId );
		req.setNewArchiveNode( newArchiveNodePath );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.MoveRecord, id );

			MoveRecordResponse resp = null;
			try
			{
				resp = this.stub.getApi().moveRecord( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.MoveRecord );
			}

			StatusType status = resp.getMoveRecordResult();
			checkStatus( status, WebServiceOperation.MoveRecord );
			// Only the moved record's cache entry is invalidated, after the status was accepted;
			// entries for the old and new parent are left as they are.
			getDataSource().recordCacheInvalidate( id );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.MoveRecord, ex );
		}
	}

	public void deleteRecord( long id ) throws FileroException
	{
		ArgChecks.notNull( id, "id" );

		checkTicket();

		DeleteRecord req = new DeleteRecord();
		req.setTicket( this.ticket.getBytes() );
		req.setId( id );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.DeleteRecord, id );

			DeleteRecordResponse resp = null;
			try
			{
				resp = this.stub.getApi().deleteRecord( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.DeleteRecord );
			}

			StatusType status = resp.getDeleteRecordResult();
			checkStatus( status, WebServiceOperation.DeleteRecord );
			// The cache entry is removed only after a successful status, so a failed delete leaves
			// the cached record in place.
			getDataSource().recordCacheInvalidate( id );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.DeleteRecord, ex );
		}
	}

	public Long getArchiveNodeId( String archiveNodePath ) throws FileroException
	{
		ArgChecks.notNull( archiveNodePath, "archiveNodePath" );

		checkTicket();

		// Path-to-ID and ID-to-path lookups use two caches on the data source; both are filled
		// together below, so either direction can then be answered without the service.
		Long archiveNodeId = getDataSource().getArchiveNodeIdCache().getIfPresent( archiveNodePath );

		if( archiveNodeId != null )
		{
			return archiveNodeId;
		}

		GetArchiveNodeIdPath req = new GetArchiveNodeIdPath();
		req.setTicket( this.ticket.getBytes() );
		req.setArchiveNode( archiveNodePath );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetArchiveNodeIdPath, archiveNodePath );

			GetArchiveNodeIdPathResponse resp = null;
			try
			{
				resp = this.stub.getApi().getArchiveNodeIdPath( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetArchiveNodeIdPath );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.GetArchiveNodeIdPath );

			String result = resp.getGetArchiveNodeIdPathResult();
			// The service answers with text; a non-numeric answer throws NumberFormatException,
			// and a null answer returns null without being cached, so the next lookup asks again.
			archiveNodeId = result != null ? Long.parseLong( result ) : null;
			if( archiveNodeId != null )
			{
				getDataSource().getArchiveNodeIdCache().put( archiveNodePath, archiveNodeId );
				getDataSource().getArchiveNodePathCache().put( archiveNodeId, archiveNodePath );
			}

			return archiveNodeId;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetArchiveNodeIdPath, ex );
		}
	}

	public String getArchiveNodePath( long archiveNodeId ) throws FileroException
	{
		checkTicket();

		String archiveNodePath = getDataSource().getArchiveNodePathCache().getIfPresent( archiveNodeId );

		if( archiveNodePath != null )
		{
			return archiveNodePath;
		}

		GetArchiveNodeIdPath req = new GetArchiveNodeIdPath();
		req.setTicket( this.ticket.getBytes() );
		// The same service operation resolves an ID passed as decimal text, e.g. 42 becomes "42",
		// and returns the path.
		req.setArchiveNode( Long.toString( archiveNodeId ) );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetArchiveNodeIdPath, archiveNodeId );

			GetArchiveNodeIdPathResponse resp = null;
			try
			{
				resp = this.stub.getApi().getArchiveNodeIdPath( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetArchiveNodeIdPath );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.GetArchiveNodeIdPath );

			archiveNodePath = resp.getGetArchiveNodeIdPathResult();

			// A null path is returned but not cached.
			if( archiveNodePath != null )
			{
				getDataSource().getArchiveNodeIdCache().put( archiveNodePath, archiveNodeId );
				getDataSource().getArchiveNodePathCache().put( archiveNodeId, archiveNodePath );
			}

			return archiveNodePath;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetArchiveNodeIdPath, ex );
		}
	}

	public FileroBinaryStream openBinaryStream( long recordId, String attributeName ) throws FileroException
	{
		ArgChecks.notNull( attributeName, "attributeName" );

		checkTicket();

		OpenStream req = new OpenStream();
		req.setTicket( this.ticket.getBytes() );
		req.setId( recordId );
		req.setAttributeName( attributeName );

		try
		{
			DataHandler dataHandler = null;

			beforeWebServiceCall( req, WebServiceOperation.OpenStream );

			OpenStreamResponse resp = null;
			try
			{
				// The content handler is taken out of the response and replaced with the
				// placeholder before the after hook runs, so the hook sees "OMITTED" instead of
				// the stream, while the content stays available for the returned stream object.
				resp = this.stub.getApi().openStream( req );
				if( resp.getOpenStreamResult() != null && resp.getOpenStreamResult().getValue() != null )
				{
					dataHandler = resp.getOpenStreamResult().getValue();
					resp.getOpenStreamResult().setValue( new DataHandler( new ByteArrayDataSource( OMITTED_BYTES ) ) );
				}
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.OpenStream );
			}

			StatusType status = resp.getStatus();
			// This test comes before checkStatus, so a response without content returns null
			// whatever its status code; OBJECT_IS_NULL also gives null.
			if( status.getCode() == FileroStatusCodes.OBJECT_IS_NULL || dataHandler == null )
			{
				return null;
			}

			checkStatus( status, WebServiceOperation.OpenStream );

			StreamType streamWs = resp.getOpenStreamResult();
			String fileName = streamWs.getFileName();
			String mimeType = streamWs.getMimeType();

			// The returned object wraps the handler taken out above; its content is not read here.
			return new DataHandlerFileroBinaryStream( recordId, attributeName, fileName, mimeType, dataHandler );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.OpenStream, ex );
		}
	}

	public void setBinaryStream( long recordId, String attributeName, String fileName, InputStream fileContent ) throws FileroException
	{
		ArgChecks.notNull( attributeName, "attributeName" );
		// fileName is only required when content is given.
		if( fileContent != null )
		{
			ArgChecks.notNull( fileName, "fileName" );
		}

		checkTicket();

		SetStream req = new SetStream();
		req.setTicket( this.ticket.getBytes() );
		req.setId( recordId );
		req.setAttributeName( attributeName );
		req.setFileName( fileName );

		try
		{
			// The before hook runs while the request holds the placeholder, then the real content
			// is put in its place for the stub call, so the hook never sees the caller's stream.
			req.setStream( new DataHandler( new ByteArrayDataSource( OMITTED_BYTES ) ) );
			beforeWebServiceCall( req, WebServiceOperation.SetStream, fileName );
			req.setStream( new DataHandler( new InputStreamDataSource( fileContent ) ) );

			SetStreamResponse resp = null;
			try
			{
				resp = this.stub.getApi().setStream( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetStream );
			}

			StatusType status = resp.getSetStreamResult();
			checkStatus( status, WebServiceOperation.SetStream );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetStream, ex );
		}
	}

	public FileroTextStream openTextStream( long recordId, String attributeName ) throws FileroException
	{
		ArgChecks.notNull( attributeName, "attributeName" );

		checkTicket();

		OpenTextStream req = new OpenTextStream();
		req.setTicket( this.ticket.getBytes() );
		req.setId( recordId );
		req.setAttributeName( attributeName );

		try
		{
			String data = null;

			beforeWebServiceCall( req, WebServiceOperation.OpenTextStream );

			OpenTextStreamResponse resp = null;
			try
			{
				// As with binary streams, the text is kept in data and replaced by the placeholder
				// text before the after hook runs.
				resp = this.stub.getApi().openTextStream( req );
				if( resp.getOpenTextStreamResult() != null )
				{
					data = resp.getOpenTextStreamResult().getValue();
					resp.getOpenTextStreamResult().setValue( OMITTED_TEXT );
				}
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.OpenTextStream );
			}

			// Unlike openBinaryStream, the status is checked before the emptiness test, so an
			// error status throws even when no text came back.
			checkStatus( resp.getStatus(), WebServiceOperation.OpenTextStream );

			String fileName = resp.getOpenTextStreamResult().getFileName();
			// A stream with neither file name nor text counts as absent and yields null; a file
			// name with empty text still returns a stream object.
			if( (fileName == null || fileName.isEmpty()) && (data == null || data.isEmpty()) )
			{
				return null;
			}

			return new InMemoryFileroTextStream( recordId, attributeName, fileName, data );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.OpenTextStream, ex );
		}
	}

	public void setTextStream( long recordId, String attributeName, String fileName, Reader data ) throws FileroException
	{
		ArgChecks.notNull( attributeName, "attributeName" );
		// As with setBinaryStream, fileName is only required when data is given.
		if( data != null )
		{
			ArgChecks.notNull( fileName, "fileName" );
		}

		checkTicket();

		String dataString;
		// The whole Reader is read into memory before the request is built, in chunks of
		// STREAM_BUFFER_SIZE characters; read returns -1 at the end, so a read of 0 characters
		// just loops again. The Reader is not closed here, and a read failure becomes
		// FileroException before any service call.
		if( data != null )
		{
			try
			{
				StringBuilder out = new StringBuilder( 16384 );
				char[] buffer = new char[STREAM_BUFFER_SIZE];
				int charsRead;
				while( (charsRead = data.read( buffer )) > -1 )
				{
					out.append( buffer, 0, charsRead );
				}
				dataString = out.toString();
			}
			catch( IOException ex )
			{
				throw new FileroException( "The data input stream could not be read.", ex );
			}
		}
		else
		{
			dataString = null;
		}

		SetTextStream req = new SetTextStream();
		req.setTicket( this.ticket.getBytes() );
		req.setId( recordId );
		req.setAttributeName( attributeName );
		req.setFileName( fileName );

		try
		{
			// The placeholder is in the request while the before hook runs; the read text replaces
			// it right before the stub call.
			req.setStream( OMITTED_TEXT );
			beforeWebServiceCall( req, WebServiceOperation.SetTextStream );
			req.setStream( dataString );

			SetTextStreamResponse resp = null;
			try
			{
				resp = this.stub.getApi().setTextStream( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetTextStream );
			}

			checkStatus( resp.getSetTextStreamResult(), WebServiceOperation.SetTextStream );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetTextStream, ex );
		}
	}

	public FileroStreamMetadata getStreamMetadata( long recordId, String attributeName ) throws FileroException
	{
		ArgChecks.notNull( attributeName, "attributeName" );

		checkTicket();

		GetStreamMetaData req = new GetStreamMetaData();
		req.setTicket( this.ticket.getBytes() );
		req.setId( recordId );
		req.setAttributeName( attributeName );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetStreamMetadata );

			GetStreamMetaDataResponse resp = null;
			try
			{
				resp = this.stub.getApi().getStreamMetaData( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetStreamMetadata );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.GetStreamMetadata );
			StreamMetaDataType metaData = resp.getGetStreamMetaDataResult();

			// A size of null or 0 together with a missing MD5 hash counts as no stream and yields
			// null: size 0 with hash null gives null, while size 0 with a hash still gives
			// metadata.
			if( (metaData.getFileSize() == null || metaData.getFileSize() == 0) && metaData.getMd5Hash() == null )
			{
				return null;
			}

			String fileName = metaData.getFileName();
			Long fileSize = metaData.getFileSize();
			String mimeType = metaData.getMimeType();
			String md5Type = metaData.getMd5Hash();

			return new FileroStreamMetadata( recordId, attributeName, fileName, fileSize, mimeType, md5Type );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetStreamMetadata, ex );
		}
	}

	public byte[] getBinaryStreamPreview( long recordId, String attributeName ) throws FileroException
	{
		// Passing null for both bounds leaves them unset in the request.
		return getBinaryStreamPreview( recordId, attributeName, null, null );
	}

	public byte[] getBinaryStreamPreview( long recordId, String attributeName, Integer maxWidth, Integer maxHeight ) throws FileroException
	{
		ArgChecks.notNull( attributeName, "attributeName" );

		checkTicket();

		GetThumbnail req = new GetThumbnail();
		req.setTicket( this.ticket.getBytes() );
		req.setId( recordId );
		req.setAttributeName( attributeName );

		// Each bound is only set when given, so either may be used alone.
		if( maxWidth != null )
		{
			req.setMaxWidth( maxWidth );
		}

		if( maxHeight != null )
		{
			req.setMaxHeigth( maxHeight );
		}

		try
		{
			DataHandler dataHandler = null;

			beforeWebServiceCall( req, WebServiceOperation.GetThumbnail );

			GetThumbnailResponse resp = null;
			try
			{
				resp = this.stub.getApi().getThumbnail( req );
				if( resp.getGetThumbnailResult() != null && resp.getGetThumbnailResult().getValue() != null )
				{
					dataHandler = resp.getGetThumbnailResult().getValue();
					resp.getGetThumbnailResult().setValue( new DataHandler( new ByteArrayDataSource( OMITTED_BYTES ) ) );
				}
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetThumbnail );
			}

			StatusType status = resp.getStatus();
			// As in openBinaryStream, a missing preview returns null before the status is checked.
			if( status.getCode() == FileroStatusCodes.OBJECT_IS_NULL || dataHandler == null )
			{
				return null;
			}

			checkStatus( status, WebServiceOperation.GetThumbnail );

			// Unlike openBinaryStream, the preview is read fully into a byte array here; an I/O
			// failure while reading becomes FileroException.
			try
			{
				ByteArrayOutputStream temp = new ByteArrayOutputStream();
				dataHandler.writeTo( temp );
				return temp.toByteArray();
			}
			catch( IOException ex )
			{
				throw new FileroException( "Failed to retrieve binary stream preview data.", ex );
			}
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetThumbnail, ex );
		}
	}

	public long addDocument( long parentRecordId, String fileName, InputStream fileContent, String creator, String owner ) throws FileroException
	{
		ArgChecks.notNull( parentRecordId, "parentRecordId" );
		ArgChecks.notNull( fileName, "fileName" );
		ArgChecks.notNull( fileContent, "fileContent" );

		checkTicket();

		AddDocument req = new AddDocument();
		req.setTicket( this.ticket.getBytes() );
		req.setParentId( parentRecordId );

		DocumentPropertiesType docProperties = new DocumentPropertiesType();
		req.setDocumentProperties( docProperties );
		docProperties.setName( fileName );
		try
		{
			// The creation time is the current time in the default time zone, converted to an XML
			// calendar; a DatatypeConfigurationException from the factory is wrapped into
			// RuntimeException.
			docProperties.setCreationTS( DatatypeFactory.newInstance().newXMLGregorianCalendar( new GregorianCalendar() ) );
		}
		catch( DatatypeConfigurationException ex )
		{
			throw new RuntimeException( ex );
		}
		docProperties.setCreator( creator );
		docProperties.setOwner( owner );

		try
		{
			// Same placeholder swap as in setBinaryStream: the hook sees the placeholder and the
			// stub call gets the caller's stream.
			req.setDoc( new DataHandler( new ByteArrayDataSource( OMITTED_BYTES ) ) );
			beforeWebServiceCall( req, WebServiceOperation.AddDocument, fileName );
			req.setDoc( new DataHandler( new InputStreamDataSource( fileContent ) ) );

			AddDocumentResponse resp = null;
			try
			{
				resp = this.stub.getApi().addDocument( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.AddDocument );
			}

			StatusType status = resp.getAddDocumentResult();
			checkStatus( status, WebServiceOperation.AddDocument );

			// The ID carried by the status is returned to the caller.
			return status.getId();
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.AddDocument, ex );
		}
	}

	@Override
	public FileroClass getFileroClass( String className ) throws FileroException
	{
		ArgChecks.notNull( className, "className" );

		checkTicket();

		// The class cache loads a missing entry through loadClass with this connection's ticket
		// and keeps it on the data source, so later requests for the same name are answered from
		// the cache while it holds the entry.
		try
		{
			// try to get class definition from cache
			// if failed (i.e., not in cache), create new; if successful, put in cache
			return getDataSource().getClassCache().get( className, new Callable<FileroClass>()
			{
				@Override
				public FileroClass call() throws Exception
				{
					return loadClass( className );
				}
			} );
		}
		catch( ExecutionException ex )
		{
			// A checked exception from the loader arrives wrapped in ExecutionException and is
			// rewrapped with its cause; unchecked ones, including FileroException thrown by
			// loadClass, arrive as UncheckedExecutionException and are rethrown unwrapped below.
			throw new FileroException( "Failed to get FILERO class.", ex.getCause() );
		}
		catch( UncheckedExecutionException ex )
		{
			// necessary because Guava cache does not just pass the runtime exception
			throw (RuntimeException) ex.getCause();
		}
	}

	public FileroCatalog getCatalog() throws FileroException
	{
		checkTicket();

		// The whole catalog is cached under the single key "catalog", so one load serves later
		// calls while the entry remains cached.
		try
		{
			// try to get catalog from cache
			// if failed (i.e., not in cache), create new; if successful, put in cache
			return getDataSource().getCatalogCache().get( "catalog", new Callable<FileroCatalog>()
			{
				@Override
				public FileroCatalog call() throws Exception
				{
					return loadCatalog();
				}
			} );
		}
		catch( ExecutionException ex )
		{
			// A FileroException cause is rethrown as is; any other checked cause is wrapped.
			if( ex.getCause() instanceof FileroException )
			{
				throw (FileroException) ex.getCause();
			}
			throw new FileroException( "Failed to get FILERO class.", ex.getCause() );
		}
		catch( UncheckedExecutionException ex )
		{
			// necessary because Guava cache does not just pass the runtime exception
			throw (RuntimeException) ex.getCause();
		}
	}

	private FileroCatalog loadCatalog() throws FileroException
	{
		try
		{
			// Part 0 is requested first; its part count then drives the loop below, which asks for
			// parts 2 through partCount, so a count of 3 gives requests for parts 0, 2 and 3.
			CatalogPartType catalogWs = _getCatalogPart( 0 );

			// Map capacity is estimated as the first part's class count times the part count, e.g.
			// 40 classes and 3 parts gives 120; the same estimate sizes the archive map.
			int estimatedClassCount = catalogWs.getClasses().getClassDefinition().size() * (int) catalogWs.getPartCount();

			Map<String, FileroClass> classes = new HashMap<>( estimatedClassCount );
			Map<Long, FileroArchiveNode> archiveNodes = new HashMap<>( estimatedClassCount );

			for( ClassDefinitionType wsClassDef : catalogWs.getClasses().getClassDefinition() )
			{
				JaxWsFileroClass classDefinition = new JaxWsFileroClass( wsClassDef );
				classes.put( classDefinition.getName(), classDefinition );
				// Each class also goes into the class cache, so getFileroClass can answer later
				// requests without calling GetClassDefinition.
				getDataSource().getClassCache().put( classDefinition.getName(), classDefinition );
			}

			for( ArchiveDescType wsArchDesc : catalogWs.getArchives().getArchiveDesc() )
			{
				JaxWsFileroArchiveNode archiveNode = new JaxWsFileroArchiveNode( wsArchDesc );
				archiveNodes.put( archiveNode.getId(), archiveNode );
			}

			for( int p = 2; p <= catalogWs.getPartCount(); p++ )
			{
				catalogWs = _getCatalogPart( p );

				for( ClassDefinitionType wsClassDef : catalogWs.getClasses().getClassDefinition() )
				{
					JaxWsFileroClass classDefinition = new JaxWsFileroClass( wsClassDef );
					// A class name or archive ID that appears in several parts is overwritten by
					// the later part.
					classes.put( classDefinition.getName(), classDefinition );
					getDataSource().getClassCache().put( classDefinition.getName(), classDefinition );
				}

				for( ArchiveDescType wsArchDesc : catalogWs.getArchives().getArchiveDesc() )
				{
					JaxWsFileroArchiveNode archiveNode = new JaxWsFileroArchiveNode( wsArchDesc );
					archiveNodes.put( archiveNode.getId(), archiveNode );
				}
			}

			return new FileroCatalogImpl( classes, archiveNodes );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetCatalog, ex );
		}
	}

	private FileroClass loadClassAsPrimary( String fileroClassName )
	{
		// With a non-primary ticket, the class is loaded through another connection taken from the
		// data source; try-with-resources closes it after the lookup, even when it throws. With a
		// primary ticket this connection's own getFileroClass and the class cache are used.
		if( !this.ticket.isPrimary() )
		{
			try( FileroConnection con = getDataSource().getConnection() )
			{
				return con.getFileroClass( fileroClassName );
			}
		}

		return getFileroClass( fileroClassName );
	}

	private FileroClass loadClass( String className ) throws FileroException
	{
		// Called only as the class cache loader, after getFileroClass has checked the ticket, so
		// no ticket check is repeated here.
		GetClassDefinition req = new GetClassDefinition();
		req.setTicket( this.ticket.getBytes() );
		req.setClassName( className );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetClassDefinition, className );

			GetClassDefinitionResponse resp = null;
			try
			{
				resp = this.stub.getApi().getClassDefinition( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetClassDefinition );
			}

			checkStatus( resp.getStatus(), WebServiceOperation.GetClassDefinition );

			// A failing status throws from checkStatus, and the cache passes that exception back
			// to getFileroClass.
			return new JaxWsFileroClass( resp.getGetClassDefinitionResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetClassDefinition, ex );
		}
	}

	public List<String> getUserNames() throws FileroException
	{
		checkTicket();
		GetUserNames req = new GetUserNames();
		req.setTicket( this.ticket.getBytes() );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetUserNames );
			GetUserNamesResponse resp = null;
			try
			{
				resp = this.stub.getApi().getUserNames( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetUserNames );
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetUserNames );
			List<String> userNames = new ArrayList<>( resp.getGetUserNamesResult().size() );
			for( String user : resp.getGetUserNamesResult() )
			{
				// Each entry has the form name::rest and only the part before the first "::" is
				// kept: "user1::42" gives "user1". An entry without "::" makes substring throw
				// StringIndexOutOfBoundsException.
				userNames.add( user.substring( 0, user.indexOf( "::" ) ) );
			}
			return userNames;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetUserNames, ex );
		}
	}

	public List<FileroUser> getUsers() throws FileroException
	{
		checkTicket();
		GetUsers req = new GetUsers();
		req.setTicket( this.ticket.getBytes() );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetUsers );
			GetUsersResponse resp = null;
			try
			{
				resp = this.stub.getApi().getUsers( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetUsers );
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetUsers );
			List<FileroUser> users = new ArrayList<>();
			for( UserDefType userData : resp.getGetUsersResult().getUserDef() )
			{
				// Listing every user always asks the service, but each result is offered to the
				// user cache so later getUser calls may be answered from it.
				getDataSource().userCacheOffer( userData );
				users.add( new JaxWsFileroUser( userData ) );
			}
			return users;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetUsers, ex );
		}
	}

	public FileroUser getUser( String userName ) throws FileroException
	{
		checkTicket();
		// A cache hit returns a new wrapper around the cached definition without contacting the
		// service.
		UserDefType userData = getDataSource().userCacheGet( userName );
		if( userData != null )
		{
			return new JaxWsFileroUser( userData );
		}

		GetUser req = new GetUser();
		req.setTicket( this.ticket.getBytes() );
		req.setUsername( userName );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetUser, userName );
			GetUserResponse resp = null;
			try
			{
				resp = this.stub.getApi().getUser( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetUser );
			}
			// USER_NOT_FOUND yields null; checkStatus would otherwise throw a generic
			// FileroException, since this code is not among those it maps to
			// FileroNotFoundException.
			if( resp.getStatus().getCode() == FileroStatusCodes.USER_NOT_FOUND )
			{
				// user not found
				return null;
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetUser );
			getDataSource().userCacheOffer( resp.getGetUserResult() );
			return new JaxWsFileroUser( resp.getGetUserResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetUser, ex );
		}
	}

	public FileroUser getUser( long userId ) throws FileroException
	{
		checkTicket();
		// Same flow as the name lookup, keyed by the numeric user ID instead.
		UserDefType userData = getDataSource().userCacheGet( userId );
		if( userData != null )
		{
			return new JaxWsFileroUser( userData );
		}

		GetUser req = new GetUser();
		req.setTicket( this.ticket.getBytes() );
		req.setUserId( userId );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetUser, userId );
			GetUserResponse resp = null;
			try
			{
				resp = this.stub.getApi().getUser( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetUser );
			}
			if( resp.getStatus().getCode() == FileroStatusCodes.USER_NOT_FOUND )
			{
				// user not found
				return null;
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetUser );
			getDataSource().userCacheOffer( resp.getGetUserResult() );
			return new JaxWsFileroUser( resp.getGetUserResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetUser, ex );
		}
	}

	public FileroUser newUser( String username ) throws FileroException
	{
		checkTicket();
		try
		{
			NewUser req = new NewUser();
			req.setTicket( this.ticket.getBytes() );
			req.setUsername( username );
			req.setPassword( "test" );
			// The service builds the user without saving it; the returned object is stored later
			// by passing it to setUser.
			req.setSaveToDB( false );

			beforeWebServiceCall( req, WebServiceOperation.NewUser, username );
			NewUserResponse resp = null;
			try
			{
				resp = this.stub.getApi().newUser( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.NewUser );
			}
			checkStatus( resp.getStatus(), WebServiceOperation.NewUser );
			return new JaxWsFileroUser( resp.getNewUserResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.NewUser, ex );
		}
	}

	public long setUser( FileroUser user ) throws FileroException
	{
		checkTicket();
		SetUser req = new SetUser();
		req.setTicket( this.ticket.getBytes() );
		// The cast requires a user of this connection type, such as one from newUser or getUser.
		req.setUserDef( ((JaxWsFileroUser) user).getWsUserDef() );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.SetUser, user.getUserName() );
			SetUserResponse resp = null;
			try
			{
				resp = this.stub.getApi().setUser( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetUser );
			}
			checkStatus( resp.getSetUserResult(), WebServiceOperation.SetUser );

			// The service ID is written back, which gives a new user its stored ID, and the cache
			// is invalidated under both ID and name so neither lookup returns the old definition.
			long id = resp.getSetUserResult().getId();
			((JaxWsFileroUser) user).setId( id ); // in case it is a new user
			getDataSource().userCacheInvalidate( id, user.getUserName() );
			return id;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetUser, ex );
		}
	}

	public List<String> getUserGroupNames() throws FileroException
	{
		checkTicket();
		GetGroupNames req = new GetGroupNames();
		req.setTicket( this.ticket.getBytes() );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetGroupNames );
			GetGroupNamesResponse resp = null;
			try
			{
				resp = this.stub.getApi().getGroupNames( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetGroupNames );
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetGroupNames );
			// The service list is returned directly, without copying or parsing, unlike
			// getUserNames which cuts each entry at "::".
			return resp.getGetGroupNamesResult();
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetGroupNames, ex );
		}
	}

	public List<FileroUserGroup> getUserGroups() throws FileroException
	{
		checkTicket();
		GetGroups req = new GetGroups();
		req.setTicket( this.ticket.getBytes() );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetGroups );
			GetGroupsResponse resp = null;
			try
			{
				resp = this.stub.getApi().getGroups( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetGroups );
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetGroups );
			List<FileroUserGroup> userGroups = new ArrayList<>();
			for( GroupType groupData : resp.getGetGroupsResult().getGroup() )
			{
				// Each group is offered to the group cache, as getUsers does for users.
				getDataSource().groupCacheOffer( groupData );
				userGroups.add( new JaxWsFileroUserGroup( groupData ) );
			}
			return userGroups;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetGroups, ex );
		}
	}

	public FileroUserGroup getUserGroup( String groupName ) throws FileroException
	{
		checkTicket();
		GroupType groupDef = getDataSource().groupCacheGet( groupName );
		if( groupDef != null )
		{
			return new JaxWsFileroUserGroup( groupDef );
		}

		GetGroup req = new GetGroup();
		req.setTicket( this.ticket.getBytes() );
		req.setGroupName( groupName );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetGroup, groupName );
			GetGroupResponse resp = null;
			try
			{
				resp = this.stub.getApi().getGroup( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetGroup );
			}
			// USER_GROUP_NOT_FOUND gives null before checkStatus could throw for it.
			if( resp.getStatus().getCode() == FileroStatusCodes.USER_GROUP_NOT_FOUND )
			{
				// group not found
				return null;
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetGroup );
			getDataSource().groupCacheOffer( resp.getGetGroupResult() );
			return new JaxWsFileroUserGroup( resp.getGetGroupResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetGroup, ex );
		}
	}

	public FileroUserGroup getUserGroup( long groupId ) throws FileroException
	{
		checkTicket();
		// Same flow as the name lookup, keyed by the numeric group ID.
		GroupType groupDef = getDataSource().groupCacheGet( groupId );
		if( groupDef != null )
		{
			return new JaxWsFileroUserGroup( groupDef );
		}

		GetGroup req = new GetGroup();
		req.setTicket( this.ticket.getBytes() );
		req.setGroupId( groupId );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetGroup, groupId );
			GetGroupResponse resp = null;
			try
			{
				resp = this.stub.getApi().getGroup( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetGroup );
			}
			if( resp.getStatus().getCode() == FileroStatusCodes.USER_GROUP_NOT_FOUND )
			{
				// group not found
				return null;
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetGroup );
			getDataSource().groupCacheOffer( resp.getGetGroupResult() );
			return new JaxWsFileroUserGroup( resp.getGetGroupResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetGroup, ex );
		}
	}

	public FileroUserGroup newUserGroup( String groupName ) throws FileroException
	{
		checkTicket();
		try
		{
			NewGroup req = new NewGroup();
			req.setTicket( this.ticket.getBytes() );
			req.setGroupName( groupName );
			// As with newUser, the group is not saved yet; passing it to setUserGroup stores it.
			req.setSaveToDB( false );

			beforeWebServiceCall( req, WebServiceOperation.NewGroup, groupName );
			NewGroupResponse resp = null;
			try
			{
				resp = this.stub.getApi().newGroup( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.NewGroup );
			}
			checkStatus( resp.getStatus(), WebServiceOperation.NewGroup );
			return new JaxWsFileroUserGroup( resp.getNewGroupResult() );
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.NewGroup, ex );
		}
	}

	public long setUserGroup( FileroUserGroup group ) throws FileroException
	{
		checkTicket();

		SetGroup req = new SetGroup();
		req.setTicket( this.ticket.getBytes() );
		req.setGroup( ((JaxWsFileroUserGroup) group).getWsGroup() );

		try
		{
			beforeWebServiceCall( req, WebServiceOperation.SetGroup, group.getName() );
			SetGroupResponse resp = null;
			try
			{
				resp = this.stub.getApi().setGroup( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.SetGroup );
			}
			checkStatus( resp.getSetGroupResult(), WebServiceOperation.SetGroup );

			// The ID is written back and the cache invalidated under both ID and name, as in
			// setUser.
			long id = resp.getSetGroupResult().getId();

			((JaxWsFileroUserGroup) group).setId( id ); // in case it is a new group
			getDataSource().groupCacheInvalidate( id, group.getName() );

			return id;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.SetGroup, ex );
		}
	}

	/**
	 * Gets translations for the FILERO message with the given ID from the FILERO web service. The FILERO data source's message domain (i.e., writer) has to
	 * be configured.
	 * 
	 * @param messageId
	 *            The ID of the FILERO message to obtain translations for.
	 * 
	 * @return A map with locales as keys and corresponding localized messages as values. This map is empty if no data source message domain is set.
	 */
	private Map<Locale, String> getTranslations( String messageId )
	{
		String messageDomain = getDataSource().getParsedConf().getMessageDomain();
		// Without a configured message domain no request is made and an empty map is returned.
		if( messageDomain == null || messageDomain.isEmpty() )
		{
			// message domain (i.e., writer) not set on data source; do not retrieve translations
			return Collections.emptyMap();
		}

		GetFileroTranslation req = new GetFileroTranslation();
		req.setTicket( this.ticket.getBytes() );
		req.setMessageId( messageId );
		req.setMessageDomain( getDataSource().getParsedConf().getMessageDomain() );
		try
		{
			beforeWebServiceCall( req, WebServiceOperation.GetFileroTranslation );
			GetFileroTranslationResponse resp = null;
			try
			{
				resp = this.stub.getApi().getFileroTranslation( req );
			}
			finally
			{
				afterWebServiceCall( resp, WebServiceOperation.GetFileroTranslation );
			}
			checkStatus( resp.getStatus(), WebServiceOperation.GetFileroTranslation );
			Map<Locale, String> translations = new HashMap<>();
			for( PairOfGetFileroTranslationResultKeyStringType pair : resp.getGetFileroTranslationResult().getString() )
			{
				// Each key is a language tag parsed by Locale.forLanguageTag, e.g. "de-DE" gives
				// German for Germany; if two keys parse to the same Locale, the later value wins.
				Locale locale = Locale.forLanguageTag( pair.getGetFileroTranslationResultKey() );
				translations.put( locale, pair.getValue() );
			}
			return translations;
		}
		catch( WebServiceException ex )
		{
			throw getDataSource().handleWebServiceException( WebServiceOperation.GetFileroTranslation, ex );
		}
	}

	@Override
	public void close() throws FileroException
	{
		// A cleared stub means the connection was closed before, so a repeated close does nothing.
		if( this.stub == null )
		{
			return;
		}

		try
		{
			// The finally block clears stub and ticket even when releasing fails, so the
			// connection counts as closed either way and later calls fail in checkTicket.
			getDataSource().releaseConnection( this.stub, this.ticket );
		}
		finally
		{
			this.stub = null;
			this.ticket = null;
		}
	}

	/**
	 * Checks the given status and throws the appropriate exception if the operation has failed.
	 * 
	 * @param status
	 *            Status to check.
	 * @param operation
	 *            The web service operation this status is from.
	 * @throws FileroException
	 *             If not 'OK' status.
	 */
	private void checkStatus( StatusType status, WebServiceOperation operation ) throws FileroException
	{
		// Delegates with the code and message of the status, so both overloads share one mapping
		// from codes to exceptions.
		checkStatus( status.getCode(), status.getMsg(), operation );
	}

	private void checkStatus( long code, String message, WebServiceOperation operation ) throws FileroException
	{
		if( code == FileroStatusCodes.OKAY )
		{
			return;
		}

		boolean possiblyTemporary = false;
		// An invalid ticket is marked invalid on the shared Ticket object and the failure flagged
		// as possibly temporary; lock and license failures get the same flag. The flag only
		// reaches the generic FileroException built further below.
		if( code == FileroStatusCodes.INVALID_TICKET )
		{
			// the ticket has expired - mark it as invalid
			String msg = "Marking FILERO ticket as invalid (status code %s) for user '%s' at '%s'.";
			msg = String.format( msg, FileroStatusCodes.INVALID_TICKET, this.ticket.getUsername(), getDataSource().getEndpointBaseUrl() );
			getDataSource().getLogger().fine( msg );
			this.ticket.invalidate();
			possiblyTemporary = true;
		}
		else if( code == FileroStatusCodes.LOCK_ACQUISITION_FAILED )
		{
			possiblyTemporary = true;
		}
		else if( code == FileroStatusCodes.LICENSE_ERROR )
		{
			possiblyTemporary = true;
		}

		// obtain message ID and translations
		String messageId = null;
		Map<Locale, String> messages = null;
		// A message of the form "id ----- text" carries a message ID before the separator: "E17
		// ----- Save failed" gives "E17". A blank prefix leaves no ID.
		if( message != null && message.contains( " ----- " ) )
		{
			int pos = message.indexOf( " ----- " );
			messageId = message.substring( 0, pos ).trim();

			// clean up message ID
			if( messageId.isEmpty() )
			{
				messageId = null;
			}
		}
		if( messageId != null )
		{
			// Translation lookup is best effort: a RuntimeException is logged at SEVERE and
			// messages stays null, so the exception for the original status is still thrown.
			try
			{
				messages = getTranslations( messageId );
			}
			catch( RuntimeException ex )
			{
				String msg = "Failed to get translations for message ID '%s'.";
				msg = String.format( msg, messageId );
				getDataSource().getLogger().log( Level.SEVERE, msg, ex );
			}
		}

		FileroException ex;
		// The code selects the exception type; the not-found codes map to FileroNotFoundException,
		// which is why callers that want null for a missing record test RECORD_NOT_FOUND before
		// calling checkStatus.
		if( code == FileroStatusCodes.NAME_ALREADY_EXISTS || code == FileroStatusCodes.USER_NAME_ALREADY_EXISTS || code == FileroStatusCodes.GROUP_NAME_ALREADY_EXISTS )
		{
			ex = new FileroNameAlreadyExistsException( message, code );
		}
		else if( code == FileroStatusCodes.ACCESS_DENIED )
		{
			ex = new FileroAccessDeniedException( message, code );
		}
		else if( code == FileroStatusCodes.RECORD_NOT_FOUND || code == FileroStatusCodes.ENTRY_NOT_FOUND )
		{
			ex = new FileroNotFoundException( message, code );
		}
		else
		{
			ex = new FileroException( message, code, possiblyTemporary );
		}

		// set message ID and (possibly localized) messages
		if( messageId != null )
		{
			// Message ID and translations are attached only when present, so handlers can pick a
			// localized text by Locale.
			ex.setMessageId( messageId );
		}
		if( messages != null )
		{
			ex.setLocalizedMessages( messages );
		}

		throw ex;
	}

	private CatalogPartType _getCatalogPart( long partNo ) throws WebServiceException
	{
		GetCatalogPart req = new GetCatalogPart();
		req.setTicket( this.ticket.getBytes() );
		req.setPartNo( partNo );
		// Each part is requested with both classes and archive descriptions, which loadCatalog
		// reads from every part.
		req.setIncludeClasses( true );
		req.setIncludeArchives( true );

		// WebServiceException is left to loadCatalog, which translates it once for the whole
		// catalog load.
		beforeWebServiceCall( req, WebServiceOperation.GetCatalog );

		GetCatalogPartResponse resp = null;
		try
		{
			resp = this.stub.getApi().getCatalogPart( req );
		}
		finally
		{
			afterWebServiceCall( resp, WebServiceOperation.GetCatalog );
		}

		return resp.getGetCatalogPartResult();
	}

	/**
	 * Checks, if the ticket is available for this connection.
	 * 
	 * @throws IllegalStateException
	 *             If the ticket has already been invalidated (because this connection was closed).
	 */
	private void checkTicket()
	{
		// Only a closed connection is detected here; a ticket that checkStatus marked invalid is
		// not tested.
		if( this.ticket == null )
		{
			String msg = "This FILERO connection has already been closed.";
			throw new IllegalStateException( msg );
		}
	}

	/**
	 * Checks, whether the given record matches the implementation of data source and connection.
	 * 
	 * @param record
	 *            Record to check.
	 * @throws IllegalArgumentException
	 *             If the given FILERO record's implementing class does not match this data source implementation.
	 */
	private void checkRecord( FileroRecord record )
	{
		// Guards the casts to JaxWsFileroRecord in setRecord, setRecords and recordToWsRecord,
		// turning a foreign implementation into IllegalArgumentException instead of
		// ClassCastException.
		if( !(record instanceof JaxWsFileroRecord) )
		{
			String msg = "The given FILERO record's implementing class does not match the data source implementation.";
			throw new IllegalArgumentException( msg );
		}
		// TODO: compare connections as well or only data sources?
	}
}
