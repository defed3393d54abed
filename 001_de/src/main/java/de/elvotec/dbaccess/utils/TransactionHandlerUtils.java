package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.util.Requestor;

/**
 * Extension of  {@link CommonTransactionHandlerUtils}
 *
 * @version $Revision: 66712 $
 */
@RevisionInfo(revision = "$Revision: 66712 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TransactionHandlerUtils extends CommonTransactionHandlerUtils {

    /**
     * Unlock object
     *
     * @param tha
     * @param objectToLock
     */
    public static void unlock(TransactionHandler tha, PamObject objectToLock) {
        // The lock identity is the URN built from the object, so it must match the URN used when
        // locking.
        URN urn = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService().createURN(objectToLock);
        tha.unlock(urn);
    }

    /**
     * unlock urn
     *
     * @param tha
     * @param urn the URN to unlock
     */
    public static void unlock(TransactionHandler tha, URN urn) {
        // Unlike the object overload, nulls here are ignored instead of raising.
        if (tha != null && urn != null) {
            tha.unlock(urn);
        }
    }

    /**
     * Locks the data object with the WRITE lock type.
     *
     * @param tha transaction handler
     * @param objectToLock object to lock
     */
    public static URN lock(TransactionHandler tha, PamObject objectToLock) {
        // Without keeping the lock, it is released when the transaction ends.
        return lock(tha, objectToLock, false, LockType.WRITE);
    }

    /**
     * Locks the data object with a specified lock type
     *
     * @param tha transaction handler
     * @param objectToLock object to lock
     * @param keepLockAfterTransactionEnd - keep the lock after transaction end
     * @param lockType   - lock type
     */
    public static URN lock(TransactionHandler tha, PamObject objectToLock, boolean keepLockAfterTransactionEnd, LockType lockType) {
        URN urn = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService().createURN(objectToLock);
        return tha.lock(urn, keepLockAfterTransactionEnd, lockType);
    }

    /**
     * Locks the data object with a specified lock type
     *
     * @param tha transaction handler
     * @param objectToLock object to lock
     * @param lockType lock type
     */
    public static URN lock(TransactionHandler tha, PamObject objectToLock, LockType lockType) {
        return lock(tha, objectToLock, false, lockType);
    }

    public static Message getLockedMessage(DAO dao, String aCode, Requestor session) {
        // The DAO must also be a PamObject, or the cast fails.
        return getLockedMessage((PamObject) dao, aCode, session);
    }

    /**
     * @return locked message
     */
    public static Message getLockedMessage(PamObject pamObject, String code, Requestor aSession) {
        // A null object still yields a message, with an empty name.
        String name = "";
        if (pamObject != null) {
            name = BAO.PamObject().getName(pamObject);
        }
        return getLockedMessage(name, code, aSession);
    }

    /**
     * Get locked message which can be used on client side for error handling
     *
     * @return locked message
     */
    public static Message getLockedMessage(String name, String code, Requestor aSession) {
        CisResourceBundle rsrc = aSession.getResourceBundle();
        // The "{name}" placeholder in the localised text is replaced by the object name.
        StringTool info = new StringTool(rsrc.get("msgObjectNotAccessable"));
        info.replace("{name}", name);

        Message message = new Message(1, 0, code, info.toString());
        // Fixed error code that client side error handling can check for.
        message.setErrorCode(-513);

        return message;
    }

    /**
     * lock the given urn with the WRITE lock type
     */
    public static URN lock(TransactionHandler tha, URN urn, boolean keepLock) {
        return tha.lock(urn, keepLock, LockType.WRITE);
    }
}
