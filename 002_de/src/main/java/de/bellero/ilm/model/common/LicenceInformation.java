package de.bellero.ilm.model.common;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains all licence-relevant information of an BelleRo service installation.
 * 
 */
@XmlType(name = "LicenceInformation")
public class LicenceInformation implements Serializable
{

  /** For Java/JaXB serialization */
  private static final long serialVersionUID = 1L;

  /** The unique licence ID. */
  @XmlElement(required = true)
  @NotNull
  public Integer            licenceId;

  /** The ID of the customer the licence is generated for. */
  @XmlElement(required = true)
  @NotBlank
  public String             customerId;

  /** The ID of the vendor who has generated the licence. */
  public String             distributorId;

  /** The type of the licence. */
  @XmlElement(required = true)
  @NotBlank
  public String             licenceType;

  /** The name of the licensee. */
  @XmlElement(required = true)
  @NotBlank
  public String             licensee;

  /** A list addresses to send licence notifications to. */
  public List<@Email String> mailAddresses;

  /** Specifies the licenced BelleRo release. */
  @XmlElement(required = true)
  @NotBlank
  public String             releaseName;

  /** The name and number of the licenced engine edition. */
  @XmlElement(required = true)
  @NotBlank
  public String             edition;

  /**
   * Initial runtime of the licence in days.
   */
  @XmlElement(required = true)
  @NotNull
  public Integer            actInterval;

  /** The date on which the licence validity ends. */
  public LocalDate          timeLimit;

  /** The maximum number of activity and event transactions. */
  @XmlElement(required = true)
  public Integer            transactionLimit;

  /** The maximum number of user accounts. */
  @XmlElement(required = true)
  public Integer            knownUserLimit;

  /** The maximum number of physical users. */
  @XmlElement(required = true)
  public Integer            usingUserLimit;

  /**
   * The allowed IP address range given in CIDR notation (e.g. "192.168.1.128/25").<br>
   * For all addresses use '0.0.0.0/0' or do not set this parameter.
   */
  @Pattern(regexp = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(/\\d{1,2})?")
  public String             ipAddressLimit;

  /** The list of permitted process types. */
  public List<String>       processTypeLimit;

  /** An optional list of user-defined additional licence options (with string or integer value) */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, String> additions;

  /**
   * An optional list of user-defined additional licence Features (no value)
   */
  public List<String>       addFeatures;
}
