package de.bellero.ilm.model.resourcemodel;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to a ProcessTemplate, if there is only one released instance of the corresponding ProcessType.
 */
@XmlType(name = "TemplFromProcessType")
public class TemplFromProcessType extends ProcessTemplateRef {

	private static final long serialVersionUID = 1L;

	/**
	 * The process type's name; required, and the lookup needs exactly one released template of
	 * that type.
	 */
	@NotNull
	@XmlElement(required = true)
	public String type;

	/**
	 * Optional; when null the released template is found from the type alone.
	 */
	public String version;
}
