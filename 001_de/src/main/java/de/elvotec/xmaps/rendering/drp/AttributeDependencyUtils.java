/*
 * Static helpers that write report text for expression, write and user-attribute-condition
 * dependencies into a caller's StringBuilder, and list the attributes an expression refers to. The
 * report methods wrap tags in marker characters, mask values with asterisks when the password flag
 * is set, and end with the origin comment when one exists. appendValue is shared by them to
 * flatten string arrays into text.
 */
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

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class AttributeDependencyUtils {

    /**
     * Extract a list with all used attributes
     *
     * @return list of entries with a format like RC:attributename
     */
    public static List<String> getAllUsedAttributes(ExpressionAttributeDependency attributeDependency)
    {
	// Works by evaluating the expression against a fresh context in collect mode, with an empty
	// list handed to that context's inline-function parser; after evaluation the list is read
	// back. Each entry becomes source name, ':' and attribute name, e.g. source RC and attribute
	// lang give 'RC:lang'. When the list stays empty the result is an empty list.
	List<String> result = new ArrayList<>();
	ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl();
	context.setCollectData(true);
	List<NotationValue> notationValues = new ArrayList<>();
	context.getInlineFunctionParser().setNotationValues(notationValues);
	Expression expression = attributeDependency.getExpression();
	// evaluated only to collect the notation values
	expression.evaluate(context);
	String value;
	if(!notationValues.isEmpty()) {
	    for(NotationValue notationvalue : notationValues) {
		value = notationvalue.getNameBean().getSource().getName() + ":" + notationvalue.getNameBean().getAttributeName();
		result.add(value);
	    }
	}
	return result;
    }

    /**
     * Writes nothing for an empty expression. Otherwise it writes the expression's own report,
     * then '==' and the expected result, e.g. '...==true', then ' in ' and the origin comment if
     * one is set.
     */
    public static void appendReportAsHtml(StringBuilder buffer, ExpressionAttributeDependency attributeDependency)
    {
	AndExpression expression = attributeDependency.getExpression();
	if (expression.size() > 0) {
	    expression.appendReportAsHtml(buffer);
	    buffer.append("==").append(attributeDependency.isExpectedResult());
	    if (attributeDependency.getOriginComment() != null) {
		buffer.append(" in ").append(attributeDependency.getOriginComment()).append(" ");
	    }
	}
    }

    /**
     * The name part (source name:value in B tags, operator, value) is written only for a specified
     * source and a name bean other than the default one. The cookie part, the Write marker and the
     * origin comment are written in every case. A set password flag masks both the value and the
     * cookie name with asterisks.
     */
    @SuppressWarnings({"ConstantConditions"})
    public static void appendReportAsHtml(StringBuilder buffer, WriteAttributeDependency writeAttributeDependency)
    {
	if ((writeAttributeDependency.getNameBean().getSource() != AttributeConstants.Source.UNSPECIFIED)
		&& !UserAttributeCondition.DEFAULT_NAMEBEAN.equals(writeAttributeDependency.getNameBean())) {
	    buffer.append("\uf777<").append("B").append("\uf777>");
	    buffer.append(writeAttributeDependency.getNameBean().getSourceName()).append(":");
	    buffer.append(writeAttributeDependency.getNameBean().getValue()).append("\uf777<").append("/B").append("\uf777>");
	    buffer.append("  ").append(writeAttributeDependency.getOperatorName()).append("  ");
	    if (writeAttributeDependency.isPasswordFlag()) {
		buffer.append("*****");
	    } else {
		appendValue(buffer, writeAttributeDependency.getValue());
	    }
	}
	buffer.append(" (cookie=");
	if (writeAttributeDependency.isPasswordFlag()) {
	    buffer.append("*****");
	} else {
	    appendValue(buffer, writeAttributeDependency.getCookieName());
	}
	buffer.append(")");
	// The flags array is read by fixed index, so a non-null array needs at least three slots: 2
	// for nonpersistent, 1 for password, 0 for readonly. Each null slot is left out, so an
	// all-null array gives an empty list.
	if (writeAttributeDependency.getAttributeFlags() != null) {
	    buffer.append("\uf777<").append("ul").append("\uf777>");
	    if (writeAttributeDependency.getAttributeFlags()[2] != null) {
		buffer.append("\uf777<").append("li").append("\uf777>");
		buffer.append("set-nonpersistent=").append(
			writeAttributeDependency.getAttributeFlags()[2]);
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
     * Same name-part rule as the write report, plus a null check on the name bean. For mode 0 a
     * bracketed part follows: the attribute value, plus any non-empty default, or asterisks
     * instead, then '=' and the result, e.g. ' (de [default:en]=true)'. Any other mode adds
     * nothing here. The rule is appended last, when present.
     */
    public static void appendReportAsHtml(StringBuilder buffer,
	    UserAttributeCondition uac)
    {
	if ((uac.getNameBean() != null) && (uac.getNameBean().getSource() != AttributeConstants.Source.UNSPECIFIED)
		&& !UserAttributeCondition.DEFAULT_NAMEBEAN.equals(uac.getNameBean())) {
	    buffer.append("\uf777<").append("B").append("\uf777>");
	    buffer.append(uac.getNameBean().getSourceName()).append(":");
	    buffer.append(uac.getNameBean().getValue()).append("\uf777<").append("/B").append("\uf777>");
	    buffer.append("  ").append(uac.getOperatorName()).append("  ");
	    if (uac.isPasswordFlag()) {
		buffer.append("*****");
	    } else {
		appendValue(buffer, uac.getAttrOpValue());
	    }
	}
	switch (uac.getMode()) {
	    case 0:
		buffer.append(" (");
		if (uac.isPasswordFlag()) {
		    buffer.append("*****");
		} else {
		    appendValue(buffer, uac.getAttrValue());
		    if ((uac.getDefaultAttributeValue() != null) &&
			    (uac.getDefaultAttributeValue().length() > 0)) {
			buffer.append(" [default:");
			appendValue(buffer, uac.getDefaultAttributeValue());
			buffer.append("]");
		    }
		}
		buffer.append("=").append(uac.getResult()).append(")");
		break;
	}
	if (uac.getOriginatorComment() != null) {
	    buffer.append(" in ").append(uac.getOriginatorComment()).append(" ");
	}
	if (uac.getRule() != null) {
	    buffer.append("\uf777<").append("B").append("\uf777>").append(" [rule=").append(uac.getRule()).append("] ")
		    .append("\uf777<").append("/B").append("\uf777>");
	}
    }

    /**
     * String arrays go through getParameterValuesAsString; anything else goes to
     * StringBuilder.append, so a null value becomes the text 'null'.
     */
    public static void appendValue(StringBuilder buffer, Object value)
    {
	if (value instanceof String[]) {
	    buffer.append(BasicParameterHandlerHelper.getParameterValuesAsString((String[]) value));
	} else {
	    buffer.append(value);
	}
    }
}
