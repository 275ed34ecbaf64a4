/**
 * Gives the JAXB-mapped session and agent types of this package one shared XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/base/sessionmanagement")
package de.bellero.ilm.base.sessionmanagement;

import javax.xml.bind.annotation.XmlSchema;
