/*
 * Turns a lower-layer data-source failure into an IlmException.
 */
package de.bellero.ilm.util;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DataSourceException")
public class DataSourceException extends IlmException {

	private static final long serialVersionUID = 1L;

	public DataSourceException() {
	}

	/**
	 * Takes over the wrapped exception's message, cause and stack trace; the wrapped exception
	 * itself is not kept as cause.
	 */
	public DataSourceException(@NotNull de.bellero.adept2.util.DataSourceException dse) {
		super(dse);
	}
}
