/*
 * Exposes a STRING parameter to XPath as an xs:string value. The constructor hands the function
 * name, the result item type and STRING to the base class, and getValue reads the text by
 * parameter name.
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
 * XPath function <code>exm:stringParameter(name)</code>: the string value of the parameter.
 */
public class ParameterStringProviderFunction extends AbstractParameterProviderFunction
{
	public ParameterStringProviderFunction(Supplier<ParameterDataContext> dataContextSupplier)
	{
		super("stringParameter", ItemType.STRING, AdeptDataType.STRING, dataContextSupplier);
	}

	@Override
	protected XdmValue getValue(ParameterDataContext dc, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException, SaxonApiException
	{
		// The text is wrapped unchanged as an atomic xs:string. It is never parsed as markup, so
		// it needs none of the escaping that the element-building function applies.
		return new XdmAtomicValue(dc.retrieveStringParameterValue(name));
	}
}
