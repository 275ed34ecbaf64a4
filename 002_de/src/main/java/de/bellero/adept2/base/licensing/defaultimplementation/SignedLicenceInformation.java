/*
 * Adds the signing data of a licence to the licence fields held by DefaultLicenceInformation: a
 * digest, a signature and the licence XML text. Both package-private constructors pass every other
 * argument straight to the matching superclass constructor and then store the three strings
 * unchanged. The class itself neither computes nor checks the digest or signature. Its getters
 * only return what was stored, and equality is left to the superclass.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.defaultimplementation.DefaultLicenceInformation;
import de.bellero.adept2.util.types.Pair;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

/*<p>Extension of default licence information including signing data.</p>*/
public class SignedLicenceInformation extends DefaultLicenceInformation
{
	/**SerialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Digest string exactly as passed in; it is not derived from the other fields here.
	 */
	private final String licDigest;

	/**
	 * Signature string exactly as passed in; it is kept alongside the digest and not verified by
	 * this class.
	 */
	private final String licSignature;

	/**
	 * Holds the constructors' licDoc argument, the licence XML as text, and is exposed through
	 * getXMLDocument.
	 */
	private final String document;
	
	/**
	 * Older form: it takes a validity range of Dates, an activation value, primitive int limits,
	 * and the IP address and subnet mask as separate int and byte values.
	 */
	@Deprecated
	SignedLicenceInformation(int licId, String custId, String distrId, String licType, String licensee,
							 String[] mailAddress, String release, LicenceInformation.Activation activation, Date validFrom, Date validUntil,
							 int transactionLimit, int knownUserLimit, int activeUserLimit, int ipAddress, byte ipSubnetMask,
							 String[] enabledProcessTypes, boolean useWebClient, boolean useProcessEscalation,
							 Map<String, Boolean> permittedComponentTypes, boolean isProcFlexEnabled, String[] procFlexTypes,
							 boolean isRtFlexEnabled, String[] rtFlexTypes, Map<String, String> customAttributes,
							 String licDigest, String licSignature, String licDoc)
	{
		super(licId, custId, distrId, licType, licensee, mailAddress, release, activation, validFrom, validUntil,
				transactionLimit, knownUserLimit, activeUserLimit, ipAddress, ipSubnetMask, enabledProcessTypes,
				useWebClient, useProcessEscalation, permittedComponentTypes, isProcFlexEnabled, procFlexTypes, isRtFlexEnabled,
				rtFlexTypes, customAttributes);
		
		this.licDigest = licDigest;
		this.licSignature = licSignature;
		this.document = licDoc;
	}

	/**
	 * Newer form: it takes only an end date as a LocalDate and boxed Integer limits. The IP limit
	 * is an Integer and Byte pair, in place of the separate int and byte of the deprecated
	 * constructor.
	 */
	SignedLicenceInformation(int licId, String  custId, String  distrId, String  licType, String  licensee,
							 String  [] mailAddress, String  release, String  edition, int  actInterval, LocalDate  validUntil,
							 Integer transactionLimit, Integer knownUserLimit, Integer usingUserLimit,
							 Pair<Integer, Byte> ipAddressLimit, String  [] procTypeLimit, String  [] addFeatures,
							 Map<String, String> additions, String licDigest, String licSignature, String licDoc)
	{
		super(licId, custId, distrId, licType, licensee, mailAddress, release, edition, actInterval, validUntil,
				transactionLimit, knownUserLimit, usingUserLimit, ipAddressLimit, procTypeLimit, addFeatures, additions);
	
		this.licDigest = licDigest;
		this.licSignature = licSignature;
		this.document = licDoc;
	}
	
	public String getLicenceDigest()
	{
		return this.licDigest;
	}

	public String getLicenceSignature()
	{
		return this.licSignature;
	}

	public String getXMLDocument()
	{
		return this.document;
	}
	
	/**
	 * Calls only the superclass, so the digest, signature and document play no part in the hash,
	 * which stays consistent with equals below.
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * Calls only the superclass, so two instances with different signing data are judged by the
	 * superclass rules alone.
	 */
	@Override
	public boolean equals(Object other)
	{
		return super.equals(other);
	}

}
