package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tools for strings consuming system data, i.e. containing parameter references.
 */
public final class SystemDataTools {

	private SystemDataTools() {
	}

	/**
	 * Finds the parameter references within a string.
	 *
	 * @param string the string, may be <code>null</code>
	 * @return the distinct references in the order of their first occurrence
	 */
	public static ParameterRef[] findParameterReferences(String string) {
		// The linked set drops repeated references and keeps the order of their first occurrence.
		// This relies on the equality of ParameterRef.
		Set<ParameterRef> ret = new LinkedHashSet<>();
		ParameterRefReplacer replacer = ParameterRefTools.getReplacer(string, null);
		while (replacer.findNext()) {
			ret.add(replacer.getParameterRef());
		}
		return ret.toArray(new ParameterRef[ret.size()]);
	}
}
