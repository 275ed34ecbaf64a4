package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.types.Pair;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Default implementation of {@link LicenceInformation}: holds the data read from a licence. It
 * can be created from the older licence form (activation flag, validity range, feature flags,
 * products) or from the newer one (edition, activation interval, last day of validity,
 * additional features).
 */
public class DefaultLicenceInformation implements LicenceInformation {

	private static final long serialVersionUID = 1L;

	private final int licenceID;
	private final String customerID;
	private final String distributorID;
	private final String licenceType;
	private final String licensee;
	private final List<String> mailAddresses;
	private final String release;
	private final String edition;
	private final Activation activation;
	/**
	 * This is in days. It is 0 when no activation is required, and always for the older form.
	 */
	private final int activationInterval;
	/**
	 * This is set only by the older form. It is null otherwise, or when not limited.
	 */
	private final Date timeLimitStart;
	private final Date timeLimitEnd;
	/**
	 * This is the last day of validity, filled by both forms.
	 */
	private final LocalDate timeLimit;
	/**
	 * This and the two user limits use 0 for not limited.
	 */
	private final int transactionLimit;
	private final int knownUserLimit;
	private final int usingUserLimit;
	/**
	 * These are four address bytes, most significant first. null means not limited.
	 */
	private final byte[] ipAddressLimit;
	/**
	 * This is the mask length in bits. It is 0 when not given in the newer form.
	 */
	private final byte ipAddressMask;
	private final String[] processTypeLimit;
	/**
	 * This is set only by the newer form.
	 */
	private final String[] additionalFeatures;
	private final Map<String, String> additions;
	/**
	 * The products and the flags below are set only by the older form. The newer one leaves them
	 * null or false.
	 */
	private final Map<String, Boolean> products;
	private final boolean webClientEnabled;
	private final boolean escalationEnabled;
	private final boolean processFlexibilityEnabled;
	private final String[] processFlexibilityTemplates;
	private final boolean runtimeFlexibilityEnabled;
	private final String[] runtimeFlexibilityTemplates;

	/**
	 * Creates the information of a licence of the older form.
	 *
	 * @param licId the ID of the licence
	 * @param custId the ID of the customer
	 * @param distrId the ID of the distributor
	 * @param licType the type of the licence
	 * @param licensee the licensee
	 * @param mailAddress the mail addresses of the licensee
	 * @param release the release the licence is valid for
	 * @param activation whether an activation is required
	 * @param validFrom the start of the validity, <code>null</code> if not limited
	 * @param validUntil the end of the validity, <code>null</code> if not limited
	 * @param transactionLimit the limit of transactions, 0 if not limited
	 * @param knownUserLimit the limit of known users, 0 if not limited
	 * @param activeUserLimit the limit of using users, 0 if not limited
	 * @param ipAddress the IPv4 address the licence is limited to, 0 if not limited
	 * @param ipSubnetMask the length of the mask of the address in bits
	 * @param enabledProcessTypes the process types the licence is limited to, <code>null</code>
	 *            if not limited
	 * @param useWebClient whether the web client is enabled
	 * @param useProcessEscalation whether the escalation is enabled
	 * @param permittedComponentTypes the licensed products
	 * @param isProcFlexEnabled whether process flexibility is enabled
	 * @param procFlexTypes the process types for which process flexibility is enabled
	 * @param isRtFlexEnabled whether runtime flexibility is enabled
	 * @param rtFlexTypes the process types for which runtime flexibility is enabled
	 * @param customAttributes the additions
	 */
	@Deprecated
	protected DefaultLicenceInformation(int licId, String custId, String distrId, String licType, String licensee, String[] mailAddress,
			String release, Activation activation, Date validFrom, Date validUntil, int transactionLimit, int knownUserLimit,
			int activeUserLimit, int ipAddress, byte ipSubnetMask, String[] enabledProcessTypes, boolean useWebClient,
			boolean useProcessEscalation, Map<String, Boolean> permittedComponentTypes, boolean isProcFlexEnabled, String[] procFlexTypes,
			boolean isRtFlexEnabled, String[] rtFlexTypes, Map<String, String> customAttributes) {
		this.licenceID = licId;
		this.customerID = custId;
		this.distributorID = distrId;
		this.licenceType = licType;
		this.licensee = licensee;
		this.mailAddresses = toList(mailAddress);
		this.release = release;
		this.edition = null;
		this.activation = activation;
		this.activationInterval = 0;
		this.timeLimitStart = copy(validFrom);
		this.timeLimitEnd = copy(validUntil);
		// The day is taken in the system default zone, so it depends on where this runs. For
		// example, a validUntil of 23:30 UTC falls on the next day at UTC+2.
		this.timeLimit = (null == validUntil) ? null : validUntil.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		this.transactionLimit = transactionLimit;
		this.knownUserLimit = knownUserLimit;
		this.usingUserLimit = activeUserLimit;
		// An address of 0 means not limited and is stored as null.
		this.ipAddressLimit = (0 == ipAddress) ? null : toBytes(ipAddress);
		this.ipAddressMask = ipSubnetMask;
		this.processTypeLimit = copy(enabledProcessTypes);
		this.additionalFeatures = null;
		// The maps are copied into read-only maps, so the getters can hand them out directly.
		this.additions = (null == customAttributes) ? null : Collections.unmodifiableMap(new HashMap<>(customAttributes));
		this.products = (null == permittedComponentTypes) ? null : Collections.unmodifiableMap(new HashMap<>(permittedComponentTypes));
		this.webClientEnabled = useWebClient;
		this.escalationEnabled = useProcessEscalation;
		this.processFlexibilityEnabled = isProcFlexEnabled;
		this.processFlexibilityTemplates = copy(procFlexTypes);
		this.runtimeFlexibilityEnabled = isRtFlexEnabled;
		this.runtimeFlexibilityTemplates = copy(rtFlexTypes);
	}

	/**
	 * Creates the information of a licence of the newer form.
	 *
	 * @param licId the ID of the licence
	 * @param custId the ID of the customer
	 * @param distrId the ID of the distributor
	 * @param licType the type of the licence
	 * @param licensee the licensee
	 * @param mailAddress the mail addresses of the licensee
	 * @param release the release the licence is valid for
	 * @param edition the edition
	 * @param actInterval the interval of the activation in days, 0 if no activation is required
	 * @param validUntil the last day of the validity, <code>null</code> if not limited
	 * @param transactionLimit the limit of transactions, <code>null</code> if not limited
	 * @param knownUserLimit the limit of known users, <code>null</code> if not limited
	 * @param usingUserLimit the limit of using users, <code>null</code> if not limited
	 * @param ipAddressLimit the IPv4 address and the length of its mask the licence is limited
	 *            to, <code>null</code> if not limited
	 * @param procTypeLimit the process types the licence is limited to, <code>null</code> if not
	 *            limited
	 * @param addFeatures the additional features
	 * @param additions the additions
	 */
	protected DefaultLicenceInformation(int licId, String custId, String distrId, String licType, String licensee, String[] mailAddress,
			String release, String edition, int actInterval, LocalDate validUntil, Integer transactionLimit, Integer knownUserLimit,
			Integer usingUserLimit, Pair<Integer, Byte> ipAddressLimit, String[] procTypeLimit, String[] addFeatures,
			Map<String, String> additions) {
		this.licenceID = licId;
		this.customerID = custId;
		this.distributorID = distrId;
		this.licenceType = licType;
		this.licensee = licensee;
		this.mailAddresses = toList(mailAddress);
		this.release = release;
		this.edition = edition;
		// Any positive interval requires activation. An interval of 0 or a negative one does not.
		this.activation = (0 < actInterval) ? Activation.REQUIRED : Activation.NOT_REQUIRED;
		this.activationInterval = actInterval;
		this.timeLimitStart = null;
		// The last day becomes midnight at its start in the system default zone. So timeLimitEnd
		// marks the beginning of that day, not its end.
		this.timeLimitEnd = (null == validUntil) ? null : Date.from(validUntil.atStartOfDay(ZoneId.systemDefault()).toInstant());
		this.timeLimit = validUntil;
		// null means not limited and is stored as 0, the value the older form uses for that.
		this.transactionLimit = (null == transactionLimit) ? 0 : transactionLimit;
		this.knownUserLimit = (null == knownUserLimit) ? 0 : knownUserLimit;
		this.usingUserLimit = (null == usingUserLimit) ? 0 : usingUserLimit;
		// The address and the mask may each be missing. A missing address gives null, and a
		// missing mask gives 0.
		this.ipAddressLimit = (null == ipAddressLimit || null == ipAddressLimit.getFirst()) ? null : toBytes(ipAddressLimit.getFirst());
		this.ipAddressMask = (null == ipAddressLimit || null == ipAddressLimit.getSecond()) ? 0 : ipAddressLimit.getSecond();
		this.processTypeLimit = copy(procTypeLimit);
		this.additionalFeatures = copy(addFeatures);
		this.additions = (null == additions) ? null : Collections.unmodifiableMap(new HashMap<>(additions));
		this.products = null;
		this.webClientEnabled = false;
		this.escalationEnabled = false;
		this.processFlexibilityEnabled = false;
		this.processFlexibilityTemplates = null;
		this.runtimeFlexibilityEnabled = false;
		this.runtimeFlexibilityTemplates = null;
	}

	private static List<String> toList(String[] array) {
		// The array is cloned first, because Arrays.asList writes through to the array it wraps.
		return (null == array) ? null : Collections.unmodifiableList(Arrays.asList(array.clone()));
	}

	private static String[] copy(String[] array) {
		return (null == array) ? null : array.clone();
	}

	private static Date copy(Date date) {
		return (null == date) ? null : new Date(date.getTime());
	}

	private static byte[] toBytes(int address) {
		// The most significant byte comes first. The unsigned shifts and casts keep 8 bits each;
		// for example, 0x0A000001 gives {10, 0, 0, 1}.
		return new byte[] { (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address };
	}

	@Override
	public int getLicenceID() {
		return licenceID;
	}

	@Override
	public String getCustomerID() {
		return customerID;
	}

	@Override
	public String getDistributorID() {
		return distributorID;
	}

	@Override
	public String getLicenceType() {
		return licenceType;
	}

	@Override
	public String getLicensee() {
		return licensee;
	}

	@Override
	public List<String> getMailAddresses() {
		// The list is already read-only, so it is returned without copying.
		return mailAddresses;
	}

	@Override
	public String getVersion() {
		return release;
	}

	@Override
	public String getRelaseName() {
		// This returns the same field as getVersion.
		return release;
	}

	@Override
	public String getEdition() {
		return edition;
	}

	@Override
	public Activation getActivation() {
		return activation;
	}

	@Override
	public Integer getActivationInterval() {
		// The value is boxed from an int, so it is never null. It is 0 where no interval applies.
		return activationInterval;
	}

	@Override
	public Date getTimeLimitStart() {
		// Date is mutable, so a copy is handed out.
		return copy(timeLimitStart);
	}

	@Override
	public Date getTimeLimitEnd() {
		return copy(timeLimitEnd);
	}

	@Override
	public LocalDate getTimeLimit() {
		return timeLimit;
	}

	@Override
	public int getTransactionLimit() {
		return transactionLimit;
	}

	@Override
	public int getKnownUserLimit() {
		return knownUserLimit;
	}

	@Override
	public int getUsingUserLimit() {
		return usingUserLimit;
	}

	@Override
	public byte[] getIpAddressLimit() {
		return (null == ipAddressLimit) ? null : ipAddressLimit.clone();
	}

	@Override
	public byte getIPAddressMask() {
		return ipAddressMask;
	}

	@Override
	public String[] getProcessTypeLimit() {
		return copy(processTypeLimit);
	}

	@Override
	public String[] getAdditionalFeatures() {
		return copy(additionalFeatures);
	}

	@Override
	public Map<String, String> getAdditions() {
		return additions;
	}

	@Override
	public Map<String, Boolean> getProducts() {
		return products;
	}

	@Override
	public boolean isWebClientEnabled() {
		return webClientEnabled;
	}

	@Override
	public boolean isEscalationEnabled() {
		return escalationEnabled;
	}

	@Override
	public boolean isProcessFlexibilityEnabled() {
		return processFlexibilityEnabled;
	}

	@Override
	public String[] getProcessFlexibiltyEnabledTemplates() {
		return copy(processFlexibilityTemplates);
	}

	@Override
	public boolean isRuntimeFlexibilityEnabled() {
		return runtimeFlexibilityEnabled;
	}

	@Override
	public String[] getRuntimeFlexibiltyEnabledTemplates() {
		return copy(runtimeFlexibilityTemplates);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DefaultLicenceInformation)) {
			return false;
		}
		DefaultLicenceInformation o = (DefaultLicenceInformation) obj;
		// The arrays are compared by content. timeLimit is not compared; in both forms it comes
		// from the same argument as timeLimitEnd.
		return licenceID == o.licenceID && Objects.equals(customerID, o.customerID) && Objects.equals(distributorID, o.distributorID)
				&& Objects.equals(licenceType, o.licenceType) && Objects.equals(licensee, o.licensee)
				&& Objects.equals(mailAddresses, o.mailAddresses) && Objects.equals(release, o.release) && Objects.equals(edition, o.edition)
				&& activation == o.activation && activationInterval == o.activationInterval && Objects.equals(timeLimitStart, o.timeLimitStart)
				&& Objects.equals(timeLimitEnd, o.timeLimitEnd) && transactionLimit == o.transactionLimit && knownUserLimit == o.knownUserLimit
				&& usingUserLimit == o.usingUserLimit && Arrays.equals(ipAddressLimit, o.ipAddressLimit) && ipAddressMask == o.ipAddressMask
				&& Arrays.equals(processTypeLimit, o.processTypeLimit) && Arrays.equals(additionalFeatures, o.additionalFeatures)
				&& Objects.equals(additions, o.additions) && Objects.equals(products, o.products) && webClientEnabled == o.webClientEnabled
				&& escalationEnabled == o.escalationEnabled && processFlexibilityEnabled == o.processFlexibilityEnabled
				&& Arrays.equals(processFlexibilityTemplates, o.processFlexibilityTemplates)
				&& runtimeFlexibilityEnabled == o.runtimeFlexibilityEnabled
				&& Arrays.equals(runtimeFlexibilityTemplates, o.runtimeFlexibilityTemplates);
	}

	@Override
	public int hashCode() {
		// The hash uses only fields that equals also compares, so equal licences share a hash.
		return Objects.hash(licenceID, customerID, licensee, release);
	}

	@Override
	public String toString() {
		return "Licence " + licenceID + " (" + licenceType + ") for " + licensee;
	}
}
