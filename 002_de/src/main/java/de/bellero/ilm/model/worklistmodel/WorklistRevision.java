package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * amalgamation of the two values that uniquely identify a revision of a WL
 */
@XmlType(name = "WorklistRevision")
public class WorklistRevision implements Serializable {

	/**
	 * Serialized form version; both fields together identify a revision, so neither may be dropped
	 * without changing it.
	 */
	private static final long serialVersionUID = 1L;

	/** system time when the worklist was first initialized */
	@NotNull
	@XmlElement(required = true)
	@Positive
	public Long initialisationDate;

	/** the number of updates the worklist has received since then */
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Long updateCount;

}
