package de.bellero.adept2.model.inittab;

import java.io.Serializable;
import java.util.UUID;

/**
 * An entry of the init tab: a process template that is instantiated at a level of an
 * {@link InitType}.
 */
public interface InitTabEntry extends Serializable {

	/**
	 * @return the ID of the entry
	 */
	int getID();

	/**
	 * @return the type of the entry
	 */
	InitType getInitType();

	/**
	 * @return the level of the entry; unique among the entries of the same type
	 */
	int getLevel();

	/**
	 * @return the ID of the process template to be instantiated
	 */
	UUID getTemplateID();

	/**
	 * @return whether the next level may start before the instance of this entry has finished
	 */
	boolean isForking();

	/**
	 * @return a human readable description of the purpose of this entry
	 */
	String getComment();

	/**
	 * @return whether the entry is enabled
	 */
	boolean isEnabled();
}
