package de.elvotec.idea.apiutil.common.user;

import de.elvotec.api.CoaException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;

/**
 * This UserImpl wraps an de.elvotec.dbaccess.idea user object.
 */
@RevisionInfo(revision = "$Revision: 63417 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaUserImpl extends AbstractCoaUser implements IUser {

    private static final long serialVersionUID = -1596091323309459795L;

    public CoaUserImpl(String login) {
        super(login);
    }

    public CoaUserImpl(User user) {
        super(user);
    }

    public User getRealUser() {
        // Hands out the wrapped object itself, so changes made through it bypass this wrapper's
        // checks.
        return wrappedUser;
    }

    /**
     * Sets the password of this user in plain text. Throws a CoaException if
     * the password matches one of the old passwords.
     * <p>
     * @param <b>password</b> the password as string.
     *                        </p>
     */
    @Override
    public void setPassword(String password) {
        // The plain text password is checked against the stored old digests before anything is
        // written, so a rejected password leaves the user unchanged.
        if (BAO.User().oldPasswordDigestsContains(wrappedUser, password)) {
            throw new CoaException("The new password cannot be identical with the old one.");
        } else {
            super.setPassword(password);
        }
    }

    /**
     * Returns the GUID (Globally Unique Identifier) of this user.
     * @return the guid
     *         </p>
     */
    public String getGuidString() {
        return wrappedUser.getGuidString();
    }
}
