package de.bellero.adept2.base.configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helps managing the levels of {@link Logger}s.
 */
public final class LoggerManager
{
	private LoggerManager()
	{
	}

	/**
	 * Adjusts the level of the logger such that records of the given level are logged. A logger
	 * already logging the given level keeps its (finer) level.
	 * 
	 * @param level
	 *            the level that is to be logged
	 * @param logger
	 *            the logger to adjust
	 */
	public static void adjustLogLevel(Level level, Logger logger)
	{
		// isLoggable takes inherited levels into account, so this only makes the logger more
		// detailed and never less. The level is set on this logger only.
		if (!logger.isLoggable(level))
			logger.setLevel(level);
	}
}
