/*
 * Wraps a user-defined-type value under an id that must be a valid NCName. One constructor records
 * only the type name and leaves the value null, while the other reads the type name from the given
 * value. The stream and array getters delegate to that value.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.NameRules;

import java.io.InputStream;

/**
 * Default implementation of the {@link IdentifiedUdtValue}
 */
public class DefaultUdtValue implements IdentifiedUdtValue
{
	private static final long serialVersionUID = 1L;

	protected final String udtValueRef;

	protected final String udtName;

	protected final UDTValue udtValue;

	public DefaultUdtValue(String udtValueRef, String udtName)
	{
		this.udtValueRef = ArgChecks.testNn(udtValueRef, "udtValueRef", NameRules::isNCName,
				"XML Schema ID datatype");
		this.udtName = udtName;
		this.udtValue = null;
	}

	public DefaultUdtValue(String udtValueRef, UDTValue udtValue)
	{
		this.udtValueRef = ArgChecks.testNn(udtValueRef, "udtValueRef", NameRules::isNCName,
				"XML Schema ID datatype");
		this.udtValue = ArgChecks.notNull(udtValue, "udtValue");
		this.udtName = udtValue.getUserDefinedType();
	}

	@Override
	public String getId()
	{
		return this.udtValueRef;
	}

	@Override
	public String getUserDefinedType()
	{
		return this.udtName;
	}

	@Override
	public InputStream getValueAsStream()
	{
		// Relies on the constructor that takes a value; an instance built from a type name alone
		// holds no value here.
		return this.udtValue.getValueAsStream();
	}

	@Override
	public byte[] getValueAsArray()
	{
		return this.udtValue.getValueAsArray();
	}
}
