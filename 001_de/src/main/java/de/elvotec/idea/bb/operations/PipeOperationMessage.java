/*
 * Represents one message raised while running a pipe operation: its severity level, its prefixed
 * code, the call and input value it refers to, its text, and the call position that
 * PipeOperationContext stamps on it afterwards. It can be rendered as a one-line string or as an
 * XML rule-detail element. A static lookup turns the context's rule result codes back into English
 * texts.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Message of pipe operation
 *
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class PipeOperationMessage {

   /**
    * Joins pipe name, operation name and message code in PipeOperationContext.addOperationMessage.
    * The field is not final, so reassigning it changes every code built afterwards.
    */
   public static String SEPARATOR = ".";
   /** Fatal all: setup | syntax | compile */
   public static final int LVL_FATAL = 1;
   /** Error all: setup | syntax | compile */
   public static final int LVL_ERROR = 2;
   /** Warning all: setup | syntax | compile */
   public static final int LVL_WARN = 3;
   /** Info all: setup | syntax | compile */
   public static final int LVL_INFO = 4;
   /** Display texts of the message levels */
   public static final String[] lvlText = new String[] {
      "",
      "Fatal",
      "Error",
      "Warning",
      "Info"};

   private String opErrorCode = null;
   private String opCallSummary = null;
   private PipeOperationCall opCallData = null;
   private Object opCallValue = null;
   /**
    * Stays -1 until the context stamps the position of the call.
    */
   private int opCallPipePosition = -1;
   private int messageLevel = -1;
   private String message = null;

   /**
    * The summary is computed here from op and call, so op must not be null; the position always
    * starts at -1.
    */
   public PipeOperationMessage(int msgLevel, String code, PipeOperation op, PipeOperationCall call, Object value, String msg) {

      opErrorCode = code;
      opCallData = call;
      opCallValue = value;
      opCallSummary = op.getSummary(call);
      message = msg;
      messageLevel = msgLevel;
      opCallPipePosition = -1;
   }

   public String getOperationName() {

      if (opCallData != null)
         return opCallData.getAsString("pipeop-name");
      return null;
   }

   public Object getOperationCallValue() {

      return opCallValue;
   }

   public String getCode() {

      return opErrorCode;
   }

   public PipeOperationCall getOperationCall() {

      return opCallData;
   }

   public int getLevel() {

      return messageLevel;
   }

   /**
    * The level is used as an index into lvlText, so levels 0 to 4 are valid, with 0 giving "". A
    * negative level returns null, and a level above 4 throws ArrayIndexOutOfBoundsException.
    */
   public String getLevelText() {

      if (messageLevel >= 0)
         return lvlText[messageLevel];
      return null;
   }

   /**
    * Package-private, so only code in this package, such as
    * PipeOperationContext.addOperationMessage, stamps the position.
    */
   void setOperationCallPosition(int pos) {

      opCallPipePosition = pos;
   }

   public int getOperationCallPosition() {

      return opCallPipePosition;
   }

   public String getMessage() {

      return message;
   }

   @Override
   public String toString() {

      final StringBuilder str = new StringBuilder();
      // Example output: "Error : op#2 : Unexpected type. : Replace( summary)".
      str.append(getLevelText());
      str.append(" : op#");
      str.append(getOperationCallPosition());
      str.append(" : ");
      str.append(getMessage());
      str.append(" : ");
      str.append(getOperationName());
      str.append("( ");
      str.append(opCallSummary);
      str.append(")");
      return str.toString();
   }

   /**
    * Builds the XML detail element of this message.
    *
    * @param document
    *           document used to create the elements
    * @return rule detail element
    */
   public Element getErrorDetails(Document document) {

      // Children are written in this order: level, message, op-name, op-pos and op-input. The
      // input is the value's toString, or null when no value was kept.
      final Element node = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_RULE_DETAIL);
      node.setAttribute("code", getCode());
      Element child = null;

      final String value = (opCallValue != null) ? opCallValue.toString() : null;
      child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:level");
      child.appendChild(document.createTextNode(getLevelText()));
      node.appendChild(child);
      child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:message");
      child.appendChild(document.createCDATASection(getMessage()));
      node.appendChild(child);
      child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_OP_NAME);
      child.appendChild(document.createTextNode(getOperationName()));
      node.appendChild(child);
      child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_OP_POS);
      child.appendChild(document.createTextNode(String.valueOf(getOperationCallPosition())));
      node.appendChild(child);
      child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", XML_OP_INPUT);
      child.appendChild(document.createCDATASection(value));
      node.appendChild(child);
      return node;
   }

   /**
    * Reverses PipeOperationContext.getRuleResultErrorCode; any code other than 3603, 3605 or 3607
    * returns null.
    */
   public static String getErrorCodeMessageText(int errorCode) {

      String result = null;
      switch (errorCode) {
      case 3603:
         // Warnung: Regel wurde mit Infos abgebrochen
         result = "Rule finished with info messages.";
         break;
      case 3605:
         // Warnung: Regel wurde mit Warnungen abgebrochen
         result = "Rule finished with warning messages.";
         break;
      case 3607:
         // Fehler: Regel wurde mit Fehlern abgebrochen
         result = "Rule finished with error messages.";
         break;
      default:
         break;
      }
      return result;
   }

   /** XML definitions */
   public static final String XML_RULE_DETAIL = "rde-rd:rule-detail";
   public static final String XML_OP_NAME = "rde-rd:op-name";
   public static final String XML_OP_POS = "rde-rd:op-pos";
   public static final String XML_OP_INPUT = "rde-rd:op-input";

}
