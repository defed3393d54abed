// Stand-in for the Browser description of the user agent detection library; detection is handed on
// to UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** The Browser of a user agent: its family and version. */
public class Browser {

    public final BrowserFamily family;
    public final String version;

    public Browser(BrowserFamily family, String version) {
        this.family = family;
        this.version = version;
    }

    public BrowserFamily getFamily() {
        return family;
    }

    public String getVersion() {
        return version;
    }
}
