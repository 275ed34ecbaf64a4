package de.bellero.adept2.model.datamanagement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Default implementation of {@link UDTValue}. A value given as stream is read (and the stream
 * closed) when the value is first needed or serialised.
 */
public class ADEPT2UDTValue implements UDTValue {

	private static final long serialVersionUID = 1L;

	/** the name of the user-defined type */
	private final String userDefinedType;

	/** the value; <code>null</code> while it is held as stream */
	private byte[] value;

	/** the stream the value is read from; <code>null</code> once it has been used */
	private transient InputStream stream;

	/**
	 * @param userDefinedType the name of the user-defined type
	 * @param value the value
	 */
	public ADEPT2UDTValue(String userDefinedType, byte[] value) {
		this.userDefinedType = userDefinedType;
		// A null array is stored as an empty array, so this constructor never leaves the value
		// null.
		this.value = (null == value) ? new byte[0] : value;
	}

	/**
	 * @param userDefinedType the name of the user-defined type
	 * @param value the stream giving the value
	 */
	public ADEPT2UDTValue(String userDefinedType, InputStream value) {
		this.userDefinedType = userDefinedType;
		this.stream = value;
		// With a null stream the value is empty at once, so getValueAsArray never reads from it.
		if (null == value) {
			this.value = new byte[0];
		}
	}

	@Override
	public String getUserDefinedType() {
		return userDefinedType;
	}

	@Override
	public synchronized byte[] getValueAsArray() {
		// A null value means the stream has not been read yet; it is read once, closed by
		// try-with-resources and dropped.
		if (null == value) {
			try (InputStream is = stream) {
				value = is.readAllBytes();
			} catch (IOException ioe) {
				throw new UncheckedIOException("The value of the user-defined type '" + userDefinedType + "' cannot be read.", ioe);
			} finally {
				stream = null;
			}
		}
		return value;
	}

	@Override
	public InputStream getValueAsStream() {
		return new ByteArrayInputStream(getValueAsArray());
	}

	/**
	 * The stream is transient, so it is read into the array before the default serialisation;
	 * otherwise the value would be lost.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		getValueAsArray();
		out.defaultWriteObject();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UDTValue)) {
			return false;
		}
		UDTValue other = (UDTValue) obj;
		// Any UDTValue implementation can be equal; the comparison reads a pending stream.
		return java.util.Objects.equals(userDefinedType, other.getUserDefinedType()) && Arrays.equals(getValueAsArray(), other.getValueAsArray());
	}

	@Override
	public int hashCode() {
		return 31 * java.util.Objects.hashCode(userDefinedType) + Arrays.hashCode(getValueAsArray());
	}

	@Override
	public String toString() {
		// Unlike equals and hashCode, this does not read a pending stream.
		return userDefinedType + (null == value ? "(stream)" : "(" + value.length + " bytes)");
	}
}
