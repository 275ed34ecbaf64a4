/*
 * Declares XPath queries on the resource model, each taking the caller's session, the expression
 * and a process node context, and each failing with XPathEvaluationException. The result type is
 * fixed per method: resources, resource instances, or a scalar value.
 */
package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;

import java.util.Collection;
import java.util.List;

/**
 * Evaluates XPath expressions on the resource model in the context of a process node, which gives
 * access to the data of the instance.
 */
public interface ResModelExpressionEvaluation {

	public Collection<Resource> evaluateResources(SessionToken session, String xPath, ProcessNodeContext pncParam, boolean includeParents) throws XPathEvaluationException;

	/**
	 * Same query as evaluateResources, but the result comes through a RemoteIterator, and each
	 * step of it yields a list of resources.
	 */
	public RemoteIterator<List<Resource>> evaluateResourcesIterator(SessionToken session, String xPath, ProcessNodeContext pncParam, boolean includeParents) throws XPathEvaluationException;

	/**
	 * Returns resource instances instead of resources; includeChildren plays the part that
	 * includeParents plays for resources.
	 */
	public Collection<ResourceInstance> evaluateResourceInsts(SessionToken session, String xPath, ProcessNodeContext pncParam, boolean includeChildren) throws XPathEvaluationException;

	/**
	 * Iterator form of evaluateResourceInsts; each step yields a list of instances.
	 */
	public RemoteIterator<List<ResourceInstance>> evaluateResourceInstsIterator(SessionToken session, String xPath, ProcessNodeContext pncParam, boolean includeChildren) throws XPathEvaluationException;

	public boolean evaluateBoolean(SessionToken session, String xPath, ProcessNodeContext pncParam) throws XPathEvaluationException;

	/**
	 * The integer result is returned as a long.
	 */
	public long evaluateInteger(SessionToken session, String xPath, ProcessNodeContext pncParam) throws XPathEvaluationException;

	/**
	 * The float result is returned as a double.
	 */
	public double evaluateFloat(SessionToken session, String xPath, ProcessNodeContext pncParam) throws XPathEvaluationException;

	public String evaluateString(SessionToken session, String xPath, ProcessNodeContext pncParam) throws XPathEvaluationException;

	/**
	 * The XML result is handed back as a string.
	 */
	public String evaluateXml(SessionToken session, String xPath, ProcessNodeContext pncParam) throws XPathEvaluationException;
}
