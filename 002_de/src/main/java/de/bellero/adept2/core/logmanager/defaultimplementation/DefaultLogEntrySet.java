/*
 * Stores log entries in memory as rows of a table defined by a schema, and exposes them through
 * cursors that read and write typed column values. Each row is a Serializable array whose length
 * is the schema's column count plus one, and the extra last slot holds the entry ID. appendEntry
 * adds an empty row and returns a cursor on it, while getCursor and iterator return cursors that
 * walk the rows by position. The index-based accessors first check that the cursor sits on an
 * existing row, then check the column index and, for typed ones, the column's declared DataType,
 * before touching the array slot. All cursors share the outer row list, so a value written through
 * one cursor is seen through every other.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Default {@link LogEntrySet} implementation. Each entry is stored as an array
 * holding one value per column followed by the entry ID.
 */
public class DefaultLogEntrySet implements LogEntrySet {
	
	private static final long			serialVersionUID	= -8042632122181565456L;

	/**
	 * Fixed at construction; it decides the row length and the DataType each typed accessor
	 * requires for a column.
	 */
	final Schema						schema;

	/**
	 * Row position equals list index; row arrays have columnCount + 1 slots, and slot columnCount
	 * holds the entry ID as a boxed Long.
	 */
	final ArrayList<Serializable[]>		entries;


	/**
	 * Rejects a null schema through ArgChecks; the set starts with no entries.
	 */
	protected DefaultLogEntrySet(Schema schema) {
		ArgChecks.notNull(schema, "schema");
		this.schema = schema;
		this.entries = new ArrayList<>();
	}
	
	@Override
	public Schema getSchema() {
		return this.schema;
	}
	
	@Override
	public int getEntryCount() {
		return this.entries.size();
	}
	
	/**
	 * The new row has every slot null, so primitive getters return false or zero and getID returns
	 * Long.MIN_VALUE until values are set.
	 */
	protected Cursor appendEntry() {
		// one additional slot at the end for the entry ID
		this.entries.add(new Serializable[this.getSchema().getColumnCount() + 1]);
		// With 3 existing rows the new row lands at index 3 and the returned cursor is positioned
		// at 3; setPosition accepts this because 3 is not above the new count of 4.
		return this.getCursor(this.entries.size() - 1);
	}

	@Override
	public Cursor getCursor() {
		// The cursor starts at -1, before the first entry, so nextEntry must be called before any
		// value access.
		return new DefaultCursor();
	}

	@Override
	public Cursor getCursor(int position) {
		return new DefaultCursor(position);
	}
	
	/**
	 * indexOfColumn signals an unknown name with -1, which is turned into an
	 * IllegalArgumentException that names the column.
	 */
	int getColumnIndex(String columnName) {
		ArgChecks.notBlank(columnName, "columnName");
		int columnIndex = this.getSchema().indexOfColumn(columnName);
		if (columnIndex == -1) {
			String msg = "column '%s' not found";
			msg = String.format(msg, columnName);
			throw new IllegalArgumentException(msg);
		}
		return columnIndex;
	}

	/**
	 * A null expected type skips the type comparison and leaves only the index check against the
	 * column count; a mismatch message reports both types and the column's position and name.
	 */
	void checkIndexAndDataType(int columnIndex, DataType expected) {
		ArgChecks.index(columnIndex, this.getSchema().getColumnCount(), "columnIndex");
		Column column = this.getSchema().getColumn(columnIndex);
		DataType actual = column.getDataType();
		if (expected != null && actual != expected) {
			String msg = "data type mismatch (expected: '%s', actual: '%s' at column #%d '%s')";
			msg = String.format(msg, expected, actual, columnIndex, column.getName());
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Iterator<LogEntry> iterator() {
		// next hands back the same cursor object each time, so a LogEntry kept from an earlier
		// call moves along with later calls.
		return new Iterator<LogEntry>() {
			
			private Cursor cursor = DefaultLogEntrySet.this.getCursor();
			
			@Override
			public boolean hasNext() {
				// With 2 entries, a cursor at -1 gives 0 < 2, true; at position 1 it gives 2 < 2,
				// false.
				return this.cursor.getPosition() + 1 < DefaultLogEntrySet.this.getEntryCount();
			}

			@Override
			public LogEntry next() {
				// Beyond the last entry nextEntry leaves the position unchanged and returns false,
				// and the same cursor comes back again.
				this.cursor.nextEntry();
				return this.cursor;
			}

			@Override
			public void remove() {
				// Rows cannot be removed through the iterator.
				throw new UnsupportedOperationException();
			}
			
		};
	}
	
	/**
	 * Holds only a position; all values live in the outer set's rows, so the cursor reads the
	 * current contents rather than a copy.
	 */
	private class DefaultCursor implements Cursor {

		private static final long	serialVersionUID	= 249430640051505858L;
		
		/**
		 * -1 means before the first entry; the position may range from -1 to the entry count.
		 */
		private int					cursorPos			= -1;
		
		
		public DefaultCursor() {
			//default position
		}
		
		/**
		 * Goes through setPosition so the range is validated: with 5 entries, 5 (after last) is
		 * accepted but 6 throws.
		 */
		public DefaultCursor(int cursorPos) {
			this.setPosition(cursorPos);
		}

		@Override
		public Schema getSchema() {
			return DefaultLogEntrySet.this.schema;
		}

		@Override
		public int getPosition() {
			return this.cursorPos;
		}

		@Override
		public void setPosition(int cursorPos) {
			// Accepts -1 through the entry count inclusive, wider than the 0 to count - 1 range
			// needed for value access; with 3 entries, -1, 0, 1, 2 and 3 are allowed.
			if (cursorPos < -1 || cursorPos > DefaultLogEntrySet.this.getEntryCount()) {
				throw new IndexOutOfBoundsException("cursor is not at an accessible entry or one index before first or one index after last entry: "
						+ cursorPos);
			}
			this.cursorPos = cursorPos;
		}

		@Override
		public boolean nextEntry() {
			// Moves only while below the last index: on an empty set -1 < -1 fails and false is
			// returned, and from the after-last position it does not move.
			if (this.getPosition() < DefaultLogEntrySet.this.getEntryCount() - 1) {
				this.cursorPos++;
				return true;
			}
			return false;
		}

		@Override
		public boolean prevEntry() {
			// Stops at 0 and never returns to -1; from the after-last position count it steps to
			// count - 1 when at least one entry exists.
			if (this.getPosition() > 0) {
				this.cursorPos--;
				return true;
			}
			return false;
		}

		@Override
		public void beforeFirstEntry() {
			this.cursorPos = -1;
		}

		@Override
		public void afterLastEntry() {
			// If an entry is appended afterwards, this position then points at the new row, since
			// the count grows past it.
			this.cursorPos = DefaultLogEntrySet.this.getEntryCount();
		}
		
		@Override
		public long getID() {
			// There is no position check here, so at -1 or at the entry count the list lookup
			// throws IndexOutOfBoundsException; a row whose ID slot was never set yields
			// Long.MIN_VALUE.
			Object id = DefaultLogEntrySet.this.entries.get(this.cursorPos)[this.getSchema().getColumnCount()];
			return (id == null ? Long.MIN_VALUE : (Long) id);
		}
		
		@Override
		public void setID(long id) {
			// The long is boxed to a Long, which getID casts back.
			DefaultLogEntrySet.this.entries.get(this.cursorPos)[this.getSchema().getColumnCount()] = id;
		}
		
		@Override
		public Object get(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, null); // may be any data type
			return this.getValue(columnIndex);
		}
		
		@Override
		public Object get(String columnName) {
			// Position is checked before the name is resolved, so an off-row cursor fails with
			// IllegalStateException even for an unknown column name.
			this.checkCursorPosForAccess();
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.get(columnIndex);
		}
		
		@Override
		public boolean getBoolean(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.BOOLEAN);
			Object value = this.getValue(columnIndex);
			// A null slot reads as false, so this getter cannot tell null from false; isNull can.
			return (value == null ? false : (boolean) value);
		}
		
		@Override
		public boolean getBoolean(String columnName) {
			// The name is resolved first, so an unknown name throws IllegalArgumentException
			// before the cursor position is checked.
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getBoolean(columnIndex);
		}
		

		@Override
		public void setBoolean(int columnIndex, boolean value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.BOOLEAN);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setBoolean(String columnName, boolean value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setBoolean(columnIndex, value);
		}
		
		@Override
		public byte getByte(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.BYTE);
			Object value = this.getValue(columnIndex);
			// The cast unboxes the stored Object, which works because setByte stores a boxed Byte;
			// a null slot reads as 0.
			return (value == null ? 0 : (byte) value);
		}
		
		@Override
		public byte getByte(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getByte(columnIndex);
		}
		
		@Override
		public void setByte(int columnIndex, byte value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.BYTE);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setByte(String columnName, byte value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setByte(columnIndex, value);
		}
		
		@Override
		public short getShort(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.SHORT);
			Object value = this.getValue(columnIndex);
			// As with the other primitive getters, a null slot reads as 0.
			return (value == null ? 0 : (short) value);
		}
		
		@Override
		public short getShort(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getShort(columnIndex);
		}
		
		@Override
		public void setShort(int columnIndex, short value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.SHORT);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setShort(String columnName, short value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setShort(columnIndex, value);
		}
		
		@Override
		public int getInteger(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.INTEGER);
			Object value = this.getValue(columnIndex);
			return (value == null ? 0 : (int) value);
		}
		
		@Override
		public int getInteger(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getInteger(columnIndex);
		}
		
		@Override
		public void setInteger(int columnIndex, int value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.INTEGER);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setInteger(String columnName, int value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setInteger(columnIndex, value);
		}
		
		@Override
		public long getLong(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.LONG);
			Object value = this.getValue(columnIndex);
			return (value == null ? 0 : (long) value);
		}
		
		@Override
		public long getLong(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getLong(columnIndex);
		}
		
		@Override
		public void setLong(int columnIndex, long value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.LONG);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setLong(String columnName, long value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setLong(columnIndex, value);
		}
		
		@Override
		public float getFloat(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.FLOAT);
			Object value = this.getValue(columnIndex);
			return (value == null ? 0 : (float) value);
		}
		
		@Override
		public float getFloat(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getFloat(columnIndex);
		}
		
		@Override
		public void setFloat(int columnIndex, float value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.FLOAT);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setFloat(String columnName, float value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setFloat(columnIndex, value);
		}
		
		@Override
		public double getDouble(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.DOUBLE);
			Object value = this.getValue(columnIndex);
			return (value == null ? 0 : (double) value);
		}
		
		@Override
		public double getDouble(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getDouble(columnIndex);
		}
		
		@Override
		public void setDouble(int columnIndex, double value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.DOUBLE);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setDouble(String columnName, double value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setDouble(columnIndex, value);
		}
		
		@Override
		public String getString(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.STRING);
			// Reference-typed getters return null for a null slot rather than a default value.
			return (String) this.getValue(columnIndex);
		}
		
		@Override
		public String getString(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getString(columnIndex);
		}
		
		@Override
		public void setString(int columnIndex, String value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.STRING);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setString(String columnName, String value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setString(columnIndex, value);
		}
		
		@Override
		public UUID getUUID(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.UUID);
			return (UUID) this.getValue(columnIndex);
		}
		
		@Override
		public UUID getUUID(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getUUID(columnIndex);
		}
		
		@Override
		public void setUUID(int columnIndex, UUID value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.UUID);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setUUID(String columnName, UUID value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setUUID(columnIndex, value);
		}
		
		@Override
		public Timestamp getTimestamp(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.TIMESTAMP);
			return (Timestamp) this.getValue(columnIndex);
		}
		
		@Override
		public Timestamp getTimestamp(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getTimestamp(columnIndex);
		}
		
		@Override
		public void setTimestamp(int columnIndex, Timestamp value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.TIMESTAMP);
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setTimestamp(String columnName, Timestamp value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setTimestamp(columnIndex, value);
		}
		
		@Override
		public LogEntrySet getEntrySet(int columnIndex) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.COMPLEX);
			return (LogEntrySet) this.getValue(columnIndex);
		}
		
		@Override
		public LogEntrySet getEntrySet(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.getEntrySet(columnIndex);
		}
		
		@Override
		public void setEntrySet(int columnIndex, LogEntrySet value) {
			this.checkCursorPosForAccess();
			DefaultLogEntrySet.this.checkIndexAndDataType(columnIndex, DataType.COMPLEX);
			// A null value throws NullPointerException here; otherwise the value's schema must
			// equal the column's sub-schema, and the set is stored by reference.
			if (!this.getSchema().getColumn(columnIndex).getSubSchema().equals(value.getSchema())) {
				throw new IllegalArgumentException("schema of provided log entry set does not match sub-schema of column");
			}
			this.setValue(columnIndex, value);
		}
		
		@Override
		public void setEntrySet(String columnName, LogEntrySet value) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setEntrySet(columnIndex, value);
		}
		
		@Override
		public boolean isNull(int columnIndex) {
			this.checkCursorPosForAccess();
			// Only the index is checked, so this works for a column of any DataType.
			ArgChecks.index(columnIndex, this.getSchema().getColumnCount(), "columnIndex");
			return (this.getValue(columnIndex) == null);
		}
		
		@Override
		public boolean isNull(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			return this.isNull(columnIndex);
		}
		
		@Override
		public void setNull(int columnIndex) {
			this.checkCursorPosForAccess();
			ArgChecks.index(columnIndex, this.getSchema().getColumnCount(), "columnIndex");
			// Clears a column of any type; afterwards primitive getters return false or zero for
			// it.
			this.setValue(columnIndex, null);
		}
		
		@Override
		public void setNull(String columnName) {
			int columnIndex = DefaultLogEntrySet.this.getColumnIndex(columnName);
			this.setNull(columnIndex);
		}
		
		private void checkCursorPosForAccess() {
			this.checkCursorPosForAccess(this.cursorPos);
		}
		
		private void checkCursorPosForAccess(int cursorPos) {
			// Valid positions are 0 to count - 1; the before-first (-1) and after-last (count)
			// positions accepted by setPosition fail here.
			if (cursorPos < 0 || cursorPos >= DefaultLogEntrySet.this.getEntryCount()) {
				throw new IllegalStateException("cursor is not at an accessible position: " + cursorPos);
			}
		}
		
		private Object getValue(int columnIndex) {
			// Performs no checks itself; every caller checks the position and the column index
			// before calling it.
			return DefaultLogEntrySet.this.entries.get(this.cursorPos)[columnIndex];
		}
		
		private void setValue(int columnIndex, Serializable value) {
			// Primitive arguments reach here autoboxed, so each slot holds the wrapper type that
			// the matching getter casts back.
			DefaultLogEntrySet.this.entries.get(this.cursorPos)[columnIndex] = value;
		}

	}


}
