package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.mlsupport.dom.support.XViewable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Container for the data of a web component.
 * 
 * @version $Revision: 61735 $ $Name: 16.0.0.687_201612052302 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractWebComponentData {

    private boolean active;

    private boolean cmsNotDisplay;

    private String description;

    private String name;

    private String accessConstraint;

    private String version;
    
    private ListOrderedMap parameters;
    
    private List<StandardContent> standardContents;
    
    private Map<String, String> localisedDescription;

    // Protected methods
    protected List<StandardContent> initStandardContents(Attribute standardContentsAttr) {

        int childsSize = 0;

        if (standardContentsAttr != null) {
            childsSize = standardContentsAttr.childsSize();
        }

        // The array is sized by the child count, and each item is placed at its seq-order rather
        // than in iteration order. Therefore seq-order values must be 0..count-1 and unique. A
        // value of count or more throws, and gaps leave null entries in the list.
        StandardContent[] standardContentArray = new StandardContent[childsSize];


        // A null standardContentsAttr gives an empty array. The loop then depends on
        // getChildIterator accepting null.
        for (Attribute itemAttr : BAO.Attribute().getChildIterator(standardContentsAttr)) {
            Attribute seqOrderAttr = BAO.Attribute().getChildByNameNoEx(itemAttr,
                    "seq-order");

            // the sequence order determines the position in the result list
            int pos = BAO.Attribute().getIntValue(seqOrderAttr);
            String pageType = getUserAttributeValue(itemAttr,
                    "standardPageType");
            String contentId = getUserAttributeValue(itemAttr,
                    "standardContentId");
            String stylesheet = getUserAttributeValue(itemAttr,
                    "standardContentStylesheet");
            StandardContent standardContent = new StandardContent(contentId, stylesheet,
                    pageType);

            standardContentArray[pos] = standardContent;

        } // end for
        // Arrays.asList returns a fixed-size list over the array, so add and remove throw,
        // although set is still allowed.
        List<StandardContent> result = Arrays.asList(standardContentArray);
        return result;
    }

    protected ListOrderedMap initParameters( Attribute rootAttr) {

        ListOrderedMap result = new ListOrderedMap();

        // access the parameters attribute
        Attribute paramsAttr = BAO.Attribute().getChildByNameNoEx(rootAttr,
                "parameters");

        if (paramsAttr != null) {

            // Parameters are keyed by name in child order. A duplicate name keeps the position of
            // its first occurrence but holds the later Parameter.
            Attribute[] paramAttrs = AttributeHelper.getOrderedChildren(paramsAttr);

            Parameter[] paramArray = new Parameter[paramAttrs.length];
            int j = 0;

            // iterate over the parameter attributes
            for (Attribute itemAttr : paramAttrs) {

                // real data in this attributes
                String name = getUserAttributeValue(itemAttr,
                        "name");
                String description = getUserAttributeValue(itemAttr,
                        "description");
                String source = getUserAttributeValue(itemAttr,
                        "source");
                String defaultValue = getUserAttributeValue(itemAttr,
                        "defaultValue");
                // A missing or non-numeric valueType falls back to 1, going by the second argument
                // to toInt.
                int valueType = BasicStringTool
                        .toInt(
                                getUserAttributeValue(itemAttr,
                                        "valueType"),
                                1);
                String valueExpression = getUserAttributeValue(itemAttr,
                        "valueExpression");

                String constraint = getUserAttributeValue(itemAttr,
                        "webModuleParamConstraint");

                // Both localised maps use the CMS GUI locale ids. Only locales with a non-empty
                // value appear in them.
                LocaleHelper helper = LocaleHelper.getInstance();
                Map<String, String> localisedName = getLocalisedField(itemAttr,
                        "name",
                        helper.getCmsGuiLocaleIds());

                Map<String, String> localisedDescription = getLocalisedField(itemAttr,
                        "description",
                        helper.getCmsGuiLocaleIds());                

                // finally create container for these data
                Parameter webModParam = new Parameter(name, description, source,
                        defaultValue, valueType, valueExpression, constraint,
                        localisedName, localisedDescription);

                // and store
                paramArray[j++] = webModParam;

            } // end for

            // skip null entries
            for (int i = 0; i < paramArray.length; i++) {
                if (paramArray[i] != null) {
                    result.put(paramArray[i].getName(), paramArray[i]);
                }
            }
        }


        return result;
    }

    /**
     * @return the accessConstraint
     */
    public String getAccessConstraint() {
        return accessConstraint;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the cmsNotDisplay
     */
    public boolean isCmsNotDisplay() {
        return cmsNotDisplay;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return this.description;
    }

    public String getLocalisedDescription(String localeId) {
        String currentDescription = null;
        // The fallback also applies when the locale key is present but mapped to null. A missing
        // locale or a missing map falls back to the plain description, which may itself be null.
        if (localisedDescription != null && localisedDescription.containsKey(localeId)) {
            currentDescription = localisedDescription.get(localeId);
        }
        if (currentDescription == null) {
            currentDescription = getDescription();
        }

        return currentDescription;
    }

    /**
     * @return the localised descriptions
     */
    protected Map<String, String> getLocalisedDescription() {
        return localisedDescription;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Accessor
     */
    protected void setAccessConstraint(String accessConstraint) {
        this.accessConstraint = accessConstraint;
    }

    /**
     * Accessor
     */
    protected void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Accessor
     */
    protected void setCmsNotDisplay(boolean cmsNotDisplay) {
        this.cmsNotDisplay = cmsNotDisplay;
    }

    /**
     * Accessor
     */
    protected void setDescription(String description) {
        this.description = description;
    }

    /**
     * Accessor
     */
    protected void setName(String name) {
        this.name = name;
    }

    /**
     * @return the standardContents
     */
    public List<StandardContent> getStandardContents() {
        return standardContents;
    }

    /**
     * @param standardContents
     *            the standardContents to set
     */
    protected void setStandardContents(List<StandardContent> standardContents) {
        this.standardContents = standardContents;
    }

    /**
     * @return the parameters
     */
    public ListOrderedMap getParameters() {
        return parameters;
    }

    /**
     * @param parameters
     *            the parameters to set
     */
    public void setParameters(ListOrderedMap parameters ) {
        this.parameters = parameters;
    }

    protected void setVersion(String version){
        this.version = version;
    }
    
    public String getVersion() {
        return version;
    }
    
    /**
     * Get an attribute from the attribute tree by name and return string value. This is a method
     * that will be of use in the respective implementation.
     * 
     * @param rootAttr
     *            the root attribute branch from which to start to search
     * @param attrName
     *            the name of the attribute the value which is needed
     * @return the value of the supplied attribute name
     */
    protected String getUserAttributeValue(Attribute rootAttr, String attrName) {

        String result = null;

        Attribute dataAttr = BAO.Attribute().getAttributeByNameNoEx(rootAttr, attrName);
        if (dataAttr != null) {
            result = dataAttr.getValue();
        }

        return result;
    }

    protected String getUserAttributeValue(Attribute rootAttr, String attrName,
            String defaultValue) {
        String result = null;

        result = getUserAttributeValue(rootAttr, attrName);
        // Empty as well as missing values are replaced by the default, so an attribute that is
        // explicitly blank cannot be returned.
        if (BasicStringTool.isEmptyString(result)) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Get an attribute from the attribute tree by name, check for locale attributes parse values
     * from them and return as Map.
     * 
     * @param rootAttr
     *            the root attribute branch from which to start to search
     * @param attrName
     *            the name of the attribute the value which is needed
     * @return a Map of locale id/value pairs, empty Map if attribute name not found or valid locale
     *         settings do not exist ( empty locale attribute or all attribute values are '')
     */
    protected Map<String, String> getLocalisedField(Attribute rootAttr,
            String attrName, String[] localeId) {

        // Localised values are read from the "rdeloc" child of the named attribute, one grandchild
        // per locale id. Locales without a child or with an empty value are omitted.
        Map<String, String> localisedField = null;
        Attribute dataAttr = BAO.Attribute().getAttributeByNameNoEx(rootAttr, attrName);

        if (dataAttr != null) {
            Attribute locAttr = BAO.Attribute()
                    .getChildByNameNoEx(dataAttr,
                            "rdeloc");

            if (locAttr != null) {
                // A null localeId array throws here, but only when an rdeloc child exists.
                localisedField = new HashMap<>(localeId.length);
                for (int i = 0; i < localeId.length; i++) {
                    String key = localeId[i];
                    Attribute locValueAttr = BAO.Attribute().getChildByNameNoEx(locAttr, key);
                    if (locValueAttr != null) {
                        String value = locValueAttr.getValue();
                        if (value != null && value.length() > 0) {
                            localisedField.put(key, value);
                        }
                    }
                }

            }

        }
        if (localisedField == null) {
            // The empty fallback is immutable, whereas a found rdeloc gives a mutable HashMap,
            // possibly empty. Callers must not add to the result.
            localisedField = Collections.emptyMap();
        }

        return localisedField;
    }


     
    /**
     * @param localisedDescription
     *            the localised descriptions to set
     */
    protected void setLocalisedDescription(Map<String, String> localisedDescription) {
        this.localisedDescription = localisedDescription;
    }

    // Inner classes
      /**
     * Contains the content element p references and stylesheet for a content snippet to be used by
     * a web component.
     * 
     * @version $Revision: 61735 $ $Name: 16.0.0.687_201612052302 $
     */
    @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class StandardContent implements XViewable {
        private String pageType;

        private String contentId;

        private String stylesheet;

        /**
         * Instances are created only by initStandardContents, but the public setters allow later
         * changes.
         */
        private StandardContent(String contentId, String stylesheet, String pageType) {
            this.contentId = contentId;
            this.stylesheet = stylesheet;
            this.pageType = pageType;
        }

        /**
         * @return the contentId
         */
        public String getContentId() {
            return contentId;
        }

        /**
         * @param contentId
         *            the contentId to set
         */
        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        /**
         * @return the pageType
         */
        public String getPageType() {
            return pageType;
        }

        /**
         * @param pageType
         *            the pageType to set
         */
        public void setPageType(String pageType) {
            this.pageType = pageType;
        }

        /**
         * @return the stylesheet
         */
        public String getStylesheet() {
            return stylesheet;
        }

        /**
         * @param stylesheet
         *            the stylesheet to set
         */
        public void setStylesheet(String stylesheet) {
            this.stylesheet = stylesheet;
        }

        /* private fields for XViewable */
        private static final List<String> xviewableFieldOrder = Arrays.asList(new String[] {
            "pageType",
            "contentId", 
            "stylesheet"
            });

        @Override
        public String getCollectionElementName(String collectionName) {
            // Returning null here means no element name is given for collections. StandardContent
            // has no collection fields.
            return null;
        }

        @Override
        public List<String> getFieldOrder() {
            return xviewableFieldOrder;
        }
    }
    


}
