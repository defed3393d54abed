/*
 * Reads a string parameter from a ParameterHandler at the given path and runs it through an inline
 * function parser before returning it; serialize does nothing, so values only flow in through
 * deserialize.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.util.bean.Serializer;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class InlineFunctionSerializer implements Serializer<String> {
    /**
     * The parser is built once per serializer instance with a null session, and every deserialize
     * call reuses it.
     */
    private InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas((Session) null));

    @Override
    public void serialize(ParameterHandler ph, String path, String value) {}

    @Override
    public String deserialize(ParameterHandler ph, String path) {
        String result = ph.getParameter(path);
        result = inlineFunctionParser.replaceInlineExpression(result);
        return result;
    }
}
