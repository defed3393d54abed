/*
 * Holds a fixed lookup of reserved session attribute keys and their values, filled once when the
 * class loads. Callers can only test whether a key is reserved or read its value.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReservedSessionAttributes {

    /**
     * Private and exposed only through get and isKeyReserved, so it never changes after static
     * initialisation.
     */
    private static final Map<String, Serializable> reservedMap = new HashMap<>();

    public static final String SERVER_ALIAS_SESSION_KEY = "rdeServerAlias";

    static {

        // ServerInfo aus dem Discover singleton mit dem SessionKey "rdeServerAlias" der reservedMap hinzufügen
        ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
        // Without a ServerInfo from the Discover singleton the map stays empty, and isKeyReserved
        // is false even for SERVER_ALIAS_SESSION_KEY.
        if (serverInfo != null) {
            reservedMap.put(SERVER_ALIAS_SESSION_KEY, serverInfo.getServerAlias());
        }
    }

    private ReservedSessionAttributes() {}

    public static Serializable get(String key) {
        return reservedMap.get(key);
    }

    public static boolean isKeyReserved(String key) {
        return reservedMap.containsKey(key);
    }

}
