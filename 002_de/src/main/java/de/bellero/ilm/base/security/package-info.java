/**
 * Binds the types of this package to one XML namespace for JAXB.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/base/security")
package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlSchema;
