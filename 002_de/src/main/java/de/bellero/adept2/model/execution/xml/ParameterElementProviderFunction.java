package de.bellero.adept2.model.execution.xml;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import java.io.StringReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.transform.stream.StreamSource;

/**
 * XPath function <code>exm:parameter(name)</code>: the parameter as element built from the
 * template of its data type (the template of key null for the types without one of their own).
 * Format arguments of the templates: 2 the element name (the data type in lower case), 3 the UDT
 * name, 4 whether the value is null, 5 the value text, 6 the ID (the parameter name). Without a
 * data context or for an unknown parameter the result is the empty sequence.
 */
public class ParameterElementProviderFunction extends AbstractParameterProviderFunction
{
	/** builds the elements */
	private final DocumentBuilder documentBuilder;

	/** the templates of the elements by data type */
	private final Map<AdeptDataType, String> templates;

	public ParameterElementProviderFunction(Supplier<ParameterDataContext> dataContextSupplier,
			DocumentBuilder documentBuilder, Map<AdeptDataType, String> templates)
	{
		super("parameter", ItemType.ANY_NODE, null, dataContextSupplier);
		this.documentBuilder = ArgChecks.notNull(documentBuilder, "documentBuilder");
		// The map is copied, so later changes to the caller's map do not affect this function.
		this.templates = new HashMap<>(ArgChecks.notNull(templates, "templates"));
	}

	@Override
	public XdmValue call(XdmValue[] arguments) throws SaxonApiException
	{
		String name = arguments[0].itemAt(0).getStringValue();
		ParameterDataContext dc = dataContextSupplier.get();
		XdmValue ret = XdmEmptySequence.getInstance();
		// Both a missing data context and a name unknown to the context give the empty sequence,
		// not an error.
		if (null != dc && null != dc.getParameters().get(name))
		{
			AdeptDataType type = dc.getParameters().get(name);
			try
			{
				// A null value still yields an element: its null flag is true, its value text is
				// empty and its UDT name is empty.
				ret = dc.isNull(name) ? build(type, name, null, true, "") : getValue(dc, name, type);
			}
			catch (NoSuchParameterException | InvalidDataTypeException e)
			{
				// Read failures are wrapped in the checked exception type the XPath call is
				// allowed to throw.
				throw new SaxonApiException(String.format("Cannot read the parameter '%s'.", name), e);
			}
		}
		return ret;
	}

	@Override
	protected XdmValue getValue(ParameterDataContext dc, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException, SaxonApiException
	{
		String text;
		String udtName = null;
		switch (type)
		{
			case BOOLEAN:
				text = Boolean.toString(dc.retrieveBooleanParameterValue(name));
				break;
			case INTEGER:
				text = Long.toString(dc.retrieveIntegerParameterValue(name));
				break;
			case FLOAT:
				text = Double.toString(dc.retrieveFloatParameterValue(name));
				break;
			case STRING:
				text = dc.retrieveStringParameterValue(name);
				break;
			case DATE:
				text = dc.retrieveDateParameterValue(name).toInstant().toString();
				break;
			case URI:
				text = dc.retrieveURIParameterValue(name).toString();
				break;
			case USERDEFINED:
				UDTValue udt = dc.retrieveUDTParameterValue(name);
				udtName = udt.getUserDefinedType();
				// The UDT content is given as base64 text. Its type name goes into argument 3
				// separately.
				text = Base64.getEncoder().encodeToString(udt.getValueAsArray());
				break;
			default:
				throw new SaxonApiException(String.format("The parameter '%s' has the unsupported type %s.", name, type));
		}
		return build(type, name, udtName, false, text);
	}

	/** Builds the element of the parameter from the template of its type. */
	private XdmNode build(AdeptDataType type, String name, String udtName, boolean isNull, String text)
			throws SaxonApiException
	{
		// A type without a template of its own falls back to the entry with the null key. The
		// copied HashMap is what allows that null key.
		String template = templates.containsKey(type) ? templates.get(type) : templates.get(null);
		// Argument 1 is always null, so templates refer to arguments 2 to 6 by position, e.g. %5$s
		// for the escaped value text. The flag formats as true or false.
		String xml = String.format(template, null, type.name().toLowerCase(Locale.ENGLISH), escape(udtName), isNull,
				escape(text), escape(name));
		XdmNode doc = documentBuilder.build(new StreamSource(new StringReader(xml)));
		Iterator<XdmNode> children = doc.children().iterator();
		// The document node is discarded, and the first child of the built document is returned.
		return children.hasNext() ? children.next() : doc;
	}

	/** Escapes the characters with a meaning in XML text and attributes. */
	private static String escape(String s)
	{
		// The & must be replaced first, or the entities added by the later replacements would be
		// escaped again. For example, a<b&c gives a&lt;b&amp;c. Null gives the empty string.
		return null == s ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
