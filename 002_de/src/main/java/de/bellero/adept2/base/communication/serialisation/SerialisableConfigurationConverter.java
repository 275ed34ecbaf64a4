/*
 * Lets XStream handle exactly the SerialisableConfiguration class, reusing the mapper and
 * reflection provider of the XStream instance it is registered with. Marshalling and unmarshalling
 * are logged at FINE and otherwise left to XStream's SerializableConverter, apart from the two
 * overrides the class comment describes.
 */
package de.bellero.adept2.base.communication.serialisation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.SerializableConverter;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.bellero.adept2.util.SerialisableConfiguration;

import java.util.logging.Logger;

/**
 * XStream converter for {@link SerialisableConfiguration}.
 *
 * It overrides 
 * instantiateNewInstance(HierarchicalStreamReader, UnmarshallingContext) 
 * to simply create a new object via the no-args constructor instead of 
 * relying on readObject, and does not marshal unserialisable parents.
 *
 */
public class SerialisableConfigurationConverter extends SerializableConverter {
	
	protected final Logger logger;

	public SerialisableConfigurationConverter(XStream xs, Logger logger) {
		super(xs.getMapper(), xs.getReflectionProvider(), new ClassLoaderReference(null));
		this.logger = logger;
	}
	
	@Override
	public boolean canConvert(Class type) {
		// Exact class equality, so subclasses of SerialisableConfiguration are not handled by this
		// converter.
		return type.equals(SerialisableConfiguration.class);
	}

	@Override
	protected Object instantiateNewInstance(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// The alias of the "resolves-to" attribute is looked up in the mapper; the attribute is
		// read only when such an alias exists.
		String attributeName = mapper.aliasForAttribute("resolves-to");
		if (attributeName != null) {
			reader.getAttribute(attributeName);
		}
		context.currentObject();
		// A fresh instance is the target for the rest of unmarshalling, whatever the stream
		// contains.
		return new SerialisableConfiguration();
	}

	@Override
	protected void marshalUnserializableParent(HierarchicalStreamWriter writer, MarshallingContext context, Object replacedSource) {
		// do nothing
	}
	
	@Override
	public void doMarshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		// Logging happens before delegating, so the message shows up even if the superclass then
		// fails.
		logger.fine("Marshalling SerialisableConfiguration.");
		super.doMarshal(source, writer, context);
	}

	@Override
	public Object doUnmarshal(Object result, HierarchicalStreamReader reader, UnmarshallingContext context) {
		logger.fine("Unmarshalling SerialisableConfiguration.");
		return super.doUnmarshal(result, reader, context);
	}
}
