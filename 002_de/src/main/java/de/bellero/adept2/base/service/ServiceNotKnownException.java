package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;

import java.net.URI;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Signals that a requested service is not known or cannot be provided, e.g. since it is not declared, cannot be
 * started or cannot be reached. The service is identified by its component type and instance name (and the cluster,
 * if known) or by the URIs it was requested with.
 */
public class ServiceNotKnownException extends AbortServiceException
{
	private static final long serialVersionUID = 1L;

	/** Component type names and simple instance names consist of these characters only. */
	private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9.\\-_]+");

	private final String clusterName;
	private final String serviceType;
	private final String serviceInstance;
	private final URI[] serviceURIs;

	/**
	 * Creates an exception for a service identified by type and instance name. If the first argument is a
	 * hierarchical instance name (<code>/&lt;type&gt;/&lt;instance&gt;</code>), the second argument is the message.
	 * 
	 * @param serviceTypeOrName
	 *            the component type of the service or its hierarchical instance name
	 * @param serviceInstanceOrMessage
	 *            the simple instance name of the service or, for a hierarchical name, the message
	 */
	public ServiceNotKnownException(String serviceTypeOrName, String serviceInstanceOrMessage)
	{
		this(null, typeOf(serviceTypeOrName), isHierarchical(serviceTypeOrName) ? instanceOf(serviceTypeOrName) : serviceInstanceOrMessage,
				isHierarchical(serviceTypeOrName) ? serviceInstanceOrMessage : null, null);
	}

	/**
	 * Creates an exception for a service with a cause. The first argument is a component type, a hierarchical
	 * instance name or a message.
	 * 
	 * @param serviceOrMessage
	 *            the component type of the service, its hierarchical instance name or a message
	 * @param cause
	 *            the cause
	 */
	public ServiceNotKnownException(String serviceOrMessage, Throwable cause)
	{
		this(null, isName(serviceOrMessage) ? typeOf(serviceOrMessage) : null, isName(serviceOrMessage) ? instanceOf(serviceOrMessage) : null,
				isName(serviceOrMessage) ? null : serviceOrMessage, cause);
	}

	/**
	 * @param clusterName
	 *            the cluster of the service
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceInstance
	 *            the simple instance name of the service
	 */
	public ServiceNotKnownException(String clusterName, String serviceType, String serviceInstance)
	{
		this(clusterName, serviceType, serviceInstance, null, null);
	}

	/**
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceInstance
	 *            the simple instance name of the service
	 * @param cause
	 *            the cause
	 */
	public ServiceNotKnownException(String serviceType, String serviceInstance, Throwable cause)
	{
		this(null, serviceType, serviceInstance, null, cause);
	}

	/**
	 * @param clusterName
	 *            the cluster of the service
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceInstance
	 *            the simple instance name of the service
	 * @param message
	 *            the detail message
	 */
	public ServiceNotKnownException(String clusterName, String serviceType, String serviceInstance, String message)
	{
		this(clusterName, serviceType, serviceInstance, message, null);
	}

	/**
	 * @param clusterName
	 *            the cluster of the service
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceInstance
	 *            the simple instance name of the service
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public ServiceNotKnownException(String clusterName, String serviceType, String serviceInstance, String message, Throwable cause)
	{
		super(createMessage(clusterName, serviceType, serviceInstance, null, message), cause);
		this.clusterName = clusterName;
		this.serviceType = serviceType;
		this.serviceInstance = serviceInstance;
		this.serviceURIs = null;
	}

	/**
	 * @param serviceURI
	 *            the URI the service was requested with
	 * @param message
	 *            the detail message
	 */
	public ServiceNotKnownException(URI serviceURI, String message)
	{
		this(new URI[] { serviceURI }, message);
	}

	/**
	 * @param serviceURIs
	 *            the URIs the service was requested with
	 * @param message
	 *            the detail message
	 */
	public ServiceNotKnownException(URI[] serviceURIs, String message)
	{
		super(createMessage(null, null, null, serviceURIs, message));
		this.clusterName = null;
		this.serviceType = null;
		this.serviceInstance = null;
		this.serviceURIs = (null != serviceURIs) ? serviceURIs.clone() : null;
	}

	/**
	 * @param serviceURIs
	 *            the URIs the service was requested with
	 * @param cause
	 *            the cause
	 */
	public ServiceNotKnownException(URI[] serviceURIs, Throwable cause)
	{
		super(createMessage(null, null, null, serviceURIs, null), cause);
		this.clusterName = null;
		this.serviceType = null;
		this.serviceInstance = null;
		this.serviceURIs = (null != serviceURIs) ? serviceURIs.clone() : null;
	}

	/**
	 * @return the cluster of the service or <code>null</code> if not known
	 */
	public String getClusterName()
	{
		return clusterName;
	}

	/**
	 * @return the component type of the service or <code>null</code> if not known
	 */
	public String getServiceType()
	{
		return serviceType;
	}

	/**
	 * @return the simple instance name of the service or <code>null</code> if not known
	 */
	public String getServiceInstance()
	{
		return serviceInstance;
	}

	/**
	 * @return the URIs the service was requested with or <code>null</code> if not known
	 */
	public URI[] getServiceURIs()
	{
		return (null != serviceURIs) ? serviceURIs.clone() : null;
	}

	private static boolean isHierarchical(String name)
	{
		return null != name && name.startsWith("/") && 3 <= name.split("/").length;
	}

	private static boolean isName(String name)
	{
		return isHierarchical(name) || (null != name && NAME_PATTERN.matcher(name).matches());
	}

	private static String typeOf(String name)
	{
		return isHierarchical(name) ? name.split("/")[1] : name;
	}

	private static String instanceOf(String name)
	{
		return isHierarchical(name) ? name.split("/")[2] : null;
	}

	private static String createMessage(String cluster, String type, String instance, URI[] uris, String message)
	{
		StringBuilder sb = new StringBuilder("Service ");
		if (null != type)
		{
			sb.append('\'').append('/').append(type);
			if (null != instance)
				sb.append('/').append(instance);
			sb.append('\'');
			if (null != cluster)
				sb.append(" in cluster '").append(cluster).append('\'');
		}
		else if (null != uris)
			sb.append("with URIs ").append(Arrays.toString(uris));
		sb.append(" not known.");
		if (null != message)
			sb.append(' ').append(message);
		return sb.toString();
	}
}
