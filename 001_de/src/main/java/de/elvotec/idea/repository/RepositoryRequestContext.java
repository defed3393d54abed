/*
 * Carries the request values of a repository bridge call, inherited from ValueContext, and
 * collects the errors reported during it. Each added error code is first moved into the thousand
 * range of errorCodeBase and then stored in arrival order. The context also tracks the most severe
 * message and the last non-null throwable.
 */
package de.elvotec.idea.repository;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class RepositoryRequestContext extends ValueContext {

  private static Logger contentrepositoriesLogger = LoggerFactory.getLogger(LoggerConstants.CONTENTREPOSITORIES);

  @RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
  public static class ErrorMessage {

    private String actionName;
    private String msg;
    private int errorCode;

    private ErrorMessage(String actionName, String msg, int errorCode) {
      this.actionName = actionName;
      this.msg = msg;
      this.errorCode = errorCode;
    }

    public String getActionName() {
      return actionName;
    }

    public int getErrorCode() {
      return errorCode;
    }

    public String getMsg() {
      return msg;
    }
  }

  private int errorCodeBase = 0;
  private List<ErrorMessage> errorMessages = new ArrayList<ErrorMessage>();

  /**
   * Starts at 0 with no message kept, so getHighestErrorMessage returns null until the first
   * message is added.
   */
  private int highestErrorCode = 0;
  private ErrorMessage highestErrorMessage = null;

  private Throwable lastException = null;


  public RepositoryRequestContext(int errorCodeBase) {
    super();
    this.errorCodeBase = errorCodeBase;
  }

  RepositoryRequestContext(Map<String,Object> map, int errorCodeBase) {
    super(map);
    this.errorCodeBase = errorCodeBase;
  }

  /**
   * Copies the keys of the given context one by one, casting each to String; a null context leaves
   * this one empty.
   */
  RepositoryRequestContext(ValueContext valueContext, int errorCodeBase) {
    this.errorCodeBase = errorCodeBase;

    if(valueContext != null) {
      Enumeration keys = valueContext.keys();

      while(keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        this.putValue(key, valueContext.getValue(key));
      }
    }
  }

  // moves the error code into the thousand range of errorCodeBase, keeping its sign and minor part
  private int adaptErrorCode(int errorCode) {
    int absErrorCode = Math.abs(errorCode);
    // Example with errorCodeBase 5000: -1234 has thousand part 1000, so its minor part 234 gives
    // -5234. 5012 already lies in 5000..5999 and stays unchanged, and 7 becomes 5007.
    boolean mustAdapt = this.errorCodeBase != (absErrorCode / 1000) * 1000;

    if(mustAdapt) {
      int minor = absErrorCode % 1000;
      errorCode = (this.errorCodeBase + minor) * (errorCode >= 0 ? 1 : -1);
    }

    return errorCode;
  }

  public void addErrorMessage(String actionName, String msg, int errorCode, Throwable throwable) {
    errorCode = adaptErrorCode(errorCode);

    ErrorMessage newMessage = new ErrorMessage(actionName, msg, errorCode);
    this.errorMessages.add(newMessage);

    // Only a non-null throwable replaces lastException, so it holds the latest throwable actually
    // passed.
    if(throwable != null)
      this.lastException = throwable;

    contentrepositoriesLogger.debug("added: error message action={}, msg={}", actionName, msg);

    // Negative codes outrank non-negative ones. A negative code wins if it is below the current
    // highest, and a non-negative code wins only while no negative code is kept and it is at least
    // the current one, so ties go to the later message. Example: 5001, then -5002, then 5009
    // leaves -5002.
    if(errorCode < 0 && errorCode < this.highestErrorCode || this.highestErrorCode >= 0 && errorCode >= this.highestErrorCode) {
      highestErrorCode = errorCode;
      highestErrorMessage = newMessage;
    }
  }

  public void addErrorMessage(String msg, int errorCode, Throwable throwable, Level logLevel, Session lsSession, String classname, boolean printStackTrace) {
    this.addErrorMessage(msg, errorCode, throwable, logLevel, (CoaSession) lsSession, classname, printStackTrace);
  }


  public void addErrorMessage(String msg, int errorCode, Throwable throwable, Level logLevel, CoaSession lsSession, String classname, boolean printStackTrace) {
    errorCode = adaptErrorCode(errorCode);
    // The action name comes from the context value "mode". The inner call adapts the code again,
    // which leaves it unchanged when errorCodeBase is a multiple of 1000.
    this.addErrorMessage((String) this.getValue("mode"), msg, errorCode, throwable);

    // Without a stack trace, the message is logged at logLevel; with one, it is logged at info
    // level together with the throwable, whatever logLevel is.
    if(printStackTrace == false) {
      contentrepositoriesLogger.log(logLevel, "{}", msg);
    } else {
      contentrepositoriesLogger.info("{}", throwable, msg);
    }

  }

  public boolean hasErrorMessages() {
    return this.errorMessages.size() != 0;
  }

  public Iterator<ErrorMessage> getErrorMessages() {
    return this.errorMessages.iterator();
  }

  public List<ErrorMessage> getErrorMessagesAsList() {
    // Returns the internal list itself, so changes made through it alter the stored messages but
    // not the highest-message tracking.
    return this.errorMessages;
  }

  public ErrorMessage getHighestErrorMessage() {
    return this.highestErrorMessage;
  }

  public int getHighestErrorCode() {
    return this.highestErrorCode;
  }

  public Throwable getLastException() {
    return this.lastException;
  }
}
