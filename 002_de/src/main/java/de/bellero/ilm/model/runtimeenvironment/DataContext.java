package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.ParameterValue;
import de.bellero.ilm.model.execution.InputDataContext;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * An input DataContext with output parameters.
 */
@XmlType(name = "DataContext")
public class DataContext extends InputDataContext {

	/**
	 * Serialization version; change it only when the serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The optional output values that are flagged as Mandatory. */
	public List<@Valid ParameterValue> outputValues;
}
