/*
 * Holds one value of a data type fixed at construction and lets it be filled in through chained
 * setters. Each typed setter first checks that its type matches the fixed type and throws
 * IllegalArgumentException otherwise, then clears the null flag. setNull only raises the flag and
 * keeps whatever was stored. Getters return the raw fields without checking type or flag, so a
 * fresh instance reports not null and yields 0, 0.0, false or null.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.NameRules;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.Objects;

//@formatter:off
/**
 * Default implementation of the value builders. You probably won't ever have a reason to instantiate values
 * yourself, but you will rather get resource attribute an sensor values from your ResourceModel object.
 */
//@formatter:on
public class DefaultValue implements ValueBuilder {
	private static final long serialVersionUID = 1L;

	protected final ProcessConstants.AdeptDataType type;
	private boolean isNull;
	private long intValue;
	private double floatValue;
	private String stringValue;
	private boolean booleanValue;
	private ZonedDateTime dateValue;
	private URI uriValue;
	/**
	 * For USERDEFINED values the reference id, the type name and the resolved UDTValue are kept
	 * apart, so the reference can be set while the resolved value is still absent.
	 */
	private String udtValueRef;
	private String udtName;
	private UDTValue udtValue;

	public DefaultValue(ProcessConstants.AdeptDataType type) {
		this.type = type;
	}

	@Override
	public ProcessConstants.AdeptDataType getType() {
		return type;
	}

	@Override
	public boolean isNull() {
		return isNull;
	}

	@Override
	public long getInteger() {
		return intValue;
	}

	@Override
	public double getFloat() {
		return floatValue;
	}

	@Override
	public String getString() {
		return stringValue;
	}

	@Override
	public boolean getBoolean() {
		return booleanValue;
	}

	@Override
	public ZonedDateTime getDate() {
		return dateValue;
	}

	@Override
	public URI getUri() {
		return uriValue;
	}

	@Override
	public Pair<String, String> getUdtRef() {
		// The pair is built from the current fields on each call, id first and type name second;
		// both are null until a reference is set.
		return new Pair<String, String>(udtValueRef, udtName);
	}

	@Override
	public IdentifiedUdtValue getUdt() {
		IdentifiedUdtValue ret = null;

		// A bare reference from setUdtRef is not enough; a result exists only once setUdt has
		// supplied the resolved value, otherwise null is returned.
		if (null != udtValueRef && null != udtValue) {
			ret = new DefaultUdtValue(udtValueRef, udtValue);
		}

		return ret;
	}

	@Override
	public ValueBuilder setNull() {
		isNull = true;
		return this;
	}

	/**
	 * Shared by every typed setter: setString on an INTEGER value, for example, fails with "Cannot
	 * set STRING value, value is of type INTEGER." before any field, including the null flag, is
	 * touched.
	 */
	protected void checkTypeAndUnNull(AdeptDataType expType) {
		if (expType != type) {
			String msg = "Cannot set %s value, value is of type %s.";
			msg = String.format(msg, expType, type);
			throw new IllegalArgumentException(msg);
		}
		isNull = false;
	}

	@Override
	public ValueBuilder setInteger(long i) {
		checkTypeAndUnNull(AdeptDataType.INTEGER);
		intValue = i;
		return this;
	}

	@Override
	public ValueBuilder setFloat(double f) {
		checkTypeAndUnNull(AdeptDataType.FLOAT);
		floatValue = f;
		return this;
	}

	@Override
	public ValueBuilder setString(String s) {
		checkTypeAndUnNull(AdeptDataType.STRING);
		stringValue = s;
		return this;
	}

	@Override
	public ValueBuilder setBoolean(boolean b) {
		checkTypeAndUnNull(AdeptDataType.BOOLEAN);
		booleanValue = b;
		return this;
	}

	@Override
	public ValueBuilder setDate(ZonedDateTime d) {
		checkTypeAndUnNull(AdeptDataType.DATE);
		dateValue = d;
		return this;
	}

	@Override
	public ValueBuilder setUri(URI u) {
		checkTypeAndUnNull(AdeptDataType.URI);
		uriValue = u;
		return this;
	}

	@Override
	public ValueBuilder setUdtRef(String udtId, String udtName) {
		checkTypeAndUnNull(AdeptDataType.USERDEFINED);
		// Compares against the stored reference before it is overwritten. A changed id or name
		// drops the resolved value, so getUdt cannot return a value for another reference, while
		// repeating the same id and name keeps it.
		if (!Objects.equals(udtId, udtValueRef) || !Objects.equals(udtName, this.udtName)) {
			udtValue = null;
		}
		udtValueRef = ArgChecks.testNn(udtId, "udtId", NameRules::isNCName, "XML Schema ID datatype");
		this.udtName = ArgChecks.notNull(udtName, "udtName");
		return this;
	}

	@Override
	public ValueBuilder setUdt(IdentifiedUdtValue udt) {
		checkTypeAndUnNull(AdeptDataType.USERDEFINED);
		// Id, value and type name all come from the given object, so the three fields stay
		// consistent with each other.
		udtValueRef = udt.getId();
		udtValue = udt;
		udtName = udt.getUserDefinedType();
		return this;
	}

}
