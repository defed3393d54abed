package de.elvotec.xmaps.dynament.support;

import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.ParameterProcessor;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.dynament.XmlDynaMent;
import de.elvotec.xmaps.dynament.security.DynamentSecurityConstants;
import de.elvotec.xmaps.dynament.security.DynamentSecurityDeclaration;

import java.io.Serializable;
import java.util.Map;

/**
 * Processing context of the dynaments of a document (context type 2): it holds the session
 * (value "session"), the current project and content, the parameter handlers of the request and
 * one inline function parser and one constraints evaluation context for the whole document.
 */
public class XmlDynaMentProcessingContext extends XmlWebServerProcessingContext {

    /**
     * One list per context, created on first call and kept for the rest of the processing.
     */
    private ParameterHandlerList parameterHandlerList;

    private ParameterProcessor parameterProcessor;

    private XmlDynamentInlineFunctionDatas inlineFunctionDatas;

    private InlineFunctionParser inlineFunctionParser;

    private ConstraintsEvaluationContextImpl constraintsEvaluationContext;

    private RegExHelper regExHelper;

    public XmlDynaMentProcessingContext() {
        super();
    }

    /**
     * The type code of this context is fixed at 2.
     */
    @Override
    public int getType() {
        return 2;
    }

    /**
     * @return the session stored under the "session" key as iolet session
     */
    public IoletSession getIoletSession() {
        // Throws ClassCastException if the base session is not an IoletSession.
        return (IoletSession) getBaseSession();
    }

    /**
     * @return the name of the content being processed (value "rde-rd:contentname")
     */
    public String getCurrentContentId() {
        return getValue("rde-rd:contentname", String.class);
    }

    /**
     * @return the parameter handlers of this processing, created on first use
     */
    public ParameterHandlerList getParameterHandlerList() {
        if (parameterHandlerList == null) {
            parameterHandlerList = new ParameterHandlerList();
        }
        return parameterHandlerList;
    }

    /**
     * @return the processor that evaluates parameter comparisons, created on first use
     */
    public ParameterProcessor getParameterProcessor() {
        if (parameterProcessor == null) {
            parameterProcessor = new ParameterProcessor();
        }
        return parameterProcessor;
    }

    /**
     * @return the regular expression helper of this processing, created on first use
     */
    public RegExHelper forceRegExHelper() {
        if (regExHelper == null) {
            regExHelper = new RegExHelper();
        }
        return regExHelper;
    }

    /**
     * Returns the inline function parser of this processing; it is created once and then set to
     * the given dynament and its element.
     */
    @Override
    public InlineFunctionParser forceInlineFunctionParser(XmlDynaMent dynament) {
        // The shared data object is retargeted on every call, even when the parser already exists.
        XmlDynamentInlineFunctionDatas datas = getInlineFunctionDatas();
        // This comes before the parser is created, so the first parser already sees this dynament.
        datas.setDynament(dynament, getDynamentElement());
        if (inlineFunctionParser == null) {
            // The parser is built once over the same data object, so later calls reach it only
            // through setDynament above.
            inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(datas);
        }
        return inlineFunctionParser;
    }

    /**
     * @return the inline function data of this processing, created on first use
     */
    @Override
    public XmlDynamentInlineFunctionDatas getInlineFunctionDatas() {
        if (inlineFunctionDatas == null) {
            inlineFunctionDatas = new XmlDynamentInlineFunctionDatas(null, this);
        }
        return inlineFunctionDatas;
    }

    /**
     * Returns the constraints evaluation context for the user and content of this processing. One
     * context serves the whole processing; each call resets its result and hands it the inline
     * function parser of the given dynament.
     */
    public ConstraintsEvaluationContextImpl getConstraintsEvaluationContext(XmlDynaMent dynament) {
        if (constraintsEvaluationContext == null) {
            // The user and the "rde-rd:content" value are fixed at the first call; later changes
            // to them are not picked up.
            constraintsEvaluationContext =
                    new ConstraintsEvaluationContextImpl(getUser(), (StandardContent) getValue("rde-rd:content"));
            // The session is put in only once, at creation.
            constraintsEvaluationContext.putValue("session", getBaseSession());
        }
        // The one context is reused for every dynament, so each call must clear the result of the
        // previous one.
        constraintsEvaluationContext.init();
        // This also retargets the shared inline function data to this dynament.
        constraintsEvaluationContext.setInlineFunctionParser(forceInlineFunctionParser(dynament));
        return constraintsEvaluationContext;
    }

    /**
     * Returns the dynament security declaration selected in the session (value
     * {@link DynamentSecurityConstants#SESSION_SELECTED_SECURITY}) among the declarations of the
     * current project, or null if none is selected or known.
     */
    public DynamentSecurityDeclaration getDynamentSecurityDeclaration() {
        DynamentSecurityDeclaration result = null;
        Session session = getBaseSession();
        String projectId = getCurrentProjectId();
        // Without a session or a current project, the answer is null.
        if (session != null && projectId != null) {
            Serializable selected = session.getValues().get(DynamentSecurityConstants.SESSION_SELECTED_SECURITY);
            if (selected != null) {
                Map<String, DynamentSecurityDeclaration> declarations = DynamentSecurityDeclaration.getInstance(projectId);
                if (declarations != null) {
                    // The selected value is turned into a string to key the map of declarations.
                    result = declarations.get(selected.toString());
                }
            }
        }
        return result;
    }
}
