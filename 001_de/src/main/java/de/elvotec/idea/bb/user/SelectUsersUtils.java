/*
 * Converts between known role names and their localized display texts, and builds role select
 * boxes. config must run first: for each GUI locale it fills a map from display text back to role
 * name, which knowRoleFromDisplayText reads. The other methods look texts up directly in the
 * session's resource bundle under the key role_ followed by the role name.
 */
package de.elvotec.idea.bb.user;

import com.weldero.deliveryserver.roles.RolesConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.StringComparator;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.idea.util.i18n.CisResourceBundleImpl;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectUsersUtils {

    private SelectUsersUtils() {
        // Prevent instantiation
    }

    /**
     * Written only by config and read per request; a locale missing from it makes
     * knowRoleFromDisplayText return its input.
     */
    private static final Map<Locale, Map<String, String>> mapDispaly2Role = new HashMap<>();

    public static void config(ServiceConfigContext context) {
        for (Locale locale : LocaleHelper.getInstance().getGuiLocales()) {
            CisResourceBundle bundle = CisResourceBundleImpl.getBundle(locale);
            Map<String, String> map = new HashMap<>();
            mapDispaly2Role.put(locale, map);
            for (RolesConstants.KnownRole knownRole : RolesConstants.KnownRole.values()) {
                String s = bundle.get("role_" + knownRole.name());
                // A text that still starts with role_ is replaced by the bare role name.
                if (s.startsWith("role_")) {
                    s = knownRole.name();
                }
                // If two roles share a display text in one locale, only the later role stays in
                // the map.
                map.put(s, knownRole.name());
            }
        }

    }

    public static String knowRoleFromDisplayText(WebletSession session, String displayText) {
        String result = displayText;
        Map<String, String> map = mapDispaly2Role.get(session.getGuiLocale());
        if (map != null) {
            // Unknown text gives a null map entry and null is passed as the default, so the input
            // text is returned unchanged when no known role results.
            RolesConstants.KnownRole knownRole = EnumHelper.valueOf(RolesConstants.KnownRole.class, map.get(displayText), null);
            if (knownRole != null) {
                result = knownRole.name();
            }
        }
        return result;
    }

    public static String displayTextFromRole(WebletSession session, String text) {
        String result = text;
        String displayText = session.getResourceBundle().get("role_" + text);
        // The bundle is taken to echo the key when no translation exists, so a result equal to the
        // key keeps the raw role name.
        if (!("role_" + text).equals(displayText)) {
            result = displayText;
        }
        return result;
    }

    public static WebFormSelect getRoleSelectBox(WebletSession session, String name, boolean addFirstElement) {
        return getRoleSelectBox(session, name, "", addFirstElement);
    }

    public static WebFormSelect getRoleSelectBox(WebletSession session, String name, String selected, boolean addFirstElement) {
        WebFormSelect roleSelect = new WebFormSelect(session, name, selected);
        if (addFirstElement) {
            // The empty-valued first option uses the lblStaticRole label.
            roleSelect.addOption("", session.getResourceBundle().get("lblStaticRole"));
        }
        for (String roleName : getRoles()) {
            String s = displayTextFromRole(session, roleName);
            roleSelect.addOption(roleName, s);
        }
        return roleSelect;
    }

    public static boolean isPreDefRole(WebletSession session, String name) {
        boolean result = false;
        CisResourceBundle rsrc = session.getResourceBundle();
        for (RolesConstants.KnownRole knownRole : RolesConstants.KnownRole.values()) {
            String roleName = knownRole.name();
            // Matches, ignoring case, against both the role name and its translation in the
            // session's bundle.
            if (name.equalsIgnoreCase(roleName) || name.equalsIgnoreCase(rsrc.get("role_" + roleName))) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static List<String> getRoles() {
        List<String> result = new ArrayList<>();
        for (RolesConstants.KnownRole knownRole : RolesConstants.KnownRole.values()) {
            result.add(knownRole.name());
        }
        Collections.sort(result, new StringComparator(true, null));
        return result;
    }

}
