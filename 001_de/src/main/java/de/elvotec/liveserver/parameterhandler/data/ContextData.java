/*
 * Wraps another InlineFunctionDatas and intercepts every NameBean whose source equals the
 * configured one (CONTEXT unless given). Those beans are answered from its own parameter handler,
 * and all other name beans are passed unchanged to the wrapped datas. Additional parameters always
 * come from the wrapped datas.
 */
package de.elvotec.liveserver.parameterhandler.data;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.Collection;

/**
 * Inline function datas that answer one source (by default CONTEXT) from a given parameter handler
 * and all other sources from other datas.
 */
public class ContextData implements InlineFunctionDatas {
    private final InlineFunctionDatas datas;
    private final ParameterHandler handler;
    private final AttributeConstants.Source source;

    public ContextData(InlineFunctionDatas datas, ParameterHandler handler) {
        this(datas, handler, AttributeConstants.Source.CONTEXT);
    }

    public ContextData(InlineFunctionDatas datas, ParameterHandler handler, AttributeConstants.Source source) {
        this.datas = datas;
        this.handler = handler;
        this.source = source;
    }

    /**
     * @return the datas of all other sources
     */
    public InlineFunctionDatas getDatas() {
        return datas;
    }

    public AttributeConstants.Source getSource() {
        return source;
    }

    /**
     * Enum identity comparison: a null configured source matches only name beans whose source is
     * also null.
     */
    private boolean isOwn(NameBean nameBean) {
        return nameBean.getSource() == source;
    }

    public Collection<Object> getAdditionalParameters() {
        return datas.getAdditionalParameters();
    }

    /**
     * Own-source beans report true without consulting the wrapped datas.
     */
    public boolean replaceSources(NameBean nameBean) {
        return isOwn(nameBean) || datas.replaceSources(nameBean);
    }

    public boolean executeInlineFunctions(NameBean nameBean) {
        return isOwn(nameBean) || datas.executeInlineFunctions(nameBean);
    }

    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        if (!isOwn(nameBean)) {
            return datas.getAttributeValue(nameBean, defaultValue);
        }
        // With no handler, or a result that BasicStringTool.isEmptyString counts as empty, the
        // default applies. A null default becomes "", so an own-source lookup never returns null.
        String result = handler != null ? handler.getParameter(nameBean.getAttributeName()) : null;
        if (BasicStringTool.isEmptyString(result)) {
            result = defaultValue != null ? defaultValue : "";
        }
        return result;
    }

    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        if (!isOwn(nameBean)) {
            return datas.getAttributeValues(nameBean, defaultValue);
        }
        String[] result = null;
        if (handler != null) {
            // Index -1 means the name had no bracket index, so all values of the full name are
            // read. For "title[2]", only the value at index 2 of "title" is read and wrapped in a
            // one-element array.
            if (nameBean.getIndex() == -1) {
                result = handler.getParameterValues(nameBean.getAttributeName());
            } else {
                String value = handler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
                result = value == null ? null : new String[] { value };
            }
        }
        // Falls back to a one-element array holding the default, or to the shared empty array when
        // the default is null.
        if (BasicStringTool.isStringArrayEmpty(result)) {
            result = defaultValue != null ? new String[] { defaultValue } : BasicPFS.EMPTYSTRINGARRAY;
        }
        return result;
    }

    public ParameterHandler getParameterHandler(NameBean nameBean) {
        return isOwn(nameBean) ? handler : datas.getParameterHandler(nameBean);
    }
}
