package de.bellero.ilm.model.resourcemodel;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A timed trigger that creates an instance from a ProcessTemplate.
 */
@XmlType(name = "TimedProcessTrigger")
public class TimedProcessTrigger extends TimeTrigger {

	private static final long serialVersionUID = 1L;

	/**
	 * Required; validated in turn, and may be any ProcessTemplateRef subtype such as
	 * TemplFromProcessType.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public ProcessTemplateRef template;
	/** The instances that were started with this trigger. */
	public List<@NotNull UUID> startedInsts;
	/**
	 * An EL expression over integers that read started insts of turn on the trigger.
	 * <br>
	 * Turn on at startup.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String onRule;
	/**
	 * Optional EL expression over integers that read started insts of turn off the trigger, when turned on.
	 * <br>
	 * Valid examples: 5, [5], [1,2,3]
	 * <dl>
	 * <dt>5<dd>Turn off after 5 started instances
	 * <dt>[5]<dd>Turn off if instance 5 is started
	 * <dt>[1,2,3]<dd>Turn off if the instances 1, 2, or 3 are started
	 * </dd>
	 * </dl>
	 */
	public String offRule;
}
