/*
 * Base class for inline-function data sources that resolve attribute values through parameter
 * handlers chosen per NameBean. Both getters obtain a handler from getParameterHandler. That
 * method reuses a handler cached in a ParameterHandlerList when the helper allows it, and
 * otherwise asks the subclass's createParameterHandler for a new one and stores it. Missing or
 * empty values fall back to the given default or to an empty result, and getAttributeValue never
 * returns null.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;

import java.util.Collection;
import java.util.Collections;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractInlineFunctionDatas implements InlineFunctionDatas {
    /**
     * Per-instance cache of handlers keyed by NameBean, filled lazily by getParameterHandler.
     */
    private ParameterHandlerList parameterHandlerList;

    public AbstractInlineFunctionDatas() {
        parameterHandlerList = new ParameterHandlerList();
    }

    public Collection<Object> getAdditionalParameters() {
        return Collections.emptyList();
    }

    public boolean replaceSources(NameBean nameBean) {
        return true;
    }

    public boolean executeInlineFunctions(NameBean nameBean) {
        return true;
    }

    /**
     * A missing handler and an empty value are treated alike: the default is used, or "" when the
     * default is null.
     */
    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        ParameterHandler handler = getParameterHandler(nameBean);
        String result;
        if (handler != null) {
            result = handler.getParameter(nameBean.getAttributeName());
        } else {
            result = null;
        }
        if (BasicStringTool.isEmptyString(result)) {
            if (defaultValue != null) {
                result = defaultValue;
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * Index -1 asks for all values of the attribute. Any other index fetches the single value at
     * that position under the raw attribute name; for example, index 2 gives a one-element array,
     * or nothing if absent. An empty outcome becomes a one-element array holding the default, or
     * the empty array.
     */
    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        String[] result = BasicPFS.EMPTYSTRINGARRAY;
        ParameterHandler handler = getParameterHandler(nameBean);

        if (handler != null) {
            if (nameBean.getIndex() == -1) {
                result = handler.getParameterValues(nameBean.getAttributeName());
            } else {
                String value = handler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
                if (value != null) {
                    result = new String[] { value };
                }
            }
        } else {
            result = null; // unknown source
        }

        if (BasicStringTool.isStringArrayEmpty(result)) {
            if (defaultValue != null) {
                result = new String[] { defaultValue };
            } else {
                result = BasicPFS.EMPTYSTRINGARRAY;
            }
        }

        return result;
    }

    /**
     * Gets parameter handler matching {@link NameBean}.
     *
     * @param nameInfo the name info
     * @return the parameter handler or null if this instance cannot resolve
     */
    public ParameterHandler getParameterHandler(NameBean nameInfo) {
        // The cached handler is replaced when it is absent or when the helper says it cannot be
        // reused for this NameBean. The new handler is stored even if the subclass returned null.
        ParameterHandler result = parameterHandlerList.get(nameInfo);
        if (result == null || !BasicParameterHandlerHelper.canReUsed(nameInfo, result)) {
            result = createParameterHandler(nameInfo);
            parameterHandlerList.set(result, nameInfo);
        }
        return result;
    }

    abstract public ParameterHandler createParameterHandler(NameBean nameInfo);
}
