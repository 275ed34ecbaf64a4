/**
 * Binds JAXB types here to the endpoint's target namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/ws/soap/core/orgmodelmanager")
package de.bellero.ilm.ws.soap.core.orgmodelmanager;

import javax.xml.bind.annotation.XmlSchema;
