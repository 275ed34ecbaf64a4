/*
 * Pages through an incremental worklist update in the same way IncWorklistHandler pages a
 * worklist. The update is held as a CachingIncWorklistUpdate inside an IteratorWrapper. init
 * serves the first page and registers and schedules the wrapper only when more remains. getNext
 * and getPrevious look it up by id and extend its alive time. Dropping here only drops the update;
 * there is no extra hook.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.CachingIncWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.model.common.collection.AbstractIteratorHandler;
import de.bellero.ilm.model.common.collection.IteratorWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncWorklistUpdateHandler extends
		AbstractIteratorHandler<IteratorWrapper<CachingIncWorklistUpdate>, InitialIncWorklistUpdateData, IncWorklistUpdateData> {

	public IncWorklistUpdateHandler(long aliveTimeExtension, LogService logService) {
		super(InitialIncWorklistUpdateData::new, IncWorklistUpdateData::new,
				aliveTimeExtension, "IlmIncWorklistUpdateHandler", logService);
	}

	public @NotNull @Valid InitialIncWorklistUpdateData init(@NotNull @Valid IncrementalWorklistUpdate incWorklistUpdate,
			@Positive Integer count) {
		UUID incUpdateId = UUIDTools.createRandomUUID();
		CachingIncWorklistUpdate ciwu = null;
		// The wrapper is typed to CachingIncWorklistUpdate, so any other update is wrapped before
		// paging starts.
		if (incWorklistUpdate instanceof CachingIncWorklistUpdate) {
			ciwu = (CachingIncWorklistUpdate) incWorklistUpdate;
		} else {
			ciwu = new CachingIncWorklistUpdate(incWorklistUpdate);
		}
		IteratorWrapper<CachingIncWorklistUpdate> ir = new IteratorWrapper<>(
				incUpdateId, ciwu, aliveTimeExtension, u -> u.drop(), iterators, removerService);

		// A request for Integer.MAX_VALUE items is turned into null, which makes the protected
		// getNext use getAll and mark the session dropped instead of keeping it open.
		if (null != count && Integer.MAX_VALUE == count.intValue()) {
			count = null;
		}

		IncWorklistUpdateData next = getNext(incUpdateId, ir, count, null);

		// A result that is short or missing drops the session: with count 5 and 3 updates
		// returned, 5 > 3 drops.
		boolean drop = next.dropped.booleanValue() || null == next.itemUpdates
				|| null == count || count.intValue() > next.itemUpdates.size();

		// A page that is exactly full is probed with getNext(1). If the probe finds an item,
		// getPrevious(1) restores the position.
		if (!drop) {
			drop = null == ciwu.getNext(1);
			if (!drop) {
				ciwu.getPrevious(1);
			}
		}

		InitialIncWorklistUpdateData ret;
		if (null != next.itemUpdates) {
			ret = initDataCreator.get();
			ret.dropped = drop;
			ret.worklistId = incWorklistUpdate.getWorklistID();
			ret.sourceRevision = Transformation.toIlm(incWorklistUpdate.getSourceRevision());
			ret.targetRevision = incWorklistUpdate.getTargetRevision();
			ret.maxPriority = incWorklistUpdate.getMaxPriority();
			de.bellero.ilm.model.common.Transformation.toIlm(incWorklistUpdate, u -> ret.userAttributes = u);
			ret.itemUpdates = next.itemUpdates;
			if (!drop) {
				ret.incUpdId = next.incUpdId;
				ret.remAliveTime = next.remAliveTime;
				iterators.put(incUpdateId, ir);
				removerService.schedule(ir, next.remAliveTime.longValue(), TimeUnit.MILLISECONDS);
			} else {
				ret.remAliveTime = Long.valueOf(0L);
			}
		} else {
			ret = null;
		}
		// An unregistered wrapper is never removed by drop(id), so the update is dropped here
		// directly.
		if (drop) {
			ciwu.drop();
		}
		return ret;
	}

	public @NotNull @Valid IncWorklistUpdateData getNext(@NotNull UUID incUpdateId, @Positive Integer count,
			@PositiveOrZero Integer start) {
		// Unlike init, Integer.MAX_VALUE is not mapped back to null here, so this path pages
		// normally and keeps the session.
		if (null == count) {
			count = Integer.MAX_VALUE;
		}
		IncWorklistUpdateData ret = getNext(incUpdateId, getIterator(incUpdateId), count, start);
		if (ret.dropped.booleanValue()) {
			drop(incUpdateId);
			if (null == ret.itemUpdates) {
				ret = null;
			}
		}
		return ret;
	}

	protected IncWorklistUpdateData getNext(UUID incUpdateId, IteratorWrapper<CachingIncWorklistUpdate> ir, Integer count,
			Integer start) {
		CachingIncWorklistUpdate incWorklistUpdate = ir.getIterator();

		List<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> updates = null;
		boolean drop = false;
		if (null == count) {
			// Copies getAll into a new ArrayList before it is turned into the result.
			updates = new ArrayList<>(incWorklistUpdate.getAll());
			drop = true;
		} else if (null != start && 0 < start.intValue()) {
			updates = incWorklistUpdate.getNext(count.intValue(), start.intValue());
		} else {
			updates = incWorklistUpdate.getNext(count.intValue());
		}
		// An empty result is treated like no result
		if (null != updates) {
			if (updates.isEmpty()) {
				updates = null;
			}
		}

		IncWorklistUpdateData ret = dataCreator.get();
		ret.remAliveTime = ir.extendRemainingAliveTime();
		ret.itemUpdates = CollectionTools.transformList(updates, Transformation::toIlm);
		if (drop) {
			ret.remAliveTime = Long.valueOf(0L);
		} else {
			ret.incUpdId = incUpdateId;
			ret.remAliveTime = ir.extendRemainingAliveTime();
		}
		ret.dropped = Boolean.valueOf(drop);
		return ret;
	}

	/**
	 * Returns null when the update yields null. Otherwise it always reports the session as not
	 * dropped and extends its alive time.
	 */
	public @NotNull @Valid IncWorklistUpdateData getPrevious(@NotNull UUID incUpdateId, @NotNull @Positive Integer count) {
		IncWorklistUpdateData ret = null;

		IteratorWrapper<CachingIncWorklistUpdate> ir = getIterator(incUpdateId);
		CachingIncWorklistUpdate incWorklistUpdate = ir.getIterator();

		List<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> updates = incWorklistUpdate.getPrevious(count);

		if (null != updates) {
			ret = dataCreator.get();
			ret.incUpdId = incUpdateId;
			ret.remAliveTime = ir.extendRemainingAliveTime();
			ret.dropped = Boolean.FALSE;
			ret.itemUpdates = CollectionTools.transformList(updates, Transformation::toIlm);
		}

		return ret;
	}

	public void drop(@NotNull UUID incUpdateId) {
		// Locks iterators so the drop and the map removal happen together for other code that
		// locks the same map.
		synchronized (iterators) {
			getIterator(incUpdateId).getIterator().drop();
			iterators.remove(incUpdateId);
		}
	}

}
