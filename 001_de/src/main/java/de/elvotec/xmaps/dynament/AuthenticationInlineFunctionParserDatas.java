/*
 * Supplies attribute values and handlers to inline function parsing for one user. USER-source
 * lookups are answered from a UserParameterHandler built around that user in the constructor, and
 * every other source is delegated to the wrapped basic datas. Sources are replaced and inline
 * functions executed for every name bean, and no additional parameters are offered.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.Collection;
import java.util.Collections;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationInlineFunctionParserDatas implements InlineFunctionDatas {

    protected InlineFunctionDatas basicdatas;
    protected User user;
    protected UserParameterHandler userparamhandler;

    /**
     * constructor
     */
    public AuthenticationInlineFunctionParserDatas(InlineFunctionDatas aBasicdatas, User aUser) {
        basicdatas = aBasicdatas;
        user = aUser;
        // The user handler is created once here and serves every USER lookup for the life of this
        // object.
        userparamhandler = new UserParameterHandler(user);
    }

    /**
     * get additional parameters
     */
    public Collection<Object> getAdditionalParameters() {
        return Collections.emptyList();
    }

    //--------------------------------------
    // sources
    //--------------------------------------

    /**
     * replace sources
     */
    public boolean replaceSources(NameBean inlinefunctionattribute) {
        return true;
    }

    /**
     * execute inlinefunctions ?
     */
    public boolean executeInlineFunctions(NameBean inlinefunctionattribute) {
        return true;
    }

    //--------------------------------------
    // attributes
    //--------------------------------------

    /**
     * get attribute value
     */
    public String getAttributeValue(NameBean theNameBean, String aDefaultValue) {
        // The result starts empty. An empty result, including the case where basicdatas is null,
        // falls back to aDefaultValue, so the USER branch applies the default only through the
        // check below.
        String theResultValue = "";

        if (theNameBean.getSource() == AttributeConstants.Source.USER) {
            if (userparamhandler != null) {
                theResultValue = userparamhandler.getParameter(theNameBean.getAttributeName());
            }
        } else {
            if (basicdatas != null) {
                theResultValue = basicdatas.getAttributeValue(theNameBean, aDefaultValue);
            }
        }

        if (BasicStringTool.isEmptyString(theResultValue)) {
            theResultValue = aDefaultValue;
        }
        return theResultValue;
    }

    /**
     * get attribute values
     */
    public String[] getAttributeValues(NameBean theNameBean, String aDefaultValue) {
        String[] theResultValues = null;
        if (theNameBean.getSource() == AttributeConstants.Source.USER) {
            if (userparamhandler != null) {
                // Index -1 means all values under the attribute name. Any other index reads one
                // value under the raw name and wraps it in a one-element array; for example, index
                // 1 holding x gives {x}. A missing indexed value leaves the result null.
                if (theNameBean.getIndex() == -1) {
                    theResultValues = userparamhandler.getParameterValues(theNameBean.getAttributeName());
                } else {
                    String theValue = userparamhandler.getParameter(theNameBean.getRawAttributeName(), theNameBean.getIndex());
                    if (theValue != null) {
                        theResultValues = new String[]{theValue};
                    }
                }
            }
        } else {
            if (basicdatas != null) {
                theResultValues = basicdatas.getAttributeValues(theNameBean, aDefaultValue);
            }
        }
        // A result that isStringArrayEmpty reports as empty is replaced by a one-element array
        // holding aDefaultValue.
        if (BasicStringTool.isStringArrayEmpty(theResultValues)) theResultValues = new String[]{aDefaultValue};

        return theResultValues;
    }

    //--------------------------------------
    // parameterhandler
    //--------------------------------------

    /**
     * get parameter handler
     */
    public ParameterHandler getParameterHandler(NameBean theNameBean) {
        ParameterHandler theResultParameterHandler = null;
        if (theNameBean.getSource() == AttributeConstants.Source.USER) {
            theResultParameterHandler = userparamhandler;
        } else {
            // Non-USER handlers come from basicdatas, so handler access and value reads use the
            // same source for each name bean.
            theResultParameterHandler = basicdatas.getParameterHandler(theNameBean);
        }
        return theResultParameterHandler;
    }

}
