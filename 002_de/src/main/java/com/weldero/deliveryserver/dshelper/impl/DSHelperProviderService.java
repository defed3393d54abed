/*
 * Registers helper classes by fully qualified name with the shared DSHelperProvider and passes the
 * service configuration context on to them. init chooses which name lists to register. config then
 * configures each helper the provider returns and stores the context in the provider for helpers
 * created later. Because of this order, config reaches only the helpers known to the provider by
 * then.
 */
package com.weldero.deliveryserver.dshelper.impl;

import com.weldero.deliveryserver.dshelper.api.DSHelper;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

/**
 * Service for DSHelperProvider
 *
 */
@RevisionInfo(revision = "$Revision: 68810 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DSHelperProviderService extends DefaultService {
    /**
     * These names are registered only on servers that are not the central server; this class holds
     * them as strings and never refers to them as types.
     */
    private static final String[] HELPEREXTCLASSSS = {
        "com.weldero.deliveryserver.util.DSIOServletMonitorHelper",
        "de.elvotec.xmaps.project.ProjectWebletHelper",
        "de.elvotec.dbaccess.utils.ContentManagerHelper",
        "com.weldero.deliveryserver.dynament.debug.model.DebugWebletHelper",
        "de.elvotec.xmaps.reddotmode.RedDotHelper",
        "de.elvotec.idea.bb.cache.VariantCacheHelper",
        "de.elvotec.idea.bb.base.SessionHelper",
        "de.elvotec.idea.bb.client.WebletSessionHelper",
        "de.elvotec.xmaps.project.ProjectPropertyHelper",
        "de.elvotec.dbaccess.xmaps.constraints.AttributeConstraintExtension",
        "de.elvotec.idea.util.ParameterHandlerFactory",
        "com.weldero.deliveryserver.monitoring.api.WeakReferenceHelper",
        "de.elvotec.liveserver.placeholder.UrlPlaceholderControllerFactory",
        "com.weldero.deliveryserver.rest.api.RemoteObjectCallCache"
    };
    /**
     * Registered on every server, including the central server.
     */
    private static final String[] HELPEREXTCLASSSS_CLUSTER = {
        "de.elvotec.util.MaintenanceSessionPoolHelper"
    };

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);

        DSHelperProvider.addHelper(HELPEREXTCLASSSS_CLUSTER);
        // The cluster list is always added first, and the general list follows unless this is the
        // central server, so a central server gets only the cluster list from this service.
        if (!initcontext.isCentralServer()) {
            DSHelperProvider.addHelper(HELPEREXTCLASSSS);
        }
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        for (DSHelper helper : DSHelperProvider.helpers()) {
            helper.config(context);
        }
        // Helpers created on first request from now on are configured with the same context.
        DSHelperProvider.setConfigContext(context);
    }


    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);

        for (DSHelper helper : DSHelperProvider.helpers()) {
        }
    }
}
