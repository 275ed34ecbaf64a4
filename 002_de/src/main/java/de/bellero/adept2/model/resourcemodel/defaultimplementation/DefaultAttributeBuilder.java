/*
 * Builds attribute objects of one kind, fixed by the class given to the constructor. Each content
 * setter passes its own kind interface to setContent, which accepts it only if that interface is
 * the built class or one of its supertypes, and then stores the content in a single shared field.
 * The build method needs the name and the content to be set. It picks the nested class by testing
 * the kind interfaces in a fixed order and casts the result to the built class. The nested classes
 * share name and description through AbstractAttr, and each adds one final field for its content.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.util.ArgChecks;

/**
 * Default implementation of AttributeBuilder. The kind of attribute is given by the class passed
 * at construction; {@link #build()} requires the name and the content of that kind.
 *
 * @param <T> the kind of attribute built
 */
public class DefaultAttributeBuilder<T extends Attribute> implements AttributeBuilder<T>
{
	/**
	 * Decides which setters setContent accepts and which nested class build creates.
	 */
	protected final Class<T> cls;

	private String name;

	private String description;

	/**
	 * The content of the attribute; its class depends on the kind of attribute.
	 */
	private Object content;

	/**
	 * If cls is Attribute.class itself, every setter is refused, because no kind interface is
	 * assignable from Attribute; content stays null and build always throws IllegalStateException.
	 */
	public DefaultAttributeBuilder(Class<T> cls)
	{
		this.cls = ArgChecks.notNull(cls, "cls");
	}

	@Override
	public AttributeBuilder<T> setName(String name)
	{
		// The name is required by build; setting it again replaces it.
		this.name = ArgChecks.notNull(name, "name");
		return this;
	}

	@Override
	public AttributeBuilder<T> setDescription(String description)
	{
		// May be null: build does not check the description, and the attribute then reports null.
		this.description = description;
		return this;
	}

	@Override
	public AttributeBuilder<T> setValue(Value value)
	{
		// Each content setter writes the same content field, so a later accepted setter replaces
		// the earlier content. For example, with cls ValueAttribute.class, setValue passes because
		// a class is assignable from itself.
		return setContent(ValueAttribute.class, value);
	}

	@Override
	public AttributeBuilder<T> setPoi(Poi poi)
	{
		return setContent(PoiAttribute.class, poi);
	}

	@Override
	public AttributeBuilder<T> setSensor(Sensor sensor)
	{
		return setContent(SensorAttribute.class, sensor);
	}

	@Override
	public AttributeBuilder<T> setTimeTrigger(TimeTrigger timeTrigger)
	{
		return setContent(TimeTriggerAttribute.class, timeTrigger);
	}

	@Override
	public AttributeBuilder<T> setResourceRef(String resourceRef)
	{
		// The content of a resource reference is a plain String, which build casts back to String.
		return setContent(ResourceRefAttribute.class, resourceRef);
	}

	@Override
	public AttributeBuilder<T> setProcessStartRef(ProcessStartRef processStartRef)
	{
		return setContent(ProcessStartRefAttribute.class, processStartRef);
	}

	/**
	 * Sets the content if the built kind of attribute is the given one.
	 */
	private AttributeBuilder<T> setContent(Class<? extends Attribute> kind, Object value)
	{
		// The kind test comes before the null test, so a setter of the wrong kind fails with
		// IllegalArgumentException even when its value is null.
		if (!kind.isAssignableFrom(this.cls))
		{
			String msg = "An attribute of type '%s' cannot be built with the content of a '%s'.";
			throw new IllegalArgumentException(String.format(msg, this.cls.getSimpleName(), kind.getSimpleName()));
		}
		this.content = ArgChecks.notNull(value, "value");
		return this;
	}

	@Override
	public T build()
	{
		// Only name and content are checked; the description stays optional.
		if (null == this.name || null == this.content)
		{
			String msg = "The name and the content of the attribute of type '%s' must be set before building it.";
			throw new IllegalStateException(String.format(msg, this.cls.getSimpleName()));
		}

		Attribute ret;
		// The first kind interface that cls extends wins, in this order. Any class matching none
		// of the first five tests gets a ProcessStartRefAttr.
		if (ValueAttribute.class.isAssignableFrom(this.cls))
			ret = new ValueAttr(this.name, this.description, (Value) this.content);
		else if (PoiAttribute.class.isAssignableFrom(this.cls))
			ret = new PoiAttr(this.name, this.description, (Poi) this.content);
		else if (SensorAttribute.class.isAssignableFrom(this.cls))
			ret = new SensorAttr(this.name, this.description, (Sensor) this.content);
		else if (TimeTriggerAttribute.class.isAssignableFrom(this.cls))
			ret = new TimeTriggerAttr(this.name, this.description, (TimeTrigger) this.content);
		else if (ResourceRefAttribute.class.isAssignableFrom(this.cls))
			ret = new ResourceRefAttr(this.name, this.description, (String) this.content);
		else
			ret = new ProcessStartRefAttr(this.name, this.description, (ProcessStartRef) this.content);

		// Class.cast checks at runtime and throws ClassCastException when the created nested class
		// does not implement cls. An example is a cls that is a subinterface of ValueAttribute,
		// since ValueAttr implements only ValueAttribute.
		return this.cls.cast(ret);
	}

	/**
	 * The name and description shared by all kinds of attributes.
	 */
	protected abstract static class AbstractAttr implements Attribute
	{
		private static final long serialVersionUID = 1L;

		private final String name;

		private final String description;

		/**
		 * Does no null checks of its own; a name built through the builder is never null.
		 */
		protected AbstractAttr(String name, String description)
		{
			this.name = name;
			this.description = description;
		}

		@Override
		public String getName()
		{
			return this.name;
		}

		@Override
		public String getDescription()
		{
			return this.description;
		}
	}

	protected static class ValueAttr extends AbstractAttr implements ValueAttribute
	{
		private static final long serialVersionUID = 1L;

		private final Value value;

		protected ValueAttr(String name, String description, Value value)
		{
			super(name, description);
			// Stores the reference passed, so the attribute shows any later change made to that
			// Value object.
			this.value = value;
		}

		@Override
		public Value getValue()
		{
			return this.value;
		}
	}

	protected static class PoiAttr extends AbstractAttr implements PoiAttribute
	{
		private static final long serialVersionUID = 1L;

		private final Poi poi;

		protected PoiAttr(String name, String description, Poi poi)
		{
			super(name, description);
			this.poi = poi;
		}

		@Override
		public Poi getPoi()
		{
			return this.poi;
		}
	}

	protected static class SensorAttr extends AbstractAttr implements SensorAttribute
	{
		private static final long serialVersionUID = 1L;

		private final Sensor sensor;

		protected SensorAttr(String name, String description, Sensor sensor)
		{
			super(name, description);
			this.sensor = sensor;
		}

		@Override
		public Sensor getSensor()
		{
			return this.sensor;
		}
	}

	protected static class TimeTriggerAttr extends AbstractAttr implements TimeTriggerAttribute
	{
		private static final long serialVersionUID = 1L;

		private final TimeTrigger timeTrigger;

		protected TimeTriggerAttr(String name, String description, TimeTrigger timeTrigger)
		{
			super(name, description);
			this.timeTrigger = timeTrigger;
		}

		@Override
		public TimeTrigger getTimeTrigger()
		{
			return this.timeTrigger;
		}
	}

	protected static class ResourceRefAttr extends AbstractAttr implements ResourceRefAttribute
	{
		private static final long serialVersionUID = 1L;

		private final String resourceRef;

		protected ResourceRefAttr(String name, String description, String resourceRef)
		{
			super(name, description);
			this.resourceRef = resourceRef;
		}

		@Override
		public String getResourceRef()
		{
			return this.resourceRef;
		}
	}

	protected static class ProcessStartRefAttr extends AbstractAttr implements ProcessStartRefAttribute
	{
		private static final long serialVersionUID = 1L;

		private final ProcessStartRef processStartRef;

		protected ProcessStartRefAttr(String name, String description, ProcessStartRef processStartRef)
		{
			super(name, description);
			this.processStartRef = processStartRef;
		}

		@Override
		public ProcessStartRef getProcessReference()
		{
			return this.processStartRef;
		}
	}
}
