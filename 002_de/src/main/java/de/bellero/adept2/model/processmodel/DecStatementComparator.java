package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Orders decision statements by their decision ID.
 */
public class DecStatementComparator implements Comparator<DecisionStatement>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(DecisionStatement o1, DecisionStatement o2) {
		// Long.compare avoids overflow and the loss of high bits that casting a long difference to
		// int would cause.
		return Long.compare(o1.getDecisionID(), o2.getDecisionID());
	}

	/**
	 * @param statements decision statements
	 * @return the statements ordered by decision ID
	 */
	public static List<DecisionStatement> getSortedDecisionStatements(Collection<DecisionStatement> statements) {
		// Copies first; List.sort is stable, so statements with equal decision IDs keep their
		// input order.
		List<DecisionStatement> ret = new ArrayList<>(statements);
		ret.sort(new DecStatementComparator());
		return ret;
	}
}
