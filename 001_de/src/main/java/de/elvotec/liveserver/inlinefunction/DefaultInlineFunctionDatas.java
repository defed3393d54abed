/*
 * Answers attribute lookups for inline notations by asking the ParameterHandlers for the handler
 * of the notation's source and reading the attribute from it, and falling back to the notation's
 * default when nothing is found. Every source is replaced, functions run unless the constructor
 * turned them off, and inline functions are offered no additional parameters.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;

import java.util.Collection;
import java.util.Collections;

/**
 * Resolves the attributes of inline notations from given {@link ParameterHandlers}.
 */
public class DefaultInlineFunctionDatas implements InlineFunctionDatas {
    private final ParameterHandlers parameterHandlers;
    private final boolean executeFunctions;

    public DefaultInlineFunctionDatas(ParameterHandlers parameterHandlers) {
        // Functions that follow notations are run by default.
        this(parameterHandlers, true);
    }

    /**
     * @param executeFunctions false if the functions following a notation are not to be run
     */
    public DefaultInlineFunctionDatas(ParameterHandlers parameterHandlers, boolean executeFunctions) {
        this.parameterHandlers = parameterHandlers;
        this.executeFunctions = executeFunctions;
    }

    public ParameterHandlers getParameterHandlers() {
        return parameterHandlers;
    }

    public Collection<Object> getAdditionalParameters() {
        // Empty, so any inline function that needs objects beyond its call arguments in trailing
        // parameters never matches when this data source is used.
        return Collections.emptyList();
    }

    public boolean replaceSources(NameBean nameBean) {
        return true;
    }

    public boolean executeInlineFunctions(NameBean nameBean) {
        return executeFunctions;
    }

    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        ParameterHandler handler = getParameterHandler(nameBean);
        // With no handler for the source, the value counts as missing and the default applies.
        String result = handler != null ? handler.getParameter(nameBean.getAttributeName()) : null;
        if (BasicStringTool.isEmptyString(result)) {
            // A missing or empty value takes the default; a null default gives "", so this method
            // never returns null.
            result = defaultValue != null ? defaultValue : "";
        }
        return result;
    }

    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        String[] result = null;
        ParameterHandler handler = getParameterHandler(nameBean);
        if (handler != null) {
            // Index -1 reads all values under the attribute name; any other index reads the single
            // value at that index, looked up under the raw attribute name.
            if (nameBean.getIndex() == -1) {
                result = handler.getParameterValues(nameBean.getAttributeName());
            } else {
                String value = handler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
                if (value != null) {
                    result = new String[] { value };
                }
            }
        }
        if (BasicStringTool.isStringArrayEmpty(result)) {
            // No values, for example no handler or nothing at the index, gives the default as the
            // only value, or an empty array when there is no default.
            result = defaultValue != null ? new String[] { defaultValue } : BasicPFS.EMPTYSTRINGARRAY;
        }
        return result;
    }

    public ParameterHandler getParameterHandler(NameBean nameBean) {
        // Without ParameterHandlers every lookup is null, and the two getters above then return
        // the default.
        return parameterHandlers != null ? parameterHandlers.get(nameBean) : null;
    }
}
