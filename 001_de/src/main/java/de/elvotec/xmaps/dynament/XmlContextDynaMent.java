/*
 * Wraps its child dynaments in a named parameter context, or copies attributes into the context
 * that encloses it. Process mode pushes a session-scoped key, enters the context, processes the
 * children under a fresh document request protocol, and then restores the outer protocol in a
 * finally block. The finally block also exits the context, passes the children's leasing time on,
 * and records a dependency on the outer protocol. Commit and transfer modes act only while the
 * shared key stack is non-empty, which means inside an enclosing process-mode context. Those two
 * modes copy the processed attributes into the request or session context handler.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.context.ContextParameterHandler;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKey;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextUtils;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.ContextDynamentCommitTransferModeDepedency;
import de.elvotec.xmaps.rendering.drp.ContextDynamentProcessModeDepedency;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.Collection;

import org.w3c.dom.Element;

@RevisionInfo(
        revision = "$Revision: 62627 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class XmlContextDynaMent extends XmlDynaMent {

  public static final String[][] dmPrivateAttributes = {
  };

  public XmlContextDynaMent() {
    // The private table is empty, so only the standard dynament attributes apply.
    setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  @Override
  public Element doProcess(XmlDynaMentProcessingContext context) {
    Element result = null;
    XmlDynamentHelper.processAllAttributes(this, context, true);
    // The mode defaults to "process". Commit and transfer run the same method and differ only in
    // the isTransfer flag.
    String mode = getProcessedAttribute(context, "mode", "process");
    XmlDynamentHelper.noteComplexity(getType(), mode, 1);
    // modes
    if ("process".equals(mode)) {
      result = processProcessMode(context);
    } else if ("commit".equals(mode)) {
      result = processTransferCommitMode(context, false);
    } else if ("transfer".equals(mode)) {
      result = processTransferCommitMode(context, true);
    } else {
      // Any other mode reports -314 and returns null.
      XmlDynamentHelper.reportError(this, context, -314,
              "Error", "parameter mode" + ":'" + mode + "' is wrong!");
    } // end of else
    return result;
  }

  @Override
  public boolean doPreProcessChildren(XmlProcessingContext context) {
    // Returning false skips generic child preprocessing. Process mode runs the children itself,
    // between entering and leaving the context.
    return false;
  }

  @Override
  public DynaMentConstants.DynamentType getType() {
    return DynaMentConstants.DynamentType.CONTEXT;
  }

  private Element processProcessMode(XmlDynaMentProcessingContext context) {
    Element result = null;
    // attributes
    setAttributeDefaultValue(context, "tag", "notag");
    // check parameter context
    String contextInstance = getProcessedAttribute(context, "context", "");
    if (BasicStringTool.isEmptyString(contextInstance)) {
      // Without a context name the children are not processed and null is returned.
      XmlDynamentHelper.reportError(this, context, -302, "Error", "parameter 'context' is missing!");
    } else {
      String contextScope = getProcessedAttribute(context, "context-scope", "request");
      // The scope defaults to "request" and is converted into the list of sources that the context
      // is entered for.
      Collection<AttributeConstants.Source> scopes = ParameterHandlerContextUtils.getContextScopeList(contextScope);
      // The key pairs the session id with the context name, so the same name in two sessions gives
      // two keys.
      ParameterHandlerContextKey contextInstanceKey = new ParameterHandlerContextKey(context.getBaseSession().getId(), contextInstance);
      // Nested commit/transfer dynaments look at this stack to know they are inside a context. The
      // key is polled again in the finally block.
      context.getData().getParameterHandlerContextKeyStack().push(contextInstanceKey);
      WrappedParameterHandler sessionThreadParameterHandler =
              context.getBaseSession().getSessionThreadValues().getThreadParameterHandler();
      // enter the context here, leave it again after the children have been processed
      ParameterHandlerContextUtils.ContextBlockBean contextBlockBean =
              ParameterHandlerContextUtils.enterContext(context.getBaseSession(),
                      scopes, contextInstanceKey, context.getData().getRequestParameters(), sessionThreadParameterHandler);
      // The children get a new protocol so that their dependencies are collected apart from the
      // outer document. The debug document is carried over so debug output stays in one place.
      DocumentRequestProtocol previousDRP = context.forceDocumentRequestProtocol();
      context.setDocumentRequestProtocol(null);
      context.forceDocumentRequestProtocol().setDebugDocument(previousDRP.getDebugDocument());
      try {
        XmlDynamentProcessor.processChildren(context, context.getDynamentElement());
      } finally {
        // The result is the dynament element itself, holding the processed children.
        result = context.getDynamentElement();
        ParameterHandlerContextUtils.exitContext(scopes, contextBlockBean);
        // observe commit and transfer modes
        ContextDynamentProcessModeDepedency contextDynamentProcessModeDepedency =
                new ContextDynamentProcessModeDepedency(context.forceDocumentRequestProtocol(), contextInstance);
        DocumentRequestProtocol contextDrp = context.getDocumentRequestProtocol();
        // transfer lifetime to previous DRP
        previousDRP.putMinLeasingtime(contextDrp.getMinLeasingtime(), "Context Dynament transfer");
        context.setDocumentRequestProtocol(previousDRP);
        // xmaps -> xmlcontextdynament
        StandardContent oc = (StandardContent) context.getValue("rde-rd:content");
        // The dependency is registered on the restored outer protocol. The content identity is
        // null when no "rde-rd:content" value is set.
        context.getDocumentRequestProtocol().addAttributeDependency(contextDynamentProcessModeDepedency,
                (null == oc) ? null : BAO.StandardContent().getIdentity(oc));

        // finally: sanity check
        ParameterHandlerContextKey pollKey = context.getData().getParameterHandlerContextKeyStack().poll();
        if (!pollKey.equals(contextInstanceKey)) {
          log.critical("XmlContextDynament: expected={}, {}", contextInstanceKey, pollKey);
        }
      }
    }
    return result;
  }

  private Element processTransferCommitMode(XmlDynaMentProcessingContext context,
                                            boolean isTransfer) {
    // The result stays null on every path; this mode works only through side effects.
    Element result = null;
    // "source" attribute (parameter)
    String sourceValue = getProcessedAttribute(context, "source", "request");
    // An unknown source name maps to null and reports -312.
    AttributeConstants.Source source = EnumHelper.valueOf(AttributeConstants.Source.class,
            sourceValue, null);
    if (source == null) {
      XmlDynamentHelper.reportError(this, context,
              -312, "Error", "parameter 'source'=" + sourceValue);
    } else if (!context.getData().getParameterHandlerContextKeyStack().isEmpty()) {
      // check parameter context (sanity check)
      ContextParameterHandler contextParameterHandler = null;

      // process the attribute child elements
      for (Element element :
              DOMHelper.getChildElementsByName(context.getDynamentElement(), "attribute")) {
        // The attribute child elements are processed before the dependency reads the dynament
        // element. When the key stack is empty, none of this runs, nothing is copied and no error
        // is reported.
        XmlDynamentHelper.processAttributes(element, this, context);
      }
      ContextDynamentCommitTransferModeDepedency contextDynamentTransferModeDepedency =
              ContextDynamentCommitTransferModeDepedency.newInstance(source, context.getDynamentElement(), isTransfer);
      // xmaps -> xmlcontextdynament
      StandardContent oc = (StandardContent) context.getValue("rde-rd:content");
      context.forceDocumentRequestProtocol().addAttributeDependency(
              contextDynamentTransferModeDepedency, (null == oc) ? null : BAO.StandardContent().getIdentity(oc));

      // copy
      switch (source) {
        // REQUEST takes the request parameter handler and SESSION takes the session thread
        // handler. Any other Source leaves the handler null, which leads to the critical log
        // below.
        case REQUEST:
          WrappedParameterHandler webletRequestParameterHandler = context.getData().getRequestParameters();
          contextParameterHandler = (ContextParameterHandler)
                  webletRequestParameterHandler.getParameterHandler();
          break;
        case SESSION:
          contextParameterHandler =
                  (ContextParameterHandler) context.getBaseSession().getSessionThreadValues().getThreadParameterHandler().
                          getParameterHandler();
          break;
      }
      if (contextParameterHandler != null) {
        // This copies the attribute name beans of the dependency into the context handler, passing
        // isTransfer to choose between transfer and commit.
        ParameterHandlerContextUtils.copy(contextDynamentTransferModeDepedency.getAttributeNameBeans(),
                contextParameterHandler, isTransfer);
      } else {
        log.critical("processTransferMode: key={}, parameterHandler {} is not from type " +
                "'contexthandler'", context.getData().getParameterHandlerContextKeyStack().peek(), source);
      }
    }
    return result;
  }
}
