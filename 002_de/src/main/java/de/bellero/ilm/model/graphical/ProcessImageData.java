/*
 * Serializable, JAXB-bound transfer of a rendered process image: a required format type, the image
 * bytes and a size rectangle, plus optional maps from integer keys to Rectangle areas for nodes
 * and for data elements.
 */
package de.bellero.ilm.model.graphical;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessImageData")
public class ProcessImageData implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
	@NotNull
	public String type;

	@XmlElement(required = true)
	@NotNull
	public byte[] image;

	@XmlElement(required = true)
	@Valid
	@NotNull
	public Rectangle imageSize;

	/**
	 * Null maps are allowed; validation rejects only null keys.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotNull Integer, Rectangle> nodeArea;

	@XmlElementWrapper(nillable = true)
	public Map<@NotNull Integer, Rectangle> dataElementArea;
}
