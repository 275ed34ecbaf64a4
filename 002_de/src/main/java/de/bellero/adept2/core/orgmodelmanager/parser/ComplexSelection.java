package de.bellero.adept2.core.orgmodelmanager.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Selections combined by AND (<code>&amp;</code>) or OR (<code>|</code>).
 */
public class ComplexSelection extends Selection {

	/**
	 * How the sub selections are combined.
	 */
	public enum Type {
		/** all must hold */
		CONJUNCTION,
		/** one must hold */
		DISJUNCTION
	}

	private final Type type;
	/**
	 * The sub selections are kept in the order they were added.
	 */
	private final List<Selection> subSelections = new ArrayList<>();

	/**
	 * @param type how the sub selections are combined
	 */
	public ComplexSelection(Type type) {
		this.type = type;
	}

	/**
	 * @return how the sub selections are combined
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @param selection the selection to add
	 */
	public void addSubSelection(Selection selection) {
		subSelections.add(selection);
	}

	/**
	 * @param index the position
	 * @return the sub selection at the position
	 */
	public Selection getSubSelectionAt(int index) {
		return subSelections.get(index);
	}

	/**
	 * @return the number of sub selections
	 */
	public int getSubSelectionCount() {
		return subSelections.size();
	}
}
