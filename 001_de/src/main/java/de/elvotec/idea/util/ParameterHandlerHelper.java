package de.elvotec.idea.util;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.CookieParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionThreadValues;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.base.ValueContextParameterHandler;
import de.elvotec.idea.bb.iolet.support.IoletRequestParameterData;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.XmlDynaMent;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.io.Serializable;
import java.lang.reflect.Array;

@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerHelper extends BasicParameterHandlerHelper {
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static final Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

    /**
     * One shared read-only empty handler backs every source that has no real storage here, so
     * writes through it cannot leak between callers.
     */
    private final static ParameterHandler emptyParameterHandler = new UnmodifiableParameterHandler(new MapParameterHandler());
    /**
     * Both services stay null until config runs; any getHandler path that reaches them before that
     * fails with a NullPointerException.
     */
    private static ParameterHandlerFactory parameterHandlerFactory = null;
    private static PermissionGroupService permissionGroupService = null;

    public static void config(ServiceConfigContext context) {
        parameterHandlerFactory = DSHelperProvider.get(ParameterHandlerFactory.class);
        permissionGroupService = context.getService(PermissionGroupService.class);
    }

    /**
     * Gets a parameterhandler to access a set of attributes the access of which
     * is specified by the given <code>NameInfo</code>.
     * Attribute sources <code>REQUEST</code>, <code>RESPONSE</code> and <code>COOKIE</code>
     * are not supported here. <br>
     * <code>Intern</code>, <code>Context</code>, <code>Param</code>, <code>XPath</code> and
     * <code>RdeId</code> attributes are served with a dummy parameter handler.
     *
     * @param session  the session
     * @param nameInfo the nameinfo object which class of values should be accessed.
     * @return the parameter handler
     */
    public static ParameterHandler getHandler(CoaSession session, NameBean nameInfo) {
        // Only CONTENT is resolved from the NameBean itself, because its handler needs the content
        // name and locale policy it carries; every other source depends on the source alone.
        ParameterHandler result = null;

        switch (nameInfo.getSource()) {
            case CONTENT:
                result = parameterHandlerFactory.newLocalePolicyContentParameterHandler(session, nameInfo, false);
                break;
        }

        if (result == null) {
            result = getHandler(session, nameInfo.getSource());
        }

        return result;
    }

    private static ParameterHandler getHandler(CoaSession coaSession, AttributeConstants.Source source) {
        ParameterHandler result = null;

        Session session;

        // A wrapper session is unwrapped to its real Session. Any other CoaSession is cast
        // directly, so a non-Session implementation that is not an AbstractCoaSession throws
        // ClassCastException here.
        if (coaSession instanceof AbstractCoaSession) {
            AbstractCoaSession abstractCoaSession = (AbstractCoaSession) coaSession;
            session = abstractCoaSession.getRealSession();
        } else {
            session = (Session) coaSession;
        }

        switch (source) {
            case USER:
                // Without a session, USER and GROUP yield null rather than an exception; callers
                // must handle a null handler.
                if (session != null) {
                    result = session.getUserParameterHandler();
                }
                break;
            case GROUP:
                if (session != null) {
                    result = session.getSessionUserData().getUserGroupParameterHandler();
                }
                break;
            case SESSION:
                // Tests the original argument, not the unwrapped one. A wrapped session therefore
                // gets a fresh SessionThreadValues built around the wrapper instead of the real
                // session's values.
                if (coaSession instanceof Session) {
                    result = session.getSessionThreadValues().getThreadParameterHandler();
                } else {
                    result = new SessionThreadValues(coaSession).getThreadParameterHandler();
                }
                break;
            case CONFIG:
            case SYSTEM:
            case PORTALINSTANCE:
            case REGISTRY:
            case SERVICE:
                result = parameterHandlerFactory.newInstance(source, session);
                break;
            // Intern attributes require a specific property handler, which
            // is currently unsupported. So use a dummy handler. Any attempt to use
            // <code>
            //    <xsl:value-of select="attr:read('@Intern...']/>)
            // </code>
            // will fail.
            case INTERN:
            case CONTEXT:
            case PARAM:
            case XPATH:
            case RDE_ID:
                result = emptyParameterHandler;
                break;
            // Sources not listed, such as REQUEST, RESPONSE, COOKIE or CONTENT, must be served by
            // the public overloads before they get here.
            default:
                throw new UnsupportedOperationException("ParameterHandlerHelper.getHandler.source=" + source.name());
        }

        return result;
    }

    /**
     * Gets a parameterhandler to access a set of attributes the access of which
     * is specified by the given <code>NameInfo</code>.
     * Attribute source <code>REQUEST</code> is served from the given value context,
     * all other sources are resolved by {@link #getHandler(CoaSession, NameBean)}.
     *
     * @param session
     * @param context  Context values, normally used while evaluating the attribute path of Entity beans
     * @param nameInfo the nameinfo object which class of values should be accessed.
     * @return the parameter handler
     */
    public static ParameterHandler getHandler(CoaSession session, ValueContext context, NameBean nameInfo) {
        ParameterHandler result;

        // REQUEST comes from the evaluation context, so it reflects the values being evaluated,
        // not an HTTP request.
        switch (nameInfo.getSource()) {
            case REQUEST:
                result = new ValueContextParameterHandler(context, nameInfo.getSource());
                break;
            default:
                result = getHandler(session, nameInfo);
        }

        return result;
    }

    /**
     * Gets a parameterhandler to access a set of attributes the access of which
     * is specified by the given <code>NameInfo</code>.
     * Attribute sources <code>REQUEST</code>, <code>RESPONSE</code> and <code>COOKIE</code>
     * are served from the given weblet request and response, all other sources are
     * resolved by {@link #getHandler(CoaSession, NameBean)}.
     *
     * @param session    session
     * @param webletRequest Weblet request object (optional)
     * @param webletResponse Weblet response object (optional)
     * @param nameInfo
     * @return the parameter handler for the desired source; <code>null</code> for a response source without response
     */
    public static ParameterHandler getHandler(CoaSession session, WebletRequest webletRequest, WebletResponse webletResponse, NameBean nameInfo) {
        ParameterHandler result = null;

        switch (nameInfo.getSource()) {
            case REQUEST:
                // Without a request, an empty request handler is returned so reads still work. The
                // casts assume the platform's own weblet implementations.
                result = webletRequest == null ? new WebletRequestParameterHandler() : ((DSWebletRequest) webletRequest).getRequestParameterHandler();
                break;
            case RESPONSE:
                // Without a response this returns null, unlike REQUEST and COOKIE, which always
                // get a handler.
                if (webletResponse != null) {
                    result = ((DSWebletResponse) webletResponse).getHeaderFields();
                }
                break;
            case COOKIE:
                result = new CookieParameterHandler(webletRequest == null ? null : ((DSWebletRequest) webletRequest).getCookieMap());
                break;
            default:
                result = getHandler(session, nameInfo);
        }

        return result;
    }

    /**
     * Gets a parameterhandler to access a set of attributes the access of which
     * is specified by the given <code>NameInfo</code>.
     * Attribute sources <code>CONTEXT</code>, <code>REQUEST</code>, <code>RESPONSE</code>
     * and <code>COOKIE</code> are served from the processing context. <code>USER</code>
     * attributes are wrapped by the permission group service if a dynament is given.
     * All other sources are resolved by {@link #getHandler(CoaSession, NameBean)}.
     *
     * @param processingContext the processing context
     * @param dynament          Schemadynament or null
     * @param nameInfo          the nameinfo object which class of values should be accessed.
     * @return the parameter handler
     */
    public static ParameterHandler getHandler(XmlProcessingContext processingContext, XmlDynaMent dynament, NameBean nameInfo) {
        ParameterHandler result;

        switch (nameInfo.getSource()) {
            case USER:
                // USER values are wrapped by the permission group service only when a dynament and
                // a dynament-aware context are both present; otherwise the plain user handler is
                // returned.
                result = getHandler(processingContext.getBaseSession(), nameInfo);

                if (dynament != null && processingContext instanceof XmlDynaMentProcessingContext) {
                    // we can try to wrap the user parameter handler
                    ConstraintsEvaluationContext constraintsEvaluationContext =
                            XmlDynaMentProcessingContext.class.cast(processingContext).getConstraintsEvaluationContext(dynament);

                    result = permissionGroupService.wrap(constraintsEvaluationContext, result);
                }

                break;
            case CONTEXT:
                result = processingContext.getData().getAttributes();
                break;
            case REQUEST:
                result = processingContext.getData().getRequestParameters();
                break;
            case RESPONSE:
                result = processingContext.getData().getResponseParameters();
                break;
            case COOKIE:
                DSWebletRequest request = (DSWebletRequest) processingContext.getWebletRequest();
                result = new CookieParameterHandler(request == null ? null : request.getCookieMap());
                break;
            default:
                result = getHandler(processingContext.getBaseSession(), nameInfo);
        }

        return result;
    }

    /**
     * Like the weblet variant, but REQUEST values are adapted from an iolet request; every other
     * source falls through to the session lookup.
     */
    public static ParameterHandler getHandler(CoaSession session, IoletRequest ioletRequest, NameBean nameInfo) {
        ParameterHandler result;

        switch (nameInfo.getSource()) {
            case REQUEST:
                ParameterData requestParamData = new IoletRequestParameterData(ioletRequest);
                result = new WebletRequestParameterHandler(new DataParameterHandler(requestParamData));
                break;
            default:
                result = getHandler(session, nameInfo);
        }

        return result;
    }

    /**
     * Applies the update operator with the given index to one attribute and returns 0, or -312 for
     * an unknown operator. An index of -1 addresses the whole attribute by its plain name; any
     * other index uses the raw name plus that position.
     */
    public static int write(ParameterHandler handler, NameBean nameInfo, int operatorIndex, String value) {
        int errCode = 0;

        switch (operatorIndex) {
            case 16:
                if (nameInfo.getIndex() == -1) {
                    handler.addParameter(nameInfo.getAttributeName(), value);
                } else {
                    handler.addParameter(nameInfo.getRawAttributeName(), value, nameInfo.getIndex());
                }
                break;
            case 17:
                if (nameInfo.getIndex() == -1) {
                    handler.addParameter(nameInfo.getAttributeName(), value, true);
                } else {
                    handler.addParameter(nameInfo.getRawAttributeName(), value, true, nameInfo.getIndex());
                }
                break;
            case 18:
                if (nameInfo.getIndex() != -1) {
                    handler.setParameter(nameInfo.getRawAttributeName(), value, nameInfo.getIndex());
                } else {
                    handler.setParameter(nameInfo.getAttributeName(), value);
                }
                break;
            case 19:
                if (nameInfo.getIndex() != -1) {
                    handler.concatParameter(nameInfo.getRawAttributeName(), value, nameInfo.getIndex());
                } else {
                    handler.concatParameter(nameInfo.getAttributeName(), value);
                }
                break;
            case 20:
                handler.cleanUpParameter(nameInfo.getAttributeName());
                break;
            case 21:
            case 22:
                // Empty or missing text steps by 1, and text that is not a number also falls back
                // to 1. Operator 22 negates the amount, so "5" with 22 decreases by 5.
                int intValue = 1;
                if (value != null && value.length() > 0) {
                    intValue = BasicStringTool.toInt(value, 1);
                }
                // operator 22 subtracts the value
                if (operatorIndex == 22) {
                    intValue = -intValue;
                }
                if (nameInfo.getIndex() != -1) {
                    handler.increaseParameter(nameInfo.getRawAttributeName(), intValue, nameInfo.getIndex());
                } else {
                    handler.increaseParameter(nameInfo.getAttributeName(), intValue);
                }
                break;
            case 23:
                handler.removeParameter(nameInfo.getAttributeName());
                break;
            case 27:
                handler.removeAttribute(nameInfo.getAttributeName());
                break;
            case 28:
                if (nameInfo.getIndex() != -1) {
                    handler.setParameter(nameInfo.getRawAttributeName(), "1", nameInfo.getIndex());
                } else {
                    handler.setParameter(nameInfo.getAttributeName(), "1");
                }
                break;
            case 29:
                // Search start of the list and truncate there
                if (value != null && value.length() > 0) {
                    // A positive value keeps the first n values and a negative value keeps the
                    // last n. With values [a,b,c,d], "2" keeps [a,b] and "-2" keeps [c,d]. Nothing
                    // changes for 0, for n not smaller than the list length, or for non-numeric
                    // text.
                    String[] attributeValues = handler.getParameterValuesDecrypted(nameInfo.getAttributeName());
                    if (!BasicStringTool.isStringArrayEmpty(attributeValues)) {
                        try {
                            int position = Integer.parseInt(value);
                            if (position > 0) {
                                if (attributeValues.length > position) {
                                    String[] newValues = new String[position];
                                    System.arraycopy(attributeValues, 0, newValues, 0, position);
                                    handler.setParameter(nameInfo.getAttributeName(), newValues);
                                }
                            } else if (position < 0) {
                                if (attributeValues.length > -position) {
                                    String[] newValues = new String[-position];
                                    System.arraycopy(attributeValues, attributeValues.length + position, newValues, 0, -position);
                                    handler.setParameter(nameInfo.getAttributeName(), newValues);
                                }
                            }
                        } catch (NumberFormatException e) {
                            logLogger.trace("ParameterHandlerHelper.write", e, new Object[0]);
                        }
                    }
                }
                break;
            default:
                // The lookup of the operator name for the log can itself throw for an out-of-range
                // index, so it is guarded. The error code is set before it so the return value is
                // -312 either way.
                try {
                    errCode = DynaMentConstants.ERROR_WRONG_PARAMETER_NO_RESULT;  // no such update operation
                    exchange_requestLogger.info("*** cannot write attribute: wrong op={}value={}",
                            new Object[]{AttributeConstants.OPERATOR_LIST.get(operatorIndex), value});
                } catch (Exception ex) {
                    logLogger.info("", ex, new Object[0]);
                }
                break;
        }

        return errCode;
    }

    /**
     * Builds a list of handlers keyed by source. Session and user handlers are set only with a
     * session, the request only when given, and content only when project, content and locale are
     * all present.
     */
    public static ParameterHandlerList setupParameterHandlers(Session session, ParameterHandler requestParams, String project, String content, String locale) {
        ParameterHandlerList result = new ParameterHandlerList();
        if (session != null) {
            ParameterHandler sessionParamHandler = getHandler(session, AttributeConstants.Source.SESSION);
            result.set(sessionParamHandler, AttributeConstants.Source.SESSION);

            ParameterHandler userParamHandler = getHandler(session, AttributeConstants.Source.USER);
            result.set(userParamHandler, AttributeConstants.Source.USER);
        }

        if (requestParams != null) {
            result.set(requestParams, AttributeConstants.Source.REQUEST);
        }

        if (project != null && content != null && locale != null) {
            ParameterHandler contentParamHandler = parameterHandlerFactory
                    .newLocalePolicyContentParameterHandler(session, project, content, LocalePolicy.NONE, LocaleHelper.getInstance().toLocale(locale), false);
            result.set(contentParamHandler, AttributeConstants.Source.CONTENT);
        }

        return result;
    }

    public static String[] setParameter(ParameterHandler handler, NameBean nameInfo, Serializable values) {
        // The previous values are read before the overwrite so the caller gets them back.
        String[] prevValues = handler.getParameterValues(nameInfo.getAttributeName());

        // convert to string array
        String[] result = null;
        if (values != null) {
            if (values instanceof String[]) {
                result = (String[]) values;
            } else if (values.getClass().isArray()) {
                // Non-String arrays, including primitive arrays, are converted element by element.
                // Null elements become empty strings, so the length is kept; [1, null] gives ["1",
                // ""].
                int len = Array.getLength(values);
                result = new String[len];
                for (int i = 0; i < len; i++) {
                    Object obj = Array.get(values, i);
                    if (obj == null) {
                        obj = "";
                    }
                    result[i] = obj.toString();
                }
            } else {
                result = new String[]{values.toString()};
            }
        }
        // set
        if (result != null) {
            handler.setParameter(nameInfo.getAttributeName(), result);
        }

        return prevValues;
    }

    /**
     * @return the names of the child attributes of the attribute (empty for null)
     */
    public static java.util.List<String> getChildren(de.elvotec.dbaccess.idea.bb.attr.Attribute attribute) {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (attribute != null) {
            java.util.Iterator<de.elvotec.dbaccess.idea.bb.attr.Attribute> iterator = de.elvotec.dbaccess.helper.BAO.Attribute().getChildEnumeration(attribute);
            while (iterator.hasNext()) {
                result.add(iterator.next().getName());
            }
        }
        return result;
    }
}
