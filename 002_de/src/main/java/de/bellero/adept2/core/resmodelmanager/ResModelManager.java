package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * The resource model manager keeps the resource model: a tree of resources with attributes and the
 * user defined type values referenced by them. It is explored by XPath expressions.
 */
@ProxyAllow
public interface ResModelManager extends ConfigurableService {

	/**
	 * The manager is split into three sub-services: reading, expression evaluation and change
	 * transactions.
	 */
	public ResModelExplorer getResModelExplorer();

	public ResModelExpressionEvaluation getResModelExpressionEvaluation();

	public ResModelChangeOperations getResModelChangeOperations();
}
