/*
 * Converts execution and work history log data into DOM elements in the logs namespace under the
 * logexhist prefix. The public methods accept either raw LogEntrySet rows, which are wrapped into
 * history entry objects first, or ready-made entry collections, and append one element per entry
 * to parent. Each entry or error writer first declares the logexhist prefix on nsRoot so the
 * prefixed element names resolve in the output. Work entries write every field, execution entries
 * write only non-null fields, and errors are read through the error sub-schema of the execution
 * history log.
 */
package de.bellero.adept2.xml1.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EHMarshaller {

	public static void marshalWorkHistory( LogEntrySet history , Node parent , Element nsRoot )
	throws URISyntaxException {
		// Wrapping each raw row in a WorkHistoryEntry is the step that may throw
		// URISyntaxException; the Collection overload below has no such step and declares nothing.
		for( LogEntry entry : history ) {
			marshalWorkHistoryEntry( parent , new WorkHistoryEntry( entry ) , nsRoot );
		}
	}

	public static void marshalWorkHistory( Collection<? extends WorkHistoryEntry> history , Node parent ,
			Element nsRoot ) {
		for( WorkHistoryEntry entry : history ) {
			// Entries are written in the iteration order of the collection; an empty one appends
			// nothing.
			marshalWorkHistoryEntry( parent , entry , nsRoot );
		}
	}

	public static void marshalExecutionHistory( LogEntrySet history , Node parent , Element nsRoot )
	throws URISyntaxException {
		// Same wrapping as for work history, here into ExecutionHistoryEntry; an empty set appends
		// nothing.
		for( LogEntry entry : history ) {
			marshalExecutionHistoryEntry( parent , new ExecutionHistoryEntry( entry ) , nsRoot );
		}
	}

	public static void marshalExecutionHistory( Collection<? extends ExecutionHistoryEntry> history , Node parent ,
			Element nsRoot ) {
		for( ExecutionHistoryEntry entry : history ) {
			marshalExecutionHistoryEntry( parent , entry , nsRoot );
		}
	}

	/**
	 * Appends one entry element holding the work item's fields in a fixed order; only the
	 * executionManager element is optional and is written when URIs are present.
	 */
	private static void marshalWorkHistoryEntry( Node parent , WorkHistoryEntry entry , Element nsRoot ) {

		Document doc = parent.getOwnerDocument();

		// Setting the declaration again for every entry replaces the same attribute, so nsRoot
		// ends up with a single logexhist declaration.
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/" ,
				"xmlns:" + "logexhist" ,
				"http://bellero.de/adept2/xml1/core/logmanager/logs" );

		Node entryNode =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "entry" );
		// The entry element is attached before its children are filled in; the order of the
		// appends below fixes the order of the child elements.
		parent.appendChild( entryNode );

		Node child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "completionTime" );
		// The stored times are passed to new Date, which reads them as milliseconds since the
		// epoch.
		BasicMarshaller.marshalDate( new Date( entry.getCompletionTime() ) , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "instanceLogID" );
		BasicMarshaller.marshalUUID( entry.getInstanceLogID() , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" , "logexhist" + ":"
						+ "nodeID" );
		BasicMarshaller.marshalInteger( entry.getNodeID() , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "iteration" );
		BasicMarshaller.marshalInteger( entry.getNodeIteration() , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "activationTime" );
		BasicMarshaller.marshalDate( new Date( entry.getActivationTime() ) , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "agentID" );
		// Agent and org position IDs are always written here as longs; the execution variant
		// writes them only when non-null.
		BasicMarshaller.marshalLong( entry.getAgentID() , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" , "logexhist"
						+ ":" + "orgPositionID" );
		BasicMarshaller.marshalLong( entry.getAgentOrgPosID() , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "nodeName" );
		child.setTextContent( entry.getNodeName() );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "instanceName" );
		child.setTextContent( entry.getInstanceName() );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "templateName" );
		child.setTextContent( entry.getTemplateName() );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "supportsViewOnly" );
		BasicMarshaller.marshalBoolean( entry.getSupportViewOnly() , child );
		entryNode.appendChild( child );

		if( null != entry.getExecutionManagerURIs() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "executionManager" );
			BasicMarshaller.marshalURIArray( entry.getExecutionManagerURIs() , child , nsRoot );
			entryNode.appendChild( child );
		}
	}


	/**
	 * Writes a logEntry element: timestamp, instanceLogID and stateChange are always written,
	 * while each other field appears only when its value is non-null, so absent data produces no
	 * element rather than an empty one.
	 */
	private static void marshalExecutionHistoryEntry( Node parent , ExecutionHistoryEntry entry , Element nsRoot ) {

		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/" ,
				"xmlns:" + "logexhist" ,
				"http://bellero.de/adept2/xml1/core/logmanager/logs" );

		Node entryNode =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "logEntry" );
		parent.appendChild( entryNode );

		Node child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "timestamp" );
		BasicMarshaller.marshalDate( new Date( entry.getTimestamp() ) , child );
		entryNode.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "instanceLogID" );
		BasicMarshaller.marshalUUID( entry.getInstanceLogID() , child );
		entryNode.appendChild( child );

		if( null != entry.getNodeID() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "nodeID" );
			BasicMarshaller.marshalInteger( entry.getNodeID() , child );
			entryNode.appendChild( child );
		}

		if( null != entry.getNodeIteration() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "iteration" );
			BasicMarshaller.marshalInteger( entry.getNodeIteration() , child );
			entryNode.appendChild( child );
		}

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "stateChange" );
		BasicMarshaller.marshalEnum( entry.getStateChange() , child );
		entryNode.appendChild( child );

		if( null != entry.getAgentID() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "agentID" );
			BasicMarshaller.marshalLong( entry.getAgentID() , child );
			entryNode.appendChild( child );
		}

		if( null != entry.getAgentOrgPosID() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" , "logexhist"
							+ ":" + "orgPositionID" );
			BasicMarshaller.marshalLong( entry.getAgentOrgPosID() , child );
			entryNode.appendChild( child );
		}

		if( null != entry.getClientDelay() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" , "logexhist"
							+ ":" + "clientDelay" );
			BasicMarshaller.marshalLong( entry.getClientDelay() , child );
			entryNode.appendChild( child );
		}

		if( null != entry.getArbitraryString() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "arbitraryString" );
			child.setTextContent( entry.getArbitraryString() );
			entryNode.appendChild( child );
		}

		if( null != entry.getNodeName() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "nodeName" );
			child.setTextContent( entry.getNodeName() );
			entryNode.appendChild( child );
		}

		if( null != entry.getInstanceName() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "instanceName" );
			child.setTextContent( entry.getInstanceName() );
			entryNode.appendChild( child );
		}

		if( null != entry.getTemplateName() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "templateName" );
			child.setTextContent( entry.getTemplateName() );
			entryNode.appendChild( child );
		}

		if( null != entry.getSupportViewOnly() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "supportsViewOnly" );
			BasicMarshaller.marshalBoolean( entry.getSupportViewOnly() , child );
			entryNode.appendChild( child );
		}

		// Read once so that the all-or-nothing check and the writes below see the same values.
		String errMsg = entry.getErrorMessage();
		String errState = entry.getErrorState();
		Long errCode = entry.getErrorCode();

		// The error element is written only when message, state and code are all present; with any
		// one missing none of the three appears, e.g. a message with a null code leaves no error
		// element at all.
		if( null != errMsg && null != errState && null != errCode ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "error" );
			entryNode.appendChild( child );
			// Until the end of this block entryNode points at the error element, so the three error
			// fields become its children rather than siblings of the other fields.
			entryNode = child;

			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "errorMessage" );
			child.setTextContent( errMsg );
			entryNode.appendChild( child );

			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "state" );
			child.setTextContent( errState );
			entryNode.appendChild( child );
			
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "errorCode" );
			BasicMarshaller.marshalLong( errCode , child );
			entryNode.appendChild( child );
			entryNode = entryNode.getParentNode();
		}

		// entryNode is reset after the error block, so the executionManager element is always a
		// child of the log entry.
		if( null != entry.getExecutionManagerURIs() ) {
			child =
					doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
							"logexhist" + ":" + "executionManager" );
			BasicMarshaller.marshalURIArray( entry.getExecutionManagerURIs() , child , nsRoot );
			entryNode.appendChild( child );
		}
	}

	/**
	 * Writes every row of the error sub-entry set of every log entry as its own entry element
	 * directly under parent; a log entry with no error rows adds nothing.
	 */
	public static void marshalErrorList( LogEntrySet errors , Node parent , Element nsRoot ) {

		// All elements are created by the document owning parent so they can be appended to it.
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/" ,
				"xmlns:" + "logexhist" ,
				"http://bellero.de/adept2/xml1/core/logmanager/logs" );

		for( LogEntry error : errors ) {
			// The cursor walks the nested rows: nextEntry moves it forward and reports whether a
			// row is left, and the cursor itself is passed to marshalError as the current row.
			LogEntrySet.Cursor cursor = error.getEntrySet( "error" ).getCursor();
			while( cursor.nextEntry() ) {
				Node child =
						doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
								"logexhist" + ":" + "entry" );
				// The wrapper is appended before marshalError fills it, so the error fields become
				// its children.
				parent.appendChild( child );
				marshalError( cursor , child , nsRoot );
			}
		}
	}

	/**
	 * Appends errorMessage, state and errorCode directly to parent without a wrapper element, so
	 * callers supply the container, as marshalErrorList does with its entry element.
	 */
	public static void marshalError( LogEntry error , Node parent , Element nsRoot ) {

		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/" ,
				"xmlns:" + "logexhist" ,
				"http://bellero.de/adept2/xml1/core/logmanager/logs" );

		// Column names come from the error sub-schema of the execution history schema, not from
		// literals, so the row is read with the names that schema defines for message, state and
		// code.
		Schema schema = ExecutionHistory.SCHEMA.getColumn( "error" ).getSubSchema();
		Column col = schema.getColumn( "message" );

		Node child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "errorMessage" );
		// getString reads by the column's name, so these reads depend on the sub-schema having
		// columns named message, state and code.
		child.setTextContent( error.getString( col.getName() ) );
		parent.appendChild( child );

		col = schema.getColumn( "state" );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "state" );
		child.setTextContent( error.getString( col.getName() ) );
		parent.appendChild( child );

		col = schema.getColumn( "code" );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/logmanager/logs" ,
						"logexhist" + ":" + "errorCode" );
		// The code column is read as a long and written like the other numeric fields.
		BasicMarshaller.marshalLong( error.getLong( col.getName() ) , child );
		parent.appendChild( child );
	}
}
