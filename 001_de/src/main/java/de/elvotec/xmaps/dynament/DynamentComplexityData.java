/*
 * Accumulates a running complexity total for a name stored in lower case; the nested
 * DynamentComplexityDatas map groups such entries by dynament type and then by string key.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

import java.util.EnumMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentComplexityData {

    public static class DynamentComplexityDatas extends EnumMap<DynaMentConstants.DynamentType, Map<String, DynamentComplexityData>> {

        private static final long serialVersionUID = 1L;

        /**
         * constructor
         */
        public DynamentComplexityDatas() {
            super(DynaMentConstants.DynamentType.class);
        }

    }

    private int complexity;

    private final String text;

    /**
     * constructor
     */
    public DynamentComplexityData(String aName) {
    	// Lower-casing here makes the stored text independent of the caller's casing.
    	text = StringUtils.toLowerCase(aName);
    }

    /**
     * get complexity
     */
    public int getComplexity() {
        return complexity;
    }

    /**
     * add complexity
     */
    public void addComplexity(int complexity) {
        // Adds to the stored total, so 3 and then 4 gives 7, and a negative amount lowers it.
        this.complexity += complexity;
    }

    /**
     * get text
     */
    public String getText() {
        return text;
    }

}
