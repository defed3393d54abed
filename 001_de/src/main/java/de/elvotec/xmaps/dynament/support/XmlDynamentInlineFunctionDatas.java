/*
 * Supplies attribute values to inline functions while a dynament is processed. A NameBean is
 * resolved in one of two ways: an XPath source is evaluated against the processing context, and
 * any other source is read through a parameter handler from XmlDynamentHelper. When nothing is
 * found, the caller's default value is used. When protocol is switched on and not ignored, each
 * read is recorded as a user-attribute condition in the context's document request protocol. The
 * context, the current dynament and the two protocol flags are state shared across calls and are
 * set by the caller through the setters.
 */
package de.elvotec.xmaps.dynament.support;

import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.PFS;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandlerBean;
import de.elvotec.xmaps.dynament.XmlDynaMent;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo(revision="$Revision: 68275 $", name="$Name: 16.0.0.687_201612052302 $")
public class XmlDynamentInlineFunctionDatas
                implements InlineFunctionDatas
{
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Returned instead of the real values when the handler flags the attribute as a password and
     * the source is not USER; the same static array is handed out on every such call.
     */
    private static final String[] PASSWORDRESULT = { "*****" };
    /**
     * A whole-value request whose bean equals this one, the USER source with attribute rde-groups,
     * gets permission groups added to the values read from the handler.
     */
    private static final NameBean USERGROUPNAMEBEAN = new NameBean(AttributeConstants.Source.USER, "rde-groups");
    /**
     * Replaced together with the element by setDynament; used to reach the inline function parser
     * and to look up parameter handlers.
     */
    private XmlDynaMent dynament;
    private Element dynamentElement;
    private final XmlDynaMentProcessingContext context;
    /**
     * Starts false, so no conditions are protocolled until setDoProtocol(true) is called.
     */
    private boolean doProtocol;
    /**
     * When true it suppresses protocolling even if doProtocol is true.
     */
    private boolean ignoreProtocol;
    /**
     * Holds the context followed by its base session, in that order, for the inline function
     * machinery.
     */
    private final Collection<Object> additionalParameters;

    /**
     * The context must be non-null, because its base session and dynament element are read here.
     */
    public XmlDynamentInlineFunctionDatas(XmlDynaMent dynament, XmlDynaMentProcessingContext context) {
        this.context = context;
        this.dynament = dynament;
        this.additionalParameters = new ArrayList();
        this.additionalParameters.add(context);
        this.additionalParameters.add(context.getBaseSession());
        this.dynamentElement = context.getDynamentElement();
        this.ignoreProtocol = false;
    }

    public Collection<Object> getAdditionalParameters() {
        return this.additionalParameters;
    }

    /**
     * Returns true for any bean without looking at it.
     */
    public boolean replaceSources(NameBean bean) {
        return true;
    }

    public boolean executeInlineFunctions(NameBean bean) {
        return true;
    }

    /**
     * Returns the value array for one attribute. An empty attribute name yields just
     * {defaultValue}. Otherwise values are looked up, the default replaces a missing result, the
     * read is protocolled, and password values may be masked. For example, with a missing value
     * and default "x", the result is {"x"}; with a missing value and a null default, the result is
     * the empty array.
     */
    private String[] getAttributeValues(NameBean nameBean, String defaultValue, boolean bSingleValue) {
        String[] result = PFS.EMPTYSTRINGARRAY;
        if (!BasicStringTool.isEmptyString(nameBean.getAttributeName())) {
            boolean bDefaultValue = false;
            boolean protocolNullValue = false;
            boolean passwordFlag = false;
            ParameterHandler ph = null;
            String[] values;
            switch (nameBean.getSource()) {
                case XPATH:
                    // All XPath matches are joined into one string, so a found XPath value always
                    // gives a one-element result.
                    values = getValuesByRdeXPathExpression(nameBean.getAttributeName(), this.context);
                    if (BasicStringTool.isStringArrayEmpty(values)) {
                        bDefaultValue = true;
                        protocolNullValue = true;
                    }
                    else {
                        result = new String[] { BasicParameterHandlerHelper.getParameterValuesAsString(values) };
                    }
                    break;
                default:
                    // The parser's caller is set to this class while the handler is fetched and
                    // read, and is put back afterwards; because the catch swallows exceptions, the
                    // restore also runs after a failure.
                    String oldCoaller = this.context.forceInlineFunctionParser(this.dynament).getCaller();
                    try {
                        this.context.forceInlineFunctionParser(this.dynament).setCaller(getClass().getName());
                        ph = XmlDynamentHelper.getParameterHandler(this.dynament, this.context, nameBean, false);
                        passwordFlag = ph.isPasswordFlag(nameBean.getRawAttributeName());
                        // An index above -1 reads a single indexed value whatever bSingleValue is;
                        // -1 means all values of the attribute.
                        if ((bSingleValue) && (nameBean.getIndex() > -1)) {
                            values = new String[] { ph.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex()) };
                        }
                        else if (nameBean.getIndex() > -1) {
                            values = new String[] { ph.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex()) };
                        } else { 
                            values = ph.getParameterValues(nameBean.getRawAttributeName());
                            // Permission groups are added only on the all-values path, never for
                            // an indexed read.
                            if(nameBean.equals(USERGROUPNAMEBEAN)) {
                                PermissionGroupService permissionGroupService = Startup.getDiscoverSingleton().get(PermissionGroupService.class);
                                values = permissionGroupService.addPermissionGroups(context.getConstraintsEvaluationContext(dynament), values);
                            }
                        }
                        // An empty array, or one whose first string is empty, counts as missing
                        // and triggers the default.
                        if (BasicStringTool.isStringArrayEmptyFirstString(values)) {
                            bDefaultValue = true;
                            protocolNullValue = true;
                        }
                        else {
                            result = values;
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure is logged at info level and treated like a missing value,
                        // but protocolNullValue stays false, so the protocol records the default
                        // instead of null.
                        logLogger.info("", ex, new Object[0]);
                        bDefaultValue = true;
                    }
                    this.context.forceInlineFunctionParser(this.dynament).setCaller(oldCoaller);
            }
            // A null default leaves the missing result empty; it is then normalised to the empty
            // array below.
            if ((bDefaultValue) && (defaultValue != null)) {
                result = new String[] { defaultValue };
            }
            // A single-value read protocols the first element; a multi-value read protocols all
            // values joined by getParameterValuesAsString.
            Object protocolValue = "";
            if (!BasicStringTool.isStringArrayEmpty(result)) {
                if (bSingleValue) {
                    protocolValue = result[0];
                }
                else {
                    protocolValue = BasicParameterHandlerHelper.getParameterValuesAsString(result);
                }
            }
            else {
                result = PFS.EMPTYSTRINGARRAY;
            }
            // CONTEXT and XPATH reads are never protocolled, even when doProtocol is true.
            if ((!this.ignoreProtocol)
                            && (this.doProtocol)
                            && (AttributeConstants.Source.CONTEXT != nameBean.getSource())
                            && (AttributeConstants.Source.XPATH != nameBean.getSource())) {
                // The operation code is 1 for single-value reads and 2 for multi-value reads.
                int op = 1;
                if (!bSingleValue) {
                    op = 2;
                }
                // For a missing value, both value arguments are null; otherwise both carry
                // protocolValue.
                UserAttributeCondition uac = new UserAttributeCondition(nameBean, op, protocolNullValue ? null : protocolValue, protocolNullValue ? null : protocolValue, passwordFlag, null);

                uac.setResult(true);
                // For CONTENT sources the handler is cast so that its project, content name and
                // locale can be recorded as included content.
                if ((nameBean.getSource() == AttributeConstants.Source.CONTENT) &&
                        (ph != null)) {
                    LocalePolicyContentParameterHandlerBean contentParameterHandler = (LocalePolicyContentParameterHandlerBean)ph;
                    this.context
                                    .forceDocumentRequestProtocol()
                                    .addIncludedContentXML(contentParameterHandler
                                                    .getProjectName(),
                                                    contentParameterHandler
                                                                    .getContentName(),
                                                    contentParameterHandler
                                                                    .getLocale());
                }

                // The condition is tied to the identity of the content stored under
                // rde-rd:content, or to null when there is none.
                StandardContent oc = (StandardContent)this.context.getValue("rde-rd:content");
                this.context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null : BAO.StandardContent().getIdentity(oc));
            }
            // Masking happens after protocolling, which receives the password flag instead;
            // USER-source values are returned unmasked.
            if((passwordFlag) && (nameBean.getSource() != AttributeConstants.Source.USER)) {
                result = PASSWORDRESULT;
            }
        }
        else {
            result = new String[] { defaultValue };
        }
        return result;
    }

    /**
     * Returns the first value of a single-value read, or an empty string when the array is empty.
     */
    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        String[] values = getAttributeValues(nameBean, defaultValue, true);
        String result = "";
        if (!BasicStringTool.isStringArrayEmpty(values)) {
            result = values[0];
        }
        return result;
    }

    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        return getAttributeValues(nameBean, defaultValue, false);
    }

    public void setDoProtocol(boolean bDoProtocol) {
        this.doProtocol = bDoProtocol;
    }

    public boolean getDoProtocol() {
        return this.doProtocol;
    }

    public void setDynament(XmlDynaMent dynament, Element dynamentElement) {
        this.dynament = dynament;
        this.dynamentElement = dynamentElement;
    }

    public boolean isIgnoreProtocol() {
        return this.ignoreProtocol;
    }

    public void setIgnoreProtocol(boolean bIgnoreProtocol) {
        this.ignoreProtocol = bIgnoreProtocol;
    }

    /**
     * Returns null, not an empty array, when no node matches, when every match has an empty value,
     * or when evaluation fails; the caller treats null as missing.
     */
    private String[] getValuesByRdeXPathExpression(String xPath, XmlProcessingContext context) {
        String[] result = null;
        try {
            ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] { "XmlDynamentInlineFunctionDatas.getValuesByRdeXPathExpression" });
            List<Node> nodes = XmlDynamentHelper.evaluateXPath(xPath, context);
            if (!nodes.isEmpty()) {
                List<String> resultList = new ArrayList();
                convertXPathResult(nodes, resultList);
                if (!resultList.isEmpty()) {
                    result = resultList.toArray(new String[resultList.size()]);
                }
            }
            ResponseTimer.endTransaction(rtt);
        }
        catch (Exception ex) {
            logLogger.info("", ex, new Object[0]);
        }
        return result;
    }

    /**
     * Null and empty node values are skipped, so nodes whose getNodeValue is null add nothing.
     */
    private void convertXPathResult(List<Node> nodeList, List<String> list) {
        for (Node node : nodeList) {
            String value = node.getNodeValue();
            if ((value != null) && (value.length() > 0)) {
                list.add(value);
            }
        }
    }

    /**
     * Same lookup as the default branch of getAttributeValues, but the parser's caller is left
     * unchanged.
     */
    public ParameterHandler getParameterHandler(NameBean nameBean) {
        ParameterHandler result = null;
        result = XmlDynamentHelper.getParameterHandler(this.dynament, this.context, nameBean, false);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("XmlDynamentInlineFunctionDatas:");
        sb.append("dynament=").append(this.dynament).append(';');
        sb.append("dynamentElement=").append(this.dynamentElement).append(';');
        sb.append("context=").append(this.context).append(';');
        sb.append("doProtocol=").append(this.doProtocol).append(';');
        sb.append("ignoreProtocol=").append(this.ignoreProtocol).append(';');

        return sb.toString();
    }
}
