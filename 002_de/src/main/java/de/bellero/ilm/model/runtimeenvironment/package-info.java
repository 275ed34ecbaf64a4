/**
 * Sets the XML namespace JAXB uses for this package's runtime environment types.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/runtimeenvironment")
package de.bellero.ilm.model.runtimeenvironment;

import javax.xml.bind.annotation.XmlSchema;
