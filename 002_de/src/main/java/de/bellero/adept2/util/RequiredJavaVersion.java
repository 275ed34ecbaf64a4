package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;

/**
 * Checks whether the running Java platform is recent enough for a product. All products need the
 * Java release the code is built for.
 */
public final class RequiredJavaVersion {

	/** the feature release of Java the code is built for */
	private static final int REQUIRED_FEATURE = 17;

	private RequiredJavaVersion() {
	}

	/**
	 * @param productName the name of the product, may be <code>null</code>
	 * @return whether the check fails, and a message to show or <code>null</code>
	 */
	public static Pair<Boolean, String> checkJavaProduct(String productName) {
		JavaVersion current = JavaVersion.getCurrent();
		Pair<Boolean, String> ret;
		// For example, feature release 11 fails with "This program needs Java 17 or later, but
		// runs on ..." when no name is given.
		if (current.getFeature() < REQUIRED_FEATURE) {
			String msg = "%s needs Java %d or later, but runs on %s.";
			ret = new Pair<>(Boolean.TRUE,
					String.format(msg, null == productName ? "This program" : productName, REQUIRED_FEATURE, current));
		}
		else {
			// TRUE means the check fails; a passing check carries no message.
			ret = new Pair<>(Boolean.FALSE, null);
		}
		return ret;
	}
}
