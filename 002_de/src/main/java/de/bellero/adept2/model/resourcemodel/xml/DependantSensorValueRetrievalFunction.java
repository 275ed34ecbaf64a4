package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.Sensor;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

import net.sf.saxon.s9api.XdmNode;

import org.w3c.dom.Node;

/**
 * XPath function to retrieve sensor values for sensors dependent on other sensors. Does not track the retrieved
 * sensors.
 */
public class DependantSensorValueRetrievalFunction extends SensorValueRetrievalFunction {

	/**
	 * Creates a new {@link DependantSensorValueRetrievalFunction} instance
	 *
	 * @param imp
	 *          reference to the {@link XmlImport}
	 * @param exp
	 *          reference to the {@link XmlExport}
	 * @param dom2saxon
	 *          function to convert DOM to Saxon nodes
	 */
	public DependantSensorValueRetrievalFunction(XmlImport<XdmNode> imp, XmlExport exp, Function<Node, XdmNode> dom2saxon) {
		// The function name differs from the independent variant, so both can be registered side
		// by side.
		super("depSensorValue", imp, exp, dom2saxon);
	}

	@Override
	protected void valueRetrieved(Sensor s) {}

	@Override
	public void trackSensors() {}

	@Override
	public Collection<Sensor> getTrackedSensors() {
		// Always empty, since trackSensors records nothing here.
		return Collections.emptySet();
	}

}
