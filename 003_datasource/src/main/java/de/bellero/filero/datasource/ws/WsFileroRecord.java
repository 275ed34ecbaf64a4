/*
 * Keeps each attribute of a web-service record as a plain string plus, for stream attributes, raw
 * content, reached through abstract doGet/doSet hooks that subclasses implement.
 * AbstractWsAttribute turns those strings into typed values with DataTypeConversion when reading,
 * and back into strings when writing. Multivalued attributes pack all values into one delimited
 * string. Stream attributes store the file name in the value string and the content separately,
 * and are rebuilt as in-memory stream objects on each read.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroTextStream;
import de.bellero.filero.datasource.impl.AbstractFileroRecord;
import de.bellero.filero.datasource.impl.InMemoryFileroBinaryStream;
import de.bellero.filero.datasource.impl.InMemoryFileroTextStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public abstract class WsFileroRecord extends AbstractFileroRecord {

	protected WsFileroRecord(FileroClass fileroClass) {
		super(fileroClass);
	}

	/**
	 * Non-static so that it can reach the owning record's class definition, id, ignore-identical
	 * flag and referenced records.
	 */
	protected abstract class AbstractWsAttribute extends AbstractAttribute {
		public AbstractWsAttribute() {
			super();
		}

		/**
		 * Holds the scalar string, the joined multivalued string, or a stream's file name,
		 * depending on the attribute type.
		 */
		protected abstract String doGetValue();

		protected abstract void doSetValue(String value);

		protected abstract String doGetTextStreamValue();

		protected abstract void doSetTextStreamValue(String text);

		protected abstract byte[] doGetBinaryStreamValue();

		protected abstract void doSetBinaryStreamValue(byte[] bytes);

		@Override
		public boolean hasValue() {
			FileroDataType<?> type = getType();
			// For streams, presence depends only on the file name string, so a stream with content
			// but a null or empty file name reports no value.
			if (type.equals(FileroDataType.STREAM)) {
				String valueString = doGetValue();
				return valueString != null && !valueString.isEmpty();
			} else if (isMultivalued()) {
				List<?> values = (List<?>) getValue();
				return !values.isEmpty();
			} else {
				return getValue() != null;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getValue() {
			Object value;
			if (isMultivalued()) {
				String valueString = doGetValue();
				List<Object> values;
				// Null or empty storage yields an empty list rather than null, so hasValue can
				// call isEmpty without a null check.
				if (valueString == null || valueString.length() == 0) {
					values = new ArrayList<Object>(0);
				} else {
					// multiple values are stored in one string, joined by this separator
					String[] tokens = valueString.split(Pattern.quote("-|$$|-"));

					FileroDataType<?> type = getType();

					values = new ArrayList<Object>(tokens.length);
					for (String token : tokens) {
						values.add(DataTypeConversion.parseValue(token, type));
					}
				}
				value = values;
			} else {
				FileroDataType<?> type = getType();
				if (type.equals(FileroDataType.STREAM)) {
					// Casts the class-level attribute definition for a STREAM attribute to
					// StreamAttribute to decide between binary and text storage.
					if (((FileroClass.StreamAttribute) WsFileroRecord.this.getFileroClass().getAttribute(getName()))
							.isBinaryStream()) {
						String filename = doGetValue();
						byte[] data = doGetBinaryStreamValue();
						// Only when both parts are null is the empty-stream constructor used;
						// otherwise either part may still be null.
						if (filename == null && data == null) {
							return new InMemoryFileroBinaryStream(WsFileroRecord.this.getId(), getName());
						} else {
							return new InMemoryFileroBinaryStream(WsFileroRecord.this.getId(), getName(), filename,
									null, data);
						}
					} else {
						String filename = doGetValue();
						String data = doGetTextStreamValue();
						if (filename == null && data == null) {
							return new InMemoryFileroTextStream(WsFileroRecord.this.getId(), getName());
						} else {
							return new InMemoryFileroTextStream(WsFileroRecord.this.getId(), getName(), filename,
									data);
						}
					}
				} else {
					String valueString = doGetValue();
					value = DataTypeConversion.parseValue(valueString, type);
				}
			}

			return value;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void setValue(Object value) throws FileroException {
			// The collection check runs before the comparison with the current value, so a
			// collection is rejected for a single-valued attribute even when it equals that value.
			if (value instanceof Collection && !isMultivalued()) {
				throw new FileroException("Cannot write multiple values to a single value attribute.");
			}
			// An early return here also skips clearReferencedRecords below.
			if (WsFileroRecord.this.isIgnoreIdenticalChanges() && Objects.equals(value, getValue())) {
				return;
			}

			FileroDataType<?> type = getType();
			if (type.equals(FileroDataType.STREAM)) {
				if (((FileroClass.StreamAttribute) WsFileroRecord.this.getFileroClass().getAttribute(getName()))
						.isBinaryStream()) {
					// Null clears both the file name and the content so that a later read returns
					// an empty stream.
					if (value == null) {
						doSetValue(null);
						doSetBinaryStreamValue(null);
					} else if (value instanceof FileroBinaryStream) {
						FileroBinaryStream stream = (FileroBinaryStream) value;
						doSetValue(stream.getFileName());
						doSetBinaryStreamValue(stream.getBytes());
					} else {
						throw new FileroException("Not a FileroBinaryStream.");
					}
				} else {
					if (value == null) {
						doSetValue(null);
						doSetTextStreamValue(null);
					} else if (value instanceof FileroTextStream) {
						FileroTextStream stream = (FileroTextStream) value;
						doSetValue(stream.getFileName());
						doSetTextStreamValue(stream.getString());
					} else {
						throw new FileroException("Not a FileroTextStream.");
					}
				}
			} else {
				String valueString;
				if (value == null) {
					valueString = null;
				} else if (value instanceof Collection) {
					valueString = DataTypeConversion.formatValues((Collection) value, type);
				} else {
					valueString = DataTypeConversion.formatValue(value, type);
				}

				doSetValue(valueString);

				// Runs only for non-stream attributes, after the new string has been stored.
				WsFileroRecord.this.clearReferencedRecords(getName());
			}
		}
	}

}
