package de.bellero.adept2.model.runtimeenvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects of the classes of an executable component. The classes are resolved through the
 * context class loader of the current thread, which for the thread of a component is the class
 * loader of the component; classes that loader does not know are resolved as by any object input
 * stream.
 */
public class ComponentObjectInputStream extends ObjectInputStream
{
	/**
	 * @param in
	 *            the stream to read from
	 * @throws IOException
	 *             if the stream header cannot be read
	 */
	public ComponentObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		// Without a context class loader, only the default resolution is used.
		if (null != contextLoader)
		{
			try
			{
				// initialize=false loads the class without running its static initialisers, as
				// default resolution also does.
				return Class.forName(desc.getName(), false, contextLoader);
			}
			catch (ClassNotFoundException cnfe)
			{
				// fall back to the default resolution (also for primitive types)
			}
		}
		return super.resolveClass(desc);
	}
}
