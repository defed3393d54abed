package de.elvotec.idea.bb.attrdecl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.pam.GUID;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * This class contains utility methods to handle lists of attribute declaration.
 *
 */
@RevisionInfo(revision = "$Revision: 67575 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeMappingRulesUtils {

    /**
     * Guards reads of the pattern in checkSearchEngineFieldName; internConfig assigns the field
     * without taking this lock.
     */
    private static final Object searchEngineFiedlNamePatternMonitor = new Object();
    private static Pattern searchEngineFiedlNamePattern;

    /**
     * Service lifecycle
     * 
     * @param context ServiceConfigContext
     */
    public static void config(final ServiceConfigContext context) {
        internConfig(context);
    }

    /**
     * Configure this utility class
     * 
     * @param context ServiceConfiguration
     */
    private static void internConfig(final ServiceConfiguration context) {
        // The built-in pattern is set first, so a missing or empty property always falls back to
        // it, including on reconfig after a custom pattern was set.
        searchEngineFiedlNamePattern = Pattern.compile("[a-zA-Z_:][-a-zA-Z0-9_:.]*");

        final String pattern =
                context.getProperty("reddot.searchengine.searchfield.pattern", null);

        // Only a non-empty property replaces the default; an invalid regex makes Pattern.compile
        // throw here, after the default has already been assigned.
        if (!StringUtils.isEmptyString(pattern)) {
            searchEngineFiedlNamePattern = Pattern.compile(pattern);
        }
    }

    /**
     * Reconfigure this utility class
     * 
     * @param context ServiceConfiguration
     */
    public static void reconfig(final ServiceConfiguration context) {
        internConfig(context);
    }

    /**
     * Return the attribute declaration for the editor dialog
     * 
     * @param attrDecl the attribute declaration
     * @param type type of rules
     * @return a attribute for dialog rules/mappings
     */
    public static Attribute getAttributeDeclaration(final AttributeDeclaration attrDecl,
            final CommonAttributeRulesConstants.RuleType type){

        // The returned tree is modified in place below: duplicate mapping entries are removed and
        // project lists are merged into the first entry.
        final Attribute declAttrTree = BAO.AttributeDeclaration().retrieveEntriesAsAttribute(
                attrDecl, type);
    
        final Map<String, List<Attribute>> attributeMap =
                getAttributeMapOfSEFields(declAttrTree);
    
        getAttributesForDisplayingFromMap(declAttrTree, attributeMap);
        return declAttrTree;
    }

    /**
     * Convert stored data to the format in which it is displayed in the dialogs
     * 
     * @param declAttrTree list of attributes
     */
    public static void convertDataToDisplayFormat(final Attribute declAttrTree) {

        final Map<String, List<Attribute>> attributeMap =
                getAttributeMapOfSEFields(declAttrTree);

        getAttributesForDisplayingFromMap(declAttrTree, attributeMap);
    
    }

    /**
     * Get the data out of the attributeMap and store it in the Attribute for
     * displaying
     * 
     * @param declAttrTree
     * @param attributeMap
     */
    private static void getAttributesForDisplayingFromMap(final Attribute declAttrTree,
            final Map<String, List<Attribute>> attributeMap) {
    
        // filter rules
        final Iterator<Map.Entry<String, List<Attribute>>> mapEntriesIter =
                attributeMap.entrySet().iterator();

        // Groups with a single entry are left untouched; only groups sharing the same five-part
        // key are merged.
        while (mapEntriesIter.hasNext()) {
            final Map.Entry<String, List<Attribute>> mapEntry = mapEntriesIter.next();

            final List<Attribute> attrList = mapEntry.getValue();

            if (attrList.size() > 1) { // duplicates found

                final Iterator<Attribute> listIter = attrList.iterator();
                // The group has more than one element, so next() is safe here and the do-while
                // body runs at least once.
                final Attribute firstAttr = listIter.next();

                Attribute currentAttr;
                Attribute projectAttr =
                        BAO.Attribute().getChildByNameNoEx(firstAttr, "projectname");

                // An empty projectname means the rule applies to all projects, and that wins over
                // any list collected from the other duplicates.
                boolean allProjects = projectAttr.getValue().isEmpty();

                final StringBuilder projects = new StringBuilder(projectAttr.getValue());
                do {
                    currentAttr = listIter.next();

                    // Once one duplicate covers all projects, later project names are not read,
                    // but the duplicates are still removed below.
                    if (!allProjects) {
                        // if allProjects is set, do not retrieve all remaining
                        // project
                        // attributes in order to save time
                        projectAttr =
                                BAO.Attribute().getChildByNameNoEx(currentAttr, "projectname");
                        allProjects = projectAttr.getValue().isEmpty();

                        // Projects are joined as "a, b"; convertFormat splits on ',' and trims
                        // each token, so the space is harmless.
                        projects.append(",");
                        projects.append(" ");
                        projects.append(projectAttr.getValue());
                    }

                    // Every entry except the first is removed from the tree, so the first one
                    // carries the merged project list.
                    BAO.Attribute().removeChild(declAttrTree, currentAttr);
                }
                while (listIter.hasNext());
                final Attribute projectAttrOfFirstAttr =
                        BAO.Attribute().getChildByNameNoEx(firstAttr, "projectname");

                // For example, project values "A", "B" and "" give ""; "A" and "B" give "A, B".
                if (allProjects) {
                    projectAttrOfFirstAttr.setValue("");
                }
                else {
                    projectAttrOfFirstAttr.setValue(projects.toString());
                }
            }
        }
    }

    /**
     * Preprocesses the read search engine mapping fields for optimization of the
     * dialog. rules with the same searchfieldname are only displayed once, in the
     * corresponding field of the given declAttrTree a list of all projects using
     * the rules will stand. if the rules should be valid for all projects the list
     * also will stand for all projects.
     * 
     * @param declAttrTree - the declAttrTree where the rules are stored
     * @return preprocessed map of attributeRules
     */
    public static Map<String, List<Attribute>> getAttributeMapOfSEFields(
            final Attribute declAttrTree){

        // Insertion order is kept within each list (LinkedList), so the first-read entry of each
        // key survives the merge.
        final Map<String, List<Attribute>> attributeMap = new HashMap<>();

        Attribute indexingConnectorAttr;

        StringBuilder key;
        ParameterHandler handler;
        List<Attribute> attrList;

        for (final Attribute currentAttr :
                BAO.Attribute().getChildIterator(declAttrTree)) {

            handler = new AttributeParameterHandler(currentAttr,
                    AttributeConstants.Source.REGISTRY);

            indexingConnectorAttr =
                    BAO.Attribute().getChildByNameNoEx(currentAttr, "application");

            // An empty or null application value is normalised to "" so that entries differing
            // only in that way produce the same key.
            if (indexingConnectorAttr != null) {
                final String connectors = indexingConnectorAttr.getValue();
                if (connectors == null || connectors.length() == 0) {
                    indexingConnectorAttr.setValue("");
                }
            }

            key = new StringBuilder();

            // The key joins path, stringvalue, scope, inlinefunction and application with '#', for
            // example "p#v#s#f#a#"; projectname is deliberately left out so rules that differ only
            // by project fall into one group.
            key.append(handler.getParameter("path")).append('#');

            key.append(handler.getParameter("stringvalue")).append('#');

            key.append(handler.getParameter("scope")).append('#');

            key.append(handler.getParameter("inlinefunction")).append('#');

            key.append(handler.getParameter("application")).append('#');

            attrList = attributeMap.get(key.toString());

            if (attrList == null) { // CREATE
                attrList = new LinkedList<>();
            }
            attrList.add(currentAttr);

            attributeMap.put(key.toString(), attrList);
        }
        return attributeMap;
    }

    /**
     * For every project id a new Attribute is created and the former projects
     * combined are used as parameters (project id, can also be a list) for the new
     * one.
     * 
     * This means that one SE-Field mapping to many projects will be splitted into
     * different SE-Field mappings for every project.
     * 
     * @param attr Attribute
     * @return result Attribute
     */
    public static Attribute convertToSaveFormat(final Attribute attr) {

        // The initial assignment is overwritten immediately; the input tree is only read, and a
        // fresh root is built.
        Attribute result = attr;
        result =
                BAO.Attribute().newAttribute("rde-idea:attribute-declaration-entries",
                        false);
        for (final Attribute currentEntry :
                BAO.Attribute().getChildIterator(attr)) {

            convertFormat(result, currentEntry);
        }

        return result;
    }

    /**
     * Convert Format
     * 
     * @param result Attribute result
     * @param currentEntry Attribute currentEntry
     */
    public static void convertFormat(final Attribute result,
            final Attribute currentEntry){

        Attribute newChild; // helper variable
        Attribute newChildProjectAttr;

        final Attribute projectAttr =
                BAO.Attribute().getChildByNameNoEx(currentEntry, "projectname");
        final String projectValue = projectAttr.getValue();

        // we can use isEmptyString because we stored an empty string if for every
        // project
        if (StringUtils.isEmptyString(projectValue)) { // for every project

            // Each output entry is a replica, so the dialog's tree is not modified by the
            // conversion.
            newChild = DBReplicationVisitor.defaultReplicate(currentEntry);
            newChildProjectAttr =
                    BAO.Attribute().getChildByNameNoEx(newChild, "projectname");

            newChildProjectAttr.setValue("");

            // Dialog-only children must not be persisted, so they are stripped from each copy
            // before it is appended.
            removeDialogInternalAttributes(newChild);

            BAO.Attribute().appendChild(result, newChild);
        }
        else { // tokenize project list and create a new map entry (and a new
               // ValueMap)
            final StringTokenizer st = new StringTokenizer(projectValue, ",");
            while (st.hasMoreTokens()) {
                final String projectId = st.nextToken().trim();
                // each duplicated entry gets a GUID as its name
                newChild = DBReplicationVisitor.defaultReplicate(currentEntry);
                // Per-project copies would otherwise share the source entry's name, so each one
                // gets a fresh GUID.
                newChild.setName(createNewGuid());
                newChildProjectAttr =
                        BAO.Attribute().getChildByNameNoEx(newChild, "projectname");
                newChildProjectAttr.setValue(projectId);

                removeDialogInternalAttributes(newChild);

                BAO.Attribute().appendChild(result, newChild);
            }
        }
    }

    /**
     * removes Attributes which are only used to handle internal process logic in
     * the dialog and for displaying propose
     * 
     * @param attr
     */
    private static void removeDialogInternalAttributes(final Attribute attr) {

        final Attribute childAttr =
                BAO.Attribute().getChildByNameNoEx(attr,
                        "self::doSelectProjectsForSEFieldMapping");

        if (childAttr != null) {
            BAO.Attribute().removeChild(attr, childAttr);
        }
    }

    /**
     * Generate a unique name for every attribute declaration-entry.
     * 
     * @return String name
     */
    public static String createNewGuid() {
        String guid =
                GUID.generate("AttributeDeclarationWeblet")
                        .toString();
        return guid;
    }

    /**
     * Checks the given name against the configured search engine field name pattern
     * 
     * @param name
     * @return true if the name matches the pattern
     */
    public static boolean checkSearchEngineFieldName(final String name) {

        boolean result = false;

        // Holds the monitor while the current pattern is used; a null name or a pattern that was
        // never configured throws here.
        synchronized (searchEngineFiedlNamePatternMonitor) {
            if (searchEngineFiedlNamePattern.matcher(name).matches()) {
                result = true;
            }
        }

        return result;
    }
}
