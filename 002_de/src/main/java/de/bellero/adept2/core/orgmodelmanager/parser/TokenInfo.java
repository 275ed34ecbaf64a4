package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * Where a part of an org policy was found in its text: the first and the last column, both
 * zero-based.
 */
public class TokenInfo {

	private final int beginColumn;
	private final int endColumn;

	/**
	 * @param beginColumn the first column
	 * @param endColumn the last column
	 */
	public TokenInfo(int beginColumn, int endColumn) {
		// Both columns are inclusive, so a token of n characters spans endColumn - beginColumn + 1
		// = n columns; for example, 3 to 5 for three characters.
		this.beginColumn = beginColumn;
		this.endColumn = endColumn;
	}

	/**
	 * @return the first column
	 */
	public int getBeginColumn() {
		return beginColumn;
	}

	/**
	 * @return the last column
	 */
	public int getEndColumn() {
		return endColumn;
	}
}
