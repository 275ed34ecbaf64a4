/*
 * Writes a template archive into a DOM node as two execution manager elements: templates, holding
 * the UUID collection from the pair's first part, then instances, holding the UUID-to-UUID map
 * from its second part.
 */
package de.bellero.adept2.xml1.core.executionmanager;

import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EMMarshaller {

	public static void marshalTemplateArchive( Pair<Collection<UUID>,Map<UUID,UUID>> archive,
			Node parent ,
			Element nsRoot ) {

		// New elements must be created by the document that owns parent, because DOM rejects
		// appending nodes from another document.
		Document doc = parent.getOwnerDocument();

		Element child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/executionmanager" ,
						"templates" );
		// Each element is filled by BasicMarshaller before it is appended, and nsRoot is passed
		// through to it unchanged.
		BasicMarshaller.marshalUUIDList( archive.getFirst() ,
				child ,
				nsRoot );
		parent.appendChild( child );

		child =
				doc.createElementNS( "http://bellero.de/adept2/xml1/core/executionmanager" ,
						"instances" );
		BasicMarshaller.marshalUUIDMap( archive.getSecond() ,
				child ,
				nsRoot );
		parent.appendChild( child );
	}

}
