/*
 * Orders process types by name, putting unnamed types first, by reusing the null-aware string
 * comparison of TemplateReferenceComparator.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.ProcessType;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders process types by their name.
 */
public class ProcessTypeComparator implements Comparator<ProcessType>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(ProcessType o1, ProcessType o2) {
		// Arguments must not themselves be null; only their names may be null.
		return TemplateReferenceComparator.compareNullable(o1.getName(), o2.getName());
	}
}
