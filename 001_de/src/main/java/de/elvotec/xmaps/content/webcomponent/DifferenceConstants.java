/*
 * Shared constants for the difference views: the page size of 20 rows used by DiffObjectContext
 * and the names of the value keys for project, web component, content, version and zip name.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DifferenceConstants
{
    public final static int MAX_ROW = 20;
    
    /*
     * Value Keys
     */
    public final static String VALUE_PROJECT = "txProject";
    public final static String VALUE_WEB_COMP = "txWebComp";
    public final static String VALUE_CONTENT = "txContent";
    public final static String VALUE_VERSION = "txVersion";
    public final static String VALUE_ZIP_NAME = "txZipName";
    
}
