package de.bellero.adept2.model.common.tools;

import de.bellero.adept2.model.common.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Orders parameters by their names.
 */
public class ParameterComparator implements Comparator<Parameter>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Parameter p1, Parameter p2) {
		// The order is String's case-sensitive natural order. A null parameter or name throws a
		// NullPointerException.
		return p1.getName().compareTo(p2.getName());
	}

	/**
	 * @param <P> the type of the parameters
	 * @param params the parameters, may be <code>null</code>
	 * @return the parameters ordered by their names; empty for <code>null</code>
	 */
	public static <P extends Parameter> Collection<P> getSortedParams(Collection<P> params) {
		// The parameters are copied, so the caller's collection is never reordered. A null
		// collection gives a new empty list.
		List<P> ret = (null == params) ? new ArrayList<>() : new ArrayList<>(params);
		ret.sort(new ParameterComparator());
		return ret;
	}
}
