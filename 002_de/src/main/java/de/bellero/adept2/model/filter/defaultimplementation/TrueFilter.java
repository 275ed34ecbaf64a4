/*
 * Filter whose matches returns true for every object, null included, without inspecting it; it can
 * be serialized together with other filters.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;

import java.io.Serializable;

/**
 * Matches every object.
 */
public class TrueFilter implements Filter, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(Object object) {
		return true;
	}
}
