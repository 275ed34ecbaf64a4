package de.bellero.adept2.model.inittab.defaultimplementation;

import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitType;

import java.util.UUID;

/**
 * Default implementation of {@link InitTabEntry}: an immutable value object.
 */
public class DefaultInitTabEntry implements InitTabEntry {

	private static final long serialVersionUID = 1L;

	private final int id;

	private final InitType initType;

	private final int level;

	private final UUID templateID;

	private final boolean forking;

	private final String comment;

	private final boolean enabled;

	/**
	 * @param id the ID of the entry
	 * @param initType the type of the entry
	 * @param level the level of the entry
	 * @param templateID the ID of the process template to be instantiated
	 * @param forking whether the next level may start before the instance has finished
	 * @param comment a human readable description of the purpose of the entry
	 * @param enabled whether the entry is enabled
	 */
	public DefaultInitTabEntry(int id, InitType initType, int level, UUID templateID, boolean forking, String comment, boolean enabled) {
		// Values are stored without checks: a null type, template ID or comment is kept, and the
		// rule that a level is unique per type is not enforced here.
		this.id = id;
		this.initType = initType;
		this.level = level;
		this.templateID = templateID;
		this.forking = forking;
		this.comment = comment;
		this.enabled = enabled;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public InitType getInitType() {
		return initType;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public UUID getTemplateID() {
		return templateID;
	}

	@Override
	public boolean isForking() {
		return forking;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		// The id comes after '#' and the rest is joined by colons; null fields print as "null".
		// E.g. "#3 RESPAWN:2:" then the UUID, then ":true:null:false".
		return String.format("#%d %s:%d:%s:%s:%s:%s", id, initType, level, templateID, forking, comment, enabled);
	}
}
