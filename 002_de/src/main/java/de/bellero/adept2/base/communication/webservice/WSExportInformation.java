package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import javax.xml.ws.Provider;

/**
 * Identity covers type, name, interface and provider class only; the validation flags and the
 * servlet name do not affect equals or hashCode.
 */
class WSExportInformation {
  public final String serviceType;
  public final String simpleServiceName;
  public final Class<? extends ADEPT2Service> serviceInterface;
  public final Class<? extends Provider<? extends ADEPT2Service>> providerClass;
  public final boolean validateRequests;
  public final boolean validateResponses;
  public final String servletName;

  /**
   * Constructs a WSExportInformation object supplying all necessary information for exporting the specified service.
   * 
   * @param serviceType Type of the service
   * @param simpleServiceName simple name of the service instance for hierarchical information
   * @param serviceInterface the interface of the service
   * @param providerClass for the WS endpoint
   * @param validateRequests specifies whether requests are validated against the XSD
   * @param validateResponses specifies whether responses are validated against the XSD
   */
  @Deprecated
  public WSExportInformation(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface,
      Class<? extends Provider<? extends ADEPT2Service>> providerClass, boolean validateRequests, boolean validateResponses) {
    // Leaves the servlet name null, which the other public constructor does not allow.
    this(serviceType, simpleServiceName, serviceInterface, providerClass, validateRequests, validateResponses, null, null);
  }

  /**
   * Constructs a WSExportInformation object supplying all necessary information for exporting the servlet specified by {@code servletName}.
   * 
   * @param serviceType Type of the service
   * @param simpleServiceName simple name of the service instance for hierarchical information
   * @param serviceInterface the interface of the service
   * @param providerClass for the WS endpoint
   * @param validateRequests specifies whether requests are validated against the XSD
   * @param validateResponses specifies whether responses are validated against the XSD
   * @param servletName full qualified name of the servlet to export as web service
   */
  public WSExportInformation(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface,
      Class<? extends Provider<? extends ADEPT2Service>> providerClass, boolean validateRequests, boolean validateResponses,
      String servletName) {
    // The trailing null only selects the private constructor, whose signature would otherwise
    // clash with this one.
    this(serviceType, simpleServiceName, serviceInterface, providerClass, validateRequests, validateResponses,
        ArgChecks.notNull(servletName, "servletName"), null); // cannot be null
  }

  private WSExportInformation(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface,
      Class<? extends Provider<? extends ADEPT2Service>> providerClass, boolean validateRequests, boolean validateResponses, String servletName,
      Object dummy) {
    // check arguments
    ArgChecks.notNull(serviceType, "serviceType");
    // The servlet name is not checked here because the deprecated constructor passes null.
    ArgChecks.notNull(simpleServiceName, "simpleServiceName");
    ArgChecks.notNull(serviceInterface, "serviceInterface");
    ArgChecks.notNull(providerClass, "providerClass");
    this.serviceType = serviceType;
    this.simpleServiceName = simpleServiceName;
    this.serviceInterface = serviceInterface;
    this.providerClass = providerClass;
    this.validateRequests = validateRequests;
    this.validateResponses = validateResponses;
    this.servletName = servletName;
  }

  @Override
  public int hashCode() {
    // Seeded with the class so that other types fed the same values hash differently; the fields
    // must match those compared in equals.
    HashCalc hash = new HashCalc(WSExportInformation.class);
    hash.feed(serviceType);
    hash.feed(simpleServiceName);
    hash.feed(serviceInterface);
    hash.feed(providerClass);
    return hash.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    boolean ret = other instanceof WSExportInformation;
    if (ret) {
      WSExportInformation expInf = (WSExportInformation) other;
      // The null checks mirror the hash even though the constructor never allows these fields to
      // be null.
      ret &= (serviceType == null) ? (expInf.serviceType == null) : (serviceType.equals(expInf.serviceType));
      ret &= (simpleServiceName == null) ? (expInf.simpleServiceName == null) : (simpleServiceName.equals(expInf.simpleServiceName));
      ret &= (serviceInterface == null) ? (expInf.serviceInterface == null) : (serviceInterface.equals(expInf.serviceInterface));
      ret &= (providerClass == null) ? (expInf.providerClass == null) : (providerClass.equals(expInf.providerClass));
    }
    return ret;
  }
}
