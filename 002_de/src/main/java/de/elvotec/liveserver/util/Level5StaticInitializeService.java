/*
 * Passes the service configuration context to the static config methods of ten helper and weblet
 * classes when the service is configured, and passes a later reconfiguration on to three of them.
 * Every static call gets the same context object, and the base service handles it before any of
 * them.
 */
package de.elvotec.liveserver.util;

import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaHttpController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbsupport.oajdo.helper.mysql.AsciiStreamConverter;
import de.elvotec.idea.bb.client.IdeaFrameSetAction;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.idea.bb.weblet.WebletHelper;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.liveserver.inlinefunction.UrlInlineFunctionUtils;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.searchengine.SearchEngineFilter;

/**
 * Static-data initialization service for run level 5.
 */
@RevisionInfo(revision = "$Revision: 65867 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Level5StaticInitializeService extends DefaultService {

	/**
	 * initializes the static configuration of the dependent classes
	 */
	@Override
	public void config(ServiceConfigContext context) {
		// The base service processes the context before any helper is called.
		super.config(context);
		WebletCache.config(context);
		SearchEngineFilter.config(context);
		WebletRequestUtils.config(context);
		UrlInlineFunctionUtils.config(context);
		WebletResponseUtils.config(context);
		WebletHelper.config(context);
		VignetteSocialMediaHttpController.config(context);
		AsciiStreamConverter.config(context);
		MasterWeblet.config(context);
		IdeaFrameSetAction.config(context);
	}

	@Override
	public void reconfig(ServiceConfiguration context) {
		// Only AsciiStreamConverter, MasterWeblet and IdeaFrameSetAction are called again here;
		// the other seven classes from config get no reconfig call.
		super.reconfig(context);
		AsciiStreamConverter.reconfig(context);
		MasterWeblet.reconfig(context);
		IdeaFrameSetAction.reconfig(context);
	}
}
