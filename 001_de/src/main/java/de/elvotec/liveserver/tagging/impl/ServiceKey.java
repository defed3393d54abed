package de.elvotec.liveserver.tagging.impl;

import de.elvotec.dbaccess.helper.DBIdent;

/**
 * Key of a tagging service in the tagging service factory: which service, for which database.
 */
public class ServiceKey {

    /**
     * The tagging services.
     */
    public enum ServiceId {
        TAGGINGSERVICE,
        TAGCLOUDDEFINITIONSERVICE,
        TAGGING_CONFIGURATION_SERVICE
    }

    private final ServiceId serviceId;
    private final DBIdent dbIdent;

    /**
     * serviceId must not be null, because hashCode and equals rely on it.
     */
    public ServiceKey(ServiceId serviceId, DBIdent dbIdent) {
        this.serviceId = serviceId;
        this.dbIdent = dbIdent;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    /**
     * @return the database, or null for a service of all databases
     */
    public DBIdent getDbIdent() {
        return dbIdent;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServiceKey)) {
            return false;
        }
        ServiceKey other = (ServiceKey) obj;
        // Enum constants can be compared by identity. A null database equals only another null
        // database.
        return serviceId == other.serviceId && (dbIdent == null ? other.dbIdent == null : dbIdent.equals(other.dbIdent));
    }

    @Override
    public int hashCode() {
        // This agrees with equals: a null database adds 0, so a key for all databases hashes as
        // serviceId.hashCode() * 31.
        return serviceId.hashCode() * 31 + (dbIdent == null ? 0 : dbIdent.hashCode());
    }

    @Override
    public String toString() {
        // An example is "TAGGINGSERVICE" for all databases, or "TAGGINGSERVICE:" followed by the
        // database.
        return serviceId + (dbIdent == null ? "" : ":" + dbIdent);
    }
}
