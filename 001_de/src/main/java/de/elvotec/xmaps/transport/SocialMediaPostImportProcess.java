/*
 * Runs after a transport package import to set up a social community site and its applications on
 * the social media server. For the two handled server versions it gets an HTTP controller and
 * reads the connection settings from the registry. It creates the site if it is missing, records
 * it as the default site, creates a user group and saves community roles, then creates each listed
 * application that does not already exist. The site name and the object ids of the applications
 * are gathered in a map and written back to the registry in one modification block. Progress and
 * errors go to a ProcessInfo taken from the context or newly created.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.configuration.api.RegistryCommitException;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.socialmedia.SCMediaConstants;
import com.weldero.deliveryserver.socialmedia.SCMediaContext;
import com.weldero.deliveryserver.socialmedia.SCMediaContextUtils;
import com.weldero.deliveryserver.socialmedia.SiteAttributes;
import com.weldero.deliveryserver.socialmedia.SocialMediaVersionUtils;
import com.weldero.deliveryserver.socialmedia.vignette.CollabObject;
import com.weldero.deliveryserver.socialmedia.vignette.CollabSiteObject;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaHttpController;
import com.weldero.deliveryserver.socialmedia85.VignetteSocialMediaHttpController85;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.user.UserController;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfoFactory;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SocialMediaPostImportProcess implements PostImportProcess {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);


    @Override
    public void execute(Session session, TransportItemContext context) {

        // if no process information was provided we create
        // a new default one
        ProcessInfo processInfo;
        // A supplied key ties the reports to an existing process; without one a new ProcessInfo is
        // created for this run.
        String processInfoKey = context.getProcessInfoKey();
        if (processInfoKey != null) {
            processInfo = session.forceProcessKey(processInfoKey);
        } else {
            processInfo = ProcessInfoFactory.newInstance("");
        }
        
        SocialMediaVersionUtils.VIGNETTE_VERSION socialMediaVersion = SocialMediaVersionUtils.getSocialMediaVersion();
        
        Collection<String> applications = new ArrayList<String>();
        
        // Only VERSION_852 and VERSION_105 are handled; any other version leaves the switch at
        // once and the method returns without doing or reporting anything.
        switch (socialMediaVersion) {
        case VERSION_852:
        case VERSION_105:
            String siteName = "temposocial";
            // The list holds a single entry, so the loop below runs once; each added name must be
            // one that insertApplication recognises to be created.
            applications.add("Socialgroupcollection");
                      
            VignetteSocialMediaHttpController85 controller = VignetteSocialMediaHttpController85.newInstance(session);
            // A null controller is reported as an error and ends this step before the registry is
            // touched.
            if (controller == null) {
                processInfo.addToErrorReport("An error has occurred while creating the social community applications. Check the settings and try again.");
                return;
            }
            
            try {
            
                // read the social media settings from the registry
                RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
                
                ParameterHandler handler = registryService.getParameterHandler("reddot.sc_medias");
                String login = handler.getParameter("configuration_user");
                String domainName = handler.getParameter("user_domain");
                // The realm decides the site name prefix below: realm wsm keeps temposocial, any
                // other realm uses siteprefix or, if that is empty, the realm itself, e.g. realm
                // xy without siteprefix gives xy_temposocial.
                String loginRealms = handler.getParameter("userauthrealm");
                
                // prefix the site name for realms other than 'wsm'
                if (!loginRealms.equals("wsm")) {
                    String postFix="";
                    String sitePrefix = handler.getParameter("siteprefix");
                    if (StringUtils.isEmptyString(sitePrefix)) {
                        sitePrefix = loginRealms;
                    }
                    siteName = sitePrefix + "_" + siteName + postFix;
                }
                Map<String, String> oids = new HashMap<String, String>();
                // The map starts with the site name under key site; each application's oid is
                // added under the application name and all entries are saved at the end.
                oids.put("site", siteName);
                    
                // The site is created only when reading it returns null, and is then read again so
                // siteObject carries the oid used for the site attributes.
                CollabSiteObject siteObject = controller.siteRead(domainName, siteName);
                if (siteObject == null) {
                    processInfo.addToReport("create site: "+siteName);
                    controller.siteCreate(domainName, siteName, "", loginRealms, "false", "false", "like", "follow");
                    siteObject = controller.siteRead(domainName, siteName);
                } else {
                    processInfo.addToReport("site exists: "+siteName);
                }
                
                // The registry is written only when the default site differs, so an unchanged
                // value causes no commit.
                if (!siteName.equals(SocialMediaVersionUtils.getDefaultSite())) {
                    RegistryModificationBlock modificationBlock = registryService.beginModification();
                    try {
                        modificationBlock.getParameterHandler().setParameter("reddot.sc_medias.user_defaultsite", siteName);
                    } finally {
                        try {
                            // Committing in finally runs even if setParameter throws; a failed
                            // commit is only logged and the import goes on.
                            registryService.commitModifcation(modificationBlock);
                        } catch (RegistryCommitException ex) {
                            logger.warn("", ex);
                        } 
                    }
                }
                
                SCMediaContextUtils.createUserGroupForSite(session, siteName);
                
                // Registered users become authors and commenters and anyone may read; these roles
                // are saved for the domain read into mediaContext.
                SiteAttributes siteAttributes = new SiteAttributes();
                siteAttributes.setId(siteObject.getOid());
                siteAttributes.setAuthors(SCMediaConstants.UserType.REGISTERED.toString());
                siteAttributes.setCommentars(SCMediaConstants.UserType.REGISTERED.toString());
                siteAttributes.setReaders(SCMediaConstants.UserType.ANY.toString());
                    
                SCMediaContext mediaContext = new SCMediaContext();
                SCMediaContextUtils.readDomainConfiguration(session, mediaContext);
                SCMediaContextUtils.saveCommunityRoles(session, mediaContext.getCurrentDomainID(), siteAttributes);
                
                // create applications
                for (String application : applications) {
                
                    // A new context per application replaces the one used for the domain
                    // configuration; its list is searched below for an existing application.
                    mediaContext = SCMediaContextUtils.createSCMediaContext(session, application);
                    
                    processInfo.addToReport("create application: "+application);
                    mediaContext.setSiteAttributes(new SiteAttributes());
                    mediaContext.getSiteAttributes().setNewSite(true);
                    mediaContext.getSiteAttributes().setName(siteName);
                    mediaContext.getSiteAttributes().setDescription("");
                    
                    // allow end users in collections
                    if ("SOCIALGROUPCOLLECTION".equalsIgnoreCase(application)) {
                        // The case-insensitive check matches the Socialgroupcollection entry
                        // whatever its capitalisation.
                        mediaContext.getSiteAttributes().setCollectionEndUserAllowed(true);
                    }
                    
                    String applicationName;
                    // On VERSION_852 the social group collection is named after the site,
                    // otherwise after the application, e.g. site xy_temposocial is used as the
                    // name on 852 and Socialgroupcollection on 105.
                    if (socialMediaVersion == SocialMediaVersionUtils.VIGNETTE_VERSION.VERSION_852 && "Socialgroupcollection".equals(application)) {
                        applicationName = siteName;
                    } else {
                        applicationName = application; 
                    }
                    
                    // check if the application is already existing
                    boolean exists = false;
                    // An application exists when an object in the context list has exactly that
                    // name; its oid is reused instead of creating it, and a null list means it is
                    // created.
                    Collection<CollabObject> list = mediaContext.getList();
                    if (list != null) {
                        for (CollabObject collabObject : list) {
                            if (applicationName.equals(collabObject.getName())) {
                                exists = true;
                                oids.put(application, collabObject.getOid());
                                break;
                            }
                        }
                    }
                    
                    if (!exists) {
                        // insert application
                        String oid = insertApplication(mediaContext, controller, application, applicationName, login);
                        // The oid is stored even when insertApplication returns null because the
                        // type is unknown or the response has no id.
                        oids.put(application, oid);
                    }
                    
                }
                // Every collected entry is written under otsc.example.<key>, e.g.
                // otsc.example.site and otsc.example.Socialgroupcollection, in one block committed
                // in finally.
                RegistryModificationBlock modificationBlock = registryService.beginModification();
                try {
                    ParameterHandler parameterHandler = modificationBlock.getParameterHandler();
                    for (Map.Entry<String, String> entry : oids.entrySet()) {
                        parameterHandler.setParameter("otsc.example." + entry.getKey(), entry.getValue());
                    }
                } finally {
                    try {
                        registryService.commitModifcation(modificationBlock);
                    } catch (RegistryCommitException ex) {
                        logger.warn("", ex);
                    } 
                }
            
            } catch (Exception ex) {
                // Any failure above, including registry and HTTP errors, goes to the error report
                // and the log; steps already done, such as creating the site, are not undone.
                processInfo.addToErrorReport("An error has occurred while creating the social community applications. Check the settings and try again. " + ex.toString());
                logger.warn("", ex);
            }

            
            break;
        }
        
    }
    
    /**
     * Creates one application of the given type through the controller, acting as the user read
     * for the configured login, and returns its object id or null.
     */
    private String insertApplication(SCMediaContext context, VignetteSocialMediaHttpController controller, String type, String name, String login) throws IOException {
        
        String resultOid = null;
        
        UserController uc = ControllerFactory.getUserController();
        User user = uc.readUser(login);
        Element element = null;
        
        // Type names match regardless of case; an unknown type creates nothing, so element stays
        // null and null is returned.
        if ("Blog".equalsIgnoreCase(type)) {
            element = controller.createBlog(context, name, user);
        } else if ("Idealibrary".equalsIgnoreCase(type)) {
            element = controller.createIdealibrary(context, name, user);
        } else if ("Wiki".equalsIgnoreCase(type)) {
            element = controller.createWiki(context, name, user);
        } else if ("Forum".equalsIgnoreCase(type)) {
            element = controller.createForum(context, name, user);
        } else if ("Calendar".equalsIgnoreCase(type)) {
            element = controller.createCalendar(context, name, user);
        } else if ("Videolibrary".equalsIgnoreCase(type)) {
            element = controller.createVideo(context, name, user);
        } else if ("Photolibrary".equalsIgnoreCase(type)) {
            element = controller.createPhoto(context, name, user);
        } else if ("Podcastlibrary".equalsIgnoreCase(type)) {
            element = controller.createPodcast(context, name, user);
        } else if ("Presentationlibrary".equalsIgnoreCase(type)) {
            element = controller.createPresentation(context, name, user);
        } else if ("Filelibrary".equalsIgnoreCase(type)) {
            element = controller.createFile(context, name, user);
        } else if ("Socialgroupcollection".equalsIgnoreCase(type)) {
            element = controller.createSocialgroup(context, name, user);
        }
        
        // Most types return the new id in the x-vgn-oid response header; the social group
        // collection instead returns a Location header whose last token after '-', as split by
        // lastToken, is taken as the id.
        if (element != null) {
            if (!"Socialgroupcollection".equalsIgnoreCase(type)) {
                // get oid from header
                resultOid = LSXPathFactory.newXPath().evaluateString("response/headers/header[@name='x-vgn-oid']/@value", element);
            } else {
                // get oid from location
                String location = LSXPathFactory.newXPath().evaluateString("response/headers/header[@name='Location']/@value", element);
                // An empty or missing Location leaves the result null.
                if (!StringUtils.isEmptyString(location)) {
                    resultOid = StringUtils.lastToken(location, '-');
                }
            }
        }
        
        return resultOid;
    } 
}
