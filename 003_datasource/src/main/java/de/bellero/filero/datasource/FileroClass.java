package de.bellero.filero.datasource;

import de.bellero.filero.datasource.impl.FileroTextPatternConverter;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Definition of a FILERO class
 */
public interface FileroClass extends Serializable {

	/**
	 * @return the class name which is unique for all FILERO instances (the name is also independent of the used FILERO
	 *         LANGUAGE because the according caption can be translated 'names' cannot)
	 */
	String getName();

	/**
	 * @return the description of this class
	 */
	String getDescription();

	/**
	 * @return the caption which is language-specific
	 */
	String getCaption(Locale... fallbackLanguages);

	/**
	 * @return the caption which is language-specific
	 */
	String getCaption(String... language);

	/**
	 * @return the captions of the class in all languages for which a caption has been defined. Key is the language
	 *         abbreviation in uppercase letters.
	 */
	Map<String, String> getCaptions();

	/**
	 * @return the icon of the class which is image data in the PNG format
	 */
	byte[] getIcon();

	/**
	 * @return the date/time when the class will be created (deployed) in FILERO
	 */
	Instant getCreationDate();

	/**
	 * @return the date/time when the class was compiled in the FILERO DESIGNER
	 */
	Instant getLastCompileDate();

	/**
	 * @return the attributes of this class which can be single- or multi-valued
	 */
	List<Attribute<?>> getAttributes();

	/**
	 * @return the attribute of this class with the given name
	 */
	Attribute<?> getAttribute(String name);

	/**
	 * @return the attribute of this class which represent the given definition
	 */
	Attribute<?> getAttribute(FileroSchema.Attribute<?> att);

	/**
	 * @return the attribute of this class which represent the given definition
	 */
	<T> Attribute<T> getAttribute(FileroSchema.SinglevaluedAttribute<T> att);

	/**
	 * @return the attribute of this class which represent the given definition
	 */
	<T> Attribute<List<T>> getAttribute(FileroSchema.MultivaluedAttribute<T> att);

	/**
	 * A FILERO entity's attribute
	 * 
	 * @param <V> the type with which this attribute's value can be accessed, see the respective sub-interfaces
	 */
	public interface Attribute<V> extends FileroAttribute {

		/**
		 * @return the name of the FILERO class this attribute is part of; for primitive attributes the class name is
		 *         the same as on which this class is derived from
		 */
		String getFileroClassName();

		/**
		 * @return VALUE this attribute has by default
		 */
		V getDefaultValue();

		/**
		 * @return the attribute's caption in the current FILERO LANGUAGE
		 */
		String getCaption(Locale... fallbackLanguages);

		/**
		 * @return the attribute's caption in the specified FILERO LANGUAGE
		 */
		String getCaption(String... language);

		/**
		 * @return the captions of this attribute in all languages for which a caption has been defined. Key is the
		 *         language abbreviation in uppercase letters.
		 */
		Map<String, String> getCaptions();

		/**
		 * @return the attribute's screen info in the current FILERO LANGUAGE
		 */
		String getScreenInfo(Locale... fallbackLanguages);

		/**
		 * @return the attribute's screen info in the specified FILERO LANGUAGE
		 */
		String getScreenInfo(String... language);

		/**
		 * @return the screen information of this attribute in all languages for which a screen information has been
		 *         defined. Key is the language abbreviation in uppercase letters.
		 */
		Map<String, String> getScreenInfos();

		/**
		 * The "read-only" attribute property has been removed; this always returns false.
		 */
		@Deprecated
		public default boolean isReadOnly() {
			// Kept only so existing callers compile; no attribute is read-only any more.
			return false;
		}

		/**
		 * @return true if there must be at least one value for this attribute
		 */
		boolean isRequired();

		/**
		 * @return true if this attribute should not be shown in GUI or should only be displayed to authorized users
		 */
		boolean isHidden();

		/**
		 * @return the number of text lines in which to display the attribute's text if it is multiline
		 */
		int getMultivalueLines();

		/**
		 * @return the attribute's position
		 */
		int getLayoutPosition();

		/**
		 * @return the attribute's row break property ("Row Break")
		 */
		boolean getNewRow();

		/**
		 * @return the number of columns in the GRID
		 */
		int getColSpan();

		/**
		 * @return the number of columns to skip in the GRID
		 */
		int getSkipCols();

		/**
		 * @return the position of the label
		 */
		LabelPosition getLabelPosition();

		/**
		 * @return the color of the label
		 */
		String getLabelColor();

		/**
		 * @return the font color
		 */
		String getFontColor();

		/**
		 * @return the background color of an attribute
		 */
		String getBackgroundColor();

		/**
		 * @return the background color of an attribute, if the background of the screen is light
		 */
		String getBackgroundLightColor();

	}

	/**
	 * A generic string FILERO attribute. Refer to the respective sub-interfaces for details
	 * 
	 * @param <V> VALUE TYPE, see respective sub-interfaces
	 */
	public interface StringAttribute<V> extends Attribute<V> {

		/**
		 * @return true if this attribute is able to store multiple text lines in contrast to having only single text
		 *         lines
		 */
		boolean isMultiline();

		/**
		 * @return the number of lines in which to display the attribute's text if it is multiline
		 */
		int getLineCount();

		/**
		 * @return the minimum number of characters the string may have (or null if unrestricted)
		 */
		Integer getMinLength();

		/**
		 * @return the maximum number of characters the string may have (or null if unrestricted)
		 */
		Integer getMaxLength();

		/**
		 * @return the text pattern as defined in FILERO
		 */
		String getPattern();

		/**
		 * @return the regular expression that corresponds to this FILERO attribute's text pattern in order to be used
		 *         with Java (or null if a pattern has not been defined via {@link #getPattern()})
		 */
		default Pattern getPatternAsRegEx() {
			try {
				// A null pattern yields null here, which callers read as "no pattern defined".
				return FileroTextPatternConverter.convertToRegEx(getPattern());
			} catch (FileroException | PatternSyntaxException ex) {
				String msg = "Failed to parse FILERO text pattern '%s'.";
				msg = String.format(msg, getPattern());
				Logger.getLogger(FileroDataSource.class.getName()).log(Level.SEVERE, msg);
				return null;
			}
		}

		/**
		 * @return true if this attribute is hidden - it should be NOT displayed to unauthorized users
		 */
		boolean isMasked();

		/**
		 * @return the security level that has been assigned to this attribute - only for VIEWER's security
		 */
		long getSecurityLevel();

		/**
		 * @return the length of the display - only for VIEWER's security
		 */
		long getMaskedTextLength();
	}

	/**
	 * A FILERO attribute that points to a record of a special class. Refer to the respective sub-interfaces for details
	 * 
	 * @param <V> VALUE TYPE, see respective sub-interfaces
	 */
	public interface ReferenceAttribute<V> extends Attribute<V> {

		/**
		 * This is what a {@link ReferenceAttribute} shows when it is empty
		 */
		public enum DisplayType {
			/** shows an objects specific drop-down list */
			DROPDOWN,
			/** shows a new window with search fields */
			WINDOW,
			/** shows a text field and when it is filled external application will be called */
			AUTO_COMPLETE
		}

		/**
		 * @return the name of the class of the records on which this attribute is able to point
		 */
		String getReferencedClassName();

		/**
		 * @return the filter expression to only show a chosen subset of the possible reference candidates. It can
		 *         contain attributes and subqueries defined for the referenced class, as in filter expressions for
		 *         search operations
		 */
		String getFilterExpression();

		/**
		 * @return the value for the property 'Display Type'. One of Dropdown, Windows, Auto Complete
		 */
		DisplayType getDisplayType();

		/**
		 * @return the property for adding an empty option (NULL VALUE) when "DropDown" will be used for display
		 */
		boolean showsNullValue();

	}

	/**
	 * A multi-valued {@link ReferenceAttribute}
	 */
	public interface MultivaluedReferenceAttribute extends ReferenceAttribute<List<Long>> {
	}

	/**
	 * A single-valued {@link ReferenceAttribute}
	 */
	public interface SinglevaluedReferenceAttribute extends ReferenceAttribute<Long> {
	}

	/**
	 * A {@link PrincipalAttribute} - means it can take USER IDs and GROUP IDs as its value. Refer to the respective
	 * sub-interfaces for details
	 * 
	 * @param <V> VALUE TYPE of the attribute value; - always both the ID of the USER and the GROUP
	 */
	public interface PrincipalAttribute<V> extends Attribute<V> {

		/** This is what the {@link PrincipalAttribute} shows when it is empty */
		public enum DisplayType {
			/** shows an objects specific drop-down list */
			DROPDOWN,
			/** shows a new window with search fields */
			WINDOW,
			AUTO_COMPLETE
		}

		public boolean allowUsers();

		public boolean allowGroups();

		/**
		 * @return the value for the property 'Display Type'. One of Dropdown, Windows, Auto Complete
		 */
		DisplayType getDisplayType();

		/**
		 * @return the property for adding an empty option (NULL VALUE) when "DropDown" will be used for display
		 */
		boolean showsNullValue();

	}

	/**
	 * A multi-valued USER and GROUP FILERO attribute
	 */
	public interface MultivaluedPrincipalAttribute extends PrincipalAttribute<List<Long>> {
	}

	/**
	 * A single-valued USER and GROUP FILERO attribute
	 */
	public interface SinglevaluedPrincipalAttribute extends PrincipalAttribute<Long> {
	}

	/**
	 * The position of an attribute's label
	 */
	public static enum LabelPosition {
		/** The label is displayed to the left of the attribute's input field */
		LEFT,
		/** The label is displayed above the attribute's input field */
		TOP,
		/** The label is not displayed */
		NONE
	}

	/**
	 * An ID generator attribute
	 * 
	 * @param <V> the ID generator attribute's VALUE TYPE
	 */
	public interface IdGeneratorAttribute<V> extends Attribute<V> {
	}

	/**
	 * A single-valued base ID attribute
	 */
	public interface SinglevaluedIdGeneratorAttribute extends IdGeneratorAttribute<String> {
	}

	/**
	 * A FILERO attribute backed by a Binary Large Object. Cf. sub-type for details
	 * 
	 * @param <V> VALUE TYPE of the attribute; for single-valued attributes the Java type is {@link FileroStream}
	 */
	public interface StreamAttribute<V> extends Attribute<V> {

		/**
		 * @return true if the stream contains binary data, false otherwise
		 */
		boolean isBinaryStream();

		/**
		 * @return true if the stream contains text data, i.e. a text file (incl. XML, JSON, HTML), false otherwise
		 */
		boolean isTextStream();

		/**
		 * @return the maximum size of the stream or null if there is no maximum
		 */
		Long getMaxSize();

		/**
		 * @return true if the user should be able to delete this stream in the GUI
		 */
		boolean showDeleteButton();

		/**
		 * @return true if the user should be able to edit this stream in the GUI
		 */
		boolean showEditButton();

		/**
		 * @return true if the user should be able to view this stream in the GUI in the internal viewer
		 */
		boolean showInternalLinkButton();

		/**
		 * @return true if the user should be able to view this stream in the GUI with an external viewer
		 */
		boolean showExternalLinkButton();

		/**
		 * @return true if the stream should be displayed inline in the user interface next to the field label and the
		 *         add/delete/link button
		 */
		boolean displayInline();

		/**
		 * @return the value of the property "Width (Display Inline)"
		 */
		Double displayInlineWidth();

		/**
		 * @return the value of the property "Height (Display Inline)
		 */
		Double displayInlineHeight();

	}

	/**
	 * A single-valued {@link StreamAttribute}
	 */
	public interface SinglevaluedStreamAttribute extends StreamAttribute<FileroStream> {
	}

	/**
	 * A URL attribute type that stores String values and defines addition properties
	 */
	public interface UrlAttribute<V> extends Attribute<V> {

		String getProtocol();

		Integer getMinLength();

		Integer getMaxLength();

	}

	/**
	 * A multi-valued {@link UrlAttribute} that stores a list of single-line text lines (HTTP, HTTPS).
	 */
	public interface MultivaluedUrlAttribute extends UrlAttribute<List<String>> {
	}

	/**
	 * A single-valued {@link UrlAttribute} that stores a single text line (HTTP, HTTPS).
	 */
	public interface SinglevaluedUrlAttribute extends UrlAttribute<String> {
	}

	/**
	 * A date-time attribute type hat stores {@link Instant} values and defines additional properties
	 */
	public interface TimestampAttribute<V> extends Attribute<V> {

		boolean hasCurrentAsDefault();

		Instant getMinValue();

		Instant getMaxValue();

	}

	/**
	 * A multi-valued {@link TimestampAttribute} that stores a list of date-time values.
	 */
	public interface MultivaluedTimestampAttribute extends TimestampAttribute<List<Instant>> {
	}

	/**
	 * A single-valued {@link TimestampAttribute}.
	 */
	public interface SinglevaluedTimestampAttribute extends TimestampAttribute<Instant> {
	}

	/**
	 * A time attribute type of FILERO which stores {@link LocalTime} values.
	 */
	public interface TimeAttribute<V> extends Attribute<V> {

		boolean hasCurrentAsDefault();

		LocalTime getMinValue();

		LocalTime getMaxValue();

	}

	/**
	 * A multi-valued {@link TimeAttribute} that stores a list of time values.
	 */
	public interface MultivaluedTimeAttribute extends TimeAttribute<List<LocalTime>> {
	}

	/**
	 * A single-valued {@link TimeAttribute}.
	 */
	public interface SinglevaluedTimeAttribute extends TimeAttribute<LocalTime> {
	}

	/**
	 * A date attribute type of FILERO which stores {@link LocalDate} values
	 */
	public interface DateAttribute<V> extends Attribute<V> {

		boolean hasCurrentAsDefault();

		LocalDate getMinValue();

		LocalDate getMaxValue();

	}

	/**
	 * A multi-valued {@link DateAttribute} that stores a list of date values.
	 */
	public interface MultivaluedDateAttribute extends DateAttribute<List<LocalDate>> {
	}

	/**
	 * A single-valued {@link DateAttribute}.
	 */
	public interface SinglevaluedDateAttribute extends DateAttribute<LocalDate> {
	}

	/**
	 * A multi-valued {@link StringAttribute} that stores a list of String values.
	 */
	public interface MultivaluedStringAttribute extends StringAttribute<List<String>> {
	}

	/**
	 * A single-valued {@link StringAttribute}.
	 */
	public interface SinglevaluedStringAttribute extends StringAttribute<String> {
	}

	/**
	 * A FILERO attribute backed by a SQL NUMERIC. Cf. sub-type for details
	 */
	public interface FloatAttribute<V> extends Attribute<V> {

		Integer getFractionDigits();

		Double getMinValue();

		Double getMaxValue();
	}

	/**
	 * A multi-valued {@link FloatAttribute}
	 */
	public interface MultivaluedFloatAttribute extends FloatAttribute<List<Double>> {
	}

	/**
	 * A single-valued {@link FloatAttribute}
	 */
	public interface SinglevaluedFloatAttribute extends FloatAttribute<Double> {
	}

	/**
	 * A FILERO attribute backed by a SQL INTEGER. Cf. sub-type for details
	 */
	public interface IntegerAttribute<V> extends Attribute<V> {

		Long getMinValue();

		Long getMaxValue();

		/**
		 * @return true if this attribute is of enum type, false otherwise.
		 */
		boolean isEnum();

		/**
		 * @return the enum values for this attribute.
		 */
		Map<Long, String> getEnumValues(Locale... fallbackLanguages);

		/**
		 * @return the enum values for this attribute.
		 */
		Map<Long, String> getEnumValues(String... language);

		/**
		 * @return true if the enum values for this attribute should be arranged horizontally in a single line
		 */
		boolean arrangeHorizontally();

	}

	/**
	 * A multi-valued {@link IntegerAttribute}
	 */
	public interface MultivaluedIntegerAttribute extends IntegerAttribute<List<Long>> {
	}

	/**
	 * A single-valued {@link IntegerAttribute}
	 */
	public interface SinglevaluedIntegerAttribute extends IntegerAttribute<Long> {
	}

	/**
	 * A FILERO attribute that stores boolean values. Cf. subtype for details
	 */
	public interface BooleanAttribute<V> extends Attribute<V> {
	}

	/**
	 * A multi-valued {@link BooleanAttribute}
	 */
	public interface MultivaluedBooleanAttribute extends BooleanAttribute<List<Boolean>> {
	}

	/**
	 * A single-valued {@link BooleanAttribute}
	 */
	public interface SinglevaluedBooleanAttribute extends BooleanAttribute<Boolean> {
	}

}
