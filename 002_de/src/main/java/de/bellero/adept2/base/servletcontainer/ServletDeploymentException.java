package de.bellero.adept2.base.servletcontainer;

/**
 * Signals that a web application cannot be deployed to or removed from the servlet container.
 */
public class ServletDeploymentException extends Exception {

	private static final long serialVersionUID = 2952093614468271105L;

	/**
	 * @param message
	 *            the message
	 */
	public ServletDeploymentException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 *            the cause
	 */
	public ServletDeploymentException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public ServletDeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
