/*
 * Holds one CipherManagerImpl, created when the class loads, and hands that same instance to every
 * caller.
 */
package de.elvotec.liveserver.security.crypto.api;

import de.elvotec.liveserver.security.crypto.impl.CipherManagerImpl;

/**
 * Gives the cipher manager of the server.
 */
public final class CipherManagerFactory {
    private static final CipherManager INSTANCE = new CipherManagerImpl();

    private CipherManagerFactory() {
    }

    public static CipherManager getCipherManager() {
        return INSTANCE;
    }
}
