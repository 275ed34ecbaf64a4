package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroUserGroup;

/**
 * Abstract base class for {@link FileroUserGroup} implementations. Two stored groups are equal if they have the same
 * ID; a new group is only equal to itself.
 */
public abstract class AbstractFileroUserGroup implements FileroUserGroup {

	private static final long serialVersionUID = -6514630541941432301L;

	@Override
	public abstract String getName();

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// A new group has no ID to compare, so it equals only itself, which the identity check
		// above covers.
		if (!(obj instanceof FileroUserGroup) || isNew()) {
			return false;
		}
		FileroUserGroup other = (FileroUserGroup) obj;
		return !other.isNew() && other.getId() == getId();
	}

	@Override
	public int hashCode() {
		// Identity hash for new groups matches their identity-only equality; the hash changes once
		// the group gets an ID.
		return isNew() ? System.identityHashCode(this) : Long.hashCode(getId());
	}

	@Override
	public String toString() {
		return String.format("FileroUserGroup[id=%d, name=%s]", getId(), getName());
	}
}
