/*
 * Hands the service configuration context to the static config methods of thirty-six utility,
 * cache, user, content and security classes. When the caller is the master servlet, it also
 * configures the indexing connector and initializes the menu structure. On reconfiguration,
 * fourteen of these classes receive the new configuration, and the rest are set up only by config.
 * In both methods the base service handles the context first. The helpers are then called in the
 * fixed order written here, so moving a call changes which helpers are already configured when a
 * later one runs.
 */
package de.elvotec.liveserver.util;

import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.portalmanager.PortalManagerInterface;
import com.weldero.deliveryserver.rest.impl.RequirementChecker;
import com.weldero.deliveryserver.security.dialogtoken.DialogTokenUtils;
import com.weldero.deliveryserver.syndication.FeedProcessor;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.utils.AttributeExtensionImpl;
import de.elvotec.dbaccess.utils.AttributeUtils;
import de.elvotec.idea.apiutil.common.connector.WebServiceConnectorHelper;
import de.elvotec.idea.bb.attrdecl.AttributeMappingRulesUtils;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.client.IdeaMenuStructure;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.LicenseChecker;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.iolet.support.RequestUtils;
import de.elvotec.idea.bb.user.SelectUsersUtils;
import de.elvotec.idea.bb.user.UsersUpdateUtils;
import de.elvotec.idea.bb.weblet.HttpServletUtils;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElementUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.EntityMap;
import de.elvotec.idea.util.Mime;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.portlet.RegistryImpl;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.events.ContentActionExternalProcessing;
import de.elvotec.xmaps.db.XmapsExporter;
import de.elvotec.xmaps.dynament.AttributeDynamentHelper;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.TargetDynamentUtils;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.RenderingUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectorHelper;

/**
 * Basic static-data initialization of WebServer
 */
@RevisionInfo(revision = "$Revision: 68566 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StaticInitializeService extends DefaultService {

	/**
	 * initializes the static configuration of the dependent classes;
	 * the indexing connector and the menu structure only for the master servlet
	 */
	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);	
		// HttpServletUtils, BasicStringTool, ContentUtilities and DynaMentConstants are also
		// called in reconfig, so a new static setting in them must be handled by both methods.
		HttpServletUtils.config(context);	
		Mime.config(context);	
		BasicStringTool.config(context);	
		RequestUtils.config(context);	
		IoletCache.config(context);	
		ContentUtilities.config(context);	
		XmapsExporter.config(context);	
		AttributeUtils.config(context);
		LicenseChecker.config(context);
		ContentActionExternalProcessing.config(context);
		RenderingUtils.config(context);
		TargetDynamentUtils.config(context);
		UserAttributeDbController.config(context);
		FireEventUtils.config(context);
		SearchEngineUtils.config(context);
		DynaMentConstants.config(context);	
		ProjectPropertyUtils.config(context);
		CacheUtils.config(context);
		AuthenticationUtils.config(context);
		FeedProcessor.config(context);
		WebServiceConnectorHelper.config(context);
		AttributeExtensionImpl.config(context);
		AttributeMappingRulesUtils.config(context);
		WebletRequestContext.config(context);
		SelectUsersUtils.config(context);
		UsersUpdateUtils.config(context);
		ParameterHandlerHelper.config(context);
		WebFormElementUtils.config(context);
		MultiplicityHelper.config(context);
		DialogTokenUtils.config(context);
		RegistryImpl.config(context);
		PortalManagerInterface.config(context);
		EncodingHelper.config(context);
		AttributeDynamentHelper.config(context);
		RequirementChecker.config(context);
		EntityMap.config(context);

		// The literal comes first in the equals call, so a null caller is treated like any
		// non-master caller: it skips the two steps below instead of throwing.
		if("MASTERSERVLET".equals(context.getCaller())) {
			// This step and the menu init run only for the master servlet caller, once per config
			// call.
			IndexingConnectorHelper.config(context);
			IdeaMenuStructure.init();
		}
	}

	@Override
	public void reconfig(ServiceConfiguration context) {
		// Fourteen of the classes set up in config are refreshed here, while classes such as Mime,
		// RequestUtils and LicenseChecker are not called again.
		super.reconfig(context);
		HttpServletUtils.reconfig(context);	
		BasicStringTool.reconfig(context);	
		ContentUtilities.reconfig(context);	
		DynaMentConstants.reconfig(context);		
		// Unlike in config, the indexing connector is reconfigured here without any check of the
		// caller.
		IndexingConnectorHelper.reconfig(context);
		AttributeExtensionImpl.reconfig(context);
		AttributeMappingRulesUtils.reconfig(context);
		SearchEngineUtils.reconfig(context);
		WebletRequestContext.reconfig(context);
		UsersUpdateUtils.reconfig(context);
		MultiplicityHelper.reconfig(context);
		DialogTokenUtils.reconfig(context);
		PortalManagerInterface.reconfig(context);
		EncodingHelper.reconfig(context);
	}
}
