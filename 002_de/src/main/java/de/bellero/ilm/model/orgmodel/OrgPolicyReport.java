/*
 * Serializable, JAXB-bound result of an org policy check: an overall result level and a list of
 * entries, each with its own level, a description and column ranges. Nested entries and ranges are
 * validated in cascade.
 */
package de.bellero.ilm.model.orgmodel;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrgPolicyReport")
public class OrgPolicyReport implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
	@NotNull
	public ResultType overallResult;

	/**
	 * Optional, unlike the fields inside each entry.
	 */
	public List<@Valid Entry> entries;

	@XmlType(name = "Entry")
	public static class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@XmlElement(required = true)
		@NotNull
		public ResultType resultType;

		@XmlElement(required = true)
		@NotNull
		public String desc;

		@XmlElement(required = true)
		@NotNull
		public List<@Valid Range> ranges;

	}

	@XmlType(name = "ResultType")
	public enum ResultType
	{
		OK, INFO, WARNING, ERROR
	}

	@XmlType(name = "Range")
	public static class Range implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Both bounds are required and at least 0; the class itself does not compare them.
		 */
		@XmlElement(required = true)
		@NotNull
		@PositiveOrZero
		public Integer beginColumn;

		@XmlElement(required = true)
		@NotNull
		@PositiveOrZero
		public Integer endColumn;
	}
}
