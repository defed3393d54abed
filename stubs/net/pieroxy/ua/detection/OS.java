// Stand-in for the OS description of the user agent detection library; detection is handed on
// to UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** The OS of a user agent: its family and version. */
public class OS {

    public final OSFamily family;
    public final String version;

    public OS(OSFamily family, String version) {
        this.family = family;
        this.version = version;
    }

    public OSFamily getFamily() {
        return family;
    }

    public String getVersion() {
        return version;
    }
}
