package com.weldero.deliveryserver.security.dialogtoken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The dialog tokens of a session, one per frame.
 */
public class DialogTokenData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are frame objects matched by equals and hashCode. Each frame holds one token, and put
     * replaces it.
     */
    private final Map<Object, DialogToken> tokens = new HashMap<Object, DialogToken>();

    /**
     * @param frame the frame
     * @return the token of the frame, or null
     */
    public synchronized DialogToken get(Object frame) {
        return tokens.get(frame);
    }

    /**
     * @param frame the frame
     * @param dialogToken the token of the frame
     */
    public synchronized void put(Object frame, DialogToken dialogToken) {
        tokens.put(frame, dialogToken);
    }

    /**
     * @param value a token value
     * @return true if one of the frames has a token of that value
     */
    public synchronized boolean contains(String value) {
        boolean result = false;
        if (value != null) {
            // Scans every frame, so a request passes with the token of any frame of the session,
            // not only its own.
            for (DialogToken dialogToken : tokens.values()) {
                if (value.equals(dialogToken.getValue())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public synchronized String toString() {
        // Lists the frames only, never the token values.
        return "DialogTokenData{frames=" + tokens.keySet() + '}';
    }
}
