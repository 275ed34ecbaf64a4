package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroDataSourceProperties;

/**
 * <p>
 * Contract of the configuration properties used by {@link WsFileroDataSource}.
 * </p>
 */
public interface WsFileroDataSourceProperties extends FileroDataSourceProperties {

   /**
    * Filero extension property: {@link WebServiceCallListener} to listen to SOAP call events.
    * <p>
    * <i>Expected / default value type:</i> {@link WebServiceCallListener}
    * </p>
    */
   String WEB_SERVICE_CALL_LISTENER = "de.bellero.filero.datasource.ws.webServiceCallListener";

   /**
    * Filero extension property: Whether hostname verification should be skipped when setting up HTTPS connections.
    * <p>
    * <i>Expected / default value type:</i> boolean
    * </p>
    */
   String SKIP_HOSTNAME_VERIFICATION = "de.bellero.filero.datasource.ssl.skipHostnameVerification";

   /**
    * Filero extension property: Whether certificate validation should be skipped when setting up HTTPS connections.
    * <p>
    * <i>Expected / default value type:</i> boolean
    * </p>
    */
   String SKIP_CERTIFICATE_VALIDATION = "de.bellero.filero.datasource.ssl.skipCertificateValidation";

}
