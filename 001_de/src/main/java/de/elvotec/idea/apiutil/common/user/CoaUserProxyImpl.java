package de.elvotec.idea.apiutil.common.user;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * This CoaUserProxyImpl tracks which members of the user have been set,
 * changed or removed. Reading a member that was not yet set throws a
 * PropertyNotSetException.
 */
@RevisionInfo(revision = "$Revision: 62900 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaUserProxyImpl extends AbstractCoaUser {

    private static final long serialVersionUID = -8732241941531755389L;
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    @RevisionInfo(revision = "$Revision: 62900 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class PropertyNotSetException extends RuntimeException {

        private static final long serialVersionUID = -7788904796006806529L;

        private PropertyNotSetException(String msg) {
            super(msg);
        }
    }

    /**
     * These are Integer objects rather than int, and the getters below compare them with != by
     * reference, so knownProps must store these same instances and not values made by new Integer
     * or unboxing.
     */
    private Integer FLAG_REMOVED = 0x0001;
    private Integer FLAG_SET = 0x0002;
    private Integer FLAG_CHANGED = 0x0004;
    /**
     * Maps a property name to SET or CHANGED; a missing key means the property was never written
     * through this proxy, and its getter throws.
     */
    private Map<String, Integer> knownProps = new HashMap<String, Integer>();
    /**
     * Keys are role names passed to removeRole; entries are only added here, never cleared.
     */
    private Map<String, Integer> removedRoles = new HashMap<String, Integer>();
    /**
     * Keys are attribute paths passed to removeCoaAttribute; entries are only added here, never
     * cleared.
     */
    private Map<String, Integer> removedAttributes = new HashMap<String, Integer>();

    /**
     * Constructor taking a loginname
     * <p>
     * @param login loginname
     *            </p>
     */
    public CoaUserProxyImpl(String login) {
        super(login);
        // The login passed to the constructor counts as set, so getLogin works right after
        // construction.
        knownProps.put("login", FLAG_SET);
    }

    /**
     * Sets the login of this user.
     * <p>
     * @param <b>login</b> the login to be set
     *                     </p>
     */
    @Override
    public void setLogin(String login) {
        super.setLogin(login);
        knownProps.put("login", FLAG_SET);
    }

    /**
     * Returns the login of this user.
     * <p>
     * @return the user's login.
     *         </p>
     */
    @Override
    public String getLogin() {
        if (knownProps.get("login") == null) {
            throw new PropertyNotSetException("Member login was not yet set.");
        }
        return super.getLogin();
    }

    /**
     * Sets the password of this user in plain text.
     * <p>
     * @param <b>password</b> the password as string.
     *                        </p>
     */
    @Override
    public void setPassword(String password) {
        super.setPassword(password);
        knownProps.put("password", FLAG_SET);
    }

    /**
     * Returns the password digest of this user.
     * <p>
     * @return the encrypted version of the password
     *         </p>
     */
    @Override
    public String getPasswordDigest() {
        if (knownProps.get("password") == null) {
            throw new PropertyNotSetException("Member password was not yet set.");
        }
        return super.getPasswordDigest();
    }

    /**
     * Sets the user's name
     * <p>
     * @param <b>name</b> user's name
     *                    </p>
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        knownProps.put("name", FLAG_SET);
    }

    /**
     * Returns the user's name
     * <p>
     * @return user's name
     *         </p>
     */
    @Override
    public String getName() {
        try {
            // The unset check sits inside the try, so a missing name is logged and returns null
            // instead of throwing, unlike every other getter here.
            if (knownProps.get("name") == null) {
                throw new PropertyNotSetException("Member name was not yet set.");
            }
            return super.getName();
        } catch (Exception ex) {
            logLogger.info("", ex);
        }
        return null;
    }

    /**
     * Sets the user's language string
     * <p>
     * @param<b>language</b> user's language string
     *                    </p>
     */
    @Override
    public void setLanguage(String iso_lang) {
        super.setLanguage(iso_lang);
        knownProps.put("language", FLAG_SET);
    }

    /**
     * Returns the user's language string
     * <p>
     * @return user's language string
     *         </p>
     */
    @Override
    public String getLanguage() {
        if (knownProps.get("language") == null) {
            throw new PropertyNotSetException("Member language was not yet set.");
        }
        return super.getLanguage();
    }

    /**
     * Sets the user's directoy service link
     * <p>
     * @param<b>authentication system</b> user's directory service link
     *                    </p>
     */
    @Override
    public void setDirectoryServiceAlias(String directoryServiceAlias) {
        super.setDirectoryServiceAlias(directoryServiceAlias);
        // The directory alias is tracked under the key authenticationSystem, and getCreationTime
        // checks that same key.
        knownProps.put("authenticationSystem", FLAG_SET);
    }

    /**
     * Returns the user's directoy service link
     * <p>
     * @return user's directory service link
     *         </p>
     */
    @Override
    public String getDirectoryServiceAlias() {
        if (knownProps.get("authenticationSystem") == null) {
            throw new PropertyNotSetException("Member authenticationSystem was not yet set.");
        }
        return super.getDirectoryServiceAlias();
    }

    /**
     * Returns the time this user was created.
     * <p>
     * @return user creation time in ms since Epoch
     *         </p>
     */
    @Override
    public long getCreationTime() {
        // Creation time becomes readable only after a directory alias was set, because it checks
        // the authenticationSystem key.
        if (knownProps.get("authenticationSystem") == null) {
            throw new PropertyNotSetException("Member authenticationSystem was not yet set.");
        }
        return super.getCreationTime();
    }

    /**
     * Returns the time of the last login using this user object.
     * <p>
     * @return last login time in ms since Epoch
     *         </p>
     */
    @Override
    public long getLastLoginTime() {
        // No method of this class sets lastLogin, so this getter throws unless that key is added
        // elsewhere.
        if (knownProps.get("lastLogin") == null) {
            throw new PropertyNotSetException("Member lastLogin was not yet set.");
        }
        return super.getLastLoginTime();
    }

    /**
     * Returns the time of the last password change of this user.
     * <p>
     * @return last password change in ms since Epoch
     *         </p>
     */
    @Override
    public long getLastPasswordChangedTime() {
        // No method of this class sets lastPasswordChange, so this getter throws unless that key
        // is added elsewhere.
        if (knownProps.get("lastPasswordChange") == null) {
            throw new PropertyNotSetException("Member lastPasswordChange was not yet set.");
        }
        return super.getLastPasswordChangedTime();
    }

    /**
     * Resets the number of illegal attempts to login
     */
    @Override
    public void resetIllegalLogins() {
        super.resetIllegalLogins();
        // Resetting counts as setting, so the count is readable afterwards with value zero.
        knownProps.put("illegalLogins", FLAG_SET);
    }

    /**
     * Returns the number of illegal attempts to login
     */
    @Override
    public int getIllegalLogins() {
        if (knownProps.get("illegalLogins") == null) {
            throw new PropertyNotSetException("Member illegalLogins was not yet set.");
        }
        return super.getIllegalLogins();
    }

    /**
     * Sets sessiontimeout for this user. Time in minutes until a session is closed by the server.
     * <p>
     * @param <b>minutes</b> the time in minutes until the session is closed by the server
     *                       </p>
     */
    @Override
    public void setSessionTimeout(int minutes) {
        super.setSessionTimeout(minutes);
        knownProps.put("sessionTimeOut", FLAG_SET);
    }

    /**
     * Returns sessiontimeout for this user. Time in minutes until a session is closed by the server.
     * <p>
     * @return the time in minutes until the session is closed by the server
     *         </p>
     */
    @Override
    public int getSessionTimeout() {
        if (knownProps.get("sessionTimeOut") == null) {
            throw new PropertyNotSetException("Member sessionTimeOut was not yet set.");
        }
        return super.getSessionTimeout();
    }

    /**
     * Sets the number of days the password is valid.
     * Set -1 for infinitely days.
     * <p>
     * @param <b>days</b> days the passord is valid.
     *                           </p>
     */
    @Override
    public void setPasswordValidDays(int days) {
        super.setPasswordValidDays(days);
        // Tracked under passwordValidDay whatever the argument, including the unlimited case.
        knownProps.put("passwordValidDay", FLAG_SET);
    }

    /**
     * Returns the number of days the password is valid.
     * Return -1 for infinitely days.
     * <p>
     * @return the number of days the password is valid.
     *         </p>
     */
    @Override
    public int getPasswordValidDays() {
        if (knownProps.get("passwordValidDay") == null) {
            throw new PropertyNotSetException("Member passwordValidDay was not yet set.");
        }
        return super.getPasswordValidDays();
    }

    /**
     * Set status of user.
     * @param <b>int</b> status of user
     *                   </b>
     */
    @Override
    public void setStatus(int status) {
        // The base setter runs first, so an illegal status throws before the key is marked and the
        // property stays unset.
        super.setStatus(status);
        knownProps.put("status", FLAG_SET);
    }

    /**
     * Returns status of user.
     * <p>
     * @return status of user
     *         </p>
     */
    @Override
    public int getStatus() {
        if (knownProps.get("status") == null) {
            throw new PropertyNotSetException("Member status was not yet set.");
        }
        return super.getStatus();
    }

    /**
     * Sets the LiveServer user cookie status flags for the current login in the frontend during an active session.
     * The flags are evaluated when you login via LiveServer frontend and are recalulated again like after measures while an active session of this user is present.
     * You can choose from these flags:
     * <li><CoaUser.NO_COOKIE_ALLOWED</li>
     * <li><CoaUser.COOKIE_IGNORE_USER_AUTHENTICATION</li>
     * <li><CoaUser.COOKIE_USE_ALTERNATIVE_PASSWORD</li>
     * Standard is the value -1, which defines CoaUser.COOKIE_ALL.<br>
     * DON'T USE IT (except you know what you do)
     * <p>
     * @param <b>statusMask</b> flags defintion for this login in the frontend
     *                          </p>
     */
    @Override
    public void setCookieStatusFlags(int statusMask) {
        super.setCookieStatusFlags(statusMask);
        knownProps.put("cookieStatus", FLAG_SET);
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
     * <b>
     * INTERNAL USAGE OF THE API!
     * </b>
     * </p>
     * <p>
     * @return status of user
     *         </p>
     */
    @Override
    public int getCookieStatusFlags() {
        if (knownProps.get("cookieStatus") == null) {
            throw new PropertyNotSetException("Member cookieStatus was not yet set.");
        }
        return super.getCookieStatusFlags();
    }

    /**
     * Sets the cisFallbackAuthentication flag.
     * <p>
     * @param CPSAuthAsFallback setting the flag
     *                          </p>
     */
    @Override
    public void setForceCPSAuthenticationAsFallback(boolean CPSAuthAsFallback) {
        super.setForceCPSAuthenticationAsFallback(CPSAuthAsFallback);
        knownProps.put("cisFallbackAuthentication", FLAG_SET);
    }

    /**
     * Returns the cisFallbackAuthentication flag.
     * <p>
     * @return cisFallbackAuthentication flag
     *         </p>
     */
    @Override
    public boolean getForceCPSAuthenticationAsFallback() {
        if (knownProps.get("cisFallbackAuthentication") == null) {
            throw new PropertyNotSetException("Member cisFallbackAuthentication was not yet set.");
        }
        return super.getForceCPSAuthenticationAsFallback();
    }

    /**
     * Sets the role of the given name to this user
     * <p>
     * @param <b>nameOfRole</b> name of the role
     *                          </p>
     */
    @Override
    public void setRole(String nameOfRole) {
        super.setRole(nameOfRole);
        knownProps.put("roles", FLAG_SET);
    }

    /**
     * Set roles of the given names to this user
     * <p>
     * @param <b>namesOfRoles</b> name of the roles
     *                            </p>
     */
    @Override
    public void setRoles(String[] namesOfRoles) {
        super.setRoles(namesOfRoles);
        knownProps.put("roles", FLAG_SET);
    }

    /**
     * Adds the role of the given name to this user
     * <p>
     * @param <b>nameOfRole</b> name of the role
     *                          </p>
     */
    @Override
    public void addRole(String nameOfRole) {
        super.addRole(nameOfRole);
        /**
         * We changed roles, but have not set them once. Mark, that there has been
         * some changes since last synchronization.
         */
        if (knownProps.get("roles") == null) {
            // A role change before any full set marks roles CHANGED; hasRole then works, but
            // getRolesEnumeration still throws because it needs SET.
            knownProps.put("roles", FLAG_CHANGED);
        }
    }

    /**
     * Removes the role of the given name from this user.
     * <p>
     * @param <b>nameOfRole</b> name of the role to be removed
     *                          </p>
     */
    @Override
    public boolean removeRole(String nameOfRole) {
        boolean removedRole = super.removeRole(nameOfRole);
        /**
         * We changed roles, but have not set them once. Mark, that there has been
         * some changes since last synchronization.
         */
        if (knownProps.get("roles") == null) {
            knownProps.put("roles", FLAG_CHANGED);
        }
        // Recorded even when the base call returned false, so a role that was never present is
        // still listed as removed.
        removedRoles.put(nameOfRole, FLAG_REMOVED);
        return removedRole;
    }

    /**
     * Removes all roles from this user
     * <p>
     * </p>
     */
    @Override
    public void removeAllRoles() {
        super.removeAllRoles();
        /**
         * Because all roles are removed, we do not need to track.
         */
        knownProps.put("roles", FLAG_SET);
    }

    /**
     * This method returns true if the user has assigned the role of the given
     * name.
     * <p>
     * @param <b>role</b> the string for the requested role.
     *                    </p>
     */
    @Override
    public boolean hasRole(String requestedRole) {
        // Accepts both SET and CHANGED, while the enumeration below requires SET.
        if (knownProps.get("roles") == null) {
            throw new PropertyNotSetException("Member roles was not yet set.");
        }
        return super.hasRole(requestedRole);
    }

    /**
     * Returns an enumeration of role names (as Strings) assigned to this user.
     * <p>
     * @return an <tt>Enumeration</tt> of <tt>String<tt>s.
     *         </p>
     */
    @Override
    public Enumeration getRolesEnumeration() {
        // Reference comparison with FLAG_SET; CHANGED fails it, because a partial list cannot be
        // enumerated.
        if (knownProps.get("roles") != FLAG_SET) {
            throw new PropertyNotSetException("Member roles was not yet set.");
        }
        return super.getRolesEnumeration();
    }

    /**
     * Returns the attribute of the given path as a CoaAttribute object.
     * <p>
     * @param <b>path</b> the attribute's absolute path.
     * @return a CoaAttribute matching the given path. null if no such
     *         attribute exists.
     *         </p>
     */
    @Override
    public CoaAttribute getCoaAttribute(String path) {
        if (knownProps.get("attributes") == null) {
            throw new PropertyNotSetException("Member attributes was not yet set.");
        }
        return super.getCoaAttribute(path);
    }

    /**
     * Returns an enumeration of all attributes.
     * <p>
     * @return an Enumeration containing all CoaAttribtues of this CoaObject
     *         </p>
     */
    @Override
    public Enumeration getCoaAttributeEnumeration() {
        if (knownProps.get("attributes") == null) {
            throw new PropertyNotSetException("Member attributes was not yet set.");
        }
        // Delegates to the overloaded method, so the unset check runs twice with the same outcome.
        return getCoaAttributeEnumeration(false);
    }

    /**
     * Returns an enumeration of all attributes
     * <p>
     * @param recursive flag
     * @return an Enumeration containing all CoaAttributes of this CoaObject
     *         </p>
     */
    @Override
    public Enumeration getCoaAttributeEnumeration(boolean recursive) {
        if (knownProps.get("attributes") == null) {
            throw new PropertyNotSetException("Member attributes was not yet set.");
        }
        // Calls the wrapped user directly and not the base method, which delegates to the same
        // call.
        return wrappedUser.getCoaAttributeEnumeration(recursive);
    }

    /**
     * Sets the given CoaAttribute for this user.
     * <p>
     * @param <b>attribute</b> the attribute to be set for this user.
     *                         </p>
     */
    @Override
    public void setCoaAttribute(CoaAttribute attribute) {
        super.setCoaAttribute(attribute);
        knownProps.put("attributes", FLAG_SET);
    }

    /**
     * Sets the given CoaAttribute at the given path for this user.
     * <p>
     * @param <b>destPath</b> destination path for the CoaAttribute
     * @param <b>attribute</b> the attribute to be set for this user.
     *                         </p>
     */
    @Override
    public void setCoaAttribute(String destPath, CoaAttribute attribute) {
        super.setCoaAttribute(destPath, attribute);
        knownProps.put("attributes", FLAG_SET);
    }

    /**
     * Sets the given CoaAttribute at the given path for this user.
     * <p>
     * @param <b>path</b> the absolute path of the attribute to be set.
     * @param <b>value</b> the value to be set for the attribute
     *                     </p>
     */
    @Override
    public void setCoaAttribute(String path, String value) {
        super.setCoaAttribute(path, value);
        knownProps.put("attributes", FLAG_SET);
    }

    /**
     * Sets the given CoaAttribute for this user.
     * <p>
     * @param <b>path</b> the absolute attribute path
     * @param <b>values</b> string array containing attribute values
     *                      </p>
     */
    @Override
    public void setCoaAttribute(String path, String[] values) {
        super.setCoaAttribute(path, values);
        knownProps.put("attributes", FLAG_SET);
    }

    /**
     * Removes the attribute at the argument specified path.
     * <p>
     * @param <b>path</b> the absolute path of the attribute to be removed.
     * @return true if operation was successfull
     *         </p>
     */
    @Override
    public boolean removeCoaAttribute(String path) {
        boolean removedAttribute = super.removeCoaAttribute(path);

        /**
         * We changed attributes, but have not set them once. Mark, that there has been
         * some changes since last synchronization.
         */
        if (knownProps.get("attributes") == null) {
            // A removal before any full set marks attributes CHANGED; single reads then work, but
            // move and copy still throw.
            knownProps.put("attributes", FLAG_CHANGED);
        }
        // Recorded whether or not the base call found the path.
        removedAttributes.put(path, FLAG_REMOVED);
        return removedAttribute;
    }

    /**
     * Moves the attribute from srcPath to destPath.
     * <p>
     * @param <b>srcPath</b> the attribute's absolute path
     * @param <b>destPath</b> the attribute's new absolute path
     * @return true if operation was successfull
     *         </p>
     */
    @Override
    public boolean moveCoaAttribute(String srcPath, String destPath) {
        // Needs the full SET state, as a move or copy on a partly known attribute tree is
        // rejected.
        if (knownProps.get("attributes") != FLAG_SET) {
            throw new PropertyNotSetException("Member attributes was not yet set.");
        }
        return super.moveCoaAttribute(srcPath, destPath);
    }

    /**
     * Copies the attribute from srcPath to destPath.
     * <p>
     * @param <b>srcPath</b> the user's attribute's absolute path
     * @param <b>destPath</b> the user's attribute's new absolute path
     * @return true if operation was successfull
     *         </p>
     */
    @Override
    public boolean copyCoaAttribute(String srcPath, String destPath) {
        if (knownProps.get("attributes") != FLAG_SET) {
            throw new PropertyNotSetException("Member attributes was not yet set.");
        }
        return super.copyCoaAttribute(srcPath, destPath);
    }
}
