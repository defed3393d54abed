package de.elvotec.config.api;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.i18n.CisResourceBundle;

/**
 * Class for handling of configuration queries in the LiveServer management
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class LsConfigurationQuery
{
    /** Name for the parameter filter */
    private String  name;
    /** Description for the parameter filter */
    private String  description;
    /** Key for the parameter filter */
    private String  key;
    /** Value for the parameter filter */
    private String  value;
    /** Default value for the parameter filter */
    private String  standardValue;
    /** Remove query */
    private boolean reset;


    /**
     * Configuration query.
     *
     * @param aName           Name for the parameter filter. NULL for no filter.
     * @param aDescription    Description for the parameter filter. NULL for no filter.
     * @param aKey            Key for the parameter filter. NULL for no filter.
     * @param aValue          Value for the parameter filter. NULL for no filter.
     * @param aStandardValue  Default value for the parameter filter. NULL for no filter.
     */
    public LsConfigurationQuery(final String aName, final String aDescription, final String aKey, final String aValue, final String aStandardValue) {
        // Null in any field means that field does not filter.
        name          = aName;
        description   = aDescription;
        key           = aKey;
        value         = aValue;
        standardValue = aStandardValue;
        // A new query is never in reset mode, so getters return the stored fields.
        reset         = false;
    }
    
    
    /**
     * Configuration query.
     */
    public LsConfigurationQuery() {
        // All fields null, so isActive returns false.
        this(null, null, null, null, null);
    }
    

    /**
     * Returns the name for the parameter filter
     * @return Name or emtpy string (after reset)
     */
    public String getName() {
    	// In reset mode the getters return "" rather than null; configurationFilter then treats
    	// each field as an empty pattern instead of skipping it.
    	if (reset) {
        	return "";
        }
    	
    	return name;
    }
    

    /**
     * Returns the description for the parameter filter
     * @return description or emtpy string (after reset)
     */
    public String getDescription() {
        if (reset) {
        	return "";
        }
    	
    	return description;
    }
    

    /**
     * Returns the key for the parameter filter
     * @return key or emtpy string (after reset)
     */
    public String getKey() {
        if (reset) {
        	return "";
        }
    	
    	return key;
    }
    

    /**
     * Returns the value for the parameter filter
     * @return value or emtpy string (after reset)
     */
    public String getValue() {
        if (reset) {
        	return "";
        }
    	
    	return value;
    }
    

    /**
     * Returns the default value for the parameter filter
     * @return default value or emtpy string (after reset)
     */
    public String getStandardValue() {
        if (reset) {
        	return "";
        }
    	
    	return standardValue;
    }
    

    /**
     * Update current configuration query with data from the request
     *
     * @param req  Current servlet request
     */
    public void updateFromRequest(final WebletRequest req) {
        // Every field is overwritten, so a parameter missing from the request clears that filter.
        // The reset flag is not changed here.
        name          = getReqValue(LsConfigurationConstants.PARAM_NAME, req);
        description   = getReqValue(LsConfigurationConstants.PARAM_DESCRIPTION, req);
        key           = getReqValue(LsConfigurationConstants.PARAM_KEY, req);
        value         = getReqValue(LsConfigurationConstants.PARAM_VALUE, req);
        standardValue = getReqValue(LsConfigurationConstants.PARAM_DEF_VALUE, req);
    }


    /**
     * Reads a request parameter value.
     * @param param Request parameter for the current value.
     * @param req   Current servlet request
     * @return request parameter value or null if no request parameter is set ot if the string is empty.
     */
    private String getReqValue(final String param, final WebletRequest req) {
        String result = req.getParameter(param);
        // Empty input is turned into null so that a blank form field means no filter rather than a
        // pattern that matches only empty text.
        if (result != null && StringUtils.isEmptyString(result)) {
            result = null;
        }

        return result;
    }


    /**
     * Check if the current configuration query is activated.
     * @return Returns TRUE if at least one configuration value is set.
     */
    public boolean isActive() {
        // Reads the fields directly, so a query in reset mode with stored values still counts as
        // active.
        if (name == null && description == null && key == null && value == null && standardValue == null) {
            return false;
        }

        return true;
    }


    /**
     * Set configuration query for reset mode.
     * @param aReset reset mode
     */
    public void setReset(boolean aReset) {
        reset = aReset;
    }


    /**
     * Get reset setting of configuration query.
     * @return Returns TRUE, if the configuration query has to be reseted.
     */
    public boolean isReset() {
        return reset;
    }
    
    
    /**
     * Get a filter string for the current configuration query
     * @param rsrc Current language ressource
     * @return Filter string with the values.
     */
    public String getFilterString(final CisResourceBundle rsrc) {
        StringBuilder result = new StringBuilder();
        
        // Set after the first written term so that later terms are preceded by ", "; for name "a*"
        // and key "b" the result is name=a*, key=b with localized labels.
        boolean addAnd = false;
        // Uses the stored fields, ignoring reset mode, so the string shows the filter even while
        // getters return empty strings.
        if (name != null) {
            result.append(rsrc.get("lbl-name")).append('=').append(name);
            addAnd = true;
        }
        if (description != null) {
            if (addAnd)  result.append(", "); 
            result.append(rsrc.get("lblDescription")).append("=").append(description);
            addAnd = true;
        }
        if (key != null) {
            if (addAnd)  result.append(", "); 
            result.append(rsrc.get("hflKey")).append("=").append(key);
            addAnd = true;
        }
        if (value != null) {
            if (addAnd)  result.append(", "); 
            result.append(rsrc.get("hdrValue")).append("=").append(value);
            addAnd = true;
        }
        if (standardValue != null) {
            if (addAnd)  result.append(", "); 
            result.append(rsrc.get("hflStandardValue")).append("=").append(standardValue);
        }

        return result.toString();
    }
}
