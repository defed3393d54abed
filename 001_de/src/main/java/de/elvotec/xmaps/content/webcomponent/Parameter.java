/*
 * Describes one named parameter, with an optional per-locale name and description that fall back
 * to the plain name and description. The public constructor chains through two private ones: the
 * five base fields are set first, then the two locale maps, then valueType and valueExpression.
 * For XViewable output it exposes a fixed list of five field names and no collection element
 * names.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.dom.support.XViewable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class Parameter implements XViewable {
    private String name;
    private String description;
    private String source;
    /**
     * The public constructor always overwrites this default with its own argument.
     */
    private int valueType = 1;
    private String valueExpression;
    private String defaultValue;
    private String constraint;
    /**
     * Keyed by locale id; either map may be null, which the localised getters treat like a missing
     * key.
     */
    private Map<String, String> localisedName;
    private Map<String, String> localisedDescription;


    private Parameter(String name, String description, String source, String defaultValue, String constraint) {
        this.name = name;
        this.description = description;
        this.source = source;
        this.defaultValue = defaultValue;
        this.constraint = constraint;
    }

    private Parameter(String name, String description, String source, String defaultValue, String constraint, Map<String, String> localisedName, Map<String, String> localisedDescription) {
        this(name, description, source, defaultValue, constraint);
        this.localisedName = localisedName;
        this.localisedDescription = localisedDescription;
    }

    /**
     * This is the only constructor callable from outside, so every external instance gets all nine
     * values from its arguments.
     */
    public Parameter(String name, String description, String source, String defaultValue, int valueType, String valueExpression, String constraint,
                     Map<String, String> localisedName, Map<String, String> localisedDescription) {
        this(name, description, source, defaultValue, constraint, localisedName, localisedDescription);
        this.valueType = valueType;
        this.valueExpression = valueExpression;
    }

    public String getConstraint() {
        return constraint;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A null map, a missing key or a key mapped to null all fall back to getName(); for example,
     * with {"de":"Breite"} and localeId "en" the plain name is returned.
     */
    public String getLocalisedName(String localeId) {
        String result = null;
        if (this.localisedName != null && this.localisedName.containsKey(localeId)) {
            result = this.localisedName.get(localeId);
        }
        if (result == null) {
            result = getName();
        }
        return result;
    }

    /**
     * Returns the stored map itself, so changes made by callers affect later getLocalisedName
     * lookups.
     */
    protected Map<String, String> getLocalisedName() {
        return localisedName;
    }

    protected void setLocalisedName(Map<String, String> localisedName) {
        this.localisedName = localisedName;
    }

    /**
     * Uses the same fallback as getLocalisedName, but ends at getDescription().
     */
    public String getLocalisedDescription(String localeId) {
        String result = null;
        if (this.localisedDescription != null && this.localisedDescription.containsKey(localeId)) {
            result = this.localisedDescription.get(localeId);
        }
        if (result == null) {
            result = getDescription();
        }
        return result;
    }

    protected Map<String, String> getLocalisedDescription() {
        return localisedDescription;
    }

    protected void setLocalisedDescription(Map<String, String> localisedDescription) {
        this.localisedDescription = localisedDescription;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }

    /**
     * Returns null for every collection name.
     */
    @Override
    public String getCollectionElementName(String collectionName) {
        return null;
    }

    @java.lang.Override
    public List<String> getFieldOrder() {
        return XVIEWABLE_FIELD_ORDER;
    }

    /**
     * valueType, valueExpression and the two locale maps are not in this order list.
     */
    private static final List<String> XVIEWABLE_FIELD_ORDER =
            Arrays.asList(
                    "name",
                    "description",
                    "source",
                    "defaultValue",
                    "constraint"
            );
}
