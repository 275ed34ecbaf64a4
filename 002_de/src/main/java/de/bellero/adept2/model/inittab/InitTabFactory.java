package de.bellero.adept2.model.inittab;

import java.util.UUID;

/**
 * Factory for the objects of the init tab model.
 */
public interface InitTabFactory {

	/**
	 * Creates an init tab entry.
	 *
	 * @param id the ID of the entry
	 * @param type the type of the entry
	 * @param level the level of the entry
	 * @param templateID the ID of the process template to be instantiated
	 * @param forking whether the next level may start before the instance has finished
	 * @param comment a human readable description of the purpose of the entry
	 * @param enabled whether the entry is enabled
	 * @return the new entry
	 */
	InitTabEntry createInitTabEntry(int id, InitType type, int level, UUID templateID, boolean forking, String comment, boolean enabled);
}
