package de.bellero.filero.datasource;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Data types that are available in FILERO:
 * <ul>
 * <li>{@link #BOOLEAN} - {@link Boolean}
 * <li>{@link #INTEGER} - {@link Long}
 * <li>{@link #FLOAT} - {@link Double}
 * <li>{@link #STRING} - {@link String}
 * <li>{@link #DATE} - {@link LocalDate}
 * <li>{@link #TIME} - {@link LocalTime}
 * <li>{@link #TIMESTAMP} - {@link Instant}
 * <li>{@link #URL} - {@link String}
 * <li>{@link #STREAM} - {@link FileroStream}
 * <li>{@link #REFERENCE} - {@link Long}
 * <li>{@link #PRINCIPAL} - {@link Long}
 * <li>{@link #ID_GENERATOR} - {@link String}
 * </ul>
 * 
 * @param <T>
 *        Java type of the data type.
 *
 * @see de.bellero.filero.datasource
 */
public class FileroDataType<T> implements Serializable {

	/**
	 * Instances exist only as these constants, since the constructor is private. Values are
	 * compared by name, so two constants with the same Java type, such as INTEGER and REFERENCE,
	 * are still different.
	 */
	public static final FileroDataType<Boolean> BOOLEAN = new FileroDataType<>("BOOLEAN", Boolean.class);
	public static final FileroDataType<Long> INTEGER = new FileroDataType<>("INTEGER", Long.class);
	public static final FileroDataType<Double> FLOAT = new FileroDataType<>("FLOAT", Double.class);
	public static final FileroDataType<String> STRING = new FileroDataType<>("STRING", String.class);
	public static final FileroDataType<LocalDate> DATE = new FileroDataType<>("DATE", LocalDate.class);
	public static final FileroDataType<LocalTime> TIME = new FileroDataType<>("TIME", LocalTime.class);
	public static final FileroDataType<Instant> TIMESTAMP = new FileroDataType<>("TIMESTAMP", Instant.class);
	public static final FileroDataType<String> URL = new FileroDataType<>("URL", String.class);
	public static final FileroDataType<FileroStream> STREAM = new FileroDataType<>("STREAM", FileroStream.class);
	public static final FileroDataType<Long> REFERENCE = new FileroDataType<>("REFERENCE", Long.class);
	public static final FileroDataType<Long> PRINCIPAL = new FileroDataType<>("PRINCIPAL", Long.class);
	public static final FileroDataType<String> ID_GENERATOR = new FileroDataType<>("ID_GENERATOR", String.class);
	/**
	 * Used by all() and readResolve(). A new constant must be added here too, or deserialization
	 * will not map it back to the shared instance.
	 */
	private static final FileroDataType<?>[] all = new FileroDataType<?>[] { BOOLEAN, INTEGER, FLOAT, STRING, DATE, TIME, TIMESTAMP, URL, STREAM,
			REFERENCE, PRINCIPAL, ID_GENERATOR };


	/**
	 * @return all data types in the order that they are declared in this class.
	 */
	public static FileroDataType<?>[] all() {
		// Returns a copy, so callers cannot reorder or replace the entries of the shared array.
		return all.clone();
	}


	private final String name;
	private final Class<T> javaType;


	private FileroDataType(String name, Class<T> javaType) {
		this.name = name;
		this.javaType = javaType;
	}


	public String name() {
		return name;
	}


	public Class<T> javaType() {
		return javaType;
	}


	/**
	 * Hashes by Java type while equals compares by name. This is consistent because equal names
	 * mean equal constants, but INTEGER, REFERENCE and PRINCIPAL share one hash bucket.
	 */
	@Override
	public int hashCode() {
		return javaType().hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Compares exact classes, so an instance of a subclass is never equal to one of these
		// constants.
		if (obj.getClass() != getClass()) {
			return false;
		}

		FileroDataType<?> other = (FileroDataType<?>) obj;
		return other.name().equals(name());
	}


	@Override
	public String toString() {
		return name();
	}


	/**
	 * On deserialization the copy is replaced by the matching constant, so identity checks against
	 * the constants keep working. An unknown name keeps the deserialized copy, which then equals
	 * no constant.
	 */
	@SuppressWarnings("unused")
	private Object readResolve() {
		for (FileroDataType<?> dataType : all) {
			if (name().equals(dataType.name())) {
				return dataType;
			}
		}
		// unknown return the original
		return this;
	}
}
