package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.security.dialogtoken.DialogTokenData;

import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.Requestor;

import java.util.Collection;

/**
 * The data of the user of a session: the user and its parameters, the kind of requestor and the
 * hash codes of the session attributes replicated to the cluster. Kept by the session alone
 * ({@link SessionFixUserData}) or shared through the cache ({@link SessionCacheUserData}).
 */
public interface SessionUserData {

	/**
	 * Where the data is kept.
	 */
	enum SessionUserDataType {
		/** shared with other sessions of the user through the cache */
		CACHE,
		/** held by the session alone */
		FIX
	}

	SessionUserDataType getType();

	User getUser();

	ParameterHandler getUserParameterHandler();

	ParameterHandler getUserGroupParameterHandler();

	Requestor.RequestorType getRequestorType();

	/**
	 * The requestor type can change after the data is created, so read it when needed rather than
	 * keeping a copy.
	 */
	void setRequestorType(Requestor.RequestorType requestorType);

	/**
	 * @return true when the session of this data is replicated to the cluster
	 */
	boolean isClusterReplicatable();

	boolean userIsLoggedIn();

	/**
	 * The hash codes are kept by attribute name. A value whose hashCode stays the same after a
	 * change shows no difference when checkSerializableHashCodes compares against them.
	 */
	void putSerializableHashCode(String name, int hashCode);

	void removeSerializableHashCode(String name);

	/**
	 * These are the names put with putSerializableHashCode and not yet removed.
	 */
	Collection<String> serializableNames();

	/**
	 * Queues a cluster modification for each replicated attribute of the session that changed.
	 */
	void checkSerializableHashCodes(Session session);

	SessionPortalApplicationData getSessionPortalApplicationData();

	DialogTokenData getDialogTokenData();

	String getSessionValidationDigest();

	void setSessionValidationDigest(String sessionValidationDigest);

	boolean isReportingSendedUserGroups();

	void setReportingSendedUserGroups(boolean reportingSendedUserGroups);
}
