package de.bellero.adept2.model.common.xml;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SequenceType;

/**
 * Base of the extension functions with one argument that are registered with a Saxon processor
 * for XPath expressions; subclasses implement {@link #call(net.sf.saxon.s9api.XdmValue[])}.
 */
public abstract class XPathFunction implements ExtensionFunction {

	/** the name of the function */
	private final QName name;

	/** the type of the result */
	private final SequenceType resultType;

	/** the type of the argument */
	private final SequenceType argumentType;

	/**
	 * @param name the name of the function
	 * @param resultItemType the item type of the result
	 * @param resultOccurrence the occurrence of the result
	 * @param argumentItemType the item type of the argument
	 * @param argumentOccurrence the occurrence of the argument
	 */
	protected XPathFunction(QName name, ItemType resultItemType, OccurrenceIndicator resultOccurrence, ItemType argumentItemType,
			OccurrenceIndicator argumentOccurrence) {
		this.name = name;
		// Both sequence types are built once here and reused on every lookup by the processor.
		this.resultType = SequenceType.makeSequenceType(resultItemType, resultOccurrence);
		this.argumentType = SequenceType.makeSequenceType(argumentItemType, argumentOccurrence);
	}

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public SequenceType getResultType() {
		return resultType;
	}

	@Override
	public SequenceType[] getArgumentTypes() {
		// The function always takes exactly one argument. A new array is returned on every call,
		// so changing it leaves the stored type untouched.
		return new SequenceType[] { argumentType };
	}
}
