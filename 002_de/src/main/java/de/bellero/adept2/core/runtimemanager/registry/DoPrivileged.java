package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.runtimeenvironment.SharingComponentClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the class loaders of executable components. (The creation used to run as privileged action under a security
 * manager; the JVM no longer uses one, so the loaders are created directly.)
 * <p>
 * Classes of the Java platform and of the BelleRo API (<code>de.bellero.</code>) are always taken from the parent, so
 * the components and the runtime manager share them; the native library classes are shared through the
 * {@link NatLibSharingLoader}.
 */
public final class DoPrivileged
{
	/** The packages always loaded by the parent. */
	private static final String[] PARENT_FIRST = { "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.",
			"org.xml.", "de.bellero." };

	private DoPrivileged()
	{
	}

	/**
	 * @param cls
	 *            a class
	 * @return its class loader
	 */
	public static ClassLoader getClassLoader(Class<?> cls)
	{
		return cls.getClassLoader();
	}

	/**
	 * @param packages
	 *            the packages of classes accessing native libraries
	 * @param classes
	 *            the classes accessing native libraries
	 * @return the loader sharing these classes, parent of the component loaders
	 */
	public static NatLibSharingLoader getNatLibSharingLoader(String[] packages, String[] classes)
	{
		// The shared loader sits below the loader of the runtime manager, so it sees the same API
		// and library classes.
		return new NatLibSharingLoader(DoPrivileged.class.getClassLoader(), packages, classes);
	}

	/**
	 * Creates a loader that looks for classes and resources in its own class path before its parent (except the shared
	 * platform classes), below the loader of the given class.
	 *
	 * @param urls
	 *            the class path
	 * @param parentOf
	 *            the class whose loader is the parent
	 * @param name
	 *            the name of the loader
	 * @return the loader
	 */
	public static ClassLoader getOwnResFirstClassLoader(URL[] urls, Class<?> parentOf, String name)
	{
		return new OwnResFirstClassLoader(name, urls, parentOf.getClassLoader(), false);
	}

	/**
	 * Creates a loader that looks for classes and resources in its own class path before its parent (except the shared
	 * platform classes); a loader of a system component looks in its parent first.
	 *
	 * @param urls
	 *            the class path
	 * @param parent
	 *            the parent loader
	 * @param name
	 *            the name of the loader
	 * @param systemEnvironment
	 *            whether the loader is for a system component
	 * @return the loader
	 */
	public static ClassLoader getOwnResFirstClassLoader(URL[] urls, ClassLoader parent, String name,
			boolean systemEnvironment)
	{
		return new OwnResFirstClassLoader(name, urls, parent, systemEnvironment);
	}

	/**
	 * @param urls
	 *            the class path
	 * @param parent
	 *            the parent loader
	 * @return a plain (parent first) URL class loader
	 */
	public static ClassLoader getURLClassloader(URL[] urls, NatLibSharingLoader parent)
	{
		return new URLClassLoader("system-component", urls, parent);
	}

	/**
	 * Creates the loader of a component that shares only the platform classes, the configured packages and classes
	 * (except the forbidden ones) and the native library classes.
	 *
	 * @param urls
	 *            the class path
	 * @param parent
	 *            the loader sharing the native library classes
	 * @param sharedPackages
	 *            further shared packages, may be {@code null}
	 * @param forbiddenClasses
	 *            classes of shared packages that are not shared, may be {@code null}
	 * @param sharedClasses
	 *            further shared classes, may be {@code null}
	 * @param isShared
	 *            whether the loader is shared by several components
	 * @return the loader
	 */
	public static ClassLoader getComponentClassloader(URL[] urls, NatLibSharingLoader parent, String[] sharedPackages,
			String[] forbiddenClasses, String[] sharedClasses, boolean isShared)
	{
		return new ComponentClassLoader(urls, parent, sharedPackages, forbiddenClasses, sharedClasses, isShared);
	}

	/** @return whether the class always comes from the parent */
	static boolean isParentFirst(String className)
	{
		// Every prefix ends with a dot, so "javassist.X" does not match "java." while
		// "java.util.List" does.
		for (String p : PARENT_FIRST)
			if (className.startsWith(p))
				return true;
		return false;
	}

	/**
	 * A loader looking in its own class path first.
	 */
	static class OwnResFirstClassLoader extends URLClassLoader implements SharingComponentClassLoader
	{
		static
		{
			registerAsParallelCapable();
		}

		/** Whether all classes are looked up in the parent first. */
		private final boolean parentFirst;

		OwnResFirstClassLoader(String name, URL[] urls, ClassLoader parent, boolean parentFirst)
		{
			super(name, urls, parent);
			this.parentFirst = parentFirst;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			// The loaders are parallel capable, so the lock is per class name. The findLoadedClass
			// check under that lock keeps two threads from defining the same class twice.
			synchronized (getClassLoadingLock(name))
			{
				Class<?> c = findLoadedClass(name);
				if (null == c)
				{
					// In parent-first order the own class path is only the fallback. In the other
					// branch the parent is the fallback. If neither finds the class, the exception
					// of the fallback propagates.
					if (parentFirst || isParentFirst(name) || isNativeLibraryClass(name))
					{
						try
						{
							c = getParent().loadClass(name);
						}
						catch (ClassNotFoundException cnfe)
						{
							c = findClass(name);
						}
					}
					else
					{
						try
						{
							c = findClass(name);
						}
						catch (ClassNotFoundException cnfe)
						{
							c = getParent().loadClass(name);
						}
					}
				}
				// Here c is never null, because both branches either return a class or throw.
				if (resolve)
					resolveClass(c);
				return c;
			}
		}

		@Override
		public URL getResource(String name)
		{
			URL ret = null;
			// A system loader skips its own path here. super.getResource then searches the parent
			// first.
			if (!parentFirst)
				ret = findResource(name);
			if (null == ret)
				ret = super.getResource(name);
			return ret;
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException
		{
			if (parentFirst)
				return super.getResources(name);
			// The LinkedHashSet keeps the own resources ahead of the parent's and drops URLs that
			// both return.
			Set<URL> ret = new LinkedHashSet<>(Collections.list(findResources(name)));
			ret.addAll(Collections.list(getParent().getResources(name)));
			return Collections.enumeration(ret);
		}

		/** @return whether the class accesses native libraries shared by a parent */
		private boolean isNativeLibraryClass(String name)
		{
			// The first NatLibSharingLoader among the ancestors decides. Without one, no class
			// counts as a native library class.
			ClassLoader p = getParent();
			while (null != p)
			{
				if (p instanceof NatLibSharingLoader)
					return ((NatLibSharingLoader) p).isNativeLibraryClass(name);
				p = p.getParent();
			}
			return false;
		}

		@Override
		public boolean isSharedClass(Class<?> cls)
		{
			// Any class not defined by this loader counts as shared, including the classes
			// delegated to the parent.
			return cls.getClassLoader() != this;
		}
	}

	/**
	 * A loader sharing only the platform classes and the configured ones.
	 */
	static class ComponentClassLoader extends URLClassLoader implements SharingComponentClassLoader
	{
		static
		{
			registerAsParallelCapable();
		}

		private final NatLibSharingLoader natLibLoader;

		private final List<String> sharedPackages;

		private final List<String> forbiddenClasses;

		private final List<String> sharedClasses;

		private final boolean shared;

		ComponentClassLoader(URL[] urls, NatLibSharingLoader parent, String[] sharedPackages, String[] forbiddenClasses,
				String[] sharedClasses, boolean shared)
		{
			super("component", urls, parent);
			this.natLibLoader = parent;
			// Null and blank entries are dropped and the others trimmed, because matching below is
			// exact.
			this.sharedPackages = trimmed(sharedPackages);
			this.forbiddenClasses = trimmed(forbiddenClasses);
			this.sharedClasses = trimmed(sharedClasses);
			this.shared = shared;
		}

		private static List<String> trimmed(String[] values)
		{
			List<String> ret = new ArrayList<>();
			if (null != values)
				for (String v : Arrays.asList(values))
					if (null != v && !v.trim().isEmpty())
						ret.add(v.trim());
			return ret;
		}

		/** @return whether the class is taken from the parent */
		private boolean isShared(String name)
		{
			// Forbidden classes are checked first, so they override shared packages, shared
			// classes, the parent-first prefixes and the native library classes.
			if (forbiddenClasses.contains(name))
				return false;
			if (isParentFirst(name) || sharedClasses.contains(name) || natLibLoader.isNativeLibraryClass(name))
				return true;
			for (String p : sharedPackages)
				if (name.startsWith(p + "."))
					return true;
			return false;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			synchronized (getClassLoadingLock(name))
			{
				Class<?> c = findLoadedClass(name);
				if (null == c)
				{
					// There is no fallback. A shared class missing in the parent, or an own class
					// missing on the class path, ends in ClassNotFoundException, which keeps the
					// components isolated.
					if (isShared(name))
						c = getParent().loadClass(name);
					else
						c = findClass(name);
				}
				if (resolve)
					resolveClass(c);
				return c;
			}
		}

		@Override
		public boolean isSharedClass(Class<?> cls)
		{
			// A loader shared by several components reports every class as shared.
			return shared || cls.getClassLoader() != this;
		}
	}
}
