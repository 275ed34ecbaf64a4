package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The information held by a licence.
 */
public interface LicenceInformation extends Serializable {

	/**
	 * @return the ID of the licence
	 */
	int getLicenceID();

	/**
	 * @return the ID of the customer
	 */
	String getCustomerID();

	/**
	 * @return the ID of the distributor
	 */
	String getDistributorID();

	/**
	 * @return the type of the licence
	 */
	String getLicenceType();

	/**
	 * @return the licensee
	 */
	String getLicensee();

	/**
	 * @return the mail addresses of the licensee
	 */
	List<String> getMailAddresses();

	/**
	 * @return the version (release) the licence is valid for
	 */
	String getVersion();

	/**
	 * @return the name of the release the licence is valid for
	 */
	String getRelaseName();

	/**
	 * @return the edition
	 */
	String getEdition();

	/**
	 * @return whether the licence requires an activation
	 */
	Activation getActivation();

	/**
	 * @return the interval of the activation in days, 0 if no activation is required
	 */
	Integer getActivationInterval();

	/**
	 * @return the start of the validity, <code>null</code> if not limited
	 */
	Date getTimeLimitStart();

	/**
	 * @return the end of the validity, <code>null</code> if not limited
	 */
	Date getTimeLimitEnd();

	/**
	 * @return the last day of the validity, <code>null</code> if not limited
	 */
	LocalDate getTimeLimit();

	/**
	 * @return the limit of transactions, 0 if not limited
	 */
	int getTransactionLimit();

	/**
	 * @return the limit of known users, 0 if not limited
	 */
	int getKnownUserLimit();

	/**
	 * @return the limit of using users, 0 if not limited
	 */
	int getUsingUserLimit();

	/**
	 * @return the IPv4 address (4 bytes) the licence is limited to, <code>null</code> if not
	 *         limited
	 */
	byte[] getIpAddressLimit();

	/**
	 * @return the length of the mask of {@link #getIpAddressLimit()} in bits
	 */
	byte getIPAddressMask();

	/**
	 * @return the process types the licence is limited to, <code>null</code> if not limited
	 */
	String[] getProcessTypeLimit();

	/**
	 * @return the additional features
	 */
	String[] getAdditionalFeatures();

	/**
	 * @return the additions (name to value)
	 */
	Map<String, String> getAdditions();

	/**
	 * @return the licensed products (product to whether it is permitted)
	 */
	Map<String, Boolean> getProducts();

	/**
	 * @return whether the web client is enabled
	 */
	boolean isWebClientEnabled();

	/**
	 * @return whether the escalation is enabled
	 */
	boolean isEscalationEnabled();

	/**
	 * @return whether process flexibility is enabled
	 */
	boolean isProcessFlexibilityEnabled();

	/**
	 * @return the process types for which process flexibility is enabled
	 */
	String[] getProcessFlexibiltyEnabledTemplates();

	/**
	 * @return whether runtime flexibility is enabled
	 */
	boolean isRuntimeFlexibilityEnabled();

	/**
	 * @return the process types for which runtime flexibility is enabled
	 */
	String[] getRuntimeFlexibiltyEnabledTemplates();

	/**
	 * Whether a licence requires an activation.
	 */
	public static enum Activation {
		/** an activation is required */
		REQUIRED,

		/** no activation is required */
		NOT_REQUIRED
	}
}
