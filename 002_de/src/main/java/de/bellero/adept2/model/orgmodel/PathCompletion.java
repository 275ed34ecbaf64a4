package de.bellero.adept2.model.orgmodel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Completes the paths of org policies that do not end at agents: for an entity type it gives the
 * navigation functions that lead towards the agents. Several functions make the path fork; the
 * results of the forks are united.
 */
public class PathCompletion {

	/**
	 * Types without an entry, such as AGENT, give null from getCompletionsFor.
	 */
	private final Map<EntityType, NavFunction[]> completions = new EnumMap<>(EntityType.class);

	/**
	 * Creates the default completions: org positions to their agents, org units and roles to their
	 * org positions, substitution rules to their substitute org positions.
	 */
	public PathCompletion() {
		put(EntityType.ORG_POSITION, "getAgents");
		put(EntityType.ORG_UNIT, "getOrgPositions");
		put(EntityType.ROLE, "getOrgPositions");
		put(EntityType.SUBSTITUTION_RULE, "getSubstituteOrgPosition");
	}

	private void put(EntityType type, String... functions) {
		NavFunction[] f = new NavFunction[functions.length];
		for (int i = 0; i < functions.length; i++) {
			// A name the type has no function for leaves null in the array.
			f[i] = NavFunction.getFunction(type, functions[i]);
		}
		completions.put(type, f);
	}

	/**
	 * @param entityType the type at the end of a path
	 * @return the functions to append, each for a fork of the path, or <code>null</code> if no
	 *         completion is defined for the type
	 */
	public NavFunction[] getCompletionsFor(EntityType entityType) {
		NavFunction[] ret = completions.get(entityType);
		// A copy is returned, so callers cannot change the stored completions.
		return null == ret ? null : ret.clone();
	}
}
