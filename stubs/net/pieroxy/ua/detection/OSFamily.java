// Stand-in for the operating system family of the user agent detection library; detection is
// handed on to UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** The family of an operating system. */
public enum OSFamily {
    WINDOWS("Windows"),
    MACOSX("Mac OS"),
    IOS("iOS"),
    ANDROID("Android"),
    LINUX("Linux"),
    OTHER("Other"),
    UNKNOWN("Unknown");

    private final String label;

    OSFamily(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
