/*
 * Extends the basic static initialization service by handing the service context to the static
 * configuration hooks of 23 request, cache, content, session, search, project property,
 * authentication and attribute helper classes. config first runs the inherited setup and then
 * calls each hook in the order listed. reconfig runs the inherited reconfiguration and then calls
 * the reconfig hook of 10 of these classes. Every class receives the same context object, and all
 * changes take effect through static methods, so no state is held on the service instance itself.
 */
package de.elvotec.liveserver.util;

import com.weldero.deliveryserver.authentication.AuthenticationUtils;
import com.weldero.deliveryserver.clustercommunication.api.ClusterFileTransferUtils;
import com.weldero.deliveryserver.syndication.FeedProcessor;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.utils.AttributeExtensionImpl;
import de.elvotec.dbaccess.utils.AttributeUtils;
import de.elvotec.idea.apiutil.common.connector.WebServiceConnectorHelper;
import de.elvotec.idea.bb.attrdecl.AttributeMappingRulesUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.blob.ClientSideBlobCache;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.LicenseChecker;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.iolet.support.RequestUtils;
import de.elvotec.liveserver.utils.BasicStaticInitializeService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.events.ContentActionExternalProcessing;
import de.elvotec.xmaps.db.XmapsExporter;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.TargetDynamentUtils;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.RenderingUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectorHelper;

@RevisionInfo(revision = "$Revision: 1.46 $", name = "$Name: 11.0.0.329_201201102318 $")
public class StaticInitializeService extends BasicStaticInitializeService {
    
	public void config(ServiceConfigContext context) {
        // Inherited initialization runs first, before any of the classes below are configured.
        super.config(context);

        RequestUtils.config(context);
        IoletCache.config(context);        
        ContentUtilities.config(context);
        XmapsExporter.config(context);
        AttributeUtils.config(context);
        LicenseChecker.config(context);
        ContentActionExternalProcessing.config(context);
        RenderingUtils.config(context);
        // Session is configured here and is also among the classes reconfigured later.
        Session.config(context);
        ClusterFileTransferUtils.config(context);
        TargetDynamentUtils.config(context);
        UserAttributeDbController.config(context);
        SearchEngineUtils.config(context);
        DynaMentConstants.config(context);
        ProjectPropertyUtils.config(context);        
        // Both CacheUtils and ClientSideBlobCache are configured at startup but receive no
        // reconfig call.
        CacheUtils.config(context);
        ClientSideBlobCache.config(context);
        AuthenticationUtils.config(context);
        FeedProcessor.config(context);
        WebServiceConnectorHelper.config(context);
        IndexingConnectorHelper.config(context);
        AttributeExtensionImpl.config(context);
        AttributeMappingRulesUtils.config(context);
        
	}
	
    /**
     * Reconfiguration reaches only RequestUtils, Session, ContentUtilities,
     * ClusterFileTransferUtils, DynaMentConstants, IndexingConnectorHelper,
     * AttributeExtensionImpl, ProjectPropertyUtils, AttributeMappingRulesUtils and
     * SearchEngineUtils; the other classes get no reconfig call here.
     */
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        RequestUtils.reconfig(context);
        Session.reconfig(context);
        ContentUtilities.reconfig(context);
        ClusterFileTransferUtils.reconfig(context);
        DynaMentConstants.reconfig(context);
        IndexingConnectorHelper.reconfig(context);
        AttributeExtensionImpl.reconfig(context);
        ProjectPropertyUtils.reconfig(context);
        AttributeMappingRulesUtils.reconfig(context);
        SearchEngineUtils.reconfig(context);
    }
}
