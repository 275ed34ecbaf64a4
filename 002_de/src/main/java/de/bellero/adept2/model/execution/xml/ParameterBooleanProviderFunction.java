/*
 * Registers the XPath function booleanParameter in the namespace of
 * AbstractParameterProviderFunction, limited to boolean parameters. The base call checks the data
 * context, the declared type and a null value before calling getValue, so this class only converts
 * a present value.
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
 * XPath function <code>exm:booleanParameter(name)</code>: the boolean value of the parameter.
 */
public class ParameterBooleanProviderFunction extends AbstractParameterProviderFunction
{
	public ParameterBooleanProviderFunction(Supplier<ParameterDataContext> dataContextSupplier)
	{
		// The result is a boolean that may occur zero or one times, so a missing value yields the
		// empty sequence rather than false.
		super("booleanParameter", ItemType.BOOLEAN, AdeptDataType.BOOLEAN, dataContextSupplier);
	}

	@Override
	protected XdmValue getValue(ParameterDataContext dc, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException, SaxonApiException
	{
		// Reached only for a declared boolean parameter with a value, so the read fails only if
		// the stored object is not a Boolean. The base class rethrows that failure as a
		// SaxonApiException.
		return new XdmAtomicValue(dc.retrieveBooleanParameterValue(name));
	}
}
