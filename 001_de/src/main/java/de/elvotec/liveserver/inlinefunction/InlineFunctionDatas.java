package de.elvotec.liveserver.inlinefunction;

import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.Collection;

/**
 * Gives an {@link InlineFunctionParser} the values of the attributes that inline notations name,
 * and the additional parameters that inline functions may take (session, request, ...).
 */
public interface InlineFunctionDatas {

    /**
     * @return objects that are passed to an inline function whose trailing parameters take them
     */
    Collection<Object> getAdditionalParameters();

    /**
     * @return false if a notation naming this attribute is to be left in the text as it is
     */
    boolean replaceSources(NameBean nameBean);

    /**
     * @return false if the functions following a notation naming this attribute are not to be run
     */
    boolean executeInlineFunctions(NameBean nameBean);

    /**
     * @return the first value of the attribute, else defaultValue, else ""
     */
    String getAttributeValue(NameBean nameBean, String defaultValue);

    /**
     * @return the values of the attribute, else defaultValue as one value, else an empty array
     */
    String[] getAttributeValues(NameBean nameBean, String defaultValue);

    /**
     * @return the parameter handler of the source the name bean names, or null if unknown
     */
    ParameterHandler getParameterHandler(NameBean nameBean);
}
