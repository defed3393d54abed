// Stand-in for the browser family of the user agent detection library; detection is handed on to
// UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** The family of a browser. */
public enum BrowserFamily {
    CHROME("Chrome"),
    FIREFOX("Firefox"),
    IE("Internet Explorer"),
    EDGE("Edge"),
    SAFARI("Safari"),
    OPERA("Opera"),
    OTHER("Other"),
    UNKNOWN("Unknown");

    private final String label;

    BrowserFamily(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
