package de.bellero.ilm.base.service;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name of a service instance consisting of cluster, node and instance name.
 */
@XmlType(name = "ServiceInstanceName")
public class ServiceInstanceName implements Serializable {
	/**
	 * Only clusterName may be absent. Node and instance names are required XML elements and must
	 * be non-blank.
	 */
	private static final long serialVersionUID = 1L;

	/** The cluster name, if any. */
	public String clusterName;

	/** The node name. */
	@NotBlank
	@XmlElement(required = true)
	public String nodeName;

	/**
	 * The instance name.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String instanceName;
}
