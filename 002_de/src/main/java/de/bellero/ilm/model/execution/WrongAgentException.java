/*
 * Holds an adept2 wrong-agent exception in an ILM form that JAXB can serialize, converting the
 * calling agent, the optional expected agent and the expected SAR string.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.util.IlmException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="WrongAgentException")
public class WrongAgentException extends IlmException
{
	private static final long	 serialVersionUID	= 1l;

	/**
	 * Required in the XML and checked by validation.
	 */
	@NotNull
	@XmlElement(required=true)
	@Valid
	public QualifiedAgent        callingAgent;

	/**
	 * Null when the source exception names no expected agent.
	 */
	@Valid
	public QualifiedAgent        expectedAgent;

	@Valid
	public String                expectedSar;

	/**
	 * The no-argument constructor leaves every field null.
	 */
	public WrongAgentException()
	{}

	public WrongAgentException(@NotNull de.bellero.adept2.model.execution.WrongAgentException wae)
	{
		super(wae);
		this.callingAgent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(wae.getCallingAgent());
		this.expectedAgent = ObjectTools.transformNullSafe(  wae.getExpectedAgent()
				                                           , de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		this.expectedSar = wae.getExpectedSar();
	}

}
