package de.bellero.adept2.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * An in-memory configuration that can be serialised, e.g. to hand a configuration to remote
 * callers. Its properties are written as a map of keys to values, so the values should be
 * serialisable.
 */
public class SerialisableConfiguration extends BaseConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty configuration.
	 */
	public SerialisableConfiguration() {
		super();
	}

	/**
	 * Creates a configuration with a copy of the properties of the given one.
	 *
	 * @param configuration the configuration to copy
	 */
	public SerialisableConfiguration(Configuration configuration) {
		super();
		copy(configuration);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// A LinkedHashMap keeps the order of getKeys, so the properties are added back in that
		// order.
		Map<String, Object> props = new LinkedHashMap<>();
		Iterator<String> keys = getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			props.put(key, getProperty(key));
		}
		// The default fields are written before the map, and readObject reads them in the same
		// order.
		out.defaultWriteObject();
		// A value that is not serialisable makes this throw NotSerializableException.
		out.writeObject(props);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		@SuppressWarnings("unchecked")
		Map<String, Object> props = (Map<String, Object>) in.readObject();
		for (Map.Entry<String, Object> e : props.entrySet()) {
			// Each value is added directly as it was written.
			addPropertyDirect(e.getKey(), e.getValue());
		}
	}
}
