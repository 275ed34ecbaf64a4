package de.bellero.adept2.core.worklistmanager.storage.transientstorage;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implementation of a transient worklist manager storage. After a restart of the worklist manager all persistent information will be lost!
 */
public class TransientWorklistManagerStorage implements WorklistManagerStorage
{
    /** Logger. */
    protected final Logger logger;

    private WorklistModelFactory worklistModelFactory;
    
    private ExecutionFactory executionFactory;
    
    private final WorklistItemStorage worklistItemStorage;
    
    private final WorklistStorage worklistStorage;
    
    /**
     * Maximum time to block when trying to lock an internal worklist item
     * or a runtime worklist. Trying to lock an object may fail due to a deadlock
     * or because there have been a lot of updates that have locked the object.  
     */
    protected static final long LOCK_TIMEOUT = 60000;
	
    /**
	 * Constructor. 
     */
	public TransientWorklistManagerStorage(WorklistModelFactory worklistModelFactory, ExecutionFactory executionFactory, LogService logService)
	{
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		this.worklistModelFactory = worklistModelFactory;
		this.executionFactory = executionFactory;
		// Both storages receive this instance to reach the model and execution factories.
		this.worklistStorage = new TransientWorklistStorage(this, LOCK_TIMEOUT, logService);
        this.worklistItemStorage = new TransientWorklistItemStorage(this, LOCK_TIMEOUT, logService);
	}

	protected WorklistModelFactory getWorklistModelFactory()
	{
		return this.worklistModelFactory;
	}
	
	protected ExecutionFactory getExecutionFactory()
	{
		return this.executionFactory;
	}
	
	@Override
	public WorklistStorage getWorklistStorage()
	{
		return this.worklistStorage;
	}


	@Override
	public WorklistItemStorage getWorklistItemStorage()
	{
		return this.worklistItemStorage;
	}
	
    
	@Override
	public void prepareInitialUpdate() throws DataSourceException
	{
		
	}
	
	@Override
	public void abortInitialUpdate() throws DataSourceException
	{
		// Called only to discard the recorded initial-update item IDs; the result is ignored.
		this.worklistItemStorage.getInitialWorklistItems();
	}
	
	@Override
	public Set<UUID> getInconsistentItems()
	{
		//nothing to do, just clear the inital update
		this.worklistItemStorage.getInitialWorklistItems();
		return Collections.emptySet();
	}
	
	@Override
	public void initialUpdateComplete() throws DataSourceException
	{
		
	}
}
