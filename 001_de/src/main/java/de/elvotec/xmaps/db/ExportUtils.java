/*
 * Integer codes for the definition edit modes and the tabs, session keys for export state, and a
 * resolver that turns an alias attribute into a definition's display name.
 */
package de.elvotec.xmaps.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

@RevisionInfo(
    revision = "$Revision: 68018 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ExportUtils {
    /**
     * The four modes are the distinct values 0 to 3 and are compared as plain ints.
     */
    public final static int DEFINITION_MODE_NEW = 0;
    public final static int DEFINITION_MODE_EDIT = 1;
    public final static int DEFINITION_MODE_COPY = 2;
    public final static int DEFINITION_MODE_DELETE = 3;

    public final static String PARAM_DEF_MODE = "txDefMode";
    public final static String PARAM_DESCRIPTION = "txDescription";

    public final static String SESSION_GROUPS = "de.elvotec.xmaps.db.ExportWeblet.groups";
    public final static String SESSION_DEFINITION = "de.elvotec.xmaps.db.ExportWeblet.definition";
    public final static String SESSION_EXPORT_ALIAS = "de.elvotec.xmaps.db.ExportWeblet.exportAlias";

    public final static int TAB_EXPORT = 0;
    public final static int TAB_REPORTS = 1;

    /**
     * Resolution order: the value of the alias's "name" child, then the caller's default if the
     * alias is named "default", then the alias name itself. A null alias yields the default.
     * Example: an alias "weekly" with no name child returns "weekly".
     */
    public static String getImexDefinitionName(Attribute aAlias, String aDefaultName) {
        String exportName;
        if( aAlias != null ) {
            String exportAlias = aAlias.getName();
            exportName = exportAlias;
            // A null result means there is no name child, and the branches below handle that case.
            Attribute aliasAttr = BAO.Attribute().getAttributeByNameNoEx( aAlias, ExportConstants.VALUE_NAME );
            if( aliasAttr != null ) {
                exportName = BAO.Attribute().get( aliasAttr );
            } else if( exportAlias.equals( ExportConstants.DEFAULT_EXPORT_ALIAS ) ) {
                exportName = aDefaultName;
            }
        } else {
            exportName = aDefaultName;
        }
        return exportName;
    }
}
