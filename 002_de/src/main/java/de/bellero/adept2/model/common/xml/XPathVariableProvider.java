package de.bellero.adept2.model.common.xml;

import de.bellero.adept2.util.types.Pair;

import java.util.Map;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmValue;

/**
 * Provides the variables of XPath expressions: subclasses name them with their types and give
 * their values.
 */
public abstract class XPathVariableProvider {

	/**
	 * @return the variables with their item types and occurrences
	 */
	protected abstract Map<QName, Pair<ItemType, OccurrenceIndicator>> getVariables();

	/**
	 * @param variable the name of a variable
	 * @return the value of the variable
	 */
	protected abstract XdmValue getVariableValue(QName variable);
}
