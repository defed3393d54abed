// Stand-in for the device type of the user agent detection library; detection is handed on to
// UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** The kind of device a user agent runs on. */
public enum DeviceType {
    COMPUTER("Computer"),
    PHONE("Phone"),
    TABLET("Tablet"),
    CONSOLE("Game console"),
    MEDIA_PLAYER("Media player"),
    WEARABLE("Wearable"),
    UNKNOWN("Unknown");

    private final String label;

    DeviceType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
