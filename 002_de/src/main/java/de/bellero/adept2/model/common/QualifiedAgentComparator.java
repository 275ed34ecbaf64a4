package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders qualified agents by agent ID and then by org position ID, the two IDs that identify a
 * qualified agent.
 */
public class QualifiedAgentComparator implements Comparator<QualifiedAgent>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(QualifiedAgent a1, QualifiedAgent a2) {
		// Long.compare avoids the overflow a subtraction could cause. The org position ID only
		// breaks ties between equal agent IDs.
		int ret = Long.compare(a1.getAgentID(), a2.getAgentID());
		if (0 == ret) {
			ret = Long.compare(a1.getOrgPositionID(), a2.getOrgPositionID());
		}
		return ret;
	}
}
