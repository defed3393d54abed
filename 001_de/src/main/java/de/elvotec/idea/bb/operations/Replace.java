/*
 * Pipe operation that substitutes text in the input's string form, using the call's Search and
 * Replace values, literally or as a regular expression according to the boolean parameter. The
 * work is passed to RegExHelper. Input with no string form records an UnexpectedType error and is
 * passed on unchanged.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.RegExHelper;

/**
 * Replace
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class Replace extends PipeOperation {

   final private static String //
       KEY_SEARCH = "Search", //
       KEY_REPLACE = "Replace", //
       KEY_REGEXPRESSION = "Regular expression";//
   /**
    * Each entry gives name, type and default; search and replace default to empty and
    * regular-expression mode to false.
    */
   private static Parameter opParameters[] = { //
      new Parameter(KEY_SEARCH, "long", ""), //
      new Parameter(KEY_REPLACE, "long", ""), //
      new Parameter(KEY_REGEXPRESSION, "boolean", "false") //
   };
   private static Message opMessages[] = { //
      new Message("UnexpectedType", PipeOperationMessage.LVL_ERROR, "Unexpected type.")};

   /** Name of operation */
   private static final String OP_NAME = "Replace";

   public Replace() {

   }

   @Override
   public String getDescriptionKey() {

      return "hflReplaceDesc";
   }

   @Override
   public String getExampleStr() {

      return "Example:\n<" + KEY_SEARCH + "> = 'OpenText', <" + KEY_REPLACE + "> = 'Good'\n  'OpenText Solutions' => 'Good Solutions'";
   }

   @Override
   public String getName() {

      return OP_NAME;
   }

   @Override
   public Result execute(Object in, PipeOperationContext context) {

      String result = null;
      final String strValue = getValueAsString(in, context);
      if (strValue != null) {
         // A new helper is made on each run, so the regex flag of one call never carries over to
         // the next.
         final RegExHelper regExHelper = new RegExHelper();
         final PipeOperationCall call = context.getOperationCall();
         final String search = call.getAsString(KEY_SEARCH);
         final String replace = call.getAsString(KEY_REPLACE);
         regExHelper.setIsRegEx(call.getAsBoolean(KEY_REGEXPRESSION, false));
         result = regExHelper.substitute(search, replace, strValue);
      } else
         context.addOperationMessage("UnexpectedType", in);
      // When the input has no string form, or the substitution returns null, the original input
      // object is returned unchanged rather than null.
      return new Result((result != null) ? result : in);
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
