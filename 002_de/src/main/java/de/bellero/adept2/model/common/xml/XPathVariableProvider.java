package de.bellero.adept2.model.common.xml;

import de.bellero.adept2.util.types.Pair;

import java.util.Map;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmValue;

/**
 * Provides the variables of XPath expressions: subclasses name them with their types and give
 * their values. The variables are declared to an {@link XPathCompiler} before compiling and set
 * on the {@link XPathSelector} before evaluating.
 */
public abstract class XPathVariableProvider {

	/**
	 * Declares the variables to a compiler.
	 *
	 * @param compiler the compiler
	 */
	public void declareVariables(XPathCompiler compiler) {
		for (Map.Entry<QName, Pair<ItemType, OccurrenceIndicator>> e : getVariables().entrySet()) {
			compiler.declareVariable(e.getKey(), e.getValue().getFirst(), e.getValue().getSecond());
		}
	}

	/**
	 * Sets the values of the variables on a selector of an expression compiled with the declared
	 * variables.
	 *
	 * @param selector the selector
	 * @throws SaxonApiException if a value does not fit the declared type
	 */
	public void setVariables(XPathSelector selector) throws SaxonApiException {
		for (QName name : getVariables().keySet()) {
			selector.setVariable(name, getVariableValue(name));
		}
	}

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
