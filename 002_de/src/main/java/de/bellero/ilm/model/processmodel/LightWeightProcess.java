package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a light weight process. Therefore the execution of an
 * activity is delegated to the actual template.
 */
@XmlType(name = "LightWeightProcess")
@XmlSeeAlso({ EmbeddedProcess.class, ReferencedProcess.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(EmbeddedProcess.class), @JsonSubTypes.Type(ReferencedProcess.class) })
public class LightWeightProcess extends ExecutableBusinessProcess {

	// Polymorphic JSON reads pick EmbeddedProcess or ReferencedProcess from the existing subClass
	// property; a new subtype must be added to both annotation lists above, or it cannot be read
	// back.
	private static final long serialVersionUID = 1L;

	/*
	 * Methods
	 */
	/**
	 * Default constructor.
	 */
	public LightWeightProcess() {
		// Does nothing beyond the superclass constructor; kept public and no-arg so XML and JSON
		// binding can create the object.
		super();
	}

}
