package de.bellero.adept2.util.objectpool.generic;

/**
 * The settings of a {@link GenericObjectPool}. Times are in milliseconds; -1 switches the
 * corresponding check off.
 */
public class PoolConfiguration implements Cloneable {

	/**
	 * Values are not checked here, and nothing relates maxObjectCount to maxAvailableObjectCount.
	 * The fields declared final have no setter and keep their defaults in every configuration.
	 */
	private int maxObjectCount = 8;
	private int maxAvailableObjectCount = 8;
	/**
	 * -1 keeps idle objects forever; like the other periods and timeouts it is in milliseconds.
	 */
	private long availableObjectExpirationPeriod = -1;
	private final long availableObjectExpirationCheckPeriod = 60000;
	private final long abandonedObjectTimeout = -1;
	private final long maxLeasePeriod = -1;
	private final long leaseCheckPeriod = 60000;
	private final boolean onlyReclaimWhenAbandonedAndExpired = false;
	/**
	 * With this default the pool picks by whether it wraps its objects, so a user's wrapper can be
	 * invalidated before the object is reused.
	 */
	private final ReclaimAction reclaimAction = ReclaimAction.RECLAIM_OR_DESTROY_OBJECT;
	private final boolean validateOnCheckIn = false;
	private boolean validateOnCheckOut = false;
	private final long validationInterval = 0;
	private final boolean keepCallerTrace = false;

	/**
	 * @return the maximum number of objects checked out at the same time (default 8)
	 */
	public int getMaxObjectCount() {
		return maxObjectCount;
	}

	/**
	 * @param maxObjectCount the maximum number of objects checked out at the same time
	 */
	public void setMaxObjectCount(int maxObjectCount) {
		this.maxObjectCount = maxObjectCount;
	}

	/**
	 * @return the maximum number of idle objects kept (default 8); more are destroyed on check-in
	 */
	public int getMaxAvailableObjectCount() {
		return maxAvailableObjectCount;
	}

	/**
	 * @param maxAvailableObjectCount the maximum number of idle objects kept
	 */
	public void setMaxAvailableObjectCount(int maxAvailableObjectCount) {
		this.maxAvailableObjectCount = maxAvailableObjectCount;
	}

	/**
	 * @return how long an object may stay idle before it is destroyed (default -1: forever)
	 */
	public long getAvailableObjectExpirationPeriod() {
		return availableObjectExpirationPeriod;
	}

	/**
	 * @param availableObjectExpirationPeriod how long an object may stay idle before it is destroyed
	 */
	public void setAvailableObjectExpirationPeriod(long availableObjectExpirationPeriod) {
		this.availableObjectExpirationPeriod = availableObjectExpirationPeriod;
	}

	/**
	 * @return how often idle objects are checked for expiration (default 60 s)
	 */
	public long getAvailableObjectExpirationCheckPeriod() {
		return availableObjectExpirationCheckPeriod;
	}

	/**
	 * @return after how long without activity a checked out object counts as abandoned (default -1:
	 *         never)
	 */
	public long getAbandonedObjectTimeout() {
		return abandonedObjectTimeout;
	}

	/**
	 * @return how long an object may be checked out (default -1: without limit)
	 */
	public long getMaxLeasePeriod() {
		return maxLeasePeriod;
	}

	/**
	 * @return how often checked out objects are checked for expired leases and abandonment (default
	 *         60 s)
	 */
	public long getLeaseCheckPeriod() {
		return leaseCheckPeriod;
	}

	/**
	 * @return whether an object is reclaimed only if it is both abandoned and its lease expired
	 *         (default false: either suffices)
	 */
	public boolean getOnlyReclaimWhenAbandonedAndExpired() {
		return onlyReclaimWhenAbandonedAndExpired;
	}

	/**
	 * @return what is done with reclaimed objects (default
	 *         {@link ReclaimAction#RECLAIM_OR_DESTROY_OBJECT})
	 */
	public ReclaimAction getReclaimAction() {
		return reclaimAction;
	}

	/**
	 * @return whether objects are validated when checked in (default false)
	 */
	public boolean getValidateOnCheckIn() {
		return validateOnCheckIn;
	}

	/**
	 * @return whether objects are validated when checked out (default false)
	 */
	public boolean getValidateOnCheckOut() {
		return validateOnCheckOut;
	}

	/**
	 * @param validateOnCheckOut whether objects are validated when checked out
	 */
	public void setValidateOnCheckOut(boolean validateOnCheckOut) {
		this.validateOnCheckOut = validateOnCheckOut;
	}

	/**
	 * @return the least time between two validations of an object (default 0)
	 */
	public long getValidationInterval() {
		return validationInterval;
	}

	/**
	 * @return whether the stack of the caller is recorded on check-out (default false)
	 */
	public boolean getKeepCallerTrace() {
		return keepCallerTrace;
	}

	@Override
	public PoolConfiguration clone() {
		try {
			return (PoolConfiguration) super.clone();
		}
		catch (CloneNotSupportedException cnse) {
			// Cannot happen, as this class implements Cloneable.
			throw new AssertionError(cnse);
		}
	}
}
