/*
 * Keeps request, execute, authentication, request-time and security-hint counters in atomic longs.
 * Callers raise and lower them through the increase and decrease methods, and the MBean getters
 * read them back, alongside transaction counts and a socket output byte count taken from other
 * services. Startup calls init, which registers a background worker and reads the JVM start time,
 * and then config, which looks up the data store, servlet context, monitor and server info
 * services before loading the refused-weblet list and an HTML template; reconfig repeats only the
 * access log helper and that last loading step. getBrowserData turns a user-agent string into
 * BrowserProperties with whichever detector the tracking store selects.
 * sendAdvancedBrowserPropertiesQuery fills the loaded template with the current URL and a
 * session-bound image URL.
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.model.UserTrackingStoreEntry;
import com.weldero.deliveryserver.util.BeanToMap;
import com.weldero.deliveryserver.util.DSIOMonitorService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbsupport.jdo.helper.TransactionInfoBean;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.servlet.ServletContext;

import net.pieroxy.ua.detection.Bot;
import net.pieroxy.ua.detection.BotFamily;
import net.pieroxy.ua.detection.Browser;
import net.pieroxy.ua.detection.BrowserFamily;
import net.pieroxy.ua.detection.Device;
import net.pieroxy.ua.detection.DeviceType;
import net.pieroxy.ua.detection.OS;
import net.pieroxy.ua.detection.OSFamily;
import net.pieroxy.ua.detection.UserAgentDetectionResult;
import net.pieroxy.ua.detection.UserAgentDetector;

import org.apache.commons.io.IOUtils;

/**
 * Every counter is an AtomicLong, so request threads can update them concurrently while JMX
 * readers and the worker read them without locking.
 */
@PublicElement
@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ClientInfoService extends DefaultService implements ClientInfoServiceMBean {

    /**
     * Shared with the inner worker, which logs its periodic snapshot through this same logger.
     */
    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);
    private final AtomicLong totalRequests;
    private final AtomicLong totalExecutes;
    /**
     * Open counters rise and fall in pairs: each increaseOpenRequest or increaseOpenExecutes has
     * to be matched by the decrease call, since nothing here resets them to zero.
     */
    private final AtomicLong openRequests;
    private final AtomicLong openExecutes;
    private final AtomicLong totalAuthentications;
    private final AtomicLong totalAuthenticationFaileds;
    /**
     * Sum of whatever durations callers pass to increaseTotalRequestTime; no unit conversion
     * happens here.
     */
    private final AtomicLong totalRequestTime;
    private final AtomicLong totalSecurityHints;
    /**
     * Filled by internConfig and returned by reference from getRefusedWeblets, so holders of the
     * set see names added by a later reconfig.
     */
    private final Set<String> refusedWeblets;
    private AccessLogHelper accessLogHelper;
    private ServletContext servletContext;
    /**
     * JVM start in epoch milliseconds; stays 0 if init could not read it, in which case the
     * worker's uptime figure equals the current time.
     */
    private long serverStartingTime;
    private DSIOMonitorService monitorService;
    private DBDataStore dataStore;
    private ServerInfo serverInfo;
    /**
     * Template text from internConfig; stays null until a read succeeds and keeps the previous
     * text if a later read fails.
     */
    private String advancedBrowserPropertiesContent;

    public ClientInfoService() {
        totalRequests = new AtomicLong(0);
        openRequests = new AtomicLong(0);
        totalExecutes = new AtomicLong(0);
        openExecutes = new AtomicLong(0);
        totalAuthentications = new AtomicLong(0);
        totalAuthenticationFaileds = new AtomicLong(0);
        totalRequestTime = new AtomicLong(0);
        totalSecurityHints = new AtomicLong(0);
        refusedWeblets = new HashSet<>();
    }

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // An inner-class worker, so its process method reads this instance's counters directly.
        ClientInfoServiceWorker worker = new ClientInfoServiceWorker();
        add(initcontext, worker);

        try {
            // Any Throwable is caught, so an unavailable runtime bean only leaves
            // serverStartingTime at 0 and never aborts init.
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            RuntimeMXBean rmx = ManagementFactory.newPlatformMXBeanProxy(server,
                    "java.lang:type=Runtime", RuntimeMXBean.class);
            this.serverStartingTime = rmx.getStartTime();
        } catch (Throwable th) {
            log.warn("Can not read server starting time (RuntimeMXBean not available)");
            log.debug("Can not read server starting time (RuntimeMXBean not available)", th);
        }
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // getBrowserData uses dataStore without a null check, so config has to run before any user
        // agent is parsed.
        dataStore = context.getService(DBDataStore.class);
        servletContext = context.getServletContext();
        // The helper is created only here; reconfig calls into it and so depends on config having
        // run first.
        accessLogHelper = new AccessLogHelper();
        accessLogHelper.config(context);
        monitorService = context.getService(DSIOMonitorService.class);
        serverInfo = context.getService(ServerInfo.class);
        internConfig(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        accessLogHelper.reconfig(context);
        internConfig(context);
    }

    private void internConfig(ServiceConfiguration context) {
        // Tokens are trimmed and added to the set as it stands, without clearing it first; "a,,b"
        // yields a and b, because StringTokenizer skips the empty token between the commas.
        String refusedList = context.getProperty("reddot.idea.masterservlet.sessions.weblets.refused", "");
        StringTokenizer tokenizer = new StringTokenizer(refusedList, ",");
        while (tokenizer.hasMoreTokens()) {
            refusedWeblets.add(tokenizer.nextToken().trim());
        }

        // Resolves to reporting/advancedBrowserProperties.html below the configuration directory.
        File file = FileAccessUtils.createFile(FileNames.getConfDir(),
                "reporting", "advancedBrowserProperties.html");
        try {
            // try-with-resources closes the stream; an IOException only gets logged and leaves
            // advancedBrowserPropertiesContent unchanged.
            try (FileInputStream inputStream = new FileInputStream(file)) {
                advancedBrowserPropertiesContent = IOUtils.toString(inputStream, "UTF-8");
            }
        } catch (IOException ex) {
            log.error("Can not read the file: {}", ex, file);
        }
    }

    /**
     * A null agent yields BrowserProperties.NULL. Any other agent builds a new instance in which
     * device type, OS, OS version and browser type default to the text "null" and browser version
     * to a real null, whenever the detector finds nothing.
     */
    public BrowserProperties getBrowserData(String userAgent) {
        BrowserProperties result = BrowserProperties.NULL;
        if (userAgent != null) {
            // The detector choice is read from the tracking store on each call, so changing it
            // there affects the next request.
            UserTrackingStoreEntry entry = dataStore.get(UserTrackingStoreEntry.class);
            String deviceType = "null";
            String os = "null";
            String osVersion = "null";
            String browserType = "null";
            String browserVersion = null;
            ParameterHandler properties = new MapParameterHandler();
            // NONE falls through to the NET_PIEROXY branch; any other value keeps the defaults and
            // an empty MapParameterHandler.
            switch (entry.getAgentDetector()) {
                case EU_BITWALKER:
                    UserAgent userAgentValue = UserAgent.parseUserAgentString(userAgent);
                    // The parsed object is flattened by BeanToMap into the properties that are
                    // passed on to BrowserProperties.
                    BeanToMap beanToMap = new BeanToMap(userAgentValue);
                    beanToMap.traversale();
                    properties = beanToMap.getProperties();

                    eu.bitwalker.useragentutils.OperatingSystem osValue = userAgentValue.getOperatingSystem();
                    if (osValue != null) {
                        // In this branch osVersion takes the specific OS name, while os takes the
                        // name of its group.
                        osVersion = osValue.getName();
                        eu.bitwalker.useragentutils.DeviceType deviceTypeValue = osValue.getDeviceType();
                        if (deviceTypeValue != null) {
                            deviceType = deviceTypeValue.getName();
                        }
                        eu.bitwalker.useragentutils.OperatingSystem groupValue = osValue.getGroup();
                        if (groupValue != null) {
                            os = groupValue.getName();
                        }
                    }
                    eu.bitwalker.useragentutils.Browser browserValue = userAgentValue.getBrowser();
                    if (browserValue != null) {
                        eu.bitwalker.useragentutils.Browser groupValue = browserValue.getGroup();
                        if (groupValue != null) {
                            browserType = groupValue.getName();
                        }
                    }
                    eu.bitwalker.useragentutils.Version browserVersionValue = userAgentValue.getBrowserVersion();
                    if (browserVersionValue != null) {
                        // Only the major version is kept here, while the other branch keeps the
                        // detector's full version string.
                        browserVersion = browserVersionValue.getMajorVersion();
                    }
                    break;
                case NET_PIEROXY:
                case NONE:
                    // A new detector is created for every call.
                    UserAgentDetectionResult userAgentValue2 = new UserAgentDetector().parseUserAgent(userAgent);

                    beanToMap = new BeanToMap(userAgentValue2);
                    beanToMap.traversale();
                    properties = beanToMap.getProperties();

                    Device deviceValue = userAgentValue2.getDevice();
                    if (deviceValue != null) {
                        DeviceType deviceTypeValue = deviceValue.deviceType;
                        if (deviceTypeValue != null) {
                            deviceType = deviceTypeValue.getLabel();
                        }
                    }
                    Browser browserValue2 = userAgentValue2.getBrowser();
                    if (browserValue2 != null) {
                        BrowserFamily familyValue = browserValue2.family;
                        if (familyValue != null) {
                            browserType = familyValue.getLabel();
                        }
                        browserVersion = browserValue2.version;
                    }
                    OS osValue2 = userAgentValue2.getOperatingSystem();
                    if (osValue2 != null) {
                        OSFamily familyValue = osValue2.family;
                        if (familyValue != null) {
                            os = familyValue.getLabel();
                        }
                        osVersion = osValue2.version;
                    }
                    // A recognised bot overrides the browser version with the bot's version and,
                    // if its family is known, the browser type with the bot family label.
                    // NOT_A_BOT leaves the browser values from above untouched.
                    Bot botValue = userAgentValue2.getBot();
                    if (botValue != null) {
                        BotFamily familyValue = botValue.family;
                        if (familyValue != BotFamily.NOT_A_BOT) {
                            browserVersion = botValue.version;
                            if (familyValue != null) {
                                browserType = familyValue.getLabel();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            result = BrowserProperties.newInstance(userAgent, deviceType, os, osVersion, browserType, browserVersion, properties);
        }

        return result;
    }

    public AccessLogHelper getAccessLogHelper() {
        return accessLogHelper;
    }

    public Set<String> getRefusedWeblets() {
        return refusedWeblets;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    @Override
    public long getOpenRequests() {
        return openRequests.get();
    }

    @Override
    public long getOpenExecutes() {
        return openExecutes.get();
    }

    @Override
    public long getTotalExecutes() {
        return totalExecutes.get();
    }

    public void increaseTotalExecutes() {
        totalExecutes.incrementAndGet();
    }

    @Override
    public long getTotalRequests() {
        return totalRequests.get();
    }

    public void increaseTotalRequests() {
        totalRequests.incrementAndGet();
    }

    public void increaseOpenRequest() {
        openRequests.incrementAndGet();
    }

    public void decreaseOpenRequest() {
        openRequests.decrementAndGet();
    }

    public void increaseOpenExecutes() {
        openExecutes.incrementAndGet();
    }

    public void decreaseOpenExecutes() {
        openExecutes.decrementAndGet();
    }

    @Override
    public long getTotalClosedTransactions() {
        // Transaction figures come from static methods of TransactionInfoBean and are not kept by
        // this service.
        return TransactionInfoBean.getTotalClosedTransactions();
    }

    @Override
    public long getTotalNewTransactions() {
        return TransactionInfoBean.getTotalNewTransactions();
    }

    @Override
    public long getTotalXmapsSended() {
        // Depends on monitorService having been set in config.
        return monitorService.getSocketOutputByteCounter();
    }

    @Override
    public void clearCaches() {
        ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo(Thread.currentThread(), false);
        // only a thread registered here is unregistered again afterwards
        if (threadInfo == null) {
            // A thread without a ThreadCenter entry, for example a JMX caller, is registered under
            // a service requestor for the duration of the broadcast.
            threadInfo = ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD,
                    new RequestorImpl("SID-JMX", "clientInfo", Requestor.RequestorType.SERVICE));
        } else {
            // Setting the variable to null marks that registration belongs to someone else.
            threadInfo = null;
        }

        try {
            // Sends a "clearAllCaches" notification with no arguments, restricted to the "local"
            // channel group.
            RPCMessage rCPMessage = ClusterCommunicationUtils.createRPCNotification("clearAllCaches", null, null);
            rCPMessage.setChannelGroup("local");
            ClusterCommunicationUtils.sendStandardNotification(rCPMessage);
        } finally {
            if (threadInfo != null) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }

    public void incAuthentication() {
        totalAuthentications.incrementAndGet();
    }

    public void incAuthenticationFailed() {
        totalAuthenticationFaileds.incrementAndGet();
    }

    @Override
    public long getTotalAuthenticationFaileds() {
        return totalAuthenticationFaileds.get();
    }

    @Override
    public long getTotalAuthentications() {
        return totalAuthentications.get();
    }

    public void increaseTotalRequestTime(long time) {
        // Adds the given value as is, so a negative argument lowers the total.
        totalRequestTime.getAndAdd(time);
    }

    @Override
    public long getTotalRequestTime() {
        return totalRequestTime.get();
    }

    public void increaseSecurityHints() {
        totalSecurityHints.incrementAndGet();
    }

    @Override
    public long getTotalSecurityHints() {
        return totalSecurityHints.get();
    }

    /*
     * The "abpw" is part of the following code. See the javascript in the "reporting/advancedBrowserProperties.html" file.
     */
    public void sendAdvancedBrowserPropertiesQuery(WebletSession session, DSWebletRequest request,
            DSWebletResponse response) throws IOException {
        // Rebuilds the full URL the client requested: a request URL ending in /x with query a=1
        // becomes /x?a=1. That text replaces {redirectUrl} after encoding.
        Appendable requestURL = request.getHttpServletRequest().getRequestURL();
        String queryString = request.getQueryString();
        if (queryString != null && !queryString.isEmpty()) {
            requestURL.append('?').append(queryString);
        }
        // Works on the template loaded in internConfig, replacing the {redirectUrl} and {imageUrl}
        // placeholders.
        String content = StringUtils.replace(advancedBrowserPropertiesContent, "{redirectUrl}",
                encodeRedirectUrl(requestURL.toString()));
        // The image URL joins the server's absolute prefix, the /abpw/ path and the current
        // session id as the cpssessionid parameter.
        content = StringUtils.replace(content, "{imageUrl}", serverInfo.getRdeAbsolutePrefix() + "/abpw/?cpssessionid=" + session.getId());
        // The writer is flushed and closed before the response is marked as having its body
        // filled.
        try (PrintWriter writer = response.getWriter()) {
            writer.print(content);
            writer.flush();
        }
        response.setBodyFilled(true);
    }

    /**
     * Percent-encodes byte by byte over the UTF-8 form. ASCII letters, digits, the listed URI
     * characters and % pass through, and every other byte becomes %XX in upper-case hex. A space
     * (0x20) becomes %20, a double quote becomes %22 and the two UTF-8 bytes C3 BC become %C3%BC,
     * while an existing %20 is left as is.
     */
    private static String encodeRedirectUrl(String url) {
        // Capacity is only a starting size; the builder grows when escapes make the result longer.
        StringBuilder sb = new StringBuilder(url.length());
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking turns the negative signed bytes of multi-byte characters into 128 to 255,
            // which match none of the allowed characters and are therefore always escaped.
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~:/?#[]@!$&()*+,;=%".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }

    public class ClientInfoServiceWorker extends DefaultWorker {

        public Logger getLogger() {
            return ClientInfoService.log;
        }

        public long getSleepingTime() {
            // Returned to DefaultWorker as this worker's sleeping time between process calls.
            return 60000;
        }

        public String getThreadName() {
            return "ClientInfoServiceWorker";
        }

        public void process(WorkerProcessContext context) {
            // When info logging is off, nothing is gathered at all.
            if (ClientInfoService.log.isInfoEnabled()) {
                // -1 in the log line means ThreadCenter or the session pool was not available.
                int threads = -1;
                if (ThreadCenter.getInstance() != null) {
                    threads = ThreadCenter.getInstance().getNumberOfRegisteredThreads();
                }
                int sessions = -1;
                WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton()
                        .get(WebletSessionPool.class);
                if (webletSessionPool != null) {
                    sessions = webletSessionPool.getSessionCount();
                }
                // The timing part logs start, now and their difference; a start of 1000 and a now
                // of 61000 log 60000.
                long now = System.currentTimeMillis();
                ClientInfoService.log.info(
                        "ClientInfoService - threads={}, requests={}, sessions={}, executes={}, security={} / "
                        + "totalRequests={}, totalExecutes={} [timing:{}/{}/{}]",
                        threads, openRequests.get(), sessions, openExecutes.get(), totalSecurityHints.get(),
                        totalRequests.get(), totalExecutes.get(), serverStartingTime, now,
                        now - serverStartingTime);
            }
        }
    }
}
