/*
 * Builds a lookup from each DynamentType to one shared handler instance and resolves DOM nodes to
 * those handlers by namespace and local name. init creates the map and registers a fixed set of
 * handlers, then two more loaded by class name through reflection, which are skipped when their
 * class cannot be loaded or instantiated. config and reconfig pass the context first to the static
 * helper classes and then to each registered handler. The map is null until init runs, so
 * addDynament, getDynament, config and reconfig all need init to have been called first.
 */
package de.elvotec.xmaps.dynament.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.dynament.DynaMentConstants.DynamentType;
import de.elvotec.xmaps.dynament.XmlAttributeDynaMent;
import de.elvotec.xmaps.dynament.XmlCacheDynaMent;
import de.elvotec.xmaps.dynament.XmlContentDynaMent;
import de.elvotec.xmaps.dynament.XmlContextDynaMent;
import de.elvotec.xmaps.dynament.XmlCpsDynaMent;
import de.elvotec.xmaps.dynament.XmlDynaMent;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.XmlDynamentProcessor;
import de.elvotec.xmaps.dynament.XmlImageDynaMent;
import de.elvotec.xmaps.dynament.XmlIncludeDynaMent;
import de.elvotec.xmaps.dynament.XmlIoletDynaMent;
import de.elvotec.xmaps.dynament.XmlLinkDynaMent;
import de.elvotec.xmaps.dynament.XmlLivelinkDynaMent;
import de.elvotec.xmaps.dynament.XmlMessageDynaMent;
import de.elvotec.xmaps.dynament.XmlMetaDataDynaMent;
import de.elvotec.xmaps.dynament.XmlPortalApplicationDynaMent;
import de.elvotec.xmaps.dynament.XmlProcessDynaMent;
import de.elvotec.xmaps.dynament.XmlQueryDynaMent;
import de.elvotec.xmaps.dynament.XmlRdbDynaMent;
import de.elvotec.xmaps.dynament.XmlReferenceDynaMent;
import de.elvotec.xmaps.dynament.XmlReportingDynaMent;
import de.elvotec.xmaps.dynament.XmlRepositoryDynaMent;
import de.elvotec.xmaps.dynament.XmlScriptDynaMent;
import de.elvotec.xmaps.dynament.XmlTaggingDynaMent;
import de.elvotec.xmaps.dynament.XmlTargetDynaMent;
import de.elvotec.xmaps.dynament.XmlUserDynaMent;
import de.elvotec.xmaps.dynament.XmlWebComponentDynaMent;
import de.elvotec.xmaps.dynament.XmlWebServiceDynaMent;
import de.elvotec.xmaps.dynament.XslIncludeDynament;
import de.elvotec.xmaps.reddotmode.XmlRedDotDynaMent;

import java.util.EnumMap;
import java.util.Map;

import org.w3c.dom.Node;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlDynamentFactoryImpl extends DefaultService implements XmlDynamentFactory {

    /**
     * Default logger
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);

    /**
     * Loaded reflectively in init, so when this class is absent the factory simply has no portlet
     * handler.
     */
    private static final String DM_PORTLET_CLASS_NAME = "de.elvotec.xmaps.dynament.XmlPortletDynaMent";

    /**
     * Name to DynaMent Mapping
     */
    private Map<DynamentType, XmlDynaMent> nameDynamentMap;

    /**
     * Adds {@link XmlDynaMent} implementation to dynament factory
     *
     * @param dynamentObject the XML dynament implementation
     */
    public void addDynament(XmlDynaMent dynamentObject) {
        // Keyed by the handler's own reported type, so a later handler with the same type replaces
        // an earlier one; EnumMap throws NullPointerException for a null type.
        nameDynamentMap.put(dynamentObject.getType(), dynamentObject);
    }

    /**
     * Returns corresponding {@link XmlDynaMent} implementation for a specified dynament node.
     *
     * @param node dynament node
     * @return XML dynament implementation
     */
    public XmlDynaMent getDynament(Node node) {
        // Stays null unless one of the two namespace branches finds a registered handler.
        XmlDynaMent result = null;
        if ("http://www.elvotec.de/rde/ns/dm".equals(node.getNamespaceURI())) {
            // For a node in the dm namespace the local name itself is the type name; EnumMap.get
            // returns null for a null key, so an unresolved name yields no handler.
            result = nameDynamentMap.get(EnumHelper.valueOf(DynamentType.class, node.getLocalName(), null));
        }
        // Tried only when the first lookup found nothing; a node has a single namespace URI, so at
        // most one of the two branches can match.
        if (result == null && "http://www.w3.org/1999/XSL/Transform".equals(node.getNamespaceURI())) {
            // XSL elements share the type table through a prefix: an element with local name
            // "include" is looked up under the name "XSLinclude".
            result = nameDynamentMap.get(EnumHelper.valueOf(DynamentType.class, "XSL" + node.getLocalName(), null));
        }
        // Null for any other namespace, an unknown name or a type with no registered handler.
        return result;
    }

    /*
     *  (non-Javadoc)
     * @see de.elvotec.util.discovery.Service#init(de.elvotec.util.discovery.ServiceInitContext)
     */
    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // A fresh map on every init, so handlers added through addDynament before a repeated init
        // are dropped.
        nameDynamentMap = new EnumMap<DynamentType, XmlDynaMent>(DynamentType.class);
        // Each handler is one instance shared by every node of its type.
        addDynament(new XmlAttributeDynaMent());
        addDynament(new XmlIncludeDynaMent());
        addDynament(new XmlTargetDynaMent());
        addDynament(new XmlLinkDynaMent());
        addDynament(new XmlImageDynaMent());
        addDynament(new XmlPortalApplicationDynaMent());
        addDynament(new XmlMessageDynaMent());
        addDynament(new XmlQueryDynaMent());
        addDynament(new XmlIoletDynaMent());
        addDynament(new XmlCpsDynaMent());
        addDynament(new XmlMetaDataDynaMent());
        addDynament(new XmlReferenceDynaMent());
        addDynament(new XmlRdbDynaMent());
        addDynament(new XmlRedDotDynaMent());
        addDynament(new XmlScriptDynaMent());
        addDynament(new XmlUserDynaMent());
        addDynament(new XmlWebServiceDynaMent());
        addDynament(new XmlContentDynaMent());
        addDynament(new XmlRepositoryDynaMent());
        addDynament(new XmlProcessDynaMent());
        addDynament(new XmlReportingDynaMent());
        addDynament(new XmlWebComponentDynaMent());
        addDynament(new XmlLivelinkDynaMent());
        addDynament(new XmlCacheDynaMent());
        addDynament(new XmlTaggingDynaMent());
        addDynament(new XslIncludeDynament());
        addDynament(new XmlContextDynaMent());
        // Optional handlers are registered after the fixed ones, so one reporting an already used
        // type would replace the fixed handler.
        XmlDynaMent portletDynament = initializeDynament(DM_PORTLET_CLASS_NAME);
        if (portletDynament != null) {
            addDynament(portletDynament);
        }
        //create the HTTP dynament if its class is available
        XmlDynaMent httpDynament = initializeDynament("com.weldero.deliveryserver.http.service.impl.XmlHttpDynaMent");
        // Same optional pattern as the portlet handler: skipped when initializeDynament returns
        // null.
        if (httpDynament != null) {
            addDynament(httpDynament);
        }
    }

    /**
     * Instantiates the dynament with the given class name if the class is available
     *
     * @param className the dynament class name
     * @return the dynament, or null if it could not be created
     */
    private XmlDynaMent initializeDynament(String className) {
        try {
            // The cast is not checked at this point; a loaded class that is not an XmlDynaMent
            // fails with ClassCastException at the assignment on the next line, which is caught
            // below.
            @SuppressWarnings("unchecked")
            Class<XmlDynaMent> clazz = ReflectionHelper.forName("XmlDynamentFactory.initializeDynament", className);
            // Needs an accessible no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is raised and caught below.
            XmlDynaMent result = clazz.newInstance();
            return result;
        } catch (NoClassDefFoundError ex) {
            logger.warn("Dynament class definition was not found. class: {} (see more details in DEBUG/DYNAMENT_PROCESSING)", className);
            logger.debug("Dynament class definition was not found.", ex);
        } catch (ClassNotFoundException ex) {
            logger.warn("Dynament class definition was not found. class: {} (see more details in DEBUG/DYNAMENT_PROCESSING)", className);
            logger.debug("Dynament class definition was not found.", ex);
        } catch (InstantiationException ex) {
            logger.warn("Dynament class definition was not found. class: {} (see more details in DEBUG/DYNAMENT_PROCESSING)", className);
            logger.debug("Dynament class definition was not found.", ex);
        } catch (IllegalAccessException ex) {
            logger.warn("Dynament class definition was not found. class: {} (see more details in DEBUG/DYNAMENT_PROCESSING)", className);
            logger.debug("Dynament class definition was not found.", ex);
        } catch (ClassCastException ex) {
            logger.warn("Dynament class definition was not found. class: {} (see more details in DEBUG/DYNAMENT_PROCESSING)", className);
            logger.debug("Dynament class definition was not found.", ex);
        }
        // Null tells init to skip registering this handler.
        return null;
    }

    /*
    * (non-Javadoc)
    * @see de.elvotec.util.discovery.Configurable#config(de.elvotec.util.discovery.ServiceConfigContext)
    */
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // The static helper and processor are configured before any handler receives the context.
        XmlDynamentHelper.config(context);
        XmlDynamentProcessor.config(context);
        // EnumMap iterates in enum declaration order, so handlers are configured in type order,
        // not in registration order.
        for (XmlDynaMent dynaMent: nameDynamentMap.values()) {
            dynaMent.config(context);
        }
    }

    /*
  * (non-Javadoc)
  * @see de.elvotec.util.discovery.Configurable#reconfig(de.elvotec.util.discovery.ServiceConfiguration)
  */
    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        // Only the helper and the registered handlers receive the new configuration here;
        // XmlDynamentProcessor is not called.
        XmlDynamentHelper.reconfig(context);
        for (XmlDynaMent dynaMent: nameDynamentMap.values()) {
            dynaMent.reconfig(context);
        }

    }
}
