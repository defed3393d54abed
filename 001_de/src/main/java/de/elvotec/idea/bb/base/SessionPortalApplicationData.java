/*
 * Keeps one session's portal application instances, keyed by instance name such as myApp:1.
 * requestPortalApplicationInstance checks the registry entry reddot.portal.applications.<alias>
 * and its constraints. It then returns the existing instance or creates and stores a new one, with
 * lookup, creation and storing done under a single lock on the map. Removing or clearing instances
 * destroys them. When an application has no instance left, its logout URL is sent and the
 * application itself is destroyed. Writes to the map lock on the map.
 */
package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.app.IPortalApplication;
import de.elvotec.portal.app.IPortalApplicationInstance;
import de.elvotec.portal.app.PortalApplicationInstance;
import de.elvotec.portal.app.PortalApplicationWebletHelper;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 68570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionPortalApplicationData {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SESSION);

    private final Map<String, IPortalApplicationInstance> portalApplicationInstances = new HashMap<>();

    /**
     * @return Die HashMap mit allen Portal Applikation Instanzen
     */
    public Map<String, IPortalApplicationInstance> getPortalApplicationInstances() {
        // Returns the live map itself, so changes made through it bypass the lock taken by this
        // class.
        return portalApplicationInstances;
    }

    /** Eine Portal Applikation Instanz zur Map hinzufügen */
    public IPortalApplicationInstance addPortalApplicationInstance(Session session,
            IPortalApplicationInstance pai) {
        IPortalApplicationInstance result = null;
        // Stored only when the instance has a name and its owner is this same session object,
        // compared by identity. The return value is the instance previously stored under that
        // name, or null.
        if (pai != null && pai.getName() != null && session == pai.getOwner()) {
            synchronized (portalApplicationInstances) {
                result = portalApplicationInstances.put(pai.getName(), pai);
            }
        }
        return result;
    }

    // IM PORTAL
    public IPortalApplication getPortalApplication(String applicationAlias) {

        String name = applicationAlias;
        // Strips the instance suffix: "myApp:1" gives name "myApp", and pos becomes 5.
        int pos = applicationAlias.indexOf(':');
        if (pos != -1) {
            name = name.substring(0, pos);
        }
        pos = name.length();

        IPortalApplication result = null;
        for (Map.Entry<String, IPortalApplicationInstance> entry : portalApplicationInstances.entrySet()) {
            String key = entry.getKey();
            // With name "myApp" and pos 5, keys "myApp" and "myApp:2" match but "myAppX" is
            // skipped, since the && binds tighter than ||.
            if (!key.startsWith(name) || key.length() != pos && key.charAt(pos) != ':') {
                continue;
            }
            result = entry.getValue().getPortalApplication();
            // An entry whose application is null does not end the search, and the later entries
            // are still tried.
            if (result != null) {
                break;
            }
        }

        return result;

    }

    /**
     * gleichbedeutend: getPortalApplicationInstance(Session session, String applicationAlias, false, null);
     */
    public IPortalApplicationInstance getPortalApplicationInstance(Session session,
            String applicationAlias) {
        return getPortalApplicationInstance(session, applicationAlias, false, null);
    }

    /** Eine Portal Applikation Instanz aus der Map holen
     * @param applicationAlias ggf. noch mit App Instanz Nr. z.B. myApp:1
     * @return Das PortalAppInstanzObjekt oder null falls nicht vorhanden
     */
    public IPortalApplicationInstance getPortalApplicationInstance(Session session, String applicationAlias,
            boolean doCheckPermissions, WebletRequest request) {
        // The registry lookup uses the alias without its suffix. A missing attribute or missing
        // constraints pass the check here.
        if (doCheckPermissions) {
            String applicationAliasWithoutInstance = applicationAlias;
            int index = applicationAlias.indexOf(':');
            if (index > -1) {
                applicationAliasWithoutInstance = applicationAliasWithoutInstance.substring(0, index);
            }
            Attribute applicationAttribute = RegistryUtils.getAttribute(
                    "reddot.portal.applications." + applicationAliasWithoutInstance);
            if (applicationAttribute != null) {
                Constraints constraints = applicationAttribute.getConstraints();
                if (constraints != null) {
                    if (!checkConstraints(session, request, constraints)) {
                        return null;
                    }
                }
            }

        }
        // The map lookup uses the full alias including any instance suffix.
        IPortalApplicationInstance result = portalApplicationInstances.get(applicationAlias);
        if (doCheckPermissions && result != null) {
            // isAllowed is consulted only when doCheckPermissions is true.
            if (!result.isAllowed(session)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Eine Portal Applikation Instanz zur Map bereitstellen. Ggf. noch neu erzeugen
     */
    public IPortalApplicationInstance requestPortalApplicationInstance(Session session,
            String applicationAlias, String sevletServer, boolean doCheckPermission, WebletRequest request) {

        String applicationAliasWithoutInstance = applicationAlias;
        int index = applicationAlias.indexOf(':');
        if (index > -1) {
            applicationAliasWithoutInstance = applicationAliasWithoutInstance.substring(0, index);
        }
        Attribute applicationAttribute = RegistryUtils
                .getAttribute("reddot.portal.applications." + applicationAliasWithoutInstance);
        // Unlike the permission check in getPortalApplicationInstance, a missing registry
        // attribute here always yields null.
        if (applicationAttribute == null) {
            return null;
        }
        Constraints constraints = applicationAttribute.getConstraints();
        if (constraints != null) {
            if (!checkConstraints(session, request, constraints)) {
                return null;
            }
        }
        IPortalApplicationInstance appInst;
        // Lookup, creation and storing share one lock so that concurrent requests cannot both
        // create an instance. addPortalApplicationInstance locks the same monitor again, which
        // Java allows because monitors are reentrant.
        synchronized (portalApplicationInstances) {
            appInst = getPortalApplicationInstance(session, applicationAlias);
            if (appInst == null) {
                appInst = this.initPortalApplicationInstance(session, applicationAlias, sevletServer);
                if (appInst == null
                        || doCheckPermission && !appInst.isAllowed(session)) {
                    // A newly created instance that is refused permission is not added to the map.
                    appInst = null;
                } else {
                    this.addPortalApplicationInstance(session, appInst);
                }
            } else {
                if (doCheckPermission && !appInst.isAllowed(session)) {
                    appInst = null;
                }
            }
        }
        return appInst;

    }

    /**
     * Do constraints check
     * @return true, wenn Zugriff erlaubt ist
     */
    private boolean checkConstraints(Session session, WebletRequest request, Constraints constraints) {
        ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(
                session.getSessionUserData().getUser(), null);
        context.setInlineFunctionParser(
                InlineFunctionUtils.createInlineFunctionParser(
                        new SessionWebletRequestInlineFunctionDatas(session, request)));
        boolean result = BAO.Constraints().grantRead(constraints, context);
        return result;
    }

    public IPortalApplicationInstance removePortalApplicationInstance(Session session, String applicationAlias) {
        IPortalApplicationInstance result;
        synchronized (portalApplicationInstances) {
            // Removal happens under the lock, while destroy and the logout calls run outside it.
            result = portalApplicationInstances.remove(applicationAlias);
        }
        if (result != null) {
            IPortalApplication portalApplication = result.getPortalApplication();
            result.destroy(session);
            // The logout runs only if no other instance of the same application remains. For
            // example, removing "myApp:1" while "myApp:2" exists leaves the application alive.
            if (portalApplication != null && getPortalApplication(applicationAlias) == null) {
                // Logout URL der Portal App aufrufen
                InlineFunctionParser inlineFunctionParser = PortalApplicationWebletHelper
                        .createInlineFunctionParser(session, null, applicationAlias);
                portalApplication.sendLogoutUrl(inlineFunctionParser);
                portalApplication.destroy(session);
            }
        }
        return result;
    }

    /** Eine neue Applikation Instanz erzeugen */
    public IPortalApplicationInstance initPortalApplicationInstance(Session session, String name,
            String servletServer) {
        // A null or empty name yields null, and so does a name already in the map.
        if (name == null || name.length() == 0) {
            return null;
        }
        // Wenn bereits vorhanden, return null
        if (getPortalApplicationInstance(session, name) != null) {
            return null;
        }
        IPortalApplicationInstance result = null;
        try {
            result = new PortalApplicationInstance();
            // result is assigned before init, so an exception from init is logged and the instance
            // is still returned. Only a failing constructor leaves result null.
            result.init(name, session, servletServer);
        } catch (Exception ex) {
            logger.info("", ex);
        }
        return result;
    }

    /**
     * Überträgt die Cookies aller Portal Applikationen in den Session-User
     */
    public void flushPortalApplicationCookiesToSessionUser() {
        Collection<IPortalApplicationInstance> pais = portalApplicationInstances.values();
        if (pais != null && !pais.isEmpty()) {
            for (IPortalApplicationInstance pai : pais) {
                IPortalApplication pa = pai.getPortalApplication();
                // Instances without a portal application are skipped.
                if (pa != null) {
                    pa.flushCookiesToSessionUser();
                }
            }
        }
    }

    public void clearPortalApplicationInstances(Session session) {
        List<IPortalApplicationInstance> instances = new ArrayList<>();
        // The instances are copied and the map is cleared under the lock, and each one is
        // destroyed afterwards outside it.
        synchronized (portalApplicationInstances) {
            instances.addAll(portalApplicationInstances.values());
            portalApplicationInstances.clear();
        }
        int size = instances.size();
        // The set collapses shared applications, so each one gets its logout URL and destroy call
        // once, even when it has several instances.
        Set<IPortalApplication> portalApplications = new HashSet<>();
        for (int i = 0; i < size; i++) {
            IPortalApplicationInstance portalApplicationInstance = instances.get(i);
            portalApplications.add(portalApplicationInstance.getPortalApplication());
            portalApplicationInstance.destroy(session);
        }
        // Instances without an application contribute null, which is dropped here before the
        // logout loop.
        portalApplications.remove(null);
        for (IPortalApplication application : portalApplications) {
            InlineFunctionParser inlineFunctionParser = PortalApplicationWebletHelper.createInlineFunctionParser(
                    session, null, application.getName());
            application.sendLogoutUrl(inlineFunctionParser);
            application.destroy(session);
        }
    }
}
