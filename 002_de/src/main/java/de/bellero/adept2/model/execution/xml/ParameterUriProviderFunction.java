/*
 * Exposes a URI parameter to XPath as an xs:anyURI value. The constructor hands the function name,
 * the result item type and URI to the base class, and getValue reads the value by parameter name.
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
 * XPath function <code>exm:uriParameter(name)</code>: the URI value of the parameter.
 */
public class ParameterUriProviderFunction extends AbstractParameterProviderFunction
{
	public ParameterUriProviderFunction(Supplier<ParameterDataContext> dataContextSupplier)
	{
		super("uriParameter", ItemType.ANY_URI, AdeptDataType.URI, dataContextSupplier);
	}

	@Override
	protected XdmValue getValue(ParameterDataContext dc, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException, SaxonApiException
	{
		// The URI overload of XdmAtomicValue produces an xs:anyURI from the URI's text form.
		return new XdmAtomicValue(dc.retrieveURIParameterValue(name));
	}
}
