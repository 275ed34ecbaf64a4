package de.bellero.adept2.base.configuration;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Global properties of the platform and its environment.
 */
public final class GlobalProperties
{
	private GlobalProperties()
	{
	}

	/**
	 * @return the name of the operating system the JVM runs on, never <code>null</code>
	 */
	public static String getOsName()
	{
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
}
