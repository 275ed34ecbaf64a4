package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;

import java.util.Collection;

/**
 * Reads the resource model: resources (with or without their parents), resource instances (with or
 * without their children) and the user defined type values, selected by ID or by XPath.
 */
public interface ResModelExplorer {

	public Collection<Resource> getAllResources(SessionToken session);

	public Collection<IdentifiedUdtValue> getAllUdts(SessionToken session);

	/**
	 * Unlike the lookups by ID, a selection by XPath can fail with XPathEvaluationException.
	 */
	public Collection<Resource> getResources(SessionToken session, String xPath, boolean includeParents) throws XPathEvaluationException;

	/**
	 * With includeParents the result also carries the parents of the resource.
	 */
	public Resource getResourceForId(SessionToken session, String resId, boolean includeParents);

	public IdentifiedUdtValue getUdtForId(SessionToken session, String udtId);

	/**
	 * An XPath selection that returns a single resource instance; includeSubs adds its
	 * sub-instances.
	 */
	public ResourceInstance getResourceInst(SessionToken session, String xPath, boolean includeSubs) throws XPathEvaluationException;

	public ResourceInstance getResourceInstForId(SessionToken session, String resId, boolean includeChildren);
}
