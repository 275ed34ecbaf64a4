/*
 * Exposes a USERDEFINED parameter to XPath as xs:base64Binary. The constructor hands the function
 * name, the result item type and USERDEFINED to the base class, and getValue reads the stored
 * bytes by parameter name and encodes them.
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

import java.util.Base64;
import java.util.function.Supplier;

/**
 * XPath function <code>exm:udtParameter(name)</code>: the user-defined (its content base64 encoded) value of the parameter.
 */
public class ParameterUdtProviderFunction extends AbstractParameterProviderFunction
{
	public ParameterUdtProviderFunction(Supplier<ParameterDataContext> dataContextSupplier)
	{
		super("udtParameter", ItemType.BASE64_BINARY, AdeptDataType.USERDEFINED, dataContextSupplier);
	}

	@Override
	protected XdmValue getValue(ParameterDataContext dc, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException, SaxonApiException
	{
		// The bytes are base64 encoded, and that text is then parsed as xs:base64Binary, so the
		// XPath value carries the original bytes. For example, the bytes 0x01 0x02 give the text
		// AQI=.
		return new XdmAtomicValue(Base64.getEncoder().encodeToString(dc.retrieveUDTParameterValue(name).getValueAsArray()),
				ItemType.BASE64_BINARY);
	}
}
