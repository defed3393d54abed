/*
 * Parses the include settings of a tag target from semicolon-separated lists of comma-separated
 * entries and records whether every entry was well formed. Include modes, metainfo and context
 * tags each become a map from the first part of an entry to its second. The second part is first
 * checked against the values the matching TagParameter allows. The raw strings are kept unchanged
 * for the getters, and isValid reports the outcome.
 */
package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.tagging.TagParameter;
import de.elvotec.liveserver.tagging.TaggingConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TagTargetIncludeMode {
    private TaggingConstants.TagTargetType targetType;
    private Map<String, String> includeModes;
    private String includeModeString;
    private Map<String, String> metainfo;
    private String metainfoString;
    private Map<String, String> contextTags;
    private String contextTagsString;
    private String contextMode;
    private String contextModeString;
    /**
     * Starts true and is only ever cleared. A missing target type, or any malformed or disallowed
     * entry, sets it to false.
     */
    private boolean valid = true;

    public TagTargetIncludeMode(TaggingConstants.TagTargetType targetType, String includeMode, String metainfo, String contextTags, String contextMode) {
        this.includeModeString = includeMode;
        this.metainfoString = metainfo;
        this.contextTagsString = contextTags;
        this.contextModeString = contextMode;
        // A null target type marks the object invalid but does not stop the lists from being
        // parsed.
        if (targetType == null) {
            valid = false;
        }

        this.targetType = targetType;

        if (!StringUtils.isBlank(includeMode)) {

            this.includeModes = new HashMap<String, String>();
            String[] modes = includeMode.split(";");
            for (String string : modes) {
                String[] modeArr = string.split(",");
                // An entry without a comma gets the mode notag, so a;b,X yields a=notag and b=X
                // when X is allowed.
                if (modeArr.length == 1) {
                    this.includeModes.put(modeArr[0], "notag");
                } else if (modeArr.length == 2) {
                    // For pairs the second element is checked against the allowed include modes,
                    // as for metainfo and context tags.
                    if (!TagParameter.INCLUDE_MODE.possibleValuesContains(modeArr[1])) {
                        valid = false;
                        // Stops at the first rejected entry; the entries read before it stay in
                        // the map.
                        break;
                    }
                    this.includeModes.put(modeArr[0], modeArr[1]);
                } else {
                    // Entries with three or more parts, as in a,b,c, are malformed.
                    valid = false;
                    break;
                }
            }
        }

        if (!StringUtils.isBlank(metainfo)) {
            this.metainfo = new HashMap<String, String>();
            String[] metas = metainfo.split(";");
            for (String string : metas) {
                String[] metatArr = string.split(",");
                // Metainfo entries need exactly two parts. An empty segment, as in a,b;;c,d,
                // splits into one part and makes the object invalid.
                if (metatArr.length == 2) {
                    if (!TagParameter.INCLUDE_METAINFO.possibleValuesContains(metatArr[1])) {
                        valid = false;
                        break;
                    }
                    this.metainfo.put(metatArr[0], metatArr[1]);
                } else {
                    valid = false;
                    break;
                }
            }
        }

        if (!StringUtils.isBlank(contextTags)) {

            this.contextTags = new HashMap<String, String>();
            String[] tags = contextTags.split(";");
            for (String string : tags) {
                String[] contextArr = string.split(",");
                if (contextArr.length == 2) {

                    if (!TagParameter.CONTEXT_TAGS.possibleValuesContains(contextArr[1])) {
                        valid = false;
                        break;
                    }

                    this.contextTags.put(contextArr[0], contextArr[1]);
                } else {
                    valid = false;
                    break;
                }

            }
        }

        // A context mode outside the allowed values is dropped: the field stays null and validity
        // is unaffected. The raw string is still kept.
        if (TagParameter.CONTEXT_MODE.possibleValuesContains(contextMode)) {
            this.contextMode = contextMode;
        }
    }

    public TaggingConstants.TagTargetType getTargetType() {
        return targetType;
    }

    public boolean isValid() {
        return valid;
    }

    public String getIncludeModeString() {
        return includeModeString;
    }

    public String getMetainfoString() {
        return metainfoString;
    }

    public String getContextTagsString() {
        return contextTagsString;
    }

    public String getContextModeString() {
        return contextModeString;
    }
}
