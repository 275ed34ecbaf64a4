package de.bellero.adept2.model.inittab.defaultimplementation;

import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.inittab.InitType;

import org.apache.commons.configuration2.Configuration;

import java.util.UUID;

/**
 * Default implementation of {@link InitTabFactory}.
 */
public class DefaultInitTabFactory implements InitTabFactory {

	/**
	 * The configuration is accepted but not read.
	 *
	 * @param configuration the configuration of this factory
	 */
	public DefaultInitTabFactory(Configuration configuration) {
	}

	@Override
	public InitTabEntry createInitTabEntry(int id, InitType type, int level, UUID templateID, boolean forking, String comment, boolean enabled) {
		// The arguments go through unchanged, and the entry does no validation either, so any
		// checks are up to the caller.
		return new DefaultInitTabEntry(id, type, level, templateID, forking, comment, enabled);
	}
}
