/*
 * Serializable, JAXB-bound rectangle whose four integers are optional, with x and y at least 0 and
 * width and height above 0 when set; only isRelative is required.
 */
package de.bellero.ilm.model.graphical;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Rectangle")
public class Rectangle implements Serializable
{
	private static final long serialVersionUID = 1L;

	@PositiveOrZero
	public Integer x;

	@PositiveOrZero
	public Integer y;

	@Positive
	public Integer width;

	@Positive
	public Integer height;

	/**
	 * When true, graphical Transformation.fromIlm ignores x and y and builds the core rectangle
	 * from width and height alone.
	 */
	@XmlElement(required = true)
	@NotNull
	public Boolean isRelative;
}
