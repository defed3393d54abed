/*
 * Converts a collaboration site object and its XML into a SiteAttributes instance. The site
 * object's direct fields are copied first, then five boolean flags are read from the children of
 * the "properties" element. Then, if a "policy" element exists, each role reader finds its
 * container and child elements and hands them to setRoles. setRoles adds the listed members to the
 * role's user map and returns the role's user type. For authors, commenters and readers that user
 * type is stored; for managers, moderators and curators only the maps are filled.
 */
package com.weldero.deliveryserver.socialmedia;

import com.weldero.deliveryserver.socialmedia.SCMediaConstants.RolesType;
import com.weldero.deliveryserver.socialmedia.SCMediaConstants.UserType;
import com.weldero.deliveryserver.socialmedia.vignette.CollabSiteObject;
import com.weldero.deliveryserver.socialmedia.vignette.CollabUserInfo;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;

import java.util.List;

import org.w3c.dom.Element;

/**
 * This class contains site attribute utils.
 *
 */
@RevisionInfo(revision = "$Revision: 62194 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SiteAttributesUtils {

    private SiteAttributesUtils() {
        //Hiding constructor for util class
    }

    /**
     * fill SiteAttributes object by values from elements
     *
     * @param collabSiteObject CollabSiteObject
     * @param attributes SiteAttributes
     */
    public static void fillSiteAttributes(CollabSiteObject collabSiteObject, SiteAttributes attributes) {
        attributes.setId(collabSiteObject.getOid());
        attributes.setName(collabSiteObject.getName());
        attributes.setRatingType(collabSiteObject.getRatingType());
        attributes.setUserConnection(collabSiteObject.getUserConnection());
        attributes.setDescription(collabSiteObject.getDescription());

        // properties tag
        Element propertiesElement = DOMHelper.getChildElementByName(collabSiteObject.getElement(), "properties");

        // Each flag comes from the text of a same-named child of "properties", converted by
        // BasicStringTool.isPositive, and overwrites the false default.
        String value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "anonymousCommentingEnabled"), false);
        attributes.setGuesUserComment(BasicStringTool.isPositive(value));

        value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "anonymousRatingEnabled"), false);
        attributes.setGuesUserRating(BasicStringTool.isPositive(value));

        value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "contentModerationEnabled"), false);
        attributes.setContentModerated(BasicStringTool.isPositive(value));

        value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "moderationEnabled"), false);
        attributes.setCommentsModerated(BasicStringTool.isPositive(value));

        value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "ITS_CollectionEndUserAllowed"), false);
        attributes.setCollectionEndUserAllowed(BasicStringTool.isPositive(value));

        //policy tag
        Element policyElement = DOMHelper.getChildElementByName(collabSiteObject.getElement(), "policy");
        // Without a policy element, the user types keep their constructor defaults and no role
        // maps are filled.
        if (policyElement != null) {
            SiteAttributesUtils.setReaders(policyElement, attributes);
            SiteAttributesUtils.setManagers(policyElement, attributes);
            SiteAttributesUtils.setCommenters(policyElement, attributes);
            SiteAttributesUtils.setModerators(policyElement, attributes);
            SiteAttributesUtils.setCurators(policyElement, attributes);
            SiteAttributesUtils.setAuthors(policyElement, attributes);
        }
    }

    /**
     * If "readers" is absent, readers keeps its default ANY and READERS gets no users.
     */
    private static void setReaders(Element policyElement, SiteAttributes attributes) {
        Element element = DOMHelper.getChildElementByName(policyElement, "readers");
        if (element != null) {
            List<Element> list = DOMHelper.getChildElementsByName(element, "reader");
            UserType userType = SiteAttributesUtils.setRoles(list, attributes, RolesType.READERS, "readers");
            attributes.setReaders(userType.toString());
        }
    }

    /**
     * Managers come from the "publishers" container; the returned user type is discarded because
     * SiteAttributes has no manager user type.
     */
    private static void setManagers(Element policyElement, SiteAttributes attributes) {
        Element element = DOMHelper.getChildElementByName(policyElement, "publishers");
        if (element != null) {
            List<Element> list = DOMHelper.getChildElementsByName(element, "publisher");
            SiteAttributesUtils.setRoles(list, attributes, RolesType.MANAGER, "managers");
        }
    }

    private static void setCommenters(Element policyElement, SiteAttributes attributes) {
        Element element = DOMHelper.getChildElementByName(policyElement, "contributors");
        if (element != null) {
            List<Element> list = DOMHelper.getChildElementsByName(element, "contributor");
            UserType userType = SiteAttributesUtils.setRoles(list, attributes, RolesType.COMMENTERS, "commenters");
            attributes.setCommentars(userType.toString());
        }
    }

    /**
     * Moderators and curators scan the same "organizer" elements. Only the communityrole value
     * separates them: "enterpriseModerators" feeds MODERATOR, and "liveSiteModerators" feeds
     * CURATOR in setCurators below.
     */
    private static void setModerators(Element policyElement, SiteAttributes attributes) {
        Element element = DOMHelper.getChildElementByName(policyElement, "organizers");
        if (element != null) {
            List<Element> list = DOMHelper.getChildElementsByName(element, "organizer");
            SiteAttributesUtils.setRoles(list, attributes, RolesType.MODERATOR, "enterpriseModerators");
        }
    }

    private static void setCurators(Element policyElement, SiteAttributes attributes) {
        Element element = DOMHelper.getChildElementByName(policyElement, "organizers");
        if (element != null) {
            List<Element> list = DOMHelper.getChildElementsByName(element, "organizer");
            SiteAttributesUtils.setRoles(list, attributes, RolesType.CURATOR, "liveSiteModerators");
        }
    }

    private static void setAuthors(Element policyElement, SiteAttributes attributes) {
        Element element = DOMHelper.getChildElementByName(policyElement, "editors");
        if (element != null) {
            List<Element> list = DOMHelper.getChildElementsByName(element, "editor");
            UserType userType = SiteAttributesUtils.setRoles(list, attributes, RolesType.AUTHORS, "authors");
            attributes.setAuthors(userType.toString());
        }
    }

    /**
     * Scans the role's children and adds the members of the matching ones to the role map. It
     * decides the user type in this order: members found or a lone empty match gives SELECTED, an
     * "anonymousUser" child gives ANY, and anything else gives REGISTERED.
     */
    private static UserType setRoles(List<Element> list, SiteAttributes attributes, RolesType rolesType, String attrName) {
        UserType userType = null;
        String communityrole;
        String logicalname;
        if (list != null) {
            for (Element child : list) {
                communityrole = child.getAttribute("communityrole");
                // Only children whose communityrole equals attrName contribute members. Other
                // children are still checked for the anonymousUser marker below.
                if (attrName.equals(communityrole)) {
                    List<Element> elements = DOMHelper.getChildElementsByName(child, "member");
                    if (!elements.isEmpty()) {
                        for (Element elem : elements) {
                            String name = elem.getAttribute("userID");
                            String login = name;
                            String userOid = elem.getAttribute("oid");
                            String email = elem.getAttribute("email");
                            // The stored login is the mapped user's login when a user is found,
                            // otherwise the raw userID.
                            User user = UserUtils.readUserRespectCollabMapping(name);
                            if (user != null) {
                                login = user.getLogin();
                            }
                            attributes.addToSelectedUsers(rolesType, new CollabUserInfo(login, name, userOid, email));
                        }
                        userType = UserType.SELECTED;
                    } else if (list.size() == 1 && userType == null) {
                        userType = UserType.SELECTED;
                    }
                }

                logicalname = child.getAttribute("logicalname");
                // This check runs for every child, matching or not, and later children win. For
                // example, children [anonymousUser, matching with two members] end as SELECTED
                // with two users, and the reverse order ends as ANY.
                if ("anonymousUser".equals(logicalname)) {
                    userType = UserType.ANY;
                }
            }
        }
        // A null list, no matching child, and no anonymous marker all end here. For example, two
        // matching children without members give REGISTERED.
        if (userType == null) {
            userType = UserType.REGISTERED;
        }
        return userType;
    }


}
