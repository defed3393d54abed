package de.elvotec.liveserver.portlet;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import org.apache.commons.collections.BidiMap;

/**
 * Store entry of the portlet id abbreviations (registry "reddot.idea.portletabbr"): portlet id ->
 * abbreviation, and back.
 */
@SuppressWarnings("unchecked")
public class PortletAbbreviationConfiguration extends MapStoreEntry<String, String> {
    /**
     * Kept as a BidiMap because the lookup from abbreviation to id needs getKey().
     */
    private final BidiMap map;

    public PortletAbbreviationConfiguration(BidiMap map) {
        super(map);
        this.map = map;
    }

    /**
     * @return the abbreviation of the portlet id, or null
     */
    public String getAbbreviation(String portletId) {
        // Looks up portlet id to abbreviation.
        return (String) map.get(portletId);
    }

    /**
     * @return the portlet id of the abbreviation, or null
     */
    public String getPortletId(String abbreviation) {
        // A BidiMap keeps its values unique, so an abbreviation maps back to exactly one portlet
        // id.
        return (String) map.getKey(abbreviation);
    }
}
