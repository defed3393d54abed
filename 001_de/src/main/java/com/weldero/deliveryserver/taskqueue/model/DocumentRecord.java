package com.weldero.deliveryserver.taskqueue.model;

import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.searchengine.ExprConstraintInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document for the search engine: a content in one language with the attributes that are
 * indexed, or a hit of a search.
 */
public class DocumentRecord implements Serializable, Cloneable {

    /**
     * Changing this value makes records serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String prjID;

    private String cntID;

    private String langID;

    private String mimeType;

    /**
     * Starts at 0, not -1, so an unknown size must be set to -1 explicitly.
     */
    private int blobSize;

    private boolean external;

    private String seTaskGuid;

    /**
     * A LinkedHashMap keeps the attributes in insertion order; clone() keeps that order too.
     */
    private Map<String, String[]> attributes = new LinkedHashMap<String, String[]>();

    private Map<String, String> attributeTypes = new HashMap<String, String>();

    private Map<String, Object> languages = new HashMap<String, Object>();

    private List<ExprConstraintInfo> constraintInformations = new ArrayList<ExprConstraintInfo>();

    /** The content the record was built from; not sent anywhere. */
    private transient StandardContent standardContent;

    public String getPrjID() {
        return prjID;
    }

    public void setPrjID(String prjID) {
        this.prjID = prjID;
    }

    public String getCntID() {
        return cntID;
    }

    public void setCntID(String cntID) {
        this.cntID = cntID;
    }

    /**
     * @return the language (locale string) of the document
     */
    public String getLangID() {
        return langID;
    }

    public void setLangID(String langID) {
        this.langID = langID;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return the size of the content data, -1 if unknown
     */
    public int getBlobSize() {
        return blobSize;
    }

    public void setBlobSize(int blobSize) {
        this.blobSize = blobSize;
    }

    /**
     * @return true for a hit that is no content of this server
     */
    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getSeTaskGuid() {
        return seTaskGuid;
    }

    public void setSeTaskGuid(String seTaskGuid) {
        this.seTaskGuid = seTaskGuid;
    }

    /**
     * @return the indexed attributes, values by name
     */
    public Map<String, String[]> getAttributes() {
        return attributes;
    }

    /**
     * @return the search engine field types of the attributes, by name
     */
    public Map<String, String> getAttributeTypes() {
        return attributeTypes;
    }

    /**
     * @return per indexing connector, the languages handled before
     */
    public Map<String, Object> getLanguages() {
        return languages;
    }

    public List<ExprConstraintInfo> getConstraintInformations() {
        return constraintInformations;
    }

    public StandardContent getStandardContent() {
        return standardContent;
    }

    public void setStandardContent(StandardContent standardContent) {
        this.standardContent = standardContent;
    }

    /**
     * @return a copy whose maps and lists can be changed without changing this record
     */
    @Override
    public DocumentRecord clone() {
        try {
            // super.clone() copies every field by reference, so the maps and the list would be
            // shared until replaced below. The transient standardContent stays shared.
            DocumentRecord result = (DocumentRecord) super.clone();
            result.attributes = new LinkedHashMap<String, String[]>();
            for (Map.Entry<String, String[]> entry : attributes.entrySet()) {
                // The value arrays are copied too, so changing an element in the copy leaves this
                // record unchanged. Null values stay null.
                result.attributes.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().clone());
            }
            result.attributeTypes = new HashMap<String, String>(attributeTypes);
            // Only the containers are new: the language values and the constraint infos are the
            // same objects in both records.
            result.languages = new HashMap<String, Object>(languages);
            result.constraintInformations = new ArrayList<ExprConstraintInfo>(constraintInformations);
            return result;
        } catch (CloneNotSupportedException ex) {
            // Cannot happen because the class implements Cloneable. It is rethrown unchecked so
            // clone() needs no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        // Only attribute names are printed, never their values.
        return "DocumentRecord{prjID=" + prjID + ",cntID=" + cntID + ",langID=" + langID + ",external=" + external + ",attributes=" + attributes.keySet() + '}';
    }
}
