/*
 * Holds the state of one constraint evaluation for a user and a content object: a numeric result,
 * accumulated comments, a debug text buffer, the first error message and a list of replace data.
 * init resets the per-run values and must run before appendDebugText or getDebugString, because
 * the debug buffer is created only there. Acting as the inline function parser's callback,
 * handleInlineNotation turns content, XPath and context notations into ReplaceData entries and
 * drops older entries that the new one contains. Recording any entry marks the run as not
 * cachable. The parameter handler and the inline parser are both built lazily on first request.
 */
package de.elvotec.xmaps.constraints;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.ProcessingContext;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionCallback;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.xmaps.constraints.expressions.ContentReplaceData;
import de.elvotec.xmaps.constraints.expressions.ReplaceData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Implementierung eines ConstraintsEvaluationContext
 *
 */
@RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConstraintsEvaluationContextImpl 
    extends ProcessingContext 
    implements InlineFunctionCallback, 
    ConstraintsEvaluationContext {

    /**
     * Final and set only in the constructors. The no-argument constructor leaves it null, so
     * getParameterHandler then builds its handler with a null user.
     */
    private final User user;
    private StandardContent content;
    /**
     * After init, -1 means no constraint has been noted yet. noteConstraintExistence moves it to
     * 0, and setResult overwrites it with any value.
     */
    private int evaluationResult;
    private String comment;
    private boolean collectAll;
    private ParameterHandler parameterHandler;
    private InlineFunctionParser inlineFunctionParser;
    private boolean collectData;
    private MemoryMonitorStringBuilder debugString;
    private String errorMessage;
    private List<ReplaceData> replaceDatas;
    /**
     * Set to true by init and cleared by every addReplaceData call. Nothing else in this class
     * sets it back to true.
     */
    private  boolean cachable;

    public ConstraintsEvaluationContextImpl(User aUser, StandardContent aContent) {
        user = aUser;
        content = aContent;
    }
    
    /**
     * Swaps in the new content and returns the previous one, so a caller can restore it
     * afterwards.
     */
    public StandardContent setContent(StandardContent content) {
        StandardContent result = this.content;
        this.content = content;
        return result;
    }

    /**
     * Replaces the content with a newly built object for the given project and content name,
     * passing (short)-1 and an empty string as the other arguments. Returns the replaced content.
     */
    public StandardContent setContent(String project, String contentName) {
        StandardContent result = this.content;
        this.content = BAO.StandardContent().newStandardContent((short)-1, contentName, "", project);
        return result;
    }
 
    
    @Override
    public void init() {
        // Only per-run values are reset here. collectAll, collectData, replaceDatas, the parameter
        // handler and the inline parser all keep their values across init calls.
        evaluationResult = -1;
        comment = null;
        debugString = new MemoryMonitorStringBuilder();
        errorMessage = null;
        cachable = true;
    }
    
    public ConstraintsEvaluationContextImpl(){
        user = null;
        content = null;
        collectData = false;
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#getContent()
     */
    public StandardContent getContent() {
        return (content);
    }

    public CoaUser getCoaUser() {
        return user;
    }
    
    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#getUser()
     */
    public User getUser() {
        return (user);
    }

    public ParameterHandler getParameterHandler(){
        // Built on first use from the current user and then reused until setParameterHandler
        // replaces it.
        if (parameterHandler == null){
            User user = getUser();
            parameterHandler = new UserParameterHandler(user);
        }
        return parameterHandler;
    }
    
    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#noteConstraintExistence()
     */
    public void noteConstraintExistence() {
        if (evaluationResult == -1) {
            evaluationResult = 0;
            // no result has been set yet, so switch from the default to 0
        }
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#setResult(int, java.lang.String)
     */
    public void setResult(int aResult, String aComment) {
        evaluationResult = aResult;
        // If aComment is null and no comment exists yet, the comment stays null. Once a comment
        // exists, string concatenation appends a null as the text "null".
        addComment(aComment);
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#getResult()
     */
    public int getResult() {
        return evaluationResult;
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#addComment(java.lang.String)
     */
    public void addComment(String aComment) {
        // Each further comment is appended after a newline separator; init resets the accumulated comment
        // to null.
        comment = (comment == null) ? aComment : comment + "\n" + aComment;
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#getComment()
     */
    public String getComment() {
        return comment;
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#setCollectAll(boolean)
     */
    public void setCollectAll(boolean aFlag) {
        collectAll = aFlag;
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#getCollectAll()
     */
    public boolean getCollectAll() {
        return collectAll;
    }

    //
    // Methoden des InlineFunctionCallback-Interfaces
    //
    public InlineFunctionParser getInlineFunctionParser() {
        // Created on first request and cached. If setInlineFunctionParser is called with null, the
        // next call creates a fresh parser.
        if (inlineFunctionParser == null) {
            inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();
        }
        return inlineFunctionParser;
    }

    public void setInlineFunctionParser(InlineFunctionParser inlineFunctionParser) {
        this.inlineFunctionParser = inlineFunctionParser;
    }
    
 
    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#isCollectData()
     */
    @Override
    public boolean isCollectData() {
        return collectData;
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#setCollectData(boolean)
     */
    public void setCollectData(boolean collectData) {
        this.collectData = collectData;
    }

    public boolean isCachable() {
        return cachable;
    }
    
    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#initReplaceData()
     */
    public void initReplaceData() {
        // This is the only method that clears the list, since init leaves it untouched. It does
        // not restore cachable.
        replaceDatas = null;
    }

    /**
     * @return ReplaceDatas for content attribute substitution in inline functions
     */
    public List<ReplaceData> getReplaceDatas() {
        return replaceDatas;
    }

    public void addReplaceData(ReplaceData replaceData) {
        // The list is allocated only when the first entry arrives, so getReplaceDatas returns null
        // until then.
        if (replaceDatas == null) {
            replaceDatas = new ArrayList<ReplaceData>();
        }
        // From here on, isCachable reports false until the next init.
        cachable = false;
        replaceDatas.add(replaceData);
    }

    /**
     * @see de.elvotec.xmaps.constraints.ConstraintsEvaluationContext#getDebugString()
     */
    public String getDebugString() {
        // Throws NullPointerException if init was never called, because debugString is assigned
        // only in init.
        return debugString.toString();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage, boolean override) {
        // The first message is kept. A later one replaces it only with override set: setting A,
        // then B without override keeps A, while B with override gives B.
        if (this.errorMessage == null || override) {
            this.errorMessage = errorMessage;
        }
    }

    public void appendDebugText(String text) {
        debugString.append(text);
    }

    public void handleInlineNotation(int startPosition, int endPosition,
            int endOfNotation, NameBean nameBean, String[] values,
            String defaultValue) {
        ReplaceData data = null;
        if (nameBean.getSource() == AttributeConstants.Source.CONTENT) {
            // When there is no current content, content notations record nothing.
            if (getContent() != null) {
                String projectName = nameBean.getInfo(0); 
                // An empty project falls back to the current content's project id. In the same
                // way, an empty content name below falls back to the current content's identity.
                if (BasicStringTool.isEmptyString(projectName)) {
                    projectName = getContent().getDbIdent().getProjectId();
                }
                String contentName = nameBean.getInfo(1);
                if (BasicStringTool.isEmptyString(contentName)) {
                    contentName = BAO.StandardContent().getIdentity(getContent());
                }
                String localePolicy = nameBean.getInfo(2);
                String locale = nameBean.getInfo(3);
                // Rebuilds the notation with every part filled in and spans startPosition to
                // endOfNotation. For example, project p, content c, policy x, locale de, attribute
                // a and no default give [#content:p:c:x:de:a##].
                data = new ContentReplaceData(startPosition, endOfNotation, "[#content"
                        + ":" + projectName
                        + ":" + contentName
                        + ":" + localePolicy
                        + ":" + locale
                        + ":" + nameBean.getAttributeName()
                        + "#" + (defaultValue==null?"":defaultValue) + "#]"
                        );
            }
        } else if (nameBean.getSource() == AttributeConstants.Source.XPATH  || nameBean.getSource() == AttributeConstants.Source.CONTEXT){
            // XPath and context notations keep the resolved values and span startPosition to
            // endPosition. Any other source records nothing.
            data = new ReplaceData(startPosition, endPosition, values);
        }
        if (data != null) {
            if (getReplaceDatas() != null) {
                // Contained entries are first collected into a separate set and removed
                // afterwards. Removing them inside the for-each loop over the same list would
                // throw ConcurrentModificationException.
                Collection<ReplaceData> toRemove = new HashSet<ReplaceData>();
                for (ReplaceData replaceData : getReplaceDatas()) {
                    if (data.contains(replaceData)) {
                        toRemove.add(replaceData);
                    }
                }
                getReplaceDatas().removeAll(toRemove);
            }
            // Goes through addReplaceData, so it also clears cachable and creates the list if
            // needed.
            addReplaceData(data);
        }
        
    }

    /**
     * Replaces the lazily built handler. Passing null makes the next getParameterHandler call
     * build a new UserParameterHandler.
     */
    public void setParameterHandler(ParameterHandler parameterHandler) {
        this.parameterHandler = parameterHandler;
    }

}
