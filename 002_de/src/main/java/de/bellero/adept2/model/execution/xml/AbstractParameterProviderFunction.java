package de.bellero.adept2.model.execution.xml;

import de.bellero.adept2.model.common.xml.XPathFunction;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;

import java.util.function.Supplier;

/**
 * Base of the XPath extension functions (namespace {@value #NAMESPACE}) that give the value of a
 * parameter of the parameter data context the supplier holds for the evaluating thread. The
 * single argument is the name of the parameter; without a data context, for an unknown parameter
 * or without a value the result is the empty sequence.
 */
public abstract class AbstractParameterProviderFunction extends XPathFunction
{
	/** the namespace of the functions */
	public static final String NAMESPACE = "http://bellero.com/model/execution/xml";

	/** gives the data context of the evaluation */
	protected final Supplier<ParameterDataContext> dataContextSupplier;

	/** the data type of the parameters the function reads, null for any */
	protected final AdeptDataType dataType;

	protected AbstractParameterProviderFunction(String localName, ItemType resultType, AdeptDataType dataType,
			Supplier<ParameterDataContext> dataContextSupplier)
	{
		// The function takes exactly one string argument and returns zero or one item of
		// resultType.
		super(new QName(NAMESPACE, localName), resultType, OccurrenceIndicator.ZERO_OR_ONE, ItemType.STRING,
				OccurrenceIndicator.ONE);
		this.dataType = dataType;
		this.dataContextSupplier = ArgChecks.notNull(dataContextSupplier, "dataContextSupplier");
	}

	@Override
	public XdmValue call(XdmValue[] arguments) throws SaxonApiException
	{
		// The declared occurrence ONE guarantees that item 0 exists.
		String name = arguments[0].itemAt(0).getStringValue();
		// A null data context yields the empty sequence rather than an error.
		ParameterDataContext dc = dataContextSupplier.get();
		XdmValue ret = XdmEmptySequence.getInstance();
		if (null != dc)
		{
			// The type is looked up before calling isNull, so an unknown name gives the empty
			// sequence instead of NoSuchParameterException.
			AdeptDataType type = dc.getParameters().get(name);
			// A null dataType accepts parameters of every type.
			if (null != type && (null == dataType || dataType == type))
			{
				try
				{
					// getValue is only called for a parameter that has a value.
					if (!dc.isNull(name))
					{
						ret = getValue(dc, name, type);
					}
				}
				catch (NoSuchParameterException | InvalidDataTypeException e)
				{
					// The cause is kept, so the XPath evaluation fails with the underlying reason.
					throw new SaxonApiException(String.format("Cannot read the parameter '%s'.", name), e);
				}
			}
			else if (null != type)
			{
				// A known parameter of the wrong type is an error, unlike an unknown one.
				throw new SaxonApiException(String.format("The parameter '%s' is of type %s, not %s.", name, type, dataType));
			}
		}
		return ret;
	}

	/**
	 * @return the value of the parameter, which has a value
	 */
	protected abstract XdmValue getValue(ParameterDataContext dc, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException, SaxonApiException;
}
