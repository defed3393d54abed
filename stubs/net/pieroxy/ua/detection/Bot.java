// Stand-in for the Bot description of the user agent detection library; detection is handed on
// to UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** The Bot of a user agent: its family and version. */
public class Bot {

    public final BotFamily family;
    public final String version;

    public Bot(BotFamily family, String version) {
        this.family = family;
        this.version = version;
    }

    public BotFamily getFamily() {
        return family;
    }

    public String getVersion() {
        return version;
    }
}
