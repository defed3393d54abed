/*
 * Reads a domain configuration object from XML. Realm names come from
 * properties/supportedRealms/realm, and a map of site name to site oid comes from the
 * children/child entries whose properties.objectType is "Site". newInstance runs init right after
 * the private constructor, so every instance has both collections before they are filled.
 * getDomainConfiguration packs the domain name, oid, realm list and site map into a
 * DomainConfiguration.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents the configuration object.
 * Contains relevant information for the mapping of domains to realms and sites.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollabConfigObject extends AbstractCollabObject {

    /**
     * Both collections are created in init; since the constructor is private, only newInstance
     * produces instances, and it always calls init.
     */
    private List<String> realmList;
    private Map<String, String> siteMap;

    /**
     * Returns new instance.
     * 
     * @param element
     * @return CollabConfigObject
     */
    public static CollabConfigObject newInstance(Element element) {
        CollabConfigObject result = new CollabConfigObject(element);
        result.init(element);

        return result;
    }

    /**
     * Adds each realm's text in document order; duplicates are kept.
     */
    private void setRealms(List<Element> realms) {
        if (null != realms) {
            for (Element realm : realms) {
                String val = DOMHelper.getTextValuesFromElement(realm, false);
                this.realmList.add(val);
            }
        }
    }

    /**
     * A child is skipped unless its objectType is exactly "Site" and it has both a name and an oid
     * element; a repeated site name keeps the oid of the later child.
     */
    private void setDomainSite(List<Element> childList) {
        if (null != childList) {
            for (Element domainChild : childList) {
                Element objType = DOMHelper.getChildElementByPath(domainChild, "properties.objectType");
                if (objType != null) {
                    String type = DOMHelper.getTextValuesFromElement(objType, false);
                    if ("Site".equals(type)) {
                        Element objName = DOMHelper.getChildElementByPath(domainChild, "properties.name");
                        Element objOid = DOMHelper.getChildElementByPath(domainChild, "properties.oid");
                        if (objName != null && objOid != null) {
                            siteMap.put(DOMHelper.getTextValuesFromElement(objName, false),
                                        DOMHelper.getTextValuesFromElement(objOid, false));
                        }
                    }
                }
            }
        }
    }

    private CollabConfigObject(Element element) {
        super(element);
    }

    /**
     * Must create the collections before setRealms and setDomainSite add to them.
     */
    private void init(Element element) {
        this.realmList = new ArrayList<String>();
        this.siteMap = new HashMap<String, String>();
        Element propsEl = DOMHelper.getChildElementByName(element, "properties");
        Element supportedRealmsEl = DOMHelper.getChildElementByName(propsEl, "supportedRealms");
        // A missing supportedRealms or children element leaves the matching collection empty
        // rather than null.
        if (null != supportedRealmsEl) {
            List<Element> realmList = DOMHelper.getChildElementsByName(supportedRealmsEl, "realm");
            setRealms(realmList);
        }
        Element childrenEl = DOMHelper.getChildElementByName(element, "children");
        if (null != childrenEl) {
            List<Element> childrenList = DOMHelper.getChildElementsByName(childrenEl, "child");
            setDomainSite(childrenList);
        }
    }

    /**
     * Returns all relevant information.
     * 
     * @return DomainConfiguration
     */
    public DomainConfiguration getDomainConfiguration() {
        // The domain name and oid come from the base class, read from the properties child.
        DomainConfiguration dom = new DomainConfiguration();
        dom.setDomainName(this.getName());
        dom.setDomainOid(this.getOid());
        dom.setRealmList(this.realmList);
        dom.setSiteMap(this.siteMap);
        
        return dom;
    }
}
