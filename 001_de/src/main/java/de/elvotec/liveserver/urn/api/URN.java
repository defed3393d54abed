package de.elvotec.liveserver.urn.api;

import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;

/**
 * A uniform resource name <code>urn:nid:type:id</code> that names an object of the server: the
 * namespace (nid, e.g. "reddot"), the type of the object (e.g. "user") and its id. In the string form
 * the id is hex encoded so that it holds no ':'.
 */
public abstract class URN implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String nid;
    private final String type;
    private final String id;

    /**
     * Every part is required, so equals and hashCode never meet a null.
     */
    protected URN(String nid, String type, String id) {
        if (nid == null || type == null || id == null) {
            throw new InvalidURNException("nid, type and id are required: " + nid + ":" + type + ":" + id);
        }
        this.nid = nid;
        this.type = type;
        this.id = id;
    }

    protected URN(URN urn) {
        this(urn.getNid(), urn.getType(), urn.getId());
    }

    /**
     * Checks the parts of an urn string split at ':': exactly four parts, the first "urn".
     *
     * @throws InvalidURNException if the parts are no urn
     */
    protected static void assertUrnStringParts(String[] s) {
        // "urn:reddot:user" splits into three parts and fails here.
        if (s.length < 4) {
            throw new InvalidURNException("not all required parts given");
        }
        if (s.length > 4) {
            throw new InvalidURNException("unknown part after id");
        }
        if (!"urn".equals(s[0])) {
            throw new InvalidURNException("urn must start with 'urn:'");
        }
    }

    public String getNid() {
        return nid;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the three parts are compared, so URNs of different subclasses with equal parts are
        // equal.
        if (!(obj instanceof URN)) {
            return false;
        }
        URN other = (URN) obj;
        return nid.equals(other.nid) && type.equals(other.type) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return (nid.hashCode() * 31 + type.hashCode()) * 31 + id.hashCode();
    }

    /**
     * @return <code>urn:nid:type:id</code> with the id hex encoded
     */
    @Override
    public String toString() {
        // The hex encoding keeps a ':' inside the id from adding a fifth part to the string form.
        return "urn:" + nid + ":" + type + ":" + BasicStringTool.encodeToHexHex(id);
    }
}
