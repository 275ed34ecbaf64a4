package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchType;
import de.bellero.filero.datasource.FileroTypedValues;
import de.bellero.filero.datasource.impl.AbstractFileroConnection;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A FILERO connection provides access to a FILERO server via web services.
 */
public abstract class WsFileroConnection extends AbstractFileroConnection {

  /**
   * These names are the field definition types handled without stream calls; the list cannot be
   * modified.
   */
  protected static final List<String> SUPPORTED_NON_STREAM_FIELD_TYPES =
      Collections.unmodifiableList(
          Arrays.asList(
              "BooleanDefinition", "IntegerDefinition", "RadioBtnDefinition", "FloatDefinition",
              "StringDefinition", "MaskedTextDefinition", "DateDefinition", "TimeDefinition",
              "TimeStampDefinition", "UrlDefinition", "ReferenceDefinition", "PrincipalDefinition",
              "IdGenerator"));

  protected Ticket ticket;

  /**
   * Creates a new web service connection.
   *
   * @param dataSource the data source this connection belongs to
   * @param ticket     the user ticket to be used for FILERO requests
   */
  protected WsFileroConnection(WsFileroDataSource<?> dataSource, Ticket ticket) {
    super(dataSource);

    this.ticket = ticket;
  }

  @Override
  protected WsFileroDataSource<?> getDataSource() {
    return (WsFileroDataSource<?>) super.getDataSource();
  }

  /**
   * @return the ticket
   */
  protected Ticket getTicket() {
    return ticket;
  }

  /**
   * Notifies the data source before a web service call.
   *
   * @param request    the request object being used
   * @param operation  the service operation being called
   * @param parameters the parameters used to call the service operation
   */
  protected void beforeWebServiceCall(
      Object request, WebServiceOperation operation, Object... parameters) {
    // The current ticket and app context go with every call, so listeners see which user made it.
    getDataSource().beforeWebServiceCall(request, ticket, appContext, operation, parameters);
  }

  /**
   * Notifies the data source after a web service call.
   *
   * @param response  the response object received
   * @param operation the service operation that was called
   */
  protected void afterWebServiceCall(Object response, WebServiceOperation operation) {
    getDataSource().afterWebServiceCall(response, ticket, appContext, operation);
  }

  @Override
  public <T> FileroSearchResult exactSearch(
      FileroSearchType type, String searchExpression, FileroSchema.Attribute<T> attribute,
      T exactValue)
      throws FileroException {
    ArgChecks.notNull(attribute, "attribte");

    Map<String, Object> values = new HashMap<>(1);
    // A null exact value is stored as a null map entry, not left out.
    values.put(attribute.name(), DataTypeConversion.formatValue(exactValue, attribute.type()));

    return exactSearch(type, searchExpression, values);
  }

  @Override
  public FileroSearchResult exactSearch(
      FileroSearchType type, String searchExpression, FileroTypedValues exactValues)
      throws FileroException {
    ArgChecks.notNull(exactValues, "exactValues");

    Map<String, Object> values = new HashMap<>();

    for (FileroSchema.Attribute<?> attribute : exactValues.getAttributes()) {
      values.put(
          attribute.name(),
          DataTypeConversion.formatValue(exactValues.get(attribute), attribute.type()));
    }

    return exactSearch(type, searchExpression, values);
  }

  @Override
  public String getWebLinkForRecord(long id) {
    String url = null;

    // A configured callback takes priority; if it returns null, the URL is built from the base URL
    // instead.
    if (getDataSource().getParsedConf().getWebLinkCallback() != null) {
      url = getDataSource().getParsedConf().getWebLinkCallback().getWebLink(id);
    }

    if (url == null) {
      String baseUrl = getDataSource().getParsedConf().getWebLinkBaseUrl();
      if (baseUrl == null) {
        // derive from the endpoint base URL, stripping a trailing "api"
        baseUrl = getDataSource().getEndpointBaseUrl();

        // The slash is dropped first so that both "…/api" and "…/api/" lose the "/api" suffix.
        if (baseUrl.endsWith("/")) {
          baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (baseUrl.endsWith("/api")) {
          baseUrl = baseUrl.substring(0, baseUrl.length() - "/api".length());
        }
      } else if (baseUrl.endsWith("/")) {
        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
      }

      // A configured base URL keeps any path it has, less one trailing slash.
      url = baseUrl + "/app/record.csp?id=" + id;
    }

    return url;
  }
}
