package de.elvotec.idea.bb.attrdecl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.nds.NdsProcessingContextImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <code>AttributeDeclationUtils</code> contains a group o utility methods
 * to get the information about attribute declarations.
 */
@RevisionInfo(revision = "$Revision: 67071 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeDeclarationUtils {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SYSTEM_CONFIGURATION);
    private static final Logger directory_servicesLogger = LoggerFactory.getLogger(LoggerConstants.DIRECTORY_SERVICES);
    private static AttributeDeclarationService attributeDeclarationService;

    private AttributeDeclarationUtils() {
    }

    /**
     * This method is used to select a {@link de.elvotec.idea.bb.attrdecl.AttributeDeclarationService}
     * from the given context.
     *
     * @param context a context from where to configure the properties.
     */
    public static void config(ServiceConfigContext context) {
        attributeDeclarationService = context.getService(AttributeDeclarationService.class);
    }

    /**
     * This method returns the complete AttributeDeclaration.
     *
     * @param prjid pk of the project within the AttributeDeclaration
     * @return an AttributeDeclaration, as delivered by the service
     */
    public static AttributeDeclaration getAttributeDeclaration(String prjid) {
        // The service picks the return type from the representation, so a mismatch fails here with
        // a ClassCastException.
        AttributeDeclaration result = attributeDeclarationService.get(prjid, AttributeDeclarationConstants.RepresentationType.PLAIN);
        return result;
    }

    /**
     * This methods returns a list of all matching AttributeDeclarationEntries.
     *
     * @param prjid              pk of the project within the AttributeDeclaration
     * @param representationType can be one of the constants defined in {@link de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants.RepresentationType}
     * @return a Map. The key is the path and the value is the list of declaration entries for that path.
     */
    public static Map<String, List<AttributeDeclarationEntry>> getAttributeDeclaration(
            String prjid,
            AttributeDeclarationConstants.RepresentationType representationType
    ) {
        Map<String, List<AttributeDeclarationEntry>> result = attributeDeclarationService.get(prjid, representationType);
        // A null result becomes an empty map, so callers need no null check.
        if (result == null) {
            // return empty map in order to not require any additional null parameter checks
            result = new HashMap<>();
        }
        return result;
    }

    /**
     * Walks from givenKey up through its dotted prefixes and collects the entries that fit at each
     * level. Example: "a.b.c" checks "a.b.c", then "a.b", then "a".
     */
    public static List<AttributeDeclarationEntry> getDeclaredMappingName(Map<String, List<AttributeDeclarationEntry>> accessTable, String ldapAlias, String project, Collection<String> propertyNames, String givenKey) {
        String nameKey = null;
        List<AttributeDeclarationEntry> result = new ArrayList<>();

        //Test each level of the key, cutting off the last dotted part each time
        for (String pathKey = givenKey; pathKey != null; ) {
            List<AttributeDeclarationEntry> entryListForPath = accessTable.get(pathKey);
            if (entryListForPath != null) {
                for (AttributeDeclarationEntry entry : entryListForPath) {
                    String application = entry.getApplication();
                    String projects = entry.getProjectName();

                    //exclude if entry is not part of current application or project
                    if (
                            (!BasicStringTool.isEmptyString(application) && !declContainsConnector(ldapAlias, application))
                                    || (!BasicStringTool.isEmptyString(projects) && !declContainsProjects(project, projects))
                                    || (!propertyNames.isEmpty() && !propertyNames.contains(entry.getPropertyName()))
                            ) {

                        continue;
                    }

                    int inheritanceMode = entry.getInheritanceMode();
                    // nameKey is non-null only on shorter prefixes. There an entry counts only
                    // with inheritance mode 2.
                    if (nameKey != null) { // not exact match
                        if (inheritanceMode != 2) {
                            continue; // inheritance check does not fit
                        }
                    }
                    result.add(entry);
                }
            }
            int index = pathKey.lastIndexOf('.');
            if (index == -1) {
                break; //Nothing more to cut
            }
            // cut last part of key
            nameKey = pathKey.substring(index) + (nameKey == null ? "" : nameKey);
            pathKey = pathKey.substring(0, index);

        }
        return result;
    }

    /**
     * Null matches everything, while an empty string matches nothing. Callers skip both cases by
     * checking isEmptyString first.
     */
    private static boolean declContainsProjects(String project, String projects) {

        boolean result = false;
        if (projects == null) {
            result = true;
        } else if (projects.length() != 0) {
            StringTokenizer st = new StringTokenizer(projects, ",");
            while (st.hasMoreTokens()) {
                String currentProject = st.nextToken().trim();
                if (currentProject.equals(project)) {
                    result = true;
                    break;
                }
            }
        }
        return result;

    }


    /**
     * An empty or null list never matches here, so callers treat an empty list as "all"
     * themselves.
     */
    private static boolean declContainsConnector(String connectorName, String connectors) {
        boolean result = false;
        if (!StringUtils.isEmptyString(connectors)) {
            StringTokenizer st = new StringTokenizer(connectors, ",");
            while (st.hasMoreTokens()) {
                String currentConnector = st.nextToken().trim();
                if (currentConnector.equals(connectorName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * This method returns a list of all matching AttributeDeclarationEntries.
     *
     * @param accessTable a Map with all possible mappings. The key is the path and the value is
     *                    the list of declaration entries for that path.
     * @param ldapAlias   the alias of the ldap with the specific directory structure
     * @param project     the project name of the asset
     * @param propertyName must match the propertyname in the ruleTree, use one of the constants defined in {@link de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants.RuleType}, null if NDS_ATTRIBUTE is expected
     * @param cisName     name of a cis-attribute (eg. details, DetailsElement1, ...)
     * @return the list of all matching AttributeDeclarationEntries.
     *
     */
    public static List<AttributeDeclarationEntry> getDeclaredMappingName(Map<String, List<AttributeDeclarationEntry>> accessTable, String ldapAlias, String project, String propertyName, String cisName) {
        List<AttributeDeclarationEntry> result;
        Collection<String> propertyNames;
        if (propertyName == null) {
            propertyNames = Arrays.asList(CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE.getKey());
        } else {
            propertyNames = Arrays.asList(propertyName);
        }
        result = getDeclaredMappingName(accessTable, ldapAlias, project, propertyNames, cisName);

        if (!result.isEmpty()) {
            // append path suffix for all inherited elements
            for (AttributeDeclarationEntry entry : result) {
                String path = entry.getPath();
                // For entries inherited from a prefix, the rest of cisName is appended to the
                // stored value. Example: path "a", cisName "a.b", value "x" gives "x.b". This
                // changes the entry objects, which may be shared with the cached table.
                if (!cisName.equals(path)) {
                    int index = cisName.indexOf(path);
                    if (index != -1) {
                        entry.setStringValue(entry.getStringValue() + cisName.substring(path.length()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * This method returns the SourceReadOnly constraint for a property of the Ldap with the given alias
     *
     * @param ldapAlias    the alias of the ldap with the specific directory structure
     * @param project      the project name of the asset
     * @param propertyName a property of the {@link CommonAttributeRulesConstants.RuleType},
     *                     must match the propertyname in the ruleTree, null if NDS_ATTRIBUTE is expected
     * @param cisName      name of a cis-attribute (eg. details, DetailsElement1, ...)
     * @return true if there is no mapping for the given property or if all mappings are sourceReadOnly
     *
     * @throws Exception if an error occurs
     */
    public static boolean getSourceReadOnlyFor(String ldapAlias, String project, String propertyName, String cisName) throws Exception {
        boolean result = false;
        Collection<String> propertyNames;
        if (propertyName == null) {
            propertyNames = Arrays.asList(CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE.getKey());
        } else {
            propertyNames = Arrays.asList(propertyName);
        }
        // Always reads the declaration with a null project id.
        Map<String, List<AttributeDeclarationEntry>> accessTable = getAttributeDeclaration(null, AttributeDeclarationConstants.RepresentationType.ACCESS_LDAP);
        if (accessTable != null) {
            // try to determine ACCESS by mapping
            List<AttributeDeclarationEntry> entries = getDeclaredMappingName(accessTable, ldapAlias, project, propertyNames, cisName);
            // With no matching entries the result stays true. Otherwise it is false as soon as one
            // entry is not source-read-only.
            result = true;
            for (AttributeDeclarationEntry entry : entries) {
                result = entry.getSourceReadOnly();
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

    public static List<String[]> getDeclaredMappingNameForCis(NdsProcessingContextImpl ndsContext, Map<String, List<AttributeDeclarationEntry>> accessTable,
                                                              String ldapAlias, String project, String propertyName, String cisName, String cisValue) {
        List<String[]> result = new ArrayList<>();
        Collection<String> propertyNames;
        if (propertyName == null) {
            propertyNames = Arrays.asList(CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE.getKey());
        } else {
            propertyNames = Arrays.asList(propertyName);
        }
        List<AttributeDeclarationEntry> entries = getDeclaredMappingName(accessTable, ldapAlias, project, propertyNames, cisName);

        for (AttributeDeclarationEntry entry : entries) {
            String[] s = new String[2];
            s[0] = entry.getPath();
            s[1] = cisValue;
            // The inline function rewrites the value only when a parser is present.
            if (ndsContext.getInlineFunctionParser() != null && !BasicStringTool.isEmptyString(entry.getInlineFunction())) {
                directory_servicesLogger.trace("AttributeDeclarationUtils.getDeclaredMappingNameForCis path:{} value:{} inlineFunction:{}", entry.getPath(), s, entry.getInlineFunction());
                s[1] = ndsContext.getInlineFunctionParser().handleFunctions(cisValue, entry.getInlineFunction());
            }
            directory_servicesLogger.trace("AttributeDeclarationUtils.getDeclaredMappingNameForCis path:{} value:{}", entry.getPath(), s);
            result.add(s);
        }
        return result;
    }

    /**
     * This methods returns a Map with all matching AttributeDeclarationEntries grouped by CIS propertyname (Ldap -> Cis).
     *
     * @param accessTable   a Map with all possible mappings. The key is the path and the value is
     *                      the list of declaration entries for that path.
     * @param ldapAlias     the alias of the ldap with the specific directory structure
     * @param propertyName  a property of the {@link CommonAttributeRulesConstants.RuleType},
     *                      must match the propertyname in the ruleTree, null if NDS_ATTRIBUTE is expected
     * @param takeValueAsKey defines whether the return value should be stored with the CIS path or CIS value is used as key
     * @return map (cis/cisvalue->list of AttributeDeclarationEntries) with all matching AttributeDeclarationEntries grouped by CIS.
     */
    public static Map<String, List<AttributeDeclarationEntry>> getDeclaredMappingNamesForCis(Map<String, List<AttributeDeclarationEntry>> accessTable, String ldapAlias, String propertyName, boolean takeValueAsKey) {
        String[] propertyNames = new String[1];
        if (propertyName == null) {
            propertyNames[0] = CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE.getKey();
        } else {
            propertyNames[0] = propertyName;
        }

        return getDeclaredMappingNames(accessTable, ldapAlias, propertyNames, takeValueAsKey);
    }

    /**
     * This methods returns a Map with all matching AttributeDeclarationEntries grouped by CIS propertyname (Ldap -> Cis).
     *
     * @param accessTable    a Map with all possible mappings. The key is the path and the value is
     *                       the list of declaration entries for that path.
     * @param ldapAlias      the alias of the ldap with the specific directory structure
     * @param propertyNames  properties of the {@link CommonAttributeRulesConstants.RuleType},
     *                       must match the propertyname in the ruleTree
     * @param takeValueAsKey defines whether the return value should be stored with the CIS path or CIS value is used as key
     * @return map (cis/cisvalue->list of AttributeDeclarationEntries) with all matching AttributeDeclarationEntries grouped by CIS.
     */
    public static Map<String, List<AttributeDeclarationEntry>> getDeclaredMappingNames(Map<String, List<AttributeDeclarationEntry>> accessTable, String ldapAlias, String[] propertyNames, boolean takeValueAsKey) {
        // Unlike the path walk above, keys are not split into prefixes and project lists are
        // ignored. Only the application and property name filter entries.
        Map<String, List<AttributeDeclarationEntry>> resultMap = new HashMap<>();
        if (accessTable != null && !accessTable.isEmpty()) {
            // A null or empty propertyNames array matches nothing, so the result is empty.
            int propLen = propertyNames == null ? 0 : propertyNames.length;
            for (Map.Entry<String, List<AttributeDeclarationEntry>> entry : accessTable.entrySet()) {
                List<AttributeDeclarationEntry> value = entry.getValue();
                if (value != null) {
                    for (AttributeDeclarationEntry attributeDeclarationEntry : value) {
                        boolean skip = true;
                        String application = attributeDeclarationEntry.getApplication();
                        if ((application != null) && (application.length() > 0)
                                && !declContainsConnector(ldapAlias, application)) {
                            continue;
                        }

                        String propertyNameEntry = attributeDeclarationEntry.getPropertyName();

                        for (int propIndex = 0; propIndex < propLen; propIndex++) {
                            if (propertyNames[propIndex].equals(propertyNameEntry)) {
                                skip = false;
                                break;
                            }
                        }

                        if (skip) {
                            continue;
                        }

                        String key;
                        if (takeValueAsKey) {
                            key = attributeDeclarationEntry.getStringValue(); // taking attribute value as key (e.g. for taxonomy value mapping)
                        } else {
                            key = attributeDeclarationEntry.getPath(); // taking path as key
                        }
                        // With takeValueAsKey, entries without a string value are dropped.
                        if (key == null) {
                            continue; // entry with empty key cant be grouped
                        }

                        List<AttributeDeclarationEntry> declarationEntrys = resultMap.get(key);

                        if (declarationEntrys == null) {
                            declarationEntrys = new ArrayList<>();
                            resultMap.put(key, declarationEntrys);
                        }
                        declarationEntrys.add(attributeDeclarationEntry);
                    }
                }
            }
        }
        return resultMap;
    }

    public static boolean writeAttributeTree(IoletSession session, DBIdent dbIdent, TransactionHandler parentHandler, Attribute attr, CommonAttributeRulesConstants.RuleType type) {
        boolean result = true;
        logger.debug("AttributeDeclarationUtils.writeAttributeTree: {}", dbIdent);
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
        TransactionHandler tha = null;

        try {
            // A separate transaction handler is used for the lock and is always released in the
            // finally block.
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            AttributeDeclaration attrDecl = manager.getStandardAttributeDeclaration(dbIdent, parentHandler);
            if (attrDecl == null) {
                // When no standard declaration exists, a new one is created and then stored below.
                attrDecl = BAO.AttributeDeclaration().newAttributeDeclaration("RedDot CIS System Attribute Declarations", true);
            }

            try {
                TransactionHandlerUtils.lock(tha, attrDecl);

                BAO.AttributeDeclaration().setEntriesByAttribute(attrDecl, attr, type.getKey());

                manager.setStandardAttributeDeclaration(dbIdent, parentHandler, attrDecl);
            } catch (Exception ex) {
                logger.info("AttributeDeclarationUtils.writeAttributeTree", ex);
                result = false;
            }

        } finally {
            TransactionHandlerUtils.cleanup(tha);
        }
        return result;
    }

    public static Collection<String> getAllDeclaredMappedLDAPAttributeNames(String ldapAlias) {
        List<String> result = new ArrayList<>();

        if (!StringUtils.isEmptyString(ldapAlias)) {

            // Uses the global, project-less declaration and keys the entries by path. The LDAP
            // names are the entries' string values, and duplicates and nulls may appear.
            Map<String, List<AttributeDeclarationEntry>> accessTable = getAttributeDeclaration(null, AttributeDeclarationConstants.RepresentationType.ACCESS_LDAP);
            if (accessTable != null) {
                Map<String, List<AttributeDeclarationEntry>> entryTable = getDeclaredMappingNames(accessTable, ldapAlias, AttributeDeclarationConstants.LDAPPROPERTYNAMES, false);
                if (entryTable != null) {
                    for (Map.Entry<String, List<AttributeDeclarationEntry>> entry : entryTable.entrySet()) {
                        List<AttributeDeclarationEntry> value = entry.getValue();
                        for (AttributeDeclarationEntry attributeDeclarationEntry : value) {
                            String ldapName = attributeDeclarationEntry.getStringValue();
                            result.add(ldapName);
                        }
                    }
                }
            }
        }
        return result;
    }
}
