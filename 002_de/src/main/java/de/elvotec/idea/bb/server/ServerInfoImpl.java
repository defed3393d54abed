/*
 * Holds the running server's identity and URL layout: its alias, IP address, context root, servlet
 * prefixes, HTTP/HTTPS base URLs, lock-server role and a shared anonymous user. The service
 * framework calls init, config, start, reconfig and stop. init picks the cluster bind address.
 * config reads properties and environment overrides, derives the prefixes and builds the
 * ServerIpObject and ServerBean. internConfig, also rerun by reconfig, decides the lock-server
 * type and publishes the derived values into the parameter handler. start registers for cluster
 * notifications so that a change to the "anonymous" user reloads the cached copy.
 */
package de.elvotec.idea.bb.server;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.ServerBean;
import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;
import com.weldero.deliveryserver.clustercommunication.model.UserAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.DSInetAddress;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.db.maintenance.MaintenanceUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.systemevent.SystemEventLogger;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

/**
 * Implements the server-info contract, its management bean view and a cluster message listener.
 * Most fields are written during init and config and then read by getters, so getters called
 * before config return null.
 */
@PublicElement
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ServerInfoImpl extends DefaultService implements ServerInfo, ServerInfoImplMBean, MessageListener {


  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);
  private static final String SYSPROP_PATHPREFIX = "reddot.idea.masterservlet.pathprefix";
  private static final String DEFAULT_PATHPREFIX = "rde";
  private static final String SYSPROP_SERVER_ALIAS = "reddot.liveserver.alias";
  private static final String SYSPROP_SERVER_IP = "reddot.liveserver.ip";
  private static final String RD_SERVER_NAME = "de.elvotec.idea.bb.server.ServerName";
  private static final String LOCAL_HTTPS_HOST_PROPERTY = "reddot.https.server";
  private static final String LOCAL_HTTPS_PORT_PROPERTY = "reddot.https.port";
  private static final String DEFAULT_PORT = "8080";

  /**
   * Held in an AtomicReference so that other threads see the address last set by init or by
   * updateServerIpAddress. It starts as LOCALHOST, and init may replace it with null when the
   * network interfaces cannot be read.
   */
  private final AtomicReference<DSInetAddress> serverIpAddress;


  /**
   * Taken from a property, but an environment variable overrides it when that variable is set.
   */
  private String serverAlias;
  private String serverIp;
  /**
   * Derived in refreshPrefixes as rdeAbsolutePrefix without its leading slash, for example
   * "cps/rde" for "/cps/rde".
   */
  private String rdePrefix;
  private String rdeAbsolutePrefix;
  private String ideaAbsolutePrefix;
  private String contextRoot;
  private String rdeServletMapping;
  private String ideaServletMapping;
  private String servicesServletName;

  private static final String VM_PROPERTY_KEY_BINDADDR = "DS_BIND_ADDRESS";

  /**
   * Built once in config and only changed afterwards through its LOCK role in internConfig.
   * serverBean wraps it, and its key decides the lock-server type.
   */
  private ServerIpObject serverIpObject;
  private ServerBean serverBean;

  private String httpServer;
  private String httpsServer;
  private String defaultWebletName;
  private String httpPort;
  private String httpsPort;

  /**
   * Never null once start has run, because loadAnonymous falls back to an unsaved new user.
   */
  private User anonymousUser;
  private ClusterCommunicationService ccs;

  private final ParameterHandler parameterHandler = new MapParameterHandler();

  /**
   * Set to UNSPECIFIED in init and changed afterwards only through setLockServerStatus. The
   * "rdeLockServerStatus" parameter holds the value seen when internConfig last ran.
   */
  private LockServerStatus lockServerStatus;
  private String lockServerAlias;
  private LockServerType lockServerType;
  private String lockServerList; // configured lock servers
  private String opentextUrlmappingMsWeblet;
  /**
   * True unless the configured value counts as negative to StringUtils.isNegative. This makes
   * getIdeaHttpServer return the HTTPS URL by default.
   */
  private boolean ideaHttpsRequired;
  private boolean centralServer;

  /**
   * Defaults to the server IP's host address, and getClusterUrl uses it.
   */
  private DSInetAddress clusterLocalBindAddress;

  /**
   * @return the server info service registered with the service framework
   */
  public static ServerInfoImpl getInstance() {
    return (ServerInfoImpl) de.elvotec.idea.bb.div.Startup.getDiscoverSingleton().get(de.elvotec.util.discovery.SingletonEnum.SERVERINFO);
  }

  /**
   * Fills the parameter handler with the directory paths available before any configuration. The
   * server start time and the URL values are added later by config and internConfig.
   */
  public ServerInfoImpl() {
    // Starts at LOCALHOST so getServerIpAddress has a value before init runs.
    serverIpAddress = new AtomicReference<>(DSInetAddress.LOCALHOST);

    parameterHandler.setParameter("webappdir", FileNames.getWebAppBaseDir().getAbsolutePath());
    parameterHandler.setParameter("modulesdir", new File(FileNames.getWebInfDir(), "modules").getAbsolutePath());
    parameterHandler.setParameter("writablearea", FileNames.getWritableArea().getAbsolutePath());
    // The root-directory parameter is added only when this environment variable names an existing
    // directory. A missing or wrong path is skipped without a message.
    String property = System.getenv("dailytest.rootdirectory");
    if (property != null) {
      File rootDirectory = new File(property);
      if (rootDirectory.exists() && rootDirectory.isDirectory()) { // a dailytest runner exists
        parameterHandler.setParameter("rootdirectory", rootDirectory.getAbsolutePath());
      }
    }
  }

  @Override
  public void start() {
    // ccs is assigned in config, so start needs config to have run first, or the registration
    // below fails.
    super.start();
    ccs.registerMessageListener(this);
    // Loads the anonymous user before any notification could ask to reload it.
    loadAnonymous();
    File dbExtensionsWritabeAreaDir = new File(FileNames.getVarDir(), "dbimports/upd");
    File dbExtensionsWebInfDir = new File(FileNames.getWebInfDir(), "var/dbimports/upd");
    // The WEB-INF copy is processed before the one in the writable area, so registry updates from
    // the writable area are applied last.
    handleExtensions(dbExtensionsWebInfDir);
    handleExtensions(dbExtensionsWritabeAreaDir);
  }

  /**
   * Applies the registry updates found in dbExtensionsDir, if it exists, and deletes the directory
   * once it is empty. Every exception is logged at info level and swallowed, so a failed update
   * never stops start.
   */
  private void handleExtensions(File dbExtensionsDir) {
    if (dbExtensionsDir.exists()) {
      try {
        logger.info("ServerInfoImpl.doInit - update blobs");
        MaintenanceUtils.updateRegistry(dbExtensionsDir, logger);
        ProjectPropertyUtils.setDateGuessForProjectLocales();
        // Deletion happens only when nothing is left in the directory, which keeps any files still
        // in it.
        if (FileHandler.decorate(dbExtensionsDir).listFiles().length == 0) {
          try {
            FileUtils.deleteDirectory(dbExtensionsDir);
          } catch (IOException ex) {
            logger.info("MasterServlet.init", ex);
          }
        }
      } catch (Exception ex) {
        logger.info("ServerInfoImpl.doInit - update blob failed", ex);
      }
    }
  }

  @Override
  public void stop() {
    ccs.unregisterMessageListener(this);
    super.stop();
  }

  /**
   * Gets the local server address for cluster communication.
   *
   * @return the given bind address, localhost if none is given or found, or null if the network interfaces cannot be read.
   */
  private DSInetAddress getLocalInetAddress() {
    DSInetAddress localServerIpAddress = null;
    String bindAddress = System.getProperty(VM_PROPERTY_KEY_BINDADDR);
    try {
      if (bindAddress == null) {
        localServerIpAddress = DSInetAddress.LOCALHOST;
      } else {
        Console.out.println("Given Bind Address : " + bindAddress);
        Console.out.println("Available Bind Addresses:");
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
          NetworkInterface networkInterface = networkInterfaces.nextElement();
          Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
          while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            Console.out.println("  address : " + address.getHostAddress() + " (hostname : " + address.getHostName() + ")");
            if (bindAddress.equals(address.getHostAddress())) {
              localServerIpAddress = DSInetAddress.newInstance(address);
            }
          }
        }
        // A bind address that matches no interface still yields LOCALHOST rather than null. Only a
        // SocketException leaves the result null.
        if (localServerIpAddress == null) {
          localServerIpAddress = DSInetAddress.LOCALHOST;
          Console.out.println("Given Bind Address (" + bindAddress + ") did not match.");
        } else {
          Console.out.println("Found given Bind Address.");
        }
        Console.out.println("Using IP=" + localServerIpAddress.getHostAddress());
      }
    } catch (SocketException se) {
      logger.trace("ServerInfoImpl.getLocalInetAddress", se);
    }
    return localServerIpAddress;
  }

  /**
   * initialize and try to retrieve server address for cluster communication
   */
  @Override
  public void init(ServiceInitContext initcontext) {
    super.init(initcontext);
    // Must run before config, because internConfig calls lockServerStatus.name() and would fail on
    // null.
    centralServer = initcontext.isCentralServer();
    lockServerStatus = LockServerStatus.UNSPECIFIED;
    // When the bind-address property is absent, this gives LOCALHOST. config may later replace it
    // through updateServerIpAddress.
    DSInetAddress localInetAddress = getLocalInetAddress();
    serverIpAddress.set(localInetAddress);
  }

  /**
   * @return the server's ip address for cluster communication.
   */
  @Override
  public DSInetAddress getServerIpAddress() {
    return serverIpAddress.get();
  }

  /**
   * @return the alias of the server.
   */
  @Override
  public String getServerAlias() {
    return serverAlias;
  }

  @Override
  public void config(ServiceConfigContext context) {
    super.config(context);

    // Records the service start time in milliseconds as a string parameter.
    parameterHandler.setParameter("reddot.idea.masterservlet.server.start", Long.toString(System.currentTimeMillis()));

    ccs = (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
    // For both alias and IP, a set environment variable wins over the configured property.
    serverAlias = context.getProperty(SYSPROP_SERVER_ALIAS, null);
    if (System.getenv("WSMDS_SERVERALIAS") != null)
      serverAlias = System.getenv("WSMDS_SERVERALIAS");
    serverIp = context.getProperty(SYSPROP_SERVER_IP, null);
    if (System.getenv("WSMDS_IP") != null)
      serverIp = System.getenv("WSMDS_IP");
    Console.out.println("Server Alias: " + serverAlias);

    // When URLs are configured to hide the servlet mapping, the mapping is empty, and
    // refreshPrefixes then makes rdeAbsolutePrefix equal to the context root.
    if (BasicStringTool.isPositive(context.getProperty("reddot.url.hiderde", "false"))) {
      rdeServletMapping = "";
    } else {
      rdeServletMapping = normalizeServletMapping(context.getProperty(SYSPROP_PATHPREFIX, DEFAULT_PATHPREFIX));
    }
    ideaServletMapping = normalizeServletMapping("idea");
    // The real servlet context path is used when one exists. Otherwise the configured value,
    // "/cps" by default, is normalised the same way.
    if (context.getServletContext() != null) {
      contextRoot = normailzeContextRoot(context.getServletContext().getContextPath());
    } else {
      contextRoot = normailzeContextRoot(context.getProperty("reddot.idea.appserver.contextroot", "/cps"));
    }
    // Must follow the assignments of contextRoot and both servlet mappings, since all three
    // prefixes are derived from them.
    refreshPrefixes();

    // Runs after serverIp has been read, so the configured IP or host name can select a matching
    // local interface.
    updateServerIpAddress();
    DSInetAddress currentAddress = serverIpAddress.get();
    Console.out.println("Server IP: " + (currentAddress != null ? currentAddress.getHostAddress() : null));
    if (centralServer) {
      Console.out.println("centralserver");
    }

    DSInetAddress localHost = getServerIpAddress();
    // Starts with no roles, and internConfig adds or removes the LOCK role.
    Set<ServerIpObject.ServerRole> roles = EnumSet.noneOf(ServerIpObject.ServerRole.class);

    // lockserver mechanism uses serverIpObject for the "lock" role
    String port = context.getProperty("reddot.server.port", DEFAULT_PORT);
    httpPort = port;
    String hostName = localHost.getHostName();
    if (System.getenv("WSMDS_HOSTNAME") != null)
      hostName = System.getenv("WSMDS_HOSTNAME");
    // The host name comes from the current server address unless an environment variable overrides
    // it. The port is the configured server port, "8080" by default.
    serverIpObject = new ServerIpObject(localHost.getHostAddress(), hostName, port, getServerAlias(), roles, centralServer);
    serverIpObject.setLastUpdateTime(System.currentTimeMillis());
    // Must be built before internConfig, because getType reads serverBean.getKey().
    serverBean = new ServerBean(serverIpObject);

    String localhost = getServerIpAddress().getHostName();
    // Publishes the host name as a system property. This is the resolved name of the address,
    // which can differ from the overridden hostName above.
    SysProp.setProperty(RD_SERVER_NAME, localhost);

    // Also rerun by reconfig. Everything above it is set only once per config call.
    internConfig(context);
  }

  /**
   * parse instance depending configurations
   */
  private void internConfig(ServiceConfiguration context) {
    // Reread on each call, so reconfig can move this server between lock types and add or remove
    // its LOCK role.
    lockServerList = context.getProperty("reddot.cluster.host.lock.list", null);
    lockServerAlias = context.getProperty("reddot.cluster.host.lock", null);
    // LOCAL and SERVER both carry the LOCK role, and CLIENT drops it.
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

    // The property value, or by default the current server's host address, is turned into a
    // DSInetAddress for getClusterUrl.
    clusterLocalBindAddress = DSInetAddress.newInstance(context.getProperty("reddot.cluster.communication.bindaddr", getServerIpAddress().getHostAddress()));

    boolean escapeIllegalXmlChars = BasicStringTool.isPositive(context.getProperty("reddot.xmaps.xml.escapeIllegalXmlChars", "false"));
    BasicStringTool.setDefaultEscapeIllegalXmlChars(escapeIllegalXmlChars);
    defaultWebletName = context.getProperty("reddot.idea.masterservlet.defaultweblet", "xchg");

    // Without a node-name property, httpServer is null, because buildServerURL returns null for a
    // null host.
    String httpHost = context.getProperty("reddot.nodename", null);
    httpServer = buildServerURL("http://", httpHost, serverIpObject.getPort());
    String httpsHost = context.getProperty(LOCAL_HTTPS_HOST_PROPERTY, httpHost);
    httpsPort = context.getProperty(LOCAL_HTTPS_PORT_PROPERTY, serverIpObject.getPort());
    httpsServer = buildServerURL("https://", httpsHost, httpsPort);

    // Publishes the derived URL, prefix, address and lock values as named parameters, so readers
    // of getParameterHandler see the values of the last internConfig run.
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
    parameterHandler.setParameter("rdeIp", getServerIpAddress().getHostAddress());
    parameterHandler.setParameter("rdeAbsolutePrefix", rdeAbsolutePrefix);

    opentextUrlmappingMsWeblet = context.getProperty("opentext.urlmapping.ms.weblet", "xchg");

    // Defaults to "true", so HTTPS is required unless the property counts as negative.
    ideaHttpsRequired = !StringUtils.isNegative(context.getProperty("reddot.idea.https.required", "true"));
  }

  /**
   * Returns LOCAL when no lock-server alias is configured. It returns SERVER when the alias equals
   * this server's bean key, and CLIENT when the alias names another server.
   */
  private LockServerType getType() {
    // default when no lock server is configured
    LockServerType result = LockServerType.LOCAL;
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


  @Override
  public void reconfig(ServiceConfiguration context) {
    super.reconfig(context);
    // Only the instance-dependent settings are reread. Alias, IP, prefixes and serverIpObject keep
    // their values from config.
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

  /**
   * Returns the HTTPS base URL when HTTPS is required, otherwise the HTTP one. Either can be null
   * when no node name is configured.
   */
  public String getIdeaHttpServer() {
    return ideaHttpsRequired ? httpsServer : httpServer;
  }

  private String buildServerURL(String scheme, String host, String port) {
    if (scheme == null || host == null) {
      return null;
    } else {
      // the host name "LOCAL" is mapped to localhost
      if ("LOCAL".equals(host)) {
        host = "localhost";
      }
      if (port != null && !BasicStringTool.isEmptyString(port)) {
        host = host + ':' + port;
      }

      return scheme + host;
    }
  }

  /**
   * Only runs when the bind-address property is absent. It looks for a local interface address
   * equal to the resolved serverIp and stores the first match. With no match, the value from init
   * stays.
   */
  private void updateServerIpAddress() {
    // If the system property DS_BIND_ADDRESS is set, the bind address determined in init is used as is.

    if (System.getProperty(VM_PROPERTY_KEY_BINDADDR) == null) {
      DSInetAddress currentServerIpAddress = serverIpAddress.get();
      String currentIP = (currentServerIpAddress != null) ? currentServerIpAddress.getHostAddress() : null;
      logger.trace("ServerInfoImpl.updateServerIpAddress(): current IP: {}", currentIP);
      boolean result = false;
      try {
        // getByName accepts either an IP literal or a host name, and resolves a name through the
        // normal lookup. For a null argument it yields the loopback address.
        InetAddress serverInetAddress = InetAddress.getByName(serverIp);

        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        outer :
        while (networkInterfaces.hasMoreElements()) {
          Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();

          while (inetAddresses.hasMoreElements()) {
            InetAddress currentAddress = inetAddresses.nextElement();
            // Compares InetAddress objects, which is an address comparison, so a host name that
            // resolves to an interface address also matches.
            if (serverInetAddress.equals(currentAddress)) {
              serverIpAddress.set(DSInetAddress.newInstance(currentAddress));
              result = true;
              break outer;
            }
          }
        }
      } catch (SocketException | UnknownHostException e) {
        // Failures keep the previous address and are only logged.
        logger.warn("ServerInfoImpl.updateServerIpAddress(): Cannot determine the relevant IP. {} is used", e, currentIP);
      }
      if (logger.isTraceEnabled()) {
        currentServerIpAddress = serverIpAddress.get();
        currentIP = (currentServerIpAddress != null) ? currentServerIpAddress.getHostAddress() : null;
        logger.trace("ServerInfoImpl.updateServerIpAddress(): updated IP address: {}", currentIP);
      }
    }
  }

  /**
   * Normalize the context root so that it:
   * - has no trailing slash
   * - has a leading slash
   * Note: if the context root is empty it remains an empty string.
   *
   * @param ctxRoot context root of the servlet
   * @return normalized context root
   */
  private String normailzeContextRoot(String ctxRoot) {
    // Examples: "cps/" becomes "/cps", "/" becomes "", and "" stays "". Only one trailing slash is
    // removed.
    String result = ctxRoot;
    if (result.length() > 0) {
      if (!result.startsWith("/")) {
        result = "/" + result;
      }
      if (result.endsWith("/")) {
        result = result.substring(0, result.length() - 1);
      }
    }

    return result;
  }

  public String getRdePrefix() {
    return rdePrefix;
  }

  /**
   * returns the rdePrefix which includes the context root and the servlet mapping
   *
   * @return rdePrefix, e.g. /cps/rde
   */
  @Override
  public String getRdeAbsolutePrefix() {
    return rdeAbsolutePrefix;
  }

  /**
   * Get the ideaabsoluteprefix for the current thread.
   *
   * @return the configured value or the thread specific value if available.
   */
  @Override
  public String getIdeaAbsolutePrefix() {
    String result = null;
    // A thread-specific value is used only when the current thread is registered with ThreadCenter
    // and the value is non-empty. Otherwise the configured prefix is returned.
    if (ThreadCenter.getInstance().isRegistered()) {
      result = (String) ThreadCenter.getThreadInfo().getParameter(ThreadInfo.ParameterType.IDEAABSOLUTEPREFIX);
    }
    if (StringUtils.isEmptyString(result)) {
      result = ideaAbsolutePrefix;
    }
    return result;
  }


  @Override
  public String getContextRoot() {
    return contextRoot;
  }

  /**
   * returns the RdeServletMapping, configured by the path prefix property
   */
  public String getRdeServletMapping() {
    return rdeServletMapping;
  }

  /**
   * Falls back to "/services" on first use. The field has no other setter in this class.
   */
  public String getServicesServletName() {
    if (servicesServletName == null) {
      servicesServletName = "/services";
    }
    return servicesServletName;
  }

  /**
   * Example: context root "/cps" gives "/cps/services". An empty context root gives "/services".
   */
  public String getAbsoluteServicesServletName() {
    return getContextRoot() + getServicesServletName();
  }

  /**
   * Example: contextRoot "/cps" and mapping "rde" give rdeAbsolutePrefix "/cps/rde", rdePrefix
   * "cps/rde" and ideaAbsolutePrefix "/cps/idea". With an empty mapping, the first two become
   * "/cps" and "cps".
   */
  private void refreshPrefixes() {
    if (BasicStringTool.isEmptyString(rdeServletMapping)) {
      rdeAbsolutePrefix = contextRoot;
    } else {
      rdeAbsolutePrefix = contextRoot + "/" + rdeServletMapping;
    }

    // Strips one leading slash. With an empty context root and mapping, both values stay "".
    if (rdeAbsolutePrefix.startsWith("/")) {
      rdePrefix = rdeAbsolutePrefix.substring(1);
    } else {
      rdePrefix = rdeAbsolutePrefix;
    }

    ideaAbsolutePrefix = contextRoot + "/" + ideaServletMapping;
  }

  /**
   * Removes at most one leading and one trailing slash, so "/rde/" becomes "rde" and "//rde"
   * becomes "/rde". An empty string is returned unchanged.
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

  @Override
  public ServerBean getServerBean() {
    return serverBean;
  }

  @Override
  public String getDefaultWebletName() {
    return defaultWebletName;
  }

  public MessageListener.Priority getPriority() {
    return MessageListener.Priority.SERVERINFO;
  }

  /**
   * Reacts only to action notifications. It reloads the anonymous user when any contained user
   * action targets the login "anonymous". It always returns the ignore result, so it never reports
   * having handled a notification.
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
              // Actions for other logins, and non-user actions, are skipped.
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
   * Reads the "anonymous" user from the user database inside its own transaction, or creates and
   * stores it when it is missing. The result is then assigned to anonymousUser.
   */
  private void loadAnonymous() {
    User result = null;
    UserManager userManager = ManagerService.getUserManager();
    // The try-with-resources closes the handler on every path, including exceptions.
    try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
      tha.beginIfFirst();

      User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, "anonymous");
      // When no stored user exists, a new one is created, flagged as anonymous and inserted. Only
      // this path asks for a commit.
      if (storedUser == null) {
        result = BAO.User().newUser();
        result.setLogin("anonymous");
        // the anonymous user of a new user database (as the installation stores it)
        BAO.User().setAnonymous(result, true);
        userManager.insertUser(DBIdent.RDEUSER, tha, result);
        tha.commitOnCleanup();
      } else {
        // Works on a replicated copy rather than the stored object. It resets the authentication
        // status to 0, initialises the automated attributes from the stored user and cleans up the
        // copy's attributes.
        result = DBReplicationVisitor.defaultReplicate(storedUser);
        BAO.User().setAuthStatus(result, 0);
        BAO.User().initializeAutomatizedAttributes(result, storedUser);

        // cleanup
        Attributes attributes = BAO.User().getAttributes(result);
        BAO.Attributes().cleanup(attributes);
      }
    } catch (Exception ex) {
      logger.error("", ex);
    }

    SystemEventLogger.info("ServerInfoImpl.loadAnonymous: time={}", System.currentTimeMillis());
    // If the database access failed, a bare new user is used so that anonymousUser is never null.
    // This fallback is not stored.
    if (result == null) {
      result = BAO.User().newUser();
    }

    anonymousUser = result;
  }

  @Override
  public User getAnonymousUser() {
    return anonymousUser;
  }

  @Override
  public ParameterHandler getParameterHandler() {
    return parameterHandler;
  }

  public String getOpentextUrlmappingMsWeblet() {
    return opentextUrlmappingMsWeblet;
  }

  @Override
  public String toString() {
    return "ServerInfoImpl{" +
        "centralservler=" + centralServer +
        ",serverIpAddress=" + serverIpAddress +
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

  public boolean isCentralServer() {
    return centralServer;
  }

  /**
   * Example with ideaAbsolutePrefix "/cps/idea": "/cps/idea/x" becomes "/x". Otherwise the context
   * root is stripped first and then a literal "/rde", so "/cps/rde/xchg/a" becomes "/xchg/a".
   */
  public String removePrefix(String requestURI) {
    String result = requestURI;
    if (requestURI.startsWith(getIdeaAbsolutePrefix())) {
      result = requestURI.substring(getIdeaAbsolutePrefix().length());
    } else {
      // The context root is stripped only when it is non-empty, and it is checked before the
      // "/rde" test, so both can be removed from one URI.
      if (!StringUtils.isEmptyString(getContextRoot()) && requestURI.startsWith(getContextRoot())) {
        result = requestURI.substring(getContextRoot().length());
      }
      if (result.startsWith("/rde")) { // hard coded as it is at the moment
        result = result.substring(4);
      }
    }
    return result;
  }

  /**
   * @return the url of the server. Uses the cluster bind address and the local http port.
   */
  public String getClusterUrl() {
    return "http://" + clusterLocalBindAddress.toHttpIpPart() + ":" + httpPort;
  }

  /**
   * Gets the current status of the lock server.
   *
   * @return the current status
   */
  public LockServerStatus getLockServerStatus() {
    return lockServerStatus;
  }

  /**
   * Sets the new lock server status
   *
   * @param lockServerStatus new status for lock server
   */
  public void setLockServerStatus(LockServerStatus lockServerStatus) {
    // This changes only the field. The "rdeLockServerStatus" parameter published by internConfig
    // keeps its old value until internConfig runs again.
    this.lockServerStatus = lockServerStatus;
  }

  public String getLockServerAlias() {
    return lockServerAlias;
  }

  public LockServerType getLockServerType() {
    return lockServerType;
  }

  public String getLockServerList() {
    return lockServerList;
  }

  public boolean isIdeaHttpsRequired() {
    return ideaHttpsRequired;
  }
}
