/*
 * Converts org-model values between the core de.bellero.adept2 org model and this package's
 * transfer types. Entity types are mapped by constant name, so a constant missing on either side
 * makes valueOf throw IllegalArgumentException. Entities are flattened into string values plus a
 * type map using attribute metadata, and policy reports are rebuilt recursively through entries
 * and ranges.
 */
package de.bellero.ilm.model.orgmodel;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public class Transformation
{
	public static de.bellero.adept2.model.orgmodel.EntityType fromIlm(EntityType type)
	{
		return de.bellero.adept2.model.orgmodel.EntityType.valueOf(type.name());
	}

	/**
	 * Looks up each attribute in amd, so every name must be present there. Non-null values are
	 * rendered by type: INTEGER as a long, FLOAT as a double, TIMESTAMP as an ISO instant in UTC;
	 * null attributes and types outside the switch store null. Example: an INTEGER holding 42
	 * becomes "42".
	 */
	public static Entity toIlm(de.bellero.adept2.model.orgmodel.Entity entity, AttributeMetaData amd)
	{
		Entity ret = new Entity();
		ret.type = toIlm(entity.getType());
		int count = entity.getAttributeCount();
		ret.attributes = new HashMap<>(count);
		ret.attributeTypes = new HashMap<>(count);
		for (String attrName : entity.getAttributeNames()) {
			de.bellero.adept2.model.orgmodel.DataType dataType = amd.get(attrName).getDataType();
			ret.attributeTypes.put(attrName, dataType);
			String value = null;
			if (!entity.isNull(attrName)) {
				switch (dataType) {
					case INTEGER:
						value = Long.toString(entity.getInteger(attrName));
						break;
					case FLOAT:
						value = Double.toString(entity.getFloat(attrName));
						break;
					case STRING:
						value = entity.getString(attrName);
						break;
					case TIMESTAMP:
						Instant i = entity.getDate(attrName).toInstant();
						value = DateTimeFormatter.ISO_INSTANT.format(i);
						break;
				}
			}
			ret.attributes.put(attrName, value);
		}
		return ret;
	}

	public static EntityType toIlm(de.bellero.adept2.model.orgmodel.EntityType type)
	{
		return EntityType.valueOf(type.name());
	}

	public static OrgPolicyReport toIlm(de.bellero.adept2.model.orgmodel.OrgPolicyReport opr)
	{
		OrgPolicyReport ret = new OrgPolicyReport();
		ret.overallResult = toIlm(opr.getOverallResult());
		// Entries arrive as an array, are turned into a list and each goes through toIlm(Entry).
		ret.entries = CollectionTools.transformList(ArrayTools.toList(opr.getEntries()), Transformation::toIlm);
		return ret;
	}

	public static OrgPolicyReport.Entry toIlm(de.bellero.adept2.model.orgmodel.OrgPolicyReport.Entry e)
	{
		OrgPolicyReport.Entry ret = new OrgPolicyReport.Entry();
		ret.resultType = toIlm(e.getResultType());
		ret.desc = e.getDescription();
		ret.ranges = CollectionTools.transformList(ArrayTools.toList(e.getRanges()), Transformation::toIlm);
		return ret;
	}

	/**
	 * Maps constant by constant; any core constant not listed yields null.
	 */
	public static OrgPolicyReport.ResultType toIlm(de.bellero.adept2.model.orgmodel.OrgPolicyReport.ResultType rt)
	{
		OrgPolicyReport.ResultType ret;
		switch (rt) {
			case OK:
				ret = OrgPolicyReport.ResultType.OK;
				break;
			case INFO:
				ret = OrgPolicyReport.ResultType.INFO;
				break;
			case WARNING:
				ret = OrgPolicyReport.ResultType.WARNING;
				break;
			case ERROR:
				ret = OrgPolicyReport.ResultType.ERROR;
				break;
			default:
				ret = null;
				break;
		}
		return ret;
	}

	public static OrgPolicyReport.Range toIlm(de.bellero.adept2.model.orgmodel.OrgPolicyReport.Range r)
	{
		OrgPolicyReport.Range ret = new OrgPolicyReport.Range();
		ret.beginColumn = r.getBeginColumn();
		ret.endColumn = r.getEndColumn();
		return ret;
	}
}
