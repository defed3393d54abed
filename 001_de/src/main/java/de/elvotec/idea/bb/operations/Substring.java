/*
 * Pipe operation that cuts a piece out of the input's string form, starting at the zero-based
 * Start position and taking Length characters. Start and length are clamped to the string: a
 * negative start becomes 0, and a negative length, or one that reaches the end, takes everything
 * up to the end. A start at or past the end gives "" and a StartAboveSize warning. Input with no
 * string form records UnexpectedType and yields a null result.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Locale;

/**
 * Substring
 * 
 */
@RevisionInfo(
   revision = "$Revision: 61735 $",
   name = "$Name: 16.0.0.687_201612052302 $")
public class Substring extends PipeOperation {

   final private static String //
   	KEY_START = "Start", //
      KEY_LENGTH = "Length"; //
   /**
    * Start defaults to "0" and Length to empty; execute reads Length with a fallback of -1, which
    * means "to the end".
    */
   private static Parameter opParameters[] = { //
      new Parameter(KEY_START, "long", "0"), //
      new Parameter(KEY_LENGTH, "long", "") //
   };

   /**
    * message key texts
    * 
    */
   private final static String //
      START_ABOVE_SIZE = "StartAboveSize", START_ABOVE_SIZE_TEXT = "The start index exceeds the size of the string.", //
      NUMBER_PARSE_FAILED = "NumberParseFailed", NUMBER_PARSE_FAILED_TEXT = "Parsing a parameter failed!";
   private static Message opMessages[] = { //
      // #1
      new Message("UnexpectedType", PipeOperationMessage.LVL_ERROR, "Unexpected type."), //
      // #2
      new Message(START_ABOVE_SIZE, PipeOperationMessage.LVL_WARN, START_ABOVE_SIZE_TEXT) };

   /** Name of operation */
   private static final String OP_NAME = "Substring";

   public Substring() {

   }

   @Override
   public String getDescriptionKey() {

      return "hflSubstringDesc";
   }

   @Override
   public String getExampleStr() {

      return "Example:\n<" + KEY_START + "> = '3', <" + KEY_LENGTH + "> = '9'\n  'OpenText Solution' => 'nText Sol'";
   }

   @Override
   public String getName() {

      return OP_NAME;
   }

   @Override
   public Result execute(Object in, PipeOperationContext context) {
   	final Locale locale = context.getLocale();
      String result = null;
      final String strValue = getValueAsString(in, context);
      if (strValue != null) {
         final PipeOperationCall call = context.getOperationCall();
         // The context locale is passed so the numeric parameters are parsed using that locale's
         // conventions.
         long begin = call.getAsLong(KEY_START, locale, 0L);
         long length = call.getAsLong(KEY_LENGTH, locale, -1L);
         if (begin < 0) {
            begin = 0;
         }
         if (begin < strValue.length()) {
            // The length is clamped to the end of the string. For "OpenText Solution" (17 chars),
            // start 3 and length 9 give 3+9=12<17, so substring(3,12) is "nText Sol"; start 10 and
            // length 20 give 30>=17, so the length becomes 7 and the result is "olution".
            if (length < 0 || begin + length >= strValue.length()) {
               length = strValue.length() - begin;
            }
            result = strValue.substring((int) begin, (int) (begin + length));
         } else {
            // This also covers the empty string, where even start 0 is not below the length; the
            // result is "" plus a warning, not an error.
            result = "";
            context.addOperationMessage(START_ABOVE_SIZE, in);
         }
      } else
         context.addOperationMessage("UnexpectedType", in);
      // The result stays null only when the input had no string form.
      return new Result(result);
   }

   @Override
   protected Parameter[] getParameterArray() {

      return opParameters;
   }

   @Override
   protected Message[] getMessageArray() {

      return opMessages;
   }

}
