package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.InstanceNode;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the current values of the data elements of running instances, e.g. for monitoring.
 */
public interface DataMonitor {

	/**
	 * Both the argument and the result are keyed by UUID. The inner map of dataElements pairs
	 * Integer keys with their AdeptDataType.
	 */
	public Map<UUID, InputDataContainer> getCurrentDataValues(SessionToken session, Collection<InstanceNode> instTrees, Map<UUID, Map<Integer, AdeptDataType>> dataElements);
}
