/*
 * Wraps the caller's configuration map, writing defaults for missing keys into that same map, and
 * reads typed values back through getters. Each getter casts the stored object, so a value of the
 * wrong type fails with a ClassCastException only when it is read. The numeric and boolean getters
 * unbox without null checks because the constructor has filled their keys. The ticket lifetime,
 * web link base URL and web link callback get no default and may be returned as null.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroWebLinkCallback;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Provides convenient access to configuration values (see {@link WsFileroDataSourceProperties} for more details).
 * </p>
 * 
 * <p>
 * Additionally, sets default values for the following configuration properties if they are missing:
 * </p>
 * 
 * <ul>
 * <li>maximum connections per user (falls back to the legacy maximum connections property, otherwise 12)</li>
 * <li>connection timeout (30 seconds)</li>
 * <li>request timeout (600 seconds)</li>
 * <li>pool timeout (30 seconds)</li>
 * <li>ticket pre-expiration threshold (5 minutes)</li>
 * <li>catalog cache maximum age (15 minutes)</li>
 * <li>web service call listener (a {@link LoggingWsCallListener})</li>
 * <li>message domain ("FileroDictNew")</li>
 * <li>skip hostname verification (false)</li>
 * <li>skip certificate validation (false)</li>
 * </ul>
 */
public class WsFileroDataSourceConfiguration implements WsFileroDataSourceProperties {

   /**
    * The caller's map itself, not a copy: defaults are written into it, and changes others make
    * later are seen by every getter.
    */
   private Map<String, Object> configuration;

   /**
    * Create a new {@link WsFileroDataSourceConfiguration} from the given configuration.
    * 
    * @param configuration
    *           to read properties from and fill in default values in
    */
   public WsFileroDataSourceConfiguration(Map<String, Object> configuration) {
      ArgChecks.notNull(configuration, "configuration");

      this.configuration = configuration;

      // The per-user limit takes precedence. If it is missing, the legacy property's value is
      // copied under the per-user key, and 12 is stored only when both are missing. For example,
      // if only the legacy key is set to 8, the per-user limit becomes 8.
      Number maxConnections = (Number) configuration.get("de.bellero.filero.datasource.maxConnectionsPerUser");
      if (maxConnections == null) {
         maxConnections = (Number) configuration.get("de.bellero.filero.datasource.maxConnections");
         if (maxConnections != null) {
            // take over the value of the legacy property
            configuration.put("de.bellero.filero.datasource.maxConnectionsPerUser", maxConnections);
         }
      }
      if (maxConnections == null) {
         configuration.put("de.bellero.filero.datasource.maxConnectionsPerUser", 12);
      }

      // Defaults are stored as Integer, except the two TimeUnit-derived ones, which are Long (300
      // and 900 seconds); the getters read them as Number, so either type works.
      Number connectionTimeout = (Number) configuration.get("de.bellero.filero.datasource.connectionTimeout");
      if (connectionTimeout == null) {
         configuration.put("de.bellero.filero.datasource.connectionTimeout", 30);
      }

      Number requestTimeout = (Number) configuration.get("de.bellero.filero.datasource.requestTimeout");
      if (requestTimeout == null) {
         configuration.put("de.bellero.filero.datasource.requestTimeout", 600);
      }

      Number poolTimeout = (Number) configuration.get("de.bellero.filero.datasource.poolTimeout");
      if (poolTimeout == null) {
         configuration.put("de.bellero.filero.datasource.poolTimeout", 30);
      }

      Number ticketPreExpirationThreshold = (Number) configuration.get("de.bellero.filero.datasource.ticketPreExpirationThreshold");
      if (ticketPreExpirationThreshold == null) {
         configuration.put("de.bellero.filero.datasource.ticketPreExpirationThreshold", TimeUnit.MINUTES.toSeconds(5L));
      }

      Number cacheCatalogMaxAge = (Number) configuration.get("de.bellero.filero.datasource.cacheCatalogMaxAge");
      if (cacheCatalogMaxAge == null) {
         configuration.put("de.bellero.filero.datasource.cacheCatalogMaxAge", TimeUnit.MINUTES.toSeconds(15L));
      }

      // An explicit null value is also replaced, so the listener read by the data source's call
      // hooks is non-null unless the map is changed afterwards.
      WebServiceCallListener webServiceCallListener = (WebServiceCallListener) configuration.get(WEB_SERVICE_CALL_LISTENER);
      if (webServiceCallListener == null) {
         configuration.put(WEB_SERVICE_CALL_LISTENER, new LoggingWsCallListener());
      }

      String messageDomain = (String) configuration.get("de.bellero.filero.datasource.messageDomain");
      if (messageDomain == null) {
         configuration.put("de.bellero.filero.datasource.messageDomain", "FileroDictNew");
      }

      // Both SSL flags default to false, so their getters can unbox the stored Boolean without a
      // null check.
      Boolean skipHostnameVerification = (Boolean) configuration.get(SKIP_HOSTNAME_VERIFICATION);
      if (skipHostnameVerification == null) {
         configuration.put(SKIP_HOSTNAME_VERIFICATION, false);
      }

      Boolean skipCertificateValidation = (Boolean) configuration.get(SKIP_CERTIFICATE_VALIDATION);
      if (skipCertificateValidation == null) {
         configuration.put(SKIP_CERTIFICATE_VALIDATION, false);
      }
   }

   /**
    * <p>
    * The returned map is <strong>unmodifiable</strong>.
    * </p>
    */
   public Map<String, Object> getValues() {
      // A read-only view that reflects later changes to the underlying map but cannot be used to
      // change it.
      return Collections.unmodifiableMap(configuration);
   }

   public int getMaxConnectionsPerUser() {
      // intValue narrows the stored Number, so 12.7 becomes 12.
      return ((Number) configuration.get("de.bellero.filero.datasource.maxConnectionsPerUser")).intValue();
   }

   public Integer getTicketLifetime() {
      Number ticketLifetime = (Number) configuration.get("de.bellero.filero.datasource.ticketExpirationAge");
      // This key has no default, so null means unset rather than zero.
      return ticketLifetime != null ? ticketLifetime.intValue() : null;
   }

   public int getTicketPreExpirationThreshold() {
      // In seconds; doGetConnection multiplies it by 1000 before subtracting it from the
      // expiration instant.
      return ((Number) configuration.get("de.bellero.filero.datasource.ticketPreExpirationThreshold")).intValue();
   }

   public int getConnectionTimeout() {
      return ((Number) configuration.get("de.bellero.filero.datasource.connectionTimeout")).intValue();
   }

   public int getRequestTimeout() {
      return ((Number) configuration.get("de.bellero.filero.datasource.requestTimeout")).intValue();
   }

   public int getPoolTimeout() {
      // In seconds; zero or less makes doGetConnection wait for a permit without limit.
      return ((Number) configuration.get("de.bellero.filero.datasource.poolTimeout")).intValue();
   }

   public int getCatalogCacheMaxAge() {
      // In seconds; used as expire-after-write for the catalog and class caches.
      return ((Number) configuration.get("de.bellero.filero.datasource.cacheCatalogMaxAge")).intValue();
   }

   public WebServiceCallListener getWebServiceCallListener() {
      return (WebServiceCallListener) configuration.get(WsFileroDataSourceProperties.WEB_SERVICE_CALL_LISTENER);
   }

   public String getWebLinkBaseUrl() {
      return (String) configuration.get("de.bellero.filero.datasource.webLinkBaseUrl");
   }

   public FileroWebLinkCallback getWebLinkCallback() {
      return (FileroWebLinkCallback) configuration.get("de.bellero.filero.datasource.webLinkCallback");
   }

   public String getMessageDomain() {
      return (String) configuration.get("de.bellero.filero.datasource.messageDomain");
   }

   public boolean getSkipHostnameVerification() {
      return (Boolean) configuration.get(SKIP_HOSTNAME_VERIFICATION);
   }

   public boolean getSkipCertificateValidation() {
      return (Boolean) configuration.get(SKIP_CERTIFICATE_VALIDATION);
   }

}
