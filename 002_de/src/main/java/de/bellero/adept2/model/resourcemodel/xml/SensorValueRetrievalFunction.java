package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.common.xml.XPathFunction;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.Value;

import java.util.Collection;
import java.util.function.Function;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.w3c.dom.Node;

/**
 * Abstract XPath function to obtain the values for a sensor.
 */
public abstract class SensorValueRetrievalFunction extends XPathFunction {

	protected final XmlImport<XdmNode> imp;
	protected final XmlExport exp;
	protected final Function<Node, XdmNode> dom2saxon;

	/**
	 * Creates a new {@link SensorValueRetrievalFunction} instance
	 *
	 * @param funcName
	 *          the name of the function
	 * @param imp
	 *          reference to the {@link XmlImport}
	 * @param exp
	 *          reference to the {@link XmlExport}
	 * @param dom2saxon
	 *          function to convert DOM to Saxon nodes
	 */
	protected SensorValueRetrievalFunction(String funcName, XmlImport<XdmNode> imp, XmlExport exp,
			Function<Node, XdmNode> dom2saxon) {
		super(new QName("http://bellero.com/model/resourcemodel/xml", funcName), ItemType.ELEMENT_NODE, OccurrenceIndicator.ONE,
				ItemType.ELEMENT_NODE, OccurrenceIndicator.ONE);
		this.imp = imp;
		this.exp = exp;
		this.dom2saxon = dom2saxon;
	}

	@Override
	public XdmValue call(XdmValue[] args) throws SaxonApiException {
		// Guards the declared single-node signature before the cast below.
		if (1 != args.length) {
			throw new SaxonApiException(String.format("%s only allows for one node as input parameter.", getName()));
		}

		if (!(args[0] instanceof XdmNode)) {
			throw new SaxonApiException(String.format("%s requires an XdmNode as input parameter.", getName()));
		}

		XdmNode node = (XdmNode) args[0];
		// Only the local name is checked, so a sensor element in any namespace is accepted.
		if (!"sensor".equals(node.getNodeName().getLocalName())) {
			String msg = "%s requires an XdmNode representing a sensor as input parameter. "
					+ "Make sure you provide the sensor attribute of a resource ('/sensor') and not the resource itself.";
			throw new SaxonApiException(String.format(msg, getName()));
		}

		// The UDT name resolver always returns null, so no user-defined type names are resolved
		// for this sensor.
		Sensor s = imp.unmarshalSensor(node, id -> null);
		// Reported before the null-value check, so a sensor is tracked even when it returns no
		// value.
		valueRetrieved(s);

		Value v = s.getValue();
		if (null == v) {
			String msg = "%s did not retrieve a value for sensor ('%s/%s'. "
					+ "Please make sure the sensor is working and connected properly.";
			throw new SaxonApiException(String.format(msg, getName(), s.getBroker(), s.getTopic()));
		}

		org.w3c.dom.Node n = exp.marshalValue("value", null, v);

		// A SaxonApiException wrapped in a RuntimeException by the conversion is unwrapped so
		// callers see the checked exception.
		try {
			return dom2saxon.apply(n);
		} catch (RuntimeException re) {
			if (re.getCause() instanceof SaxonApiException) {
				throw (SaxonApiException) re.getCause();
			} else {
				throw re;
			}
		}
	}

	/**
	 * Provides the retrieved sensor value on the given sensor to the function. If the same sensor is retrieved multiple
	 * times, two or more calls will be provided.
	 *
	 * @param s
	 *          the {@link Sensor} for which a value was retrieved
	 */
	protected abstract void valueRetrieved(Sensor s);

	/**
	 * Enables tracking of sensors retrieved by the function.
	 */
	public abstract void trackSensors();

	/**
	 * Provides the complete set of sensors retrieved by the function. Make sure this method will always be called on the
	 * same thread as the detector. The method will reset the set of tracked sensors.
	 *
	 * @return the {@link Collection} of retrieved {@link Sensor}s
	 */
	public abstract Collection<Sensor> getTrackedSensors();

}
