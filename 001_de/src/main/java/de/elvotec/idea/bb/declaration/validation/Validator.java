package de.elvotec.idea.bb.declaration.validation;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Interface to define methods for attribute value validation.  
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface Validator {

  /**
   * Default type used by the overloads that take no type argument.
   */
  int VALUE_TYPE_STRING = 1;

  /**
   * With an empty pattern, values of this type must parse as int or contain inline notation.
   */
  int VALUE_TYPE_NUMBER = 2;
  
  /**
   * String form of the number type, "2".
   */
  String VALUE_TYPE_NUMBER_STR = Integer.toString(VALUE_TYPE_NUMBER);

  int VALUE_TYPE_BOOLEAN = 3;

  /**
   * Checks if the given value matches the given regex.
   * 
   * @param pattern Regular expression
   * @param value Value to check
   * @return True if value matches the regular expression, otherwise false
   */
  boolean validate(String pattern, String value);

  /**
   * Checks if the values matches to the given pattern (regular expression).
   * 
   * @param pattern Regular expression
   * @param values Values to check
   * @return True if all value matches the regular expression, otherwise false
   */
  boolean validate(String pattern, String[] values);

  /**
   * Checks if the given value matches the given regex.
   * 
   * @param type Value type
   * @param pattern Regular expression
   * @param value Value to check
   * @return True if value matches the regular expression, otherwise false
   */
  boolean validate(int type, String pattern, String value);

  /**
   * Checks if the values matches to the given pattern (regular expression).
   * 
   * @param type Value type
   * @param pattern Regular expression
   * @param values Values to check
   * @return True if all value matches the regular expression, otherwise false
   */
  boolean validate(int type, String pattern, String[] values);

}
