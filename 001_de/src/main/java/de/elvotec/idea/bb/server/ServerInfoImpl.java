/*
 * Holds the running server's network identity, URL prefixes and lock-server settings as a
 * lifecycle service. init picks a local address and records the singleton; config reads the alias,
 * servlet mappings and ports, may replace the address through a license check, and builds the
 * server description objects; start registers for cluster notifications and loads the anonymous
 * user. The address lives in an AtomicReference that several methods read and replace. Derived
 * values are copied into a shared parameter handler. The calls must come in the order init,
 * config, start, because config reads the lock status set by init and start uses the cluster
 * service fetched in config.
 */
package de.elvotec.idea.bb.server;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.ServerBean;
import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;
import com.weldero.deliveryserver.clustercommunication.model.UserAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.LicenseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.idea.bb.db.maintenance.MaintenanceUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.license.License;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.systemevent.SystemEventLogger;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

@RevisionInfo(revision = "$Revision: 1.21 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ServerInfoImpl extends DefaultService implements ServerInfo, ServerInfoImplMBean, MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    /**
     * Configuration keys read in config; DEFAULT_PATHPREFIX is the rde mapping used when the path
     * prefix key is absent.
     */
    private static final String SYSPROP_PATHPREFIX = "reddot.idea.masterservlet.pathprefix";

    private static final String SYSPROP_CONTEXTROOT = "reddot.idea.appserver.contextroot";

    private static final String DEFAULT_PATHPREFIX = "rde";


    /**
     * Kept in an AtomicReference so init, updateServerIpAddress and invalidateServerIpAddress can
     * swap it while getters read it; null means no address is known, which the host getters turn
     * into fallback text.
     */
    private AtomicReference<InetAddress> serverIpAddress = new AtomicReference<InetAddress>();

    private String serverAlias;

    /**
     * These prefixes are derived together by refreshPrefixes from contextRoot and the two servlet
     * mappings; rdePrefix is rdeAbsolutePrefix without its leading slash.
     */
    private String rdePrefix;
    private String rdeAbsolutePrefix;
    private String ideaAbsolutePrefix;
    private String contextRoot;
    private String rdeServletMapping;
    private String ideaServletMapping;
    private String servicesServletName;

    /**
     * JVM system property naming the address to bind to; when it is unset, getLocalInetAddress
     * uses the local host.
     */
    private static final String VM_PROPERTY_KEY_BINDADDR = "DS_BIND_ADDRESS";

    /**
     * Both objects are built once in config from the chosen address; internConfig later adds or
     * removes the LOCK role on serverIpObject.
     */
    private ServerIpObject serverIpObject;
    private ServerBean serverBean;

    private String httpServer;
    private String httpsServer;
    private String defaultWebletName;
    private String httpPort;
    private String httpsPort;

    private User anonymousUser;

    private ClusterCommunicationService ccs;

    /**
     * Shared key/value store filled by the constructor, config and internConfig; each reconfig
     * overwrites the same keys with fresh values.
     */
    private ParameterHandler parameterHandler = new MapParameterHandler();

    /**
     * lockServerStatus starts as UNSPECIFIED in init and otherwise changes only through
     * setLockServerStatus; the other three lock fields are reread on every internConfig.
     */
    private LockServerStatus lockServerStatus;
    private String lockServerAlias;
    private LockServerType lockServerType;
    private String lockServerList;


    public ServerInfoImpl() {
        // Directory parameters are seeded at construction, so they are available before any
        // lifecycle method runs.
        parameterHandler.setParameter("webappdir", FileNames.getWebAppBaseDir());
        parameterHandler.setParameter("modulesdir", FileNames.getWebInfDir() + File.separator + "modules");
    }


    public void start() {
        super.start();
        // ccs is assigned only in config, so config must have run before start.
        ccs.registerMessageListener(this);
        // Loaded at start so getAnonymousUser has a value before any user notification arrives.
        loadAnonymous();
        //update blobs for db extensions
        File dbExtensionsDir = new File(new File(FileNames.getVarDir()), "dbimports/upd");
        // Runs only when the upd folder exists: registry entries are updated before blobs are
        // initialised, and any exception is logged without stopping the start.
        if (dbExtensionsDir.exists()) {
            try {
                logger.log("ServerInfoImpl.doInit - update blobs");
                MaintenanceUtils.updateRegistry(dbExtensionsDir, logger);
                MaintenanceUtils.initBlobs(dbExtensionsDir, logger);
                // The folder is deleted only when it is empty after both maintenance steps;
                // otherwise it stays and is processed again on the next start.
                if (FileHandler.decorate(dbExtensionsDir).listFiles().length == 0) {
                    try {
                        FileUtils.deleteDirectory(dbExtensionsDir);
                    } catch (IOException ex) {
                        logger.log("MasterServlet.init", ex);
                    }                                    
                }
            } catch (Exception ex) {
                logger.log("ServerInfoImpl.doInit - update blob failed", ex);
            }
        }
    }


    public void stop() {
        // Unregisters before the base stop, the reverse of the order used in start.
        ccs.unregisterMessageListener(this);
        super.stop();
    }


    /**
     * Without the bind property this returns the local host. With it, every interface address is
     * printed and the one whose textual address equals the property is chosen; if several match,
     * the last one wins. If nothing matches, it falls back to the local host. Socket and host
     * lookup errors are ignored, and the result can then be null.
     */
    private InetAddress getLocalInetAddress() {
        InetAddress localServerIpAddress = null;
        String bindAddress = System.getProperty(VM_PROPERTY_KEY_BINDADDR);
        try {
            if (bindAddress == null) {
                localServerIpAddress = InetAddress.getLocalHost();

            } else {
                Console.out.println("Given Bind Address : " + bindAddress);
                Console.out.println("Available Bind Addresses:");
                Enumeration<NetworkInterface> n = null;
                n = NetworkInterface.getNetworkInterfaces();
                while (n.hasMoreElements()) {
                    NetworkInterface ni = n.nextElement();
                    Enumeration<InetAddress> e = ni.getInetAddresses();
                    while (e.hasMoreElements()) {
                        InetAddress i = e.nextElement();
                        Console.out.println("  address : " + i.getHostAddress() + " (hostname : " + i.getHostName() + ")");
                        if (bindAddress.equals(i.getHostAddress())) {
                            localServerIpAddress = i;
                        }
                    }
                }
                if (localServerIpAddress == null) {
                    //the Bind-Address was not found in the list of available addresses
                    //turn to default
                    localServerIpAddress = InetAddress.getLocalHost();
                    Console.out.println("Given Bind Address (" + bindAddress + ") did not match.");
                } else {
                    Console.out.println("Found given Bind Address.");
                }
                Console.out.println("Using IP=" + localServerIpAddress.getHostAddress());
            }
        } catch (SocketException se) {
            logger.ignore("ServerInfoImpl.getLocalInetAddress", se);
        } catch (UnknownHostException uhe) {
            logger.ignore("ServerInfoImpl.getLocalInetAddress", uhe);
        }
        return localServerIpAddress;
    }

    /**
     * Set in init and null before it, so getInstance returns null until the service has been
     * initialised.
     */
    private static ServerInfoImpl INSTANCE;


    public static ServerInfoImpl getInstance() {
        return INSTANCE;
    }


    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // Must be set here because internConfig, reached from config, calls name() on it.
        lockServerStatus = LockServerStatus.UNSPECIFIED;

        ServerInfoImpl.INSTANCE = this;

        InetAddress localInetAddress = getLocalInetAddress();
        // This is only the first address; config may replace it through updateServerIpAddress.
        serverIpAddress.set(localInetAddress);
    }


    public InetAddress getServerIpAddress() {
        InetAddress result = serverIpAddress.get();

        return result;
    }


    public void invalidateServerIpAddress() {
        serverIpAddress.set(null);
    }


    public String getHostName() {
        String result = "unknown Host";

        InetAddress localHost = getServerIpAddress();
        if (localHost != null) {
            result = localHost.getHostName();
        }
        return result;
    }


    public String getHostAddress() {
        String result = "0.0.0.0";

        InetAddress localHost = getServerIpAddress();
        if (localHost != null) {
            result = localHost.getHostAddress();
        }
        return result;
    }


    public String getCanonicalHostName() {
        String result = getServerIpAddress().getCanonicalHostName();
        return result;
    }


    public String getServerAlias() {
        return serverAlias;
    }


    public void config(ServiceConfigContext context) {
        super.config(context);

        // Records the configuration time in epoch milliseconds as the server start time.
        parameterHandler.setParameter("reddot.idea.masterservlet.server.start", Long.toString(System.currentTimeMillis()));

        ccs = (ClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);


        // The alias defaults to null when it is not configured; it is later stored in
        // serverIpObject and published as a parameter.
        serverAlias = context.getProperty("reddot.liveserver.alias", null);
        Console.out.println("Server Alias: " + serverAlias);

        // A positive hide flag empties the rde mapping, so refreshPrefixes produces just the
        // context root; with context root /cms, rdeAbsolutePrefix becomes /cms and rdePrefix
        // becomes cms.
        if (BasicStringTool.isPositive(context.getProperty("reddot.url.hiderde", "false"))) {
            rdeServletMapping = "";
        } else {
            rdeServletMapping = normalizeServletMapping(context.getProperty(SYSPROP_PATHPREFIX, DEFAULT_PATHPREFIX));
        }
        ideaServletMapping = normalizeServletMapping("idea");
        contextRoot = normailzeContextRoot(context.getProperty(SYSPROP_CONTEXTROOT, ""));
        // Must follow the normalisation above, because it combines the already trimmed mappings
        // with the context root.
        refreshPrefixes();

        // The boolean result is ignored; when no license matches, the address chosen in init is
        // kept.
        updateServerIpAddress();

        InetAddress currentAddress = serverIpAddress.get();
        Console.out.println("Server IP: " + (currentAddress != null ? currentAddress.getHostAddress() : null));

        InetAddress localHost = getServerIpAddress();

        // Roles start empty; internConfig adds LOCK for the SERVER and LOCAL types.
        Set<ServerIpObject.ServerRole> roles = EnumSet.noneOf(ServerIpObject.ServerRole.class);

        httpPort = context.getProperty("reddot.server.port", "8080");
        // Built after the address update so that it captures the final address; serverBean wraps
        // it, and its key is later compared with the lock alias.
        serverIpObject = new ServerIpObject(localHost.getHostAddress(), localHost.getHostName(), httpPort, getServerAlias(), roles);
        serverIpObject.setLastUpdateTime(System.currentTimeMillis());
        serverBean = new ServerBean(serverIpObject);

        String localhost = getHostName();
        // Publishes the resolved host name, or "unknown Host", as a system property.
        SysProp.setProperty("de.elvotec.idea.bb.server.ServerName", localhost);


        // Must come last, because internConfig uses serverIpObject and serverBean, which are built
        // just above.
        internConfig(context);
    }


    /**
     * Shared by config and reconfig: it rereads the lock settings, sets or clears the LOCK role,
     * sets the default for escaping illegal XML characters, rebuilds both server URLs and
     * republishes the parameters. It relies on serverIpObject and serverBean from config.
     */
    private void internConfig(ServiceConfiguration context) {
        lockServerList = context.getProperty("reddot.cluster.host.lock.list", null);
        lockServerAlias = context.getProperty("reddot.cluster.host.lock", null);
        // getType reads lockServerAlias, so the alias must be loaded on the line above before this
        // call.
        lockServerType = getType();

        switch (lockServerType) {
            case SERVER:
            case LOCAL:
                serverIpObject.setServerRole(ServerIpObject.ServerRole.LOCK);
                break;

            case CLIENT:
                serverIpObject.removeServerRole(ServerIpObject.ServerRole.LOCK);
                break;

            default:
                break;
        }

        boolean escapeIllegalXmlChars = BasicStringTool.isPositive(context.getProperty("reddot.xmaps.xml.escapeIllegalXmlChars", "false"));
        BasicStringTool.setDefaultEscapeIllegalXmlChars(escapeIllegalXmlChars);

        defaultWebletName = context.getProperty("reddot.idea.masterservlet.defaultweblet", "xchg");

        String httpHost = context.getProperty("reddot.nodename", null);
        // The port comes from serverIpObject, which holds httpPort; when no node name is
        // configured, the host is null and httpServer becomes null.
        httpServer = buildServerURL("http://", httpHost, serverIpObject.getPort());

        String httpsHost = context.getProperty("reddot.https.server", httpHost);
        httpsPort = context.getProperty("reddot.https.port", serverIpObject.getPort());
        httpsServer = buildServerURL("https://", httpsHost, httpsPort);

        parameterHandler.setParameter("rdeContextRoot", getContextRoot());
        parameterHandler.setParameter("rdeServletMapping", getRdeServletMapping());
        parameterHandler.setParameter("rdeHttpPort", serverIpObject.getPort());
        parameterHandler.setParameter("rdeHttpsPort", httpsPort);
        parameterHandler.setParameter("rdeAbsolutePrefix", getRdeAbsolutePrefix());

        parameterHandler.setParameter("rdeHttpServer", httpServer);
        parameterHandler.setParameter("rdeHttpsServer", httpsServer);
        parameterHandler.setParameter("rdeServerKey", getServerBean().getKey());
        parameterHandler.setParameter("rdeServerAlias", getServerAlias());

        parameterHandler.setParameter("rdeLockServer", lockServerAlias);
        parameterHandler.setParameter("rdeLockServerStatus", lockServerStatus.name());
        parameterHandler.setParameter("rdeLockServerType", lockServerType.name());
    }


    /**
     * No alias, or an empty one, gives LOCAL. An alias equal to this server bean's key gives
     * SERVER, and any other alias gives CLIENT.
     */
    private LockServerType getType() {
        LockServerType result;

        result = LockServerType.LOCAL;
        if (!BasicStringTool.isEmptyString(lockServerAlias)) {
            String key = serverBean.getKey();

            if (lockServerAlias.equals(key)) {
                result = LockServerType.SERVER;
            } else {
                result = LockServerType.CLIENT;
            }
        }
        return result;
    }


    /**
     * Rereads only the settings handled by internConfig; the mappings, context root, address and
     * serverIpObject stay as config built them.
     */
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }


    public String getHttpPort() {
        return httpPort;
    }


    public String getHttpsPort() {
        return httpsPort;
    }


    public String getHttpServer() {
        return httpServer;
    }


    public String getHttpsServer() {
        return httpsServer;
    }


    private String buildServerURL(final String scheme, final String host, final String port) {
        String result = null;

        if ((scheme != null) && (host != null)) {
            String theHost = host;
            if ("LOCAL".equals(theHost)) {
                theHost = "localhost";
            }
            String thePort = port;
            if (thePort != null && !BasicStringTool.isEmptyString(thePort)) {
                thePort = ":" + thePort;
                theHost = theHost + thePort;
            }
            result = scheme + theHost;
        }
        return result;
    }


    /**
     * Gets the server IP address from the first IPv4 address of the network interfaces
     * that has a valid RPAS licence.
     *
     * @return true, if an address with a valid licence was found or the licence is bound to the
     * loopback address, else false
     */
    public boolean updateServerIpAddress() {
        // This snapshot of the current address is used only for logging.
        InetAddress currentServerIpAddress = serverIpAddress.get();
        String currentIP = currentServerIpAddress != null ? currentServerIpAddress.getHostAddress() : null;

        logger.trace("ServerInfoImpl.updateServerIpAddress(): current IP: {}", currentIP);

        boolean result = false;

        try {
            // A database failure yields an empty collection, which is handled the same way as
            // having no RPAS license.
            Collection<License> rpasLicenses = readRPASLicenseFromDb();

            if (rpasLicenses.isEmpty()) {
                logger.warn("ServerInfoImpl.updateServerIpAddress(): No license module RPAS found. Used IP: {}", currentIP);
            } else if (!"7F000001".equals(rpasLicenses.iterator().next().getIp())) {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                // The label lets the first valid match leave both the interface loop and the
                // address loop at once.
                l1:
                while (networkInterfaces.hasMoreElements()) {
                    Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress currentAddress = inetAddresses.nextElement();
                        // Only IPv4 addresses are tried. Each license is tested against each
                        // address in interface order, and the first pair that is valid sets the
                        // address; if none is valid, the address stays unchanged and the result
                        // stays false.
                        if (currentAddress instanceof Inet4Address) {
                            for (License license : rpasLicenses) {
                                license.setServerIpAddress(currentAddress.getHostAddress());
                                if (license.isValid()) {
                                    serverIpAddress.set(currentAddress);
                                    result = true;
                                    break l1;
                                }
                            }
                        }
                    }
                }
            } else { // Licence bound to the loopback address, the current address is kept.
                result = true;
            }
        } catch (SocketException e) {
            // When interfaces cannot be listed, the current address stays in use and the result is
            // false.
            logger.warn("ServerInfoImpl.updateServerIpAddress(): Cannot determine the relevant IP. {} is used", e, currentIP);
        }
        ManagerService.getLicenseManager().setHostAddress(getHostAddress());
        if (logger.isTraceEnabled()) {
            currentServerIpAddress = serverIpAddress.get();
            currentIP = currentServerIpAddress != null ? currentServerIpAddress.getHostAddress() : null;
            logger.trace("ServerInfoImpl.updateServerIpAddress(): updated IP address: {}", currentIP);
        }
        return result;
    }


    /**
     * Try to read the license from the database.
     *
     * @return a Collection of the <code>RPAS</code>-Licences, empty if none could be read
     */
    private Collection<License> readRPASLicenseFromDb() {
        // Reads all licenses from the master database. An exception is logged at debug level and
        // leads to the warning below and an empty result; otherwise only licenses whose module is
        // RPAS are kept, in the order they were returned.
        Collection<License> result = new ArrayList<License>();
        LicenseManager licenseManager = ManagerService.getLicenseManager();
        List<License> licenses = null;
        try {
            licenses = licenseManager.selectLicenses(DBIdent.RDEMASTER, null);
        } catch (Exception e) {
            logger.debug("ServerInfoImpl.readRPASLicenseFromDb:", e);
        }
        if (licenses == null) {
            logger.warn("ServerInfoImpl.readRPASLicenseFromDb:: Cannot read licenses from database");
        } else {
            for (License license : licenses) {
                license.isValid();
                if ("RPAS".equals(license.getModule())) {
                    result.add(license);
                }
            }
        }
        return result;
    }


    /**
     * A non-empty root gets a leading slash and loses one trailing slash: cms/ becomes /cms, and /
     * becomes an empty string. An empty root stays empty.
     */
    private String normailzeContextRoot(String ctxRoot) {
        String result = ctxRoot;
        if (result.length() > 0) {
            if (!result.startsWith("/")) {
                result = "/" + result;
            }
            // Strip a trailing slash
            if (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }


    public String getRdePrefix() {
        return rdePrefix;
    }


    public String getRdeAbsolutePrefix() {
        return rdeAbsolutePrefix;
    }


    public String getIdeaAbsolutePrefix() {
        return ideaAbsolutePrefix;
    }


    public String getContextRoot() {
        return contextRoot;
    }


    public String getRdeServletMapping() {
        return rdeServletMapping;
    }


    /**
     * Filled lazily with /services on first use; with context root /cms,
     * getAbsoluteServicesServletName returns /cms/services.
     */
    public String getServicesServletName() {
        if (servicesServletName == null) {
            servicesServletName = "/services";
        }
        return servicesServletName;
    }


    public String getAbsoluteServicesServletName() {
        return getContextRoot() + getServicesServletName();
    }


    /**
     * With context root /cms and mapping rde, the results are rdeAbsolutePrefix /cms/rde,
     * rdePrefix cms/rde and ideaAbsolutePrefix /cms/idea; with an empty context root they are
     * /rde, rde and /idea.
     */
    private void refreshPrefixes() {
        // Initialize rdeAbsolutePrefix

        if (BasicStringTool.isEmptyString(rdeServletMapping)) {
            rdeAbsolutePrefix = contextRoot + rdeServletMapping;
        } else {
            rdeAbsolutePrefix = contextRoot + "/" + rdeServletMapping;
        }
        // When both the context root and the rde mapping are empty, rdeAbsolutePrefix and
        // rdePrefix are both empty strings.
        if (rdeAbsolutePrefix.startsWith("/")) {
            rdePrefix = rdeAbsolutePrefix.substring(1);
        } else {
            rdePrefix = rdeAbsolutePrefix;
        }

        if (BasicStringTool.isEmptyString(ideaServletMapping)) {
            ideaAbsolutePrefix = contextRoot + ideaServletMapping;
        } else {
            ideaAbsolutePrefix = contextRoot + "/" + ideaServletMapping;
        }
    }


    /**
     * Strips one leading and one trailing slash: /rde/ becomes rde, and / becomes an empty string.
     */
    private String normalizeServletMapping(String mapping) {
        String result = mapping;
        if (result.length() > 0) {
            if (result.startsWith("/")) {
                result = result.substring(1);
            }
            if (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }


    public ServerIpObject getServerIpObject() {
        return serverIpObject;
    }


    public ServerBean getServerBean() {
        return serverBean;
    }


    public String getDefaultWebletName() {
        return defaultWebletName;
    }


    public MessageListener.Priority getPriority() {
        return Priority.SERVERINFO;
    }


    /**
     * The return value is always the ignore result. The only side effect is reloading the
     * anonymous user when a NOTIFICATION carries a USER action whose login is anonymous, and this
     * runs once for each such action.
     */
    public NotificationResult handleNotification(Notification notification) {
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        switch (notification.getType()) {
            case NOTIFICATION:
                ActionNotification actionNotification = (ActionNotification) notification;
                for (Action action : actionNotification) {
                    switch (action.getActionType()) {
                        case USER:
                            UserAction userAction = (UserAction) action;
                            if ("anonymous".equals(userAction.getLogin())) {
                                loadAnonymous();
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Reads the anonymous login in its own transaction on the user database, and the transaction
     * is cleaned up in finally whatever happens. A stored user is replicated and the copy is
     * adjusted; a missing user or any exception leads to a newly created user instead.
     */
    private void loadAnonymous() {
        User result = null;
        UserManager userManager = ManagerService.getUserManager();

        TransactionHandler tha = null;
        try {
            tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
            tha.beginIfFirst();
            User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, "anonymous");
            if (storedUser == null) {
                result = BAO.User().newUser();
            } else {
                // The changes below are applied to the object returned by defaultReplicate;
                // storedUser is only read, as the source for the automated attributes.
                result = (User) DBReplicationVisitor.defaultReplicate(storedUser);
                BAO.User().setAuthStatus(result, 0);
                BAO.User().initializeAutomatizedAttributes(result, storedUser);
                Attributes r = BAO.User().getAttributes(result);
                BAO.Attributes().cleanup(r);
            }
        } catch (Exception ex) {
            ex.printStackTrace(Console.err);
        } finally {
            CommonTransactionHandlerUtils.cleanup(tha);
        }
        // Logged on every path, including the paths where the user could not be read.
        SystemEventLogger.info("ServerInfoImpl.loadAnonymous: time={}", System.currentTimeMillis());
        if (result == null) {
            result = BAO.User().newUser();
        }
        // The field is replaced in one assignment, so readers see either the old user or the fully
        // prepared new one.
        anonymousUser = result;
    }


    public User getAnonymousUser() {
        return anonymousUser;
    }


    public ParameterHandler getParameterHandler() {
        return parameterHandler;
    }


    public String toString() {
        return "ServerInfoImpl{" +
                "serverIpAddress=" + serverIpAddress +
                ", serverAlias=" + serverAlias +
                ", rdePrefix=" + rdePrefix +
                ", rdeAbsolutePrefix=" + rdeAbsolutePrefix +
                ", ideaAbsolutePrefix=" + ideaAbsolutePrefix +
                ", contextRoot=" + contextRoot +
                ", rdeServletMapping=" + rdeServletMapping +
                ", ideaServletMapping=" + ideaServletMapping +
                ", servicesServletName=" + servicesServletName +
                ", serverIpObject=" + serverIpObject +
                ", serverBean=" + serverBean +
                ", httpServer=" + httpServer +
                ", httpsServer=" + httpsServer +
                ", defaultWebletName=" + defaultWebletName +
                ", httpPort=" + httpPort +
                ", httpsPort=" + httpsPort +
                ", anonymousUser=" + anonymousUser +
                ", lockServerStatus=" + lockServerStatus +
                ", lockServerAlias=" + lockServerAlias +
                ", lockServerType=" + lockServerType +
                '}';
    }


    public LockServerStatus getLockServerStatus() {
        return lockServerStatus;
    }


    /**
     * The new status is not copied into the parameter handler until the next internConfig run,
     * which comes from reconfig.
     */
    public void setLockServerStatus(LockServerStatus lockServerStatus) {
        this.lockServerStatus = lockServerStatus;
    }


    public String getLockServerAlias() {
        return lockServerAlias;
    }


    public LockServerType getLockServerType() {
        return lockServerType;
    }


    /**
     * Returns the raw value read by internConfig, which is null when it is not configured.
     */
    public String getLockServerList() {
        return lockServerList;
    }

}
