/*
 * Represents one pending edit of the resource model that a transaction records and later applies
 * to the model document. Each change captures the version of its affected resource or UDT when
 * created, through the supplied getVersion function, and apply compares it with the version in the
 * document at commit time. Equal versions run the subclass's internalApply; differing ones return
 * a null node with an error message and leave the document untouched. The result pair holds the
 * affected node or null, and an error text or null; writes go through the exporter and lookups
 * through the change operations passed to apply.
 */
package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A change of the resource model that is applied to the model document when committing, provided the
 * affected resource/UDT has not changed since the change was created.
 */
abstract class ResModelChange
        implements BiFunction<Document, DefaultResModelChangeOperations, Pair<Node, String>> {

    /**
     * Transaction id, used in error messages and passed to the exporter's add and update calls.
     */
    protected final UUID transaction;
    protected final String affectedId;
    /**
     * Maps a node and an ID to the version of that item; it is applied once to the creation-time
     * node and again to the whole document at commit.
     */
    protected final BiFunction<Node, String, UUID> getVersion;
    /**
     * Null when no node was given, as for AddResource; apply then goes ahead only if getVersion
     * also yields null for the current document.
     */
    protected final UUID version;

    protected ResModelChange( UUID transaction, String affectedId, Node node,
            BiFunction<Node, String, UUID> getVersion ) {
        super();

        this.transaction = transaction;
        this.affectedId = affectedId;
        // Only getVersion is checked for null; node may be null, and transaction and affectedId
        // are stored as given.
        this.getVersion = ArgChecks.notNull( getVersion, "getVersion" );
        this.version = null != node ? getVersion.apply( node, affectedId ) : null;
    }

    public String getAffectedId() {
        return this.affectedId;
    }

    @Override
    public final Pair<Node, String> apply(
            Document doc, DefaultResModelChangeOperations rmc ) {
        // Version as it is now in the document being committed.
        UUID current = this.getVersion.apply( doc, this.affectedId );
        Pair<Node, String> ret;

        // Objects.equals treats two nulls as equal, so a change created without a node matches a
        // null current version.
        if( !Objects.equals( this.version, current ) ) {
            String err = "Cannot change '%1$s' in transaction %2$s since the resource/UDT has changed since creating the transaction: Version when creating: %3$s, version when committing (current version): %4$s. Please make sure that the change is still desired and perform it in a new transaction.";
            err = String.format( err, this.affectedId, this.transaction, this.version, current );
            // No edit is made on a mismatch; the caller gets the message in the second slot.
            ret = new Pair<>( null, err );
        }
        else {
            ret = internalApply( doc, rmc );
        }

        return ret;
    }

    /**
     * Performs the actual edit once the versions match and returns the affected node plus an error
     * or null.
     */
    protected abstract Pair<Node, String> internalApply( Document doc,
            DefaultResModelChangeOperations rmc );

    /**
     * Base for changes that carry a full Resource; the affected ID comes from res.getId().
     */
    public abstract static class ManipulateResource extends ResModelChange {
        protected final Resource res;

        public ManipulateResource( UUID transaction, Resource res, Node node, BiFunction<Node, String, UUID> getVersion ) {
            super( transaction, res.getId(), node, getVersion );
            this.res = res;
        }
    }

    /**
     * Adds res under the resource parentId, or under the document root when parentId is null.
     */
    public static class AddResource extends ManipulateResource {
        protected final String parentId;

        public AddResource( UUID transaction, Resource res, String parentId,
                BiFunction<Node, String, UUID> getVersion ) {
            // No node is passed, so the creation-time version is null.
            super( transaction, res, null, getVersion );

            this.parentId = parentId;
        }

        @Override
        protected Pair<Node, String> internalApply( Document doc,
                DefaultResModelChangeOperations rmc ) {
            Node parent = null;
            String err = null;

            if( null == this.parentId ) {
                parent = doc.getDocumentElement();
            }
            else {
                // A parent that is gone at commit yields an error and no insertion.
                parent = rmc.getResourceElementForId( doc, this.parentId );

                if( null == parent ) {
                    err = "Resource with ID '%1$s' is not in the resource model when adding the resource '%2$s' as new child resource in transaction %3$s. Aborting transaction.";
                    err = String.format( err, this.parentId, getAffectedId(),
                            this.transaction );
                }
            }

            if( null != parent ) {
                // The first pair slot is the parent element, not the inserted one; the result of
                // addResource is not used here.
                rmc.getExport().addResource( parent, this.res, this.transaction );
            }

            return new Pair<>( parent, err );
        }
    }

    public static class UpdateResource extends ManipulateResource {

        public UpdateResource( UUID transaction, Resource res, Node node, BiFunction<Node, String, UUID> getVersion ) {
            super( transaction, res, node, getVersion );
        }

        @Override
        protected Pair<Node, String> internalApply( Document doc,
                DefaultResModelChangeOperations rmc ) {
            // Only the attributes of the existing element are rewritten through the exporter; the
            // version check already ran in apply.
            Element ret = rmc.getResourceElementForId( doc, getAffectedId() );
            ret = rmc.getExport().updateResourceAttributes( ret, this.res, this.transaction );

            return new Pair<>( ret, null );
        }
    }

    /**
     * Moves an existing resource from oldParentId to newParentId. A null newParentId moves it to
     * the root, and a null oldParentId skips the old-parent checks.
     */
    public static class MoveResource extends ResModelChange {
        protected final String oldParentId;
        protected final String newParentId;

        public MoveResource( UUID transaction, String resId, String oldParentId,
                String newParentId, Node node, BiFunction<Node, String, UUID> getVersion ) {
            super( transaction, resId, node, getVersion );

            this.oldParentId = oldParentId;
            this.newParentId = newParentId;
        }

        @Override
        protected Pair<Node, String> internalApply( Document doc,
                DefaultResModelChangeOperations rmc ) {
            String err = null;

            Node n = rmc.getResourceElementForId( doc, getAffectedId() );
            // res is read from the document at commit time, before removal, so the re-added
            // resource reflects the committed state rather than a caller's copy.
            Resource res = rmc.getResourceForId( doc, getAffectedId(), true );
            Resource oldParent = rmc.getResourceForId( doc, this.oldParentId, true );
            Node newParent = rmc.getResourceElementForId( doc, this.newParentId );

            // Checks run in order and the first failing one sets err, leaving the document
            // unchanged: old parent missing, new parent missing, then the resource not among the
            // old parent's subresources.
            if( ( null != this.oldParentId ) && ( null == oldParent ) ) {
                err = "Resource with ID '%1$s' is not in resource model when moving resource '%2$s' from its children in transaction %3$s. Aborting transaction.";
                err = String.format( err, this.oldParentId, getAffectedId(), this.transaction );
            }
            else if( ( null != this.newParentId ) && ( null == newParent ) ) {
                err = "Resource with ID '%1$s' is not in resource model when moving resource %2$s as new child in transaction '%3$s'. Aborting transaction.";
                err = String.format( err, this.newParentId, getAffectedId(), this.transaction );
            }
            else if( ( null != oldParent ) && !oldParent.getSubresources().containsKey( getAffectedId() ) ) {
                err = "Resource with ID '%1$s' is not a sub resource of resource '%2$s' when moving it to another parent resource in transaction %3$s. Aborting transaction.";
                err = String.format( err, getAffectedId(), this.oldParentId,
                        this.transaction );
            }
            else {
                // For a move to the root, the document element serves as parent, but the returned
                // node is reset to null afterwards.
                boolean toRoot = null == newParent;
                if( toRoot ) {
                    newParent = n.getOwnerDocument().getDocumentElement();
                }
                // The node is removed before re-adding, so the resource does not appear twice.
                rmc.getExport().removeNode( n );
                newParent = rmc.getExport().addResource( newParent, res, this.transaction );
                if( toRoot ) {
                    newParent = null;
                }
            }

            return new Pair<>( newParent, err );
        }
    }

    /**
     * Deletes a resource with its descendants, after first stripping every attribute that
     * references any of their IDs.
     */
    public static class RemoveResource extends ResModelChange {

        public RemoveResource( UUID transaction, String resId, Node node, BiFunction<Node, String, UUID> getVersion ) {
            super( transaction, resId, node, getVersion );
        }

        @Override
        protected Pair<Node, String> internalApply( Document doc,
                DefaultResModelChangeOperations rmc ) {
            Node ret = rmc.getResourceElementForId( doc, getAffectedId() );

            try {
                // Collects the ID of the resource itself and of each nested resource; for example,
                // removing R1 with child R2 runs removeRefs twice, once for R1 and once for R2.
                NodeList resIds = rmc.query( ret, "./@id | .//:resource/@id" );

                for( int i = 0; resIds.getLength() > i; i++ ) {
                    String query =
                            String.format( ":resourceRef/text() = '%s'", resIds.item( i ).getTextContent() );
                    removeRefs( doc, rmc, query );
                }
            }
            catch( XPathExpressionException xpee ) {
                String msg = "Problems determining the IDs of the removed resources or the attributes referencing these resources.";
                // Query failures surface as an exception rather than as an error string in the
                // pair.
                throw new InternalServiceException( msg, xpee );
            }

            // The element is removed only after the references to it and its descendants are gone;
            // the pair returns the result of removeNode.
            ret = rmc.getExport().removeNode( ret );

            return new Pair<>( ret, null );
        }
    }

    /**
     * Adds the UDT under the document root through addOrUpdateUdt, which also covers an existing
     * entry.
     */
    public static class AddUdt extends ResModelChange {
        public final IdentifiedUdtValue value;

        public AddUdt( UUID transaction, IdentifiedUdtValue value, Node node,
                BiFunction<Node, String, UUID> getVersion ) {
            super( transaction, value.getId(), node, getVersion );

            this.value = value;
        }

        @Override
        protected Pair<Node, String> internalApply( Document doc,
                DefaultResModelChangeOperations rmc ) {
            Node ret = rmc.getExport().addOrUpdateUdt( doc.getDocumentElement(), this.value,
                    this.transaction );

            return new Pair<>( ret, null );
        }
    }

    /**
     * Deletes a UDT after removing the attributes whose value refers to it.
     */
    public static class RemoveUdt extends ResModelChange {

        /**
         * Protected constructor, so only this package and subclasses can create it.
         */
        protected RemoveUdt( UUID transaction, String udtId, Node node,
                BiFunction<Node, String, UUID> getVersion ) {
            super( transaction, udtId, node, getVersion );
        }

        @Override
        protected Pair<Node, String> internalApply( Document doc,
                DefaultResModelChangeOperations rmc ) {
            Node ret = rmc.getUdtElementForId( doc, getAffectedId() );

            try {
                // Example: UDT id U1 gives :value/:udt/text() = 'U1'.
                String query = String.format( ":value/:udt/text() = '%s'", getAffectedId() );
                removeRefs( doc, rmc, query );
            }
            catch( XPathExpressionException xpee ) {
                String msg = "Problems determining the POI attributes referencing the UDT '%s'.";
                msg = String.format( msg, getAffectedId() );
                throw new InternalServiceException( msg, xpee );
            }

            ret = rmc.getExport().removeNode( ret );

            return new Pair<>( ret, null );
        }
    }

    /**
     * Removes all attributes matching the given predicate together with the enclosing list attributes
     * or attributes that become empty by this.
     */
    protected static void removeRefs( Document doc,
            DefaultResModelChangeOperations rmc, String attributePredicate )
                    throws XPathExpressionException {
        // Example: predicate :resourceRef/text() = 'R2' gives //:attribute[:resourceRef/text() =
        // 'R2'], which matches every such attribute anywhere in the document.
        NodeList refs =
                rmc.query( doc, String.format( "//:attribute[%s]", attributePredicate ) );
        for( int i = 0; refs.getLength() > i; i++ ) {
            Node current = refs.item( i );
            // The parent is read before removeNode runs, since the climb below needs it
            // afterwards.
            Node parent = current.getParentNode();

            // need a while loop since removing attribute ref might create an empty list
            // attribute or similar
            while( null != current ) {
                // Each pass removes current, then decides whether its parent has become empty and
                // should go next.
                rmc.getExport().removeNode( current );

                boolean removeParent = false;

                // A list attribute goes when no child tagged attribute remains after the removal;
                // a null child list also counts as empty.
                if( XMLHelperTools.hasTagName( parent, "listAttribute" ) ) {
                    NodeList siblings = parent.getChildNodes();
                    removeParent = null == siblings;

                    if( !removeParent ) {
                        removeParent = true;

                        for( int j = 0; ( siblings.getLength() > j ) && removeParent; j++ ) {
                            removeParent =
                                    !XMLHelperTools.hasTagName( siblings.item( j ), "attribute" );
                        }
                    }
                }
                else if( XMLHelperTools.hasTagName( parent, "attribute" ) ) {
                    // A plain attribute goes when its remaining element children are only name or
                    // description; text and other non-element nodes are ignored. current is
                    // borrowed as the iterator here and reset right after.
                    removeParent = true;
                    current = parent.getFirstChild();

                    while( ( null != current ) && removeParent ) {
                        removeParent =
                                ( ( Node.ELEMENT_NODE != current.getNodeType() ) ||
                                        XMLHelperTools.hasTagName( current, "name" ) ||
                                        XMLHelperTools.hasTagName( current, "description" ) );
                        current = current.getNextSibling();
                    }
                }

                // Climbs one level: the emptied parent becomes current. Example: a list attribute
                // whose only item referenced R2 is removed next, then its enclosing attribute if
                // that now holds just a name.
                if( removeParent ) {
                    current = parent;
                    parent = current.getParentNode();
                }
                else {
                    // Ends the cascade for this match.
                    current = null;
                }
            }
        }
    }
}
