package de.bellero.adept2.core.runtimemanager.registry;

import java.net.URL;

/**
 * The parent of the component class loaders sharing the classes that access native libraries: a native library can be
 * loaded by one class loader of the JVM only, so the classes of the configured packages and the configured classes are
 * always loaded by the loader of the platform and shared by all components. All other classes are delegated to the
 * platform loader as well, so a component loader below decides itself what it loads first.
 */
public class NatLibSharingLoader extends URLClassLoader
{
	static
	{
		registerAsParallelCapable();
	}

	/** The packages (with their sub-packages) of classes accessing native libraries. */
	private final String[] packages;

	/** The classes accessing native libraries. */
	private final String[] classes;

	/**
	 * @param parent
	 *            the loader of the platform
	 * @param packages
	 *            the shared packages, may be {@code null}
	 * @param classes
	 *            the shared classes, may be {@code null}
	 */
	public NatLibSharingLoader(ClassLoader parent, String[] packages, String[] classes)
	{
		// The loader has no class path of its own, so every class is looked up through the parent.
		super("natlib-sharing", new URL[0], parent);
		// The arrays are copied, so later changes by the caller cannot change which classes are
		// shared.
		this.packages = null == packages ? new String[0] : packages.clone();
		this.classes = null == classes ? new String[0] : classes.clone();
	}

	/**
	 * @param className
	 *            a class name
	 * @return whether the class accesses native libraries and must be shared
	 */
	public boolean isNativeLibraryClass(String className)
	{
		for (String cls : classes)
			if (cls.trim().equals(className))
				return true;
		for (String pkg : packages)
		{
			String p = pkg.trim();
			// Blank entries are skipped. The dot limits matches to the package and its
			// sub-packages: "a.b" matches "a.b.C" but not "a.bc.D".
			if (!p.isEmpty() && (className.startsWith(p + ".")))
				return true;
		}
		return false;
	}
}
