package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.TemplateReference;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders template references by process type, name, version and ID; only references with the
 * same ID are equal.
 */
public class TemplateReferenceComparator implements Comparator<TemplateReference>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(TemplateReference o1, TemplateReference o2) {
		// Each later key is compared only while all earlier keys tie.
		int ret = compareNullable(o1.getProcessType(), o2.getProcessType());
		if (ret == 0) {
			ret = compareNullable(o1.getName(), o2.getName());
		}
		if (ret == 0) {
			ret = compareNullable(o1.getVersion(), o2.getVersion());
		}
		if (ret == 0) {
			// The ID is the final tie-breaker, so references equal in type, name and version still
			// differ unless their IDs match.
			ret = o1.getID().compareTo(o2.getID());
		}
		return ret;
	}

	/**
	 * @param s1 a string or <code>null</code>
	 * @param s2 a string or <code>null</code>
	 * @return the order of the strings, <code>null</code> first
	 */
	static int compareNullable(String s1, String s2) {
		// Null sorts first: (null, "a") gives -1, ("a", null) gives 1 and (null, null) gives 0.
		if (s1 == null) {
			return s2 == null ? 0 : -1;
		}
		return s2 == null ? 1 : s1.compareTo(s2);
	}
}
