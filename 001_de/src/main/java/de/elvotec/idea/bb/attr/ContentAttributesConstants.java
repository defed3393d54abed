/*
 * Defines a single string constant, the prefix "idea.icntattr.", for content-attribute weblet
 * keys.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentAttributesConstants {

    // Content attribute weblet
    public static final String PREFIX = "idea.icntattr.";

}
