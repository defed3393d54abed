// Stand-in for the detection result of the user agent detection library; detection is handed on
// to UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** What was detected from a user agent string. */
public class UserAgentDetectionResult {

    private final Device device;
    private final Browser browser;
    private final OS operatingSystem;
    private final Bot bot;

    public UserAgentDetectionResult(Device device, Browser browser, OS operatingSystem, Bot bot) {
        this.device = device;
        this.browser = browser;
        this.operatingSystem = operatingSystem;
        this.bot = bot;
    }

    public Device getDevice() {
        return device;
    }

    public Browser getBrowser() {
        return browser;
    }

    public OS getOperatingSystem() {
        return operatingSystem;
    }

    public Bot getBot() {
        return bot;
    }
}
