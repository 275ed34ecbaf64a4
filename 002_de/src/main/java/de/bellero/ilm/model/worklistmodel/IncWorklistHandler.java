/*
 * Serves an incremental worklist to clients page by page under a freshly generated id, converting
 * each item with the supplied transformation. init reads the first page and decides whether
 * anything is left. Only when more remains does it register the IteratorWrapper in the shared
 * iterators map and schedule it on removerService for the remaining alive time. Later getNext and
 * getPrevious calls look the wrapper up by that id, page the worklist and extend its alive time.
 * drop(id), the callback handed to the wrapper, and a short or empty first page each drop the
 * worklist, and the first two also run the optional dropLogic.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.model.common.collection.AbstractIteratorHandler;
import de.bellero.ilm.model.common.collection.IteratorWrapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncWorklistHandler<WJ extends de.bellero.adept2.model.worklistmodel.WorklistItem, WI extends WorklistItem, I extends InitialIncWorklistData<WI>, N extends IncWorklistData<WI>>
		extends AbstractIteratorHandler<IteratorWrapper<IncrementalWorklist<? extends WJ>>, I, N> {

	protected final Function<WJ, WI>	transformation;
	/**
	 * Not final and null until addDropLogic is called; null means dropping runs no extra action.
	 */
	protected BiConsumer<UUID, IncrementalWorklist<? extends WJ>>	dropLogic;

	public IncWorklistHandler(Function<WJ, WI> transformation, Supplier<I> initDataCreator, Supplier<N> dataCreator,
                              long aliveTimeExtension, LogService logService) {
		super(initDataCreator, dataCreator, aliveTimeExtension, "IlmIncWorklistHandler", logService);
		this.transformation = transformation;
		this.dropLogic = null;
	}

	/**
	 * Replaces any earlier logic, so only one hook is ever kept.
	 */
	public void addDropLogic(BiConsumer<UUID, IncrementalWorklist<? extends WJ>> dl) {
		dropLogic = dl;
	}

	/**
	 * A null count takes the fetch-all branch of the protected getNext, so every item comes back
	 * in one page and the session is dropped at once.
	 */
	public @NotNull @Valid I init(IncrementalWorklist<@Valid ? extends WJ> incWorklist, @Positive Integer count) {
		UUID incWorklistId = UUIDTools.createRandomUUID();

		// The callback reads dropLogic when it runs, not when it is created, so a hook added later
		// still fires for this wrapper.
		IteratorWrapper<IncrementalWorklist<? extends WJ>> ir = new IteratorWrapper<>(incWorklistId, incWorklist,
				aliveTimeExtension, (w) -> {
					w.drop();
					if (null != dropLogic) {
						dropLogic.accept(incWorklistId, w);
					}
				}, iterators, removerService);

		IncWorklistData<WI> next = getNext(incWorklistId, ir, count, null);

		// Anything short of a full page means the end was reached: with count 10, a page of 7
		// drops. An empty page arrives here as null and also drops.
		boolean drop = next.dropped
				|| null == next.getItemsFlatAbstract()
				|| null == count || count > next.getItemsFlatAbstract().size();

		// A page that is exactly full may still be the last one. Probe one more item: with count
		// 10 and exactly 10 items, getNext(1) returns null and the session drops. Otherwise
		// getPrevious(1) steps back so the next page starts at the right item.
		if (!drop) {
			drop = null == incWorklist.getNext(1);
			if (!drop) {
				incWorklist.getPrevious(1);
			}
		}

		I ret;
		// When the first page has no items, the method returns null, yet the worklist is still
		// dropped below.
		if (null != next.getItemsFlatAbstract()) {
			ret = initDataCreator.get();
			ret.dropped = Boolean.valueOf(drop);
			ret.worklistId = incWorklist.getID();
			ret.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(incWorklist.getAgent());
			ret.revision = Transformation.toIlm(incWorklist.getRevision());
			de.bellero.ilm.model.common.Transformation.toIlm(incWorklist, u -> ret.userAttributes = u);
			ret.setItemsFlatAbstract(next.getItemsFlatAbstract());
			// Only a live session gets an id, a registry entry and a removal timer. A dropped one
			// reports a remaining alive time of 0.
			if (!drop) {
				ret.incWlId = next.incWlId;
				ret.remAliveTime = next.remAliveTime;
				iterators.put(incWorklistId, ir);
				removerService.schedule(ir, next.remAliveTime.longValue(), TimeUnit.MILLISECONDS);
			} else {
				ret.remAliveTime = Long.valueOf(0L);
			}
		} else {
			ret = null;
		}
		// Drops the worklist directly rather than through drop(id), because a dropped wrapper was
		// never put into iterators.
		if (drop) {
			incWorklist.drop();
		}
		return ret;
	}

	/**
	 * A null count becomes Integer.MAX_VALUE, so the request takes the normal paging branch rather
	 * than the fetch-all branch that drops the session.
	 */
	public @NotNull @Valid N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start) {
		if (null == count) {
			count = Integer.MAX_VALUE;
		}
		N ret = getNext(incWorklistId, getIterator(incWorklistId), count, start);
		if (ret.dropped.booleanValue()) {
			drop(incWorklistId);
			if (null == ret.getItemsFlatAbstract()) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Chooses among three reads. A null count fetches everything and marks the result dropped. A
	 * start above 0 reads count items from that position. Otherwise it reads count items from the
	 * current position.
	 */
	@SuppressWarnings("unchecked")
	protected N getNext(UUID incWorklistId, IteratorWrapper<IncrementalWorklist<? extends WJ>> ir, Integer count,
						Integer start) {
		IncrementalWorklist<? extends WJ> iw = ir.getIterator();

		boolean drop = false;
		List<? extends WJ> itemsFlat = null;
		if (null == count) {
			itemsFlat = iw.getNext(Integer.MAX_VALUE);
			drop = true;
		} else if (null != start && 0 < start.intValue()) {
			itemsFlat = iw.getNext(count.intValue(), start.intValue());
		} else {
			itemsFlat = iw.getNext(count.intValue());
		}
		if (null != itemsFlat) {
			// An empty result is treated like no result
			if (itemsFlat.isEmpty()) {
				itemsFlat = null;
			}
		}

		N ret = dataCreator.get();
		ret.setItemsFlatAbstract(CollectionTools.transformList(itemsFlat, transformation));

		if (drop) {
			ret.remAliveTime = Long.valueOf(0L);
		} else {
			ret.incWlId = incWorklistId;
			// Each page served pushes the wrapper's expiry further out. The new remaining time is
			// returned so the client knows how long the id stays valid.
			ret.remAliveTime = ir.extendRemainingAliveTime();
		}
		ret.dropped = Boolean.valueOf(drop);
		return ret;
	}

	/**
	 * Returns null when the worklist yields null. Unlike getNext, an empty list is passed on as
	 * is, and the result is never marked dropped.
	 */
	public @NotNull @Valid N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count) {
		N ret = null;

		IteratorWrapper<IncrementalWorklist<? extends WJ>> ir = getIterator(incWorklistId);
		IncrementalWorklist<? extends WJ> iw = ir.getIterator();

		List<? extends WJ> itemsFlat = iw.getPrevious(count.intValue());
		if (null != itemsFlat) {
			ret = dataCreator.get();
			ret.incWlId = incWorklistId;
			ret.setItemsFlatAbstract(CollectionTools.transformList(itemsFlat, transformation));
			ret.remAliveTime = ir.extendRemainingAliveTime();
			ret.dropped = Boolean.FALSE;
		}
		return ret;
	}

	public void drop(@NotNull UUID incWorklistId) {
		// Holding the iterators lock makes lookup, drop, hook and removal one step for any other
		// code that locks the same map.
		synchronized (iterators) {
			IteratorWrapper<IncrementalWorklist<? extends WJ>> ir = getIterator(incWorklistId);
			IncrementalWorklist<? extends WJ> iterator = ir.getIterator();
			iterator.drop();
			if (null != dropLogic) {
				dropLogic.accept(incWorklistId, iterator);
			}
			iterators.remove(incWorklistId);
		}
	}
}
