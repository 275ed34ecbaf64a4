package de.bellero.adept2.base.registry;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A class loader that looks for classes and resources in its own URLs before it asks its parent
 * (child first), so a plugin can bring its own versions of classes. Classes of the Java platform
 * are always loaded by the parent.
 */
public class OwnResFirstClassLoader extends URLClassLoader
{
	static
	{
		ClassLoader.registerAsParallelCapable();
	}

	/**
	 * @param urls
	 *            the own URLs
	 * @param parent
	 *            the parent class loader
	 */
	public OwnResFirstClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		synchronized (getClassLoadingLock(name))
		{
			Class<?> ret = findLoadedClass(name);
			if (null == ret)
			{
				if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun."))
				{
					ret = super.loadClass(name, false);
				}
				else
				{
					try
					{
						ret = findClass(name);
					}
					catch (ClassNotFoundException cnfe)
					{
						ret = super.loadClass(name, false);
					}
				}
			}
			if (resolve)
				resolveClass(ret);
			return ret;
		}
	}

	@Override
	public URL getResource(String name)
	{
		URL ret = findResource(name);
		return (null != ret) ? ret : super.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException
	{
		List<URL> ret = new ArrayList<URL>(Collections.list(findResources(name)));
		ClassLoader parent = getParent();
		Enumeration<URL> parentResources = (null != parent) ? parent.getResources(name) : ClassLoader.getSystemResources(name);
		while (parentResources.hasMoreElements())
			ret.add(parentResources.nextElement());
		return Collections.enumeration(ret);
	}
}
