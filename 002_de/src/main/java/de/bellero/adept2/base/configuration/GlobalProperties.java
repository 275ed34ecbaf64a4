package de.bellero.adept2.base.configuration;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Global properties of the platform and its environment. The directories of the platform default
 * to subdirectories of the working directory unless a {@link ConfigurationPropertyProvider} names
 * them (<code>arflow.datadir</code>, <code>arflow.libdir</code>, <code>arflow.logdir</code>).
 */
public final class GlobalProperties
{
	/** The name of the property of the data directory. */
	public static final String	DATA_DIR	= "arflow.datadir";
	/** The name of the property of the library directory. */
	public static final String	LIB_DIR		= "arflow.libdir";
	/** The name of the property of the log directory. */
	public static final String	LOG_DIR		= "arflow.logdir";

	private GlobalProperties()
	{
	}

	/**
	 * @return the name of the operating system the JVM runs on, never <code>null</code>
	 */
	public static String getOsName()
	{
		// The empty-string fallback spares callers a null check.
		String ret = System.getProperty("os.name");
		return (null != ret) ? ret : "";
	}

	/**
	 * @return the UTF-8 charset
	 */
	public static Charset getUtf8Charset()
	{
		return StandardCharsets.UTF_8;
	}

	/**
	 * @return the default data directory: <code>data</code> in the working directory
	 */
	public static String getDataDir()
	{
		// user.dir is read on each call, so a later change of that property changes the result.
		// The directory is neither created nor checked.
		return new File(System.getProperty("user.dir"), "data").getPath();
	}

	/**
	 * @return the default library directory: <code>lib</code> in the working directory
	 */
	public static String getLibDir()
	{
		return new File(System.getProperty("user.dir"), "lib").getPath();
	}

	/**
	 * @return the default log directory: <code>log</code> in the working directory
	 */
	public static String getLogDir()
	{
		return new File(System.getProperty("user.dir"), "log").getPath();
	}

	/**
	 * @param name
	 *            the name of a directory property ({@link #DATA_DIR}, {@link #LIB_DIR}, {@link #LOG_DIR})
	 * @return the default of the directory or <code>null</code> if the name is not a directory property
	 */
	public static String getDefaultDir(String name)
	{
		// Only the three directory names have a default. Any other name, including null, gives
		// null, which lets a provider report the property as unknown.
		if (DATA_DIR.equals(name))
			return getDataDir();
		if (LIB_DIR.equals(name))
			return getLibDir();
		if (LOG_DIR.equals(name))
			return getLogDir();
		return null;
	}
}
