package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

import java.util.Comparator;

/**
 * Class for sorting the dynamic entries of an AttributeDialog helper object
 * <hr>
 */

@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public final class AttributeDialogHelperComparator implements Comparator<AttributeDialogHelper>, AttributeConstants
{
    /** Number of item to be sorted by sequence number of dynamic element */
    public static final int BY_SEQ = 0;
    /** Variable for setting the kind of criteria for sorting */
    private int sortAttribute;

    /**
     * Sets the attribute to be used for sorting
     * 
     * @param aSortBy attribute to be used for sorting
     */
    public AttributeDialogHelperComparator(final int aSortBy)
    {
        sortAttribute = aSortBy;
    }

    /**
     * Use the sequence value a default for sorting
     */
    public AttributeDialogHelperComparator()
    {
        this(BY_SEQ);
    }

    /**
     * Main method for sorting the dynamic dialog elements. The sort can be done by the sequence number
     * 
     * @param one The first object to be compared
     * @param two The second object to be compared
     * @return A negative integer, zero or a positive integer depending if the first object is
     *         "smaller", "equal" or "greater" than the second object
     */
    @Override
    public int compare(final AttributeDialogHelper one, final AttributeDialogHelper two)
        throws ClassCastException
    {
        int result = 0;
        // Null sorts before any helper; two nulls are equal.
        if(one == null)
        {
            if(two == null)
            {
                return result;
            }
            return -1;
        }
        else if(two == null)
        {
            return 1;
        }
        // Every sort criterion currently sorts by sequence
        switch (sortAttribute)
        {
            // Every sort value, including BY_SEQ, falls into this branch, so the order is always
            // by sequence number.
            default:
            {
                // Sorting by sequence
                int firstInt = one.getDynSeqAttribute();
                int secondInt = two.getDynSeqAttribute();
                // Explicit comparisons avoid the overflow a subtraction of two sequence numbers
                // could cause.
                if(firstInt < secondInt)
                {
                    result = -1;
                }
                else if(firstInt == secondInt)
                {
                    result = 0;
                }
                else
                {
                    result = 1;
                }
                break;
            }
        }
        return result;
    }
}
