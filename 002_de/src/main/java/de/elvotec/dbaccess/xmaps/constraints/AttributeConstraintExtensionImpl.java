/*
 * Evaluates an attribute constraint by its mode. Mode 0 tests a user attribute against the
 * constraint's operator and value. Any other mode writes that value into the user's parameters.
 * Both paths record their step in the evaluation context's document request protocol, tagged with
 * the current content's identity when there is one. The condition path also updates the context's
 * shared decision, where -1 means undecided, 0 granted and 1 forbidden.
 */
package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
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

@RevisionInfo(revision = "$Revision: 68936 $", name = "")
public class AttributeConstraintExtensionImpl implements AttributeConstraintExtension {
  private static final Logger contentLogger = LoggerFactory.getLogger(new LoggerId("content"));
  
  private final ParameterProcessor parameterProcessor = new ParameterProcessor();

  @Override
  public boolean grantsRead(Constraint superDao, ConstraintsEvaluationContext icontext) {
    // Both casts assume these concrete types; any other implementation of either interface fails
    // here with a ClassCastException.
    ConstraintsEvaluationContextImpl context = (ConstraintsEvaluationContextImpl)icontext;
    AttributeConstraint dao = (AttributeConstraint)superDao;
    // Records that a constraint took part, whatever its outcome.
    context.noteConstraintExistence();
    contentLogger.trace("AttributeConstraint grantsRead? {}", BAO.AttributeConstraint().reportToString(dao));
    
    boolean result;
    // Only 0 selects condition mode; every other value, not just 1, is treated as write mode.
    if (dao.getMode() == 0) {
      result = processConditionMode(dao, context);
    } else {
      result = processWriteMode(dao, context);
    }
    
    return result;
  }

  private boolean processConditionMode(AttributeConstraint dao, ConstraintsEvaluationContextImpl context) {
    boolean result = false; // If evaluation is not done we must handle it like false
    
    if (dao.getMode() == 0) {
      NameBean nameInfo = new NameBean(AttributeConstants.Source.USER, dao.getAttribute());
      // The attribute is looked up in the USER source, and only a return value of 0 from the
      // processor counts as a match.
      result = (parameterProcessor.getResult(context.getParameterHandler(),
        nameInfo, dao.getOperatorIndex(), dao.getStringValue(), null) == 0);
      
      // The password flag and the attribute's current value go into the protocol record next to
      // the outcome.
      boolean passwordFlag = context.getParameterHandler().isPasswordFlag(dao.getAttribute());
      contentLogger.trace("AttributeConstraint grantsRead={}{}", result, BAO.AttributeConstraint().reportToString(dao));
      UserAttributeCondition uac = new UserAttributeCondition(nameInfo, dao.getOperatorIndex(), dao.getStringValue(),
        context.getParameterHandler().getParameter(dao.getAttribute()), passwordFlag, null);
      uac.setIsConstraint(true);
      uac.setResult(result);
      uac.addOriginatorComment("");
      StandardContent oc = context.getContent();
      // When no content is set, the condition is recorded against a null identity.
      context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null : BAO.StandardContent().getIdentity(oc));
      // A failure overrides any earlier decision, including an earlier grant, while a success only
      // fills an undecided context.
      if (!result) {
        // Because the condition is false -> access is forbidden.
        context.setResult(1, "constraint condition failed");
      } else if (context.getResult() == -1) {
        // We reach this point in the code if the attribute condition passed but there is currently no decision yet.
        // If this is the first positive decision we mark down the result of evaluation.
        // If there was already a decision before we do nothing.
        context.setResult(0, "constraint condition fulfilled");
      }
    }
    return result;
  }

  private boolean processWriteMode(AttributeConstraint dao, ConstraintsEvaluationContextImpl context) {
    NameBean nameBean = new NameBean(AttributeConstants.Source.USER, dao.getAttribute());
    // The write runs only while the context is undecided (-1) or granted (0); once it is forbidden
    // (1) the value is left unwritten, but the dependency below is still recorded.
    if (context.getResult() <= 0) {
      ParameterHandlerHelper.write(context.getParameterHandler(), nameBean, dao.getOperatorIndex(), dao.getStringValue());
    }
    WriteAttributeDependency writeAttributeDependency = new WriteAttributeDependency();
    writeAttributeDependency.setNameBean(nameBean);
    writeAttributeDependency.setOperation(dao.getOperatorIndex());
    writeAttributeDependency.setValue(dao.getStringValue());
    StandardContent oc = context.getContent();
    // The string concatenation turns a missing content identity into the text "null", not a null
    // reference.
    context.forceDocumentRequestProtocol().addAttributeDependency(writeAttributeDependency, ""
      + (oc == null ? null : BAO.StandardContent().getIdentity(oc)));
    // write mode always granted
    return true;
  }
}
