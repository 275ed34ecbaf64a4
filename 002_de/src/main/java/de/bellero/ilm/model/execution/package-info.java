/**
 * Puts every JAXB type in this package into one XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/execution")
package de.bellero.ilm.model.execution;

import javax.xml.bind.annotation.XmlSchema;
