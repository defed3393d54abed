/*
 * Pairs a UserIdentity, fixed at construction, with changeable first name, last name and email
 * strings. The three strings stay null until their setters are called.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.user.UserIdentity;

@RevisionInfo(revision = "$Revision:  $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserIdentityCollab {

    /**
     * Final, so the wrapped identity cannot be swapped after construction; only the three name and
     * email fields change.
     */
    private final UserIdentity userIdentity;
    private String collabFirstName;
    private String collabLastName;
    private String collabEmail;

    /**
     * Stores the given identity as is, without any null check.
     */
    public UserIdentityCollab(final UserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    public UserIdentity getUserIdentity() {
        return this.userIdentity;
    }

    public String getCollabFirstName() {
        return collabFirstName;
    }

    public void setCollabFirstName(String collabFirstName) {
        this.collabFirstName = collabFirstName;
    }

    public String getCollabLastName() {
        return collabLastName;
    }

    public void setCollabLastName(String collabLastName) {
        this.collabLastName = collabLastName;
    }

    public String getCollabEmail() {
        return collabEmail;
    }
    
    public void setCollabEmail(String collabEmail) {
        this.collabEmail = collabEmail;
    }
}
