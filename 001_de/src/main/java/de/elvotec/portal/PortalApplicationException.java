/*
 * Checked exception that carries a caller-chosen error-type string next to its message, plus an
 * optional wrapped throwable. The ERROR_* constants are the type values defined here, and
 * getErrorType hands the chosen one back to the code that catches the exception.
 */
package de.elvotec.portal;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
  revision = "$Revision: 63094 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class PortalApplicationException extends Exception {
  private static final long serialVersionUID = -2846332154003440328L;
  public static final String ERROR_GENERAL = "";
  public static final String ERROR_APPLICATION_TIMEOUT = "application_timeout";
  public static final String ERROR_APPLICATION_NOT_FOUND = "application_not_found";
  public static final String ERROR_APPLICATION_FORBIDDEN = "application_forbidden";
  public static final String ERROR_APPLICATION_UNAUTHORIZED = "application_unauthorized";
  public static final String ERROR_APPLICATION_SERVER_ERROR = "application_server_error";
  /**
   * Kept in its own field rather than passed to the superclass constructor, so toString is where
   * it shows up.
   */
  private Throwable targetException;
  private String errorType;

  public PortalApplicationException(String msg, String type) {
    super(msg);
    this.errorType = type;
  }

  public PortalApplicationException(String msg, String type, Throwable exception) {
    super(msg);
    this.errorType = type;
    this.targetException = exception;
  }

  public String getErrorType() {
    return this.errorType;
  }

  /**
   * Always appends ';' after the standard text and adds ":" plus the wrapped throwable only when
   * one is present. For message "x" and a wrapped IOException "boom", this gives
   * "de.elvotec.portal.PortalApplicationException: x;:java.io.IOException: boom".
   */
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(super.toString()).append(';');
    if (this.targetException != null) {
      result.append(':').append(this.targetException.toString());
    }

    return result.toString();
  }
}
