/*
 * Adapts a web-service class definition to the FileroClass API, answering each query by reading
 * the wrapped JAXB object again rather than caching. Field definitions become attribute objects
 * when requested: createJaxWsAttribute picks a nested class from the definition's runtime subtype
 * and its multi-value flag, so getAttributes and getAttribute build fresh objects on every call.
 * The attributes are inner classes, so each one can report the name of the class that produced it.
 * Captions, screen infos and enum captions are stored as pairs keyed by language tag; they are
 * turned into locale maps and resolved through FileroI10nUtils. The static helpers getValue and
 * optionalToList turn absent or nil JAXB elements into null, and optional defaults into empty or
 * one-element lists.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.ArrayOfFieldDefinitionType;
import com.torrovex.jaxws.BooleanDefinitionType;
import com.torrovex.jaxws.ClassDefinitionType;
import com.torrovex.jaxws.DateDefinitionType;
import com.torrovex.jaxws.FieldDefinitionLinkType;
import com.torrovex.jaxws.FieldDefinitionType;
import com.torrovex.jaxws.FloatDefinitionType;
import com.torrovex.jaxws.IdGeneratorType;
import com.torrovex.jaxws.IntegerDefinitionType;
import com.torrovex.jaxws.MaskedTextDefinitionType;
import com.torrovex.jaxws.PairOfcaptionKeyStringType;
import com.torrovex.jaxws.PairOfenumValListKeyKeyValuesPairType;
import com.torrovex.jaxws.PairOfscreenInfoKeyStringType;
import com.torrovex.jaxws.PairOfvaluesKeyStringType;
import com.torrovex.jaxws.PrincipalDefinitionType;
import com.torrovex.jaxws.RadioBtnDefinitionType;
import com.torrovex.jaxws.ReferenceDefinitionType;
import com.torrovex.jaxws.StreamDefinitionType;
import com.torrovex.jaxws.StringDefinitionType;
import com.torrovex.jaxws.TextFieldDefinitionType;
import com.torrovex.jaxws.TimeDefinitionType;
import com.torrovex.jaxws.TimeStampDefinitionType;
import com.torrovex.jaxws.UrlDefinitionType;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroStream;
import de.bellero.filero.datasource.impl.AbstractFileroClass;
import de.bellero.filero.datasource.impl.FileroI10nUtils;
import de.bellero.filero.datasource.util.ArgChecks;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An implementation of {@link FileroClass} that delegates to JAX-WS objects.
 */
public class JaxWsFileroClass extends AbstractFileroClass {

  /**
   * The wrapped definition. The constructor keeps it non-null, and every getter reads from it
   * directly, so this object holds no state of its own.
   */
  private final ClassDefinitionType classDefWs;

  /**
   * Rejects a null definition up front so that later getters can dereference classDefWs without a
   * check.
   */
  public JaxWsFileroClass(ClassDefinitionType classDef) {
    ArgChecks.notNull(classDef, "classDef");
    this.classDefWs = classDef;
  }

  @Override
  public String getName() {
    return this.classDefWs.getName();
  }

  @Override
  public String getDescription() {
    return this.classDefWs.getDescription();
  }

  @Override
  public byte[] getIcon() {
    // Hands back the byte array that the JAXB object returns; no copy is made here.
    return this.classDefWs.getIcon();
  }

  @Override
  public String getCaption(Locale... preferredLocales) {
    // Callers must pass at least one locale and no null entries; the same two checks guard each
    // locale-based lookup in this file.
    ArgChecks.noNulls(preferredLocales, "preferredLocales");
    ArgChecks.notEmpty(preferredLocales, "preferredLocales");

    // Stays null when the definition has no caption list or when no translation matches, which
    // triggers the name fallback below.
    String caption = null;
    if (this.classDefWs.getCaption() != null) {
      Map<Locale, String> captions = new HashMap<>();
      List<PairOfcaptionKeyStringType> captionPairs = this.classDefWs.getCaption().getString();
      for (PairOfcaptionKeyStringType pair : captionPairs) {
        // Keys are language tags, so a key such as "de-CH" becomes the locale de_CH. If two pairs
        // yield the same locale, the later pair overwrites the earlier one in the map.
        Locale locale = Locale.forLanguageTag(pair.getCaptionKey());
        captions.put(locale, pair.getValue());
      }
      // How a preferred locale is matched against the available captions is decided inside
      // FileroI10nUtils; a null result means no usable translation.
      caption = FileroI10nUtils.getTranslation(captions, preferredLocales);
    }
    // Falls back to the technical class name, so a class without captions still gets a label.
    if (caption == null) {
      caption = getName();
    }
    return caption;
  }

  @Override
  public Map<String, String> getCaptions() {
    // Unlike getCaption, this keeps the raw language-tag strings as keys instead of converting
    // them to Locale objects. Null pairs are skipped, and for duplicate keys the last pair wins.
    List<PairOfcaptionKeyStringType> captionItems = this.classDefWs.getCaption().getString();
    Map<String, String> result = new HashMap<>(captionItems.size());
    for (PairOfcaptionKeyStringType pair : captionItems) {
      if (pair == null) {
        continue;
      }
      result.put(pair.getCaptionKey(), pair.getValue());
    }
    return result;
  }

  @Override
  public Instant getCreationDate() {
    // The service stores the date and the time of day as two separate calendar values; combine
    // merges them into one instant.
    return combine(this.classDefWs.getCreationDate(), this.classDefWs.getCreationTime());
  }

  @Override
  public Instant getLastCompileDate() {
    // Uses the same merge as getCreationDate, applied to the last-compile date and time parts.
    return combine(this.classDefWs.getLastCompileDate(), this.classDefWs.getLastCompileTime());
  }

  /*
   * Creates the instant from the date and time parts in the time zone of the time part (if available) or UTC.
   */
  private Instant combine(XMLGregorianCalendar date, XMLGregorianCalendar time) {
    // Only the time part's offset is taken into account; any time zone set on the date part is
    // ignored.
    ZoneOffset zoneOffset;
    // For example, a timezone of 90 gives 5400 seconds, that is +01:30, so a local time of 10:00
    // becomes 08:30 UTC on the same day.
    if (time.getTimezone() != DatatypeConstants.FIELD_UNDEFINED) {
      // the time zone is given in minutes
      zoneOffset = ZoneOffset.ofTotalSeconds(time.getTimezone() * 60);
    } else {
      zoneOffset = ZoneOffset.UTC;
    }
    // Year, month and day come from the date part, and hour, minute and second from the time part.
    // Fractional seconds are dropped. A field left undefined holds
    // DatatypeConstants.FIELD_UNDEFINED, which LocalDateTime.of rejects as out of range.
    return LocalDateTime.of( //
        date.getYear(), //
        date.getMonth(), //
        date.getDay(), //
        time.getHour(), //
        time.getMinute(), //
        time.getSecond()).toInstant(zoneOffset);
  }

  @Override
  public List<Attribute<?>> getAttributes() {
    // The result follows the order of the field definitions. A class without a field-definition
    // list yields an empty list.
    List<Attribute<?>> result = new ArrayList<>();
    ArrayOfFieldDefinitionType fieldDefinitions = this.classDefWs.getFieldDefinitions();
    if (fieldDefinitions != null) {
      List<FieldDefinitionType> fields = fieldDefinitions.getFieldDefinition();
      for (FieldDefinitionType fieldDef : fields) {
        JaxWsAttribute<?> attribute = createJaxWsAttribute(fieldDef);
        // The factory returns null for multivalued streams and for field definition links, so
        // those fields are left out of the result.
        if (attribute != null) {
          result.add(attribute);
        }
      }
    }
    return result;
  }

  @Override
  public Attribute<?> getAttribute(String name) {
    // Stays null when no definition has the given name or when the matching definition is one of
    // the kinds the factory skips.
    JaxWsAttribute<?> attribute = null;
    ArrayOfFieldDefinitionType fieldDefinitions = this.classDefWs.getFieldDefinitions();
    if (fieldDefinitions != null) {
      List<FieldDefinitionType> fields = fieldDefinitions.getFieldDefinition();
      for (FieldDefinitionType fieldDef : fields) {
        // Comparison is exact and case-sensitive. Only the first definition with the name is used,
        // and a null name matches nothing.
        if (fieldDef.getName().equals(name)) {
          attribute = createJaxWsAttribute(fieldDef);
          break;
        }
      }
    }
    return attribute;
  }

  /**
   * Dispatches on the runtime subtype of the definition, then on isMultiValue. Radio-button
   * definitions take the integer branch, because the integer attribute detects them itself with
   * instanceof. String and masked-text definitions share the string attribute classes.
   */
  private JaxWsAttribute<?> createJaxWsAttribute(FieldDefinitionType fieldDef) {
    if (fieldDef instanceof BooleanDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedBooleanAttribute((BooleanDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedBooleanAttribute((BooleanDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof IntegerDefinitionType) {
      // Each branch below follows the same pattern: single-valued definitions get the Singlevalued
      // class, and multivalued ones get the Multivalued class.
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedIntegerAttribute((IntegerDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedIntegerAttribute((IntegerDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof FloatDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedFloatAttribute((FloatDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedFloatAttribute((FloatDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof StringDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedStringAttribute((StringDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedStringAttribute((StringDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof MaskedTextDefinitionType) {
      // Masked text reuses the string attribute classes through their extra constructors; isMasked
      // and the masked-only getters tell the two kinds apart later.
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedStringAttribute((MaskedTextDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedStringAttribute((MaskedTextDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof DateDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedDateAttribute((DateDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedDateAttribute((DateDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof TimeDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedTimeAttribute((TimeDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedTimeAttribute((TimeDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof TimeStampDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedTimestampAttribute((TimeStampDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedTimestampAttribute((TimeStampDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof UrlDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedUrlAttribute((UrlDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedUrlAttribute((UrlDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof StreamDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        // A single-valued stream gets an attribute; the multivalued case yields null and is
        // filtered out by getAttributes.
        return new JaxWsSinglevaluedStreamAttribute((StreamDefinitionType) fieldDef);
      } else {
        // multivalued streams are not represented as attributes
        return null;
      }
    } else if (fieldDef instanceof PrincipalDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedPrincipalAttribute((PrincipalDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedPrincipalAttribute((PrincipalDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof ReferenceDefinitionType) {
      if (!fieldDef.isMultiValue()) {
        return new JaxWsSinglevaluedReferenceAttribute((ReferenceDefinitionType) fieldDef);
      } else {
        return new JaxWsMultivaluedReferenceAttribute((ReferenceDefinitionType) fieldDef);
      }
    } else if (fieldDef instanceof IdGeneratorType) {
      // The multi-value flag is not checked here, so an id generator is represented as
      // single-valued in every case.
      return new JaxWsSinglevaluedIdGeneratorAttribute((IdGeneratorType) fieldDef);
    } else if (fieldDef instanceof FieldDefinitionLinkType) {
      // field definition links are not represented as attributes
      return null;
    } else {
      // An unsupported definition subtype makes getAttributes fail as a whole instead of skipping
      // that field.
      throw new RuntimeException("field definition type not yet implemented: " + fieldDef.getClass().getName());
    }
  }

  /**
   * Consistent with equals, which also relies on the class name alone.
   */
  @Override
  public int hashCode() {
    return getName().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Any FileroClass implementation can compare equal to this one if it has the same name;
    // whether the reverse comparison agrees depends on the other class's equals.
    if (!(obj instanceof FileroClass)) {
      return false;
    }

    FileroClass other = (FileroClass) obj;
    return getName().equals(other.getName());
  }

  /* ===============================================
   * The following nested classes implement the attribute types...
   * ===============================================
   */

  private abstract class JaxWsAttribute<T> extends AbstractAttribute<T> {
    /**
     * The shared base for all attributes wraps one field definition. Each typed subclass overrides
     * getFieldDefWs with a narrowing cast, which cannot fail because each subclass constructor
     * accepts only the matching definition type.
     */
    private final FieldDefinitionType fieldDefWs;

    /**
     * The null check here covers every typed attribute, since all of their constructors pass
     * through this one.
     */
    public JaxWsAttribute(FieldDefinitionType fieldDef) {
      ArgChecks.notNull(fieldDef, "fieldDef");
      this.fieldDefWs = fieldDef;
    }

    protected FieldDefinitionType getFieldDefWs() {
      return this.fieldDefWs;
    }

    @Override
    public String getFileroClassName() {
      // Uses the enclosing JaxWsFileroClass instance, so an attribute stays tied to the class
      // object that created it.
      return JaxWsFileroClass.this.getName();
    }

    @Override
    public String getName() {
      return this.getFieldDefWs().getName();
    }

    @Override
    public FileroDataType<?> getType() {
      // The data type is derived by JaxWsDataTypeConversion from the definition itself, not from
      // the attribute subclass chosen by the factory.
      return JaxWsDataTypeConversion.getDataType(getFieldDefWs());
    }

    @Override
    public boolean isMultivalued() {
      // Reads the definition's flag again, which for an id generator may differ from its
      // single-valued attribute class.
      return this.getFieldDefWs().isMultiValue();
    }

    @Override
    public boolean isRequired() {
      return this.getFieldDefWs().isRequired();
    }

    @Override
    public String getCaption(Locale... preferredLocales) {
      ArgChecks.noNulls(preferredLocales, "preferredLocales");
      ArgChecks.notEmpty(preferredLocales, "preferredLocales");

      String caption = null;
      if (this.getFieldDefWs().getCaption() != null) {
        Map<Locale, String> captions = new HashMap<>();
        List<PairOfcaptionKeyStringType> captionPairs = this.getFieldDefWs().getCaption().getString();
        for (PairOfcaptionKeyStringType pair : captionPairs) {
          Locale locale = Locale.forLanguageTag(pair.getCaptionKey());
          captions.put(locale, pair.getValue());
        }
        // Resolves the attribute caption the same way as the class caption: tags become locales,
        // then FileroI10nUtils picks a translation, and the field name is used if none is found.
        caption = FileroI10nUtils.getTranslation(captions, preferredLocales);
      }
      if (caption == null) {
        caption = getName();
      }
      return caption;
    }

    @Override
    public Map<String, String> getCaptions() {
      // Mirrors the class-level getCaptions: raw tag keys, null pairs skipped, and the last
      // duplicate wins.
      List<PairOfcaptionKeyStringType> captionItems = this.getFieldDefWs().getCaption().getString();
      Map<String, String> result = new HashMap<>(captionItems.size());
      for (PairOfcaptionKeyStringType pair : captionItems) {
        if (pair == null) {
          continue;
        }
        result.put(pair.getCaptionKey(), pair.getValue());
      }
      return result;
    }

    /**
     * Unlike getCaption, this has no fallback, so it returns null when there are no screen infos
     * or no matching translation.
     */
    @Override
    public String getScreenInfo(Locale... preferredLocales) {
      ArgChecks.noNulls(preferredLocales, "preferredLocales");
      ArgChecks.notEmpty(preferredLocales, "preferredLocales");

      String screenInfo = null;
      if (this.getFieldDefWs().getScreenInfo() != null) {
        Map<Locale, String> captions = new HashMap<>();
        List<PairOfscreenInfoKeyStringType> captionPairs = this.getFieldDefWs().getScreenInfo().getString();
        for (PairOfscreenInfoKeyStringType pair : captionPairs) {
          Locale locale = Locale.forLanguageTag(pair.getScreenInfoKey());
          captions.put(locale, pair.getValue());
        }
        screenInfo = FileroI10nUtils.getTranslation(captions, preferredLocales);
      }
      return screenInfo;
    }

    @Override
    public Map<String, String> getScreenInfos() {
      // Keyed by raw language tags; null pairs are skipped and a later pair overwrites an earlier
      // one with the same key.
      List<PairOfscreenInfoKeyStringType> items = getFieldDefWs().getScreenInfo().getString();
      Map<String, String> result = new HashMap<>(items.size());
      for (PairOfscreenInfoKeyStringType pair : items) {
        if (pair == null) {
          continue;
        }
        result.put(pair.getScreenInfoKey(), pair.getValue());
      }
      return result;
    }

    @Override
    public boolean isHidden() {
      return this.getFieldDefWs().isHidden();
    }

    @Override
    public int getMultivalueLines() {
      // The layout values below are unboxed from the definition with intValue.
      return this.getFieldDefWs().getMultiValueLines().intValue();
    }

    @Override
    public int getLayoutPosition() {
      return this.getFieldDefWs().getLayoutPosition().intValue();
    }

    @Override
    public boolean getNewRow() {
      return this.getFieldDefWs().isNewRow();
    }

    @Override
    public int getColSpan() {
      return this.getFieldDefWs().getSpanOver().intValue();
    }

    @Override
    public int getSkipCols() {
      // An absent value means no empty columns before the field. For example, null gives 0 and 2
      // gives 2.
      Long value = this.getFieldDefWs().getEmptyColumnsBefore();
      if (value != null) {
        return value.intValue();
      } else {
        return 0;
      }
    }

    @Override
    public LabelPosition getLabelPosition() {
      // An absent label position defaults to LEFT, the same result as code 1.
      Long labelPosition = this.getFieldDefWs().getLabelPosition();
      if (labelPosition == null) {
        return LabelPosition.LEFT;
      }
      // Only codes 1 (LEFT) and 2 (TOP) are known. Any other code, such as 3, throws a
      // FileroException.
      switch (labelPosition.intValue()) {
      case 1:
        return LabelPosition.LEFT;
      case 2:
        return LabelPosition.TOP;
      default:
        throw new FileroException("unknown label position: " + this.getFieldDefWs().getLabelPosition());
      }
    }

    @Override
    public String getLabelColor() {
      return this.getFieldDefWs().getLabelColor();
    }

    @Override
    public String getFontColor() {
      return this.getFieldDefWs().getFontColor();
    }

    @Override
    public String getBackgroundColor() {
      return this.getFieldDefWs().getBackgroundColor();
    }

    @Override
    public String getBackgroundLightColor() {
      return this.getFieldDefWs().getBackgroundLightColor();
    }
  }

  /**
   * Narrows the definition type for boolean attributes; the two subclasses differ only in how they
   * shape the default value.
   */
  private abstract class JaxWsBooleanAttribute<V> extends JaxWsAttribute<V> implements BooleanAttribute<V> {

    public JaxWsBooleanAttribute(BooleanDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected BooleanDefinitionType getFieldDefWs() {
      return (BooleanDefinitionType) super.getFieldDefWs();
    }
  }

  private class JaxWsSinglevaluedBooleanAttribute extends JaxWsBooleanAttribute<Boolean>
      implements SinglevaluedBooleanAttribute {

    public JaxWsSinglevaluedBooleanAttribute(BooleanDefinitionType fieldDef) {
      super(fieldDef);
    }

    /**
     * Returns the definition's default flag as given.
     */
    @Override
    public Boolean getDefaultValue() {
      return this.getFieldDefWs().isDefaultValue();
    }
  }

  private class JaxWsMultivaluedBooleanAttribute extends JaxWsBooleanAttribute<List<Boolean>>
      implements MultivaluedBooleanAttribute {

    public JaxWsMultivaluedBooleanAttribute(BooleanDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<Boolean> getDefaultValue() {
      // A multivalued boolean has at most one default: a one-element list, or an empty list when
      // the definition has none.
      return optionalToList(this.getFieldDefWs().isDefaultValue());
    }
  }

  /**
   * Holds the shared logic for integer and radio-button fields: the optional bounds, and the enum
   * view that exists only for radio buttons.
   */
  private abstract class JaxWsIntegerAttribute<V> extends JaxWsAttribute<V> implements IntegerAttribute<V> {

    public JaxWsIntegerAttribute(IntegerDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected IntegerDefinitionType getFieldDefWs() {
      return (IntegerDefinitionType) super.getFieldDefWs();
    }

    /**
     * A bound that is absent or nil in the definition comes back as null through getValue, meaning
     * no limit is set.
     */
    @Override
    public Long getMinValue() {
      return getValue(this.getFieldDefWs().getMinVal());
    }

    @Override
    public Long getMaxValue() {
      return getValue(this.getFieldDefWs().getMaxVal());
    }

    @Override
    public boolean isEnum() {
      // Only radio-button definitions count as enums; plain integer fields return null from
      // getEnumValues and false from arrangeHorizontally.
      return this.getFieldDefWs() instanceof RadioBtnDefinitionType;
    }

    /**
     * Works in two passes. The first gathers a locale-to-caption map for each enum value in
     * definition order; the second resolves each map against the preferred locales.
     */
    @Override
    public Map<Long, String> getEnumValues(Locale... preferredLocales) {
      ArgChecks.noNulls(preferredLocales, "preferredLocales");
      ArgChecks.notEmpty(preferredLocales, "preferredLocales");

      if (!isEnum()) {
        return null;
      }

      // Insertion order is kept so that the enum values reach callers in definition order.
      Map<Long, Map<Locale, String>> allValuesAndCaptions = new LinkedHashMap<>();
      RadioBtnDefinitionType radio = (RadioBtnDefinitionType) this.getFieldDefWs();
      for (PairOfenumValListKeyKeyValuesPairType enumEntry : radio.getEnumValList().getKeyValuesPair()) {

        // The key is unboxed to a long.
        long enumValue = enumEntry.getKey();
        Map<Locale, String> captions = new HashMap<>();
        // If a key appears twice, the later entry replaces the caption map, but LinkedHashMap
        // keeps the key at its first position.
        allValuesAndCaptions.put(enumValue, captions);

        for (PairOfvaluesKeyStringType captionPair : enumEntry.getValues()) {
          Locale locale = Locale.forLanguageTag(captionPair.getValuesKey());
          captions.put(locale, captionPair.getValue());
        }
      }

      Map<Long, String> enumValues = new LinkedHashMap<>();
      for (Long enumValue : allValuesAndCaptions.keySet()) {
        String caption = FileroI10nUtils.getTranslation(allValuesAndCaptions.get(enumValue), preferredLocales);
        // A value without a usable translation is labelled with its number, so key 3 is shown as
        // "3".
        if (caption == null) {
          caption = Long.toString(enumValue);
        }
        enumValues.put(enumValue, caption);
      }

      return enumValues;
    }

    @Override
    public Map<Long, String> getEnumValues(String... preferredLocales) {
      // This overload accepts language tags instead of locales. Its argument checks report the
      // parameter as "languages".
      ArgChecks.noNulls(preferredLocales, "languages");
      ArgChecks.notEmpty(preferredLocales, "languages");

      // Each tag is converted with Locale.forLanguageTag before the Locale-based overload does the
      // resolution.
      Locale[] locales = Stream.of(preferredLocales) //
          .map(Locale::forLanguageTag) //
          .toArray(Locale[]::new);

      return getEnumValues(locales);
    }

    @Override
    public boolean arrangeHorizontally() {
      // Non-enum fields cannot be arranged horizontally, so the radio-button cast below only runs
      // for radio definitions.
      if (!isEnum()) {
        return false;
      }

      RadioBtnDefinitionType radio = (RadioBtnDefinitionType) this.getFieldDefWs();
      return radio.isArrangeHorizontal();
    }
  }

  private class JaxWsSinglevaluedIntegerAttribute extends JaxWsIntegerAttribute<Long>
      implements SinglevaluedIntegerAttribute {

    public JaxWsSinglevaluedIntegerAttribute(IntegerDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public Long getDefaultValue() {
      // Unwraps the JAXB default element directly rather than going through getValue.
      return this.getFieldDefWs().getDefaultValue().getValue();
    }
  }

  private class JaxWsMultivaluedIntegerAttribute extends JaxWsIntegerAttribute<List<Long>>
      implements MultivaluedIntegerAttribute {

    public JaxWsMultivaluedIntegerAttribute(IntegerDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<Long> getDefaultValue() {
      // Wraps the single stored default into a list, or gives an empty list when the value is
      // null.
      return optionalToList(this.getFieldDefWs().getDefaultValue().getValue());
    }
  }

  /**
   * Holds the shared logic for float fields: precision and bounds, each optional and read through
   * getValue.
   */
  private abstract class JaxWsFloatAttribute<V> extends JaxWsAttribute<V> implements FloatAttribute<V> {

    public JaxWsFloatAttribute(FloatDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected FloatDefinitionType getFieldDefWs() {
      return (FloatDefinitionType) super.getFieldDefWs();
    }

    @Override
    public Integer getFractionDigits() {
      // The definition's scale is used as the number of fraction digits, and an absent scale stays
      // null. For example, a scale of 2 gives 2.
      Long fractionDigits = getValue(this.getFieldDefWs().getScale());
      return (fractionDigits == null ? null : fractionDigits.intValue());
    }

    /**
     * An absent or nil bound gives null.
     */
    @Override
    public Double getMinValue() {
      return getValue(this.getFieldDefWs().getMinVal());
    }

    @Override
    public Double getMaxValue() {
      return getValue(this.getFieldDefWs().getMaxVal());
    }
  }

  private class JaxWsSinglevaluedFloatAttribute extends JaxWsFloatAttribute<Double>
      implements SinglevaluedFloatAttribute {

    public JaxWsSinglevaluedFloatAttribute(FloatDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public Double getDefaultValue() {
      // Unwraps the JAXB default element directly.
      return this.getFieldDefWs().getDefaultValue().getValue();
    }
  }

  private class JaxWsMultivaluedFloatAttribute extends JaxWsFloatAttribute<List<Double>>
      implements MultivaluedFloatAttribute {

    public JaxWsMultivaluedFloatAttribute(FloatDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<Double> getDefaultValue() {
      return optionalToList(this.getFieldDefWs().getDefaultValue().getValue());
    }
  }

  /**
   * Built on TextFieldDefinitionType, the common type that both string and masked-text definitions
   * are passed in as.
   */
  private abstract class JaxWsStringAttribute<V> extends JaxWsAttribute<V> implements StringAttribute<V> {

    public JaxWsStringAttribute(TextFieldDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected TextFieldDefinitionType getFieldDefWs() {
      return (TextFieldDefinitionType) super.getFieldDefWs();
    }

    @Override
    public boolean isMultiline() {
      // A field counts as multiline only when its line count exceeds 1. Masked text reports one
      // line and is therefore single-line.
      return getLineCount() > 1;
    }

    @Override
    public int getLineCount() {
      if (this.getFieldDefWs() instanceof StringDefinitionType) {
        // For string definitions, the field size is used as the line count. For example, a field
        // size of 3 gives 3 lines and makes isMultiline true.
        return ((StringDefinitionType) this.getFieldDefWs()).getFieldSize().intValue();
      } else {
        return 1;
      }
    }

    /**
     * Length limits are optional and come back as null when absent or nil.
     */
    @Override
    public Integer getMinLength() {
      return getValue(this.getFieldDefWs().getMinLen());
    }

    @Override
    public Integer getMaxLength() {
      return getValue(this.getFieldDefWs().getMaxLen());
    }

    @Override
    public String getPattern() {
      return this.getFieldDefWs().getPattern();
    }

    @Override
    public boolean isMasked() {
      // Masked-text definitions share this class with plain strings; this check is what tells them
      // apart.
      return this.getFieldDefWs() instanceof MaskedTextDefinitionType;
    }

    @Override
    public long getSecurityLevel() {
      // Only masked definitions carry a security level; calling this on a plain string attribute
      // throws a FileroException.
      if (this.getFieldDefWs() instanceof MaskedTextDefinitionType) {
        return ((MaskedTextDefinitionType) this.getFieldDefWs()).getSecurityLevel();
      } else {
        throw new FileroException("Only available for MaskedTextDefinition");
      }
    }

    @Override
    public long getMaskedTextLength() {
      // Same restriction as getSecurityLevel: this works only for masked text and throws for other
      // definitions.
      if (this.getFieldDefWs() instanceof MaskedTextDefinitionType) {
        return ((MaskedTextDefinitionType) this.getFieldDefWs()).getMaskedTextLength();
      } else {
        throw new FileroException("Only available for MaskedTextDefinition");
      }
    }
  }

  private class JaxWsSinglevaluedStringAttribute extends JaxWsStringAttribute<String>
      implements SinglevaluedStringAttribute {

    /**
     * There are two constructors so the factory can pass either a string or a masked-text
     * definition, while the static type shows callers which kinds are meant.
     */
    public JaxWsSinglevaluedStringAttribute(StringDefinitionType fieldDef) {
      super(fieldDef);
    }

    public JaxWsSinglevaluedStringAttribute(MaskedTextDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public String getDefaultValue() {
      // Returns the definition's text default as it is stored.
      return this.getFieldDefWs().getDefaultValue();
    }
  }

  private class JaxWsMultivaluedStringAttribute extends JaxWsStringAttribute<List<String>>
      implements MultivaluedStringAttribute {

    public JaxWsMultivaluedStringAttribute(StringDefinitionType fieldDef) {
      super(fieldDef);
    }

    public JaxWsMultivaluedStringAttribute(MaskedTextDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<String> getDefaultValue() {
      // Wraps a stored default into a one-element list, or gives an empty list when there is none.
      return optionalToList(this.getFieldDefWs().getDefaultValue());
    }
  }

  /**
   * Holds the shared logic for date fields: defaults that can follow the current date, and
   * optional bounds converted to LocalDate.
   */
  private abstract class JaxWsDateAttribute<V> extends JaxWsAttribute<V> implements DateAttribute<V> {

    public JaxWsDateAttribute(DateDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected DateDefinitionType getFieldDefWs() {
      return (DateDefinitionType) super.getFieldDefWs();
    }

    LocalDate doGetDefaultValue() {
      // The current-date flag takes precedence over any stored default. It is evaluated on each
      // call using the system clock and the default time zone, so the result changes from day to
      // day.
      if (hasCurrentAsDefault()) {
        return LocalDate.now();
      }

      // The default element is unwrapped directly, without the nil check in getValue.
      XMLGregorianCalendar rawValue = this.getFieldDefWs().getDefaultValue().getValue();
      if (rawValue == null) {
        return null;
      }
      // The calendar is converted through GregorianCalendar to a ZonedDateTime in the calendar's
      // own zone, and only the date part is kept.
      return rawValue.toGregorianCalendar().toZonedDateTime().toLocalDate();
    }

    @Override
    public boolean hasCurrentAsDefault() {
      return this.getFieldDefWs().isDefaultSystemDateFlag();
    }

    /**
     * Bounds go through getValue, so an absent or nil bound gives null, meaning unbounded.
     */
    @Override
    public LocalDate getMinValue() {
      XMLGregorianCalendar rawValue = getValue(this.getFieldDefWs().getMinVal());
      if (rawValue == null) {
        return null;
      }
      return rawValue.toGregorianCalendar().toZonedDateTime().toLocalDate();
    }

    @Override
    public LocalDate getMaxValue() {
      XMLGregorianCalendar rawValue = getValue(this.getFieldDefWs().getMaxVal());
      if (rawValue == null) {
        return null;
      }
      return rawValue.toGregorianCalendar().toZonedDateTime().toLocalDate();
    }
  }

  /**
   * The single-valued variant returns the shared default as it is.
   */
  private class JaxWsSinglevaluedDateAttribute extends JaxWsDateAttribute<LocalDate>
      implements SinglevaluedDateAttribute {

    public JaxWsSinglevaluedDateAttribute(DateDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public LocalDate getDefaultValue() {
      return doGetDefaultValue();
    }
  }

  /**
   * Wraps the shared default, which can be today's date, into a list with zero or one element.
   */
  private class JaxWsMultivaluedDateAttribute extends JaxWsDateAttribute<List<LocalDate>>
      implements MultivaluedDateAttribute {

    public JaxWsMultivaluedDateAttribute(DateDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<LocalDate> getDefaultValue() {
      return optionalToList(doGetDefaultValue());
    }
  }

  /**
   * Mirrors the date attribute for times of day, using the current-time flag and LocalTime
   * conversion.
   */
  private abstract class JaxWsTimeAttribute<V> extends JaxWsAttribute<V> implements TimeAttribute<V> {

    public JaxWsTimeAttribute(TimeDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected TimeDefinitionType getFieldDefWs() {
      return (TimeDefinitionType) super.getFieldDefWs();
    }

    LocalTime doGetDefaultValue() {
      // When the flag is set, each call reads the current wall-clock time in the default time
      // zone.
      if (hasCurrentAsDefault()) {
        return LocalTime.now();
      }

      XMLGregorianCalendar rawValue = this.getFieldDefWs().getDefaultValue().getValue();
      if (rawValue == null) {
        return null;
      }
      // Keeps only the time of day, taken in the calendar's own zone.
      return rawValue.toGregorianCalendar().toZonedDateTime().toLocalTime();
    }

    @Override
    public boolean hasCurrentAsDefault() {
      return this.getFieldDefWs().isDefaultSystemTimeFlag();
    }

    /**
     * An absent or nil bound gives null.
     */
    @Override
    public LocalTime getMinValue() {
      XMLGregorianCalendar rawValue = getValue(this.getFieldDefWs().getMinVal());
      if (rawValue == null) {
        return null;
      }
      return rawValue.toGregorianCalendar().toZonedDateTime().toLocalTime();
    }

    @Override
    public LocalTime getMaxValue() {
      XMLGregorianCalendar rawValue = getValue(this.getFieldDefWs().getMaxVal());
      if (rawValue == null) {
        return null;
      }
      return rawValue.toGregorianCalendar().toZonedDateTime().toLocalTime();
    }
  }

  /**
   * Returns the shared default unchanged.
   */
  private class JaxWsSinglevaluedTimeAttribute extends JaxWsTimeAttribute<LocalTime>
      implements SinglevaluedTimeAttribute {

    public JaxWsSinglevaluedTimeAttribute(TimeDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public LocalTime getDefaultValue() {
      return doGetDefaultValue();
    }
  }

  /**
   * Wraps the shared default into a list with zero or one element.
   */
  private class JaxWsMultivaluedTimeAttribute extends JaxWsTimeAttribute<List<LocalTime>>
      implements MultivaluedTimeAttribute {

    public JaxWsMultivaluedTimeAttribute(TimeDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<LocalTime> getDefaultValue() {
      return optionalToList(doGetDefaultValue());
    }
  }

  /**
   * Handles timestamp fields. Unlike dates and times, these convert to an absolute Instant through
   * epoch milliseconds.
   */
  private abstract class JaxWsTimestampAttribute<V> extends JaxWsAttribute<V> implements TimestampAttribute<V> {

    public JaxWsTimestampAttribute(TimeStampDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected TimeStampDefinitionType getFieldDefWs() {
      return (TimeStampDefinitionType) super.getFieldDefWs();
    }

    Instant doGetDefaultValue() {
      // When the current-timestamp flag is set, each call returns the moment of the call.
      if (hasCurrentAsDefault()) {
        return Instant.now();
      }

      XMLGregorianCalendar rawValue = this.getFieldDefWs().getDefaultValue().getValue();
      if (rawValue == null) {
        return null;
      }
      // Converting through epoch milliseconds applies the calendar's offset; when no offset is
      // set, toGregorianCalendar uses the default time zone.
      return Instant.ofEpochMilli(rawValue.toGregorianCalendar().getTimeInMillis());
    }

    @Override
    public boolean hasCurrentAsDefault() {
      return this.getFieldDefWs().isDefaultSystemTimeStampFlag();
    }

    /**
     * Bounds are converted the same way as the default; an absent or nil bound gives null.
     */
    @Override
    public Instant getMinValue() {
      XMLGregorianCalendar rawValue = getValue(this.getFieldDefWs().getMinVal());
      if (rawValue == null) {
        return null;
      }
      return Instant.ofEpochMilli(rawValue.toGregorianCalendar().getTimeInMillis());
    }

    @Override
    public Instant getMaxValue() {
      XMLGregorianCalendar rawValue = getValue(this.getFieldDefWs().getMaxVal());
      if (rawValue == null) {
        return null;
      }
      return Instant.ofEpochMilli(rawValue.toGregorianCalendar().getTimeInMillis());
    }
  }

  /**
   * Returns the shared default unchanged.
   */
  private class JaxWsSinglevaluedTimestampAttribute extends JaxWsTimestampAttribute<Instant>
      implements SinglevaluedTimestampAttribute {

    public JaxWsSinglevaluedTimestampAttribute(TimeStampDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public Instant getDefaultValue() {
      return doGetDefaultValue();
    }
  }

  /**
   * Wraps the shared default into a list with zero or one element.
   */
  private class JaxWsMultivaluedTimestampAttribute extends JaxWsTimestampAttribute<List<Instant>>
      implements MultivaluedTimestampAttribute {

    public JaxWsMultivaluedTimestampAttribute(TimeStampDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<Instant> getDefaultValue() {
      return optionalToList(doGetDefaultValue());
    }
  }

  /**
   * Holds the shared logic for URL fields: default cleanup, protocol normalisation and optional
   * length limits.
   */
  private abstract class JaxWsUrlAttribute<V> extends JaxWsAttribute<V> implements UrlAttribute<V> {

    public JaxWsUrlAttribute(UrlDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected UrlDefinitionType getFieldDefWs() {
      return (UrlDefinitionType) super.getFieldDefWs();
    }

    String doGetDefaultValue() {
      String value = this.getFieldDefWs().getDefaultValue();
      // A bare "mailto:" is treated as no default, so it yields null, and an empty list for
      // multivalued attributes.
      if ("mailto:".equals(value)) {
        value = null;
      }
      return value;
    }

    @Override
    public String getProtocol() {
      String protocol = this.getFieldDefWs().getProtocol();
      // A null, empty or "NONE" protocol all mean that no protocol is configured.
      if (protocol == null || protocol.isEmpty() || "NONE".equals(protocol)) {
        return null;
      } else {
        return protocol;
      }
    }

    /**
     * Length limits are optional and come back as null when absent or nil.
     */
    @Override
    public Integer getMinLength() {
      return getValue(this.getFieldDefWs().getMinLen());
    }

    @Override
    public Integer getMaxLength() {
      return getValue(this.getFieldDefWs().getMaxLen());
    }
  }

  /**
   * Returns the cleaned default from doGetDefaultValue.
   */
  private class JaxWsSinglevaluedUrlAttribute extends JaxWsUrlAttribute<String> implements SinglevaluedUrlAttribute {

    public JaxWsSinglevaluedUrlAttribute(UrlDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public String getDefaultValue() {
      return doGetDefaultValue();
    }
  }

  /**
   * Wraps the cleaned default into a list with zero or one element.
   */
  private class JaxWsMultivaluedUrlAttribute extends JaxWsUrlAttribute<List<String>> implements MultivaluedUrlAttribute {

    public JaxWsMultivaluedUrlAttribute(UrlDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<String> getDefaultValue() {
      return optionalToList(doGetDefaultValue());
    }
  }

  /**
   * Stream attributes have no default value and map the definition's button and inline-display
   * flags to show-or-hide answers.
   */
  private abstract class JaxWsStreamAttribute<V> extends JaxWsAttribute<V> implements StreamAttribute<V> {

    public JaxWsStreamAttribute(StreamDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected StreamDefinitionType getFieldDefWs() {
      return (StreamDefinitionType) super.getFieldDefWs();
    }

    /**
     * No stream definition supplies a default, so this returns null for every stream attribute.
     */
    @Override
    public V getDefaultValue() {
      return null;
    }

    @Override
    public boolean isBinaryStream() {
      // Binary and text are treated as exact complements of each other.
      return !isTextStream();
    }

    @Override
    public boolean isTextStream() {
      return this.getFieldDefWs().isIsCharacterStream();
    }

    @Override
    public Long getMaxSize() {
      Long maxSize = this.getFieldDefWs().getMaxFileSize();
      // A stored 0 means no size limit and is reported as null. Calling equals on the constant
      // also handles a null maxSize without failing.
      if (Long.valueOf(0).equals(maxSize)) {
        return null;
      }
      return maxSize;
    }

    @Override
    public boolean showDeleteButton() {
      // The definition stores "disable" flags, so the value is inverted, and an absent flag means
      // the button is shown. The three methods that follow apply the same rule.
      Boolean value = getFieldDefWs().isDisableDeleteButton();
      if (value == null) {
        value = Boolean.FALSE;
      }
      return !value.booleanValue();
    }

    @Override
    public boolean showEditButton() {
      Boolean value = getFieldDefWs().isDisableEditButton();
      if (value == null) {
        value = Boolean.FALSE;
      }
      return !value.booleanValue();
    }

    @Override
    public boolean showInternalLinkButton() {
      Boolean value = getFieldDefWs().isDisableInternalLinkButton();
      if (value == null) {
        value = Boolean.FALSE;
      }
      return !value.booleanValue();
    }

    @Override
    public boolean showExternalLinkButton() {
      Boolean value = getFieldDefWs().isDisableExternalLinkButton();
      if (value == null) {
        value = Boolean.FALSE;
      }
      return !value.booleanValue();
    }

    @Override
    public boolean displayInline() {
      // An absent flag means the stream is not displayed inline.
      return (getFieldDefWs().isDisplayInline() != null ? getFieldDefWs().isDisplayInline().booleanValue() : false);
    }

    @Override
    public Double displayInlineWidth() {
      // A zero or absent width is reported as null, meaning no width is set. For example, 250
      // gives 250.0.
      BigDecimal width = getFieldDefWs().getDisplayWidth();
      if (width != null && width.equals(BigDecimal.ZERO)) {
        width = null;
      }
      return (width != null ? Double.valueOf(width.doubleValue()) : null);
    }

    @Override
    public Double displayInlineHeight() {
      // Height follows the same rule as width: zero or absent gives null.
      BigDecimal height = getFieldDefWs().getDisplayHeight();
      if (height != null && height.equals(BigDecimal.ZERO)) {
        height = null;
      }
      return (height != null ? Double.valueOf(height.doubleValue()) : null);
    }
  }

  /**
   * Adds nothing beyond the shared stream behaviour and exists to fix the value type to
   * FileroStream.
   */
  private class JaxWsSinglevaluedStreamAttribute extends JaxWsStreamAttribute<FileroStream>
      implements SinglevaluedStreamAttribute {

    public JaxWsSinglevaluedStreamAttribute(StreamDefinitionType fieldDef) {
      super(fieldDef);
    }
  }

  /**
   * Reference attributes point to objects of another class. Their defaults are stored as strings
   * holding numeric ids.
   */
  private abstract class JaxWsReferenceAttribute<V> extends JaxWsAttribute<V> implements ReferenceAttribute<V> {

    public JaxWsReferenceAttribute(ReferenceDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected ReferenceDefinitionType getFieldDefWs() {
      return (ReferenceDefinitionType) super.getFieldDefWs();
    }

    Long doGetDefaultValue() {
      Long value = null;
      String rawValue = this.getFieldDefWs().getDefaultValue();
      if (rawValue != null) {
        // The stored default must be a decimal number; for example, "42" gives 42, and a
        // non-numeric string throws a NumberFormatException.
        value = Long.parseLong(rawValue);
      }
      return value;
    }

    @Override
    public String getReferencedClassName() {
      String className = this.getFieldDefWs().getType();
      // The package-style prefix is removed, so "a.b.Invoice" becomes "Invoice".
      int dot = className.lastIndexOf(".");
      if (dot > -1) {
        className = className.substring(dot + 1);
      }
      // For the type UserObject, no referenced class name is reported and null is returned.
      if (className.equals("UserObject")) {
        return null;
      }
      return className;
    }

    @Override
    public String getFilterExpression() {
      return this.getFieldDefWs().getFilter();
    }

    @Override
    public DisplayType getDisplayType() {
      // Codes 1, 2 and 3 map to DROPDOWN, WINDOW and AUTO_COMPLETE; any other code throws a
      // FileroException. The principal attribute uses the same mapping.
      switch (this.getFieldDefWs().getDisplayType()) {
      case 1:
        return DisplayType.DROPDOWN;
      case 2:
        return DisplayType.WINDOW;
      case 3:
        return DisplayType.AUTO_COMPLETE;
      default:
        throw new FileroException("unknown display type: " + this.getFieldDefWs().getDisplayType());
      }
    }

    @Override
    public boolean showsNullValue() {
      // Returns the definition's isType1EmptyValue flag as it is.
      return this.getFieldDefWs().isType1EmptyValue();
    }
  }

  /**
   * Returns the parsed default id, or null when none is stored.
   */
  private class JaxWsSinglevaluedReferenceAttribute extends JaxWsReferenceAttribute<Long>
      implements SinglevaluedReferenceAttribute {

    public JaxWsSinglevaluedReferenceAttribute(ReferenceDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public Long getDefaultValue() {
      return doGetDefaultValue();
    }
  }

  /**
   * Wraps the parsed default id into a list with zero or one element.
   */
  private class JaxWsMultivaluedReferenceAttribute extends JaxWsReferenceAttribute<List<Long>>
      implements MultivaluedReferenceAttribute {

    public JaxWsMultivaluedReferenceAttribute(ReferenceDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<Long> getDefaultValue() {
      return optionalToList(doGetDefaultValue());
    }
  }

  /**
   * Principal attributes select users and/or groups. Like references, they store the default as a
   * numeric string.
   */
  private abstract class JaxWsPrincipalAttribute<V> extends JaxWsAttribute<V> implements PrincipalAttribute<V> {

    public JaxWsPrincipalAttribute(PrincipalDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected PrincipalDefinitionType getFieldDefWs() {
      return (PrincipalDefinitionType) super.getFieldDefWs();
    }

    /**
     * Parses the same way as the reference default: null stays null, and a non-numeric string
     * throws a NumberFormatException.
     */
    Long doGetDefaultValue() {
      Long value = null;
      String rawValue = this.getFieldDefWs().getDefaultValue();
      if (rawValue != null) {
        value = Long.parseLong(rawValue);
      }
      return value;
    }

    /**
     * allowUsers and allowGroups are independent flags read directly from the definition.
     */
    @Override
    public boolean allowUsers() {
      return this.getFieldDefWs().isAllowUsers();
    }

    @Override
    public boolean allowGroups() {
      return this.getFieldDefWs().isAllowGroups();
    }

    @Override
    public DisplayType getDisplayType() {
      // Uses the same three-way code mapping as references, and throws for unknown codes.
      switch (this.getFieldDefWs().getDisplayType()) {
      case 1:
        return DisplayType.DROPDOWN;
      case 2:
        return DisplayType.WINDOW;
      case 3:
        return DisplayType.AUTO_COMPLETE;
      default:
        throw new FileroException("unknown display type: " + this.getFieldDefWs().getDisplayType());
      }
    }

    @Override
    public boolean showsNullValue() {
      return this.getFieldDefWs().isType1EmptyValue();
    }
  }

  /**
   * Returns the parsed default id.
   */
  private class JaxWsSinglevaluedPrincipalAttribute extends JaxWsPrincipalAttribute<Long>
      implements SinglevaluedPrincipalAttribute {

    public JaxWsSinglevaluedPrincipalAttribute(PrincipalDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public Long getDefaultValue() {
      return doGetDefaultValue();
    }
  }

  /**
   * Wraps the parsed default id into a list with zero or one element.
   */
  private class JaxWsMultivaluedPrincipalAttribute extends JaxWsPrincipalAttribute<List<Long>>
      implements MultivaluedPrincipalAttribute {

    public JaxWsMultivaluedPrincipalAttribute(PrincipalDefinitionType fieldDef) {
      super(fieldDef);
    }

    @Override
    public List<Long> getDefaultValue() {
      return optionalToList(doGetDefaultValue());
    }
  }

  /**
   * Id generator attributes carry no default value; only the single-valued form is ever created.
   */
  private abstract class JaxWsIdGeneratorAttribute<V> extends JaxWsAttribute<V> implements IdGeneratorAttribute<V> {

    public JaxWsIdGeneratorAttribute(IdGeneratorType fieldDef) {
      super(fieldDef);
    }

    @Override
    protected IdGeneratorType getFieldDefWs() {
      return (IdGeneratorType) super.getFieldDefWs();
    }

    /**
     * Returns null for every id generator attribute.
     */
    @Override
    public V getDefaultValue() {
      return null;
    }
  }

  private class JaxWsSinglevaluedIdGeneratorAttribute extends JaxWsIdGeneratorAttribute<String>
      implements SinglevaluedIdGeneratorAttribute {

    public JaxWsSinglevaluedIdGeneratorAttribute(IdGeneratorType fieldDef) {
      super(fieldDef);
    }
  }

  /* ===============================================
   * ... end of nested classes
   * ===============================================
   */

  private static <T> T getValue(JAXBElement<T> jaxbElement) {
    // Turns both an absent element and an element marked nil into null, so callers need only one
    // check.
    if (jaxbElement == null) {
      return null;
    }
    if (jaxbElement.isNil()) {
      return null;
    }
    return jaxbElement.getValue();
  }

  /**
   * Returns the immutable empty list for null, or a fixed-size one-element list from
   * Arrays.asList. Callers cannot add to either result.
   */
  private static <V> List<V> optionalToList(V optionalValue) {
    if (optionalValue == null) {
      return Collections.emptyList();
    } else {
      return Arrays.asList(optionalValue);
    }
  }

}
