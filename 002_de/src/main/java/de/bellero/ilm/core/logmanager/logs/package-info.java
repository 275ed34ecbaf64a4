/**
 * Puts every XML type of this package into one shared JAXB namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/core/logmanager/logs")
package de.bellero.ilm.core.logmanager.logs;

import javax.xml.bind.annotation.XmlSchema;
