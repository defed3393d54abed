/*
 * Holds the running state of one pipe run: the session and caller type given at construction, the
 * current and previous operation and call, a running call position, trace lines and messages, all
 * kept in one string-keyed map, plus a run state, a result-validity flag and the most severe
 * message level. Callers should call setNewOperationCall before each operation. That step sets the
 * position and the operation that addOperationMessage and traceOperation read. Each message goes
 * both onto the message stack and into the last-error slot for its call. getTraceDetails turns the
 * collected traces and messages into XML, and getRuleResultErrorCode maps the most severe recorded
 * level to a numeric result code.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Context for invocation an operation
 *
 */
@RevisionInfo(
    revision = "$Revision: 62883 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class PipeOperationContext extends ValueContext {

   /** Key to current operation */
   public final static String KEY_OPERATION = "op";
   /** Key to parameter type selector pipe operation call */
   public final static String KEY_OPERATION_CALL = "op-call";
   /** Key to most severe message of the current operation call */
   public final static String KEY_OPERATION_ERROR = "op-last-error";
   /** Key to parameter type selector pipe operation position */
   public final static String KEY_OPERATION_POS = "op-pos";
   /** Key to previous operation */
   public final static String KEY_PREV_OPERATION = "prev-op";
   /** Key to previous pipe operation call */
   public final static String KEY_PREV_OPERATION_CALL = "prev-op-call";
   /** Key to current session */
   public final static String KEY_SESSION = "session";
   /** Key to caller type */
   public final static String KEY_CALLER = "caller";
   /** Key to pipe locale */
   public final static String KEY_LOCALE = "locale";
   /** Key to trace */
   public final static String KEY_OPERATION_TRACE = "op-trace";
   /** Key to validate pipe mode */
   public final static String KEY_STRICT = "do-strict";
   /** Key to parameter type selector pipe operation message */
   public final static String KEY_OPERATION_MSG = "op-msg";
   /** Key to parameter type selector operation list */
   public final static String KEY_OPERATION_LIST = "op-list";
   /** Type CALLER_TEST */
   public final static Integer CALLER_TEST = 0;
   /** Type CALLER_ATTRIBUTE_DYNAMENT */
   public final static Integer CALLER_ATTRIBUTE_DYNAMENT = 1;
   /** Type CALLER_INLINE_FUNCTION */
   public final static Integer CALLER_INLINE_FUNCTION = 2;
   /** Type CALLER_USER_IMPORT */
   public final static Integer CALLER_USER_IMPORT = 3;
   /**
    * Run states stored by setState without any range check; within this class only STATE_CANCELED
    * is ever compared, in hasBeenCanceled.
    */
   public final static int           //
       STATE_NOT_STARTED           = 0, //
       STATE_RUNNING               = 1, //
       STATE_PAUSED                = 2, //
       STATE_FINISHED              = 3, //
       STATE_CANCELED              = 4;

   private String pipeName;
   private int state;
   /**
    * Holds every value filed under the KEY_* constants; the typed getters cast on read, so putting
    * a value of another type under a key makes that getter throw ClassCastException.
    */
   private final Map<String,Object> data;
   private boolean pipeResultValid;
   /**
    * 0 means no level recorded yet; otherwise it is the smallest nonzero level passed to
    * addMsgLevel, and a smaller number means a more severe level.
    */
   private int maxMsgLevel;
   private final InlineFunctionParser inlineFunctionParser;

   /**
    * Constructor
    *
    * @param session_
    *           current session
    * @param caller
    *           call type
    */
   public PipeOperationContext(Session session_, Integer caller, InlineFunctionParser inlineFunctionParser_) {

      // getLocale falls back to the session stored here, so the session must not be null unless
      // setLanguage provides a locale.
      inlineFunctionParser = inlineFunctionParser_;
      state = STATE_NOT_STARTED;
      pipeResultValid = true;
      pipeName = null;
      maxMsgLevel = 0;
      data = new HashMap<>();
      data.put(KEY_SESSION, session_);
      data.put(KEY_CALLER, caller);
   }
   
   /**
    * Gets current session
    *
    * @return session
    */
   public Session getSession() {

      return (Session) data.get(KEY_SESSION);
   }

   /**
    * Gets name of parsed pipe definition
    *
    * @return null if not set
    */
   public String getPipeName() {

      return pipeName;
   }

   /**
    * Set name of parsed pipe definition
    *
    * @param name_
    *           name of pipe
    */
   public void setPipeName(String name_) {

      pipeName = name_;
   }

   /**
    * A non-null value overrides the per-call "pipeop-strict" parameter in isCancelOnErrorEnabled;
    * storing null restores the per-call lookup, because get then returns null.
    */
   public void setCancelOnErrorEnabled(Boolean cancel) {

      data.put(KEY_STRICT, cancel);
   }

   /**
    * A null country becomes "". A null or empty language leaves any earlier locale in place, so
    * getLocale keeps using it or the session locale.
    */
   public void setLanguage(String language, String country) {

      if (country == null)
         country = "";
      if (language != null && language.length() > 0) {
         final Locale locale = LocaleUtils.newLocale(language, country);
         data.put(KEY_LOCALE, locale);
      }
   }

   /**
    * The flag set on the context wins; only when none is set is the call's "pipeop-strict" text
    * judged by BasicStringTool.isPositive, with null passed when there is no call.
    */
   public boolean isCancelOnErrorEnabled(PipeOperationCall opCall) {

      final Boolean enabled = (Boolean) data.get(KEY_STRICT);
      boolean cancelOnError;
      if (enabled == null) {
         final String strict = (opCall != null) ? opCall.getAsString("pipeop-strict") : null;
         cancelOnError = BasicStringTool.isPositive(strict);
      } else
         cancelOnError = enabled.booleanValue();
      return cancelOnError;
   }

   /**
    * A null opCall changes nothing. Otherwise the current call and operation move into the
    * previous slots, or those slots are cleared, the position goes up by one, and the last-error
    * slot is reset so it reflects only the new call. A null operation keeps the old one as
    * current, so the current and previous operation can then be the same object.
    */
   public void setNewOperationCall(PipeOperation operation, PipeOperationCall opCall) {

      if (opCall != null) {
         final Object oldOpCall = data.get(KEY_OPERATION_CALL);
         final Object oldOp = data.get(KEY_OPERATION);
         Integer curPos = (Integer) data.get(KEY_OPERATION_POS);
         if (curPos == null)
            curPos = 0;
         if (oldOpCall != null)
            data.put(KEY_PREV_OPERATION_CALL, oldOpCall);
         else
            data.remove(KEY_PREV_OPERATION_CALL);
         if (oldOp != null)
            data.put(KEY_PREV_OPERATION, oldOp);
         else
            data.remove(KEY_PREV_OPERATION);
         // Position counts from 1: the first call finds no position, starts from 0 and stores 1;
         // the second stores 2.
         curPos = curPos.intValue() + 1;
         data.put(KEY_OPERATION_CALL, opCall);
         data.put(KEY_OPERATION_POS, curPos);
         if (operation != null)
            data.put(KEY_OPERATION, operation);
         data.remove(KEY_OPERATION_ERROR);
      }
   }

   public String getOperationName() {

      // The name is read from the current call's "pipeop-name" entry; this gives null before any
      // call has been set.
      final Map<String,String> opCall = (Map) data.get(KEY_OPERATION_CALL);
      if (opCall != null)
         return opCall.get("pipeop-name");
      return null;
   }

   public PipeOperation getOperation() {

      return (PipeOperation) data.get(KEY_OPERATION);
   }

   public PipeOperationCall getOperationCall() {

      return (PipeOperationCall) data.get(KEY_OPERATION_CALL);
   }

   public PipeOperation getPreviousOperation() {

      final PipeOperation op = (PipeOperation) data.get(KEY_PREV_OPERATION);
      return op;
   }

   /**
    * A locale from setLanguage wins over the session locale.
    */
   public Locale getLocale() {

      final Locale locale = (Locale) data.get(KEY_LOCALE);
      if (locale == null)
         return getSession().getLocale();

      return locale;
   }

   public Map getPreviousOperationCall() {

      return (Map) data.get(KEY_PREV_OPERATION_CALL);
   }

   public PipeOperationMessage getLastOperationCallMessage() {

      return (PipeOperationMessage) data.get(KEY_OPERATION_ERROR);
   }

   public boolean hasBeenCanceled() {

      return state == STATE_CANCELED;
   }

   public void setState(int _state) {

      state = _state;
   }

   /**
    * Pushes a line of the form "pos : name( summary ) : prev to result [valid|invalid]", e.g. "2 :
    * Replace( s ) : 'ab' to 3.5 [valid]". With a German locale the number would print as 3,5.
    * Before any setNewOperationCall the position prints as "null".
    */
   public void traceOperation(String opName, String summary, Object prevValue, PipeOperation.Result result) {

      Deque<String> traceStack = (Deque<String>) data.get(KEY_OPERATION_TRACE);
      if (traceStack == null) {
         traceStack = new ArrayDeque<String>();
         data.put(KEY_OPERATION_TRACE, traceStack);
      }
      final Integer pos = (Integer) data.get(KEY_OPERATION_POS);
      // Grouping is turned off so 1234567 prints without separators, and up to 100 fraction digits
      // are allowed so doubles are not cut to the default three digits.
      final DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(getLocale());
      df.setGroupingUsed(false);
      df.setMaximumFractionDigits(100);

      String prevStr;
      // Only Double and Long are formatted as numbers; every other value, Integer and null
      // included, is quoted, e.g. 'null'.
      if (prevValue instanceof Double)
         prevStr = df.format(prevValue);
      else if (prevValue instanceof Long)
         prevStr = df.format(prevValue);
      else
         prevStr = "'" + prevValue + "'";

      final Object resultValue = result.getValue();
      String resultStr;
      if (resultValue instanceof Double)
         resultStr = df.format(resultValue);
      else if (resultValue instanceof Long)
         resultStr = df.format(resultValue);
      else
         resultStr = "'" + resultValue + "'";

      final StringBuilder traceString = new StringBuilder();
      traceString.append(pos);
      traceString.append(" : ");
      traceString.append(opName);
      traceString.append("( ");
      traceString.append(summary);
      traceString.append(" ) : ");
      traceString.append(prevStr);
      traceString.append(" to ");
      traceString.append(resultStr);
      traceString.append(" [");
      if (result.isValid())
         traceString.append("valid");
      else
         traceString.append("invalid");
      traceString.append("]");
      // push adds at the head, so iterating the deque, as getTraceDetails does, lists the newest
      // entry first.
      traceStack.push(traceString.toString());
   }

   /**
    * Free-text entries share the stack with operation traces, so the two kinds appear interleaved
    * in the order they were added.
    */
   public void traceMessage(String traceEntry) {

      Deque<String> traceStack = (Deque<String>) data.get(KEY_OPERATION_TRACE);
      if (traceStack == null) {
         traceStack = new ArrayDeque<String>();
         data.put(KEY_OPERATION_TRACE, traceStack);
      }
      traceStack.push(traceEntry);
   }

   public Deque<String> getTraceStack() {

      return (Deque<String>) data.get(KEY_OPERATION_TRACE);
   }

   /**
    * The current position is unboxed into the message's int field, so setNewOperationCall must
    * have set a position before this runs.
    */
   public void addOperationMessage(PipeOperationMessage msg) {

      Deque<PipeOperationMessage> msgStack = (Deque<PipeOperationMessage>) data.get(KEY_OPERATION_MSG);
      if (msgStack == null) {
         msgStack = new ArrayDeque<PipeOperationMessage>();
         data.put(KEY_OPERATION_MSG, msgStack);
      }
      final Integer pos = (Integer) data.get(KEY_OPERATION_POS);
      msg.setOperationCallPosition(pos);
      msgStack.push(msg);
      final PipeOperationMessage curMsg = (PipeOperationMessage) data.get(KEY_OPERATION_ERROR);
      // Lower numbers are more severe (LVL_FATAL 1 to LVL_INFO 4), so the slot keeps the first
      // message of the most severe level seen. For example, WARN (3) followed by ERROR (2) is
      // replaced by ERROR, while a second ERROR is not stored.
      if (curMsg == null || curMsg.getLevel() > msg.getLevel())
         data.put(KEY_OPERATION_ERROR, msg);
   }

   public Deque<PipeOperationMessage> getOperationMessageStack() {

      return (Deque<PipeOperationMessage>) data.get(KEY_OPERATION_MSG);
   }

   /**
    * Does nothing while no operation is current. The code must name a message the operation
    * declares, because its default text and level are read without a null check; the current call
    * may then override the text and the level.
    */
   public void addOperationMessage(String code, Object inValue) {

      final PipeOperation op = getOperation();
      final PipeOperationCall call = getOperationCall();
      if (op != null) {
         final PipeOperation.Message msg = op.getMessageByName(code);
         final String msgText = call.getMessageText(code, msg.defText);
         int level = call.getMessageLevel(code, msg.level);
         // The code gets the pipe and operation names as a prefix, e.g. pipe "P", operation
         // "Replace" and code "UnexpectedType" give "P.Replace.UnexpectedType"; an unset pipe name
         // gives the prefix "null.".
         code = getPipeName() + PipeOperationMessage.SEPARATOR + op.getName() + PipeOperationMessage.SEPARATOR + code;
         final PipeOperationMessage pipeMsg = new PipeOperationMessage(level, code, op, call, inValue, msgText);
         addOperationMessage(pipeMsg);
      }
   }

   /**
    * Builds the trace report element with the traced operations and messages.
    *
    * @param document
    *           document used to create the elements
    * @return trace report element, null if nothing has been traced
    */
   public Element getTraceDetails(Document document) {

      // Messages are reported only when at least one trace entry exists; with an empty trace, null
      // is returned even if messages were added. Both sections list entries newest first.
      Element node = null;
      Deque<String> traceStack =  getTraceStack();
      if (traceStack != null && !traceStack.isEmpty()) {
         node = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_TRACE_REPORT);
         Element section = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_PIPE_OP_STACK);
         for (String opText : traceStack) {
            final Element child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_PIPE_OP);
            child.appendChild(document.createCDATASection(opText));
            section.appendChild(child);
         }
         node.appendChild(section);

         final Deque<PipeOperationMessage> msgStack = getOperationMessageStack();
         if (msgStack != null && !msgStack.isEmpty()) {
            section = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_PIPE_MSG_STACK);
            for (PipeOperationMessage msg : msgStack) {
               final Element child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_PIPE_MSG);
               child.setAttribute(XML_PIPE_MSG_ATTR_LVL, msg.getLevelText());
               // Messages added through addOperationMessage always carry a stamped position; -1
               // appears only for a message whose position was never set.
               child.setAttribute(XML_PIPE_MSG_ATTR_POS, Integer.toString(msg.getOperationCallPosition()));
               child.setAttribute(XML_PIPE_MSG_ATTR_OP, msg.getOperationName());
               child.appendChild(document.createCDATASection(msg.getMessage()));
               section.appendChild(child);
            }
            node.appendChild(section);
         }

      }
      return  node;
   }

   public boolean isPipeResultValid() {

      return pipeResultValid;
   }

   public void setPipeResultValid(boolean pipeResultValid_) {

      pipeResultValid = pipeResultValid_;
   }

   /**
    * Zero is ignored and the smallest nonzero level wins: adding 3, then 2, then 4 leaves 2.
    */
   public void addMsgLevel(int msgLevel) {

      if (msgLevel != 0 && (msgLevel < maxMsgLevel || maxMsgLevel == 0))
         maxMsgLevel = msgLevel;
   }

   public int getMaxMsgLevel() {

      return maxMsgLevel;
   }

   /**
    * 3603, 3605 and 3607 match the texts of PipeOperationMessage.getErrorCodeMessageText. Any
    * level without a case, including 0 and LVL_FATAL, gives 0.
    */
   public int getRuleResultErrorCode() {

      int errorCode = 0;

      switch (maxMsgLevel) {
      // Warnung: Regel wurde mit Infos abgebrochen
      case PipeOperationMessage.LVL_INFO:
         errorCode = 3603;
         break;

      // Warnung: Regel wurde mit Warnungen abgebrochen
      case PipeOperationMessage.LVL_WARN:
         errorCode = 3605;
         break;
      // Abbruch: Regel wurde mit Fehlern abgebrochen
      case PipeOperationMessage.LVL_ERROR:
         errorCode = 3607;
         break;
      default:
         break;
      }
      return errorCode;
   }
   
   public InlineFunctionParser getInlineFunctionParser() {

      return inlineFunctionParser;
   }

   /** XML definitions */
   public static final String XML_TRACE_REPORT = "rde-rd:rule-trace";
   /**
    * Prefixed element names created in the rde-rd namespace by getTraceDetails; the last three are
    * plain attribute names on each message element.
    */
   public static final String XML_PIPE_MSG_STACK = "rde-rd:messages";
   public static final String XML_PIPE_MSG = "rde-rd:message";
   public static final String XML_PIPE_OP_STACK = "rde-rd:operations";
   public static final String XML_PIPE_OP = "rde-rd:operation";
   public static final String XML_PIPE_MSG_ATTR_LVL = "level";
   public static final String XML_PIPE_MSG_ATTR_POS = "op-pos";
   public static final String XML_PIPE_MSG_ATTR_OP = "op-name";

}
