package de.elvotec.idea.bb.server;

import com.weldero.deliveryserver.clustercommunication.model.ServerBean;
import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;

import de.elvotec.common.util.DSInetAddress;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.util.ParameterHandler;

/**
 * The service that knows this server: its alias and address, the URL prefixes and ports of the
 * web application, the cluster and lock server role and the anonymous user.
 */
public interface ServerInfo {

	/** The state of the connection to the lock server. */
	enum LockServerStatus {
		UNSPECIFIED, ISOLATED
	}

	/** The role of this server for locks in a cluster. */
	enum LockServerType {
		/** no lock server configured, locks are local */
		LOCAL,
		/** this server is the lock server */
		SERVER,
		/** another server is the lock server */
		CLIENT
	}

	/**
	 * getHostAddress tolerates a null result here.
	 */
	DSInetAddress getServerIpAddress();

	/**
	 * @return the textual IP address of this server, null if unknown
	 */
	default String getHostAddress() {
		// Derived from getServerIpAddress, so implementations need not override it.
		DSInetAddress address = getServerIpAddress();
		return address != null ? address.getHostAddress() : null;
	}

	String getServerAlias();

	String getHttpPort();

	String getHttpsPort();

	String getHttpServer();

	String getHttpsServer();

	String getIdeaHttpServer();

	String getRdePrefix();

	String getRdeAbsolutePrefix();

	String getIdeaAbsolutePrefix();

	String getContextRoot();

	String getRdeServletMapping();

	String getServicesServletName();

	String getAbsoluteServicesServletName();

	ServerIpObject getServerIpObject();

	ServerBean getServerBean();

	String getDefaultWebletName();

	User getAnonymousUser();

	ParameterHandler getParameterHandler();

	String getOpentextUrlmappingMsWeblet();

	boolean isCentralServer();

	String removePrefix(String requestURI);

	String getClusterUrl();

	LockServerStatus getLockServerStatus();

	/**
	 * The only state this interface lets callers change.
	 */
	void setLockServerStatus(LockServerStatus lockServerStatus);

	String getLockServerAlias();

	LockServerType getLockServerType();

	String getLockServerList();

	boolean isIdeaHttpsRequired();
}
