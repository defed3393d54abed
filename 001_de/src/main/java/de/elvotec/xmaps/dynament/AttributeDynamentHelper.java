/*
 * Applies the attribute side effects recorded in a document request protocol, and writes, removes
 * and flushes attributes through parameter handlers. writeAttributes walks the protocol's
 * dependency list in order and dispatches each active entry by type: to handler lookups, the
 * writeAttribute and removeAttribute helpers, context copies, cache flushes, or a nested protocol
 * run inside an entered context. Cookies are flushed last. The context-based writeAttribute
 * overloads resolve a handler and project id and then call the eight-argument writeAttribute,
 * which fires a write event. The static cache service must be set through config before a
 * FLUSHPROXY dependency is processed.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerFactory;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.context.ContextParameterHandler;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKey;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.AttributeDependency;
import de.elvotec.xmaps.rendering.drp.ContextDynamentCommitTransferModeDepedency;
import de.elvotec.xmaps.rendering.drp.ContextDynamentProcessModeDepedency;
import de.elvotec.xmaps.rendering.drp.CopyAttributeDependency;
import de.elvotec.xmaps.rendering.drp.DeleteAttributeDependency;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.FlushProxyAttributeDependency;
import de.elvotec.xmaps.rendering.drp.RemoveAttributeDependency;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeDynamentHelper {

    private static final Logger cookiesLogger = LoggerFactory.getLogger(LoggerConstants.COOKIES);
    /**
     * Cache-related debug output and caught errors go to this logger; cookie diagnostics use the
     * separate cookies logger above.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);

    
    /**
     * Set only by config and null until then; writeAttributes uses it for FLUSHPROXY entries.
     */
    private static ParameterHandlerCacheService parameterHandlerCacheService;

    /**
     * The private constructor leaves the static methods as the only way to use the class.
     */
    private AttributeDynamentHelper() {
    }

    /**
     * Looks the cache service up from the given context and stores it in the shared static field;
     * a later call replaces the earlier value.
     */
    public static void config(ServiceConfigContext serviceConfigContext) {
    	parameterHandlerCacheService = serviceConfigContext.getService(ParameterHandlerCacheService.class);
    }
    
    
    /**
     * Write user attributes from protocol
     */
    public static int writeAttributes(DocumentRequestProtocol aDocumentRequestProtocol,
                                      DSWebletRequest aRequest, DSWebletResponse aResponse,
                                      WebletSession aSession) {

        // only for existing user
        if (aSession == null || (aSession.getSessionUserData().getUser() == null) || aDocumentRequestProtocol == null) {
            // The session is tested before its user, so a null session is never dereferenced; for
            // a non-null session, getSessionUserData() is dereferenced directly.
            return 0;
        }
        // A null or empty dependency list ends the call with 0 and also skips the cookie flush,
        // because that step comes after the loop.
        LinkedEntryList<AttributeDependency> theDependencies = aDocumentRequestProtocol.getAttributeDependencies();
        if (theDependencies == null || theDependencies.isEmpty()) {
            return 0;
        }
        logger.debug("Component Cache Write user attributes from Protocol");

        // theRetCode is not assigned again, so a completed run returns 0; per-entry results such
        // as write codes are not collected.
        int theRetCode = 0;
        // write attributes
        ParameterHandlerList theParameterHandlerList = new ParameterHandlerList();
        // The handler list created just above lives for this one call and caches handlers per name
        // bean, so several dependencies on the same non-content source share one handler instance.
        Iterator theIt = theDependencies.iterator();
        while (theIt.hasNext()) {
            LinkedEntryList.LinkedEntry<AttributeDependency> theLinkedEntry = (LinkedEntryList.LinkedEntry<AttributeDependency>)theIt.next();
            AttributeDependency theAttributeDependency = theLinkedEntry.getEntry();
            // Inactive dependencies are skipped entirely; active ones are dispatched on their
            // type, and a type with no case below is ignored.
            if (theAttributeDependency.isActive()) {
                switch (theAttributeDependency.getDependencyType()) {
                    case COMMITTRANSFER: {
                        ContextDynamentCommitTransferModeDepedency theContextDynamentTransferModeDepedency = (ContextDynamentCommitTransferModeDepedency)theAttributeDependency;
                        // process write attribute in event handler variables
                        ContextParameterHandler theContextParameterHandler = null;
                        // Only REQUEST and SESSION sources pick a handler; any other source leaves
                        // it null, and the copy below is then skipped. The chosen handler is cast
                        // to ContextParameterHandler.
                        switch (theContextDynamentTransferModeDepedency.getSource()) {
                            case REQUEST: {
                                WebletRequestParameterHandler theWebletRequestParameterHandler = aRequest.getRequestParameterHandler();
                                theContextParameterHandler = (ContextParameterHandler)theWebletRequestParameterHandler.getParameterHandler();
                                break;
                            }
                            case SESSION: {
                                theContextParameterHandler = (ContextParameterHandler)aSession.getSessionThreadValues().getThreadParameterHandler().getParameterHandler();
                                break;
                            }
                        }
                        if (theContextParameterHandler != null) {
                            // Copies the dependency's attribute name beans through the context
                            // utility, passing the isTransfer flag through unchanged.
                            ParameterHandlerContextUtils.copy(theContextDynamentTransferModeDepedency.getAttributeNameBeans(),
                                    theContextParameterHandler,
                                    theContextDynamentTransferModeDepedency.isTransfer());
                        }
                        break;
                    }
                    case PROCESS: {
                        ContextDynamentProcessModeDepedency theContextDynamentProcessModeDepedency = (ContextDynamentProcessModeDepedency)theAttributeDependency;
                        // collect context parameter handler
                        WebletRequestParameterHandler theWebletRequestParameterHandler = aRequest.getRequestParameterHandler();
                        // Both the request handler and the session thread handler go to
                        // enterContext, keyed by the session id plus the dependency's context
                        // name.
                        WrappedParameterHandler theSessionDSParameterHandler = aSession.getSessionThreadValues().getThreadParameterHandler();
                        // enter a context
                        ParameterHandlerContextUtils.ContextBlockBean theContextBlockBean = ParameterHandlerContextUtils.enterContext(aSession, null,
                                new ParameterHandlerContextKey(aSession.getId(),
                                        theContextDynamentProcessModeDepedency.getContext()),
                                theWebletRequestParameterHandler,
                                theSessionDSParameterHandler);
                        try {
                            // Recursion: the nested protocol runs through this same method while
                            // the context is active, and its return value is discarded.
                            writeAttributes(theContextDynamentProcessModeDepedency.getDocumentRequestProtocol(), aRequest, aResponse, aSession);
                        } finally {
                            // exitContext sits in finally, so the context is left even when the
                            // nested run throws; without it, later entries would still run inside
                            // that context.
                            ParameterHandlerContextUtils.exitContext(null, theContextBlockBean);
                        }
                        break;
                    }
                    case WRITE: {
                        WriteAttributeDependency theWriteAttributeDependency = (WriteAttributeDependency)theAttributeDependency;
                        // process write attribute
                        ParameterHandler requestParameterHandler = ParameterHandlerHelper.getHandler(aSession, aRequest, aResponse, NameBean.REQUEST_BEAN);
                        // The project id comes from the request handler's rdeProjectID parameter
                        // and is only passed on to the write event context.
                        String projectId = requestParameterHandler.getParameter("rdeProjectID");
                        // The handler is looked up through the per-call cache, so a second WRITE
                        // to the same name bean reuses it.
                        ParameterHandler theParameterHandler = getParameterHandler(aSession, aRequest, aResponse, theParameterHandlerList, theWriteAttributeDependency.getNameBean());
                        writeAttribute(theParameterHandler, theWriteAttributeDependency.getNameBean(),
                                theWriteAttributeDependency.getOperation(),
                                theWriteAttributeDependency.getValue(),
                                theWriteAttributeDependency.getCookieName(),
                                theWriteAttributeDependency.getAttributeFlags(),
                                projectId,
                                aSession);
                        break;
                    }
                    case FLUSHUSER: {
                        // user
                    	User theUser = aSession.getSessionUserData().getUser();
                        if (theUser != null) {
                            // Flushes the current user's parameters; with no user, nothing
                            // happens.
                            ParameterHandlerUtils.flush(aSession, theUser);
                        }
                        break;
                    }
                    case DELETE: {
                        DeleteAttributeDependency theDeleteAttributeDependency = (DeleteAttributeDependency)theAttributeDependency;
                        // process delete attribute
                        ParameterHandler theParameterHandler = getParameterHandler(aSession, aRequest, aResponse, theParameterHandlerList, theDeleteAttributeDependency.getNameBean());
                        // get project id
                        ParameterHandler requestParameterHandler = ParameterHandlerHelper.getHandler(aSession, aRequest, aResponse, NameBean.REQUEST_BEAN);
                        String projectId = requestParameterHandler.getParameter("rdeProjectID");
                        // A delete is a write with a null value, cookie name and flags, so only
                        // the dependency's operation index decides the effect, and no flag is
                        // changed.
                        writeAttribute(theParameterHandler, theDeleteAttributeDependency.getNameBean(),
                                theDeleteAttributeDependency.getOperation(), null, null, null, projectId, aSession);
                        break;
                    }
                    case FLUSHPROXY: {
                        FlushProxyAttributeDependency theFlushProxyAttributeDependency = (FlushProxyAttributeDependency)theAttributeDependency;
                        // Uses the service stored by config and flushes by the dependency's
                        // project and content name.
                        parameterHandlerCacheService.flush(aSession, theFlushProxyAttributeDependency.getProject(), theFlushProxyAttributeDependency.getContentName());
                        break;
                    }
                    case REMOVE: {
                        RemoveAttributeDependency theRemoveAttributeDependency = (RemoveAttributeDependency)theAttributeDependency;
                        ParameterHandler theParameterHandler = getParameterHandler(aSession, aRequest, aResponse, theParameterHandlerList, theRemoveAttributeDependency.getNameBean());
                        // When getValues() returns null, removeAttribute drops the whole
                        // attribute, or one indexed entry, rather than specific values.
                        removeAttribute(theParameterHandler, theRemoveAttributeDependency.getNameBean(), theRemoveAttributeDependency.getValues());
                        break;
                    }
                    case COPY: {
                        // source
                        CopyAttributeDependency theCopyAttributeDependency = (CopyAttributeDependency)theAttributeDependency;
                        ParameterHandler theSourceParameterHandler = getParameterHandler(aSession, aRequest, aResponse, theParameterHandlerList, theCopyAttributeDependency.getSourceNameBean());
                        ParameterHandler theTargetParameterHandler;
                        // The target handler follows the same rule as getParameterHandler: a
                        // CONTENT target gets a fresh handler that is not cached, and any other
                        // source is taken from the per-call list or added to it.
                        if (theCopyAttributeDependency.getTargetNameBean().getSource() == AttributeConstants.Source.CONTENT) {
                            ParameterHandlerFactory theParameterHandlerFactory = DSHelperProvider.get(ParameterHandlerFactory.class);
                            theTargetParameterHandler = theParameterHandlerFactory.newLocalePolicyContentParameterHandler(aSession, theCopyAttributeDependency.getTargetNameBean(), false);
                        } else {
                            theTargetParameterHandler = theParameterHandlerList.get(theCopyAttributeDependency.getTargetNameBean());
                            if (theTargetParameterHandler == null) {
                                theTargetParameterHandler = ParameterHandlerHelper.getHandler(aSession, aRequest, aResponse, theCopyAttributeDependency.getTargetNameBean());
                                theParameterHandlerList.set(theTargetParameterHandler, theCopyAttributeDependency.getTargetNameBean());
                            }
                        }
                        BasicParameterHandlerHelper.copy(theSourceParameterHandler,
                                theCopyAttributeDependency.getSourceNameBean(),
                                theTargetParameterHandler,
                                theCopyAttributeDependency.getTargetNameBean());
                        break;
                    }
                }
            }
        }
        // flush cookies
        if (aDocumentRequestProtocol.isFlushCookies()) {
            // Cookies are flushed once, after all dependencies, so they reflect every write made
            // above; the protocol supplies the project id and max age.
            flushCookies(aSession, aRequest, aDocumentRequestProtocol.getFlushCookiesProjectId(), aDocumentRequestProtocol.getFlushCookiesMaxAge());
        }
        return theRetCode;
    }

    /**
     * Returns a handler for the name bean, checking the per-call list first. CONTENT sources get a
     * new locale-policy content handler on each call and are never stored. Other sources are
     * resolved from session, request and response and then cached, so the next lookup for the same
     * bean finds them in the list.
     */
    private static ParameterHandler getParameterHandler(Session aSession, DSWebletRequest aRequest, DSWebletResponse aResponse,
                                                        ParameterHandlerList aParameterHandlerList, NameBean aNameBean) {
        ParameterHandler theParameterHandler = aParameterHandlerList.get(aNameBean);
        if (theParameterHandler == null) {
            if (aNameBean.getSource() == AttributeConstants.Source.CONTENT) {
                ParameterHandlerFactory theParameterHandlerFactory = DSHelperProvider.get(ParameterHandlerFactory.class);
                theParameterHandler = theParameterHandlerFactory.newLocalePolicyContentParameterHandler(aSession, aNameBean, false);
            } else {
                theParameterHandler = ParameterHandlerHelper.getHandler(aSession, aRequest, aResponse, aNameBean);
                aParameterHandlerList.set(theParameterHandler, aNameBean);
            }
        }
        return theParameterHandler;
    }

    /**
     * With null values, removes the whole raw attribute, or only the entry at the bean's index
     * when that index is 0 or higher. With values, removes just those values under the attribute
     * name. Example: index 2 and null values removes entry 2, while index -1 removes every entry.
     */
    public static void removeAttribute(ParameterHandler aParameterHandler, NameBean aNameBean, String[] aValues) {
        if (aValues == null) {
            if (aNameBean.getIndex() > -1) {
                aParameterHandler.removeParameter(aNameBean.getRawAttributeName(), aNameBean.getIndex());
            } else {
                aParameterHandler.removeParameter(aNameBean.getRawAttributeName());
            }
        } else {
            aParameterHandler.removeParameterValue(aNameBean.getAttributeName(), aValues);
        }
    }

    /**
     * Adds the user's attributes to the request cookie map when the DynaMent cookie bit is set for
     * this user and project, and returns the result of that add, or else 0. Any exception is
     * logged on both loggers and leads to 0.
     */
    public static int flushCookies(WebletSession aSession, DSWebletRequest aRequest,
                                   String aProjectId, String aMaxAge) {
        int theRetCode = 0;
        try {
            // currentUser may be null here; the debug log below prints none in that case.
            User currentUser = aSession
                    .getSessionUserData().getUser();

            // read cookie status
            int cookieStatus = CookieHandler.getCookieStatusFlag(currentUser, aProjectId);
            // bit 4: DynaMent cookies enabled
            boolean isEnable = (cookieStatus & 4) != 0;
            // The status is a bit set tested with mask 4: for example, 5 (binary 101) enables
            // DynaMent cookies and 3 (011) does not.
            cookiesLogger.debug("DynaMent Attribute postprocessFlushCookiesMode cookieStatus={}{} user={} project={}", 
            		cookieStatus, (isEnable ? " DynaMent-Cookies enabled" :  "  DynaMent-Cookies disabled"), (currentUser == null ? "none" : currentUser.getLogin()), aProjectId);
            // Without a request there is no cookie map, so nothing is added and 0 is returned even
            // when cookies are enabled.
            if (isEnable && aRequest != null) {
                Map<String, List<CookieWrapper>> cookieMap = aRequest.getCookieMap();
                // attributes
                int maxAge = BasicStringTool.toInt(aMaxAge, 10) * 86400;
                // The max age string is read as days and converted to seconds at 86400 per day;
                // for example, "2" becomes 172800.
                theRetCode = CookieHandler.addCookieNameAttributes(cookieMap, aProjectId, BAO.User().getAttributes(currentUser), maxAge);
            }
        } catch (Exception e) {
            // The failure is not rethrown: the info log records the stack trace and the method
            // returns normally with 0.
            logger.info("", e);
            cookiesLogger.debug("*** DynaMent Attribute postprocessFlushCookiesMode error", e);
        }
        return theRetCode;
    }

    /**
     * Overload for a DynaMent element. The handler is resolved through XmlDynamentHelper for this
     * element and context, and the project id and session come from the processing context before
     * the call passes to the eight-argument writeAttribute.
     */
    public static int writeAttribute(XmlDynaMent aXmlDynaMent, XmlDynaMentProcessingContext aXmlDynaMentProcessingContext,
                                     NameBean aNameBean, int aOperatorIndex, String aValue, String aCookieName, Boolean[] attributeFlags) {
        ParameterHandler theParameterHandler = XmlDynamentHelper.getParameterHandler(aXmlDynaMent,
                aXmlDynaMentProcessingContext,
                aNameBean, true);
        ParameterHandler requestParameterHandler = aXmlDynaMentProcessingContext.getData().getRequestParameters();
        String projectId = requestParameterHandler.getParameter("rdeProjectID");
    Session theSession = aXmlDynaMentProcessingContext.getBaseSession();
        return writeAttribute(theParameterHandler, aNameBean, aOperatorIndex, aValue, aCookieName, attributeFlags, projectId, theSession);
    }

    /**
     * Works like the overload above, but the handler comes from ParameterHandlerHelper for a plain
     * XML processing context.
     */
    public static int writeAttribute(XmlProcessingContext aXmlProcessingContext, NameBean aNameBean,
                                     int aOperatorIndex, String aValue, String aCookieName, Boolean[] attributeFlags) {
        ParameterHandler theParameterHandler = ParameterHandlerHelper.getHandler(aXmlProcessingContext, null, aNameBean);
        ParameterHandler requestParameterHandler = aXmlProcessingContext.getData().getRequestParameters();
        String projectId = requestParameterHandler.getParameter("rdeProjectID");
        Session theSession = aXmlProcessingContext.getBaseSession();
        return writeAttribute(theParameterHandler, aNameBean, aOperatorIndex, aValue, aCookieName, attributeFlags, projectId, theSession);
    }

    /**
     * Writes one attribute and returns a code. REGISTRY, CONTEXT and GROUP sources are not written
     * and give -3322. An AttributeException from the write gives -3332. Otherwise the code is the
     * one returned by the write helper. Only a result of 0 fires the write event.
     */
    public static int writeAttribute(ParameterHandler aParameterHandler, NameBean aNameBean,
                                     int aOperatorIndex, String aValue, String aCookieName, Boolean[] attributeFlags, 
                                     String projectId, Session theSession) {
        int theRetCode = 0;
        // This log runs before the null check, so aNameBean must be non-null and aOperatorIndex
        // must be a valid index into OPERATOR_LIST even when no handler is available.
        logger.debug("DynaMent writeAttribute source={} attribute={} op={}{} cookiename={}", aNameBean.getSource().getName(), aNameBean.getValue(), AttributeConstants.OPERATOR_LIST.get(aOperatorIndex), (aValue != null ? " value='" + aValue + "'" : ""), aCookieName);
        // Without a handler nothing is written, no event is fired, and 0 is returned.
        if (aParameterHandler == null) {
            return theRetCode;
        }
        // write attribute
        switch (aNameBean.getSource()) {
            case REGISTRY:
            case CONTEXT:
            case GROUP: {
                theRetCode = -3322;
                break;
            }
            default: {
                // The decrypted values are captured before the write so that the event can compare
                // old and new values.
                String[] oldValue = aParameterHandler.getParameterValuesDecrypted(aNameBean.getRawAttributeName());
                try {
                    theRetCode = ParameterHandlerHelper.write(aParameterHandler, aNameBean, aOperatorIndex, aValue);
                    // flags: 0 = read only, 1 = password, 2 = session attribute
                    if (attributeFlags != null) {
                        // When attributeFlags is non-null it needs at least three slots, and a
                        // null slot leaves that flag untouched. Slot 2 is inverted: true marks a
                        // session attribute, so the persistent flag is set to false.
                        if (attributeFlags[2] != null) {
                            aParameterHandler.setPersistentFlag(aNameBean.getRawAttributeName(), !attributeFlags[2]);
                        }
                        if (attributeFlags[1] != null) {
                            aParameterHandler.setPasswordFlag(aNameBean.getRawAttributeName(), attributeFlags[1]);
                        }
                        if (attributeFlags[0] != null) {
                            aParameterHandler.setReadOnlyFlag(aNameBean.getRawAttributeName(), attributeFlags[0]);
                        }
                    }
                } catch (AttributeException ex) {
                    // The exception is logged and mapped to -3332, which also suppresses the event
                    // below; if the write itself threw, the flag updates above were skipped.
                    logger.warn("", ex);
                    theRetCode = -3332;
                }
                if (theRetCode == 0) { // fire DynaMent event
                    // The declaration object carries the source, raw name, old values, the values
                    // now stored and the written value, and it supplies the event context.
                    AttributeDeclObj attrDeclObj = DeclarationHelper.getInstance().createAttributeDeclObj(aNameBean.getSource(),
                            aNameBean.getRawAttributeName(),
                            oldValue,
                            aParameterHandler.getParameterValuesDecrypted(aNameBean.getRawAttributeName()),
                            aValue);
            EventContext theEventCtx = createEventCtxForOnAttrDynamentEvents2(projectId, attrDeclObj);
            theEventCtx = FireEventUtils.fireEvent(theSession, "de.elvotec.idea.bb.event.OnAttributeDynaMentWriteEvent", theEventCtx);
            // If a listener marks the declaration as applied, the declaration's new values replace
            // what was written, and its hidden state sets the password flag, overriding any slot 1
            // flag set above.
            if (BasicStringTool.isPositive(theEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.DeclarationApplied"))) {
                aParameterHandler.setParameter(aNameBean.getRawAttributeName(), attrDeclObj.getNewValues());
                aParameterHandler.setPasswordFlag(aNameBean.getRawAttributeName(), attrDeclObj.isHidden());
            }
        }
        // cookie name
        if (aNameBean.getSource() == AttributeConstants.Source.USER) {
            UserParameterHandler theUserParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(aParameterHandler,
                    UserParameterHandler.class);
            theUserParameterHandler.setCookieName(aNameBean.getRawAttributeName(), aCookieName);
        }
        }
        }
        return theRetCode;
    }

    // helper
    private static EventContext createEventCtxForOnAttrDynamentEvents2(String projectId, AttributeDeclObj attrDeclObj) {
        // Reuses the declaration's own event context, adds the project id under the ProjectId key,
        // and returns that same object.
        EventContext theEventCtx = attrDeclObj.getEventContext();
        theEventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", projectId);
        return theEventCtx;
    }

}
