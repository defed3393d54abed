package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.SerializableModification;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.Requestor;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class is the basic class for the two types of session user data:
 * <ul>
 * <li>SessionUserDataFix
 * <li>SessionUserDataCache
 * </ul>
 * It is an holder to session depend data for the idea - data. It holds the
 * user, the user parameter handler and the user group parameter handler.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class SessionUserData {

	private Requestor.RequestorType requestorType;

	/**
	 * This field holds the reference hash codes of all secondary serializable
	 * data objects of the session.
	 * 
	 * If the hash code of an object differs from its reference hash code, the
	 * object is changed and has to be replicated to the other cluster
	 * instances.
	 * 
	 * The used key is exclusively the attribute name.
	 */
	private final Map<String, Integer> serializableHashCodes;

	private SessionPortalApplicationData sessionPortalApplicationData;

	/**
	 * type of session user data object.
	 * 
	 * 
	 */
	public enum SessionUserDataType {

		/**
		 * session user data fix.
		 */
		FIX,

		/**
		 * session user data cache.
		 */
		CACHE
	}

	/**
	 * Construct an idea user session object. The state of the previous session
	 * data is taken over, if given.
	 * 
	 * @param previousSessionData
	 *            previous session data, may be null.
	 */
	public SessionUserData(SessionUserData previousSessionData) {
		// Without previous data, the session starts as unspecified, which isClusterReplicatable
		// counts as replicatable, with no registered names and fresh portal application data.
		if (previousSessionData == null) {
			this.requestorType = Requestor.RequestorType.UNSPEZIFIED;
			this.serializableHashCodes = new HashMap<String, Integer>();
			this.sessionPortalApplicationData = new SessionPortalApplicationData();
		} else {
			this.requestorType = previousSessionData.requestorType;
			// The map is shared with the previous session data rather than copied, so both
			// instances keep adding to and reading the same reference hash codes, and both lock on
			// the same map object.
			this.serializableHashCodes = previousSessionData.serializableHashCodes;
			this.sessionPortalApplicationData = previousSessionData.sessionPortalApplicationData;
		}
	}

	/**
	 * Remove the reference hash code for the given name.
	 * 
	 * @param name
	 *            - the object name (attribute name) to remove
	 */
	public void removeSerializableHashCode(String name) {
		synchronized (this.serializableHashCodes) {
			this.serializableHashCodes.remove(name);
		}
	}

	/**
	 * Store the reference hash code of a serializable data object for the
	 * given name.
	 * 
	 * @param name
	 *            - in the session used attribute name
	 * @param hashCode
	 *            - reference hash code to him to decidate the object must be
	 *            replicated
	 */
	public void putSerializableHashCode(String name, int hashCode) {
		synchronized (this.serializableHashCodes) {
			this.serializableHashCodes.put(name, hashCode);
		}
	}

	/**
	 * Get a collection of all serializable names which are handled in this
	 * object.
	 * 
	 * @return Collection of all registered names
	 */
	public Collection<String> serializableNames() {
		synchronized (this.serializableHashCodes) {
			// Returns a copy taken under the lock, so callers can iterate it while other threads
			// change the map.
			return new HashSet<String>(this.serializableHashCodes.keySet());
		}
	}

	/**
	 * Helper for session replication. Check and participate (if necessary) all
	 * serializable objects in the given session to the cluster.
	 * 
	 * @param session
	 *            Session which should be used for replication.
	 */
	public void checkSerializableHashCodes(Session session) {
		// Holding the lock for the whole pass keeps concurrent put or remove calls from changing
		// the map during iteration, which would fail with a ConcurrentModificationException.
		synchronized (this.serializableHashCodes) {
			for (Map.Entry<String, Integer> entry : this.serializableHashCodes
					.entrySet()) {
				int referenceHashCode = entry.getValue().intValue();
				Serializable serializable = session.getAttribute(entry.getKey());
				// Names whose attribute is no longer in the session are skipped, and their entries
				// stay in the map.
				if (serializable != null) {
					int hashCode = ClusterReplicationUtils
							.hashCode(serializable);
					// A changed hash only queues a modification here; the stored reference value
					// is not updated, so the same object is queued again on every check until
					// putSerializableHashCode stores its new hash.
					if (hashCode != referenceHashCode) {
						SerializableModification serializableModification = new SerializableModification(
								new ClusterReplicationKey(session.getId(),
										AttributeConstants.Source.SESSION
												.name()), entry.getKey(),
								serializable);
						ClusterReplicationUtils
								.addModitification(serializableModification);
					}
				}
			}
		}
	}

	/**
	 * Check and decide if the session is one, which should be replicated to
	 * other cluster instances. Only xmaps and unspezified sessions should be
	 * replicated.
	 * 
	 * @return TRUE if the session should be replicated
	 */
	public boolean isClusterReplicatable() {
		// Any type other than XMAPS or UNSPEZIFIED gives false, and so does a null type.
		boolean result = this.requestorType == Requestor.RequestorType.XMAPS
				|| this.requestorType == Requestor.RequestorType.UNSPEZIFIED;
		return result;
	}

	/**
	 * Set the type of the requestor which have accessed at the last time this
	 * session.
	 * 
	 * @param requestorType
	 *            - type of requestor
	 */
	public void setRequestorType(Requestor.RequestorType requestorType) {
		this.requestorType = requestorType;
		if (!isClusterReplicatable()) {
			// Requestor types other than XMAPS and UNSPEZIFIED are not replicated, so their
			// reference hash codes are dropped. This clear takes the same lock as the other
			// map accesses.
			synchronized (this.serializableHashCodes) {
				this.serializableHashCodes.clear();
			}
		}
	}

	/**
	 * Get the current requestor type.
	 * 
	 * @return current requestor type
	 */
	public Requestor.RequestorType getRequestorType() {
		return this.requestorType;
	}

	/**
	 * Abstract method to determine the type of the idea user session object.
	 * This must be overwritten in the sub class.
	 * 
	 * @return SessionUserDataType the type
	 */
	public abstract SessionUserDataType getType();

	/**
	 * Return the user object. User may be null.
	 * 
	 * @return User Object the user object or null.
	 */
	public abstract User getUser();

	/**
	 * Return the appropriate user parameter handler.
	 * 
	 * @return the user parameter handler.
	 */
	public abstract ParameterHandler getUserParameterHandler();

	/**
	 * Return the appropriate user group parameter handler.
	 * 
	 * @return the user group parameter handler.
	 */
	public abstract ParameterHandler getUserGroupParameterHandler();

	/**
	 * Return true, if a user is present and logged in.
	 * 
	 * @return boolean true, if the user is logged in
	 */
	public boolean userIsLoggedIn() {
		User user = getUser();
		if (user == null) {
			return false;
		}
		// Without a user there is nobody to be logged in, so the BAO lookup is reached only for a
		// non-null user.
		return BAO.User().isLoggedIn(user);
	}

	/**
	 * Check if the user is an idea administrator.
	 * 
	 * @return true if the user has administration rights
	 */
	public boolean isIdeaAdministratorSession() {
		User user = getUser();
		if (user != null) {
			return BAO.User().isIdeaAdministrator(user);
		}
		return false;
	}

	/**
	 * Check if the user is an xmaps administrator.
	 * 
	 * @return true if the user has administration rights
	 */
	public boolean isXmapsAdministratorSession() {
		User user = getUser();
		if (user != null) {
			return BAO.User().isXmapsAdministrator(user);
		}
		return false;
	}

	/**
	 * Check if the user is an xmaps project administrator.
	 * 
	 * @return true if the user has xmaps project administration rights
	 */
	public boolean isXmapsProjectAdministratorSession() {
		User user = getUser();
		if (user != null) {
			return BAO.User().isXmapsProjectAdministrator(user);
		}
		return false;
	}

	/**
	 * Check if the user is an idea project administrator.
	 * 
	 * @return true if the user has idea project administration rights
	 */
	public boolean isIdeaProjectAdministratorSession() {
		User user = getUser();
		if (user != null) {
			return BAO.User().isIdeaProjectAdministrator(user);
		}
		return false;
	}

	/**
	 * Return the attributes of the user, if the user is present.
	 * 
	 * @return user attributes, may be null.
	 */
	public Attributes getUserAttributes() {
		Attributes result = null;
		User user = getUser();
		if (user != null) {
			// Stays null when there is no user.
			result = BAO.User().getAttributes(user);
		}
		return result;
	}

	/**
	 * Checks, if the user has the CIS user role. The given role name is not
	 * evaluated.
	 * 
	 * @param roleName
	 *            - name of role
	 * @return boolean true, if the user has the CIS user role.
	 */
	public boolean hasUserRole(String roleName) {
		boolean result = false;
		User user = getUser();
		if (user != null) {
			// The role name passed in is ignored; only the fixed CISUser role is checked.
			if (user.hasRole("CISUser")) {
				result = true;
			}
		}
		return result;
	}

	public SessionPortalApplicationData getSessionPortalApplicationData() {
		return this.sessionPortalApplicationData;
	}

}
