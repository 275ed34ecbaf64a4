/*
 * Holds the constants shared by the REST export and the OpenAPI resources: placeholder tokens in
 * braces, operation names and paths, and the keys under which values are stored in and read back
 * from the resource config. It also holds two static replacement maps that
 * RestServiceExport.getInitParams fills.
 */
package de.bellero.adept2.base.communication.rest;

import java.util.Map;

public class OpenApiVariables {

  /** Field {@value} */
  public static final String OPEN_API_OPERATION_ID_PREFIX = "OpenAPI-";
  /** Field {@value} */
  public static final String WEB_SERVICE_HOST_NAME = "{hostName}";
  /** Field {@value} */
  public static final String WEB_SERVICE_SERVLET_NAME = "{servletName}";
  /** Field {@value} */
  public static final String JAVADOC_SERVLET_BASE_URL = "{javadocServlet}";
  /** Field {@value} */
  public static final String ITERATOR_DEFAULT_COUNT = "{iteratorDefaultCount}";
  /** Field {@value} */
  public static final String ITERATOR_DEFAULT_ALIVE_TIME = "{iteratorDefaultAliveTime}";
  /** Field {@value} */
  public static final String HEADER_DATA_OPERATION_METHOD = "headerData";
  /** Field {@value} */
  public static final String HEADER_DATA_OPERATION_PATH = "header-data";
  /** Field {@value} */
  public static final String TYPE_ADDING_OPERATION = "model-types";

  /** Field {@value} */
  public static final String RC_REQUESTED_API_LEVEL = "OA_RequestedApiLevel";
  /** Field {@value} */
  public static final String RC_REQUESTED_SORTED = "OA_RequestedSorted";
  /** Field {@value} */
  public static final String RC_JAVADOC_SERVLET_BASE_URL = "OA_JavadocServletBaseUrl";
  /** Field {@value} */
  public static final String RC_DEF_VALUE_REPL = "OA_DefValueRepl";

  /**
   * Maps the host name and servlet name placeholders to their values. Each getInitParams call
   * replaces the whole map, so it holds the values of the latest deployment.
   */
  public static Map<String, String> variousRepl;
  /**
   * Maps the Javadoc servlet placeholder to that servlet's base URL without a trailing slash. Like
   * variousRepl, it is replaced on each getInitParams call.
   */
  public static Map<String, String> extDocRepl;

}
