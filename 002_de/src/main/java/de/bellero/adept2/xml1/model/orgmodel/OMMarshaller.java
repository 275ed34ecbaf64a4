/*
 * Converts an org policy report and two exception types into DOM elements in the "om" namespace.
 * marshalOrgPolicyReport writes the overall result, then hands the entries to marshalEntryArray,
 * which fills one element per entry through marshalEntry, which passes ranges on to
 * marshalRangeArray and marshalRange. Each method creates its children through the parent's owner
 * document, so parent must already belong to a document. Each method also declares the om prefix
 * on nsRoot, so the prefix resolves wherever the subtree ends up. The two exception methods write
 * only the message text.
 */
package de.bellero.adept2.xml1.model.orgmodel;

import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OMMarshaller
{
    public static void marshalOrgPolicyReport( OrgPolicyReport report, Node parent, Element nsRoot )
    {
        Document doc = parent.getOwnerDocument();

        // setAttributeNS replaces an attribute with the same namespace and local name, so the
        // repeated declarations made by the nested calls leave a single xmlns:om on nsRoot.
        nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:om", "http://bellero.de/adept2/xml1/model/orgmodel" );

        Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:overallResult" );
        BasicMarshaller.marshalEnum( report.getOverallResult(), child );
        parent.appendChild( child );

        // A report with zero entries produces only om:overallResult, with no empty om:entries
        // element.
        if( report.getEntryCount() > 0 )
        {
            child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:entries" );
            marshalEntryArray( report.getEntries(), child, nsRoot );
            parent.appendChild( child );
        }
    }

    static void marshalEntry( OrgPolicyReport.Entry entry, Node parent, Element nsRoot )
    {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:om", "http://bellero.de/adept2/xml1/model/orgmodel" );

        Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:resultType" );
        BasicMarshaller.marshalEnum( entry.getResultType(), child );
        parent.appendChild( child );

        child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:description" );
        // If the description is null, setTextContent leaves om:description with no text, but the
        // element is still written.
        child.setTextContent( entry.getDescription() );
        parent.appendChild( child );

        OrgPolicyReport.Range[] ranges = entry.getRanges();
        // ranges must not be null, because its length is read; an empty array means the range
        // wrapper is omitted entirely.
        if( 0 < ranges.length )
        {
            // The wrapper has the same name, om:range, as each item created in marshalRangeArray,
            // so the output nests range elements inside one range element.
            child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:range" );
            marshalRangeArray( ranges, child, nsRoot );
            parent.appendChild( child );
        }
    }

    static void marshalEntryArray( de.bellero.adept2.model.orgmodel.OrgPolicyReport.Entry[] entries, Node parent, Element nsRoot )
    {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:om", "http://bellero.de/adept2/xml1/model/orgmodel" );

        // Entries become om:entry elements in array order; an empty array appends nothing to
        // parent.
        for( OrgPolicyReport.Entry entry : entries )
        {
            Node node = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:entry" );
            // The entry element is filled before it is attached, so parent only ever receives a
            // complete subtree.
            marshalEntry( entry, node, nsRoot );
            parent.appendChild( node );
        }
    }

    static void marshalRange( OrgPolicyReport.Range range, Node parent, Element nsRoot )
    {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:om", "http://bellero.de/adept2/xml1/model/orgmodel" );

        Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:beginColumn" );
        // Begin and end columns are written as two sibling integer elements inside the range
        // element, begin first.
        BasicMarshaller.marshalInteger( range.getBeginColumn(), child );
        parent.appendChild( child );

        child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:endColumn" );
        BasicMarshaller.marshalInteger( range.getEndColumn(), child );
        parent.appendChild( child );
    }

    static void marshalRangeArray( OrgPolicyReport.Range[] rangeList, Node parent, Element nsRoot )
    {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:om", "http://bellero.de/adept2/xml1/model/orgmodel" );

        // Ranges are written in array order, one om:range per element; a null array would fail
        // here.
        for( OrgPolicyReport.Range range : rangeList )
        {
            Node node = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:range" );
            marshalRange( range, node, nsRoot );
            parent.appendChild( node );
        }
    }

    public static void marshalPolicyResolutionException( PolicyResolutionException pre, Node parent, Element nsRoot )
    {
        // When the message is null, nothing is appended and nsRoot is left untouched, so parent
        // stays empty.
        if( pre.getMessage() != null )
        {
            Document doc = parent.getOwnerDocument();

            nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:om", "http://bellero.de/adept2/xml1/model/orgmodel" );

            Node message = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:message" );
            message.setTextContent( pre.getMessage() );
            parent.appendChild( message );
        }
    }

    public static void marshalOrgModelException( OrgModelException ome, Node parent, Element nsRoot )
    {
        // Same rule as for the policy resolution exception: the message is written as om:message
        // only when it is non-null.
        if( ome.getMessage() != null )
        {
            Document doc = parent.getOwnerDocument();

            nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:om", "http://bellero.de/adept2/xml1/model/orgmodel" );

            Node message = doc.createElementNS( "http://bellero.de/adept2/xml1/model/orgmodel", "om:message" );
            message.setTextContent( ome.getMessage() );
            parent.appendChild( message );
        }
    }
}
