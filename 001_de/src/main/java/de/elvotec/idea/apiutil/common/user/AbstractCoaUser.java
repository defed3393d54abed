package de.elvotec.idea.apiutil.common.user;

import de.elvotec.api.CoaException;
import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * This class offers the skeleton of a CoaUser implementation. It wraps (and
 * therfore delegates) user related methods to a wrapped User object.<br> <br> The
 * methods setAuthenticationState, getAuthenticationState and
 * setProviderLoginName and getProviderLoginName are not implemented in
 * this class.
 */
@RevisionInfo(revision = "$Revision: 67589 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractCoaUser implements Serializable {
    private static final long serialVersionUID = 3157278780001515970L;
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Every accessor delegates to this object; subclasses read it directly, so it must never be
     * null after construction.
     */
    protected User wrappedUser;

    /**
     * Constructor taking a loginname
     * <p>
     * @param login loginname
     *            </p>
     */
    public AbstractCoaUser(String login) {
        // The wrapped user is created through BAO from the login alone, so every other field holds
        // whatever defaults the new user gets.
        wrappedUser = BAO.User().newUser(login);
    }

    /**
     * Constructor taking the user object that is to be wrapped.
     * <p>
     * @param user
     *             </p>
     */
    public AbstractCoaUser(User user) {
        // Rejecting null here keeps every later delegate call from failing with a
        // NullPointerException far from the cause.
        if (user == null) {
            throw new CoaException("User-Object==null");
        }

        wrappedUser = user;
    }

    /**
     * Sets the login of this user.
     * <p>
     * @param <b>login</b> the login to be set
     *                     </p>
     */
    public void setLogin(String login) {
        // The login is set through BAO rather than on the user object itself, unlike the plain
        // setters below, so any extra handling BAO does for logins applies.
        BAO.User().setLogin(wrappedUser, login);
    }

    /**
     * Returns the login of this user.
     * <p>
     * @return the user's login.
     *         </p>
     */
    public String getLogin() {
        return wrappedUser.getLogin();
    }

    public String getGuiLanguageTag() {
        return BAO.User().getGuiLanguageTag(wrappedUser);
    }

    /**
     * Sets the GUI Language of this user.
     * <p>
     * @param languageTag the language tag of the GUI language
     *                 </p>
     */
    public void setGuiLanguageTag(String languageTag) {
        BAO.User().setGuiLanguageTag(wrappedUser, languageTag);
    }

    /**
     * Sets the password of this user in plain text.
     * <p>
     * @param <b>password</b> the password as string.
     *                        </p>
     */
    public void setPassword(String password) {
        // Stored as given; this base class checks nothing, while CoaUserImpl overrides it to
        // reject a reuse of an old password.
        wrappedUser.setPassword(password);
    }

    /**
     * Returns the password digest of this user.
     * <p>
     * @return the encrypted version of the password
     *         </p>
     */
    public String getPasswordDigest() {
        return wrappedUser.getPasswordDigest();
    }

    /**
     * Sets the user's name
     * <p>
     * @param <b>name</b> user's name
     *                    </p>
     */
    public void setName(String name) {
        wrappedUser.setName(name);
    }

    /**
     * Returns the user's name
     * <p>
     * @return user's name
     *         </p>
     */
    public String getName() {
        // Any exception from reading the name is logged at info level and swallowed, so callers
        // get null and cannot tell a failure from an empty name.
        try {
            return wrappedUser.getName();
        } catch (Exception ex) {
            logLogger.info("", ex);
        }
        return null;
    }

    /**
     * Sets the user's language string (UI)
     * <p>
     * @param<b>language</b> user's language string
     *                    </p>
     */
    public void setLanguage(String iso_lang) {
        // The language string is stored as the user's locale string, the same value getLanguage
        // returns.
        wrappedUser.setLocaleString(iso_lang);
    }

    /**
     * Returns the user's language string (UI)
     * <p>
     * @return user's language string
     *         </p>
     */
    public String getLanguage() {
        return wrappedUser.getLocaleString();
    }

    /**
     * Sets the user's directoy service link
     * <p>
     * @param<b>directory service link</b> user's directory service link
     *                    </p>
     */
    public void setDirectoryServiceAlias(String directoryServiceAlias) {
        // The alias is written as the directory service link, and the getter reads that same link.
        BAO.User().setDirectoryServiceLink(wrappedUser, directoryServiceAlias);
    }

    /**
     * Returns the user's directoy service link
     * <p>
     * @return user's directory service link
     *         </p>
     */
    public String getDirectoryServiceAlias() {
        return wrappedUser.getDirectoryServiceLink();
    }

    /**
     * Sets the user's authentication system
     * <p>
     * @param<b>authentication system</b> user's authentication system
     *                    </p>
     */
    public void setAuthenticationSystem(String directoryServiceAlias) {
        // The parameter name is shared with the directory alias setter, but the value goes to the
        // authentication system.
        BAO.User().setAuthenticationSystem(wrappedUser, directoryServiceAlias);
    }

    /**
     * Returns the user's authentication system
     * <p>
     * @return user's authentication system
     *         </p>
     */
    public String getAuthenticationSystem() {
        return wrappedUser.getAuthenticationSystem();
    }

    /**
     * Returns the time this user was created.
     * <p>
     * @return user creation time in ms since Epoch
     *         </p>
     */
    public long getCreationTime() {
        return wrappedUser.getCreated();
    }

    /**
     * Returns the time of the last login using this user object.
     * <p>
     * @return last login time in ms since Epoch
     *         </p>
     */
    public long getLastLoginTime() {
        return wrappedUser.getLastLogin();
    }

    /**
     * Returns the time of the last password change of this user.
     * <p>
     * @return last password change in ms since Epoch
     *         </p>
     */
    public long getLastPasswordChangedTime() {
        return wrappedUser.getLastPasswordChange();
    }

    /**
     * Returns the user's first name
     * <p>
     * @return the user's first name
     *         </p>
     */
    public String getFirstName() {
        return wrappedUser.getFirstName();
    }

    /**
     * Returns the user's last name
     * <p>
     * @return the user's last name
     *         </p>
     */
    public String getLastName() {
        return wrappedUser.getLastName();
    }

    /**
     * Returns the user's email address
     * <p>
     * @return the user's email address
     *         </p>
     */
    public String getEmail() {
        return wrappedUser.getEmail();
    }

    /**
     * Sets the user's first name
     * <p>
     * @param <b>firstname</b> the new first name
     *                         </p>
     */
    public void setFirstName(String firstname) {
        wrappedUser.setFirstName(firstname);
    }

    /**
     * Sets the user's last name
     * <p>
     * @param <b>lastname</b> the new last name
     *                        </p>
     */
    public void setLastName(String lastname) {
        wrappedUser.setLastName(lastname);
    }

    /**
     * Sets the user's email address
     * <p>
     * @param <b>mail</b> the email address to be set
     *                    </p>
     */
    public void setEmail(String email) {
        wrappedUser.setEmail(email);
    }

    /**
     * Resets the number of illegal attempts to login
     */
    public void resetIllegalLogins() {
        // Resetting writes zero through BAO; this class offers no way to set any other count.
        BAO.User().setIllegalLogins(wrappedUser, 0);
    }

    /**
     * Returns the number of illegal attempts to login
     */
    public int getIllegalLogins() {
        return wrappedUser.getIllegalLogins();
    }

    /**
     * Sets session timeout for this user. The session timeout is the time in
     * minutes until a session is closed by the server. If the value is 0, the
     * session timeout is deactivated.
     * <p>
     * @param <b>minutes</b> the time in minutes until the session is closed
     *                       by the server
     *                       </p>
     */
    public void setSessionTimeout(int minutes) {
        BAO.User().setSessionTimeOut(wrappedUser, minutes);
    }

    /**
     * Returns session timeout for this user. The session timeout is the time in
     * minutes until a session is closed by the server. If the value is 0, the
     * session timeout is deactivated.
     * </p>
     * <p>
     * @return the time in minutes until the session is closed
     *         by the server
     *         </p>
     */
    public int getSessionTimeout() {
        return wrappedUser.getSessionTimeOut();
    }

    /**
     * Sets session lock timeout for this user. The session lock timeout is the
     * time in minutes until session for this user will be locked. If the session
     * locked it will be not closed timeout. If the value is 0, the session lock
     * timeout is deactivated.
     * <p>
     * @param <b>minutes</b> the time in minutes until the session is locked
     *                       by the server
     *                       </p>
     */
    public void setSessionLockTimeout(int minutes) {
        BAO.User().setSessionLockTimeOut(wrappedUser, minutes);
    }

    /**
     * Returns session lock timeout for this user. The session lock timeout is the
     * time in minutes until session for this user will be locked. If the session
     * locked it will be not closed timeout. If the value is 0, the session lock
     * timeout is deactivated.
     * </p>
     * <p>
     * @return the time in minutes until the session is locked
     *         by the server
     *         </p>
     */
    public int getSessionLockTimeout() {
        return wrappedUser.getSessionLockTimeOut();
    }

    /**
     * Sets the number of days the password is valid.
     * Set -1 for infinitely days.
     * <p>
     * @param <b>days</b> days the passord is valid.
     *                           </p>
     */
    public void setPasswordValidDays(int days) {
        // valid status 0: infinitely valid, 1: valid for the given days
        if (days <= 0) {
            BAO.User().setPasswordValidStatus(wrappedUser, 0);
            BAO.User().setPasswordValidDay(wrappedUser, -1);
        } else {
            BAO.User().setPasswordValidStatus(wrappedUser, 1);
            BAO.User().setPasswordValidDay(wrappedUser, days);
        }
    }

    /**
     * Returns the number of days the password is valid.
     * Return -1 for infinitely days.
     * <p>
     * @return the number of days the password is valid.
     *         </p>
     */
    public int getPasswordValidDays() {
        // The status decides the result, so a stored day count is ignored while the status is 0.
        if (wrappedUser.getPasswordValidStatus() == 0) {
            return -1;
        } else {
            return wrappedUser.getPasswordValidDay();
        }
    }

    /**
     * Set status of user. Only the values 0, 1 and 2 are accepted.
     * @param <b>int</b> status of user
     *                   </b>
     */
    public void setStatus(int status) {
        // Only 0, 1 and 2 pass; anything else throws and leaves the stored status unchanged.
        if (status != 1 && status != 0 && status != 2) {
            throw new CoaException("Cannot set illegal status.");
        } else {
            wrappedUser.setStatus(status);
        }
    }

    /**
     * Returns status of user.
     * <p>
     * @return status of user
     *         </p>
     */
    public int getStatus() {
        return wrappedUser.getStatus();
    }

    /**
     * Sets the LiveServer user cookie status flags for the current login in the frontend during an active session.
     * The flags are evaluated when you login via LiveServer frontend and are recalulated again like after measures while an active session of this user is present.
     * You can choose from these flags:
     * <li><CoaUser.NO_COOKIE_ALLOWED</li>
     * <li><CoaUser.COOKIE_IGNORE_USER_AUTHENTICATION</li>
     * <li><CoaUser.COOKIE_USE_ALTERNATIVE_PASSWORD</li>
     * Standard is the value -1, which defines CoaUser.COOKIE_ALL.
     * <p>
     * @param <b>statusMask</b> flags defintion for this login in the frontend
     *                          </p>
     */
    public void setCookieStatusFlags(int statusMask) {
        // The mask is passed through unchecked; -1 is the documented default meaning all cookie
        // flags.
        BAO.User().setCookieStatusFlag(wrappedUser, statusMask);
    }

    /**
     * Returns the LiveServer user cookie status flags for the current login in the frontend during an active session.
     * The flags are evaluated when you login via LiveServer frontend and are recalulated again like after measures while an active session of this user is present.
     * One value of these cookie status flags:
     * <li><CoaUser.NO_COOKIE_ALLOWED</li>
     * <li><CoaUser.COOKIE_IGNORE_USER_AUTHENTICATION</li>
     * <li><CoaUser.COOKIE_USE_ALTERNATIVE_PASSWORD</li>
     * Standard is the value -1, which defines CoaUser.COOKIE_ALL.
     * You might not get the status of an active session, if you are not in an active session.
     * </p>
     * <p>
     * @return status of user
     *         </p>
     */
    public int getCookieStatusFlags() {
        // Read through BAO and not from the user object, so the result can differ from a stored
        // field during an active session.
        return BAO.User().getCookieStatusFlags(wrappedUser);
    }

    /**
     * Sets the cisFallbackAuthentication flag.
     * <p>
     * @param CPSAuthAsFallback setting the flag
     *                          </p>
     */
    public void setForceCPSAuthenticationAsFallback(boolean CPSAuthAsFallback) {
        // The CPS fallback flag is stored as the cis fallback authentication field on the user.
        BAO.User().setCisFallbackAuthentication(wrappedUser, CPSAuthAsFallback);
    }

    /**
     * Returns the cisFallbackAuthentication flag.
     * <p>
     * @return cisFallbackAuthentication flag
     *         </p>
     */
    public boolean getForceCPSAuthenticationAsFallback() {
        return wrappedUser.getCisFallbackAuthentication();
    }

    /**
     * Returns the NewPasswordOnLogin flag.
     * <p>
     * @return NewPasswordOnLogin flag
     *         </p>
     */
    public boolean getForceNewPasswordOnLogin() {
        return wrappedUser.getForceNewPasswordOnLogin();
    }

    /**
     * Sets the NewPasswordOnLogin flag.
     * <p>
     * @param forceNewPasswordOnLogin setting the flag
     *                                </p>
     */
    public void setForceNewPasswordOnLogin(boolean forceNewPasswordOnLogin) {
        wrappedUser.setForceNewPasswordOnLogin(forceNewPasswordOnLogin);
    }

    /**
     * Sets the role of the given name to this user
     * <p>
     * @param <b>nameOfRole</b> name of the role
     *                          </p>
     */
    public void setRole(String nameOfRole) {
        wrappedUser.setRole(nameOfRole);
    }

    /**
     * Set roles of the given names to this user
     * <p>
     * @param <b>namesOfRoles</b> names of the roles
     *                            </p>
     */
    public void setRoles(String[] namesOfRoles) {
        wrappedUser.setRoles(namesOfRoles);
    }

    /**
     * Adds the role of the given name to this user
     * <p>
     * @param <b>nameOfRole</b> name of the role
     *                          </p>
     */
    public void addRole(String nameOfRole) {
        wrappedUser.addRole(nameOfRole);
    }

    /**
     * Removes the role of the given name from this user
     * <p>
     * @param <b>nameOfRole</b> name of the role
     *                          </p>
     */
    public boolean removeRole(String nameOfRole) {
        return wrappedUser.removeRole(nameOfRole);
    }

    /**
     * Removes all roles from this user
     * <p>
     * </p>
     */
    public void removeAllRoles() {
        wrappedUser.removeAllRoles();
    }

    /**
     * This method returns true if the user has assigned the role of the given
     * name.
     * <p>
     * @param <b>role</b> the string for the requested role.
     *                    </p>
     */
    public boolean hasRole(String requestedRole) {
        return wrappedUser.hasRole(requestedRole);
    }

    /**
     * Returns an enumeration of role names (as Strings) assigned to this user.
     * <p>
     * @return an <tt>Enumeration</tt> of <tt>String<tt>s.
     *         </p>
     */
    public Enumeration getRolesEnumeration() {
        return wrappedUser.getRolesEnumeration();
    }

    /**
     * Returns if the user is member of a given user group or not
     * <p>
     * @param group the user group
     * @return is member or not
     *         </p>
     */
    public boolean isInGroup(CoaUserGroup group) {
        return wrappedUser.isInGroup(group);
    }

    /**
     * Returns an Enumeration of CoaUserGroups this user is a member of
     * <p>
     * @return Enumeration
     *         </p>
     */
    public Enumeration getGroupsEnumeration() {
        return wrappedUser.getGroupsEnumeration();
    }

    /**
     * Add this user to the given group
     * <p>
     * @param <b>group</b> the group to add the use to
     *                     </p>
     */
    public void addToGroup(CoaUserGroup group) throws CoaException {
        wrappedUser.addToGroup(group);
    }

    /**
     * Remove this user from the given group.
     * <p>
     * @param <b>group</b> the group to remove the user from
     *                     </p>
     */
    public void removeFromGroup(CoaUserGroup group) {
        wrappedUser.removeFromGroup(group);
    }

    /**
     * Removes this user from all groups this user has been a member of before.
     * <p>
     *          </p>
     */
    public void removeFromAllGroups() {
        wrappedUser.removeFromAllGroups();
    }

    /**
     * Returns the attribute of the given path as a CoaAttribute object.
     * <p>
     * @param <b>path</b> the attribute's absolute path.
     * @return a CoaAttribute matching the given path. null if no such
     *         attribute exists.
     *         </p>
     */
    public CoaAttribute getCoaAttribute(String path) {
        return wrappedUser.getCoaAttribute(path);
    }

    /**
     * Returns an enumeration of all attributes.
     * <p>
     * @return an Enumeration containing all CoaAttribtues of this CoaObject
     *         </p>
     */
    public Enumeration getCoaAttributeEnumeration() {
        return wrappedUser.getCoaAttributeEnumeration();
    }

    /**
     * Returns an enumeration of all attributes
     * <p>
     * @param recursive flag
     * @return an Enumeration containing all CoaAttributes of this CoaObject
     *         </p>
     */
    public Enumeration getCoaAttributeEnumeration(boolean recursive) {
        return wrappedUser.getCoaAttributeEnumeration(recursive);
    }

    /**
     * Sets the given CoaAttribute for this user.
     * <p>
     * @param <b>attribute</b> the attribute to be set for this user.
     *                         </p>
     */
    public void setCoaAttribute(CoaAttribute attribute) {
        wrappedUser.setCoaAttribute(attribute);
    }

    /**
     * Sets the given CoaAttribute at the given path for this user.
     * <p>
     * @param <b>destPath</b> destination path for the CoaAttribute
     * @param <b>attribute</b> the attribute to be set for this user.
     *                         </p>
     */
    public void setCoaAttribute(String destPath, CoaAttribute attribute) {
        wrappedUser.setCoaAttribute(destPath, attribute);
    }

    /**
     * Sets the given CoaAttribute at the given path for this user.
     * <p>
     * @param <b>path</b> the absolute path of the attribute to be set.
     * @param <b>value</b> the value to be set for the attribute
     *                     </p>
     */
    public void setCoaAttribute(String path, String value) {
        wrappedUser.setCoaAttribute(path, value);
    }

    /**
     * Sets the given CoaAttribute at the given path for this user.
     * <p>
     * @param <b>path</b> the absolute path of the attribute to be set.
     * @param <b>values</b> the values to be set for a MV attribute
     *                      </p>
     */
    public void setCoaAttribute(String path, String[] values) {
        wrappedUser.setCoaAttribute(path, values);
    }

    /**
     * Removes the attribute at the argument specified path.
     * <p>
     * @param <b>path</b> the absolute path of the attribute to be removed.
     * @return true if operation was successfull
     *         </p>
     */
    public boolean removeCoaAttribute(String path) {
        return wrappedUser.removeCoaAttribute(path);
    }

    /**
     * Moves the attribute from srcPath to destPath. Only the user's own
     * attributes can be moved using this method.
     * <p>
     * @param <b>srcPath</b> the attribute's absolute path
     * @param <b>destPath</b> the attribute's new absolute path
     * @return true if operation was successfull
     *         </p>
     */
    public boolean moveCoaAttribute(String srcPath, String destPath) {
        return wrappedUser.moveCoaAttribute(srcPath, destPath);
    }

    /**
     * Copies the attribute from srcPath to destPath. Only the user's own
     * attributes can be copied using this method.
     * <p>
     * @param <b>srcPath</b> the user's attribute's absolute path
     * @param <b>destPath</b> the user's attribute's new absolute path
     * @return true if operation was successfull
     *         </p>
     */
    public boolean copyCoaAttribute(String srcPath, String destPath) {
        return wrappedUser.copyCoaAttribute(srcPath, destPath);
    }

    /**
     * Returns the session multiplicity flag of the user object.
     * <p>
     * @return 0 for single session, 1 for multiple sessions
     *         </p>
     */
    public int getSessionMultiplicity() {
        return wrappedUser.getSessionMultiplicity();
    }

    /**
     * Sets the session multiplicity flag of the user object. If set to 1 multiple sessions
     * with the same login are allowed, if set to 0 only one is allowed.
     * @param sessionMultiplicity value
     *                            </p>>
     */
    public void setSessionMultiplicity(int sessionMultiplicity) {
        // Passed through unchecked; only 0 and 1 carry the meaning given above.
        wrappedUser.setSessionMultiplicity(sessionMultiplicity);
    }

    /**
     * Returns the authentication status of the user object.
     * <p>
     * @return an int
     *         </p>
     */
    public int getAuthenticationStatus() {
        return wrappedUser.getAuthenticationStatus();
    }
}
