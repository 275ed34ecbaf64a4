package de.bellero.adept2.core.runtimemanager.registry;

import java.net.URL;
import java.net.URLStreamHandlerFactory;

/**
 * A URL class loader whose class path can be extended, e.g. with the class path of a wrapping component.
 */
public class URLClassLoader extends java.net.URLClassLoader
{
	static
	{
		// A loader is only parallel capable if it and all its superclasses register, so every
		// subclass here registers as well.
		registerAsParallelCapable();
	}

	/**
	 * @param name
	 *            the name of the loader
	 * @param urls
	 *            the class path
	 * @param parent
	 *            the parent loader
	 */
	public URLClassLoader(String name, URL[] urls, ClassLoader parent)
	{
		super(name, urls, parent);
	}

	/**
	 * @param urls
	 *            the class path
	 * @param parent
	 *            the parent loader
	 * @param factory
	 *            the stream handler factory
	 */
	public URLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory)
	{
		super(urls, parent, factory);
	}

	/**
	 * Adds entries to the class path (entries already on it are skipped).
	 *
	 * @param urls
	 *            the entries, may be {@code null}
	 */
	public void addURLs(URL[] urls)
	{
		if (null == urls)
			return;
		// The snapshot is taken once, so only entries already on the path before this call are
		// skipped.
		java.util.List<URL> current = java.util.Arrays.asList(getURLs());
		for (URL url : urls)
		{
			if (null != url && !current.contains(url))
				addURL(url);
		}
	}
}
