package de.bellero.adept2.xml1.util.ws;

import de.bellero.adept2.xml1.WsdlPath;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Tools for the web services of the XML1 implementation. Their WSDL and XSD files are resources
 * below the package of {@link WsdlPath} (the base of the deployed web applications): the files of
 * the web services of a package <code>de.bellero.adept2.xml1.a.b</code> are in
 * <code>WEB-INF/wsdl/a/b</code>.
 */
public class WebServiceTools {

	/** The directory of the WSDL files relative to the package of {@link WsdlPath}. */
	protected static final String WSDL_DIR = "WEB-INF/wsdl";

	/** The name of the schema of the listener web services. */
	protected static final String LISTENER_SCHEMA = "listenerTypes.xsd";

	/** The schemas loaded so far by their URL. */
	private static final Map<String, Schema> SCHEMAS = new ConcurrentHashMap<>();

	/**
	 * Gets the location of the WSDL files of the web services in the package of a class.
	 * 
	 * @param cls
	 *            a class of the XML1 implementation
	 * @return the location relative to the package of {@link WsdlPath}, e.g.
	 *         <code>WEB-INF/wsdl/core/worklistmanager</code>
	 */
	public static String getWSDLLocation(Class<?> cls) {
		String base = WsdlPath.class.getPackage().getName();
		String pkg = cls.getPackage().getName();
		if (!pkg.startsWith(base)) {
			String msg = "The class '%s' is not part of the XML1 implementation ('%s').";
			throw new IllegalArgumentException(String.format(msg, cls.getName(), base));
		}
		// Example: base de.bellero.adept2.xml1 and package
		// de.bellero.adept2.xml1.core.worklistmanager give rel "core.worklistmanager", which
		// becomes WEB-INF/wsdl/core/worklistmanager. The base package itself gives WEB-INF/wsdl.
		String rel = pkg.substring(base.length());
		if (rel.startsWith(".")) {
			rel = rel.substring(1);
		}
		return rel.isEmpty() ? WSDL_DIR : String.format("%s/%s", WSDL_DIR, rel.replace('.', '/'));
	}

	/**
	 * Loads a schema (with the schemas it imports and includes).
	 * 
	 * @param cls
	 *            a class of the XML1 implementation whose class loader provides the schema
	 * @param rootXSDName
	 *            the name of the schema file relative to the package of {@link WsdlPath}
	 * @return the schema
	 * @throws SAXException
	 *             if the schema cannot be found or parsed
	 */
	public static Schema getSchema(Class<?> cls, String rootXSDName) throws SAXException {
		// Resource names use slashes and no leading slash, for example
		// de/bellero/adept2/xml1/WEB-INF/wsdl/listenerTypes.xsd.
		String path = String.format("%s/%s", WsdlPath.class.getPackage().getName().replace('.', '/'), rootXSDName);
		ClassLoader cl = cls.getClassLoader();
		// A null class loader stands for the bootstrap loader, so the lookup uses the system
		// loader instead.
		URL url = null == cl ? ClassLoader.getSystemResource(path) : cl.getResource(path);
		if (null == url) {
			String msg = "The schema '%s' cannot be found (for class '%s').";
			throw new SAXException(String.format(msg, path, cls.getName()));
		}

		// The cache is keyed by the resolved URL, so the same name found by different class
		// loaders can be cached twice. Concurrent first calls may each parse the schema, and the
		// map keeps the last one put.
		String key = url.toExternalForm();
		Schema ret = SCHEMAS.get(key);
		if (null == ret) {
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			ret = sf.newSchema(url);
			SCHEMAS.put(key, ret);
		}
		return ret;
	}

	/**
	 * Loads the schema of the listener web services (<code>listenerTypes.xsd</code>) in the WSDL
	 * location of the class.
	 * 
	 * @param cls
	 *            a class of the XML1 implementation
	 * @return the schema
	 * @throws SAXException
	 *             if the schema cannot be found or parsed
	 */
	public static Schema getListenerSchema(Class<?> cls) throws SAXException {
		// Example: a class in package xml1.core loads WEB-INF/wsdl/core/listenerTypes.xsd.
		return getSchema(cls, String.format("%s/%s", getWSDLLocation(cls), LISTENER_SCHEMA));
	}
}
