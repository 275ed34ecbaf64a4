/*
 * Reads a resource model out of a tree of elements of type E and turns it into objects built
 * through a ResourceModelFactory. Subclasses supply only the tree access: first child, next
 * sibling, local-name test, attributes and text. The parsing here is therefore positional and runs
 * over any tree form. Each method walks children in a fixed order, usually name, then optional
 * description, then content, and branches on the local name of the next element. getResources
 * drives unmarshalResource, which recurses into sub-resources and attributes, and attributes
 * dispatch through getAttributeClass to value, POI, sensor, time trigger, resource reference,
 * process start reference or nested list parsing.
 */
package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.ProcessTrigger;
import de.bellero.adept2.model.resourcemodel.ResModelTools;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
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
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

public abstract class XmlImport<E>
{
   /**
    * Factory that creates every builder and value produced by this importer; it is checked for
    * null in the constructor.
    */
   protected final ResourceModelFactory              rmf;

   /**
    * Hook applied to every sensor builder before unmarshalSensor returns it; it is set to the
    * identity when none is given, so it is never null.
    */
   protected final Function<SensorBuilder, SensorBuilder> updateSensor;

   /**
    * Same as passing a null hook, so sensors come back unchanged.
    */
   public XmlImport(ResourceModelFactory rmf)
   {
      this(rmf, null);
   }

   public XmlImport(ResourceModelFactory rmf, Function<SensorBuilder, SensorBuilder> updateSensor)
   {
      this.rmf = ArgChecks.notNull(rmf, "rmf");

      if (null != updateSensor)
         this.updateSensor = updateSensor;
      else
         this.updateSensor = Function.identity();
   }

   /**
    * Collects the consecutive resource elements that start at e's first child, including their
    * sub-resources. The loop stops at the first child that is null or not a resource, so any
    * resource elements after such a child are skipped, and a first child of another kind gives an
    * empty collection.
    */
   public Collection<Resource> getResources(E e, Function<String, String> udtName)
   {
      final Collection<Resource> ret = new ArrayList<>();
      for (E child = getFirstChild(e); null != child && hasLocalName(child, "resource"); child = getNextSibling(child)) {
         ret.add(unmarshalResource(child, true, udtName));
      }
      return ret;
   }

   /**
    * Returns null when e is not a resource element. Children are read in order: name (taken from
    * the first child without checking its local name), optional description, sub-resources, then
    * attributes.
    */
   public ResourceBuilder unmarshalResource(E e, boolean includeSubs, Function<String, String> udtName)
   {
      ResourceBuilder ret = null;
      if (hasLocalName(e, "resource")) {
         ret = rmf.createResource(getAttribute(e, "id"));
         E child = getFirstChild(e);
         ret.setName(getTextContent(child));
         child = getNextSibling(child);
         if (hasLocalName(child, "description")) {
            ret.setDescription(getTextContent(child));
            child = getNextSibling(child);
         }
         // Sub-resource elements are walked past even when includeSubs is false, so the attribute
         // loop below still starts at the right sibling.
         for (; hasLocalName(child, "resource"); child = getNextSibling(child)) {
            if (includeSubs) {
               ret.addSubResource(unmarshalResource(child, includeSubs, udtName));
            }
         }
         for (; hasLocalName(child, "attribute"); child = getNextSibling(child)) {
            ret.addAttribute(unmarshalAttribute(child, udtName));
         }
      }
      return ret;
   }

   /**
    * The first child's local name picks the data type. An unrecognised child leaves the result
    * null. For example, <value isNull="true"><integer>0</integer></value> yields an INTEGER value
    * that is then marked null.
    */
   private ValueBuilder unmarshalValue(E e, Function<String, String> udtName)
   {
      E child = getFirstChild(e);
      ValueBuilder ret = null;
      if (hasLocalName(child, "integer")) {
         ret = rmf.createValue(AdeptDataType.INTEGER);
         // Long.parseLong rejects text such as "3.5" with a NumberFormatException, so such values
         // must use the float element.
         ret.setInteger(Long.parseLong(getTextContent(child)));
      } else if (hasLocalName(child, "float")) {
         ret = rmf.createValue(AdeptDataType.FLOAT);
         ret.setFloat(Double.parseDouble(getTextContent(child)));
      } else if (hasLocalName(child, "string")) {
         ret = rmf.createValue(AdeptDataType.STRING);
         ret.setString(getTextContent(child));
      } else if (hasLocalName(child, "boolean")) {
         ret = rmf.createValue(AdeptDataType.BOOLEAN);
         // Boolean.parseBoolean gives true only for "true" in any letter case, so text such as
         // "yes" becomes false.
         ret.setBoolean(Boolean.parseBoolean(getTextContent(child)));
      } else if (hasLocalName(child, "date")) {
         ret = rmf.createValue(AdeptDataType.DATE);
         ret.setDate(ResModelTools.parseDateTime(getTextContent(child)));
      } else if (hasLocalName(child, "uri")) {
         ret = rmf.createValue(AdeptDataType.URI);
         ret.setUri(URI.create(getTextContent(child)));
      } else if (hasLocalName(child, "udt")) {
         ret = rmf.createValue(AdeptDataType.USERDEFINED);
         E udtValue = getUdtValue(child);
         if (null != udtValue) {
            ret.setUdt(unmarshalUdt(udtValue));
         } else {
            String udtRef = getTextContent(child);
            ret.setUdtRef(getTextContent(child), udtName.apply(udtRef));
         }
      } else if (hasLocalName(child, "udtValue")) {
         ret = rmf.createValue(AdeptDataType.USERDEFINED);
         ret.setUdt(unmarshalUdt(child));
      }
      // hasAttribute is checked first so getAttribute is only asked for isNull when it is present;
      // setNull runs after the content is set.
      if (null != ret && hasAttribute(e, "isNull") && Boolean.valueOf(getAttribute(e, "isNull"))) {
         ret.setNull();
      }
      return ret;
   }

   /**
    * The element's text is turned into bytes by ConfigurationTools.parseUDT and paired with its
    * udtName attribute; no id is read here.
    */
   public UDTValue unmarshalInlineUdt(E e)
   {
      byte[] value = ConfigurationTools.parseUDT(getTextContent(e));
      return new ADEPT2UDTValue(getAttribute(e, "udtName"), value);
   }

   /**
    * Wraps the inline value together with the element's id attribute.
    */
   public IdentifiedUdtValue unmarshalUdt(E e)
   {
      UDTValue ret = unmarshalInlineUdt(e);
      return rmf.createUdtValue(getAttribute(e, "id"), ret);
   }

   protected <T extends Attribute, I extends Attribute> T unmarshalAttribute(E e, Function<String, String> udtName)
   {
      T ret = null;
      E child = getFirstChild(e);
      String name = getTextContent(child);
      child = getNextSibling(child);
      String desc = null;
      if (hasLocalName(child, "description")) {
         desc = getTextContent(child);
         child = getNextSibling(child);
      }
      Pair<Class<? extends Attribute>, Class<? extends Attribute>> p = getAttributeClass(child);
      // getAttributeClass fills the second class only for listAttribute, giving the type of the
      // list's entries.
      if (AttributeList.class.equals(p.getFirst())) {
         AttributeListBuilder<I> alb = rmf.createAttributeList((Class<I>) p.getSecond());
         alb.setName(name);
         if (null != desc) {
            alb.setDescription(desc);
         }
         ret = (T) unmarshalListAttribute(alb, child, udtName);
      } else {
         AttributeBuilder<T> ab = rmf.createAttribute((Class<T>) p.getFirst());
         ab.setName(name);
         if (null != desc) {
            ab.setDescription(desc);
         }
         // When the content element matches none of these names, the attribute is built with no
         // content set.
         if (hasLocalName(child, "value")) {
            ab.setValue(unmarshalValue(child, udtName));
         } else if (hasLocalName(child, "poi")) {
            ab.setPoi(unmarshalPoi(child));
         } else if (hasLocalName(child, "sensor")) {
            ab.setSensor(unmarshalSensor(child, udtName));
         } else if (hasLocalName(child, "timeTrigger")) {
            ab.setTimeTrigger(unmarshalTimeTrigger(child));
         } else if (hasLocalName(child, "resourceRef")) {
            ab.setResourceRef(getTextContent(child));
         } else if (hasLocalName(child, "process")) {
            // A null builder makes fillProcessStartRef create a fresh process start reference.
            ab.setProcessStartRef(fillProcessStartRef(child, null));
         }
         ret = ab.build();
      }
      return ret;
   }

   /**
    * The POI's only content is the inline UDT element in its first child.
    */
   private Poi unmarshalPoi(E e)
   {
      UDTValue value = unmarshalInlineUdt(getFirstChild(e));
      return rmf.createPoi(value);
   }

   /**
    * Children are read in fixed order: broker URI, topic, a format element whose datatype
    * attribute must name an AdeptDataType constant (valueOf throws IllegalArgumentException
    * otherwise), an optional value and an optional processTrigger. The caller gets whatever
    * updateSensor returns.
    */
   public Sensor unmarshalSensor(E e, Function<String, String> udtName)
   {
      SensorBuilder ret = rmf.createSensor();
      E child = getFirstChild(e);
      ret.setBroker(URI.create(getTextContent(child)));
      child = getNextSibling(child);
      ret.setTopic(getTextContent(child));
      child = getNextSibling(child);
      AdeptDataType dataType = AdeptDataType.valueOf(getAttribute(child, "datatype"));
      ret.setFormat(dataType, getTextContent(child));
      child = getNextSibling(child);
      if (hasLocalName(child, "value")) {
         ret.setValue(unmarshalValue(child, udtName));
         child = getNextSibling(child);
      }
      if (hasLocalName(child, "processTrigger")) {
         ret.setProcessTrigger(fillProcessTrigger(child, null));
      }
      return updateSensor.apply(ret);
   }

   /**
    * Reads a start date and, if a second child exists, a period followed by a flag for measuring
    * from the previous start.
    */
   private TimeTrigger unmarshalTimeTrigger(E e)
   {
      E child = getFirstChild(e);
      ZonedDateTime zdt = ResModelTools.parseDateTime(getTextContent(child));
      child = getNextSibling(child);
      TemporalAmount period = null;
      boolean relPrevStart = false;
      if (null != child) {
         period = ResModelTools.parseTimeAmount(getTextContent(child));
         child = getNextSibling(child);
         relPrevStart = Boolean.parseBoolean(getTextContent(child));
      }
      // a following sibling makes this a timed process trigger
      e = getNextSibling(e);
      TimeTriggerBuilder ttb;
      if (null == e) {
         ttb = rmf.createTimeTrigger();
      } else {
         TimedProcessTriggerBuilder tptb = rmf.createTimedProcessTrigger();
         ttb = tptb;
         // Fills the same builder that is returned, so the rules and the process reference end up
         // on the timed trigger; the return value is not needed.
         fillProcessTrigger(e, tptb);
      }
      ttb.setDate(zdt);
      if (null != period) {
         // The period is set only when present, so a trigger without it carries just a date.
         ttb.setPeriod(period, relPrevStart);
      }
      return ttb;
   }

   /**
    * Fills the given builder, or a new one when builder is null, reading onRule, an optional
    * offRule, and then the element holding the process start reference.
    */
   private ProcessTrigger fillProcessTrigger(E e, ProcessTriggerBuilder builder)
   {
      ProcessTriggerBuilder ret;
      if (null == builder) {
         ret = rmf.createProcessTrigger();
      } else {
         ret = builder;
      }
      E child = getFirstChild(e);
      ret.setOnRule(getTextContent(child));
      child = getNextSibling(child);
      if (hasLocalName(child, "offRule")) {
         ret.setOffRule(getTextContent(child));
         child = getNextSibling(child);
      }
      // The trigger builder is passed as the start-reference builder, so template and started
      // instances are stored on the same object; the returned reference is discarded.
      fillProcessStartRef(child, ret);
      return ret;
   }

   /**
    * The first child holds the template reference. An optional second child holds one UUID string
    * per started instance, and UUID.fromString throws IllegalArgumentException on malformed text.
    */
   private ProcessStartRef fillProcessStartRef(E e, ProcessStartRefBuilder builder)
   {
      ProcessStartRefBuilder ret;
      if (null == builder) {
         ret = rmf.createProcessStartReference();
      } else {
         ret = builder;
      }
      E child = getFirstChild(e);
      ret.setTemplate(unmarshalProcessTemplateRef(child));
      child = getNextSibling(child);
      if (null != child) {
         for (child = getFirstChild(child); null != child; child = getNextSibling(child)) {
            ret.addStartedInstance(UUID.fromString(getTextContent(child)));
         }
      }
      return ret;
   }

   /**
    * A templateId child selects a template by UUID. Otherwise the first child's text is a type,
    * and a second child, when present, selects the two-argument factory call.
    */
   private ProcessTemplateRef unmarshalProcessTemplateRef(E e)
   {
      E child = getFirstChild(e);
      ProcessTemplateRef ret;
      if (hasLocalName(child, "templateId")) {
         ret = rmf.createProcessTemplRefForTempl(UUID.fromString(getTextContent(child)));
      } else {
         String type = getTextContent(child);
         child = getNextSibling(child);
         if (null != child) {
            ret = rmf.createProcessTemplRefForType(type, getTextContent(child));
         } else {
            ret = rmf.createProcessTemplRefForType(type);
         }
      }
      return ret;
   }

   /**
    * The inherit attribute must name a ListInheritance constant. Every child of e is parsed as an
    * attribute element through unmarshalAttribute, so lists can nest.
    */
   protected <T extends Attribute> de.bellero.adept2.model.resourcemodel.AttributeList<T> unmarshalListAttribute(AttributeListBuilder<T> alb, E e, Function<String, String> udtName)
   {
      alb.setInheritance(ListInheritance.valueOf(getAttribute(e, "inherit")));
      for (E child = getFirstChild(e); null != child; child = getNextSibling(child)) {
         alb.addAttribute(unmarshalAttribute(child, udtName));
      }
      return alb;
   }

   /**
    * Returns the attribute class and, for lists only, the class of its entries. For example, a
    * listAttribute whose first entry holds a value element gives (AttributeList, ValueAttribute).
    * An unmatched local name leaves both null.
    */
   protected Pair<Class<? extends Attribute>, Class<? extends Attribute>> getAttributeClass(E e)
   {
      Class<? extends Attribute> ret1 = null;
      Class<? extends Attribute> ret2 = null;
      if (hasLocalName(e, "value")) {
         ret1 = ValueAttribute.class;
      } else if (hasLocalName(e, "poi")) {
         ret1 = PoiAttribute.class;
      } else if (hasLocalName(e, "sensor")) {
         ret1 = SensorAttribute.class;
      } else if (hasLocalName(e, "timeTrigger")) {
         ret1 = TimeTriggerAttribute.class;
      } else if (hasLocalName(e, "resourceRef")) {
         ret1 = ResourceRefAttribute.class;
      } else if (hasLocalName(e, "process")) {
         ret1 = ProcessStartRefAttribute.class;
      } else if (hasLocalName(e, "listAttribute")) {
         ret1 = AttributeList.class;
         E child = getFirstChild(e);
         // skip name and description of the first list element to reach its content
         for (child = getFirstChild(child); hasLocalName(child, "name", "description"); child = getNextSibling(child))
            ;
         // Only the first entry decides the entry class, found through a recursive call on its
         // content element.
         ret2 = getAttributeClass(child).getFirst();
      }
      return new Pair<>(ret1, ret2);
   }

   /**
    * Called with several names, as in the loop above, to match any one of them.
    */
   protected abstract boolean hasLocalName(E e, String... names);

   protected abstract boolean hasAttribute(E e, String name);

   /**
    * Callers stop their loops on null, so implementations return null when there is no child.
    */
   protected abstract E getFirstChild(E e);

   /**
    * Returns null after the last sibling; the loops in this class end on that null.
    */
   protected abstract E getNextSibling(E e);

   protected abstract String getAttribute(E e, String name);

   protected abstract String getTextContent(E e);

   /**
    * Used on a udt element: returns its nested inline UDT element, or null when the element holds
    * only a reference name.
    */
   protected abstract E getUdtValue(E e);
}
