/*
 * Counts nodes by state and node kind, and instances by execution status and instance kind, over
 * the instances held in a TransientStorage; it is the monitoring bean that
 * TransientProcessManager.getMBean hands out. Both counters first copy the storage's instance map
 * and status map under its read lock and then release it. They then walk the copies, taking the
 * read lock again for each item while they read templates and node states. Node and instance kinds
 * are chosen by bit masks, and each node or instance adds at most one to the count.
 */
package de.bellero.adept2.core.processmanager.storage.transientstorage;

import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_RUNNING;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ENQUIRED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_RUNNING;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.transientprocessmanager.TransientProcessManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class TransientPmMXBean extends AbstractSubService<TransientProcessManager> implements ProcessManagerMXBean {

	/**
	 * Shared with the owning process manager; its lock, instances and allInstanceStatus are read
	 * under the read lock.
	 */
	protected final TransientStorage ts;

	public TransientPmMXBean(TransientProcessManager pm, TransientStorage ts) {
		super(pm);
		this.ts = ts;
	}

	@Override
	public long getCountNodeState(int nodeType, NodeState... states) {
		// A null or empty argument means every node state.
		if (null == states || 0 >= states.length) {
			states = NodeState.values();
		}
		ArgChecks.noNulls(states, "states");
		// Node states that count regardless of instance status: NS_ENQUIRED if it was asked for,
		// otherwise none.
		NodeState[] allStatuses;
		if (ArrayTools.contains(states, NS_ENQUIRED)) {
			allStatuses = new NodeState[] { NS_ENQUIRED };
		} else {
			allStatuses = new NodeState[0];
		}
		// States for softly suspended or aborted instances add NS_RUNNING if asked for; for states
		// {NS_RUNNING, NS_ENQUIRED} this gives {NS_RUNNING, NS_ENQUIRED}, and for {NS_RUNNING}
		// alone it gives {NS_RUNNING}.
		NodeState[] softStatuses = allStatuses;
		if (ArrayTools.contains(states, NS_RUNNING)) {
			softStatuses = ArrayTools.join(new NodeState[] { NS_RUNNING }, softStatuses);
		}
		// Entry is logged before the try so that the finally below always pairs it with the exit
		// log.
		service.logMethodEntry("TransientPmMXBean.getCountNodeState()", null, "method entry");
		try {
			long ret = 0;

			// get instance set and current instance status
			Collection<ExecutableInstance> insts;
			Map<UUID, InstanceStatus> statuses;

			// Copies are taken under the read lock so the loop below sees a fixed set while other
			// threads change the storage.
			ts.lock.readLock().lock();
			try {
				insts = new HashSet<>(ts.instances.values());
				statuses = new HashMap<>(ts.allInstanceStatus);
			} finally {
				ts.lock.readLock().unlock();
			}
			// work with a copy to allow concurrent access
			for (ExecutableInstance inst : insts) {
				// determine relevant states for instance
				NodeState[] relevants = null;
				// An instance with no status in the snapshot keeps relevants null and is skipped;
				// running instances use all requested states and any other status uses only
				// allStatuses.
				InstanceStatus status = statuses.get(inst.getID());
				if (null != status) {
					if (IE_RUNNING == status.getExecutionStatus()) {
						relevants = states;
					} else if (IE_SOFTLY_SUSPENDED == status.getExecutionStatus()
							|| IE_SOFTLY_ABORTED == status.getExecutionStatus()) {
						relevants = softStatuses;
					} else {
						relevants = allStatuses;
					}
				}
				// count the relevant nodes of this instance by node type
				if (null != relevants && 0 < relevants.length) {
					// The lock is taken again per instance because the template and node states
					// are live objects, not copies.
					ts.lock.readLock().lock();
					try {
						Template t = inst.getTemplate();
						int[] nodes = inst.getNodesInState(relevants);
						for (int curr : nodes) {
							ExecutableBusinessProcess ebp = t.getNode(curr).getExecutableBusinessProcess();
							if (null != ebp) {
								// Node type bits: 1 activity, 2 decision activity, 4 embedded
								// process, 8 referenced process, 0x10 and 0x20 embedded or
								// referenced process inside variable parallelism; nodeType 5
								// counts activities and embedded processes. DecisionActivity is
								// tested before Activity, so an object that is both counts only
								// under bit 2.
								if (ebp instanceof DecisionActivity) {
									if (0 != (2 & nodeType)) {
										ret++;
									}
								} else if (ebp instanceof Activity) {
									if (0 != (1 & nodeType)) {
										ret++;
									}
								} else if (ebp instanceof EmbeddedProcess) {
									if (0 != (4 & nodeType)) {
										ret++;
									}
								} else if (ebp instanceof ReferencedProcess) {
									if (0 != (8 & nodeType)) {
										ret++;
									}
								} else if (ebp instanceof VariableParallelismEBP) {
									// The lightweight process is unwrapped; any other kind inside
									// it is not counted.
									ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
									if (ebp instanceof EmbeddedProcess) {
										if (0 != (0x10 & nodeType)) {
											ret++;
										}
									} else if (ebp instanceof ReferencedProcess) {
										if (0 != (0x20 & nodeType)) {
											ret++;
										}
									}
								}
							}
						}
					} finally {
						ts.lock.readLock().unlock();
					}

				}
			}
			return ret;
		} finally {
			service.logMethodExit("method exit");
		}
	}

	@Override
	public long getCountInstanceExecutionStatus(int instType, InstanceExecutionStatus... statuses) {
		// A null or empty argument means every execution status.
		if (null == statuses || 0 >= statuses.length) {
			statuses = InstanceExecutionStatus.values();
		}
		ArgChecks.noNulls(statuses, "statuses");
		service.logMethodEntry("TransientPmMXBean.getCountInstanceExecutionStatus()", null, "method entry");
		try {
			long ret = 0;
			// A set makes the per-instance status check a lookup.
			Collection<InstanceExecutionStatus> execStatuses = ArrayTools.toSet(statuses);

			// get instance set and current instance status
			Collection<InstanceStatus> statusColl;
			Map<UUID, ExecutableInstance> insts;
			ts.lock.readLock().lock();
			try {
				statusColl = new HashSet<>(ts.allInstanceStatus.values());
				insts = new HashMap<>(ts.instances);
			} finally {
				ts.lock.readLock().unlock();
			}
			// work with a copy to allow concurrent access

			for (InstanceStatus curr : statusColl) {
				ts.lock.readLock().lock();
				try {
					if (execStatuses.contains(curr.getExecutionStatus())) {
						// Instance kind comes from the parent reference: none means a top-level
						// instance (bit 1), otherwise the kind of the parent's node decides.
						ExecutableInstance inst = insts.get(curr.getInstanceID());
						EBPInstanceReference nodeRef = inst.getParentEBPReference();
						if (null == nodeRef) {
							if (0 != (1 & instType)) {
								ret++;
							}
						} else {
							// The parent instance is read from the same snapshot, and its template
							// gives the node that started this instance.
							inst = insts.get(nodeRef.getInstanceID());
							Template t = inst.getTemplate();
							ExecutableBusinessProcess ebp = t.getNode(nodeRef.getNodeID()).getExecutableBusinessProcess();
							if (null != ebp) {
								if (ebp instanceof EmbeddedProcess) {
									if (0 != (4 & instType)) {
										ret++;
									}
								} else if (ebp instanceof ReferencedProcess) {
									// Referenced processes split on fork: bit 8 without fork, bit
									// 2 with fork; inside variable parallelism, 0x20 without fork
									// and 0x40 with fork, while embedded ones use 0x10.
									if (0 != (8 & instType) && !((ReferencedProcess) ebp).fork()) {
										ret++;
									} else if (0 != (2 & instType) && ((ReferencedProcess) ebp).fork()) {
										ret++;
									}
								} else if (ebp instanceof VariableParallelismEBP) {
									ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
									if (ebp instanceof EmbeddedProcess) {
										if (0 != (0x10 & instType)) {
											ret++;
										}
									} else if (ebp instanceof ReferencedProcess) {
										if (0 != (0x20 & instType) && !((ReferencedProcess) ebp).fork()) {
											ret++;
										} else if (0 != (0x40 & instType) && ((ReferencedProcess) ebp).fork()) {
											ret++;
										}
									}
								}
							}
						}
					}
				} finally {
					ts.lock.readLock().unlock();
				}

			}
			return ret;
		} finally {
			service.logMethodExit("method exit");
		}
	}

}
