package de.bellero.adept2.xml1;

/**
 * This is just a dummy interface in order to have a class within the XML1 implementation's namespace. Main purpose is to tell the {@link ClassLoader} where to find local WSDL and
 * XSD files when running from a runnable JAR file.
 */
public interface WsdlPath {
	// just a dummy
}
