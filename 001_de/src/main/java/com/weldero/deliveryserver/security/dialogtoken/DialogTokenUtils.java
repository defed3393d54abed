package com.weldero.deliveryserver.security.dialogtoken;

import de.elvotec.common.util.StringUtils;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.security.SecureRandom;

/**
 * Creates the dialog tokens of the sessions and appends them to URLs.
 */
public final class DialogTokenUtils {

    /** Bytes of randomness of a token. */
    private static final int TOKENBYTES = 20;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Lifetime of a token in ms; 0 keeps a token as long as the session. */
    private static volatile long maxAge;

    private DialogTokenUtils() {
    }

    /**
     * Reads the lifetime of the tokens (seconds) from "reddot.security.dialogtoken.maxage".
     *
     * @param context the service config context
     */
    public static void config(ServiceConfigContext context) {
        internConfig(context);
    }

    public static void reconfig(ServiceConfiguration context) {
        internConfig(context);
    }

    private static void internConfig(ServiceConfiguration context) {
        // The property is in seconds and is stored in ms, e.g. "1800" gives 1800000.
        maxAge = StringUtils.toLong(context.getProperty("reddot.security.dialogtoken.maxage", "0"), 0L) * 1000L;
    }

    /**
     * Returns the token of the frame, replacing it by a new one when there is none or it is
     * expired.
     *
     * @param dialogTokenData the tokens of the session
     * @param frame the frame
     * @return the token
     */
    public static DialogToken getValidDialogToken(DialogTokenData dialogTokenData, Object frame) {
        // Locks the same monitor as the synchronized methods of DialogTokenData, so get, the
        // expiry check and put run as one step. Two requests for one frame therefore never create
        // two tokens.
        synchronized (dialogTokenData) {
            DialogToken result = dialogTokenData.get(frame);
            // An expired token is replaced in the map, so pages that still carry its value fail
            // isValid unless another frame has the same value.
            if (result == null || result.isExpired(maxAge)) {
                result = newDialogToken();
                dialogTokenData.put(frame, result);
            }
            return result;
        }
    }

    /**
     * @param dialogTokenData the tokens of the session
     * @param value the token a request sent
     * @return true if the value is a valid token of the session
     */
    public static boolean isValid(DialogTokenData dialogTokenData, String value) {
        // Expiry is not checked here: an expired token that was not yet replaced still validates.
        return dialogTokenData != null && !StringUtils.isEmptyString(value) && dialogTokenData.contains(value);
    }

    /**
     * @return a new random token
     */
    public static DialogToken newDialogToken() {
        // 20 random bytes at two hex digits each give a 40-character value.
        byte[] bytes = new byte[TOKENBYTES];
        RANDOM.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff maps the signed byte into 0..255, e.g. -1 to 255, which prints as "ff".
            value.append(String.format("%02x", b & 0xff));
        }
        return new DialogToken(value.toString(), System.currentTimeMillis());
    }

    /**
     * Appends the token parameter to the URL, before its fragment. A null token appends the
     * placeholder, which is replaced when the page is printed. A URL that has the parameter
     * already is returned as it is.
     *
     * @param token the token value, or null
     * @param url the URL
     * @return the URL with the parameter
     */
    public static String appendDialogToken(String token, String url) {
        String result = url;
        // Matches "txDialogToken=" anywhere in the URL, so a second token is never appended.
        if (url != null && url.indexOf(DialogToken.REQUESTPARAMETER + '=') < 0) {
            String value = token == null ? DialogToken.PLACEHOLDER : token;
            String anchor = "";
            // The fragment must stay last, e.g. "a.htm#top" becomes "a.htm?txDialogToken=x#top".
            int anchorIndex = result.indexOf('#');
            if (anchorIndex > -1) {
                anchor = result.substring(anchorIndex);
                result = result.substring(0, anchorIndex);
            }
            String parameter = DialogToken.REQUESTPARAMETER + '=' + value;
            if (result.indexOf('?') < 0) {
                result = result + '?' + parameter;
            } else if (result.endsWith("?") || result.endsWith("&")) {
                result = result + parameter;
            } else {
                result = result + '&' + parameter;
            }
            result = result + anchor;
        }
        return result;
    }
}
