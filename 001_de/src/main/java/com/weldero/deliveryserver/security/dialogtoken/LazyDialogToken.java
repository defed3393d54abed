package com.weldero.deliveryserver.security.dialogtoken;

/**
 * A dialog token that is taken from the session only when it is first asked for; kept as a
 * thread parameter while a page is rendered.
 */
public class LazyDialogToken {

    private final DialogTokenData dialogTokenData;

    private final Object frame;

    private String token;

    public LazyDialogToken(DialogTokenData dialogTokenData, Object frame) {
        this.dialogTokenData = dialogTokenData;
        this.frame = frame;
    }

    /**
     * @return the token value, or null without session tokens (the placeholder is used then)
     */
    public synchronized String getToken() {
        // Fetched once and then cached. Without session tokens it stays null on every call, and
        // appendDialogToken then writes the placeholder.
        if (token == null && dialogTokenData != null) {
            token = DialogTokenUtils.getValidDialogToken(dialogTokenData, frame).toString();
        }
        return token;
    }
}
