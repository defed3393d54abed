package de.elvotec.xmaps.constraints;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionCallback;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.xmaps.constraints.expressions.ReplaceData;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.List;

/**
 * The context in which constraint expressions are evaluated: the user and content they are
 * evaluated for, the result and comments of the evaluation, and the inline function parser that
 * resolves inline notations in the constraints.
 */
public interface ConstraintsEvaluationContext extends InlineFunctionCallback {

    /** Resets result, comment, debug text and error message before an evaluation. */
    void init();

    /**
     * Content, user and API user are what the constraints are evaluated for; this interface offers
     * no setters for them.
     */
    StandardContent getContent();

    User getUser();

    CoaUser getCoaUser();

    ParameterHandler getParameterHandler();

    void setParameterHandler(ParameterHandler parameterHandler);

    /** Notes that a constraint exists, so that "no result yet" becomes result 0. */
    void noteConstraintExistence();

    /**
     * Sets result and comment together; init() resets both before the next evaluation.
     */
    void setResult(int aResult, String aComment);

    int getResult();

    void addComment(String aComment);

    String getComment();

    void setCollectAll(boolean aFlag);

    boolean getCollectAll();

    InlineFunctionParser getInlineFunctionParser();

    void setInlineFunctionParser(InlineFunctionParser inlineFunctionParser);

    boolean isCollectData();

    void setCollectData(boolean collectData);

    boolean isCachable();

    void initReplaceData();

    List<ReplaceData> getReplaceDatas();

    void addReplaceData(ReplaceData replaceData);

    String getDebugString();

    String getErrorMessage();

    void setErrorMessage(String errorMessage, boolean override);

    /**
     * Adds to the debug text that getDebugString returns; init() clears it.
     */
    void appendDebugText(String text);

    /** @return the document request protocol of the evaluation, created if there is none */
    DocumentRequestProtocol forceDocumentRequestProtocol();
}
