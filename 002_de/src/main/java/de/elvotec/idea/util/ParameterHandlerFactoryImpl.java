/*
 * Maps each attribute source to a ParameterHandler and builds locale-policy content handlers.
 * config fetches the server info and the MBean server from the service context. newInstance needs
 * them for the SYSTEM and SERVICE sources, so config must run before those sources are requested.
 */
package de.elvotec.idea.util;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.portal.proxy.PortalInstanceParameterHandler;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceMBeanServer;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerFactoryImpl implements ParameterHandlerFactory {
    private ServerInfo serverInfo;
    private ServiceMBeanServer beanServer;

    public void config(ServiceConfigContext context) {
        serverInfo = context.getService(ServerInfo.class);
        beanServer = context.getService(ServiceMBeanServer.class);
    }

    public ParameterHandler newInstance(AttributeConstants.Source source, Session session) {
        // Stays null for any source the switch does not list, and the method then returns null.
        Object o = null;
        switch (source) {
            case PORTALINSTANCE:
                // PORTALINSTANCE and REGISTRY build a fresh handler on each call. SYSTEM, CONFIG
                // and SERVICE return whatever handler the owning service supplies.
                o = new PortalInstanceParameterHandler(session);
                break;
            case SYSTEM:
                o = serverInfo.getParameterHandler();
                break;
            case REGISTRY:
                o = new RegistryParameterHandler();
                break;
            case CONFIG:
                o = SysProp.getParameterHandler();
                break;
            case SERVICE:
                o = beanServer.getServiceMBeanParameterHandler();
                break;
        }
        // If a supplied object does not implement ParameterHandler, this cast throws
        // ClassCastException.
        return (ParameterHandler) o;
    }

    public ParameterHandler newLocalePolicyContentParameterHandler(CoaSession session, NameBean nameBean,
            boolean decrypt) {
        return new LocalePolicyContentParameterHandler(session, nameBean, decrypt);
    }

    /**
     * Variant that takes the project, content name, policy and locale separately instead of a
     * NameBean.
     */
    public ParameterHandler newLocalePolicyContentParameterHandler(CoaSession session, String projectName,
            String contentName, LocalePolicy localePolicy, Locale locale, boolean decrypt) {
        return new LocalePolicyContentParameterHandler(session, projectName, contentName, localePolicy, locale,
                decrypt);
    }
}
