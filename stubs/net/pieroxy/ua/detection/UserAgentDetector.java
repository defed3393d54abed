// Stand-in for the detector of the user agent detection library: the detection is handed on to
// UserAgentUtils (eu.bitwalker.useragentutils), which is on the classpath.
package net.pieroxy.ua.detection;

import eu.bitwalker.useragentutils.BrowserType;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

/**
 * Detects device, browser, operating system and bot from a user agent string.
 */
public class UserAgentDetector {

    public UserAgentDetectionResult parseUserAgent(String userAgent) {
        UserAgent ua = UserAgent.parseUserAgentString(userAgent == null ? "" : userAgent);
        eu.bitwalker.useragentutils.Browser browser = ua.getBrowser();
        OperatingSystem os = ua.getOperatingSystem();

        boolean isBot = browser != null && browser.getBrowserType() == BrowserType.ROBOT;
        Version version = ua.getBrowserVersion();
        String browserVersion = version == null ? null : version.getVersion();

        Device device = new Device(deviceType(os));
        Browser resultBrowser = new Browser(isBot ? BrowserFamily.OTHER : browserFamily(browser), browserVersion);
        OS resultOs = new OS(osFamily(os), os == null ? null : os.getName());
        Bot bot = new Bot(isBot ? BotFamily.ROBOT : BotFamily.NOT_A_BOT, isBot ? browserVersion : null);
        return new UserAgentDetectionResult(device, resultBrowser, resultOs, bot);
    }

    private static DeviceType deviceType(OperatingSystem os) {
        if (os == null || os.getDeviceType() == null) {
            return DeviceType.UNKNOWN;
        }
        switch (os.getDeviceType()) {
            case COMPUTER:
                return DeviceType.COMPUTER;
            case MOBILE:
                return DeviceType.PHONE;
            case TABLET:
                return DeviceType.TABLET;
            case GAME_CONSOLE:
                return DeviceType.CONSOLE;
            case DMR:
                return DeviceType.MEDIA_PLAYER;
            case WEARABLE:
                return DeviceType.WEARABLE;
            default:
                return DeviceType.UNKNOWN;
        }
    }

    private static BrowserFamily browserFamily(eu.bitwalker.useragentutils.Browser browser) {
        if (browser == null || browser == eu.bitwalker.useragentutils.Browser.UNKNOWN) {
            return BrowserFamily.UNKNOWN;
        }
        String group = browser.getGroup().name();
        if (group.startsWith("EDGE")) {
            return BrowserFamily.EDGE;
        } else if (group.startsWith("CHROME")) {
            return BrowserFamily.CHROME;
        } else if (group.startsWith("FIREFOX")) {
            return BrowserFamily.FIREFOX;
        } else if (group.startsWith("IE")) {
            return BrowserFamily.IE;
        } else if (group.startsWith("SAFARI")) {
            return BrowserFamily.SAFARI;
        } else if (group.startsWith("OPERA")) {
            return BrowserFamily.OPERA;
        }
        return BrowserFamily.OTHER;
    }

    private static OSFamily osFamily(OperatingSystem os) {
        if (os == null || os == OperatingSystem.UNKNOWN) {
            return OSFamily.UNKNOWN;
        }
        String group = os.getGroup().name();
        if (group.startsWith("WINDOWS")) {
            return OSFamily.WINDOWS;
        } else if (group.startsWith("MAC_OS")) {
            return OSFamily.MACOSX;
        } else if (group.startsWith("IOS")) {
            return OSFamily.IOS;
        } else if (group.startsWith("ANDROID")) {
            return OSFamily.ANDROID;
        } else if (group.startsWith("LINUX")) {
            return OSFamily.LINUX;
        }
        return OSFamily.OTHER;
    }
}
