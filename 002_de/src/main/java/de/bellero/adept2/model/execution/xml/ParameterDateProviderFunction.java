/*
 * Exposes a DATE parameter to XPath as an xs:dateTime value. The constructor hands the function
 * name, the result item type and the expected parameter type to the base class, and getValue
 * converts the value it reads by parameter name.
 */
package de.bellero.adept2.model.execution.xml;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;

import java.util.function.Supplier;

/**
 * XPath function <code>exm:dateParameter(name)</code>: the date (as xs:dateTime) value of the parameter.
 */
public class ParameterDateProviderFunction extends AbstractParameterProviderFunction
{
	public ParameterDateProviderFunction(Supplier<ParameterDataContext> dataContextSupplier)
	{
		super("dateParameter", ItemType.DATE_TIME, AdeptDataType.DATE, dataContextSupplier);
	}

	@Override
	protected XdmValue getValue(ParameterDataContext dc, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException, SaxonApiException
	{
		// The instant's ISO-8601 text is always in UTC with a trailing Z, a form that xs:dateTime
		// accepts. Building the atomic value with DATE_TIME parses that text back into a typed
		// value.
		return new XdmAtomicValue(dc.retrieveDateParameterValue(name).toInstant().toString(), ItemType.DATE_TIME);
	}
}
