package de.elvotec.liveserver.uuid;

import de.elvotec.util.discovery.DefaultService;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The service (UUIDFACTORY) that creates unique ids: random UUIDs and session ids that can't be
 * guessed.
 */
public class UUIDFactory extends DefaultService {
    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int SESSION_ID_LENGTH = 32;

    /**
     * Session ids must not be guessable, so they come from SecureRandom rather than Random.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * @return a new random UUID as string
     */
    public String nextUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return a new random session id: "SID-" and 32 digits and upper case letters (the prefix by
     *         which a URL path's session id is known, see UrlPathTokens)
     */
    public String nextSessionId() {
        char[] result = new char[SESSION_ID_LENGTH];
        for (int i = 0; i < result.length; i++) {
            // 36 symbols at 32 places give 36^32 ids, about 165 bits.
            result[i] = DIGITS[random.nextInt(DIGITS.length)];
        }
        return "SID-" + new String(result);
    }
}
