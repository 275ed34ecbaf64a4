package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroDataSource;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a simple {@link WebServiceCallListener} implementation, which logs webservice calls to
 * some {@link Logger}. SOAP content is logged on FINE level.
 */
public class LoggingWsCallListener implements WebServiceCallListener {

  /**
   * The operations to be logged; null logs all operations.
   */
  private Set<WebServiceOperation> loggedOperations;
  private Logger logger;

  /**
   * Creates a new logging web service call listener writing to the logger named after
   * {@link FileroDataSource} with the suffix ".soap" on FINE level and logging all operations.
   */
  public LoggingWsCallListener() {
    // Null operations means all operations are logged.
    this(null, Logger.getLogger(FileroDataSource.class.getName() + ".soap"));
  }

  /**
   * Creates a new logging web service call listener.
   *
   * @param loggedOperations the operations to be logged
   * @param logger           the {@link Logger}
   */
  public LoggingWsCallListener(Set<WebServiceOperation> loggedOperations, Logger logger) {
    setLoggedOperations(loggedOperations);
    setLogger(logger);
  }

  /**
   * Gets the operations to be logged.
   *
   * @return the operations
   */
  public Set<WebServiceOperation> getLoggedOperations() {
    return loggedOperations;
  }

  /**
   * Sets the operations to be logged.
   *
   * @param loggedOperations the operations
   */
  public void setLoggedOperations(Set<WebServiceOperation> loggedOperations) {
    this.loggedOperations = loggedOperations;
  }

  /**
   * Gets the logger to which the SOAP data is written.
   *
   * @return the logger
   */
  public Logger getLogger() {
    return logger;
  }

  /**
   * Sets the logger to which the SOAP data is written.
   *
   * @param logger the logger to be set
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void beforeCall(CallDetails callDetails) {
    // DO NOT LOG WITHOUT CHECKING FOR LOG LEVEL

    if (logger.isLoggable(Level.FINE)
        && (loggedOperations == null || loggedOperations.contains(callDetails.getOperation()))) {
      // The application context is printed on its own line only when it is non-empty.
      if (callDetails.getAppContext().isEmpty()) {
        String msg = "FILERO SOAP >>> %d >>> %s%n%s";
        logger.fine(String.format(msg, callDetails.getRequestId(), callDetails.getOperation(),
            callDetails.getMessage()));
      } else {
        String msg = "FILERO SOAP >>> %d >>> %s%n%s%n%s";
        logger.fine(String.format(msg, callDetails.getRequestId(), callDetails.getOperation(),
            callDetails.getAppContext(), callDetails.getMessage()));
      }
    }
  }

  @Override
  public void afterCall(CallDetails callDetails) {
    // DO NOT LOG WITHOUT CHECKING FOR LOG LEVEL

    if (logger.isLoggable(Level.FINE)
        && (loggedOperations == null || loggedOperations.contains(callDetails.getOperation()))) {
      String msg = "FILERO SOAP <<< %d <<< %s%n%s";
      logger.fine(String.format(msg, callDetails.getRequestId(), callDetails.getOperation(),
          callDetails.getMessage()));
    }
  }
}
