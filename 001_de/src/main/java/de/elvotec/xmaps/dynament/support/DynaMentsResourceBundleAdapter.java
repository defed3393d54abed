package de.elvotec.xmaps.dynament.support;

import de.elvotec.idea.util.i18n.CisResourceBundle;

/**
 * The result codes of the dynaments and their texts. A general code (see DynaMentConstants:
 * negative for errors, 0 for success, positive for infos and warnings) lies below 1000 in amount;
 * the private code of a dynament adds the error offset of its type (e.g. the attribute dynament,
 * offset 3000, reports the general error -504 as -3504). The texts are the entries "dm_error_"
 * + code of the resource bundle, looked up for the private code first, then for the general code.
 */
public final class DynaMentsResourceBundleAdapter {

    private static final int BAND = 1000;

    private static final String KEY_PREFIX = "dm_error_";

    private DynaMentsResourceBundleAdapter() {
    }

    /**
     * @return the general code of a (private or general) code: its amount modulo 1000, with its
     *         sign
     */
    public static int getGeneralCode(int code) {
        // E.g. -3504 gives -504 and 3012 gives 12. A general code keeps its value.
        return code < 0 ? -(-code % BAND) : code % BAND;
    }

    /**
     * @param errorOffset the error offset of the dynament type
     * @param code a general or private code
     * @return the private code: a general code moved into the band of the dynament type; a code
     *         already outside the general band and 0 stay as they are
     */
    public static int getPrivateCode(int errorOffset, int code) {
        int result = code;
        // 0 (success) gets no band. A code of 1000 or more in amount is taken as private already.
        // E.g. with offset 3000, -504 gives -3504, 12 gives 3012, and -3504 stays.
        if (code != 0 && Math.abs(code) < BAND) {
            result = code < 0 ? code - errorOffset : code + errorOffset;
        }
        return result;
    }

    /**
     * @return true for an error code (negative)
     */
    public static boolean isError(int code) {
        return code < 0;
    }

    /**
     * @return true for a severe error: a general error (-1 to -99, e.g. ERROR_GENERAL), as opposed
     *         to errors of missing results or wrong parameters
     */
    public static boolean isSevere(int code) {
        int general = getGeneralCode(code);
        // E.g. -3012 is severe (general -12), while -3504 is not (general -504).
        return general < 0 && general > -100;
    }

    /**
     * @return the text of the code from the resource bundle, or "code N" if it has none
     */
    public static String get(int code, CisResourceBundle rsrc) {
        String result = null;
        if (rsrc != null) {
            // The dynament's own text comes first, e.g. dm_error_-3504, then the general
            // dm_error_-504.
            result = lookup(rsrc, KEY_PREFIX + code);
            if (result == null) {
                result = lookup(rsrc, KEY_PREFIX + getGeneralCode(code));
            }
        }
        return result != null ? result : "code " + code;
    }

    private static String lookup(CisResourceBundle rsrc, String key) {
        String text = rsrc.get(key, false);
        // A bundle that answers the key itself for a missing entry counts as having no text.
        return text == null || text.equals(key) ? null : text;
    }
}
