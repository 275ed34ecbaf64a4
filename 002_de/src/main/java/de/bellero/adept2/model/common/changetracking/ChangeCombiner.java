package de.bellero.adept2.model.common.changetracking;

/**
 * Combines two changes of an element into one. <code>null</code> stands for no change.
 */
public enum ChangeCombiner {
	/**
	 * For successive changes of an element that is equal when it is added again: adding after
	 * removing (or the other way round) gives no change.
	 */
	EQUAL_CHANGES {
		@Override
		protected ChangeType combineSuccessive(ChangeType first, ChangeType second) {
			// Removing and re-adding an equal element cancels out.
			return (ChangeType.REMOVED == first && ChangeType.ADDED == second) ? null : successive(first, second);
		}
	},

	/**
	 * For successive changes of an element that may differ when it is added again: adding after
	 * removing gives a change.
	 */
	SIMILAR_CHANGES {
		@Override
		protected ChangeType combineSuccessive(ChangeType first, ChangeType second) {
			// A re-added element may differ from the removed one, so the pair counts as a change.
			return (ChangeType.REMOVED == first && ChangeType.ADDED == second) ? ChangeType.CHANGED : successive(first, second);
		}
	},

	/**
	 * For changes of different parts of one element: different changes give a change of the
	 * element.
	 */
	DIFFERENT_CHANGES {
		@Override
		protected ChangeType combineSuccessive(ChangeType first, ChangeType second) {
			// Example: ADDED with REMOVED gives CHANGED here, while successive changes would
			// cancel out. Equal kinds keep their kind.
			return (first == second) ? first : ChangeType.CHANGED;
		}
	};

	/**
	 * Combines two changes.
	 *
	 * @param first the first change, <code>null</code> for none
	 * @param second the second change, <code>null</code> for none
	 * @return the combined change, <code>null</code> for none
	 */
	public ChangeType combineChanges(ChangeType first, ChangeType second) {
		ChangeType ret;
		// null is neutral: combining with no change returns the other side unchanged, and two
		// nulls give null.
		if (null == first) {
			ret = second;
		} else if (null == second) {
			ret = first;
		} else {
			ret = combineSuccessive(first, second);
		}
		return ret;
	}

	/**
	 * Combines two changes, neither <code>null</code>.
	 *
	 * @param first the first change
	 * @param second the second change
	 * @return the combined change, <code>null</code> for none
	 */
	protected abstract ChangeType combineSuccessive(ChangeType first, ChangeType second);

	/**
	 * Combines successive changes of one element apart from adding after removing.
	 */
	static ChangeType successive(ChangeType first, ChangeType second) {
		ChangeType ret;
		if (ChangeType.ADDED == first) {
			// an element added and removed again has not changed; added and changed is still added
			ret = (ChangeType.REMOVED == second) ? null : ChangeType.ADDED;
		} else if (ChangeType.REMOVED == first) {
			// Removing then adding is handled by the callers before this point, so a removed
			// element followed by a removal or a change stays removed.
			ret = ChangeType.REMOVED;
		} else {
			// a changed element that is removed is removed; changed again or added, it is changed
			ret = (ChangeType.REMOVED == second) ? ChangeType.REMOVED : ChangeType.CHANGED;
		}
		return ret;
	}
}
