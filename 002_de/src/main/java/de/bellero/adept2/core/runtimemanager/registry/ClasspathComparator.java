package de.bellero.adept2.core.runtimemanager.registry;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders class path entries for a component class loader: class folders before archives (so classes of a folder win
 * over those of a library), each in lexical order, so the search order does not depend on the order the entries were
 * collected in.
 */
public class ClasspathComparator implements Comparator<String>, Serializable
{
	/**
	 * Fixed so that serialized instances stay compatible even though the class has no fields.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(String cp1, String cp2)
	{
		int rank1 = rank(cp1);
		int rank2 = rank(cp2);
		// Ranks are only 0 or 1, so their difference cannot overflow. Entries of equal rank fall
		// back to the case-sensitive lexical order.
		if (rank1 != rank2)
			return rank1 - rank2;
		return cp1.compareTo(cp2);
	}

	/** @return 0 for a folder, 1 for an archive */
	private static int rank(String cp)
	{
		// Locale.ROOT keeps the suffix check for ".JAR" or ".ZIP" independent of the default
		// locale.
		String lower = cp.toLowerCase(Locale.ROOT);
		return (lower.endsWith(".jar") || lower.endsWith(".zip")) ? 1 : 0;
	}
}
