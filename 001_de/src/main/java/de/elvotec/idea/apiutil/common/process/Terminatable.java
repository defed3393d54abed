/*
 * Contract for objects that carry a termination flag and an integer termination priority,
 * comparable with one another.
 */
package de.elvotec.idea.apiutil.common.process;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface Terminatable extends Comparable {
    static final int TERMINATION_ORDER_FIRST = Integer.MIN_VALUE;
    static final int TERMINATION_ORDER_LAST = Integer.MAX_VALUE;
    /**
     * SECOND is MIN_VALUE plus 1000, THIRD is MIN_VALUE plus 2000, and PENULTIMATE is MAX_VALUE
     * minus 1000.
     */
    static final int TERMINATION_ORDER_SECOND = -2147482648;
    static final int TERMINATION_ORDER_THIRD = -2147481648;
    static final int TERMINATION_ORDER_PENULTIMATE = 2147482647;

    public void setToTerminate();

    public boolean isToTerminate();

    public void setTerminationPriority(int priority);

    public int getTerminationPriority();
}
