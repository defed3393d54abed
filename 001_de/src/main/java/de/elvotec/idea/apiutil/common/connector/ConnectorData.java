package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import java.io.Serializable;

/**
 * Data to a connector from the repository.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConnectorData implements Serializable {

    private static final long serialVersionUID = 420246840585020523L;
    /**
     * constraints of the connector
     */
    private Constraints constraints;
    /**
     * inlinefunctionparser
     */
    private InlineFunctionParser inlineFunctionParser;

    public ConnectorData(Session session, Constraints constraints2) {
        // The parser is bound to this session, so inline expressions in attribute values resolve
        // against that session.
        inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session));
        constraints = constraints2;
    }

    /**
     * Method to recieve the attribute data as string.
     *
     * @param connectorAttr Attribute to read from
     * @param name          attribute name
     * @return null if name not exists or attribute is null, else the value
     */
    public String getAttributeString(Attribute connectorAttr, String name) {
        Attribute attr = getAttribute(connectorAttr, name);
        // Inline expressions are replaced after the lookup, so the returned text is the resolved
        // value, not the raw stored one.
        return inlineFunctionParser.replaceInlineExpression(attr != null ? BAO.Attribute().get(attr) : null);
    }

    /**
     * Method to recieve the attribute data as string.
     *
     * @param connectorAttr Attribute to read from
     * @param name          attribute name
     * @param defaultValue  value to use if attribute not exist or is null
     * @return defaultValue if name not exists or attribute is null, else the value
     */
    public String getAttributeString(Attribute connectorAttr, String name, String defaultValue) {
        Attribute attr = getAttribute(connectorAttr, name);
        // The default value also goes through the inline parser, so a default may itself hold
        // inline expressions.
        return inlineFunctionParser.replaceInlineExpression(attr != null ? BAO.Attribute().get(attr) : defaultValue);
    }

    /**
     * gets an attribute
     *
     * @param connectorAttr Attribute to read from
     * @param name          Name to lookup
     * @return retreived attribute
     */
    public Attribute getAttribute(Attribute connectorAttr, String name) {
        return BAO.Attribute().getAttributeByNameNoEx(connectorAttr, name);
    }

    /**
     * gets an attribute as int
     *
     * @param connectorAttr Attribute to read from
     * @param name          Name to lookup
     * @param defaultValue  Fallback if value not an int
     * @return retrieved value or default
     */
    public int getAttributeInt(Attribute connectorAttr, String name, int defaultValue) {
        String attrStr = getAttributeString(connectorAttr, name);
        // A missing attribute passes a null string here, and the given default is what is expected
        // back.
        return BasicStringTool.toInt(attrStr, defaultValue);
    }

    /**
     * gets an attribute as boolean
     *
     * @param connectorAttr Attribute to read from
     * @param name          Name to lookup
     * @return retrieved value
     */
    public boolean getAttributeBoolean(Attribute connectorAttr, String name) {
        Attribute attr = getAttribute(connectorAttr, name);
        // A missing attribute counts as true, not false; only a present value is checked by
        // isPositive.
        return attr != null ? BasicStringTool.isPositive(inlineFunctionParser.replaceInlineExpression(BAO.Attribute().getValuesAsString(attr))) : true;
    }

    /**
     * returns constraints
     */
    public Constraints getConstraints() {
        return constraints;
    }

}
