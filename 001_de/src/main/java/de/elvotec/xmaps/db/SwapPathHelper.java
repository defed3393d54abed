/*
 * Carries swap path assignments from one project to another. createSwapPathProperties writes a
 * project's used swap types into Properties. getSwapPathMappings matches those entries against
 * another project's swap paths, first by alias and then by path, and records each result as a
 * SwapPathMapping. translateSwapMapping flattens the mappings into a source-to-destination id map,
 * and getRealSwapType reads that map and turns unmatched ids into 0. The remaining helpers index
 * or sort a swap path map by id.
 */
package de.elvotec.xmaps.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@RevisionInfo(
    revision = "$Revision: 67501 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class SwapPathHelper {

    public static final String PROPERTIES_NAME = "swappath.properties";

    private SwapPathHelper() {
    }

    /**
     * usedSwapTypes must not be null. A used type with no swap path in the project adds no entry.
     */
    public static Properties createSwapPathProperties(Session aSession, Set<Integer> usedSwapTypes,String projectId) {
        Properties swapProperties = new Properties();

        Map<Integer, String[]> swapPathes = ProjectPropertyUtils.getSwapPathsAndAlias(projectId, false);

        // use only used swappaths
        Iterator<Integer> it = usedSwapTypes.iterator();
        while (it.hasNext()) {
            Integer swapType = it.next();
            String[] pathAndAlias = swapPathes.get(swapType);
            if (pathAndAlias != null) {
                // Element 0 goes into the key after the dot and element 1 becomes the value, the
                // layout getSwapPathMappings reads back. Example: type 3 with {"img", "/data/img"}
                // gives key "3.img" and value "/data/img".
                swapProperties.setProperty(swapType.toString() + "." + pathAndAlias[0], pathAndAlias[1]);
            }
        }
        return swapProperties;
    }

    public static List<SwapPathMapping> getSwapPathMappings(Properties swapProperties, String aRemoteProject) {
        List<SwapPathMapping> swapPathMappings = new LinkedList<SwapPathMapping>();
        // Lookup indexes over the target project's swap paths. If two ids share an alias or a
        // path, the later put replaces the earlier one, so one id survives per key.
        Map<String, Integer> idByAlias = new HashMap<String, Integer>();
        Map<String, Integer> idByPath = new HashMap<String, Integer>();
        Map<Integer, String[]> swapPathes = ProjectPropertyUtils.getSwapPathsAndAlias(aRemoteProject,false);

        // create lookup Maps
        for (Map.Entry<Integer, String[]> entry : swapPathes.entrySet()) {
            Integer id = entry.getKey();
            String[] aliasAndPath = entry.getValue();
            // Null or empty aliases are not indexed and can never match by alias. Paths are
            // indexed unconditionally.
            if (aliasAndPath[0] != null && aliasAndPath[0].length() > 0) {
                idByAlias.put(aliasAndPath[0], id);
            }
            idByPath.put(aliasAndPath[1], id);
        }

        // Properties iterates in hash order, so the returned list is not sorted by key or id.
        for (Map.Entry entry : swapProperties.entrySet()) {
            String key = (String) entry.getKey();
            String swapPath = (String) entry.getValue();
            String idString = key;
            String alias = "";

            // The key is split at the first dot only. "3.img" gives id "3" and alias "img",
            // "3.a.b" gives alias "a.b", and "3" gives an empty alias, which matches by path only.
            int idAliasSeparator = key.indexOf('.');
            if (idAliasSeparator != -1) {
                idString = key.substring(0, idAliasSeparator);
                alias = key.substring(idAliasSeparator + 1);
            }

            Integer matchId = null;
            // A non-numeric id part throws NumberFormatException and aborts the whole call.
            Integer id = Integer.parseInt(idString);
            // The mapping is added before matching, so each property yields exactly one list
            // entry, matched or not.
            SwapPathMapping mapping = new SwapPathMapping(alias, swapPath, id.intValue());
            swapPathMappings.add(mapping);

            // there was an alias, so try to match by alias
            if (alias != null && alias.length() > 0) {
                matchId = idByAlias.get(alias);
            }
            if (matchId == null) {
                // no match found, try to match by path
                matchId = idByPath.get(swapPath);
            }

            if (matchId != null) {
                mapping.setDestID(matchId.intValue());
                // fill dest alias and path information
                String[] aliasAndPath = swapPathes.get(matchId);
                mapping.setDestAlias(aliasAndPath[0]);
                mapping.setDestPath(aliasAndPath[1]);
            } else {
                // -1 marks a source swap path that has no counterpart in the target project.
                mapping.setDestID(-1);
            }
        }
        return swapPathMappings;
    }

    /**
     * Maps each source id to its destination id, with -1 for unmatched ones. A repeated source id
     * keeps the last mapping. A null list gives an empty map.
     */
    public static Map<Integer, Integer> translateSwapMapping(List<SwapPathMapping> swapPathMappings) {
        Map<Integer, Integer> swapMapping = new HashMap<Integer, Integer>();

        if (swapPathMappings != null) {

            for (Iterator<SwapPathMapping> it = swapPathMappings.iterator(); it.hasNext();) {
                SwapPathMapping mapping = it.next();
                swapMapping.put(mapping.getSourceID(), mapping.getDestID());
            }
        }
        return swapMapping;
    }

    /**
     * Gibt die reale SwappathID für aValue nach Abbildung auf den Zielparameter SwapMapping zurück.
     */
    public static int getRealSwapType(int aValue, Map<Integer, Integer> swapMapping) {
        int swapType = 0;
        if (swapMapping != null) {
            Integer mappedSwapType = swapMapping.get(aValue);
            if (mappedSwapType != null && mappedSwapType.intValue() > 0) {
                swapType = mappedSwapType.intValue();
            }
        }
        return swapType;
    }

    /**
     * Ermittelt aus der Liste der Swappfade [ID,{Alias, Pfad} ] eine Abbildung der Aliase auf die IDs.
     *
     * @param swapPaths
     *            Liste der Swappfade
     * @return Abbildung der Aliase auf die IDs.
     */
    public static Map<String, Integer> mapAlias2ID(Map<Integer, String[]> swapPaths) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Map.Entry<Integer, String[]> entry : swapPaths.entrySet()) {
            Integer id = entry.getKey();
            String[] aliasAndPath = entry.getValue();
            if (aliasAndPath[0] != null && aliasAndPath[0].length() > 0) {
                result.put(aliasAndPath[0], id);
            }
        }
        return result;
    }

    /**
     * Returns a set of swappath entries sorted by ID. The set consists of a Map.Entry of the swap path [ID, {Alias, Pfad}].
     */
    public static SortedSet<Map.Entry<Integer, String[]>> getAliasAndPathOrderedByID(Map<Integer, String[]> swapPaths) {
        // Comparing with < and > instead of subtracting keeps extreme ids such as
        // Integer.MIN_VALUE in the right order. Map keys are unique, so no entry is lost as a
        // duplicate.
        TreeSet<Map.Entry<Integer, String[]>> result = new TreeSet<Map.Entry<Integer, String[]>>(
                new Comparator<Map.Entry<Integer, String[]>>() {
                    public int compare(Map.Entry<Integer, String[]> a, Map.Entry<Integer, String[]> b) {
                        int result = 0;
                        int id1 = a.getKey();
                        int id2 = b.getKey();
                        if (id1 < id2) {
                            result = -1;
                        } else if (id1 > id2) {
                            result = 1;
                        }
                        return result;
                    }
                });
        result.addAll(swapPaths.entrySet());
        return result;
    }

}
