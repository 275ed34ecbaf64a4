/*
 * Keeps process templates, their status, locks, process types and per-template bookkeeping in XML
 * files under the storage's data directory, building on the template and status handling inherited
 * from the simple XML storage. One object serves as repository, template store, type store and
 * status provider, so the two storage getters hand back the object itself. Bookkeeping (parent,
 * children, deployment targets, creation and modification times, internal version) lives in one
 * file, and the mapping from process type name to root template lives in another. Each change
 * reads the whole file, alters the map in memory and writes the whole map back. The transaction
 * methods have empty bodies, so nothing groups these file writes.
 */
package de.bellero.adept2.core.processrepository.storage.simplexmlstorage;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.simplexmlstorage.SimpleXMLStorage;
import de.bellero.adept2.core.processrepository.abstractimplementation.RepositoryTemplateWrapper;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.processmodel.tools.ProcessTypeComparator;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.LockDescription;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.SerialisableProcessType;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.TemplateInformation;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;

/**
 * Model objects come from the factory looked up in the registry under a fixed name on every call.
 * Each of the five lookups below sets the factory's changeable flag right after the lookup and
 * before anything is built, so each method chooses the mode it needs.
 */
public class XMLFileProcessTemplateStorage extends SimpleXMLStorage
											implements ProcessRepositoryStorage, ProcessTemplateStorage, ProcessTypeStorage, TemplateStatusProvider
{
	/** The file in which the mapping between process types and base templates is stored. */
	public static final String PROCESS_TYPE_FILE = "Types.data";
	
	/** The file in which informations about parents, children, template creation / modification time and the current internal version of templates is stored. */
	public static final String TEMPLATE_INFORMATION_FILE = "Templates.data";
	
	
	
	/**
	 * Constructor
	 * 
	 * @param service
	 * @param configuration
	 * @param registry
	 * @throws ConfigurationException 
	 */
	@SuppressWarnings("hiding")
	public XMLFileProcessTemplateStorage(AbstractADEPT2Service service, Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(service, configuration, registry);
	}
	
	@Override
	/*
	 * Always retrieves the status as if changes were intended (forChanges = true).
	 */
	public TemplateStatus getTemplateStatus(UUID templateID) throws DataSourceException
	{
		return super.getTemplateStatus(templateID, true);
	}

	@Override
	public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException
  {
		return super.getTemplateStatus(templateID, forChanges);
  }

	@Override
	public ProcessTemplateStorage getProcessTemplateStorage()
	{
		// Returning this object means template and type operations share the same data directory
		// and the same bookkeeping files.
		return this;
	}

	@Override
	public ProcessTypeStorage getProcessTypeStorage()
	{
		return this;
	}

	/**
	 * Empty because each operation writes its files within its own call, so there is no pending
	 * work to begin, commit or discard.
	 */
	@Override
	public void startTransaction(boolean readOnly)
	{}

	@Override
	public void finishTransaction()
	{}

	@Override
	public void closeTransaction()
	{
		
	}

	@Override
	public ChangeableTemplate getChangeableTemplate(UUID templateID, boolean forChanges) throws DataSourceException
	{
		ProcessModelFactory pmf;
		
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			// The flag is set to true so that the clone built below with this factory can be cast
			// to ChangeableTemplate.
			pmf.setCreateChangeable(true);
		}
		catch(ServiceNotKnownException snke)
		{
			String msg = "Could not retrieve process model factory for creating the changeable template '%s'. " +
					"Aborting retrieval of template.";
			throw new InternalServiceException(String.format(msg, templateID), snke);
		}
		
		Template ret = getTemplate(templateID, pmf);
		// Cloning through the changeable factory turns the loaded template into a changeable one.
		// The cast throws ClassCastException if the factory produced something else.
		return (ChangeableTemplate)ProcessModelTools.cloneTemplate(ret, pmf);
	}

	@Override
	public TemplateProxy getTemplateProxy(UUID templateID) throws DataSourceException
	{
		ProcessModelFactory pmf;
		
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch(ServiceNotKnownException snke)
		{
			String msg = "Could not retrieve process model factory for creating the template proxy '%s'. " +
					"Aborting retrieval of template proxy.";
			throw new InternalServiceException(String.format(msg, templateID), snke);
		}
		
		TemplateReference tr = super.getTemplateReference(templateID, this);
		Map<UUID,TemplateInformation> templateInformation = this.getTemplateInformation();
		
		UUID parent = null;
		List<UUID> children = null;
		Set<URI[]> deployedPMs = null;
		long creationTime = 0L;
		long modificationTime = 0L;
		String version = null;
		// A template with no bookkeeping entry still gets a proxy. Its parent, children,
		// deployments and version are null and both times are zero.
		if(templateInformation.containsKey(templateID))
		{
			parent = templateInformation.get(templateID).parentTemplateID;
			children = templateInformation.get(templateID).childTemplateIDs;
			deployedPMs = templateInformation.get(templateID).deployedProcessManagers;
			creationTime = templateInformation.get(templateID).creationTime;
			modificationTime = templateInformation.get(templateID).modificationTime;
			version = templateInformation.get(templateID).internalVersion;
		}
		
		QualifiedAgent lockingAgent = null;
		// The lock data is read again on every call. An unlocked template yields a proxy whose
		// locking agent is null.
		Map<UUID,QualifiedAgent> locks = this.getUpdateLocks();
		if(locks.containsKey(templateID))
		{
			lockingAgent = locks.get(templateID);
		}
		
		return pmf.createTemplateProxy(tr, parent, children, deployedPMs, creationTime, modificationTime, version, lockingAgent);
	}

	@Override
	public void createTemplate(Template template, TemplateStatus templateStatus, UUID parentTemplateID,
	                           String processType, String internalVersion) throws DataSourceException
	{
		// build template wrapper to add additional information to the template
		Template newTemplate = new RepositoryTemplateWrapper(template, internalVersion, processType);
		
		// write template file
		super.createTemplate(newTemplate, templateStatus);
		
		// store parent of template and update parent's list of children
		TemplateInformation information = new TemplateInformation(parentTemplateID, System.currentTimeMillis(), System.currentTimeMillis(), internalVersion);
		// The bookkeeping is read only after the template file has been written. The new entry's
		// creation and modification times come from two separate clock reads, so they can differ
		// by a millisecond.
		Map<UUID,TemplateInformation> templateInformation = this.getTemplateInformation();
		templateInformation.put(newTemplate.getID(), information);
		if(parentTemplateID != null)
		{
			// A non-null parent must already have a bookkeeping entry, because it is fetched and
			// changed directly. Its child list is extended in place and the entry is put back.
			// With a null parent the new template is stored as a root without a parent link.
			information = templateInformation.get(parentTemplateID);
			information.childTemplateIDs.add(newTemplate.getID());
			templateInformation.put(parentTemplateID, information);
		}
		// Writes the whole map back, including entries this call did not touch. If this step
		// fails, the template file written above remains without a bookkeeping entry.
		this.setTemplateInformations(templateInformation);
	}

	@Override
	public void createEmbeddedTemplate(Template template, UUID containingTemplateId) throws DataSourceException
	{
		// Embedded templates are not managed in this storage!
	}

	@Override
	public void updateTemplate(Template newProcessTemplate, Document history, TemplateDeltaLayer structuralChanges,
	                           ProcessConstants.TemplateBuildtimeState newState) throws DataSourceException
	{
		File file = this.getTemplateFile(newProcessTemplate.getID());
		
		// An unknown ID is logged as severe and reported as IllegalArgumentException, not as
		// DataSourceException. Callers that catch only the storage exception will not catch it.
		if(!file.exists())
		{
			String message = String.format("Template with ID '%s' doesn't exist.", newProcessTemplate.getID());
			this.logger.log(Level.SEVERE, message);
			throw new IllegalArgumentException(message);
		}
		
		// retrieve process model factory for status creation
		ProcessModelFactory pmf;
		
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch(ServiceNotKnownException snke)
		{
			String msg = "Could not retrieve process model factory for creating the status of template '%s'. " +
					"Aborting updating of template (and its status).";
			throw new InternalServiceException(String.format(msg, newProcessTemplate.getID()), snke);
		}
		
		// update status of template
		TemplateStatus oldStatus = this.getTemplateStatus(newProcessTemplate.getID(), pmf);
		// The new status is derived from the stored status and the requested buildtime state,
		// using the non-changeable factory.
		TemplateStatus newStatus = ProcessModelTools.updateTemplateStatus(oldStatus, newState, pmf);
		
		// retain old internal version and process type of template when overwriting
		Template oldTemplate = this.getTemplate(newProcessTemplate.getID());
		// Version and process type are taken from the stored template, so whatever the incoming
		// template reports for them is replaced and an update cannot change them.
		Template myTemplate = new RepositoryTemplateWrapper(newProcessTemplate, oldTemplate.getVersion(), oldTemplate.getProcessType());
		
		// update stored template and status
		this.writeTemplateAndStatusToFile(file, myTemplate, newStatus);
		
		// update modification time
		Map<UUID,TemplateInformation> templateInformation = this.getTemplateInformation();
		// The template must have a bookkeeping entry. Only the modification time changes; the
		// creation time, version, parent and children stay as stored.
		templateInformation.get(myTemplate.getID()).modificationTime = System.currentTimeMillis();
		this.setTemplateInformations(templateInformation);
	}

	/**
	 * Returns an empty set, meaning no embedded template was deleted.
	 */
	@Override
	public Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID containingTemplId, Collection<UUID> embeddedTempls) throws DataSourceException
	{
		// Embedded templates are not managed in this storage!
		return Collections.emptySet();
	}

	@Override
	public Set<URI[]> getDeploymentProcessManagerURIs(UUID templateID) throws DataSourceException
	{
		Set<URI[]> ret;
		Map<UUID,TemplateInformation> templateInformation = this.getTemplateInformation();
		
		if(templateInformation.containsKey(templateID))
		{
			// Returns a read-only view of the set inside a freshly parsed map, so it cannot be
			// used to change stored deployments. An unknown template yields a new empty set
			// instead.
			ret = Collections.unmodifiableSet(templateInformation.get(templateID).deployedProcessManagers);
		}
		else
		{
			ret = new HashSet<URI[]>(0);
		}
		
		return ret;
	}

	@Override
	public void setDeploymentProcessManagerURIs(UUID templateID, Set<URI[]> serviceURIs) throws DataSourceException
	{
		Map<UUID,TemplateInformation> templateInformation = this.getTemplateInformation();
		
		// A template without a bookkeeping entry is skipped silently and nothing is written.
		if(templateInformation.containsKey(templateID))
		{
			TemplateInformation currentInformation = templateInformation.get(templateID);
			// Clearing and then adding replaces the whole deployment set rather than merging into
			// it.
			currentInformation.deployedProcessManagers.clear();
			currentInformation.deployedProcessManagers.addAll(serviceURIs);
			templateInformation.put(templateID, currentInformation);
			this.setTemplateInformations(templateInformation);
		}
	}

	@Override
	public int lockTemplate(UUID templateID, QualifiedAgent requestingAgent) throws DataSourceException
	{
		return this.lockTemplateForUpdates(templateID, requestingAgent);
	}

	@Override
	public int unlockTemplate(UUID templateID) throws DataSourceException
	{
		return this.unlockTemplateForUpdates(templateID);
	}

	@Override
	public Map<UUID,QualifiedAgent> getTemplateLocks() throws DataSourceException
	{
		return this.getUpdateLocks();
	}
	
	/**
	 * Returns the template locks together with their lock counts as stored in the lock file,
	 * or <code>null</code> if no lock file exists.
	 */
	@Deprecated
	public Map<UUID,Pair<QualifiedAgent, Integer>> getLocks() throws DataSourceException
	{
		try
		{
			// Reads the lock file by its fixed name directly, so the lock count of each entry is
			// available alongside the agent.
			File file = new File(this.dataDir, "TmpChng.lock");
			Map<UUID,Pair<QualifiedAgent, Integer>> ret;
			
			// A missing file gives null, not an empty map, so callers can tell "no lock file"
			// apart from "no locks".
			if(!file.exists())
			{
				ret = null;
			}
			else
			{
				Map<UUID,LockDescription> locks = ProcessModelXMLImport.getTemplateLocksFromFile(file);
				ret = new HashMap<UUID,Pair<QualifiedAgent, Integer>>(locks.size());
				
				for(Entry<UUID,LockDescription> entry : locks.entrySet())
				{
					// Each LockDescription is flattened into a pair of locking agent and lock
					// count.
					ret.put(entry.getKey(), Pair.pair(entry.getValue().getAgent(), entry.getValue().getLockCount()));
				}
			}
			
			return ret;
		}
		catch(IOException e)
		{
			throw new DataSourceException("IOException while getting template locks!", e);
		}
		catch(XMLFormatException e)
		{
			throw new DataSourceException("Encountered malformed XML of template locks", e);
		}
		catch(VersionException e)
		{
			throw new DataSourceException("Template locks file is out of date!", e);
		}
	}

	@Override
	public Set<ProcessType> getAllProcessTypes() throws DataSourceException
	{
		ProcessModelFactory pmf;
		
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch(ServiceNotKnownException snke)
		{
			String msg = "Could not retrieve process model factory for creating all process types. " +
					"Aborting retrieval of process types.";
			throw new InternalServiceException(msg, snke);
		}
		
		try
		{
			Set<ProcessType> res = new HashSet<ProcessType>();
			File file = new File(this.dataDir, PROCESS_TYPE_FILE);
			Set<SerialisableProcessType> serialisable;
			// A type file that does not exist yet means there are no types, not an error.
			if(!file.exists())
			{
				serialisable = new HashSet<SerialisableProcessType>();
			}
			else
			{
				serialisable = ProcessModelXMLImport.getProcessTypesFromFile(file);
			}
			
			for(SerialisableProcessType ser : serialisable)
			{
				// Each type resolves its root template's proxy, so every type costs another read
				// of the bookkeeping and lock files. A root ID without bookkeeping still yields a
				// proxy with default values.
				res.add(pmf.createProcessType(ser.typeName, this.getTemplateProxy(ser.rootID)));
			}
			
			return res;
		}
		catch(IOException e)
		{
			throw new DataSourceException("IOException while fetching base template mapping!", e);
		}
		catch(XMLFormatException e)
		{
			throw new DataSourceException("Encountered malformed XML of base template mapping", e);
		}
		catch(VersionException e)
		{
			throw new DataSourceException("Base template mapping file is out of date!", e);
		}
	}
	
	@Override
	public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException
	{
		// The comparator sets the iteration order. Two types it rates as equal collapse into one
		// element of the TreeSet.
		Set<ProcessType> ret = new TreeSet<ProcessType>(new ProcessTypeComparator());
		ret.addAll(this.getAllProcessTypes());
		return new MemoryBasedCopyingRemoteIterator<ProcessType>(ret);
	}

	@Override
	public ProcessType createProcessType(String newProcessType, UUID rootID) throws DataSourceException
	{
		ProcessModelFactory pmf;
		
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch(ServiceNotKnownException snke)
		{
			String msg = "Could not retrieve process model factory for creating the new process type '%s' with root template '%s'. " +
					"Aborting creation of process type.";
			throw new InternalServiceException(String.format(msg, newProcessType, rootID), snke);
		}
		
		try
		{
			File file = new File(this.dataDir, PROCESS_TYPE_FILE);
			Set<SerialisableProcessType> serialisable;
			if(!file.exists())
			{
				serialisable = new HashSet<SerialisableProcessType>();
			}
			else
			{
				serialisable = ProcessModelXMLImport.getProcessTypesFromFile(file);
			}
			
			// The whole set is read, extended in memory and written back in full.
			serialisable.add(new SerialisableProcessType(newProcessType, rootID));
			this.xmlExport.writeProcessTypesToFile(serialisable, file);
			
			// The type is written to file before its root proxy is built, so an error while
			// building the proxy leaves the type stored.
			return pmf.createProcessType(newProcessType, this.getTemplateProxy(rootID));
		}
		catch(FileNotFoundException e)
		{
			throw new DataSourceException("FileNotFoundException while adding ProcessType!", e);
		}
		catch(XMLFormatException e)
		{
			throw new DataSourceException("XMLFormatException while adding ProcessType!", e);
		}
		catch(IOException e)
		{
			throw new DataSourceException("IOException while adding ProcessType!", e);
		}
		catch(VersionException e)
		{
			throw new DataSourceException("Outdated XML version while adding ProcessType!", e);
		}
	}
	
	@Override
	protected void performInitChecks(String fileName, Template template, ProcessTemplateCheck[] checks) throws AbortServiceException
	{
		try
		{
			// only check template for "official" states
			TemplateStatus status = getTemplateStatus(template.getID(), false);
			// The status is read with forChanges set to false. Only templates in VALID or RELEASED
			// state go through the inherited checks; templates in any other buildtime state are
			// loaded without them.
			if((status.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.VALID) ||
				 (status.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED))
			{
				super.performInitChecks(fileName, template, checks);
			}
		}
		catch(DataSourceException dse)
		{
			// A status that cannot be read is turned into AbortServiceException naming the file,
			// so the failure is not passed on as a data source error.
			throw new AbortServiceException("Unable to receive status of file " + fileName, dse);
		}
	}
	
	/**
	 * Empty override: this storage runs no instance initialisation or checks with the given
	 * session and history.
	 */
	@Override
	protected void initAndCheckInstances(SessionToken session, ExecutionHistory execHistory)
	{
	}
	
	/**
	 * This method returns the informations about templates, e.g., their parents and children, currently or schedule deployment onto engine
	 * nodes, their time of creation and modification. If the file does not exist, an empty mapping is returned.
	 * @return informations about all process templates currently stored in this storage
	 * @throws DataSourceException in case of problems while retrieving the mapping from file
	 */
	private Map<UUID,TemplateInformation> getTemplateInformation() throws DataSourceException
	{
		try
		{
			File file = new File(this.dataDir, TEMPLATE_INFORMATION_FILE);
			Map<UUID,TemplateInformation> res;
			// A missing file yields a new, mutable empty map. Callers can add entries to it and
			// pass it to setTemplateInformations, which creates the file.
			if(!file.exists())
			{
				res = new HashMap<UUID,TemplateInformation>();
			}
			else
			{
				// The file is parsed again on every call and the result is not kept. Changes to
				// the returned map persist only when the map is written back.
				res = ProcessModelXMLImport.getTemplateInformationsFromFile(file);
			}
			
			return res;
		}
		catch(IOException e)
		{
			throw new DataSourceException("IOException while fetching template informations!", e);
		}
		catch(XMLFormatException e)
		{
			throw new DataSourceException("Encountered malformed XML of template informations", e);
		}
		catch(VersionException e)
		{
			throw new DataSourceException("template informations file is out of date!", e);
		}
	}
	
	/**
	 * Stores informations about all templates to file.
	 * @param mapping mapping between template IDs and their template informations which is to be stored to file
	 * @throws DataSourceException in case of IO problems while storing the mapping to file
	 */
	private void setTemplateInformations(Map<UUID,TemplateInformation> mapping) throws DataSourceException
	{
		try
		{
			File file = new File(this.dataDir, TEMPLATE_INFORMATION_FILE);
			
			if(!file.exists())
			{
				// When the file is absent it is created empty first. A false result from
				// createNewFile, which also occurs if the file appeared in the meantime, is
				// treated as an error.
				boolean success = file.createNewFile();
				if(!success)
				{
					throw new DataSourceException("Problems while creating a new file for the template ID mapping");
				}
			}
			
			// The given mapping replaces the file's whole content, so it must hold every
			// template's entry, not just the changed ones. Callers therefore read the full map,
			// change it and pass all of it back.
			this.xmlExport.writeTemplateInformationsToFile(mapping, file);
		}
		catch(IOException e)
		{
			throw new DataSourceException("IOException while writing base template ID mapping!", e);
		}
		catch(XMLFormatException e)
		{
			throw new DataSourceException("XMLFormatException while writing base template ID mapping", e);
		}
	}
}
