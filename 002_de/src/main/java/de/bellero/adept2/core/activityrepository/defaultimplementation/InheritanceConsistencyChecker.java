/*
 * Checks a branch's development data for inheritance consistency by mapping every changed ECD,
 * operation, configuration set and ATD to the ATDs it affects. Each affected ATD then goes once
 * through ATBuilder.checkAT together with its ECD, operation and optional configuration set, and
 * the results are added to one CheckReport. ECD, operation and configuration-set lookups are
 * cached per instance. Visited operations and ATDs are recorded in sets so that overlapping
 * fan-outs check each one only once. The sets are never cleared, so an instance serves a single
 * check call, and a second call skips everything the first visited.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.CSStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ECDStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.OpStorage;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.GlobalMessagesLoader;

class InheritanceConsistencyChecker
{
	private        SessionToken                        session;

	private        ActivityModelFactory                amf;

	private        long                                branchNo;

	private        ECDStorage                          ecdStorage;
	private        OpStorage                           opStorage;
	private        CSStorage                           csStorage;
	private        ATDStorage                          atdStorage;

	/**
	 * Built with null arguments and used here only for checkAT.
	 */
	private        ATBuilder                           atBuilder;

	private        CheckReport                         checkReport;

	/**
	 * Per-instance caches of branch development objects, filled lazily by getECD, getOp and getCS
	 * so that repeated ATDs do not reload shared parents.
	 */
	private        Map<String, StorageExecutableComponentDescription>
	                                                   cachedECDs = new HashMap<>();
	private        Map<OpKey, StorageOperation>        cachedOps = new HashMap<>();
	private        Map<String, StorageConfigurationSet>
	                                                   cachedCSs = new HashMap<>();

	/**
	 * Visited markers: checkOp and checkATD add a key before doing work and return at once if it
	 * is already present.
	 */
	private        Set<OpKey>                          checkedOps = new HashSet<>();
	private        Set<ATDKey>                         checkedATDs = new HashSet<>();


	public InheritanceConsistencyChecker(SessionToken session, ActivityModelFactory amf, ActivityRepositoryStorage storage, long branchNo)
	{
		this.session = session;
		this.amf = amf;
		this.branchNo = branchNo;
		
		this.ecdStorage = storage.getECDStorage();
		this.opStorage = storage.getOpStorage();
		this.csStorage = storage.getCSStorage();
		this.atdStorage = storage.getATDStorage();
		
		this.atBuilder = new ATBuilder(null, null);
	}


	public CheckReport check(CheckReport checkReport)
	{
		// A null report is replaced by a new one, so callers always get a non-null report back.
		if (checkReport == null)
			this.checkReport = new CheckReport(null);
		else
			this.checkReport = checkReport;
		
		// Changed ECDs are checked indirectly: checkECD visits all of the ECD's operations, and
		// each operation then visits its ATDs.
		Collection<ECDReference> changedECDs = ecdStorage.getDevelopmentECDs(session, branchNo, true);
		
		for (ECDReference ecdRef : changedECDs)
		{
			String ecName = ecdRef.getName();
			checkECD(ecName, this.checkReport);
		}
		
		// Operations already reached through an ECD above are skipped by checkedOps here.
		Collection<OperationReference> changedOps = opStorage.getChangedDevelopmentOperations(session, branchNo);
		
		for (OperationReference opRef : changedOps)
			checkOp(opRef.getExecutableComponentName(), opRef.getName(), this.checkReport);
			
		Collection<CSReference> changedCSs = csStorage.getDevelopmentCSs(session, branchNo, true);
		
		for (CSReference csRef : changedCSs)
		{
			String csName = csRef.getName();
			// Configuration sets are loaded and passed as objects, whereas ECDs and operations are
			// passed by name.
			StorageConfigurationSet cs = csStorage.getDevelopmentCS(session, csName, branchNo);
			checkCS(cs, this.checkReport);
		}
		
		Collection<ATDReference> changedATDs = atdStorage.getChangedDevelopmentATDs(session, branchNo);
		
		for (ATDReference atdRef : changedATDs)
			checkATD(atdRef.getExecutableComponentName(), atdRef.getOperationName(), atdRef.getName(), this.checkReport);
		
		// The summary OK entry is added only when no earlier entry raised the overall result above
		// OK.
		if (this.checkReport.getCheckResult() == CheckReport.ResultType.OK)
			LocalisedCheckReport.addLocalisedReportEntry(this.checkReport, null, CheckReport.ResultType.OK, new URI[] {}, "ActRep.NoProblemsDetected",
					GlobalMessagesLoader.getProvider());
		
		return this.checkReport;
	}
	
	private void checkECD(String ecName, CheckReport checkReport)
	{
		Collection<OperationReference> affectedOps = opStorage.getDevelopmentOperationsOfECD(session, ecName, branchNo, false);
		
		for (OperationReference opRef : affectedOps)
			checkOp(opRef.getExecutableComponentName(), opRef.getName(), checkReport);
	}
	
	private void checkOp(String ecName, String opName, CheckReport checkReport)
	{
		OpKey opKey = new OpKey(ecName, opName);

		// Marking comes before the storage lookup, so an operation reached from both its ECD and
		// the changed-operations list is processed once.
		if (checkedOps.contains(opKey))
			return;
		checkedOps.add(opKey);
		
		Collection<ATDReference> affectedATDs = atdStorage.getDevelopmentATDsOfOperation(session, ecName, opName, branchNo, false);
		// The dummy ATD goes straight to the object overload, so no ATDKey is recorded for it.
		if (affectedATDs.size() == 0)
			// an operation without ATDs is checked via a dummy ATD
			checkATD(createDummyATD(ecName, opName), checkReport);
		else
		{
			for (ATDReference atdRef : affectedATDs)
				checkATD(atdRef.getExecutableComponentName(), atdRef.getOperationName(), atdRef.getName(), checkReport);
		}
	}
	
	private void checkCS(StorageConfigurationSet cs, CheckReport checkReport)
	{
		String csName = cs.getName();
		Collection<ATDReference> affectedATDs = atdStorage.getDevelopmentATDsOfCS(session, csName, branchNo, false);
		
		for (ATDReference atdRef : affectedATDs)
			checkATD(atdRef.getExecutableComponentName(), atdRef.getOperationName(), atdRef.getName(), checkReport);
	}
	
	private void checkATD(String ecName, String opName, String atdName, CheckReport checkReport)
	{
		ATDKey atdKey = new ATDKey(ecName, opName, atdName);
		// Example: an ATD whose configuration set and operation both changed arrives twice, and
		// the second arrival returns here.
		if (checkedATDs.contains(atdKey))
			return;
		checkedATDs.add(atdKey);
		
		StorageActivityTemplateDefinition atd = atdStorage.getDevelopmentATD(session, ecName, opName, atdName, branchNo);
		checkATD(atd, checkReport);
	}
	
	/**
	 * Gathers the ATD's ECD and operation by name, plus its configuration set if one is named, and
	 * hands them to checkAT. Entries always go to this.checkReport, not to the parameter.
	 */
	private void checkATD(StorageActivityTemplateDefinition atd, CheckReport checkReport)
	{
		StorageExecutableComponentDescription ecd = getECD(atd.getExecutableComponentName());
		StorageOperation op = getOp(atd.getExecutableComponentName(), atd.getOperationName());
		StorageConfigurationSet cs = null;
		
		// An ATD without a configuration-set name is checked with cs left null.
		if (atd.getConfigurationSetName() != null)
			cs = getCS(atd.getConfigurationSetName());
		
		atBuilder.checkAT(ecd, op, cs, atd, this.checkReport);
	}
	
	/**
	 * Loads the ECD on a cache miss and stores it under the name the loaded object reports.
	 */
	private StorageExecutableComponentDescription getECD(String ecName)
	{
		StorageExecutableComponentDescription ecd = cachedECDs.get(ecName);
		
		if (ecd == null)
		{
			ecd = ecdStorage.getDevelopmentECD(session, ecName, branchNo);
			cachedECDs.put(ecd.getName(), ecd);
		}
		return ecd;
	}
	
	private StorageOperation getOp(String ecName, String opName)
	{
		OpKey opKey = new OpKey(ecName, opName);
		
		StorageOperation op = cachedOps.get(opKey);
		
		if (op == null)
		{
			// The key's own fields are used for the lookup; they equal the arguments.
			op = opStorage.getDevelopmentOperation(session, opKey.ecName, opKey.opName, branchNo);
			cachedOps.put(opKey, op);
		}
		return op;
	}

	private StorageConfigurationSet getCS(String csName)
	{
		StorageConfigurationSet cs = cachedCSs.get(csName);
		
		if (cs == null)
		{
			cs = csStorage.getDevelopmentCS(session, csName, branchNo);
			// Like getECD, this caches under the loaded object's name rather than the argument.
			cachedCSs.put(cs.getName(), cs);
		}
		return cs;
	}
	
	
	/**
	 * Builds a throwaway ATD named "dummy" for the given component and operation, with a random
	 * UUID, 0L and state OUTDATED, so that an operation without ATDs still goes through checkAT.
	 */
	private StorageActivityTemplateDefinition createDummyATD(String ecName, String opName)
	{
		return amf.createStorageActivityTemplateDefinition(ecName, opName, null, UUIDTools.createRandomUUID(), "dummy", null,
				null, 0L, State.OUTDATED, null, null,  (ClassLoaderUsage) null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null);
	}
	
	
	/**
	 * Map and set key for an operation, made of its component name and operation name. Both must
	 * be non-null, which ArgChecks enforces.
	 */
	private static class OpKey
	{
		public final String ecName;
		public final String opName;
		
		
		OpKey(String ecName, String opName)
		{
			ArgChecks.notNull(ecName, "ecName");
			ArgChecks.notNull(opName, "opName");
			
			this.ecName = ecName;
			this.opName = opName;
		}


		@Override
		public boolean equals(Object obj)
		{
			if (! (obj instanceof OpKey))
				return false;
			OpKey otherOpKey = (OpKey) obj;
			return ecName.equals(otherOpKey.ecName) && opName.equals(otherOpKey.opName);
		}

		@Override
		public int hashCode()
		{
			// XOR gives ("a","b") and ("b","a") the same hash; equals still tells them apart, so a
			// collision only costs lookup speed.
			return ecName.hashCode() ^ opName.hashCode();
		}
	}
	
	/**
	 * Set key for an ATD, made of component, operation and ATD name, all non-null.
	 */
	private static class ATDKey
	{
		public final String ecName;
		public final String opName;
		public final String atdName;
		
		
		ATDKey(String ecName, String opName, String atdName)
		{
			ArgChecks.notNull(ecName, "ecName");
			ArgChecks.notNull(opName, "opName");
			ArgChecks.notNull(atdName, "atdName");
			
			this.ecName = ecName;
			this.opName = opName;
			this.atdName = atdName;
		}


		@Override
		public boolean equals(Object obj)
		{
			if (! (obj instanceof ATDKey))
				return false;
			ATDKey otherATDKey = (ATDKey) obj;
			return ecName.equals(otherATDKey.ecName) && opName.equals(otherATDKey.opName) && atdName.equals(otherATDKey.atdName);
		}

		@Override
		public int hashCode()
		{
			// Equal names cancel under XOR; for example, ecName equal to opName leaves just
			// atdName's hash. equals still decides identity.
			return ecName.hashCode() ^ opName.hashCode() ^ atdName.hashCode();
		}
	}
}
