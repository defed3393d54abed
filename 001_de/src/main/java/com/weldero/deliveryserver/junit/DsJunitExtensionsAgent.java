/*
 * Level-0 service that, on init, swaps the default no-op extension for one built by reflection
 * from a fixed class name, and offers static methods that forward to whichever extension is
 * current at the time of the call. Until init succeeds, those methods reach EmptyDsJunitExtension,
 * so they do nothing or return false.
 */
package com.weldero.deliveryserver.junit;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.Level0Service;
import de.elvotec.util.discovery.ServiceMBeanServerImpl;

@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DsJunitExtensionsAgent extends Level0Service {
    private static final Logger   log       = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Static and shared by every instance and caller; only init replaces it, so calls made before
     * init, or after loading fails, get the no-op defaults.
     */
    private static DsJunitExtension extension = new EmptyDsJunitExtension();

    public DsJunitExtensionsAgent() {
    }

    @Override
    public void init() {
        super.init();
        try {
            // Loaded by name: the class lies with the test sources and is absent in a production build.
            extension = (DsJunitExtension) Class.forName("com.weldero.deliveryserver.junit.DefaultDsJunitExtension").getDeclaredConstructor().newInstance();
            // Reached only when construction and the cast succeed, so all MBeans are shown only
            // when the test extension is present.
            ServiceMBeanServerImpl.showAllMBeans = true;
            log.info("DsJunitExtensionsAgent.start: ds junit extension is loaded");
        } catch (NoClassDefFoundError | ReflectiveOperationException ex) {
            // A missing class or failed construction leaves extension unchanged and is logged at
            // trace level only, since it is the normal case outside tests.
            log.trace("can not load junit extensions");
        }
    }

    public static void handleResponse(DSWebletResponse response) {
        extension.handleResponse(response);
    }

    public static boolean isSapSSoTicketReady() {
        return extension.isSapSSoTicketReady();
    }

    public static boolean isShowAllMBeanElements() {
        return extension.isShowAllMBeanElements();
    }

    public static boolean authenticateSso(WebletSession _session, WebletRequest _webletRequest) {
        return extension.authenticateSso(_session, _webletRequest);
    }
}
