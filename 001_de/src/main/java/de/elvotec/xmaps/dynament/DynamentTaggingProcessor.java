/*
 * Adapts the generic tagging processor to dynament processing. process stores the context and
 * dynament in fields and then delegates to the superclass, so every callback made during that call
 * reads those fields: value processing, session, document and element lookups, and error
 * reporting. Each error callback reports through XmlDynamentHelper.reportError with its own fixed
 * negative code at level "Error" and then sets the error flag. The tag-assignment notice uses a
 * positive code at level "Info" and leaves the flag alone. Any callback that runs before the first
 * process call finds both fields null, so process must come first.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.tagging.api.TaggingMode;
import de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentTaggingProcessor extends AbstractTaggingProcessor
{
    private XmlDynaMent dynament;
    private XmlDynaMentProcessingContext context;

    /**
     * Both fields must be assigned before super.process, because the superclass calls back into
     * the overrides below, which read them. They are not cleared afterwards, so the instance keeps
     * the last context and dynament it was given.
     */
    public Element process(TaggingMode mode, XmlDynaMentProcessingContext context, XmlDynaMent dynament)
    {
        this.context = context;
        this.dynament = dynament;
        Element result = super.process(mode, context);
        // Only GETTAGS does extra work; every other mode returns the superclass result unchanged.
        switch (mode)
        {
        case GETTAGS:
            // Runs after the superclass has processed, giving the dynament's "tag" attribute
            // "tag-definitions" as its default value for the current context.
            dynament.setAttributeDefaultValue(context, "tag",
                                              "tag-definitions");
            break;
        default:
        }
        return result;
    }

    @Override
    public Element getElement()
    {
        // The element comes from the context, not from the stored dynament.
        return context.getDynamentElement();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addMissingParameterError(java.lang.String)
     */
    @Override
    public void addMissingParameterError(String text)
    {
        // Missing parameters are reported with code -301 at level "Error".
        XmlDynamentHelper.reportError(dynament, context, -301,
                                        "Error", text);
        // Set after reporting so the error state reflects the reported problem; every "Error"
        // callback here follows the same order.
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#processValue(java.lang.String)
     */
    @Override
    public String processValue(String value)
    {
        // Each value passes through the dynament's attribute-variable replacement with the current
        // context before the superclass uses it.
        String result = XmlDynamentHelper.replaceAttributeVariable(dynament, context, true, value);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addProjectNotFoundError(java.lang.String)
     */
    @Override
    public void addProjectNotFoundError(String text)
    {
        // A missing project is reported with code -320.
        XmlDynamentHelper.reportError(dynament, context, -320,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addTargetNotFoundError(java.lang.String)
     */
    @Override
    public void addTargetNotFoundError(String text)
    {
        // A missing target uses -35337. The tagging codes in this class range from -35331 to
        // -35339, each callback having its own.
        XmlDynamentHelper.reportError(dynament, context, -35337, "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addTaggingConfigurationServiceNotFoundError(java.lang.String)
     */
    @Override
    public void addTaggingConfigurationServiceNotFoundError(String text)
    {
        XmlDynamentHelper.reportError(dynament, context, -35333,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addTaggingConfigurationNotFoundError(java.lang.String)
     */
    @Override
    public void addTaggingConfigurationNotFoundError(String text)
    {
        XmlDynamentHelper.reportError(dynament, context, -35334,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addWrongParameterError(java.lang.String)
     */
    @Override
    public void addWrongParameterError(String text)
    {
        // A wrong parameter uses -311, next to the -301 used for missing parameters.
        XmlDynamentHelper.reportError(dynament, context, -311,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addTagDefinitionNotExistsError(java.lang.String)
     */
    @Override
    public void addTagDefinitionNotExistsError(String text)
    {
        XmlDynamentHelper.reportError(dynament, context, -35332,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addTaggingDefinitionExistsError(java.lang.String)
     */
    @Override
    public void addTaggingDefinitionExistsError(String text)
    {
        XmlDynamentHelper.reportError(dynament, context, -35331,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addTaggingNameEqualsRubricError(java.lang.String)
     */
    @Override
    public void addTaggingNameEqualsRubricError(String text)
    {
        XmlDynamentHelper.reportError(dynament, context, -35339,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#getSession()
     */
    @Override
    public Session getSession()
    {
        // The session is the context's base session, so it is only available after process has
        // stored a context.
        return context.getBaseSession();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#getDocument()
     */
    @Override
    public Document getDocument()
    {
        // The document is resolved through the dynament for the stored context, not taken from the
        // element's owner document.
        return dynament.getDocument(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#getRequestParameterHandler()
     */
    @Override
    public ParameterHandler getRequestParameterHandler()
    {
        // Request parameters are read through the handler for the request bean of the stored
        // context.
        return ParameterHandlerHelper.getHandler(context, null, NameBean.REQUEST_BEAN);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addMergeError(java.lang.String)
     */
    @Override
    public void addMergeError(String text)
    {
        XmlDynamentHelper.reportError(dynament, context, -35335,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addTagAssignmentAlreadyExistsInfo(java.lang.String)
     */
    @Override
    public void addTagAssignmentAlreadyExistsInfo(String text)
    {
        // Unlike the other callbacks, this one reports a positive code at level "Info" and does
        // not set the error flag, so an already existing assignment does not mark the processing
        // as failed.
        XmlDynamentHelper.reportError(dynament, context, 35338,
                                        "Info", text);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addLicenceError(java.lang.String)
     */
    @Override
    public void addLicenceError(String text)
    {
        XmlDynamentHelper.reportError(dynament, context, -35336,
                                        "Error", text);
        setHasErrors(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addError(java.lang.String, int)
     */
    @Override
    public void addError(String text, int code)
    {
        // Delegates with level "Error", so both addError variants end in the same report call.
        addError(text, code, "Error");
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor#addError(java.lang.String, int,
     * java.lang.String)
     */
    @Override
    public void addError(String text, int code, String level)
    {
        // The code and level are passed on as the caller gave them, and the error flag is set for
        // any level, including non-"Error" ones.
        XmlDynamentHelper.reportError(dynament, context, code, level, text);
        setHasErrors(true);
    }

    @Override
    public boolean checkTargetExistence()
    {
        // Returns true for every call, without any lookup in this class.
        return true;
    }
}
