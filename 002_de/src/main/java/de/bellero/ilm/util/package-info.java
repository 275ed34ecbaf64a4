/**
 * Sets the XML namespace that JAXB uses for the types in this package.
 */
@XmlSchema(namespace = "http://vendor.example/ilm/util")
package de.bellero.ilm.util;

import javax.xml.bind.annotation.XmlSchema;
