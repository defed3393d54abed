/*
 * Builds the user-tracking configuration entry from parameters of the
 * "reddot.idea.configuration.user" handler. fetch reads the agent detector, three boolean flags
 * and the fingerprint cookie name, and passes them to the entry's constructor. It then turns on
 * geo-location when that is selected, using file paths resolved through the inline function
 * parser. A new entry is built on every call.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.UserTrackingStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.report.ReportConnectorConstants;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import java.io.File;

/**
 * Fetcher for the user tracking store entry
 *
 */
@RevisionInfo(revision = "$Revision: 68052 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserTrackingStoreEntryFetcher implements DBStoreEntryFetcher {
    private final RegistryService registryService;

    public UserTrackingStoreEntryFetcher(RegistryService registryService) {
        this.registryService = registryService;
    }

    @Override
    public DBStoreEntry fetch() {
        ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.configuration.user");
        // NONE is given to EnumHelper as the default detector for when the
        // "useragentdetector_impl" value does not supply one.
        ReportConnectorConstants.UserAgentDetector agentDetector = EnumHelper.valueOf(ReportConnectorConstants.UserAgentDetector.class, parameterHandler.getParameter("useragentdetector_impl"), ReportConnectorConstants.UserAgentDetector.NONE);
        boolean pixelRatioDetection = StringUtils.isPositive(parameterHandler.getParameter("pixelratio_active"));
        boolean anonymize_ipaddress = StringUtils.isPositive(parameterHandler.getParameter("anonymize_ipaddress"));
        boolean replacePrivateWithRandomIp = StringUtils.isPositive(parameterHandler.getParameter("replacePrivateIp"));
        String cookieName = parameterHandler.getParameter("fingerprintcookiename");
        // The cookie name is kept only when "fingerprintdetectionactive" is positive; otherwise
        // the entry gets a null cookie name, even if "fingerprintcookiename" is set.
        if (!StringUtils.isPositive(parameterHandler.getParameter("fingerprintdetectionactive"))) {
            cookieName = null;
        }

        UserTrackingStoreEntry entry = new UserTrackingStoreEntry(
                agentDetector, cookieName, pixelRatioDetection, anonymize_ipaddress, replacePrivateWithRandomIp);

        // geo-location is only initialized when enabled and the database file exists
        String selected = parameterHandler.getParameter("GeoLocation_active");
        // Any value other than null or "disabled" counts as enabled and is passed on as the
        // selected mode.
        if (selected != null && !"disabled".equals(selected)) {
            // Path parameters may contain inline expressions, which the parser resolves with a
            // null session, so no request context is involved.
            InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas((Session) null));
            File dbFile = new File(parser.replaceInlineExpression(parameterHandler.getParameter("GeoLite2_cityfile")));
            File licenceFile = new File(parser.replaceInlineExpression(parameterHandler.getParameter("Geolocation_LicenceFile")));
            // Only the city database file is checked for existence; the licence file is passed on
            // either way.
            if (dbFile.exists()) {
                entry.initGeoLocation(selected, dbFile, licenceFile);
            }
        }

        return entry;
    }
}
