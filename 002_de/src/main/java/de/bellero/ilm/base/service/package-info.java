/**
 * Gives the JAXB-mapped service types of this package their shared XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/base/service")
package de.bellero.ilm.base.service;

import javax.xml.bind.annotation.XmlSchema;
