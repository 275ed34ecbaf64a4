package de.bellero.filero.datasource;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * Represents a single FILERO record, including its attributes. Can be retrieved and saved via {@link FileroConnection#getRecord(long)} and
 * {@link FileroConnection#setRecord(FileroRecord, boolean)}.
 *
 * @see de.bellero.filero.datasource
 */
public interface FileroRecord extends FileroRecordDesc, Serializable {

	@Override
	long getId();


	/**
	 * @return true, if this record is new.
	 */
	boolean isNew();


	void setTemporaryId(long temporaryId);


	void setTemporaryIdentifier(String temporaryIdentifier);


	/**
	 * @return true, if this record has been changed.
	 */
	boolean isChanged();


	boolean isIgnoreIdenticalChanges();


	void setIgnoreIdenticalChanges(boolean ignoreIdenticalChanges);


	@Override
	String getFileroClassName();


	boolean isFileroClass(FileroSchema.Class fileroClass);


	boolean hasParent();


	@Override
	Long getParentId();


	void setParentId(Long parentId);


	@Override
	long getArchiveNodeId();


	@Override
	String getArchiveNodePath();


	@Override
	String getIdentifier();


	/**
	 * @return The version of this record.
	 */
	long getVersion();


	/**
	 * @return true, if the record is marked as deleted.
	 */
	boolean isDeleted();


	/**
	 * @return The date and time that this record was created.
	 */
	Instant getCreatedOn();


	/**
	 * @return The user that created this record.
	 */
	String getCreatedBy();


	/**
	 * @return The last date and time that this record was modified.
	 */
	Instant getLastModifiedOn();


	/**
	 * @return The last user that modified this record.
	 */
	String getLastModifiedBy();


	/**
	 * @return The names of this record's attributes.
	 */
	List<String> getAttributeNames();


	/**
	 * @param attributeName internal name of the attribute
	 * @return the attribute of this record with the given name
	 */
	Attribute getAttribute(String attributeName);


	/**
	 * @param attribute the schema attribute
	 * @return the attribute of this record for the given schema attribute
	 */
	Attribute getAttribute(FileroSchema.Attribute<?> attribute);


	/**
	 * @return a list of all attributes of this record
	 */
	List<Attribute> getAttributes();


	/**
	 * Gets the value of a single-valued attribute.
	 * 
	 * @param attribute
	 *            Attribute to get the value from.
	 */
	<T> T get(FileroSchema.SinglevaluedAttribute<T> attribute) throws FileroException;


	/**
	 * Sets the value of a single-valued attribute.
	 * 
	 * @param attribute Attribute to set the value to.
	 */
	<T> void set(FileroSchema.SinglevaluedAttribute<T> attribute, T value)
			throws FileroException;


	/**
	 * Gets the values of a multi-valued attribute.
	 * 
	 * @param attribute
	 *            Attribute to get the values from.
	 */
	<T> List<T> get(FileroSchema.MultivaluedAttribute<T> attribute) throws FileroException;


	/**
	 * Sets the values of a multi-valued attribute.
	 * 
	 * @param attribute Attribute to set the values to.
	 */
	<T> void set(FileroSchema.MultivaluedAttribute<T> attribute, List<T> values)
			throws FileroException;


	/**
	 * @param dateAttribute
	 *            the date attribute to retrieve the value from
	 * @param timeAttribute
	 *            the time attribute to retrieve the value from
	 * @return the combined date and time
	 */
	LocalDateTime get(FileroSchema.SinglevaluedAttribute<LocalDate> dateAttribute, FileroSchema.SinglevaluedAttribute<LocalTime> timeAttribute)
			throws FileroException;


	/**
	 * @see #get(FileroSchema.SinglevaluedAttribute, FileroSchema.SinglevaluedAttribute)
	 */
	void set(FileroSchema.SinglevaluedAttribute<LocalDate> dateAttribute, FileroSchema.SinglevaluedAttribute<LocalTime> timeAttribute,
			LocalDateTime dateTime) throws FileroException;


	/**
	 * @return {@code true} if the records referenced by this attribute have been loaded.
	 */
	boolean hasRefsLoaded(FileroSchema.ReferenceAttribute<?> attribute) throws FileroException;


	/**
	 * @return The referenced FILERO record.
	 */
	FileroRecord getRef(FileroSchema.SinglevaluedReferenceAttribute<?> attribute) throws FileroException;


	/**
	 * @return The referenced FILERO records.
	 */
	List<FileroRecord> getRefs(FileroSchema.MultivaluedReferenceAttribute<?> attribute) throws FileroException;


	/**
	 * @return All data of this record.
	 * @see FileroRecordData
	 */
	default FileroRecordData getData() {
		// Equal to getData(false), so every value is returned, not only the changed ones.
		return getData(false);
	}


	/**
	 * @return A {@link FileroRecordData} for this record.
	 * @param onlyChangedData If {@code true}, then only changed data is returned.
	 * @see FileroRecordData
	 */
	default FileroRecordData getData(boolean onlyChangedData) {
		return FileroRecordData.forRecord(this, onlyChangedData);
	}


	/**
	 * Applies {@code recordData} to this record.
	 * @param recordData The record data.
	 */
	void setData(FileroRecordData recordData) throws FileroException;


	/**
	 * Copies all attribute values from another record of the same FILERO class.
	 * @param fileroRecord Other record.
	 * @throws FileroException If the FILERO classes do not match or if thrown by delegated methods.
	 */
	default void copyValuesFrom(FileroRecord fileroRecord) {
		// Classes are compared by name only. Without this check the loop below could look up
		// attributes that the other record does not have.
		if (!getFileroClassName().equals(fileroRecord.getFileroClassName())) {
			String msg = "The FILERO classes do not match! (this record: %s; other record: %s)";
			msg = String.format(msg, this.getFileroClassName(), fileroRecord.getFileroClassName());
			// FileroException is thrown here from a method with no throws clause, so it must be
			// unchecked.
			throw new FileroException(msg);
		}

		// Goes over this record's attributes, so every one of them is overwritten, including with
		// null or empty values taken from the other record. Attributes that only the other record
		// has are ignored.
		for (Attribute attr : this.getAttributes()) {
			attr.setValue(fileroRecord.getAttribute(attr.getName()).getValue());
		}
	}


	/**
	 * An attribute of a record together with its value(s).
	 */
	interface Attribute extends FileroAttribute {

		/**
		 * @return The FILERO record that contains this attribute.
		 */
		FileroRecord getRecord();


		/**
		 * @return true, if the value of this attribute has been changed.
		 */
		boolean isChanged();


		/**
		 * @return true, if this attribute is required.
		 */
		boolean isRequired();


		/**
		 * Always false unless an implementation overrides it.
		 */
		@Deprecated
		default boolean isReadOnly() {
			return false;
		}


		/**
		 * @return true, if there is a value stored for this attribute.
		 */
		boolean hasValue();


		/**
		 * @return The assigned value.
		 */
		Object getValue();


		/**
		 * Assigns the value of this attribute.
		 */
		void setValue(Object value) throws FileroException;


		/**
		 * @return The assigned value for the given {@code dataType}.
		 */
		<T> T getValue(FileroDataType<T> dataType) throws FileroException;


		/**
		 * @return All assigned values of type {@code dataType}.
		 */
		<T> List<T> getValues(FileroDataType<T> dataType) throws FileroException;


		/**
		 * @return The referenced FILERO record.
		 */
		FileroRecord getRef() throws FileroException;


		/**
		 * @return The referenced FILERO records.
		 */
		List<FileroRecord> getRefs() throws FileroException;
	}
}
