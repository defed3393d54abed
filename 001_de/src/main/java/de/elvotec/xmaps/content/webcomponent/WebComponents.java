/*
 * Builds and caches, per project, a map of web-component data keyed by component name, and shares
 * it through the object naming service at server scope. getInstanceFromONS derives a binding key
 * from the project id and looks it up. On a miss it checks again under a lock and builds a
 * controller from two configuration XML documents. It then wraps that controller with a dialog
 * builder that uses the web-module action extension, fills the map through init and binds the new
 * instance. getComponentData reads only from that filled map and stamps the stored project id on
 * each entry it returns.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponents {
    private static Logger web_componentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);
    /**
     * One static monitor for all projects, so building instances for different projects is
     * serialized as well.
     */
    private static final WebComponentsMonitor SYNC_OBJECT = new WebComponentsMonitor();
    
    /**
     * Starts empty and is replaced as a whole by init; before init every lookup returns null.
     */
    private Map<String, WebComponentData> projectComponents = new HashMap<String, WebComponentData>();
    private WebComponentController componentController;
    private DialogBuilder dialogBuilder;
    private String project;

    WebComponents(WebComponentController componentController,
            DialogBuilder dialogBuilder) {
        this.componentController = componentController;
        this.dialogBuilder = dialogBuilder;
    }
    
    /**
     * initializes a WebComponents object, reads web-components from a project 
     *
     * @param session
     */
    protected void init(Session session, String projectId) {
        // Kept so that getComponentData can pass the project id to each entry it hands out.
        project = projectId;
        projectComponents = componentController.getProjectComponents(session, projectId, dialogBuilder);       
    }
    
    /**
     * Returns null for an unknown name; otherwise the cached entry itself, the same object for
     * every caller, on which setProject is called with this instance's project id.
     */
    public WebComponentData getComponentData(final Session session, final String componentName) {
        WebComponentData result = projectComponents.get(componentName);
        if (result != null) {
            result.setProject(project);
        }
        return result;
    }

    public static WebComponents getInstanceFromONS(Session session, String projectId) {
        WebComponents result = null;
        String onsKey = WebComponentHelper.getInstance().getWebComponentDataOnsBindname(projectId);
        // Lock-free first lookup covers the usual case, where an instance is already bound.
        result = (WebComponents) ObjectNamingService.getInstance().lookup(onsKey);
        if (result == null) {
            synchronized (SYNC_OBJECT) {
                // Second lookup under the lock: two threads that both missed above would otherwise
                // each build and bind their own instance.
                result = (WebComponents) ObjectNamingService.getInstance().lookup(onsKey);
                if (result == null) {
                    WebComponentController componentController = createWebComponentController();
                    // When no controller can be built, nothing is bound and null is returned, so
                    // the next call tries again.
                    if (componentController != null) {
                        DialogBuilder dialogBuilder =  new DialogBuilder(componentController.getDialogConfigXml(), new WebModuleActionDialogBuilderExt());  
                        result = new WebComponents(componentController, dialogBuilder);    
                        result.init(session, projectId);
                        // Bound only after init has filled the map, so other callers never find an
                        // empty instance.
                        ObjectNamingService.getInstance().bind(onsKey,
                                result, CacheConstants.CacheScope.SERVER);
                    } else {
                        web_componentsLogger.warn("Cannot create a WebComponents object, "
                                + "WebComponentController=null ");
                    }
                }
            }
        }
        return result;
    }
    
    
    /**
     * Returns null, after logging a warning, when either configuration document cannot be read;
     * the templates object is created either way.
     */
    private static WebComponentController createWebComponentController() {
        WebComponentController result = null;
        WebComponentHelper componentHelper = WebComponentHelper.getInstance();
        Document dialogConfigXml = 
            componentHelper.initConfigXml(WebComponentConstants.WEB_MODULE_DIALOG_CONFIG_XML);
        
        Document pathConfigXml = 
            componentHelper.initConfigXml(WebComponentConstants.WEB_COMPONENT_PATH_CONFIG_XML);
        
        Templates templates = new Templates("webcomponent");
        
        if (dialogConfigXml != null && pathConfigXml != null) {
            result = new WebComponentController(dialogConfigXml, pathConfigXml, templates);
        }
        
        if (result == null) {
            web_componentsLogger.warn("Cannot initialize a WebComponentController ");
        }
        
        return result;
    }
    
    
    @RevisionInfo(revision = "$Revision: 61735 $",
            name = "$Name: 16.0.0.687_201612052302 $")    
    private static class WebComponentsMonitor {};
}
