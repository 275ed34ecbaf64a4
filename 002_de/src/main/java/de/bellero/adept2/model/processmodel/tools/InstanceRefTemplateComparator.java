package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.InstanceReference;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders instance references by their template (see {@link TemplateReferenceComparator}), then by
 * creation time and ID.
 */
public class InstanceRefTemplateComparator implements Comparator<InstanceReference>, Serializable {

	/**
	 * Stays 1L while the serialised form is kept compatible.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(InstanceReference o1, InstanceReference o2) {
		// The template order decides first. References of one template therefore stay together and
		// are ordered among themselves by creation time and ID.
		int ret = new TemplateReferenceComparator().compare(o1.getTemplate(), o2.getTemplate());
		if (ret == 0) {
			ret = new InstanceReferenceComparator().compare(o1, o2);
		}
		return ret;
	}
}
