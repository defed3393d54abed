/*
 * Session user data holding a fixed User object. setUser rebuilds both the user and the user group
 * parameter handlers from it, while setUserParameterHandler replaces only the user handler. Lombok
 * generates the getters.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.user.UserGroupParameterHandler;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.idea.util.ParameterHandler;

import lombok.Getter;
import lombok.ToString;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
@ToString
@Getter
public class SessionFixUserData extends AbstractSessionUserData {

    private ParameterHandler userParameterHandler;

    private ParameterHandler userGroupParameterHandler;

    private User user;

    public SessionFixUserData(User user, SessionUserData sessionUserData) {
        super(sessionUserData);
        setUser(user);
    }

    /**
     * @return the sessionUserDataType
     */
    public SessionUserDataType getType() {
        return SessionUserDataType.FIX;
    }

    @Override
    public User getUser() {
        return user;
    }

    /**
     * Final because the constructor calls it, so subclasses cannot change what construction does.
     */
    public final void setUser(User user) {
        this.user = user;
        this.userParameterHandler = new UserParameterHandler(user);
        this.userGroupParameterHandler = new UserGroupParameterHandler(user);
    }

    public void setUserParameterHandler(ParameterHandler userParameterHandler) {
        // The replacement lasts only until the next setUser, which builds a fresh
        // UserParameterHandler again.
        this.userParameterHandler = userParameterHandler;
    }

}
