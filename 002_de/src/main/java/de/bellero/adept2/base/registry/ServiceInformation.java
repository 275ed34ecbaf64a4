/*
 * Describes one registry entry for a service type: whether it is backed by a local implementation
 * class or object or reached remotely, and to which instances it is exported. The private
 * constructors force creation through static factories, and each factory fixes a consistent
 * combination of URI, export list and publish flag. The predicates then classify the entry from
 * those fields. An entry is remote when it has no implementation class and no instance, public
 * when it is remote without a URI, and exported when it is local with a non-empty export list.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URI;

public class ServiceInformation extends AbstractRegistry.InstanceInformation
{
	/**
	 * Set only by createPrivateRemoteService and null for every other factory, which is how
	 * isPublic tells the two remote kinds apart.
	 */
	protected final URI			serviceURI;
	/**
	 * Null for non-exported and remote entries; an empty array also counts as not exported in
	 * isExportedLocal.
	 */
	protected final String[]	exportServiceInstances;

	/**
	 * Only the two exported factories can pass true; all the others fix it at false.
	 */
	protected final boolean		publish;

	/*
	 * Creation methods
	 */

	protected static ServiceInformation createExportedLocalService( String serviceType, AbstractRegistry.InstantiationMode instantiationMode,
			String implementationClass, String[] exportServiceInstances, boolean publish )
	{
		return new ServiceInformation( serviceType, instantiationMode, implementationClass, null, exportServiceInstances, publish );
	}

	protected static ServiceInformation createExportedLocalServiceForObject( String serviceType, ADEPT2Service implementation,
			String[] exportServiceInstances, boolean publish )
	{
		return new ServiceInformation( serviceType, implementation, null, exportServiceInstances, publish );
	}

	protected static ServiceInformation createNonExportedLocalService( String serviceType, AbstractRegistry.InstantiationMode instantiationMode,
			String implementationClass )
	{
		return new ServiceInformation( serviceType, instantiationMode, implementationClass, null, null, false );
	}

	protected static ServiceInformation createNonExportedLocalServiceForObject( String serviceType, ADEPT2Service implementation )
	{
		return new ServiceInformation( serviceType, implementation, null, null, false );
	}

	protected static ServiceInformation createPublicRemoteService( String serviceType )
	{
		// No implementation class is given, so isRemote holds as long as the superclass reports no
		// instance.
		return new ServiceInformation( serviceType, AbstractRegistry.InstantiationMode.SINGLETON, null, null, null, false );
	}

	protected static ServiceInformation createPrivateRemoteService( String serviceType, URI serviceURI )
	{
		return new ServiceInformation( serviceType, AbstractRegistry.InstantiationMode.SINGLETON, null, serviceURI, null, false );
	}

	private ServiceInformation( String serviceType, AbstractRegistry.InstantiationMode instantiationMode, String implementationClass, URI serviceURI,
			String[] exportServiceInstances, boolean publish )
	{
		super( serviceType, instantiationMode, implementationClass );
		this.serviceURI = serviceURI;
		this.exportServiceInstances = exportServiceInstances;
		this.publish = publish;
	}

	private ServiceInformation( String serviceType, ADEPT2Service implementation, URI serviceURI, String[] exportServiceInstances, boolean publish )
	{
		super( serviceType, implementation );
		this.serviceURI = serviceURI;
		this.exportServiceInstances = exportServiceInstances;
		this.publish = publish;
	}

	/*
	 * Utility methods
	 */

	protected boolean isRemote()
	{
		// An entry built from an object stays local whenever the superclass reports it
		// instantiated, even with a null class name.
		return implementationClass == null && !isInstantiated();
	}

	protected boolean isPublic()
	{
		return isRemote() && serviceURI == null;
	}

	protected boolean isExportedLocal()
	{
		return !isRemote() && exportServiceInstances != null && exportServiceInstances.length > 0;
	}
}
