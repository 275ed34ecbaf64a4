/**
 * Puts the JAXB-mapped types of this package, such as its exception classes, into one XML
 * namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/base/configuration")
package de.bellero.ilm.base.configuration;

import javax.xml.bind.annotation.XmlSchema;
