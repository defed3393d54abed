/*
 * Holds the settings of one collaboration site: identity and description, moderation and guest
 * flags, a user-type string for authors, commenters and readers, and one user map per role.
 * Lombok's @Data generates the getters, setters, equals, hashCode and toString.
 * SiteAttributesUtils fills an instance from a site's XML element. The role-based methods below
 * reach the six maps through getSelectedUsers, so adding and removing users always changes the
 * same map instances that the getters return.
 */
package com.weldero.deliveryserver.socialmedia;

import com.weldero.deliveryserver.socialmedia.vignette.CollabUserInfo;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Contains site attributes data.
 *
 */
@Data
@RevisionInfo(revision = "$Revision: 62193 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SiteAttributes {
    private String name = null;
    private String id = null;
    private String description = "";
    /**
     * These defaults stay in effect unless SiteAttributesUtils finds the matching policy container
     * element and overwrites the value with the user type computed by setRoles.
     */
    private String authors = SCMediaConstants.UserType.REGISTERED.toString();
    private String commentars = SCMediaConstants.UserType.ANY.toString();
    private String readers = SCMediaConstants.UserType.ANY.toString();

    private boolean newSite = false;
    private boolean guesUserComment = false;
    private boolean guesUserRating = false;
    private boolean defaultSite = false;
    private boolean contentModerated = false;
    private boolean commentsModerated = false;
    private boolean collectionEndUserAllowed = false;

    private String ratingType = "fivestars";
    private String userConnection = "friend";

    /**
     * All six maps are keyed by user oid and are non-null after construction, so getSelectedUsers
     * never returns null for the six listed role types.
     */
    private Map<String, CollabUserInfo> authorsMap;
    private Map<String, CollabUserInfo> commentarsMap;
    private Map<String, CollabUserInfo> readersMap;
    private Map<String, CollabUserInfo> managersMap = new HashMap<>();
    private Map<String, CollabUserInfo> curatorsMap = new HashMap<>();
    private Map<String, CollabUserInfo> moderatorsMap = new HashMap<>();


    public SiteAttributes() {
        this.authorsMap = new HashMap<>();
        this.commentarsMap = new HashMap<>();
        this.readersMap = new HashMap<>();
    }

    public String getAnonymousCommenting() {
        String result = "false";
        // Returns "true" only when both conditions hold; for example, guesUserComment true with
        // commentars set to SELECTED gives "false".
        if (this.guesUserComment && SCMediaConstants.UserType.ANY.toString().equals(this.commentars)) {
            result = "true";
        }
        return result;
    }


    public String getAnonymousRating() {
        String result = "false";
        // Uses the same rule as anonymous commenting, but takes the guest rating flag; the
        // user-type condition is also checked against commentars.
        if (this.guesUserRating && SCMediaConstants.UserType.ANY.toString().equals(this.commentars)) {
            result = "true";
        }
        return result;
    }

    /**
     * Only AUTHORS, COMMENTERS and READERS have a user type here; any other role type returns the
     * empty string.
     */
    public String getUserTypeForRole(SCMediaConstants.RolesType type) {
        String result = "";
        switch (type) {
            case AUTHORS: {
                result = this.authors;
                break;
            }
            case COMMENTERS: {
                result = this.commentars;
                break;
            }
            case READERS: {
                result = this.readers;
                break;
            }
            default: {
                // Nothing to do here
            }
        }
        return result;
    }

    /**
     * Returns the live field map, so callers' changes persist in this object. A role type without
     * a case gets a fresh empty map, so adding to it or deleting from it is silently lost.
     */
    public Map<String, CollabUserInfo> getSelectedUsers(SCMediaConstants.RolesType type) {
        Map<String, CollabUserInfo> result = new HashMap<String, CollabUserInfo>();
        switch (type) {
            case AUTHORS: {
                result = this.authorsMap;
                break;
            }
            case COMMENTERS: {
                result = this.commentarsMap;
                break;
            }
            case READERS: {
                result = this.readersMap;
                break;
            }
            case MANAGER: {
                result = this.managersMap;
                break;
            }
            case CURATOR: {
                result = this.curatorsMap;
                break;
            }
            case MODERATOR: {
                result = this.moderatorsMap;
                break;
            }
            default: {
                // Nothing to do here
            }
        }
        return result;
    }

    public void addToSelectedUsers(SCMediaConstants.RolesType type, CollabUserInfo userInfo) {
        Map<String, CollabUserInfo> result = this.getSelectedUsers(type);
        // The user oid is the key, so adding a second user with the same oid replaces the earlier
        // entry.
        result.put(userInfo.getUserOid(), userInfo);
    }

    public void deleteSelectedUser(SCMediaConstants.RolesType type, String oid) {
        Map<String, CollabUserInfo> result = this.getSelectedUsers(type);
        result.remove(oid);
    }
}
