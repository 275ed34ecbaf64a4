/*
 * Describes a handler class for XML exchange: its name, optional description, final flag, include
 * strings, inheritance, super name, and arrays of method, parameter and property definitions.
 * These sit on top of whatever RegisteredObjectType holds. JAXB binds the fields directly and
 * writes them in propOrder order, which is alphabetical by element name.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HandlerClassDefinition", propOrder = { "description", "_final", "includeCode", "includeGenerator",
		"inheritance", "methods", "name", "parameters", "properties", "_super" })
public class HandlerClassDefinitionType extends RegisteredObjectType implements Serializable {
	@XmlElement(name = "Description")
	protected String description;
	// The leading underscore keeps the field name clear of the Java keyword final. propOrder uses
	// _final, while the XML element is named Final.
	@XmlElement(name = "Final")
	protected Boolean _final;
	@XmlElement(name = "IncludeCode")
	protected String includeCode;
	@XmlElement(name = "IncludeGenerator")
	protected String includeGenerator;
	@XmlElement(name = "Inheritance")
	protected String inheritance;
	@XmlElement(name = "Methods")
	protected ArrayOfMethodDefinitionType methods;
	// Name is the only element this class marks as required. Every other element is optional and
	// stays null when absent.
	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "Parameters")
	protected ArrayOfParameterDefinitionType parameters;
	@XmlElement(name = "Properties")
	protected ArrayOfPropertyDefinitionType properties;
	// As with _final, the underscore avoids the keyword super; the element is named Super.
	@XmlElement(name = "Super")
	protected String _super;

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	// Returns the Boolean wrapper, so callers must handle null, meaning the Final element was
	// absent, before unboxing.
	public Boolean isFinal() {
		return _final;
	}

	public void setFinal(Boolean value) {
		this._final = value;
	}

	public String getIncludeCode() {
		return includeCode;
	}

	public void setIncludeCode(String value) {
		this.includeCode = value;
	}

	public String getIncludeGenerator() {
		return includeGenerator;
	}

	public void setIncludeGenerator(String value) {
		this.includeGenerator = value;
	}

	public String getInheritance() {
		return inheritance;
	}

	public void setInheritance(String value) {
		this.inheritance = value;
	}

	public ArrayOfMethodDefinitionType getMethods() {
		return methods;
	}

	public void setMethods(ArrayOfMethodDefinitionType value) {
		this.methods = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public ArrayOfParameterDefinitionType getParameters() {
		return parameters;
	}

	public void setParameters(ArrayOfParameterDefinitionType value) {
		this.parameters = value;
	}

	public ArrayOfPropertyDefinitionType getProperties() {
		return properties;
	}

	public void setProperties(ArrayOfPropertyDefinitionType value) {
		this.properties = value;
	}

	public String getSuper() {
		return _super;
	}

	public void setSuper(String value) {
		this._super = value;
	}
}
