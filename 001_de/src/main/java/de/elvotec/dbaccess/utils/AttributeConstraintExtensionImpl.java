/*
 * Evaluates attribute constraints against the current user's attributes while constraints are
 * checked for a piece of content. grantsRead picks one of two modes: mode 0 tests a user attribute
 * with the constraint's operator and value, records the test in the document request protocol and
 * updates the context's result. Any other mode writes the value into the user's attribute unless
 * the context already holds a failure, records a write dependency, and grants. The context result
 * is the state shared between constraints: -1 as set initially by ConstraintsFilterUtils, 0
 * fulfilled, 1 failed.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraintExtension;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.ParameterProcessor;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "")
public class AttributeConstraintExtensionImpl implements AttributeConstraintExtension {

    private static Logger contentLogger = LoggerFactory.getLogger(new LoggerId("content"));

    /**
     * Reused for every condition test made by this instance.
     */
    private final ParameterProcessor parameterProcessor = new ParameterProcessor();

    @Override
    public boolean grantsRead(Constraint constraint, ConstraintsEvaluationContext evaluationContext) {
        // Both casts assume these implementation types; any other constraint or context type fails
        // with ClassCastException.
        ConstraintsEvaluationContextImpl context = (ConstraintsEvaluationContextImpl) evaluationContext;
        AttributeConstraint dao = (AttributeConstraint) constraint;
        // Noted before evaluation, so the context learns a constraint was present whichever way it
        // turns out.
        context.noteConstraintExistence();
        contentLogger.trace("AttributeConstraint grantsRead? {}", new Object[] {BAO.AttributeConstraint().reportToString(dao)});
        boolean result = false;
        if (dao.getMode() == 0) {
            result = processConditionMode(dao, context);
        } else {
            result = processWriteMode(dao, context);
        }
        return result;
    }

    private boolean processConditionMode(AttributeConstraint dao, ConstraintsEvaluationContextImpl context) {
        boolean result = false;
        if (dao.getMode() == 0) {
            NameBean nameInfo = new NameBean(AttributeConstants.Source.USER, dao.getAttribute());
            // A processor result of 0 counts as a pass; any other value fails the condition.
            result = parameterProcessor.getResult(context.getParameterHandler(), nameInfo, dao.getOperatorIndex(), dao.getStringValue(), null) == 0;
            boolean passwordFlag = context.getParameterHandler().isPasswordFlag(dao.getAttribute());
            contentLogger.trace("AttributeConstraint grantsRead={}{}", new Object[] {result, BAO.AttributeConstraint().reportToString(dao)});
            UserAttributeCondition uac = new UserAttributeCondition(nameInfo, dao.getOperatorIndex(), dao.getStringValue(),
                    context.getParameterHandler().getParameter(dao.getAttribute()), passwordFlag, null);
            uac.setIsConstraint(true);
            uac.setResult(result);
            uac.addOriginatorComment("");
            StandardContent content = context.getContent();
            // The protocol entry carries the content identity, or null when the context has no
            // content.
            context.forceDocumentRequestProtocol().addAttributeCondition(uac, content == null ? null : BAO.StandardContent().getIdentity(content));
            if (!result) {
                // A failure always overwrites the context result, while a pass sets 0 only when
                // nothing is decided yet (-1), so a later pass does not undo an earlier failure.
                context.setResult(1, "constraint condition failed");
            } else {
                if (context.getResult() == -1) {
                    context.setResult(0, "constraint condition fulfilled");
                }
            }
        }
        return result;
    }

    private boolean processWriteMode(AttributeConstraint dao, ConstraintsEvaluationContextImpl context) {
        NameBean nameBean = new NameBean(AttributeConstants.Source.USER, dao.getAttribute());
        // Writes only while the context is at -1 or 0; after a failed condition (1) the value is
        // not written, though the dependency is still recorded below.
        if (context.getResult() <= 0) {
            ParameterHandlerHelper.write(context.getParameterHandler(), nameBean, dao.getOperatorIndex(), dao.getStringValue());
        }
        WriteAttributeDependency writeAttributeDependency = new WriteAttributeDependency();
        writeAttributeDependency.setNameBean(nameBean);
        writeAttributeDependency.setOperation(dao.getOperatorIndex());
        writeAttributeDependency.setValue(dao.getStringValue());
        StandardContent content = context.getContent();
        context.forceDocumentRequestProtocol().addAttributeDependency(writeAttributeDependency,
                "" + (content == null ? null : BAO.StandardContent().getIdentity(content)));
        // Write mode never denies read access.
        return true;
    }

}
