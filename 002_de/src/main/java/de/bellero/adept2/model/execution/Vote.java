package de.bellero.adept2.model.execution;

/**
 * The vote of a participant in the first phase of a two-phase commit.
 */
public enum Vote
{
	/** ready to commit */
	COMMIT,
	/** the work must be rolled back */
	ROLLBACK
}
