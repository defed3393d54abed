/*
 * Holds a condition expression given at construction and returns it unchanged, and reports one
 * fixed type for every instance.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.common.cache.CoaCacheEntryCondition;
import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaCacheEntryConditionImpl implements CoaCacheEntryCondition {

    private String expression;


    public CoaCacheEntryConditionImpl(String expression) {
        this.expression = expression;
    }


    public String getExpression() {
        return expression;
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.cache.CoaCacheEntryCondition#getType()
     */
    @Override
    public int getType() {
        // The type is the constant 1 for every instance, whatever the expression holds.
        return 1;
    }
}
