/*
 * Passes the service configuration context to the static configuration hooks of a set of weblet,
 * authentication, report and stream helper classes. config runs the inherited setup first and then
 * calls each class's hook in sequence. reconfig forwards a ServiceConfiguration to only four of
 * these classes.
 */
package de.elvotec.liveserver.util;

import com.weldero.deliveryserver.authentication.Authenticator;
import com.weldero.deliveryserver.dynament.debug.model.DebugWebletHelper;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaHttpController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbsupport.oajdo.helper.mysql.AsciiStreamConverter;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.user.authentication.sso.SSOTicketHandler;
import de.elvotec.idea.bb.weblet.WebletHelper;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.report.ReportConnectorHelper;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.project.ProjectWebletHelper;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class Level5StaticInitializeService extends DefaultService {
    
	public void config(ServiceConfigContext context) {
        // The inherited configuration runs before any of the static helpers are configured.
        super.config(context);
        
        WebletCache.config(context);
        SSOTicketHandler.config(context);
        DebugWebletHelper.config(context);
        WebletRequestUtils.config(context);

        // WebletHelper takes three separate calls, one each for webform definitions, the master
        // weblet and XML exchange.
        WebletHelper.configWebformDefinitions(context);
        WebletHelper.configMasterWeblet(context);
        WebletHelper.configXmlExchange(context);
        VignetteSocialMediaHttpController.config(context);
        
        Authenticator.config(context);
        ProjectWebletHelper.config(context);
        
        ReportConnectorHelper.config(context);
        
        AsciiStreamConverter.config(context);
	}
	
    /**
     * Only ProjectWebletHelper, Authenticator, ReportConnectorHelper and AsciiStreamConverter
     * receive reconfig calls; the other classes configured above get none here.
     */
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        ProjectWebletHelper.reconfig(context);                
        Authenticator.reconfig(context);
        ReportConnectorHelper.reconfig(context); 
        AsciiStreamConverter.reconfig(context);
    }
}
