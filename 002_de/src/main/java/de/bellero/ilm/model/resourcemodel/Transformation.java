package de.bellero.ilm.model.resourcemodel;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.ResModelTools;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimedProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.datamanagement.UdtValue;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Transforms resource model objects between the ILM format and ADEPT2's format.
 */
public class Transformation {

	/**
	 * Transforms a resource as obtained from the ILM to one that can be used in ADEPT2.
	 * @param rmf model factory to create the resource in ADEPT2's format
	 * @param res resource in ILM format
	 * @return resource in ADEPT2 format
	 */
	public static de.bellero.adept2.model.resourcemodel.Resource fromIlm(ResourceModelFactory rmf, Resource res) {
		ResourceBuilder ret = rmf.createResource(res.id);
		ret.setName(res.name);
		if (null != res.desc)
			ret.setDescription(res.desc);
		if (null != res.subRes)
			for (Resource child : res.subRes)
				ret.addSubResource(fromIlm(rmf, child));
		if (null != res.attributes)
			for (Attribute attr : res.attributes)
				ret.addAttribute(fromIlm(rmf, attr));
		return ret;
	}

	/**
	 * Transforms a UDT value as obtained from the ILM to one that can be used in ADEPT2.
	 * @param rmf model factory to create the resource in ADEPT2's format
	 * @param udt UDT value in ILM format
	 * @return UDT value in ADEPT2 format
	 */
	public static UDTValue fromIlm(ResourceModelFactory rmf, UdtValue udt) {
		UDTValue ret;
		if (null != udt)
			if (udt instanceof IdentifiedUdtValue)
				ret = fromIlm(rmf, (IdentifiedUdtValue) udt);
			else
				ret = de.bellero.ilm.model.datamanagement.Transformation.fromIlm(udt);
		else
			ret = null;
		return ret;
	}

	protected static de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue fromIlm(ResourceModelFactory rmf,
			IdentifiedUdtValue udt) {
		de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue ret;
		// An identified UDT that carries only a reference and no value produces null; a value that
		// holds only such a reference keeps it through setUdtRef instead.
		if (null != udt.value) {
			// The textual value is parsed back into the array form written by fillUdt, which
			// serializes it with ConfigurationTools.toString.
			UDTValue udtValue = new ADEPT2UDTValue(udt.udtName, ConfigurationTools.parseUDT(udt.value));
			if (null != udt.udtRef)
				ret = rmf.createUdtValue(udt.udtRef, udtValue);
			else
				ret = rmf.createUdtValue(udtValue);
		}
		else
			ret = null;
		return ret;
	}

	protected static de.bellero.adept2.model.resourcemodel.Attribute fromIlm(ResourceModelFactory rmf, Attribute attr) {
		de.bellero.adept2.model.resourcemodel.Attribute ret = null;
		if (attr instanceof AttributeList)
			ret = fromIlm(rmf, (AttributeList) attr);
		else {
			// Any attribute type not covered by one of the branches below leaves abb null, so the
			// setName call fails with a NullPointerException instead of returning a partial
			// attribute.
			AttributeBuilder<?> abb = null;
			if (attr instanceof PoiAttribute)
				abb = fromIlm(rmf, ((PoiAttribute) attr).poi, i -> fromIlm(rmf, i),
						de.bellero.adept2.model.resourcemodel.PoiAttribute.class, (v, ab) -> ab.setPoi(v));
			else if (attr instanceof ProcessStartRefAttribute)
				abb = fromIlm(rmf, ((ProcessStartRefAttribute) attr).procRef, i -> fromIlm(rmf, i),
						de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute.class,
						(v, ab) -> ab.setProcessStartRef(v));
			else if (attr instanceof ResourceRefAttribute)
				abb = fromIlm(rmf, ((ResourceRefAttribute) attr).resRef, Function.identity(),
						de.bellero.adept2.model.resourcemodel.ResourceRefAttribute.class,
						(v, ab) -> ab.setResourceRef(v));
			else if (attr instanceof SensorAttribute)
				abb = fromIlm(rmf, ((SensorAttribute) attr).sensor, i -> fromIlm(rmf, i),
						de.bellero.adept2.model.resourcemodel.SensorAttribute.class, (v, ab) -> ab.setSensor(v));
			else if (attr instanceof TimeTriggerAttribute)
				abb = fromIlm(rmf, ((TimeTriggerAttribute) attr).timeTrigger, i -> fromIlm(rmf, i),
						de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute.class,
						(v, ab) -> ab.setTimeTrigger(v));
			else if (attr instanceof ValueAttribute)
				abb = fromIlm(rmf, ((ValueAttribute) attr).value, i -> fromIlm(rmf, i),
						de.bellero.adept2.model.resourcemodel.ValueAttribute.class, (v, ab) -> ab.setValue(v));
			abb.setName(attr.name);
			if (null != attr.desc)
				abb.setDescription(attr.desc);
			ret = abb.build();
		}
		return ret;
	}

	private static AttributeListBuilder<?> fromIlm(ResourceModelFactory rmf, AttributeList al) {
		AttributeListBuilder<?> ret = null;
		// innerTypeClass is matched against the simple class names of the ILM attribute types,
		// which mirror the simple names written by the list conversion in the ADEPT2-to-ILM
		// direction. An unknown or null name matches no branch, so ret stays null and the
		// following setName throws a NullPointerException.
		if (AttributeList.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.AttributeList.class);
		else if (PoiAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.PoiAttribute.class);
		else if (ProcessStartRefAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute.class);
		else if (ResourceRefAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.ResourceRefAttribute.class);
		else if (SensorAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.SensorAttribute.class);
		else if (TimeTriggerAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute.class);
		else if (ValueAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.ValueAttribute.class);
		ret.setName(al.name).setInheritance(al.inheritance);
		if (null != al.desc)
			ret.setDescription(al.desc);
		return ret;
	}

	@SuppressWarnings("unchecked")
	private static <T extends de.bellero.adept2.model.resourcemodel.Attribute> AttributeListBuilder<T> fromIlm(
			ResourceModelFactory rmf, AttributeList al, Class<T> cls) {
		// The builder is typed by the ADEPT2 class of the list's elements, while the converted
		// elements are only known as the general Attribute type. The cast widens the builder so it
		// can accept them; whether an element fits the declared inner type is not checked here.
		AttributeListBuilder<T> ret = rmf.createAttributeList(cls);
		if (null != al.attributes)
			for (Attribute attr : al.attributes)
				((AttributeListBuilder<de.bellero.adept2.model.resourcemodel.Attribute>) ret)
						.addAttribute(fromIlm(rmf, attr));
		return ret;
	}

	private static de.bellero.adept2.model.resourcemodel.Poi fromIlm(ResourceModelFactory rmf, Poi poi) {
		return rmf.createPoi(de.bellero.ilm.model.datamanagement.Transformation.fromIlm(poi.udtValue));
	}

	private static de.bellero.adept2.model.resourcemodel.ProcessStartRef fromIlm(ResourceModelFactory rmf,
			ProcessStartRef psr) {
		ProcessStartRefBuilder ret;
		// Process triggers are a special kind of start reference and also need their on and off
		// rules. Checking for ProcessTrigger first keeps the subtype from being built as a plain
		// start reference.
		if (psr instanceof ProcessTrigger)
			ret = fromIlm(rmf, (ProcessTrigger) psr);
		else {
			ret = rmf.createProcessStartReference();
			fillProcessStartRef(rmf, psr, ret);
		}
		return ret;
	}

	private static ProcessTriggerBuilder fromIlm(ResourceModelFactory rmf, ProcessTrigger pt) {
		ProcessTriggerBuilder ret = rmf.createProcessTrigger();
		fillProcessStartRef(rmf, pt, ret);
		ret.setOnRule(pt.onRule).setOffRule(pt.offRule);
		return ret;
	}

	@SuppressWarnings("unchecked")
	protected static <B extends ProcessStartRefBuilder> B fillProcessStartRef(ResourceModelFactory rmf, ProcessStartRef psr, B builder) {
		builder.setTemplate(fromIlm(rmf, psr.template));
		if (null != psr.startedInsts)
			for (UUID inst : psr.startedInsts)
				builder.addStartedInstance(inst);
		return builder;
	}

	private static de.bellero.adept2.model.resourcemodel.ProcessTemplateRef fromIlm(ResourceModelFactory rmf,
			ProcessTemplateRef ptr) {
		de.bellero.adept2.model.resourcemodel.ProcessTemplateRef ret = null;
		// A template reference of any other kind, or a null one, yields a null template reference.
		if (ptr instanceof DirectTemplate)
			ret = rmf.createProcessTemplRefForTempl(((DirectTemplate) ptr).templId);
		else if (ptr instanceof TemplFromProcessType) {
			TemplFromProcessType tfpt = (TemplFromProcessType) ptr;
			// Without a version, the type-only factory method is used, leaving the choice of
			// version to the factory.
			if (null == tfpt.version)
				ret = rmf.createProcessTemplRefForType(tfpt.type);
			else
				ret = rmf.createProcessTemplRefForType(tfpt.type, tfpt.version);
		}
		return ret;
	}

	private static de.bellero.adept2.model.resourcemodel.Sensor fromIlm(ResourceModelFactory rmf, Sensor sensor) {
		SensorBuilder ret = rmf.createSensor();
		ret.setBroker(sensor.broker).setTopic(sensor.topic).setFormat(sensor.dataType, sensor.format);
		if (null != sensor.value)
			ret.setValue(fromIlm(rmf, sensor.value));
		if (null != sensor.processTrigger)
			ret.setProcessTrigger(fromIlm(rmf, sensor.processTrigger));
		return ret;
	}

	private static <T extends de.bellero.adept2.model.resourcemodel.Attribute, I, V> AttributeBuilder<T> fromIlm(
			ResourceModelFactory rmf, I value, Function<I, V> transformation, Class<T> cls,
			BiConsumer<V, AttributeBuilder<T>> setter) {
		AttributeBuilder<T> ret = rmf.createAttribute(cls);
		// The ILM value is first converted by the given function and then handed to the
		// type-specific setter, so each attribute kind only has to supply those two parts.
		setter.accept(transformation.apply(value), ret);
		return ret;
	}

	private static de.bellero.adept2.model.resourcemodel.TimeTrigger fromIlm(ResourceModelFactory rmf,
			TimeTrigger tt) {
		TimeTriggerBuilder ret;
		// The timed subtype is checked first for the same reason as with process triggers.
		if (tt instanceof TimedProcessTrigger)
			ret = fromIlm(rmf, (TimedProcessTrigger) tt);
		else {
			ret = rmf.createTimeTrigger();
			fillTimeTrigger(rmf, tt, ret);
		}
		return ret;
	}

	private static TimedProcessTriggerBuilder fromIlm(ResourceModelFactory rmf, TimedProcessTrigger tpt) {
		TimedProcessTriggerBuilder ret = rmf.createTimedProcessTrigger();
		fillTimeTrigger(rmf, tpt, ret);
		// TimedProcessTrigger is not filled through fillProcessStartRef, so the template and the
		// started instances are copied here directly.
		ret.setTemplate(fromIlm(rmf, tpt.template));
		if (null != tpt.startedInsts)
			for (UUID inst : tpt.startedInsts)
				ret.addStartedInstance(inst);
		ret.setOnRule(tpt.onRule).setOffRule(tpt.offRule);
		return ret;
	}

	@SuppressWarnings("unchecked")
	protected static <B extends TimeTriggerBuilder> B fillTimeTrigger(ResourceModelFactory rmf, TimeTrigger tt, B builder) {
		builder.setDate(tt.date);
		// relToPrevStart is only passed along when a period is present.
		if (null != tt.period)
			builder.setPeriod(fromIlm(tt.period), tt.relToPrevStart);
		return builder;
	}

	/**
	 * Parses a given string to a {@code TemporalAmount} object.
	 * @param duration Text that possibly represents a duration or a period
	 * @return a {@code Duration} if the given string starts with "PT", otherwise a {@code Period}
	 * @see Duration#parse(CharSequence)
	 * @see Period#parse(CharSequence)
	 */
	protected static TemporalAmount fromIlm(String duration) {
		TemporalAmount ret;
		// Time-based amounts in ISO-8601 text start with "PT", e.g. "PT1H30M" becomes a 90 minute
		// Duration, while "P1M" or "P2W" become a Period. A mixed form such as "P1DT2H" does not
		// start with "PT", goes to Period.parse and is rejected by it.
		if (duration.startsWith("PT"))
			ret = Duration.parse(duration);
		else
			ret = Period.parse(duration);
		return ret;
	}

	private static de.bellero.adept2.model.resourcemodel.Value fromIlm(ResourceModelFactory rmf, Value v) {
		ValueBuilder ret = rmf.createValue(v.type);
		// URI and USERDEFINED keep their content in separate fields (uriValue and udtValue). Every
		// other type is stored as text in value and parsed by the switch below; a null in the
		// field that applies becomes an explicit null value.
		if (ProcessConstants.AdeptDataType.URI == v.type)
			if (null == v.uriValue)
				ret.setNull();
			else
				ret.setUri(v.uriValue);
		else if (ProcessConstants.AdeptDataType.USERDEFINED == v.type)
			if (null == v.udtValue)
				ret.setNull();
			else if (null == v.udtValue.value)
				// Only a reference to the UDT, as written by toIlm(String, String).
				ret.setUdtRef(v.udtValue.udtRef, v.udtValue.udtName);
			else
				ret.setUdt(fromIlm(rmf, v.udtValue));
		else if (null == v.value)
			ret.setNull();
		else {
			switch (v.type) {
			case INTEGER:
				// Numbers and booleans are parsed from the text written by the reverse conversion.
				// Text that is not a number throws a NumberFormatException, while
				// Boolean.parseBoolean silently turns any text other than "true" (in any case)
				// into false.
				ret.setInteger(Long.parseLong(v.value));
				break;
			case FLOAT:
				ret.setFloat(Double.parseDouble(v.value));
				break;
			case STRING:
				ret.setString(v.value);
				break;
			case BOOLEAN:
				ret.setBoolean(Boolean.parseBoolean(v.value));
				break;
			case DATE:
				ret.setDate(ResModelTools.parseDateTime(v.value));
				break;

			// Types not listed here leave the builder with only the type set and no value.
			default:
				break;
			}
		}
		return ret;
	}

	// Now to the opposite direction: The transformation from Adept2's format to the ILM's

	/**
	 * Transform a resource as obtained from ADEPT2 to the corresponding model class of the ILM.
	 * @param res Resource to transform
	 * @return Resource in ILM format, or {@code null} if {@code res} is {@code null}
	 */
	@SuppressWarnings("unchecked")
	public static Resource toIlm(de.bellero.adept2.model.resourcemodel.Resource res) {
		Resource ret = null;
		if (null != res) {
			ret = new Resource();
			ret.id = res.getId();
			ret.name = res.getName();
			ret.desc = res.getDescription();
			// Only the values of the map entries are kept; the map keys are not copied into the
			// ILM lists.
			ret.subRes = CollectionTools.transformMapToList(res.getSubresources(), e -> toIlm(e.getValue()));
			ret.attributes = CollectionTools.transformMapToList(res.getAttributes(),
					e -> toIlm(e.getValue()));
		}
		return ret;
	}

	/**
	 * Transform a UDT value as obtained from ADEPT2 to the corresponding model class of the ILM.
	 * @param udt UDT value to transform
	 * @return UDT value in ILM format, or {@code null} if {@code udt} is {@code null}
	 * @see #toIlm(String, String)
	 * @see #toIlm(de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue)
	 */
	public static UdtValue toIlm(UDTValue udt) {
		UdtValue ret = null;
		if (null != udt)
			ret = fillUdt(udt, new UdtValue());
		return ret;
	}

	/**
	 * Transform a UDT reference along with the name of the UDT, as obtained from ADEPT2 to the corresponding model
	 * class of the ILM. The transformed instance is an {@code IdentifiedUdtValue} without a {@code value}.
	 * @param udtRef Reference to some UDT, or {@code null}
	 * @param udtName Name of the UDT referenced by {@code udtRef}
	 * @return UDT reference in ILM format, or {@code null} if {@code udtRef} is {@code null}
	 * @see #toIlm(UDTValue)
	 * @see #toIlm(de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue)
	 */
	public static IdentifiedUdtValue toIlm(String udtRef, String udtName) {
		IdentifiedUdtValue ret = null;
		if (null != udtRef) {
			ret = new IdentifiedUdtValue();
			ret.udtName = udtName;
			ret.udtRef = udtRef;
		}
		return ret;
	}

	/**
	 * Transform a UDT value that <em>represents a reference</em> to a UDT along with a value, as obtained from ADEPT2
	 * to the corresponding model class of the ILM.
	 * @param udt UDT value that may reference another UDT value, along with any value
	 * @return udt transformed to ILM format, or {@code null} if {@code udt} is {@code null}
	 * @see #toIlm(UDTValue)
	 * @see #toIlm(String, String)
	 */
	public static IdentifiedUdtValue toIlm(de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue udt) {
		IdentifiedUdtValue ret = null;
		if (null != udt) {
			ret = fillUdt(udt, new IdentifiedUdtValue());
			ret.udtRef = udt.getId();
		}
		return ret;
	}

	protected static <T extends UDTValue, I extends UdtValue> I fillUdt(T udt, I ret) {
		ret.udtName = udt.getUserDefinedType();
		ret.value = ConfigurationTools.toString(udt.getValueAsArray());
		return ret;
	}

	/**
	 * Transform a resource instance as obtained from ADEPT2 to the corresponding model class of the ILM.
	 * @param res Resource instance to transform
	 * @return Resource instance in ILM format, or {@code null} if {@code res} is {@code null}
	 */
	@SuppressWarnings("unchecked")
	public static ResourceInstance toIlm(de.bellero.adept2.model.resourcemodel.ResourceInstance res) {
		ResourceInstance ret = null;
		if (null != res) {
			ret = new ResourceInstance();
			ret.path = res.getPath();
			ret.name = res.getName();
			ret.desc = res.getDescription();
			ret.subRes = CollectionTools.transformMapToList(res.getSubresources(), e -> toIlm(e.getValue()));
			ret.allAttributes = CollectionTools.transformMapToList(res.getAllAttributes(),
					e -> toIlm(e.getValue()));
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	protected static Attribute toIlm(de.bellero.adept2.model.resourcemodel.Attribute attr) {
		Attribute ret = null;
		if (attr instanceof de.bellero.adept2.model.resourcemodel.AttributeList)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.AttributeList<de.bellero.adept2.model.resourcemodel.Attribute>) attr);
		else if (attr instanceof de.bellero.adept2.model.resourcemodel.PoiAttribute)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.PoiAttribute) attr, PoiAttribute::new,
					(pa, p) -> p.poi = toIlm(pa.getPoi()));
		else if (attr instanceof de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute) attr,
					ProcessStartRefAttribute::new, (psra, psr) -> psr.procRef = toIlm(psra.getProcessReference()));
		else if (attr instanceof de.bellero.adept2.model.resourcemodel.ResourceRefAttribute)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.ResourceRefAttribute) attr,
					ResourceRefAttribute::new, (rra, rr) -> rr.resRef = rra.getResourceRef());
		else if (attr instanceof de.bellero.adept2.model.resourcemodel.SensorAttribute)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.SensorAttribute) attr, SensorAttribute::new,
					(sa, s) -> s.sensor = toIlm(sa.getSensor()));
		else if (attr instanceof de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute) attr,
					TimeTriggerAttribute::new, (tta, tt) -> tt.timeTrigger = toIlm(tta.getTimeTrigger()));
		else if (attr instanceof de.bellero.adept2.model.resourcemodel.ValueAttribute)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.ValueAttribute) attr, ValueAttribute::new,
					(va, v) -> v.value = toIlm(va.getValue()));
		return ret;
	}

	private static AttributeList toIlm(
			de.bellero.adept2.model.resourcemodel.AttributeList<? extends de.bellero.adept2.model.resourcemodel.Attribute> al) {
		AttributeList ret = new AttributeList();
		ret.name = al.getName();
		ret.desc = al.getDescription();
		ret.innerTypeClass = al.getInnerType().getSimpleName();
		ret.inheritance = al.getInheritance();
		List<? extends de.bellero.adept2.model.resourcemodel.Attribute> list = al.getAttributes();
		// An empty list is left as null on the ILM side, which fromIlm handles by adding no
		// elements.
		if (!list.isEmpty())
			ret.attributes = CollectionTools.transformList(list, Transformation::toIlm);
		return ret;
	}

	private static Poi toIlm(de.bellero.adept2.model.resourcemodel.Poi poi) {
		Poi ret = new Poi();
		ret.udtValue = toIlm(poi.getValue());
		return ret;
	}

	private static ProcessStartRef toIlm(de.bellero.adept2.model.resourcemodel.ProcessStartRef psr) {
		ProcessStartRef ret;
		if (psr instanceof de.bellero.adept2.model.resourcemodel.ProcessTrigger) {
			ret = new ProcessTrigger();
			((ProcessTrigger) ret).onRule = ((de.bellero.adept2.model.resourcemodel.ProcessTrigger) psr).getOnRule();
			((ProcessTrigger) ret).offRule = ((de.bellero.adept2.model.resourcemodel.ProcessTrigger) psr).getOffRule();
		}
		else
			ret = new ProcessStartRef();
		ret.template = toIlm(psr.getTemplate());
		// An empty set of started instances is also left as null; the reverse direction skips a
		// null list.
		if (!psr.getStartedInstances().isEmpty())
			ret.startedInsts = new ArrayList<UUID>(psr.getStartedInstances());
		return ret;
	}

	private static ProcessTemplateRef toIlm(de.bellero.adept2.model.resourcemodel.ProcessTemplateRef template) {
		ProcessTemplateRef ret = null;
		if (template instanceof de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.DirectTemplate) {
			ret = new DirectTemplate();
			((DirectTemplate) ret).templId = ((de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.DirectTemplate) template)
					.getTemplateId();
		}
		else if (template instanceof de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.TemplFromProcessType) {
			ret = new TemplFromProcessType();
			((TemplFromProcessType) ret).type = ((de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.TemplFromProcessType) template)
					.getType();
			((TemplFromProcessType) ret).version = ((de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.TemplFromProcessType) template)
					.getVersion();
		}
		return ret;
	}

	private static Sensor toIlm(de.bellero.adept2.model.resourcemodel.Sensor sensor) {
		Sensor ret = new Sensor();
		ret.broker = sensor.getBroker();
		ret.topic = sensor.getTopic();
		ret.dataType = sensor.getDataType();
		ret.format = sensor.getFormat();
		ret.value = ObjectTools.transformNullSafe(sensor.getValue(), v -> toIlm(v));
		ret.processTrigger = ObjectTools.transformNullSafe(sensor.getProcessTrigger(),
				pt -> (ProcessTrigger) toIlm(pt));
		return ret;
	}

	private static Value toIlm(de.bellero.adept2.model.resourcemodel.Value v) {
		Value ret = new Value();
		ret.type = v.getType();
		// A null value keeps only its type, so the ILM side reads every content field as null, and
		// the reverse conversion maps that back to setNull.
		if (!v.isNull())
			switch (ret.type) {
			case INTEGER:
				ret.value = Long.toString(v.getInteger());
				break;
			case FLOAT:
				ret.value = Double.toString(v.getFloat());
				break;
			case STRING:
				ret.value = v.getString();
				break;
			case BOOLEAN:
				ret.value = Boolean.toString(v.getBoolean());
				break;
			case DATE:
				ret.value = ResModelTools.dateTimeToString(v.getDate());
				break;
			case URI:
				ret.uriValue = v.getUri();
				break;
			case USERDEFINED:
				// A user-defined value holds either the UDT itself or only a reference to one,
				// given as a pair of reference and UDT name. The reference is written as an
				// IdentifiedUdtValue without a value.
				if (null != v.getUdt())
					ret.udtValue = toIlm(v.getUdt());
				else {
					Pair<String, String> pair = v.getUdtRef();
					ret.udtValue = toIlm(pair.getFirst(), pair.getSecond());
				}
				break;
		}
		return ret;
	}


	private static TimeTrigger toIlm(de.bellero.adept2.model.resourcemodel.TimeTrigger tt) {
		TimeTrigger ret;
		if (tt instanceof de.bellero.adept2.model.resourcemodel.TimedProcessTrigger) {
			ret = new TimedProcessTrigger();
			de.bellero.adept2.model.resourcemodel.TimedProcessTrigger tpt = (de.bellero.adept2.model.resourcemodel.TimedProcessTrigger) tt;

			((TimedProcessTrigger) ret).template = toIlm(tpt.getTemplate());
			if (!tpt.getStartedInstances().isEmpty())
				((TimedProcessTrigger) ret).startedInsts = new ArrayList<UUID>(tpt.getStartedInstances());
			((TimedProcessTrigger) ret).onRule = tpt.getOnRule();
			((TimedProcessTrigger) ret).offRule = tpt.getOffRule();
		}
		else
			ret = new TimeTrigger();
		ret.date = tt.getDate();
		// The period is written with toString, the ISO-8601 form that the "PT" prefix check parses
		// back. A trigger without a period leaves the period null, which the ILM-to-ADEPT2
		// direction accepts.
		ret.period = ObjectTools.transformNullSafe(tt.getPeriod(), p -> p.toString());
		ret.relToPrevStart = tt.relativeToPreviousStart();
		return ret;
	}

	protected static <T extends de.bellero.adept2.model.resourcemodel.Attribute, I extends Attribute> I toIlm(
			T attr, Supplier<I> create, BiConsumer<T, I> transformation) {
		I ret = create.get();
		transformation.accept(attr, ret);
		// Name and description are set after the type-specific transformation, so they take
		// precedence over anything the transformation writes into those fields.
		ret.name = attr.getName();
		ret.desc = attr.getDescription();
		return ret;
	}

}
