package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.Sensor;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Function;

import net.sf.saxon.s9api.XdmNode;

import org.w3c.dom.Node;

/**
 * XPath function to retrieve sensor values for independent sensors. Makes sure sensors are really invoked and
 * accessible for modules depending on these sensor values. Use this XPath function within your (mutually
 * dependent) sensors!
 */
public class IndependentSensorValueRetrievalFunction extends SensorValueRetrievalFunction {

	/**
	 * Kept per thread so concurrent evaluations do not mix their sensor sets; null means tracking
	 * is off on this thread.
	 */
	protected final ThreadLocal<Collection<Sensor>> trackedSensors;

	/**
	 * Creates a new {@link IndependentSensorValueRetrievalFunction} instance
	 *
	 * @param imp
	 *          reference to the {@link XmlImport}
	 * @param exp
	 *          reference to the {@link XmlExport}
	 * @param dom2saxon
	 *          function to convert DOM to Saxon nodes
	 */
	public IndependentSensorValueRetrievalFunction(XmlImport<XdmNode> imp, XmlExport exp, Function<Node, XdmNode> dom2saxon) {
		super("sensorValue", imp, exp, dom2saxon);
		trackedSensors = new ThreadLocal<>();
	}

	@Override
	protected void valueRetrieved(Sensor s) {
		Collection<Sensor> coll = trackedSensors.get();
		// Without a prior trackSensors call on this thread, retrievals are ignored.
		if (null != coll) {
			coll.add(s);
		}
	}

	@Override
	public void trackSensors() {
		// Each call starts a fresh set, discarding anything tracked before on this thread.
		trackedSensors.set(new HashSet<>());
	}

	@Override
	public Collection<Sensor> getTrackedSensors() {
		Collection<Sensor> ret = trackedSensors.get();
		// Removing the entry both resets tracking and keeps the thread from holding the set; a
		// second call returns null.
		trackedSensors.remove();
		return ret;
	}

}
