package de.bellero.adept2.model.common.systemdata;

/**
 * Creates {@link SystemDataFormatter}s.
 */
public interface SystemDataFormatterFactory {

	/**
	 * @param formatterClass the class of the formatter
	 * @return a formatter of the given class
	 * @throws UnknownFormatterException if no formatter of the class can be created
	 */
	SystemDataFormatter createFormatter(Class<? extends SystemDataFormatter> formatterClass) throws UnknownFormatterException;
}
