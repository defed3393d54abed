package de.elvotec.idea.bb.declaration.validation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;

/**
 * Factory to create a Validator instance.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ValidatorFactory {

  /**
   * This names a class that does not implement Validator; passing it to getValidator leads to a
   * ClassCastException, which is not caught there.
   */
  public static final String VALIDATOR_CLASS_STANDARD_ACTION_HELPER = "de.elvotec.idea.bb.declaration.util.StandardActionHelper";

  /**
   * Creates a Validator with the given class.
   * 
   * @param classname Name of the class that implements Validator
   * @return Instance of the Validator
   */
  public static Validator getValidator(String classname) {
    // Stays null when the class cannot be found, instantiated or accessed, so callers must handle
    // a null result.
    Validator v = null;
      try {
        Class c = Class.forName(classname);
        // The class needs an accessible no-argument constructor. A class that is not a Validator
        // throws ClassCastException, which is not caught here.
        v = (Validator) c.newInstance();
      } catch (ClassNotFoundException e) {
        e.printStackTrace(Console.ignore);
      } catch (InstantiationException e) {
        e.printStackTrace(Console.ignore);
      } catch (IllegalAccessException e) {
        e.printStackTrace(Console.ignore);
      }
    return v;
  }

}
