/*
 * String keys for a database information weblet: its default method and alias, element ids for
 * resource, definition and form parts, and resource keys for the property and value labels and the
 * title.
 */
package de.elvotec.idea.sis;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface DbInfoWebletConstants {

    /**
     * Method name used when a request does not name a method.
     */
    public final String DB_INFO_WEBLET_DEFAULT_METHOD = "list";
    public final String DB_INFO_WEBLET_ALIAS = "idbiw";
    public final String ID_RSRC = "rsrc";
    public final String ID_DEF = "def";

    // Form
    public final String ID_FORM = "form";
    public final String ID_WINDOW = "window";
    public final String ID_PANEL = "panel";
    public final String ID_TABLE = "table";
    public final String NAME = "name";

    public final String RSRC_PROPERTY = "infoSysProp";
    public final String RSRC_VALUE = "infoSysValue";
    public final String DBI0001F = "DBI0001F";
    public final String RSRC_TITLE_DB_INFO = "titDatabaseInformation";

    /**
     * Resource name of a class file, not a class reference.
     */
    public final String DATABASE_CLASS = "Database.class";

}
