package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

import java.util.Map;

/**
 * Utility methods for declaration requests.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DeclarationUtils {

    /**
     * The prefix of the label which is associated with a declaration.
     */
    public static final String LABEL_PREFIX = "decl-";

    /**
     * Add parameter to the declaration request.
     *
     * @param reqMap    map of request parameters
     * @param prjID     repository id
     * @param source    {@link de.elvotec.idea.bb.attr.AttributeConstants.Source}
     * @param path      the path to declaration file
     */
    public static void setDeclarationRequestParameter(Map<String, String> reqMap, String prjID, AttributeConstants.Source source, String path) {
        // A null map makes the whole call a no-op; each parameter below is added only when given,
        // so absent values leave existing entries untouched.
        if (reqMap != null) {
            if (prjID != null) {
                reqMap.put("txProjectID", prjID);
            }

            // UNSPECIFIED adds no object class entry; any other source is stored as its index in
            // decimal text. A null source would throw here, since getIndex is called on it.
            if (source != AttributeConstants.Source.UNSPECIFIED) {
                reqMap.put("objectclass", String.valueOf(source.getIndex()));
            }

            if (path != null) {
                reqMap.put("path", path);
            }
        }
    }
}
