/*
 * Event action named DeclarationAction-CheckType that takes no parameters and whose process leaves
 * the context unchanged and returns null. Private helpers test a string against a type code, and
 * any code other than 2 or 3 is accepted.
 */
package de.elvotec.idea.bb.declaration.action;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventConstants;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.log.Console;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CheckTypeParamDeclAction extends DeclarationAction {

    private static final long serialVersionUID = 4478810525799176195L;


    @Override
    public String getActionName() {
        return "DeclarationAction-CheckType";
    }

    @Override
    public EventParameter[] getEventActionParameter() {
        return EventConstants.EMPTY_PARAM_ARRAY;
    }

    @Override
    public EventActionResult process(EventContext eventCtx) {
        return null;
    }

    /**
     * Dispatches on the type code: 1 means string, 2 number and 3 boolean. Unknown codes keep the
     * initial true, so type 7 with any value passes.
     */
    private boolean checkType(int type, String value) {
        boolean result = true;

        switch (type) {
            case 1:
                result = checkString(value);
                break;
            case 2:
                result = checkNumber(value);
                break;
            case 3:
                result = checkBoolean(value);
                break;
            default:
                break;
        } // switch type
        return result;
    }


    private boolean checkNumber(String newValue) {
        boolean result = false;
        // Any text Double.parseDouble accepts counts as a number, so "1e3" and "-0.5" pass, while
        // "abc" lands in the catch and yields false.
        try {
            Double.parseDouble(newValue);
            result = true;
        } catch (NumberFormatException e) {
            e.printStackTrace(Console.ignore);
        }
        return result;
    }

    private boolean checkString(String newValue) {
        return true;
    }

    private boolean checkBoolean(String newValue) {
        boolean result = false;
        // Case is ignored, so "TRUE" passes, while "yes" or null does not.
        if ("false".equalsIgnoreCase(newValue) || "true".equalsIgnoreCase(newValue))
            result = true;
        return result;
    }
}
