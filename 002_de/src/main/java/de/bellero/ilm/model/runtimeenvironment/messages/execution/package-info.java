/**
 * Assigns one XML namespace to every JAXB-mapped message type in this package, qualifying their
 * element and type names.
 */
@XmlSchema(namespace = "http://vendor.example/ilm/model/runtimeenvironment/messages/execution")
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlSchema;
