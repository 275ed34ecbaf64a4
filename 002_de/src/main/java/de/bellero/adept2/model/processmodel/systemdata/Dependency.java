package de.bellero.adept2.model.processmodel.systemdata;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * The source a system input parameter of a node reads its value from: an arbitrary data element
 * of the template or the data a {@link SystemDataProducer} writes at a node.
 */
public class Dependency implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of dependencies that are no system data producers.
	 */
	public enum SystemDataProvider {
		/** an arbitrary data element of the template */
		ARBITRARY_DATA_ELEMENT
	}

	/** The type: a {@link SystemDataProvider} or a {@link SystemDataProducer}. */
	private final Object		type;

	/** The ID of the argument: of the data element or of the producing node. */
	private final int			argumentID;

	/** The name of the argument: of the data element or of the producing node. */
	private final String		argumentName;

	/** The data type of the value. */
	private final AdeptDataType	argumentDataType;

	/** The UDT name of the value or <code>null</code>. */
	private final String		argumentUdtName;

	/** The identifier ID of the value. */
	private final UUID			argumentIdentifierID;

	/**
	 * Creates a dependency on an arbitrary data element.
	 * @param dataElement the data element
	 */
	public Dependency(DataElement dataElement) {
		// The type is always an enum constant, so equals() can compare it by identity.
		this.type = SystemDataProvider.ARBITRARY_DATA_ELEMENT;
		this.argumentID = dataElement.getID();
		this.argumentName = dataElement.getName();
		this.argumentDataType = dataElement.getDataType();
		this.argumentUdtName = dataElement.getUDTName();
		this.argumentIdentifierID = dataElement.getIdentifierID();
	}

	/**
	 * Creates a dependency on the data a producer writes at a node.
	 * @param producer the producer
	 * @param nodeID the ID of the producing node
	 * @param nodeName the name of the producing node
	 */
	public Dependency(SystemDataProducer producer, int nodeID, String nodeName) {
		// Data type, UDT name and identifier come from the producer's parameter. ID and name
		// belong to the producing node.
		ProcessModelParameter param = producer.getParameterProperties();
		this.type = producer;
		this.argumentID = nodeID;
		this.argumentName = nodeName;
		this.argumentDataType = param.getDataType();
		this.argumentUdtName = param.getUDTName();
		this.argumentIdentifierID = param.getIdentifierID();
	}

	/**
	 * @return the type: a {@link SystemDataProvider} or a {@link SystemDataProducer}
	 */
	public Object getType() {
		return this.type;
	}

	/**
	 * @return the ID of the data element or of the producing node
	 */
	public int getArgumentID() {
		return this.argumentID;
	}

	/**
	 * @return the name of the data element or of the producing node
	 */
	public String getArgumentName() {
		return this.argumentName;
	}

	/**
	 * @return the data type of the value
	 */
	public AdeptDataType getArgumentDataType() {
		return this.argumentDataType;
	}

	/**
	 * @return the UDT name of the value or <code>null</code>
	 */
	public String getArgumentUdtName() {
		return this.argumentUdtName;
	}

	/**
	 * @return the identifier ID of the value
	 */
	public UUID getArgumentIdentifierID() {
		return this.argumentIdentifierID;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Dependency)) {
			return false;
		}
		Dependency other = (Dependency) obj;
		// The name is not compared, so a renamed element or node still gives an equal dependency.
		// The type is compared with == because both kinds of type are enum constants.
		return this.type == other.type && this.argumentID == other.argumentID
				&& this.argumentDataType == other.argumentDataType
				&& Objects.equals(this.argumentUdtName, other.argumentUdtName)
				&& Objects.equals(this.argumentIdentifierID, other.argumentIdentifierID);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals() also compares, so equal dependencies always hash alike.
		// UDT name and identifier are left out and only make collisions more likely.
		return Objects.hash(this.type, Integer.valueOf(this.argumentID), this.argumentDataType);
	}

	@Override
	public String toString() {
		// Example: a dependency on element "amount" with ID 4 prints as "ARBITRARY_DATA_ELEMENT:
		// amount (#4)".
		return this.type + ": " + this.argumentName + " (#" + this.argumentID + ")";
	}
}
