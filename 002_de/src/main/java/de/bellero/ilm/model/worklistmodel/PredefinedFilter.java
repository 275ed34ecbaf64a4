/*
 * Offers two fixed filter choices, NO_TL and TL_ONLY.
 */
package de.bellero.ilm.model.worklistmodel;

public enum PredefinedFilter {
	NO_TL, TL_ONLY

}
