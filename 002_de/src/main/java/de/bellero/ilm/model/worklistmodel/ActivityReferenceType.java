/*
 * Lists the kinds of activity reference, each paired with a fixed type string; fromString maps
 * such a string back to its constant.
 */
package de.bellero.ilm.model.worklistmodel;

public enum ActivityReferenceType {
	ACTIVITY("de.bellero.ADEPT2ActivityReference"),
	LWP("de.bellero.LWPActivityReference"),
	TLP("de.bellero.TLPInstanceReference"),
	GROUP("de.bellero.ActivityGroupReference");
	
	private final String	type;
	
	
	ActivityReferenceType(String type) {
		this.type = type;
	}
	
	
	public String getType() {
		return this.type;
	}
	
	
	/**
	 * Searches values() in order. It returns null, without throwing, for an unknown or null
	 * string; for example, "de.bellero.ActivityGroupReference" gives GROUP.
	 */
	public static ActivityReferenceType fromString(String activityRefType) {
		ActivityReferenceType ret = null;
		for (ActivityReferenceType t : ActivityReferenceType.values()) {
			if (t.type.equals(activityRefType)) {
				ret = t;
				break;
			}
		}
		
		return ret;
	}
}
