/*
 * Keeps URL mappings in two in-memory hash maps, so one mapping can be found by its source path or
 * by its target weblet plus target path. Paths are URL-decoded as UTF-8 when a mapping is added,
 * so lookups must pass decoded paths. A later mapping with an equal key replaces the earlier one
 * in that map.
 */
package de.elvotec.db.access.controller.urlmapping;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * All url mappings will be located in this store
 */
@RevisionInfo(revision = "$Revision: 67110 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UrlMappingStoreEntry extends DefaultStoreEntry {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Forward index keyed by the decoded pathFrom; for example "/a%20b" and "/a+b" both decode to
     * "/a b", so mappings with those paths share one key.
     */
    private final Map<String, UrlMapping> map;
    /**
     * Inverse index keyed by the target weblet together with the decoded pathTo.
     */
    private final Map<InverseKey, UrlMapping> inversMap;

    /**
     * Composite key for the inverse map; either field may be null, which hashes as 0 and equals
     * only another null field.
     */
    private static class InverseKey {
        private final String weblet;
        private final String pathTo;

        public InverseKey(String weblet, String pathTo) {
            this.weblet = weblet;
            this.pathTo = pathTo;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((pathTo == null) ? 0 : pathTo.hashCode());
            result = prime * result + ((weblet == null) ? 0 : weblet.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            InverseKey other = (InverseKey) obj;
            if (pathTo == null) {
                if (other.pathTo != null) return false;
            } else if (!pathTo.equals(other.pathTo)) return false;
            if (weblet == null) {
                if (other.weblet != null) return false;
            } else if (!weblet.equals(other.weblet)) return false;
            return true;
        }
    }

    public UrlMappingStoreEntry() {
        this.map = new HashMap<>();
        this.inversMap = new HashMap<>();
    }

    /**
     * The forward entry is stored before the inverse key is built, so if decoding pathTo throws,
     * the mapping stays reachable by pathFrom only. Failures are logged as critical and not
     * rethrown.
     */
    public void add(UrlMapping mapping) {
        try {
            this.map.put(URLDecoder.decode(mapping.getPathFrom(), "UTF-8"), mapping);
            this.inversMap.put(
                    new InverseKey(mapping.getWebletTo(), URLDecoder.decode(mapping.getPathTo(), "UTF-8")),
                    mapping);
        } catch (UnsupportedEncodingException | NullPointerException ex) {
            final String errorMsg = "Cannot add mapping (pathFrom=" + mapping.getPathFrom() + "/pathTo=" + mapping.getPathTo() + "/webletTo=" + mapping.getWebletTo() + ")";
            logger.critical(errorMsg, ex);
        }
    }

    public UrlMapping get(String pathFrom) {
        // The argument is not decoded here, so it must match the decoded form stored by add.
        return this.map.get(pathFrom);
    }

    public UrlMapping get(String weblet, String pathTo) {
        // The pathTo given here must also be in decoded form; a null weblet matches only a mapping
        // added with a null weblet.
        return this.inversMap.get(new InverseKey(weblet, pathTo));
    }

    @Override
    public boolean removeFromStore(Notification notification) {
        return containsStringAction(notification, "URL_MAPPING_CACHE_KEY");
    }
}
