package de.bellero.adept2.core.logmanager.logs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tools for the columns of the execution history.
 */
public final class ExecutionHistoryTools
{
	/** The separator of the execution manager URIs within the column <code>executionManagerURIs</code>. */
	public static final String URI_SEPARATOR = "::";

	private ExecutionHistoryTools()
	{
	}

	/**
	 * Splits the value of the column <code>executionManagerURIs</code> (the URIs joined with {@value #URI_SEPARATOR}).
	 *
	 * @param uris
	 *            the column value, may be {@code null}
	 * @return the URIs, {@code null} for {@code null}; empty parts are skipped
	 * @throws URISyntaxException
	 *             if a part is no URI
	 */
	public static URI[] splitExecutionManagerURIs(String uris) throws URISyntaxException
	{
		if (null == uris)
			return null;
		List<URI> ret = new ArrayList<>();
		// split takes a regex, but "::" has no special characters, so it splits literally. Parts
		// are trimmed and empty ones skipped: "a:: b::" gives [a, b], while "" and " :: " give an
		// empty array.
		for (String part : uris.split(URI_SEPARATOR))
		{
			String p = part.trim();
			if (!p.isEmpty())
				ret.add(new URI(p));
		}
		return ret.toArray(new URI[ret.size()]);
	}
}
