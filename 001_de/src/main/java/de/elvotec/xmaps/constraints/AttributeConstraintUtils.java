/*
 * Maps an integer operator index to a display label by looking up one fixed resource key in the
 * given localization bundle. The method is static and keeps no state; the bundle alone decides the
 * returned text for each key.
 */
package de.elvotec.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.i18n.CisResourceBundle;

/**
 * Helperclass for attribute constraint operators
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeConstraintUtils {

    /**
     * Create a localized label for the operator.
     *
     * @param rsrc the resource bundle for localisation
     * @param operatorIndex the index of the operator
     * @return the compare string to display as label
     */
    public static String getLabelFromOp(CisResourceBundle rsrc, int operatorIndex) {
        // Each case returns at once, so there is no fall-through. For example, index 4 looks up
        // strOpGreaterThan in rsrc and returns whatever the bundle yields for that key.
        switch (operatorIndex) {
            case 0: {
                return rsrc.get("strOpContains");
            }
            case 1: {
                return rsrc.get("strOpEqual");
            }
            case 2: {
                return rsrc.get("strOpEqualMulti");
            }
            case 3: {
                return rsrc.get("strOpNotEqual");
            }
            case 4: {
                return rsrc.get("strOpGreaterThan");
            }
            case 5: {
                return rsrc.get("strOpGreaterEqual");
            }
            case 6: {
                return rsrc.get("strOpLessThan");
            }
            case 7: {
                return rsrc.get("strOpLessEqual");
            }
            case 8: {
                return rsrc.get("strOpContainsAny");
            }
            case 9: {
                return rsrc.get("strOpContainsAll");
            }
            case 10: {
                return rsrc.get("strOpExistsInAny");
            }
            case 11: {
                return rsrc.get("strOpExistInAll");
            }
            case 12: {
                return rsrc.get("strOpNotContainsAny");
            }
            case 13: {
                return rsrc.get("strOpNotContainsAll");
            }
            case 14: {
                return rsrc.get("strOpNotExistsInAny");
            }
            case 15: {
                return rsrc.get("strOpNotExistsInAll");
            }
            case 16: {
                return rsrc.get("strOpAdd");
            }
            case 17: {
                return rsrc.get("strOpAddList");
            }
            case 18: {
                return rsrc.get("strOpSet");
            }
            case 19: {
                return rsrc.get("strOpConcat");
            }
            // There is no case for 20, so the numbering resumes at 21 with the increase and
            // decrease keys.
            case 21: {
                return rsrc.get("strOpIncrease");
            }
            case 22: {
                return rsrc.get("strOpDecrease");
            }
            // Any index without a case, such as 20, a negative value or anything above 22, returns
            // the fixed English text "unknown operator" and never consults the bundle.
            default: {
                return "unknown operator";
            }
        }//switch
    }

}
