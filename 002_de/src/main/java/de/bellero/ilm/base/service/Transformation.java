package de.bellero.ilm.base.service;

import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

/**
 * Transformation between this API and the adept2-equivalent.
 */
public class Transformation {

	/**
	 * Transforms a service release given as pair of version and build date.
	 *
	 * @param pair
	 *            The service release.
	 *
	 * @return The ILM equivalent.
	 */
	public static ServiceRelease toIlm(final Pair<String, String> pair) {
		// The pair order is version first, build date second. A null pair throws
		// NullPointerException.
		ServiceRelease ret = new ServiceRelease();
		ret.version = pair.getFirst();
		ret.buildDate = pair.getSecond();
		return ret;
	}

	/**
	 * Transforms a service instance name given as triple of cluster, node and instance name.
	 *
	 * @param triple
	 *            The service instance name.
	 *
	 * @return The ILM equivalent.
	 */
	public static ServiceInstanceName toIlm(final Triple<String, String, String> triple) {
		// The triple order is cluster, node, instance. Only the cluster name may be null for the
		// result to pass validation.
		ServiceInstanceName ret = new ServiceInstanceName();
		ret.clusterName = triple.getFirst();
		ret.nodeName = triple.getSecond();
		ret.instanceName = triple.getThird();
		return ret;
	}
}
