/*
 * Collects a pending edit to one stored user: each scalar value has a matching boolean "SWT"
 * switch, and the value is applied only when its switch is on. Six lists hold group, role and
 * attribute entries, split into add and delete, and getRGAList picks one of them by RGAType.
 * Values arrive through the setters or through fromNdsUser, which reads named fields from an NDS
 * user and switches each one on. updateUserMetaData then copies the switched-on values onto a
 * User, and isUpdateActive reports whether any switch or list holds work. resetAttributesSWT turns
 * every switch off but leaves the stored values and the six lists as they are.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.nds.NdsProcessingContextImpl;
import de.elvotec.idea.nds.NdsUserImpl;
import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UsersUpdateAttributes implements Serializable {

    /**
     * Fixed stream identifier, so serialized instances stay readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -8299832306547628126L;

    /**
     * User status
     */
    private int userStatus;
    /**
     * Value for PasswordStatus
     */
    private int passwordValidStatus;
    /**
     * Password valid day
     */
    private int passwordValidDay;
    /**
     * Session time out
     */
    private int sessionTimeOut;
    /**
     * Session lock time out
     */
    private int sessionLockTimeOut;
    /**
     * cookie status
     */
    private int cookieStatusFlag;
    /**
     * multiplicity
     */
    private int sessionMultiplicity;
    /**
     * Account valid from
     */
    private long accountValidFrom;
    /**
     * Account valid till
     */
    private long accountValidTo;
    /**
     * gui locale string
     */
    private String guiLocale;
    /**
     * Locale string
     */
    private String locale;
    /**
     * Authentication System
     */
    private String authenticationSystem;
    /**
     * firstName
     */
    private String firstName;
    /**
     * lastName
     */
    private String lastName;
    /**
     * email
     */
    private String email;
    /**
     * name
     */
    private String name;
    /**
     * CisFallbackAuthentication
     */
    private boolean cisFallbackAuthentication;
    /**
     * Force login
     */
    private boolean forceLogin;
    /**
     * User status
     */
    private boolean userStatusSWT;
    /**
     * Value for PasswordStatus
     */
    private boolean passwordValidStatusSWT;
    /**
     * Session time out
     */
    private boolean sessionTimeOutSWT;
    /**
     * Session lock time out
     */
    private boolean sessionLockTimeOutSWT;
    /**
     * cookie status
     */
    private boolean cookieStatusFlagSWT;
    /**
     * multiplicity
     */
    private boolean sessionMultiplicitySWT;
    /**
     * gui locale string
     */
    private boolean guiLocaleSWT;
    /**
     * Locale string
     */
    private boolean localeSWT;
    /**
     * Authentication System
     */
    private boolean authenticationSystemSWT;
    /**
     * firstName
     */
    private boolean firstNameSWT;
    /**
     * lastName
     */
    private boolean lastNameSWT;
    /**
     * email
     */
    private boolean emailSWT;
    /**
     * name
     */
    private boolean nameSWT;
    /**
     * CisFallbackAuthentication
     */
    private boolean cisFallbackAuthenticationSWT;
    /**
     * Force login
     */
    private boolean forceLoginSWT;
    /**
     * account validity
     */
    private boolean accountValidSWT;

    /**
     * Request parameter map
     */
    private Map<String, String[]> requestMap;

    /**
     * Pending group, role and attribute changes, one list per RGAType. Each list starts empty, is
     * never null and is only appended to or shrunk by index, so the getters below always return a
     * usable list.
     */
    private List<RGAObject> addGroup = new ArrayList<RGAObject>();
    private List<RGAObject> deleteGroup = new ArrayList<RGAObject>();
    private List<RGAObject> addRole = new ArrayList<RGAObject>();
    private List<RGAObject> deleteRole = new ArrayList<RGAObject>();
    private List<RGAObject> addAttr = new ArrayList<RGAObject>();
    private List<RGAObject> deleteAttr = new ArrayList<RGAObject>();
    /**
     * Which group/role/attribute is selected
     */
    private UsersUpdateConstants.RGAType selectedRGA;

    /**
     * Plain setters and getters store values only; none of them touches a switch, so a value set
     * here is not applied until the matching SWT setter is also called.
     */
    public void setUserStatus(int i) {
        this.userStatus = i;
    }

    public int getUserStatus() {
        return this.userStatus;
    }

    /**
     * passwordValidStatus and passwordValidDay share one switch, passwordValidStatusSWT, so
     * updateUserMetaData writes both or neither.
     */
    public void setPasswordValidStatus(int i) {
        this.passwordValidStatus = i;
    }

    public int getPasswordValidStatus() {
        return this.passwordValidStatus;
    }
    
    public void setPasswordValidDay(int i) {
        this.passwordValidDay = i;
    }

    public int getPasswordValidDay() {
        return this.passwordValidDay;
    }

    public void setSessionTimeOut(int i) {
        this.sessionTimeOut = i;
    }

    public int getSessionTimeOut() {
        return this.sessionTimeOut;
    }

    public void setSessionLockTimeOut(int i) {
        this.sessionLockTimeOut = i;
    }

    public int getSessionLockTimeOut() {
        return this.sessionLockTimeOut;
    }

    public void setCookieStatusFlag(int i) {
        this.cookieStatusFlag = i;
    }

    public int getCookieStatusFlag() {
        return this.cookieStatusFlag;
    }

    public void setSessionMultiplicity(int i) {
        this.sessionMultiplicity = i;
    }

    public int getSessionMultiplicity() {
        return this.sessionMultiplicity;
    }

    /**
     * accountValidFrom and accountValidTo share accountValidSWT, so both bounds are always written
     * together.
     */
    public void setAccountValidFrom(long l) {
        this.accountValidFrom = l;
    }

    public long getAccountValidFrom() {
        return this.accountValidFrom;
    }

    public void setAccountValidTo(long l) {
        this.accountValidTo = l;
    }

    public long getAccountValidTo() {
        return this.accountValidTo;
    }

    public void setGuiLocale(String string) {
        this.guiLocale = string;
    }

    public String getGuiLocale() {
        return this.guiLocale;
    }

    public void setLocale(String string) {
        this.locale = string;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setAuthenticationSystem(String string) {
        this.authenticationSystem = string;
    }

    public String getAuthenticationSystem() {
        return this.authenticationSystem;
    }
    
    public void setCisFallbackAuthentication(boolean string) {
        this.cisFallbackAuthentication = string;
    }

    public boolean isCisFallbackAuthentication() {
        return this.cisFallbackAuthentication;
    }
    
    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    /**
     * Only stored and returned here; nothing in this class reads the map.
     */
    public void setRequestMap(Map<String, String[]> map) {
        this.requestMap = map;
    }

    public Map<String, String[]> getRequestMap() {
        return this.requestMap;
    }

    /**
     * Stored for callers; nothing in this class reads it, and it does not affect which list
     * getRGAList returns.
     */
    public void setSelectedRGA(UsersUpdateConstants.RGAType type) {
        this.selectedRGA = type;
    }

    public UsersUpdateConstants.RGAType getSelectedRGA() {
        return this.selectedRGA;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * Each SWT setter marks whether the value of the same name takes part in updateUserMetaData
     * and counts toward isUpdateActive.
     */
    public void setUserStatusSWT(boolean b) {
        this.userStatusSWT = b;
    }

    public boolean isUserStatusSWT() {
        return this.userStatusSWT;
    }

    public void setPasswordValidStatusSWT(boolean b) {
        this.passwordValidStatusSWT = b;
    }

    public boolean isPasswordValidStatusSWT() {
        return this.passwordValidStatusSWT;
    }

    public void setSessionTimeOutSWT(boolean b) {
        this.sessionTimeOutSWT = b;
    }

    public boolean isSessionTimeOutSWT() {
        return this.sessionTimeOutSWT;
    }

    public void setSessionLockTimeOutSWT(boolean b) {
        this.sessionLockTimeOutSWT = b;
    }

    public boolean isSessionLockTimeOutSWT() {
        return this.sessionLockTimeOutSWT;
    }

    public void setCookieStatusFlagSWT(boolean b) {
        this.cookieStatusFlagSWT = b;
    }

    public boolean isCookieStatusFlagSWT() {
        return this.cookieStatusFlagSWT;
    }

    public void setSessionMultiplicitySWT(boolean b) {
        this.sessionMultiplicitySWT = b;
    }

    public boolean isSessionMultiplicitySWT() {
        return this.sessionMultiplicitySWT;
    }

    public void setGuiLocaleSWT(boolean b) {
        this.guiLocaleSWT = b;
    }

    public boolean isGuiLocaleSWT() {
        return this.guiLocaleSWT;
    }

    public void setLocaleSWT(boolean b) {
        this.localeSWT = b;
    }

    public boolean isLocaleSWT() {
        return this.localeSWT;
    }

    public void setAuthenticationSystemSWT(boolean b) {
        this.authenticationSystemSWT = b;
    }

    public boolean isAuthenticationSystemSWT() {
        return this.authenticationSystemSWT;
    }
    
    public void setCisFallbackAuthenticationSWT(boolean b) {
        this.cisFallbackAuthenticationSWT = b;
    }

    public boolean isCisFallbackAuthenticationSWT() {
        return this.cisFallbackAuthenticationSWT;
    }
    
    public void setForceLoginSWT(boolean b) {
        this.forceLoginSWT = b;
    }

    public boolean isForceLoginSWT() {
        return this.forceLoginSWT;
    }

    public void setAccountValidSWT(boolean b) {
        this.accountValidSWT = b;
    }

    public boolean isAccountValidSWT() {
        return this.accountValidSWT;
    }

    public void setFirstNameSWT(boolean b) {
        this.firstNameSWT = b;
    }

    /**
     * Returns firstNameSWT, the switch, not the first name itself; use getFirstName for the value.
     */
    public boolean isFirstName() {
        return this.firstNameSWT;
    }

    public void setLastNameSWT(boolean b) {
        this.lastNameSWT = b;
    }

    /**
     * Returns lastNameSWT, the switch, not the stored last name.
     */
    public boolean isLastName() {
        return this.lastNameSWT;
    }

    public void setEmailSWT(boolean b) {
        this.emailSWT = b;
    }

    /**
     * Returns emailSWT, the switch, not the stored address.
     */
    public boolean isEmail() {
        return this.emailSWT;
    }

    /**
     * name has no public switch setter; nameSWT is turned on only by fromNdsUser and off only by
     * resetAttributesSWT.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Turns all sixteen switches off, so isUpdateActive then depends only on the lists. Values and
     * lists are kept, so a later switch-on reuses the old value.
     */
    public void resetAttributesSWT() {
        setUserStatusSWT(false);
        setPasswordValidStatusSWT(false);
        setSessionTimeOutSWT(false);
        setSessionLockTimeOutSWT(false);
        setCookieStatusFlagSWT(false);
        setSessionMultiplicitySWT(false);
        setGuiLocaleSWT(false);
        setLocaleSWT(false);
        setAuthenticationSystemSWT(false);
        setCisFallbackAuthenticationSWT(false);
        setForceLoginSWT(false);
        setAccountValidSWT(false);
        setFirstNameSWT(false);
        setLastNameSWT(false);
        setEmailSWT(false);
        // No setter exists for this switch, so the field is cleared directly.
        nameSWT = false;
    }

    /**
     * Reports whether the list for typ already has an entry with this name, and with this value
     * too when val is not null. Example: with attribute ("dept","sales") stored, ("dept","hr")
     * gives false and ("dept", null) gives true. A null name or an empty list gives false.
     */
    public boolean checkForExist(UsersUpdateConstants.RGAType typ, String name, String val) {
        boolean result = false;
        List<RGAObject> list = getRGAList(typ);
        // The null-list test covers an RGAType that getRGAList maps to no list.
        if (name != null && list != null && !list.isEmpty()) {
            for (RGAObject rga : list) {
                if (name.equals(rga.getName())) {
                    // if attribute, need to check also value
                    if (val == null) {
                        result = true;
                        break;
                    } else if (val.equals(rga.getValue())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The target list comes from the object's own type, not from selectedRGA. Duplicates are not
     * filtered here; callers can ask checkForExist first.
     */
    public void addToRGAList(RGAObject rga) {
        UsersUpdateConstants.RGAType typ = rga.getType();
        getRGAList(typ).add(rga);
    }

    /**
     * Removes by position within the chosen list; an index outside 0 to size-1 makes List.remove
     * throw IndexOutOfBoundsException.
     */
    public void removeFromRGAList(UsersUpdateConstants.RGAType typ, int index) {
        getRGAList(typ).remove(index);
    }

    /**
     * Maps each of the six add/delete types to its backing list and returns the live list, so
     * changes made through it change this object.
     */
    public List<RGAObject> getRGAList(UsersUpdateConstants.RGAType typ) {
        switch (typ) {
            case ADD_GROUP:
                return addGroup;
            case DELETE_GROUP:
                return deleteGroup;
            case ADD_ROLE:
                return addRole;
            case DELETE_ROLE:
                return deleteRole;
            case ADD_ATTRIBUTE:
                return addAttr;
            case DELETE_ATTRIBUTE:
                return deleteAttr;
            // Any other RGAType falls through to the null return below.
            default:
        }
        return null;
    }

    /**
     * Collects the entry names of one list; duplicate names collapse, so names "a", "b", "a" give
     * a set of two.
     */
    public Set<String> getRGANameSet(UsersUpdateConstants.RGAType typ) {
        Set<String> set = null;
        List<RGAObject> list = getRGAList(typ);
        // An empty list yields null rather than an empty set, so callers must check for null.
        if (!list.isEmpty()) {
            set = new HashSet<String>();
            for (RGAObject object : list) {
                set.add(object.getName());
            }
        }
        return set;
    }

    /**
     * True only when all six lists are empty; used by isUpdateActive.
     */
    public boolean isRGAListEmpty() {
        return addGroup.isEmpty() && deleteGroup.isEmpty() && addRole.isEmpty() && deleteRole.isEmpty()
                && addAttr.isEmpty() && deleteAttr.isEmpty();
    }

    /**
     * Update the User metadata such as status, locale, guiLocale,
     * authentication system etc., for every switched-on field.
     *
     * @param storedUser the user to update
     */
    public void updateUserMetaData(User storedUser) {
        // Fields whose switch is off are left as they are on storedUser. If no switch is on,
        // storedUser is never touched.
        if (userStatusSWT) {
            storedUser.setStatus(userStatus);
        }
        // The day is written under the status switch, so a day set alone is never applied without
        // it.
        if (passwordValidStatusSWT) {
            storedUser.setPasswordValidStatus(passwordValidStatus);
            storedUser.setPasswordValidDay(passwordValidDay);
        }
        if (forceLoginSWT) {
            storedUser.setForceNewPasswordOnLogin(forceLogin);
        }
        if (sessionMultiplicitySWT) {
            storedUser.setSessionMultiplicity(sessionMultiplicity);
        }
        if (cookieStatusFlagSWT) {
            storedUser.setCookieStatusFlag(cookieStatusFlag);
        }
        if (sessionTimeOutSWT) {
            storedUser.setSessionTimeOut(sessionTimeOut);
        }
        if (sessionLockTimeOutSWT) {
            storedUser.setSessionLockTimeOut(sessionLockTimeOut);
        }
        if (guiLocaleSWT) {
            storedUser.setGuiLocaleString(guiLocale);
        }
        if (localeSWT) {
            storedUser.setLocaleString(locale);
        }
        if (authenticationSystemSWT) {
            storedUser.setAuthenticationSystem(authenticationSystem);
        }
        if (cisFallbackAuthenticationSWT) {
            storedUser.setCisFallbackAuthentication(cisFallbackAuthentication);
        }
        // Both bounds go out together even if only one was read in fromNdsUser; the other keeps
        // whatever this object held, 0 if never set.
        if (accountValidSWT) {
            storedUser.setAccountValidFrom(accountValidFrom);
            storedUser.setAccountValidTo(accountValidTo);
        }
        if (firstNameSWT) {
            storedUser.setFirstName(firstName);
        }
        if (lastNameSWT) {
            storedUser.setLastName(lastName);
        }
        if (emailSWT) {
            storedUser.setEmail(email);
        }
        // Applied only after fromNdsUser has turned nameSWT on.
        if (nameSWT) {
            storedUser.setName(name);
        }
    }

    /**
     * These six getters hand out the live lists, the same objects getRGAList returns.
     */
    public List<RGAObject> getAddGroupList() {
        return addGroup;
    }

    public List<RGAObject> getDeleteGroupList() {
        return deleteGroup;
    }

    public List<RGAObject> getAddRoleList() {
        return addRole;
    }

    public List<RGAObject> getDeleteRoleList() {
        return deleteRole;
    }

    public List<RGAObject> getAddAttrList() {
        return addAttr;
    }

    public List<RGAObject> getDeleteAttrList() {
        return deleteAttr;
    }

    /**
     * Reads user fields from the NDS user in the processing context and switches on each one
     * found; a field that is absent leaves its value and switch as they were. Group, role and
     * attribute entries are appended to the add lists, which are not cleared first, so a second
     * call adds the same entries again.
     */
    public void fromNdsUser(NdsProcessingContextImpl ndsContext) {
        final NdsUserImpl ndsUser = ndsContext.getNdsUser();

        // Prefix under which all scalar fields of this method are looked up; groups use
        // "CIS-GROUP:" instead.
        String scope = "CIS-FIELD:";
        String value;
        RGAObject object;

        String language = ndsUser.getValue(ndsContext, scope, "language");
        String country = ndsUser.getValue(ndsContext, scope, "country");

        // Country may be null here; only language decides whether a locale is built.
        if (language != null) {
            locale = LocaleHelper.getInstance().toString(LocaleHelper.getInstance().newLocale(language, country));
            localeSWT = true;
        }

        // Read after language/country, so when both are present localeString replaces the locale
        // built above.
        value = ndsUser.getValue(ndsContext, scope, "localeString");
        if (value != null) {
            locale = value;
            localeSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "guiLocaleString");
        if (value != null) {
            guiLocale = value;
            guiLocaleSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "status");
        if (value != null) {
            userStatus = BasicStringTool.toInt(value);
            userStatusSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "cookieStatus");
        if (value != null) {
            cookieStatusFlag = BasicStringTool.toInt(value);
            cookieStatusFlagSWT = true;
        }

        // Either of the next two fields turns on passwordValidStatusSWT. Example: only
        // passwordValidDay "30" present sets the day to 30, and updateUserMetaData then also
        // writes passwordValidStatus with its current value, 0 if never set.
        value = ndsUser.getValue(ndsContext, scope, "passwordValidStatus");
        if (value != null) {
            passwordValidStatus = BasicStringTool.toInt(value);
            passwordValidStatusSWT = true;
        }
        value = ndsUser.getValue(ndsContext, scope, "passwordValidDay");
        if (value != null) {
            passwordValidDay = BasicStringTool.toInt(value);
            passwordValidStatusSWT = true;
        }

        // Either bound alone turns on accountValidSWT, so the other bound is written with its
        // current value.
        value = ndsUser.getValue(ndsContext, scope, "accountValidTo");
        if (value != null) {
            accountValidTo = BasicStringTool.toLong(value);
            accountValidSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "accountValidFrom");
        if (value != null) {
            accountValidFrom = BasicStringTool.toLong(value);
            accountValidSWT = true;
        }
        value = ndsUser.getValue(ndsContext, scope, "sessionLockTimeOut");
        if (value != null) {
            sessionLockTimeOut = BasicStringTool.toInt(value);
            sessionLockTimeOutSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "sessionTimeOut");
        if (value != null) {
            sessionTimeOut = BasicStringTool.toInt(value);
            sessionTimeOutSWT = true;
        }

        // The NDS field is named multiplicityType but feeds sessionMultiplicity.
        value = ndsUser.getValue(ndsContext, scope, "multiplicityType");
        if (value != null) {
            sessionMultiplicity = BasicStringTool.toInt(value);
            sessionMultiplicitySWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "authenticationSystem");
        if (value != null) {
            authenticationSystem = value;
            authenticationSystemSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "cisFallbackAuthentication");
        if (value != null) {
            cisFallbackAuthentication = BasicStringTool.toBoolean(value);
            cisFallbackAuthenticationSWT = true;
        }

        // This field fills forceLogin, which updateUserMetaData writes through
        // setForceNewPasswordOnLogin.
        value = ndsUser.getValue(ndsContext, scope, "force-password-change");
        if (value != null) {
            forceLogin = BasicStringTool.toBoolean(value);
            forceLoginSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "firstName");
        if (value != null) {
            firstName = value;
            firstNameSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "lastName");
        if (value != null) {
            lastName = value;
            lastNameSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "email");
        if (value != null) {
            email = value;
            emailSWT = true;
        }

        value = ndsUser.getValue(ndsContext, scope, "name");
        if (value != null) {
            name = value;
            nameSWT = true;
        } 
        
        // Each NDS attribute becomes an ADD_ATTRIBUTE entry keeping its name and value, with
        // ValueType.SET.
        for (Map.Entry<String, String> entry : ndsUser.getAttributesNames(ndsContext)
                .entrySet()) {
            object = new RGAObject(UsersUpdateConstants.RGAType.ADD_ATTRIBUTE, (entry.getKey()), (entry.getValue()),
                    UsersUpdateConstants.ValueType.SET);
            addAttr.add(object);
        }

        // Groups and roles carry no value, so the value passed is null and checkForExist matches
        // them by name only.
        for (String group : ndsUser.getNames(ndsContext, "CIS-GROUP:")) {
            object = new RGAObject(UsersUpdateConstants.RGAType.ADD_GROUP, group, null);
            addGroup.add(object);
        }

        for (String role : ndsUser.getRoleNames(ndsContext)) {
            object = new RGAObject(UsersUpdateConstants.RGAType.ADD_ROLE, role, null);
            addRole.add(object);
        }

    }

    /**
     * True when any switch is on or any list holds an entry; resetAttributesSWT alone does not
     * make it false if a list is non-empty.
     */
    public boolean isUpdateActive() {
        boolean result = false;
        if (userStatusSWT || passwordValidStatusSWT || forceLoginSWT || sessionMultiplicitySWT || cookieStatusFlagSWT
                || sessionTimeOutSWT || sessionLockTimeOutSWT || guiLocaleSWT || localeSWT
                || authenticationSystemSWT || cisFallbackAuthenticationSWT || accountValidSWT || firstNameSWT 
                || lastNameSWT || emailSWT || nameSWT || !isRGAListEmpty()) {
            result = true;
        }
        return result;
    }

}
