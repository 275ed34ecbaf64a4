/*
 * Serializable, JAXB-bound request for rendering a process image: an output type, an optional
 * positive target width and height, an optional viewport rectangle validated in cascade, nine
 * required visibility flags and a free-form string map of advanced options.
 */
package de.bellero.ilm.model.graphical;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RenderOptions")
public class RenderOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
	@NotNull
	public String type;

	/**
	 * Null means unset: graphical Transformation.fromIlm sends null as 0, and toIlm leaves this
	 * field null when the core value is not positive.
	 */
	@Positive
	public Integer width;

	@Positive
	public Integer height;

	@Valid
	public Rectangle viewPort;

	@XmlElement(required = true)
	@NotNull
	public Boolean dataEdgesVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean dataElementsVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean systemDataEdgesVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean systemDataElementsVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean decisionDataEdgesVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean decisionDataElementsVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean dataFlowLaneVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean syncEdgesVisible;

	@XmlElement(required = true)
	@NotNull
	public Boolean hiddenNodesVisible;

	/**
	 * Keys must not be blank; the map is handed to and from the core render options as is.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> advOptions;
}
