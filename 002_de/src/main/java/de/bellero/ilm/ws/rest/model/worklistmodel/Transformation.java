/*
 * Converts between the REST worklist classes in this package and the core model classes of the
 * same simple names, which is why the core types are written fully qualified. Fields are copied
 * one by one, and most single-object converters return null for null input. User attributes pass
 * through the util toIlm helper with a setter callback. The two initial-worklist converters first
 * fill the shared fields through fillIncWorklistData, then add their subtype fields.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class Transformation {

	/**
	 * Update intervals turn from a list of records into a core map, with each record becoming a
	 * key/value pair through the protected fromRest below. For example, [{priority 1, interval
	 * 500}] becomes {1=500}.
	 */
	public static de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration fromRest(WorklistUpdateConfiguration wuc) {
		de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration ret = null;
		if (null != wuc) {
			de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration w = new de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration();
			w.updateModeThreshold = wuc.updateModeThreshold;
			w.updateIntervals = CollectionTools.transformCollToMap(wuc.updateIntervals, Transformation::fromRest);
			w.notifyOnly = wuc.notifyOnly;
			w.worklistFilter = wuc.worklistFilter;
			// The helper hands the converted map to the lambda, which stores it in w. A separate
			// local w is needed because a lambda may only capture effectively final variables, and
			// ret is reassigned.
			de.bellero.ilm.util.Transformation.toIlm(wuc.userAttributes, u -> w.userAttributes = u);
			ret = w;
		}
		return ret;
	}

	/**
	 * Turns one REST interval into a (priority, interval) pair that supplies the map key and
	 * value; a null record stays null.
	 */
	protected static Pair<Integer, Long> fromRest(WorklistUpdateConfiguration.UpdateInterval updInt) {
		Pair<Integer, Long> ret = null;
		if (null != updInt) {
			ret = new Pair<>(updInt.priority, updInt.interval);
		}
		return ret;
	}

	/**
	 * Builds item id → (agent → weight). Each Assessment supplies its itemId as key and a nested
	 * map from its weights, where every QaAssessment is its own agent key with its weight as
	 * value. For example, item X with agent A weighted 3 gives {X={A=3}}.
	 */
	public static Map<UUID, Map<QualifiedAgent, Integer>> fromRest(List<Assessment> assessment) {
		Function<QaAssessment, Pair<QualifiedAgent, Integer>> qAssTrans = q -> new Pair<>(q, q.weight);
		return CollectionTools.transformCollToMap(assessment, a -> new Pair<>(a.itemId, CollectionTools.transformCollToMap(a.weights, qAssTrans)));
	}

	/**
	 * Reverse of the first fromRest. Each entry of the core interval map becomes one
	 * UpdateInterval through udtIntToRest, so {1=500} becomes [{priority 1, interval 500}].
	 */
	public static WorklistUpdateConfiguration toRest(de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration wuc) {
		WorklistUpdateConfiguration ret = null;
		if (null != wuc) {
			WorklistUpdateConfiguration w = new WorklistUpdateConfiguration();
			w.updateModeThreshold = wuc.updateModeThreshold;
			w.updateIntervals = CollectionTools.transformMapToList(wuc.updateIntervals, Transformation::udtIntToRest);
			w.notifyOnly = wuc.notifyOnly;
			w.worklistFilter = wuc.worklistFilter;
			de.bellero.ilm.util.Transformation.toIlm(wuc.userAttributes, u -> w.userAttributes = u);
			ret = w;
		}
		return ret;
	}

	protected static WorklistUpdateConfiguration.UpdateInterval udtIntToRest(Map.Entry<Integer, Long> updInt) {
		WorklistUpdateConfiguration.UpdateInterval ret = null;
		if (null != updInt) {
			ret = new WorklistUpdateConfiguration.UpdateInterval();
			ret.priority = updInt.getKey();
			ret.interval = updInt.getValue();
		}
		return ret;
	}

	/**
	 * After the shared fields are filled, the nested update configuration goes through toRest, so
	 * a null configuration stays null in the result.
	 */
	public static InitialIncClientWorklistData toRest(de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData icwd) {
		InitialIncClientWorklistData ret = null;
		if (null != icwd) {
			InitialIncClientWorklistData i = fillIncWorklistData(icwd, new InitialIncClientWorklistData());
			i.clientWorklistId = icwd.clientWorklistId;
			i.wuConf = toRest(icwd.wuConf);
			i.setItemsFlatAbstract(icwd.getItemsFlatAbstract());
			ret = i;
		}
		return ret;
	}

	/**
	 * Accepts any core initial worklist with administrative items and produces the admin REST
	 * type, copying only the shared fields and the flat item list.
	 */
	public static InitialIncAdminWorklistData toRest(de.bellero.ilm.model.worklistmodel.InitialIncWorklistData<AdministrativeWorklistItem> iawd) {
		InitialIncAdminWorklistData ret = null;
		if (null != iawd) {
			InitialIncAdminWorklistData i = fillIncWorklistData(iawd, new InitialIncAdminWorklistData());
			i.setItemsFlatAbstract(iawd.getItemsFlatAbstract());
			ret = i;
		}
		return ret;
	}

	protected static <T extends de.bellero.ilm.model.worklistmodel.InitialIncWorklistData<?>, I extends InitialIncWorklistData<?>> I fillIncWorklistData(T wd, I ret) {
		ret.incWlId = wd.incWlId;
		ret.remAliveTime = wd.remAliveTime;
		ret.dropped = wd.dropped;
		ret.worklistId = wd.worklistId;
		ret.agent = wd.agent;
		ret.revision = wd.revision;
		de.bellero.ilm.util.Transformation.toIlm(wd.userAttributes, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * The agent identity fields come from the entry key and the worklist id from the entry value.
	 */
	public static WorklistsContaining toRest(Map.Entry<? extends QualifiedAgent, UUID> entry) {
		WorklistsContaining ret = new WorklistsContaining();
		ret.agentId = entry.getKey().agentId;
		ret.agentName = entry.getKey().agentName;
		ret.orgPosId = entry.getKey().orgPosId;
		ret.orgPosName = entry.getKey().orgPosName;
		ret.userSessionId = entry.getKey().userSessionId;
		ret.worklistId = entry.getValue();
		return ret;
	}
}
