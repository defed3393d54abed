/*
 * An attribute dependency made of an AND of expressions and the boolean result it is expected to
 * give. Its report is delegated to AttributeDependencyHelper.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.constraints.expressions.AndExpression;
import de.elvotec.xmaps.constraints.expressions.Expression;

@RevisionInfo(revision = "$Revision: 68570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExpressionAttributeDependency extends AttributeDependency {
    /**
     * Created once and final. getExpression returns this same instance, so terms added through it
     * or through addExpression are seen by every holder.
     */
    private final AndExpression andExpression = new AndExpression();
    /**
     * Defaults to true, so the report shows "==true" unless setExpectedResult(false) is called.
     */
    private boolean expectedResult = true;

    public ExpressionAttributeDependency() {
        super(DependencyType.EXPRESSION);
    }
        
    public void addExpression(Expression expression) {
        andExpression.add(expression);        
    }

    public AndExpression getExpression() {
        return andExpression;
    }

    public boolean isExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(boolean expectedResult) {
        this.expectedResult = expectedResult;
    }


    /**
     * Writes nothing when no expression has been added, because the helper skips an empty AND.
     */
    @Override
    public void appendReportAsHtml(StringBuilder buffer, CisResourceBundle rsrc) {
        AttributeDependencyHelper.appendReportAsHtml(buffer, this);
    }
    

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ExpressionAttributeDependency [");
        builder.append("andExpression=");
        builder.append(andExpression);
        builder.append(", expectedResult=");
        builder.append(expectedResult);
        builder.append("]");
        return builder.toString();
    }

}
