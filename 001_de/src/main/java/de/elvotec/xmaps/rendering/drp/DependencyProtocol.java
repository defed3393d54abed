package de.elvotec.xmaps.rendering.drp;

import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.dbaccess.idea.bb.user.User;

import java.util.List;

/**
 * The dependencies recorded while a document was processed: the attributes it read or wrote and
 * the user roles it required. A cached result may be reused only while they still hold.
 */
public interface DependencyProtocol {

    /**
     * @return the attribute dependencies recorded
     */
    LinkedEntryList<AttributeDependency> getAttributeDependencies();

    /**
     * @return the user role conditions recorded
     */
    List<UserRoleCondition> getUserRoles();

    /**
     * @return true if the user meets all recorded user role conditions
     */
    boolean checkUserRoles(User user);

    /**
     * @return the owner the protocol was created for (e.g. the cache entry it belongs to)
     */
    Object getOwner();
}
