package com.weldero.deliveryserver.socialmedia;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;

/**
 * Provides utility methods related to Social media components
 *
 */
@RevisionInfo(revision = "$Revision: 66765 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SocialMediaVersionUtils {

    public enum VIGNETTE_VERSION {
        VERSION_852("8.5.2"),
        VERSION_105("10.5");

        private final String version;

        VIGNETTE_VERSION(String version) {
            this.version = version;
        }

        public String getVersion() {
            return this.version;
        }
    }

    /**
     * Hiding constructor for util class
     */
    private SocialMediaVersionUtils() {
    }

    /**
     * Retrieves the value <code>social_media.version</code> of the registry section <code>cis.menu</code> and returns
     * the appropriate value from {@link VIGNETTE_VERSION}
     * @return the matching version, or <code>null</code> if the value is missing or unknown
     */
    public static VIGNETTE_VERSION getSocialMediaVersion() {
        // Returns null when the registry value is missing or matches neither version string.
        // Callers must handle null.
        VIGNETTE_VERSION result = null;
        ParameterHandler parameterHandler = RegistryUtils.getParameterHandler("cis.menu");
        String textString = parameterHandler.getParameter("social_media.version");
        if (textString != null) {
            // Exact string match, so "10.5.0" or " 8.5.2" are treated as unknown.
            if (SocialMediaVersionUtils.VIGNETTE_VERSION.VERSION_852.getVersion().equals(textString)) {
                result = SocialMediaVersionUtils.VIGNETTE_VERSION.VERSION_852;
            } else if (SocialMediaVersionUtils.VIGNETTE_VERSION.VERSION_105.getVersion().equals(textString)) {
                result = SocialMediaVersionUtils.VIGNETTE_VERSION.VERSION_105;
            }
        }
        return result;
    }

    /**
     * Get the name of a menu attribute
     *
     * @param sectionName String
     * @return String
     */
    public static String getMenuAttributeName(String sectionName) {
        // The suffix "81" is always appended. For example, "menu" becomes "menu81". A null section
        // gives "null81".
        sectionName = sectionName + "81";

        return sectionName;
    }

    public static String getConnectorName() {
        // Gives "rdsm919ae81". It uses the same suffix as the menu attribute and weblet names.
        String connectorName = "rdsm919ae";
        connectorName = connectorName + "81";

        return connectorName;
    }

    public static String getScMediaWebletAlias() {
        String webletAlias = "xscmedia";
        webletAlias = webletAlias + "81";

        return webletAlias;
    }

    public static String getDefaultSite() {
        // Returns whatever the registry holds for this key, with no default applied.
        String result = RegistryUtils.getValue("reddot.sc_medias.user_defaultsite");
        return result;
    }
}
