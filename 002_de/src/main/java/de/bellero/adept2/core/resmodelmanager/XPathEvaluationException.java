package de.bellero.adept2.core.resmodelmanager;

/**
 * Signals that an XPath expression on the resource model is invalid or could not be evaluated.
 */
public class XPathEvaluationException extends Exception {

	/**
	 * Fixed so that serialised instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/** The XPath expression, may be <code>null</code>. */
	private final String xPath;

	/**
	 * @param message
	 *            The description of the problem.
	 */
	public XPathEvaluationException(String message) {
		super(message);
		// Without an expression, getXPath returns null.
		this.xPath = null;
	}

	/**
	 * @param xPath
	 *            The XPath expression.
	 * @param message
	 *            The description of the problem.
	 */
	public XPathEvaluationException(String xPath, String message) {
		super(message);
		this.xPath = xPath;
	}

	/**
	 * @return The XPath expression, may be <code>null</code>.
	 */
	public String getXPath() {
		return this.xPath;
	}
}
