/*
 * Weblet interface that adds access to a project and an XSRF content string, both returned as
 * plain strings.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface XmapsWebletInterface extends WebletInterface
{
    String getProject();

    String getXsrfContent();
}
