/**
 * Sets the package's default XML namespace for its JAXB mappings and requires namespace-qualified
 * element names.
 */
@XmlSchema(namespace = "http://filero.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torrovex.jaxws;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
