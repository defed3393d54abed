package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentVersion;
import de.elvotec.dbaccess.idea.version.Version;

/**
 * A content version of the content API with access to the version record it stands for.
 */
public interface CoaContentVersionExt extends CoaContentVersion {

    /**
     * @return the version record of the database
     */
    Version getVersion();
}
