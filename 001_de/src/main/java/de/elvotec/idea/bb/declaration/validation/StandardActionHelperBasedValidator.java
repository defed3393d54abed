package de.elvotec.idea.bb.declaration.validation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.declaration.util.StandardActionHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Validator implementation for validating attribute values. A StandardActionHelper is used to reuse the functionality of this class.
 */
@RevisionInfo(revision = "$Revision: 68930 $", name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings("rawtypes") // due to missing type parameters in Iterator
public class StandardActionHelperBasedValidator implements Validator {
  
  /*
   * (non-Javadoc)
   * 
   * @see de.elvotec.idea.bb.declaration.validation.Validator#validate(java.lang.String, java.lang.String)
   */
  public boolean validate(String pattern, String value) {
    return validate(VALUE_TYPE_STRING, pattern, value);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.elvotec.idea.bb.declaration.validation.Validator#validate(java.lang.String, java.lang.String[])
   */
  public boolean validate(String pattern, String[] values) {
    return validate(VALUE_TYPE_STRING, pattern, values);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.elvotec.idea.bb.declaration.validation.Validator#validate(int, java.lang.String, java.lang.String)
   */
  public boolean validate(int type, String pattern, String value) {
    return validate(type, pattern, new String[] { value });
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.elvotec.idea.bb.declaration.validation.Validator#validate(int, java.lang.String, java.lang.String[])
   */
  public boolean validate(int type, String pattern, String[] values) {
    // Both standard parameters are rebuilt on every call, so no state is shared between
    // validations and the instance can be reused.
    Map<String, EventParameter> standardParameters = new HashMap<String, EventParameter>();

    // create new standard parameter to define the type of the attribute
    EventParameter paramType = new EventParameter("STANDARD_PARAM_TYPE", type, 1);
    standardParameters.put("DeclarationStandardParam-Type", paramType);
    // create new standard parameter to define the pattern to check the allowed values (regular expression)
    EventParameter paramValues = new EventParameter("STANDARD_PARAM_VALUES", pattern, "");
    standardParameters.put("DeclarationStandardParam-Values", paramValues);

    // The helper is given no additional parameters; only the type and the pattern drive the check.
    List<EventParameter> additionalParameters = Collections.emptyList();

    StandardActionHelper helper =
        StandardActionHelper.newInstance(DeclarationHelper.getInstance().getAttributeSourceIndex("__UserAttribute__"), standardParameters,
            additionalParameters);
    // check all values with helper
    boolean valid = helper.checkAllValuesForValidity(values, "");
    // The integer check runs only for number type with a null or empty pattern, and only after the
    // helper accepted the values; a non-empty pattern leaves number values to the helper alone.
    if (valid && (type == VALUE_TYPE_NUMBER) && ((pattern == null) || (pattern.length() == 0))) {
      // check for inline function notation for number type
      for (int i = 0; i < values.length; i++) {
        try {
          // check for valid number
          if ((values[i] != null) && (values[i].length() > 0)) {
            // Null and empty entries are skipped here, so they never fail this check. A value such
            // as "12" passes, while "1.5" or "99999999999" throw and fall through to the inline
            // notation check.
            Integer.parseInt(values[i]);
          }
        } catch (NumberFormatException e) {
          // check for notation
          valid = checkForInlineNotation(values[i]);
          // The first non-integer value alone decides the result; later values are not checked.
          break;
        }
      }
    }
    return valid;
  }

  /**
   * Checks if the given value contains an inline function notation.
   * 
   * @param value String to check
   * @return True if the string contains an inline function notation, otherwise false
   */
  private boolean checkForInlineNotation(String value) {
    // The parser needs parameter handlers to resolve names; the dummy supplies an empty map
    // handler for every name.
    ParameterHandlers phs = new DummyParameterHandlers();
    DefaultInlineFunctionDatas ifd = new DefaultInlineFunctionDatas(phs);
    InlineFunctionParser ifp = InlineFunctionUtils.createInlineFunctionParser(ifd);
    String val = ifp.replaceInlineExpression(value);
    // A value counts as inline notation only if the parser changed it; text that comes back
    // unchanged is rejected.
    return !value.equals(val);
  }
  
  /**
   * Implementation for ParameterHandlers interface. This implementation is used to avoid NullPointerException in InlineFunction.
   */
  @RevisionInfo(revision = "$Revision: 68930 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class DummyParameterHandlers implements ParameterHandlers {
    
    /**
     * One empty handler is shared by every lookup, whatever name is asked for.
     */
    private ParameterHandler parameterHandler = new MapParameterHandler();

    public DummyParameterHandlers() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.parameterhandler.ParameterHandlers#get(de.elvotec.liveserver.parameterhandler.NameBean)
     */
    public ParameterHandler get(NameBean nameBean) {
      // The same handler is returned for any name, including null.
      return parameterHandler;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Iterable#iterator()
     */
    public Iterator iterator() {
      // Iteration is not supported; callers that iterate get null instead of an iterator.
      return null;
    }

  }

}
