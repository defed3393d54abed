package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.ConnectorResult;
import de.elvotec.api.common.connector.ConnectorService;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.SmtpMessageResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.message.SmtpMessage;
import de.elvotec.idea.message.SmtpTransferService;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.scheduler.SchedulerTask;
import de.elvotec.liveserver.utils.scheduler.ServerScheduler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * The connector service sends e-mails via SMTP.
 */
@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SmtpConnectorService implements ConnectorService {

  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.MESSAGE_SERVICES);

  private SmtpTransferService transfer;

  private SmtpConnectorData data;

  private CoaSession session;

  private ServerScheduler serverScheduler;

  /**
   * Populates the ConnectorService with a scheduler from the idea
   * single container.
   * @param session the session.
   * @param transfer the transfer service used to send the messages.
   * @param data the connector data.
   */
  public SmtpConnectorService(CoaSession session, SmtpTransferService transfer, SmtpConnectorData data) {
    this.session = session;
    this.transfer = transfer;
    this.data = data;
    // The scheduler is looked up once per service instance and is used only for send type 1.
    this.serverScheduler = Startup.getDiscoverSingleton().get(ServerScheduler.class);
  }


  /**
   * The SMTP connector is called to send a e-mail.
   * @param param an instance of the class SmtpMessageDelegate.
   * @throws ConnectorServiceException if param is not an SmtpMessageDelegate.
   * @return SmtpMessageResultImpl containing the result and any errors/warnings.
   */
  public ConnectorResult execute(de.elvotec.api.common.connector.ConnectorParam param) {
    // The cast through Object lets this check compile against a parameter type that is declared
    // separately from SmtpMessageDelegate.
    if (! ((Object) param instanceof SmtpMessageDelegate)) {
      throw new ConnectorServiceException(session, -5001, 2, "param not instance of SmtpMessage");
    }
    SmtpMessageDelegate message = (SmtpMessageDelegate)(Object)param;
    // State 2 marks the message as accepted. SendTask later moves it to 3 while sending and to 4
    // when done.
    message.setState(2);
    int sendType = message.getSendType();
    // A fresh result is attached before dispatch, so the caller always receives a non-null result.
    // For queued and scheduled sending it is filled in later and may still be empty on return.
    message.setResult(new SmtpMessageResultImpl());
    if (sendType == 0) {
      // Send type 0 hands the message to the transfer service's queue. No SendTask runs here, so
      // this code leaves the state at 2.
      transfer.queueMessage(message.getInternalMessage(), data);
    } else {
      SendTask task = new SendTask(data, transfer, message);
      if (sendType == 2) {
        /*
         * Synchronous sending: the result is complete when execute returns
         */
        task.process();
      } else {
        /*
         * Otherwise submit the job to the scheduler
         */
        serverScheduler.process(task);
      }
    }
    return message.getResult();
  }


  /**
   * Opens the connection, sends and closes, then records any failure code as an error on the
   * message's result.
   */
  private class SendTask implements SchedulerTask {

    private SmtpConnectorData data;

    private SmtpTransferService transfer;

    private SmtpMessageDelegate message;

    private int result = 0;

    private Object addInfo = null;

    public SendTask(SmtpConnectorData data,
                    SmtpTransferService transfer, SmtpMessageDelegate message) {
      this.data = data;
      this.transfer = transfer;
      this.message = message;
    }

    public void process() {

      SmtpMessage msg = message.getInternalMessage();

      try {
        /**
         * Dokumentieren des aktuellen Bearbeitungsschritt
         */
        message.setState(3);
        // If the open fails, the task ends with -2001 before any close is attempted. The finally
        // block still records the error.
        if (!transfer.openConnection(data)) {
          result = -2001;
          return;
        }
        result = transfer.sendMessage(data, msg);
        result = translateErrorCode(result);
        // A close failure replaces the code only after a successful send, so an earlier send error
        // is kept.
        if (!transfer.closeConnection(data) && result == 0) {
          result = -2002;
        }
      } catch (Exception ex0) {
        // Any exception becomes -2009, and the exception itself is kept as additional error
        // information.
        logLogger.info("",ex0);
        result = -2009;
        addInfo = ex0;
      }finally{
        // The result is recreated if it is missing, so an error can always be recorded.
        SmtpMessageResult res = (SmtpMessageResult)message.getResult();
        if (res == null) {
          res = new SmtpMessageResultImpl();
          message.setResult(res);
        }

        // Only a non-zero code adds an error. A successful send leaves the result without errors.
        if (result != 0) {
          ConnectorServiceException ex = new ConnectorServiceException(session, result,getErrorType(result), addInfo);
          res.addError(ex);
        }
        /**
         * Dokumentieren des aktuellen Bearbeitungsschritt
         */
        message.setState(4);
      }
    }


    public String toString() {
      return "SendTask{" +
             "message=" + message +
             ", result=" + result +
             ", addInfo=" + addInfo +
             '}';
    }
  }

  /**
   * Retrieves the error type:
   * FATAL (1) for errors while sending or closing the connection,
   * DATA_ERROR (2) otherwise
   * @param errorCode the api error code
   * @return the error type
   */
  public static int getErrorType(int errorCode) {
    // -2002 and -2003 are fatal (type 1). Every other code, including -2001, is a data error (type
    // 2).
    switch (errorCode) {
      case -2002: // Error beim Schliessen der Verbindung
      case -2003: // Error waehrend des Versendens
        return 1;
      default:
        return 2;
    }
  }

  /**
   * Translates a transfer result code into an api error code.
   * @param result the transfer result code
   * @return result in apicode
   */
  public static int translateErrorCode(int result) {
    // 2000 maps to 0, meaning success. Both 5021 and 5022 map to -2003, and any code not listed
    // maps to -2009.
    switch(result) {
      case 4251:
        result = -2001;
        break;
      case 4252:
        result = -2002;
        break;
      case 5021:
        result = -2003;
        break;
      case 5022:
        result = -2003;
        break;
      case 5221:
        result = -2006;
        break;
      case 5051:
        result = -2004;
        break;
      case 5052:
        result = -2005;
        break;
      case 5251:
        result = -2007;
        break;
      case 6021:
        result = -2008;
        break;
      case 2000:
        result = 0;
        break;
      default:
        result = -2009;
        break;
    }
    return result;
  }




}
