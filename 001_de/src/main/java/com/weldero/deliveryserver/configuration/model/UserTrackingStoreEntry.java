package com.weldero.deliveryserver.configuration.model;

import de.elvotec.idea.report.ReportConnectorConstants;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

/**
 * The user tracking settings of the registry (reddot.idea.configuration.user): user agent
 * detection, fingerprint cookie, pixel ratio, anonymised addresses and geo location.
 */
public class UserTrackingStoreEntry extends DefaultStoreEntry {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

    /**
     * SecureRandom is thread-safe, so one instance serves all concurrent calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ReportConnectorConstants.UserAgentDetector agentDetector;

    private final String cookieName;

    private final boolean pixelRatioDetection;

    private final boolean anonymizeIpaddress;

    private final boolean replacePrivateWithRandomIp;

    private String geoLocationMode;

    public UserTrackingStoreEntry(ReportConnectorConstants.UserAgentDetector agentDetector, String cookieName, boolean pixelRatioDetection,
        boolean anonymizeIpaddress, boolean replacePrivateWithRandomIp) {
        this.agentDetector = agentDetector;
        this.cookieName = cookieName;
        this.pixelRatioDetection = pixelRatioDetection;
        this.anonymizeIpaddress = anonymizeIpaddress;
        this.replacePrivateWithRandomIp = replacePrivateWithRandomIp;
    }

    public ReportConnectorConstants.UserAgentDetector getAgentDetector() {
        return agentDetector;
    }

    /**
     * @return the name of the fingerprint cookie, or null when fingerprinting is off
     */
    public String getCookieName() {
        return cookieName;
    }

    public boolean isPixelRatioDetection() {
        return pixelRatioDetection;
    }

    /**
     * Switches geo location on. The geo location database is not read, so the lookup stays
     * empty and a warning is logged.
     *
     * @param selected the selected mode
     * @param dbFile the geo location database
     * @param licenceFile the licence file of the database
     */
    public void initGeoLocation(String selected, File dbFile, File licenceFile) {
        geoLocationMode = selected;
        logger.warn("UserTrackingStoreEntry.initGeoLocation: no reader for geo location database {} (mode {}), geo location stays empty", dbFile, selected);
    }

    /**
     * @param ipAddress the client address
     * @return the geo location attributes of the address; empty when geo location is off
     */
    public ParameterHandler getGeoLocation(String ipAddress) {
        return new MapParameterHandler();
    }

    /**
     * @return the mode geo location was switched on with, or null
     */
    public String getGeoLocationMode() {
        return geoLocationMode;
    }

    /**
     * Makes an address anonymous when the registry asks for it: a private address may be
     * replaced by a random one, and the last part of the address is zeroed (the last byte of an
     * IPv4 address, the last 80 bits of an IPv6 address).
     *
     * @param ipAddress the address
     * @return the address to log
     */
    public String anonymizeIpaddress(String ipAddress) {
        String result = ipAddress;
        // A null address is returned as it is. With both switches off, the input is returned
        // unchanged, including any leading "/".
        if (ipAddress != null && (anonymizeIpaddress || replacePrivateWithRandomIp)) {
            // An address taken from InetAddress.toString() starts with "/" when it has no host
            // name, and getByName does not accept that form.
            String address = ipAddress.startsWith("/") ? ipAddress.substring(1) : ipAddress;
            try {
                byte[] bytes = InetAddress.getByName(address).getAddress();
                InetAddress inetAddress = InetAddress.getByAddress(bytes);
                // These tests cover the private ranges 10/8, 172.16/12, 192.168/16 and fc00::/7
                // (site local), 127/8 and ::1 (loopback), and 169.254/16 and fe80::/10 (link
                // local).
                if (replacePrivateWithRandomIp && (inetAddress.isSiteLocalAddress() || inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress())) {
                    // Every byte is replaced. The length stays 4 or 16, so the result stays IPv4
                    // or IPv6 and the zeroing below still applies.
                    RANDOM.nextBytes(bytes);
                }
                if (anonymizeIpaddress) {
                    int keep = bytes.length == 4 ? 3 : 6;
                    for (int i = keep; i < bytes.length; i++) {
                        bytes[i] = 0;
                    }
                }
                result = InetAddress.getByAddress(bytes).getHostAddress();
            } catch (UnknownHostException ex) {
                logger.trace("UserTrackingStoreEntry.anonymizeIpaddress: {}", ex, ipAddress);
                result = anonymizeIpaddress ? "0.0.0.0" : ipAddress;
            }
        }
        return result;
    }
}
