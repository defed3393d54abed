package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.liveserver.inlinefunction.NotationValue;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.AndExpression;
import de.elvotec.xmaps.constraints.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 68570 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AttributeDependencyHelper {

    /**
     * Hidden constructor to avoid instantiations outside of this class.
     */
    private AttributeDependencyHelper() {
    }
    
    /**
     * Returns one "sourceName:attributeName" string for each notation value that evaluation
     * records, in the order they are recorded. Duplicates are kept, and the list is empty when the
     * expression references no attributes.
     */
    public static List<String> getAllUsedAttributes(ExpressionAttributeDependency attributeDependency) {
        List<String> result = new ArrayList<String>();
        
        // A fresh context with data collection switched on. The list must be registered on its
        // inline-function parser before evaluate runs, because evaluation fills that list as a
        // side effect.
        ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl();
        context.setCollectData(true);
        List<NotationValue> notationValues = new ArrayList<NotationValue>();
        context.getInlineFunctionParser().setNotationValues(notationValues);

        Expression expression =  attributeDependency.getExpression();
        //the collectData in the evaluation fills the notationValues list
        //the return value is not important
        expression.evaluate(context);
        
        
        if (!notationValues.isEmpty()) {
            for (NotationValue notationvalue : notationValues) {
                // For example, a source named "user" and the attribute "email" give "user:email".
                String value = notationvalue.getNameBean().getSource().getName()+":"+notationvalue.getNameBean().getAttributeName();
                result.add(value);
            }
        }
        
        return result;
    }

    /**
     * Writes nothing if the AND expression has no terms. Otherwise it writes the expression
     * report, then "==true" or "==false" for the expected result, then the origin comment if one
     * is set.
     */
    public static void appendReportAsHtml(StringBuilder buffer, ExpressionAttributeDependency attributeDependency) {
        AndExpression expression =  attributeDependency.getExpression();

        if (expression.size() > 0) {
            expression.appendReportAsHtml(buffer);
            buffer.append("==").append(attributeDependency. isExpectedResult());
            if (attributeDependency.getOriginComment() != null) {
                buffer.append(" in ").append(attributeDependency.getOriginComment()).append(" ");
            }
        }
    }
    /**
     * The name, operator and value part is written only when the name bean has a specified source
     * and is not DEFAULT_NAMEBEAN. The cookie, flags, [Write] marker and origin comment always
     * follow. The name bean must not be null, because it is dereferenced without a check.
     */
    public static void appendReportAsHtml(StringBuilder buffer, WriteAttributeDependency writeAttributeDependency) {
        if (writeAttributeDependency.getNameBean().getSource() != AttributeConstants.Source.UNSPECIFIED && 
                !UserAttributeCondition.DEFAULT_NAMEBEAN.equals(writeAttributeDependency.getNameBean())) {
            buffer.append("\uf777<").append("B").append("\uf777>");
            buffer.append(writeAttributeDependency.getNameBean().getSourceName()).append(":");
            buffer.append(writeAttributeDependency.getNameBean().getValue()).append("\uf777<").append("/B").append("\uf777>");
            buffer.append("  ").append(writeAttributeDependency.getOperatorName()).append("  ");

            if (writeAttributeDependency.isPasswordFlag()) {
                buffer.append("*****");
            } else {
                appendValue(buffer,writeAttributeDependency.getValue());
            }
        }
        buffer.append(" (cookie=");
        // When the password flag is set, the cookie name is masked as well as the value.
        if (writeAttributeDependency.isPasswordFlag()) {
            buffer.append("*****");
        } else {
            appendValue(buffer,writeAttributeDependency.getCookieName());
        }
        
        buffer.append(")");
        
        // The flags array is read at indices 2, 1 and 0, which map to nonpersistent, password and
        // readonly, so a non-null array needs at least three entries. Null entries are skipped,
        // but the list tags are still written even when every entry is null.
        if (writeAttributeDependency.getAttributeFlags() != null) {
            buffer.append("\uf777<").append("ul").append("\uf777>");
            
            if (writeAttributeDependency.getAttributeFlags()[2] != null) {
                buffer.append("\uf777<").append("li").append("\uf777>");                
                buffer.append("set-nonpersistent=").append(writeAttributeDependency.getAttributeFlags()[2]);                
                buffer.append("\uf777<").append("/li").append("\uf777>");
            }
            if (writeAttributeDependency.getAttributeFlags()[1] != null) {
                buffer.append("\uf777<").append("li").append("\uf777>");                
                buffer.append("set-password=").append(writeAttributeDependency.getAttributeFlags()[1]);                
                buffer.append("\uf777<").append("/li").append("\uf777>");
            }
            if (writeAttributeDependency.getAttributeFlags()[0] != null) {
                buffer.append("\uf777<").append("li").append("\uf777>");                
                buffer.append("set-readonly=").append(writeAttributeDependency.getAttributeFlags()[0]);                
                buffer.append("\uf777<").append("/li").append("\uf777>");
            }
            buffer.append("\uf777<").append("/ul").append("\uf777>");
        }
        
        buffer.append("\uf777<").append("B").append("\uf777>").append(" [Write] ").append("\uf777<").append("/B").append("\uf777>");

        if (writeAttributeDependency.getOriginComment() != null) {
            buffer.append(" in ").append(writeAttributeDependency.getOriginComment()).append(" ");
        }
    }

    /**
     * Unlike the write overload, this one tolerates a null name bean and then skips the name part.
     */
    public static void appendReportAsHtml(StringBuilder buffer, UserAttributeCondition uac) {
        if (uac.getNameBean() != null && uac.getNameBean().getSource() != AttributeConstants.Source.UNSPECIFIED && 
                !UserAttributeCondition.DEFAULT_NAMEBEAN.equals(uac.getNameBean())) {
            buffer.append("\uf777<").append("B").append("\uf777>");
            buffer.append(uac.getNameBean().getSourceName()).append(":");
            buffer.append(uac.getNameBean().getValue()).append("\uf777<").append("/B").append("\uf777>");
            buffer.append("  ").append(uac.getOperatorName()).append("  ");

            if (uac.isPasswordFlag()) {
                buffer.append("*****");
            } else {
                appendValue(buffer,uac.getAttrOpValue());
            }
        }
        
        // Only mode 0 appends the evaluated value, an optional default and the result. For
        // example, value "de", default "en" and result true give " (de [default:en]=true)". With
        // the password flag set the output is " (*****=true)", so the result stays visible. Any
        // other mode adds nothing here.
        int mode = uac.getMode();
        switch (mode) {
        case 0: {
            buffer.append(" (");
            if (uac.isPasswordFlag()) {
                buffer.append("*****");
            } else {
                appendValue(buffer,uac.getAttrValue());
                // The default is shown only when it is non-null and non-empty.
                if (uac.getDefaultAttributeValue() != null && uac.getDefaultAttributeValue().length() > 0) {
                    buffer.append(" [default:");
                    appendValue(buffer,uac.getDefaultAttributeValue());
                    buffer.append("]");
                }
            }
            buffer.append("=").append(uac.getResult()).append(")");
            break;
        }    
        default:
            break;
        }
        
      
        
        if (uac.getOriginatorComment() != null) {
            buffer.append(" in ").append(uac.getOriginatorComment()).append(" ");
        }
        if (uac.getRule() != null) {
            buffer.append("\uf777<").append("B").append("\uf777>").append(" [rule=").append(uac.getRule()).append("] ").append("\uf777<").append("/B").append("\uf777>");
        }
    }

    /**
     * String arrays are formatted by BasicParameterHandlerHelper. Any other value goes to
     * StringBuilder.append(Object), so null prints as "null".
     */
    public static void appendValue(StringBuilder buffer, Object valueObj) {
        if (valueObj instanceof String[]) {
            buffer.append(BasicParameterHandlerHelper.getParameterValuesAsString((String[])valueObj));            
        } else {
            buffer.append(valueObj);            
        }
    }
}
