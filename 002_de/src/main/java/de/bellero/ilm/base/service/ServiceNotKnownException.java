package de.bellero.ilm.base.service;

import de.bellero.ilm.base.configuration.AbortServiceException;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.service.ServiceNotKnownException}-equivalent.
 */
@XmlType(name = "ServiceNotKnownException")
public class ServiceNotKnownException extends AbortServiceException {

	private static final long serialVersionUID = 1L;

	/** The cluster name, if any. */
	public String clusterName;

	/** The type of the service that is not known. */
	@NotBlank
	public String serviceType;

	/** The name of the service instance, if any. */
	public String serviceInstance;

	/** Default constructor, leave all fields blank. */
	public ServiceNotKnownException() {
		super();
	}

	/**
	 * Creates an exception description based on an adept counterpart.
	 *
	 * @param snke
	 *            Exception to be converted to the ILM equivalent.
	 */
	public ServiceNotKnownException(@NotNull final de.bellero.adept2.base.service.ServiceNotKnownException snke) {
		super(snke);
		this.clusterName = snke.getClusterName();
		this.serviceType = snke.getServiceType();
		this.serviceInstance = snke.getServiceInstance();
	}
}
