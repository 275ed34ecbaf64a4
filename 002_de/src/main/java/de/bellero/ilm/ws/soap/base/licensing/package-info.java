/**
 * Binds the JAXB types in this package to the licensing SOAP namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/ws/soap/base/licensing")
package de.bellero.ilm.ws.soap.base.licensing;

import javax.xml.bind.annotation.XmlSchema;
