/**
 * Binds the JAXB types in this package to the service SOAP namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/ws/soap/base/service")
package de.bellero.ilm.ws.soap.base.service;

import javax.xml.bind.annotation.XmlSchema;
