package de.bellero.adept2.model.orgmodel;

import java.io.Serializable;
import java.util.Locale;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;

/**
 * Fills system data into org policies (e.g. the ID of the current org position): the values are
 * written as org policy tokens, independent of the locale (see
 * {@link OrgModelTools#toPolicyToken(Object)}).
 */
public class OrgPolicySystemDataFormatter extends BasicSystemDataFormatter {

	@Override
	protected String formatValue(ParameterRef ref, Serializable value, Locale locale) {
		// The locale is ignored, so a value gives the same policy text under every locale. For
		// example, a Date always becomes TIMESTAMP '...Z'.
		return OrgModelTools.toPolicyToken(value);
	}
}
