/*
 * Decides whether a request still meets a set of access conditions that are read once from
 * configuration: allowed IP ranges, weblet names, projects, protocol, and required header,
 * parameter or cookie values. newInstance builds the controller and runs init, which turns each
 * non-empty configuration parameter into one ConstraintData entry and reads the mode, and check
 * must only run after that. check either adapts a weblet request or takes any RequestData. It then
 * tests the entries one after another and stops at the first that fails, so the result is true
 * only if no applying entry fails. RequestData hides whether values come from a plain servlet
 * request or from a weblet request.
 */
package com.weldero.deliveryserver.constraints;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.DSInetAddress;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.ipauthenitcation.api.IpAuthentication;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.XmapsWebletInterface;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@RevisionInfo(revision = "$Revision: 66456 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConstraintsController implements Serializable {

    /** SVID */
    private static final long serialVersionUID = 7081433083909119042L;

    /**
     * Logs under the cookies logger name, with per-constraint details at DEBUG and a rejection at
     * INFO.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.COOKIES);

    /** The configuration parameter handler */
    private ParameterHandler configuration;

    /** The constraints */
    private Set<ConstraintData> constraints;

    /** The authentication mode */
    private Mode mode;

    /**
     * Creates and initializes a new instance
     *
     * @param parameterHandler parameterHandler
     * @return ConstraintsController
     */
    public static ConstraintsController newInstance(ParameterHandler parameterHandler) {
        // The constructor is private, so this is the only way to build an instance, and it makes
        // sure init has filled mode and constraints before any check.
        ConstraintsController result = new ConstraintsController(parameterHandler);
        result.init();
        return result;
    }

    /**
     * The constructor
     *
     * @param parameterHandler parameterHandler
     */
    private ConstraintsController(ParameterHandler parameterHandler) {
        super();
        configuration = parameterHandler;
    }

    /**
     * Initializes the constraints
     */
    private void init() {
        // mode
        String param = configuration.getParameter(ConstraintsControllerConstants.DS_CONSTRAINT_TYPE);
        // Passes AUTHONLY as the default for the configured mode value, which this class only
        // stores and hands out through getMode.
        mode = EnumHelper.valueOf(Mode.class, param, Mode.AUTHONLY);

        // Entries with equal fields (Lombok generates equals) collapse into one; init adds at most
        // one entry per constraint kind, each with INCLUSIVE negation.
        constraints = new HashSet<ConstraintsController.ConstraintData>();
        // ip
        param = configuration.getParameter(ConstraintsControllerConstants.DS_IP_LIST);
        if (!BasicStringTool.isEmptyString(param)) {
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.IP_LIST,
                                               Negation.INCLUSIVE, param, null));
        }
        // project
        param = configuration.getParameter(ConstraintsControllerConstants.DS_PROJECT);
        if (!BasicStringTool.isEmptyString(param)) {
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.PROJECTS,
                                               Negation.INCLUSIVE, param, null));
        }
        // weblets
        param = configuration.getParameter(ConstraintsControllerConstants.DS_WEBLET);
        if (!BasicStringTool.isEmptyString(param)) {
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.WEBLETS,
                                               Negation.INCLUSIVE, param, null));
        }
        // protocol
        param = configuration.getParameter(ConstraintsControllerConstants.DS_PROTOCOL);
        if (!BasicStringTool.isEmptyString(param)) {
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.PROTOCOL,
                                               Negation.INCLUSIVE, param, null));
        }
        // header
        param = configuration.getParameter(ConstraintsControllerConstants.DS_HEADER_NAME);
        if (!BasicStringTool.isEmptyString(param)) {
            // Only the name decides whether the header constraint exists. The value may be empty,
            // and check treats an empty value as accepting any non-empty header.
            String value = configuration.getParameter(ConstraintsControllerConstants.DS_HEADER_VALUE);
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.HEADER,
                                               Negation.INCLUSIVE, param, value));
        }
        // request
        param = configuration.getParameter(ConstraintsControllerConstants.DS_REQUEST_NAME);
        if (!BasicStringTool.isEmptyString(param)) {
            // Same rule as for headers: without a configured value, only the presence of a
            // non-empty parameter is checked.
            String value = configuration.getParameter(ConstraintsControllerConstants.DS_REQUEST_VALUE);
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.REQUEST,
                                               Negation.INCLUSIVE, param, value));
        }
        // cookie
        param = configuration.getParameter(ConstraintsControllerConstants.DS_COOKIE_NAME);
        if (!BasicStringTool.isEmptyString(param)) {
            String value = configuration.getParameter(ConstraintsControllerConstants.DS_COOKIE_VALUE);
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.COOKIE,
                                               Negation.INCLUSIVE, param, value));
        }
        param = configuration.getParameter(ConstraintsControllerConstants.DS_CONSTRAINT);
        if (!BasicStringTool.isEmptyString(param)) {
            // check has no branch for the CONSTRAINT type, so this entry leaves the running result
            // as it was.
            constraints.add(new ConstraintData(ConstraintsControllerConstants.ConstraintsType.CONSTRAINT,
                                               Negation.INCLUSIVE, param, null));
        }
    }

    /**
     * Checks the given request against the configuration
     *
     * @param requestImpl request
     * @return result
     */
    public boolean check(final WebletRequest requestImpl) {
        // The private overload wraps the request in WebletRequestData, so the request must be a
        // DSWebletRequest.
        boolean result = check(requestImpl, constraints);
        return result;
    }

    /**
     * Checks the given request against the configuration
     *
     * @param request request
     * @return result
     */
    public boolean check(final RequestData request) {
        // Takes any RequestData, for callers outside the weblet environment such as those using
        // HttpServletRequestData.
        boolean result = check(request, constraints);
        return result;
    }

    /**
     * Checks the given request against the given constraints
     *
     * @param requestImpl requestImpl
     * @param constraints constraints
     * @return result
     */
    private boolean check(final WebletRequest requestImpl, Set<ConstraintData> constraints) {
        // The adapter reads weblet name, weblet, parameters and cookies from the weblet request,
        // and the remaining values from its servlet request.
        boolean result = check(new WebletRequestData(requestImpl), constraints);
        return result;
    }

    /**
     * Checks the given request against the given constraints
     *
     * @param request request
     * @param constraints constraints
     * @return result
     */
    private boolean check(final RequestData request, Set<ConstraintData> constraints) {
        // Starts true, so an empty constraint set, or entries that do not apply, let the request
        // pass; each entry that applies overwrites the result.
        boolean result = true;
        try (TimerLogger.TimerBlock timerBlock = TimerLogger.enterInfo(logger,
                                                                       "ConstraintsController.check",
                                                                       "")) {
            // Set iteration order is unspecified, but because the loop stops at the first false,
            // the outcome is the same in any order; only which entries get logged can differ.
            for (ConstraintData data : constraints) {
                switch (data.getType()) {
                    case WEBLETS:
                        String weblets = data.getParam1();
                        if (!StringUtils.isEmptyString(weblets)) {
                            // Accepts comma or semicolon separators and compares each token
                            // exactly, with no trimming: for "home, shop" the second token is "
                            // shop", so a request for weblet "shop" fails.
                            StringTokenizer tokenizer = new StringTokenizer(weblets, ",;");
                            result = false;
                            // With a plain servlet request this is null, no token equals null, and
                            // the entry fails unless it is negated.
                            String weblet = request.getWebletName();

                            while (tokenizer.hasMoreTokens()) {
                                String token = tokenizer.nextToken();
                                if (token.equals(weblet)) {
                                    result = true;
                                    break;
                                }
                            }
                            result = handleSwitch(data.getNegation(), result);
                            logger.debug("ConstraintsController.check: {} weblets={}, weblet={}, result={}",
                                         data.getType(), weblets, weblet, result);
                        }
                        break;
                    case IP_LIST:
                        String ips = data.getParam1();
                        if (!StringUtils.isEmptyString(ips)) {
                            // Builds a fresh authenticator from the configured masks on every
                            // call, so a bad mask is logged each time a request is checked.
                            IpAuthentication authentication = new IpAuthentication(DSInetAddress.UNKNWOHOST);
                            StringTokenizer tokenizer = new StringTokenizer(ips, ",;");

                            while (tokenizer.hasMoreTokens()) {
                                String token = tokenizer.nextToken();
                                // A mask the authenticator refuses is logged and skipped, and the
                                // remaining masks still apply.
                                if (!authentication.addMask(token)) {
                                    logger.warn("ConstraintsController.check: ip range wrong {}",
                                                token);
                                }
                            }
                            String ip = request.getRemoteAddr();
                            result = authentication.authenticate(ip);
                            result = handleSwitch(data.getNegation(), result);
                            logger.debug("ConstraintsController.check: {} ips={}, ip={}, result={}",
                                         data.getType(), ips, ip, result);
                        }
                        break;
                    case PROJECTS:
                        WebletInterface weblet = request.getWeblet();
                        // Projects only apply to XMAPS weblets. A request with no weblet, as from
                        // HttpServletRequestData, or with another weblet type skips this entry and
                        // keeps the running result.
                        if ((weblet != null)
                            && (weblet.getWebletType() == WebletInterface.WebletType.XMAPS)) {
                            XmapsWebletInterface xmapsWeblet = (XmapsWebletInterface) weblet;
                            String project = request.getProject(xmapsWeblet);
                            String projects = data.getParam1();

                            // An empty project name on the request also skips the entry rather
                            // than failing it.
                            if (!StringUtils.isEmptyString(project) && !StringUtils.isEmptyString(projects)) {
                                result = false;
                                StringTokenizer tokenizer = new StringTokenizer(projects, ",;");

                                while (tokenizer.hasMoreTokens()) {
                                    String token = tokenizer.nextToken();
                                    if (token.equals(project)) {
                                        result = true;
                                        break;
                                    }
                                }
                                result = handleSwitch(data.getNegation(), result);
                                logger.debug("ConstraintsController.check: {} projects={}, project={}, result={}",
                                             data.getType(), projects, project, result);
                            }
                        }
                        break;
                    case PROTOCOL:
                        String param1 = data.getParam1();
                        String requestProtocol = request.getProtocol();
                        // Exact, case-sensitive comparison with the servlet protocol string, for
                        // example "HTTP/1.1"; there is no emptiness check here, but init only
                        // creates this entry with a non-empty value.
                        result = param1.equals(requestProtocol);

                        // Logged before negation, as in the header branch below, whereas the
                        // weblet, IP and project branches log the negated value.
                        logger.debug("ConstraintsController.check: {} protocol={}, requestProtocol={}, result={}",
                                     data.getType(), param1, requestProtocol, result);

                        result = handleSwitch(data.getNegation(), result);
                        break;
                    case REQUEST:
                    case COOKIE:
                    case HEADER:
                        String paramName = data.getParam1();
                        if (!StringUtils.isEmptyString(paramName)) {
                            result = false;
                            String requestValue = getValue(request, paramName, data.getType());
                            String value = data.getParam2();
                            // Matches when the request carries a non-empty value and either no
                            // value is configured or the values are equal: a cookie "sid"
                            // configured with no value accepts any non-empty sid cookie, while one
                            // configured with value "x" accepts only "x".
                            if (!StringUtils.isEmptyString(requestValue)
                                && (StringUtils.isEmptyString(value) || value.equals(requestValue))) {
                                result = true;
                            }
                            logger.debug("ConstraintsController.check: {} name={}, value={}, request={}, result={}",
                                         data.getType(), paramName, value, requestValue, result);
                            result = handleSwitch(data.getNegation(), result);
                        }
                        break;
                }
                // Stops at the first failing entry, so later entries are neither checked nor
                // logged.
                if (!result) {
                    logger.info("ConstraintsController.check: rejected access to sso session as request parameters changed (log level DEBUG for details)");
                    break;
                }
            }
            // Records the outcome on the timer block, which try-with-resources closes when the
            // check ends, also on an exception.
            timerBlock.setResult(result);
        }
        return result;
    }

    /**
     * Handles optional negation
     *
     * @param negation negation
     * @param result result
     * @return result
     */
    private boolean handleSwitch(Negation negation, boolean result) {
        boolean result1 = result;
        // EXCLUSIVE flips the outcome, so a match becomes a rejection; INCLUSIVE returns it
        // unchanged.
        if (negation.equals(Negation.EXCLUSIVE)) {
            result1 = !result;
        }
        return result1;
    }

    /**
     * Gets the value
     *
     * @param request request
     * @param name name
     * @param constraintsType constraintsType
     * @return result
     */
    private String getValue(final RequestData request, final String name,
                            final ConstraintsControllerConstants.ConstraintsType constraintsType) {
        String result = null;
        // Any type other than these three returns null, which check treats as no value and
        // therefore as a failed match.
        switch (constraintsType) {
            case REQUEST:
                result = request.getParameter(name);
                break;
            case COOKIE:
                result = request.getCookie(name);
                break;
            case HEADER:
                result = request.getHeader(name);
                break;
        }
        return result;
    }

    /**
     * @return mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * The authentication mode.
     */
    public enum Mode {
        AUTHONLY,

        EVERYREQUEST;
    }

    /**
     * abstraction for request data
     */
    public static interface RequestData {

        /**
         * retrieve header value
         *
         * @param name header name
         * @return header value
         */
        String getHeader(String name);

        /**
         * extract weblet name from request
         *
         * @return weblet name
         */
        String getWebletName();

        /**
         * extract remote address from request
         *
         * @return remote address
         */
        String getRemoteAddr();

        /**
         * extract weblet from request
         *
         * @return weblet
         */
        WebletInterface getWeblet();

        /**
         * extract project from xmaps request
         *
         * @param xmapsWeblet xmaps weblet
         * @return project name
         */
        String getProject(XmapsWebletInterface xmapsWeblet);

        /**
         * extract the used protocol from the request
         *
         * @return protocol
         */
        String getProtocol();

        /**
         * extract parameter value from the request by given name
         *
         * @param name parameter name
         * @return parameter value
         */
        String getParameter(String name);

        /**
         * extract cookie value from the request by given name
         *
         * @param name cookie name
         * @return cookie value
         */
        String getCookie(String name);
    }

    /**
     * implementation for request data in a servlet environment
     *
     */
    public static class HttpServletRequestData implements RequestData {

        /**
         * Protocol, remote address and headers always come from this servlet request, also in the
         * weblet subclass, which does not override those lookups.
         */
        private HttpServletRequest request;

        /**
         * the constructor
         *
         * @param request request
         */
        public HttpServletRequestData(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public String getWebletName() {
            // A plain servlet request has no weblet, so weblet and project lookups give null;
            // check then fails a weblet constraint and skips a project constraint.
            return null;
        }

        @Override
        public String getRemoteAddr() {
            return request.getRemoteAddr();
        }

        @Override
        public WebletInterface getWeblet() {
            return null;
        }

        @Override
        public String getProject(XmapsWebletInterface xmapsWeblet) {
            return null;
        }

        @Override
        public String getProtocol() {
            return request.getProtocol();
        }

        @Override
        public String getParameter(String name) {
            return request.getParameter(name);
        }

        @Override
        public String getCookie(String name) {
            String result = null;
            // getCookies returns null when the request has no cookies; otherwise the first cookie
            // with the name wins.
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie c : cookies) {
                    if (c.getName().equals(name)) {
                        result = c.getValue();
                        break;
                    }
                }
            }
            return result;
        }

        @Override
        public String getHeader(String name) {
            return request.getHeader(name);
        }

    }

    /**
     * implementation for request data in a weblet environment
     *
     */
    public static class WebletRequestData extends HttpServletRequestData {

        private DSWebletRequest requestImpl;

        /**
         * the constructor
         *
         * @param requestImpl requestImpl
         */
        public WebletRequestData(WebletRequest requestImpl) {
            // Passes the servlet request up so the inherited protocol, address and header lookups
            // work; a null request is passed on as null.
            super((requestImpl == null) ? null : requestImpl.getHttpServletRequest());
            // The cast requires a DSWebletRequest, and any other WebletRequest throws
            // ClassCastException here.
            this.requestImpl = (DSWebletRequest) requestImpl;
        }

        @Override
        public String getWebletName() {
            return requestImpl.getRequestData().getWebletName();
        }

        @Override
        public WebletInterface getWeblet() {
            return requestImpl.getRequestData().getWeblet();
        }

        @Override
        public String getProject(XmapsWebletInterface xmapsWeblet) {
            // The project comes from the weblet passed in, not from the request.
            return xmapsWeblet.getProject();
        }

        @Override
        public String getParameter(String name) {
            // Parameters are read from the weblet request, not from the servlet request the parent
            // uses.
            return requestImpl.getParameter(name);
        }

        @Override
        public String getCookie(String name) {
            String result = null;
            // The cookie map can hold several values per name. The first one is used, and a
            // missing or empty list gives null.
            List<CookieWrapper> values = requestImpl.getCookieMap().get(name);
            if (values != null && !values.isEmpty()) {
                result = values.get(0).getValue();
            }
            return result;
        }

    }

    /*
     * Internal class to hold constraint data
     */
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @Getter
    private static class ConstraintData implements Serializable {

        /**
         * svid for serialization
         */
        private static final long serialVersionUID = 7081433083909119042L;

        /**
         * type
         */
        private ConstraintsControllerConstants.ConstraintsType type;

        /**
         * negation
         */
        private Negation negation;

        /**
         * param
         */
        private String param1;

        /**
         * param
         */
        private String param2;
    }

    /*
     * Internal to indicate whether or not to negate the result
     */
    private static enum Negation {
        /**
         * INCLUSIVE keeps a constraint's outcome and EXCLUSIVE inverts it in handleSwitch.
         */
        INCLUSIVE, EXCLUSIVE
    }
}
