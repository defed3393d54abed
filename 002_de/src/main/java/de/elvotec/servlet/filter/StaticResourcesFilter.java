/*
 * Routes incoming HTTP requests either to the RDE part of the application or down the filter chain
 * to the delivery server, based on the first path segment after the context root. Paths under
 * /cps/ws/ are re-forwarded as /ws/..., and first segments listed in passedToken go straight down
 * the chain. Requests for /rde, for session-like or cached project tokens, and for paths that
 * match neither a bundled resource nor a project folder are forwarded internally to /rde. The
 * inner service fills passedToken when it starts and keeps hideRde in step with the configuration,
 * so doFilter only reads state that the service writes. Forwarded requests carry the URI the
 * client used in the ds.forward.requesturi attribute.
 */
package de.elvotec.servlet.filter;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.LevelXService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Filter which pass iclustercontent and static resources to deliveryserver
 * project resources.
 */
@SuppressWarnings("all")
@RevisionInfo(revision = "$Revision: 68542 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StaticResourcesFilter implements Filter {
    /** parameter to forward get the original RequestUri */
    private static final String DSFORWARDREQUESTURI = "ds.forward.requesturi";
    /** flag if call to rde should be hidden */
    private boolean hideRde;
    /** Token which will be handled by RDE not on DS. */
    private final Collection<String> passedToken = new HashSet<String>();

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Set once a forward has written the response; the request is handed to the rest of the
        // chain at the end only while this stays false.
        boolean endrequest = false;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httprequest = (HttpServletRequest) request;
            String contextPath = httprequest.getContextPath();
            // A null context path is treated as the root, so the substring below strips nothing.
            if (contextPath == null) {
                contextPath = "";
            }
            // Example: context path /ctx and URI /ctx/cps/ws/api/x give resourcePath
            // /cps/ws/api/x.
            String resourcePath = httprequest.getRequestURI().substring(contextPath.length());
            if (resourcePath.startsWith("/cps/ws/")) {
                // Dropping the four characters of /cps turns /cps/ws/api/x into /ws/api/x. That
                // value is the dispatch target and, through the wrapper, also the URI the target
                // sees.
                final String requestUri = resourcePath.substring(4);
                HttpServletRequestWrapper forwardRequest = new HttpServletRequestWrapper(httprequest) {
                    public String getRequestURI() {
                        return requestUri;
                    }
                };
                forwardRequest.getRequestDispatcher(requestUri).forward(forwardRequest, response);
                endrequest = true; // done
            } else {
                // Only the first segment, and for project lookups the second, decide the route;
                // the tokenizer skips empty parts, so /a//b yields a, then b.
                StringTokenizer tokenizer = new StringTokenizer(resourcePath, "/");
                String token;
                if (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                } else {
                    // A bare / or empty path has no segment and is handled as a request for /rde
                    // itself.
                    token = "rde";
                    resourcePath = "/rde";
                }

                // Segments in passedToken are left entirely to the chain. The set stays empty
                // until the service's init has run, so before that every request goes through the
                // checks below.
                if (!passedToken.contains(token)) {
                    if ("rde".equals(token)) {
                        // all calls to /rde will be handled by rde not by deliveryserver.
                        if (hideRde) {
                            // With hideRde on, the wrapper reports the path without its /rde
                            // prefix while dispatch still targets the full /rde path. For example,
                            // /rde/login becomes /login, and a plain /rde becomes an empty string.
                            final String requestUri = resourcePath.substring(4);
                            HttpServletRequestWrapper forwardRequest = new HttpServletRequestWrapper(httprequest) {
                                public String getRequestURI() {
                                    return requestUri;
                                }
                            };
                            // The attribute keeps the URI as the client saw it, including the
                            // context path, e.g. /ctx/rde/login.
                            forwardRequest.setAttribute(DSFORWARDREQUESTURI, contextPath + resourcePath);
                            forwardRequest.getRequestDispatcher(resourcePath).forward(forwardRequest, response);
                        } else {
                            httprequest.setAttribute(DSFORWARDREQUESTURI, contextPath + resourcePath);
                            httprequest.getRequestDispatcher(resourcePath).forward(httprequest, response);
                        }
                        endrequest = true; // done
                    } else if (token.startsWith("SID-") || token.startsWith("XID-") || WebletCache.getMapping().containsKey(token) // project
                            // token from cache
                    ) {
                        // each token that start with SID or XID is for rde and
                        // not for deliveryserver.
                        httprequest.setAttribute("ds.forward.requesturi", contextPath + resourcePath);
                        // Session-id segments and project tokens known to the weblet cache get an
                        // /rde prefix. So /SID-1/page is dispatched to /rde/SID-1/page, while the
                        // attribute keeps /ctx/SID-1/page.
                        httprequest.getRequestDispatcher("/rde" + resourcePath).forward(httprequest, response);
                        endrequest = true; // done
                    } else if (!resourceExists(resourcePath) && !resourcePath.endsWith("favicon.ico")) {
                        File tokenFile;
                        // The first segment is resolved against the servlet context's real path to
                        // see whether the web application has a folder or file of that name.
                        tokenFile = new File(httprequest.getSession().getServletContext().getRealPath(token));
                        if (tokenFile.exists()) {
                            // With a second segment, the request goes to RDE only when that name
                            // is missing inside the first segment's folder; if it exists, the
                            // request stays with the chain.
                            if (tokenizer.hasMoreTokens()) {
                                String nextToken = tokenizer.nextToken();
                                File nextTokenFile = new File(tokenFile, nextToken);
                                if (!nextTokenFile.exists()) {
                                    // token has more paths and first two
                                    // paths are not from the project.
                                    endrequest = true;
                                }
                                // no path after first? So this resources
                                // is not in project
                            } else if (ProjectPropertyUtils.projectExists(token)) {
                                // token names a project without a sub path
                                endrequest = true;
                            }
                        } else {
                            // A first segment with no matching file or folder in the web
                            // application always goes to RDE.
                            endrequest = true;
                        }
                        if (endrequest) {
                            // Token is not from project or ws or rde.
                            // So this request should go to rde because
                            // there is no corresponding resources for it in
                            // project.
                            httprequest.setAttribute("ds.forward.requesturi", contextPath + "/rde" + resourcePath);
                            // Unlike the branch above, the attribute here includes the /rde
                            // prefix: a forward to /rde/unknown/x records /ctx/rde/unknown/x.
                            httprequest.getRequestDispatcher("/rde" + resourcePath).forward(httprequest, response);
                        }
                    }
                }
            }
        }
        // Reached for non-HTTP requests, passed tokens, bundled resources, favicons and paths
        // found inside a web application folder.
        if (!endrequest) {
            chain.doFilter(request, response);
        }
    }

    /**
     * Checks whether the path is a bundled resource under META-INF/resources.
     */
    private boolean resourceExists(String resourcePath) {
        // Looks the path up on this class's class path under /META-INF/resources, so /js/app.js is
        // found as /META-INF/resources/js/app.js.
        URL url = this.getClass().getResource("/META-INF/resources" + resourcePath);
        return url != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Registers the service with Startup under STATICRESOURCEFILTER; passedToken and hideRde
        // are filled only through that service's callbacks.
        Startup.startUp(SingletonEnum.STATICRESOURCEFILTER, new StaticResourceFilterService());
    }

    /**
     * A default LevelXService. Reloads the hide-rde flag.
     */
    private class StaticResourceFilterService extends DefaultService implements LevelXService {
        /*
         * (non-Javadoc)
         * 
         * @see de.elvotec.util.discovery.DefaultService#init(de.elvotec.util.discovery.ServiceInitContext)
         */
        public void init(ServiceInitContext initcontext) {
            super.init(initcontext);
            // Adds the first segments that bypass routing; because passedToken is a set, a
            // repeated init leaves it unchanged.
            passedToken.addAll(Arrays.asList("idea", "icluster", "ws", "docu", "rest-api", "idearesc", "rdeReportingClient", "rdeModerationClient", "idocu",
                    "webjars"));
        }

        /*
         * (non-Javadoc)
         * 
         * @see de.elvotec.util.discovery.DefaultService#reconfig(de.elvotec.util.discovery.ServiceConfiguration)
         */
        public void reconfig(ServiceConfiguration context) {
            super.reconfig(context);
            // Both the first configuration and each later reconfiguration refresh hideRde, so a
            // changed property takes effect without restarting.
            internConfig(context);
        }

        /*
         * (non-Javadoc)
         * 
         * @see de.elvotec.util.discovery.DefaultService#config(de.elvotec.util.discovery.ServiceConfigContext)
         */
        public void config(ServiceConfigContext context) {
            super.config(context);
            internConfig(context);
        }

        private void internConfig(ServiceConfiguration context) {
            // Reads reddot.url.hiderde, with false as the default when the property is absent.
            hideRde = StringUtils.isPositive(context.getProperty("reddot.url.hiderde", "false"));

        }
    }
}
