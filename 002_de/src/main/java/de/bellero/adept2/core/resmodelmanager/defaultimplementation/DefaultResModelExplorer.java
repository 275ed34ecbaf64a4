/*
 * Answers queries over a resource model held as a Saxon tree, turning matched XML elements into
 * resource, resource-instance and UDT objects, or into plain strings, numbers, booleans and
 * serialized XML. The constructor converts the DOM model into a Saxon tree. init() registers the
 * parameter extension functions and sets up the XPath compiler, and it must run before any query,
 * because query() uses that compiler. Each public call brackets its work with
 * sessionActive/sessionFinished. The evaluate methods also place the caller's ProcessNodeContext
 * in a thread-local for the duration of the call. get() reads that thread-local, which is how the
 * registered extension functions, built with this explorer, reach the parameter data of the
 * current evaluation.
 */
package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelExpressionEvaluation;
import de.bellero.adept2.core.resmodelmanager.XPathEvaluationException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.execution.xml.ParameterBooleanProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterDateProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterElementProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterFloatProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterIntegerProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterStringProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterUdtProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterUriProviderFunction;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.xml.SaxonImport;
import de.bellero.adept2.model.resourcemodel.xml.XmlExport;
import de.bellero.adept2.model.resourcemodel.xml.XmlImport;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.sxpath.AbstractStaticContext;

import org.w3c.dom.Document;

/**
 * This class implements all interfaces to explore the given resource model.
 */
public class DefaultResModelExplorer extends AbstractSubService<DefaultResModelManager>
                implements ResModelExplorer, ResModelExpressionEvaluation, Supplier<ParameterDataContext> {

    /**
     * Format template for a simple value, keyed under null in init's template map; it uses
     * positional argument 2 as the inner element name, 4 as the isNull flag (formatted with %b)
     * and 5 as the element content.
     */
    final static String TEMPL_VALUE =
                    "<simpleValue xmlns=\"http://bellero.com/model/resourcemodel\" isNull=\"%4$b\">"
                                    + "<%2$s>%5$s</%2$s></simpleValue>";

    /**
     * Format template for URI values; like the simple template it uses argument 4 for isNull and 5
     * for the content, but the inner element is always uri.
     */
    final static String TEMPL_URI_VALUE =
                    "<complexValue xmlns=\"http://bellero.com/model/resourcemodel\" isNull=\"%4$b\">"
                                    + "<uri>%5$s</uri></complexValue>";

    /**
     * Format template for user-defined values; besides arguments 4 and 5 it uses 3 as the udtName
     * attribute and 6 to build the id, so argument 6 "42" yields id="udt_42".
     */
    final static String TEMPL_UDT_VALUE =
                    "<complexValue xmlns=\"http://bellero.com/model/resourcemodel\" isNull=\"%4$b\">"
                                    + "<udtValue udtName=\"%3$s\" id=\"udt_%6$s\">%5$s</udtValue></complexValue>";

    /**
     * Identifies resource elements in the resource model namespace; every upward walk below
     * compares node names against it to decide where a resource begins and where climbing stops.
     */
    protected final QName RESOURCE_NODE = new QName("", "http://bellero.com/model/resourcemodel", "resource");

    /**
     * Each explorer owns its own processor, so the extension functions registered in init apply
     * only to expressions compiled by this instance.
     */
    protected final Processor processor = new Processor(Configuration.newConfiguration());

    protected final DocumentBuilder db = processor.newDocumentBuilder();

    /**
     * Current Saxon tree of the model; not final because modelChanged replaces it, and every query
     * compiled afterwards uses the new tree as context item.
     */
    protected XdmNode saxResModel;

    protected final XmlImport<XdmNode> sImport;

    protected final ResourceModelFactory rmf;

    protected final XmlExport export;

    /**
     * Stays null until init runs, so query() cannot be used before init.
     */
    protected XPathCompiler xpc;

    /**
     * Holds the process node context only while an evaluate method is running on this thread;
     * get() reads it and each evaluate method removes it in a finally block.
     */
    protected final ThreadLocal<ProcessNodeContext> pnc;

    /**
     * Creates an instance of {@code ResModelExplorer}.
     * 
     * @param rmm
     *            The {@link DefaultResModelManager} of the corresponding resource model which creates the explorer.
     * @param domResModel
     *            The DOM tree of the resource model.
     * @param rmf
     *            The {@link ResourceModelFactory} to use.
     * @param export
     *            The {@link XmlExport} to use.
     * @throws AbortServiceException
     *             If the given {@code domResModel} cannot be parsed.
     */
    public DefaultResModelExplorer(DefaultResModelManager rmm, Document domResModel, ResourceModelFactory rmf,
                    XmlExport export) throws AbortServiceException {
        super(rmm);

        try {
            // The DOM document is copied into a Saxon tree once here; a parse failure aborts
            // service creation instead of leaving saxResModel null.
            this.saxResModel = this.db.build(new DOMSource(domResModel));
        } catch (SaxonApiException | SaxonApiUncheckedException sae) {
            String msg = "Problems parsing the DOM representation of the resource model.";
            throw new AbortServiceException(msg, sae);
        }

        // The importer is built on the same factory stored in rmf, so builders created here and
        // through rmf come from one source.
        this.sImport = new SaxonImport(rmf);
        this.rmf = rmf;
        this.export = export;
        this.pnc = new ThreadLocal<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws AbortServiceException {
        super.init();

        // Each function receives this explorer, whose get() supplies the parameter data of the
        // evaluation running on the current thread.
        this.processor.registerExtensionFunction(new ParameterBooleanProviderFunction(this));
        this.processor.registerExtensionFunction(new ParameterDateProviderFunction(this));
        this.processor.registerExtensionFunction(new ParameterFloatProviderFunction(this));
        this.processor.registerExtensionFunction(new ParameterIntegerProviderFunction(this));
        this.processor.registerExtensionFunction(new ParameterStringProviderFunction(this));
        this.processor.registerExtensionFunction(new ParameterUdtProviderFunction(this));
        this.processor.registerExtensionFunction(new ParameterUriProviderFunction(this));

        // Maps a data type to its value template; the null key selects the simple-value template
        // for every type without its own entry.
        Map<ProcessConstants.AdeptDataType, String> map = new HashMap<>(3);
        map.put(null, TEMPL_VALUE);
        map.put(ProcessConstants.AdeptDataType.URI, TEMPL_URI_VALUE);
        map.put(ProcessConstants.AdeptDataType.USERDEFINED, TEMPL_UDT_VALUE);

        // The element provider function gets the shared document builder plus the template map
        // from above.
        this.processor.registerExtensionFunction(new ParameterElementProviderFunction(this, this.db, map));

        // The compiler is created only after all extension functions are registered on the
        // processor.
        this.xpc = this.processor.newXPathCompiler();

        this.xpc.declareNamespace("exm", "http://bellero.com/model/execution/xml");
        this.xpc.declareNamespace("rsm", "http://bellero.com/model/resourcemodel/xml");
        this.xpc.declareNamespace("ext", "http://bellero.com/model/xpath/extension");
        // Making the resource model namespace the default element namespace lets unprefixed names
        // such as rootResource or resource in queries match the model's elements.
        this.xpc.declareNamespace("fn", "http://www.w3.org/2005/xpath-functions");
        ((AbstractStaticContext) this.xpc.getUnderlyingStaticContext())
                        .setDefaultElementNamespace("http://bellero.com/model/resourcemodel");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Resource> getAllResources(SessionToken session) {
        try {
            // The expression is fixed and returns only the direct resource children of
            // rootResource, without parent chains; an evaluation failure is rethrown unchecked as
            // an InternalServiceException.
            return getResources(session, "/rootResource/resource", false);
        } catch (XPathEvaluationException xee) {
            String msg = "Problems evaluating the expression for retrieving all resources.";
            throw new InternalServiceException(msg, xee);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<IdentifiedUdtValue> getAllUdts(SessionToken session) {
        // Walks the tree directly without compiling XPath, collecting only udtValue children of
        // rootResource elements, whereas getUdtForId searches every depth.
        super.sessionActive(session);

        try {
            List<IdentifiedUdtValue> ret = new ArrayList<>();

            for (XdmNode rr : this.saxResModel.children("rootResource")) {
                for (XdmNode udt : rr.children("udtValue")) {
                    ret.add(this.sImport.unmarshalUdt(udt));
                }
            }

            // The caller receives a read-only view of the freshly built list.
            return Collections.unmodifiableCollection(ret);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Resource> getResources(SessionToken session, String xPath, boolean includeParents)
                    throws XPathEvaluationException {
        // Each matched item may be any node inside a resource; the method climbs to its enclosing
        // resource element, unmarshals it with sub-resources and, if requested, wraps it into its
        // ancestors.
        List<Resource> ret = new ArrayList<>();
        super.sessionActive(session);

        try {
            // UDT ids met during unmarshalling are resolved to names by running a separate query
            // per id through getUdtNameForId.
            Function<String, String> udtName = this::getUdtNameForId;
            for (XdmItem item : query(xPath)) {
                // Climbs from the matched node, for example an attribute or child element, up to
                // the nearest enclosing resource element.
                XdmNode parentNode = SaxonImport.getNodeUpward(this.RESOURCE_NODE, (XdmNode) item);
                // The matched resource itself is unmarshalled with its sub-resources.
                ResourceBuilder current = this.sImport.unmarshalResource(parentNode, true, udtName);

                if (includeParents) {
                    // Climbing starts at the parent so the matched resource is not found again as
                    // its own ancestor.
                    parentNode = SaxonImport.getNodeUpward(this.RESOURCE_NODE, parentNode.getParent());

                    // Stops when no further resource ancestor exists; for a match C inside B
                    // inside A, the result added is A containing B containing C.
                    while (null != parentNode && this.RESOURCE_NODE.equals(parentNode.getNodeName())) {
                        // Ancestors are unmarshalled without their own sub-resources, so each one
                        // carries only the branch leading down to the match.
                        ResourceBuilder parentRb = this.sImport.unmarshalResource(parentNode, false, udtName);
                        parentRb.addSubResource(current);
                        current = parentRb;
                        parentNode = SaxonImport.getNodeUpward(this.RESOURCE_NODE, parentNode.getParent());
                    }
                }

                ret.add(current);
            }

            return Collections.unmodifiableCollection(ret);
        } catch (SaxonApiException | SaxonApiUncheckedException sae) {
            // An unchecked Saxon exception wraps the real error, so its cause supplies the message
            // given to the caller; the full exception is still logged.
            Throwable t = sae;

            if (sae instanceof SaxonApiUncheckedException) {
                t = sae.getCause();
            }

            if (this.logger.isLoggable(Level.INFO)) {
                String msg = "Problems evaluating the expression '%1$s'.";
                msg = String.format(msg, xPath);
                this.logger.log(Level.INFO, msg, sae);
            }

            throw new XPathEvaluationException(xPath, t.getMessage());
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getResourceForId(SessionToken session, String resId, boolean includeParents) {
        // Yields null when no resource has the id; when several match, only the first in result
        // order is returned.
        Resource ret = null;
        super.sessionActive(session);

        try {
            Collection<Resource> coll = getResources(session,
                            String.format("//resource[@id='%1$s']", escapeXPathLiteral(resId)), includeParents);
            if (!coll.isEmpty()) {
                ret = coll.iterator().next();
            }
        } catch (XPathEvaluationException xee) {
            String msg = "Problems evaluating the expression for retrieving the resource with ID '%1$s'.";
            msg = String.format(msg, resId);
            throw new InternalServiceException(msg, xee);
        } finally {
            super.sessionFinished(session);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IdentifiedUdtValue getUdtForId(SessionToken session, String udtId) {
        super.sessionActive(session);

        try {
            // Delegates to the session-free variant, which getUdtNameForId also uses during
            // unmarshalling inside other session-bracketed calls.
            return getUdtForId(udtId);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Getting the UDT data from the internal model.
     * 
     * @param udtId
     *            The UDT ID.
     * @return The {@link IdentifiedUdtValue} or null if the UDT ID cannot be resolved.
     */
    protected IdentifiedUdtValue getUdtForId(String udtId) {
        // Stays null when no udtValue element carries the id.
        IdentifiedUdtValue ret = null;

        String xPath = String.format("//udtValue[@id='%1$s']", escapeXPathLiteral(udtId));
        try {
            // Only the first matching udtValue element is used; the result is cast to XdmNode,
            // which holds for the element path used here.
            XdmNode udt = (XdmNode) query(xPath).evaluateSingle();

            if (null != udt) {
                ret = this.sImport.unmarshalUdt(udt);
            }
        } catch (SaxonApiException | SaxonApiUncheckedException sae) {
            Throwable t = sae;

            if (sae instanceof SaxonApiUncheckedException) {
                t = sae.getCause();
            }

            if (this.logger.isLoggable(Level.INFO)) {
                String msg = "Problems evaluating the expression for retrieving the UDT with ID '%1$s'.";
                msg = String.format(msg, xPath);
                this.logger.log(Level.INFO, msg, sae);
            }

            // Unlike the XPath-taking methods, failures here are reported unchecked, since the
            // expression is built internally from the id.
            throw new InternalServiceException(t.getMessage());
        }

        return ret;
    }

    /**
     * Gets the UDT name for the given UDT ID.
     * 
     * @param udtId
     *            The UDT ID to be resolved.
     * @return The corresponding UDT name or null if the UDT type with the given UDT ID cannot be found.
     */
    protected String getUdtNameForId(String udtId) {
        String ret = null;

        // Returns the UDT's type name, not its value; null when the id does not resolve.
        IdentifiedUdtValue udtForId = getUdtForId(udtId);
        if (null != udtForId) {
            ret = udtForId.getUserDefinedType();
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceInstance getResourceInst(SessionToken session, String xPath, boolean includeSubs)
                    throws XPathEvaluationException {
        // Builds one resource instance from the first item the expression yields, adding the
        // matched resource and then each enclosing resource as a parent.
        super.sessionActive(session);

        try {
            ResourceInstance ret = null;
            // Only the first result item is considered; null is returned when the expression
            // yields nothing.
            XdmNode curr = (XdmNode) query(xPath).evaluateSingle();

            if (null != curr) {
                // Moves from the matched node up to its enclosing resource element before
                // building.
                curr = SaxonImport.getNodeUpward(this.RESOURCE_NODE, curr);
                ResourceInstanceBuilder rib = this.rmf.createResourceInstance();
                Function<String, String> udtName = this::getUdtNameForId;

                // Only the first, innermost resource may include its sub-resources; every ancestor
                // added afterwards is unmarshalled without them.
                boolean firstIncludes = includeSubs;
                do {
                    rib.addParentResource(this.sImport.unmarshalResource(curr, firstIncludes, udtName));
                    firstIncludes = false;
                    // The walk follows direct parents and ends as soon as a parent is missing or
                    // is not a resource element, such as rootResource.
                    curr = curr.getParent();
                } while (null != curr && this.RESOURCE_NODE.equals(curr.getNodeName()));

                // The builder receives the same sub-resource flag that was used for the innermost
                // resource.
                ret = rib.build(includeSubs);
            }

            return ret;
        } catch (SaxonApiException | SaxonApiUncheckedException sae) {
            Throwable t = sae;

            if (sae instanceof SaxonApiUncheckedException) {
                t = sae.getCause();
            }

            if (this.logger.isLoggable(Level.INFO)) {
                String msg = "Problems evaluating the expression '%1$s'.";
                msg = String.format(msg, xPath);
                this.logger.log(Level.INFO, msg, sae);
            }

            throw new XPathEvaluationException(xPath, t.getMessage());
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceInstance getResourceInstForId(SessionToken session, String resId, boolean includeChildren) {
        try {
            // Same escaping as getResourceForId; the checked evaluation error becomes an
            // InternalServiceException because the caller passed only an id.
            return getResourceInst(session, String.format("//resource[@id='%1$s']", escapeXPathLiteral(resId)),
                            includeChildren);
        } catch (XPathEvaluationException xee) {
            String msg = "Problems evaluating the expression for retrieving the resource with ID '%1$s'.";
            msg = String.format(msg, resId);
            throw new InternalServiceException(msg, xee);
        }
    }

    /**
     * Escapes a value for use within an apostrophe-delimited XPath string literal.
     * 
     * @param value
     *            The value to escape, may be null.
     * @return The escaped value or null if the value is null.
     */
    protected static String escapeXPathLiteral(String value) {
        // Doubling apostrophes is the XPath way to embed one in an apostrophe-delimited literal:
        // "O'Neil" becomes "O''Neil", giving [@id='O''Neil'].
        return null == value ? null : value.replace("'", "''");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParameterDataContext get() {
        // Returns null when no evaluation is active on this thread or the context has no parameter
        // data.
        return Optional.ofNullable(this.pnc.get()).map(p -> p.getParamDataContext()).orElse(null);
    }

    /**
     * Sets the changed resource model as working copy.
     * 
     * @param session
     *            The session token to use.
     * @param domResModel
     *            The changed resource model as DOM Document.
     */
    protected void modelChanged(SessionToken session, Document domResModel) {
        // Swaps in a new Saxon tree for later queries; if conversion fails, saxResModel keeps the
        // previous tree and the failure is only logged.
        super.sessionActive(session);

        try {
            this.saxResModel = this.db.build(new DOMSource(domResModel));
        } catch (SaxonApiException | SaxonApiUncheckedException sae) {
            String msg = "Parsing the changed DOM resource model to a Saxon tree failed:\n";
            try {
                msg += XMLHelperTools.getXMLStringForDocument(domResModel);
            } catch (IOException ioe) {
                msg += "Unable to ge the string for the resource model:\n";
                msg += StackTraceTools.stackTraceToString(ioe);
            }
            // The warning carries the whole serialized model, or the stack trace of the
            // serialization failure, to help find the unparsable content.
            this.logger.log(Level.WARNING, msg, sae);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Compiles the specified XPath expression and prepares it for evaluation over the internal resource model.
     * 
     * @param xPath
     *            The specified XPath expression.
     * @return The {@link XPathSelector} with the internal resource model as context item.
     * @throws SaxonApiException
     *             If something went wrong with the expression.
     */
    protected XPathSelector query(String xPath) throws SaxonApiException {
        // Compiles on every call; the selector's context item is the tree current at this moment,
        // so a later modelChanged does not affect an already loaded selector.
        XPathSelector xps = this.xpc.compile(xPath).load();
        xps.setContextItem(this.saxResModel);
        return xps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Resource> evaluateResources(SessionToken session, String xPath, ProcessNodeContext pncParam,
                    boolean includeParents) throws XPathEvaluationException {
        // The context is set before delegating so the extension functions can read parameters
        // during getResources, and removed afterwards even if evaluation fails.
        this.pnc.set(pncParam);

        try {
            return getResources(session, xPath, includeParents);
        } finally {
            this.pnc.remove();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RemoteIterator<List<Resource>> evaluateResourcesIterator(SessionToken session, String xPath,
                    ProcessNodeContext pncParam, boolean includeParents) throws XPathEvaluationException {
        this.pnc.set(pncParam);

        try {
            Collection<Resource> ret = getResources(session, xPath, includeParents);
            // The iterator is built over the already evaluated, complete collection.
            return new MemoryBasedCopyingRemoteIterator<>(ret);
        } finally {
            this.pnc.remove();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ResourceInstance> evaluateResourceInsts(SessionToken session, String xPath,
                    ProcessNodeContext pncParam, boolean includeChildren) throws XPathEvaluationException {
        // Like getResourceInst, but builds one instance for every matched item instead of only the
        // first.
        super.sessionActive(session);

        try {
            // A HashSet drops instances that are equal to one already collected and does not keep
            // result order.
            Collection<ResourceInstance> ret = new HashSet<>();
            this.pnc.set(pncParam);

            try {
                for (XdmItem item : query(xPath)) {
                    XdmNode curr = SaxonImport.getNodeUpward(this.RESOURCE_NODE, (XdmNode) item);
                    ResourceInstanceBuilder rib = this.rmf.createResourceInstance();
                    Function<String, String> udtName = this::getUdtNameForId;

                    boolean firstIncludes = includeChildren;
                    do {
                        rib.addParentResource(this.sImport.unmarshalResource(curr, firstIncludes, udtName));
                        firstIncludes = false;
                        curr = curr.getParent();
                    } while (null != curr && this.RESOURCE_NODE.equals(curr.getNodeName()));

                    ret.add(rib.build(includeChildren));
                }
            } catch (SaxonApiException | SaxonApiUncheckedException sae) {
                Throwable t = sae;

                if (sae instanceof SaxonApiUncheckedException) {
                    t = sae.getCause();
                }

                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "Problems evaluating the expression '%1$s'.";
                    msg = String.format(msg, xPath);
                    this.logger.log(Level.INFO, msg, sae);
                }

                throw new XPathEvaluationException(xPath, t.getMessage());
            } finally {
                // The thread-local is cleared before the session is finished, on success and on
                // failure alike.
                this.pnc.remove();
            }

            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RemoteIterator<List<ResourceInstance>> evaluateResourceInstsIterator(SessionToken session, String xPath,
                    ProcessNodeContext pncParam, boolean includeChildren) throws XPathEvaluationException {
        // The context is set here and again inside evaluateResourceInsts, whose own finally block
        // clears it first.
        this.pnc.set(pncParam);

        try {
            Collection<ResourceInstance> ret = evaluateResourceInsts(session, xPath, pncParam, includeChildren);
            return new MemoryBasedCopyingRemoteIterator<>(ret);
        } finally {
            this.pnc.remove();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean evaluateBoolean(SessionToken session, String xPath, ProcessNodeContext pncParam)
                    throws XPathEvaluationException {
        // Delegates to evaluateSimpleType with the boolean parser; a missing or unparsable result
        // becomes an XPathEvaluationException rather than a default value.
        return evaluateSimpleType(session, xPath, pncParam, "boolean", ConfigurationTools::parseBoolean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long evaluateInteger(SessionToken session, String xPath, ProcessNodeContext pncParam)
                    throws XPathEvaluationException {
        // Same path as evaluateBoolean, using the integer parser and returning a long.
        return evaluateSimpleType(session, xPath, pncParam, "integer", ConfigurationTools::parseInteger);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double evaluateFloat(SessionToken session, String xPath, ProcessNodeContext pncParam)
                    throws XPathEvaluationException {
        // Same path as evaluateBoolean, using the float parser and returning a double.
        return evaluateSimpleType(session, xPath, pncParam, "float", ConfigurationTools::parseFloat);
    }

    /**
     * Evaluates a simple XPath expression with a simple result type into a Java type.
     * 
     * @param <T>
     *            The generic result type (Please note that there is no check which type of the generic type was given.
     *            Thus, it could really cause a {@link ClassCastException}).
     * @param session
     *            The user session to use.
     * @param xPath
     *            The specified simple XPath expression.
     * @param pncParam
     *            The {@link ProcessNodeContext} which provides the parameters.
     * @param type
     *            The simple XML type (used for the error messages).
     * @param transform
     *            The method which will transform the string result of the specified XPath expression into the needed
     *            type.
     * @return The expression value in the given type.
     * @throws XPathEvaluationException
     *             If the expression cannot be evaluated, yields no result or its result can't be transformed into the
     *             needed type.
     */
    protected <T> T evaluateSimpleType(SessionToken session, String xPath, ProcessNodeContext pncParam, String type,
                    Function<String, T> transform) throws XPathEvaluationException {
        // The expression is first evaluated to the string value of its first item; the session and
        // context handling happen inside evaluateString.
        String s = evaluateString(session, xPath, pncParam);

        // A null string means the expression yielded no item at all, which is reported distinctly
        // from an invalid value.
        if (null == s) {
            String msg = "The XPath expression '%1$s' does not yield a result at all.";
            msg = String.format(msg, xPath);
            throw new XPathEvaluationException(xPath, msg);
        }

        T ret = transform.apply(s);

        // A null from the transform is treated as an unparsable value, for example a parse of
        // "abc" as integer that yields null.
        if (null == ret) {
            String msg = "The XPath expression '%1$s' does not yield a valid %2$s result.";
            msg = String.format(msg, xPath, type);
            throw new XPathEvaluationException(xPath, msg);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String evaluateString(SessionToken session, String xPath, ProcessNodeContext pncParam)
                    throws XPathEvaluationException {
        super.sessionActive(session);

        try {
            // The context is set after the session becomes active and removed before it finishes,
            // so the nesting of the two brackets stays consistent.
            this.pnc.set(pncParam);

            try {
                String ret = null;
                XdmItem res = query(xPath).evaluateSingle();

                if (null != res) {
                    // The string value of the first item is returned, whether that item is a node
                    // or an atomic value; later items are ignored.
                    ret = res.getStringValue();
                }

                return ret;
            } catch (SaxonApiException | SaxonApiUncheckedException sae) {
                Throwable t = sae;

                if (sae instanceof SaxonApiUncheckedException) {
                    t = sae.getCause();
                }

                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "Problems evaluating XPath expression '%1$s' to String.";
                    msg = String.format(msg, xPath);
                    this.logger.log(Level.INFO, msg, sae);
                }

                throw new XPathEvaluationException(xPath, t.getMessage());
            } finally {
                this.pnc.remove();
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String evaluateXml(SessionToken session, String xPath, ProcessNodeContext pncParam)
                    throws XPathEvaluationException {
        super.sessionActive(session);

        try {
            this.pnc.set(pncParam);

            try {
                String ret = null;
                XdmItem res = query(xPath).evaluateSingle();

                if (null != res) {
                    // An atomic result such as a count has no XML form and is rejected; this
                    // exception is not a Saxon one, so it propagates directly while the finally
                    // blocks still clean up.
                    if (!(res instanceof XdmNode)) {
                        String msg = "The XML expression '%1$s' yields no valid XML node.";
                        msg = String.format(msg, xPath);
                        throw new XPathEvaluationException(msg);
                    }

                    // A new serializer per call turns the first matched node into its XML text.
                    Serializer ser = this.processor.newSerializer();
                    ret = ser.serializeNodeToString((XdmNode) res);
                }

                return ret;
            } catch (SaxonApiException | SaxonApiUncheckedException sae) {
                Throwable t = sae;

                if (sae instanceof SaxonApiUncheckedException) {
                    t = sae.getCause();
                }

                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "Problems evaluating XPath expression '%1$s' to XML.";
                    msg = String.format(msg, xPath);
                    this.logger.log(Level.INFO, msg, sae);
                }

                throw new XPathEvaluationException(xPath, t.getMessage());
            } finally {
                this.pnc.remove();
            }
        } finally {
            super.sessionFinished(session);
        }
    }
}
