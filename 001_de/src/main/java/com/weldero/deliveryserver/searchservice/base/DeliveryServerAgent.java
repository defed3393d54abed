/*
 * Static helpers for the search service. They list projects with locales, resolve a field's type,
 * convert query strings, guess dates from text, read configuration and fetch tickets. Several
 * methods fetch shared services from the Startup discovery registry on each call. getFieldType
 * checks predefined fields first and falls back to getAttributeDeclarationType. guessLong gets its
 * candidate formats from getDateGuessDateFormats.
 */
package com.weldero.deliveryserver.searchservice.base;

import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.searchservice.api.util.MetaDataValue;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MultiStringValueMap;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.SearchServerService;
import de.elvotec.xmaps.searchengine.util.SearchEngineFieldHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * different simple operations for LS
 * 
 *
 */
@RevisionInfo(revision="$Revision: 68750 $", name="$Name: 16.0.0.687_201612052302 $")
public class DeliveryServerAgent {

    private static final Logger log = LoggerFactory.getLogger(new LoggerId("content"));

    /**
     * Never instantiated; every member is static.
     */
    private DeliveryServerAgent() { }

    public static Map<String, String> getAttributeDeclarationEntriesAsMap(String projectName) {
        return SearchEngineUtils.getAttributeDeclarationEntriesAsMap(projectName);
    }

    /**
     * An empty projects collection means no filter. Projects without locales are left out.
     * Example: no filter, project a with locales [de, en] and project b with none gives {a=[de,
     * en]}.
     */
    public static Map<String, List<String>> examineRegistry4FeasibleCollections(Collection<String> projects) {
        Map<String, List<String>> feasibleCollections = new HashMap<String, List<String>>();

        for (Project project : ProjectPropertyUtils.getProjects()) {
            if (!projects.isEmpty() && !projects.contains(project.getName())) {
                continue;
            }
            // Arrays.asList gives a fixed-size list view over the returned array, so callers
            // cannot add or remove locales in it.
            List<String> locales = Arrays.asList(project.getLocalesValue());
            if (!locales.isEmpty()) {
                feasibleCollections.put(project.getName(), locales);
            }
        }

        return feasibleCollections;
    }

    public static String buildCISModifiedKey() {

        // A new SimpleDateFormat per call, because that class is not thread-safe. The pattern has
        // no zone, so the JVM default time zone applies and precision is one second.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String result = df.format(new Date());

        return result;
    }

    /**
     * Loads every declaration for the ACCESS_SE representation and matches the field name
     * case-insensitively. The first declaration under a matching name that applies to the given
     * projects decides the result. The result is null when its scope is null, and the method does
     * not look further in that case. It returns null when nothing matches.
     */
    public static MetaDataValue.Type getAttributeDeclarationType(String fieldName, List<String> projects) {
        Map<String, List<AttributeDeclarationEntry>> attrDecls 
        = AttributeDeclarationUtils.getAttributeDeclaration(null, AttributeDeclarationConstants.RepresentationType.ACCESS_SE);

        for (Map.Entry<String, List<AttributeDeclarationEntry>> entry : attrDecls.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(fieldName)) {
                for (AttributeDeclarationEntry attrDecl : entry.getValue()) {
                    // A declaration with an empty project name applies to every project; otherwise
                    // its project must be in the list.
                    if (!StringUtils.isEmptyString(attrDecl.getProjectName()) && !projects.contains(attrDecl.getProjectName())) {
                        continue;
                    }
                    String typeStr = attrDecl.getScope();
                    MetaDataValue.Type result = null;
                    if (typeStr != null) {
                        result = SearchEngineFieldHelper.seFieldTypeString2Enum(typeStr);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Predefined fields take precedence, and attribute declarations are consulted only when no
     * predefined type string exists.
     */
    public static MetaDataValue.Type getFieldType(String fieldName, List<String> projects) {
        MetaDataValue.Type result;
        String typeStr = SearchEngineFieldHelper.getTypeStrOfPredefinedField(fieldName);
        if (typeStr != null) {
            result = SearchEngineFieldHelper.seFieldTypeString2Enum(typeStr);
        }
        else {
            result = getAttributeDeclarationType(fieldName, projects);
        }
        return result;
    }

    public static MultiStringValueMap getMultiStringValueMapInstance() {
        return new MapParameterHandler();
    }

    /**
     * The cast means only MapParameterHandler instances work here, such as those from the two
     * neighbouring factory methods; any other implementation throws ClassCastException.
     */
    public static String getQueryString(MultiStringValueMap multiStringValueMap) {
        return URIHelper.mapToQueryString((MapParameterHandler)multiStringValueMap);
    }

    public static MultiStringValueMap queryToMultiStringValueMap(String query) {
        return new MapParameterHandler(URIHelper.queryStringToMap(query));
    }

    /**
     * Tries the locale's formats in iteration order and keeps the first non-null parse. When no
     * format parses, it returns 0, the same value as the epoch instant itself.
     */
    public static long guessLong(String dateValue, Locale locale) {
        long result = 0;

        for (SynchronizedSimpleDateFormat dateFormat : getDateGuessDateFormats(locale)) {
            try {
                Date date = dateFormat.parse(dateValue);
                // A null date counts as failure and moves on to the next format; the break below
                // is reached only after a successful parse.
                if (date == null) {
                    continue;
                }
                // parse was successful and modify result
                result = date.getTime();
                log.debug("{} to {} with locale {}, dateformat '{}'", dateValue, result, locale, dateFormat);
            } catch (ParseException ex) {
                log.trace("locale {} dateformat '{}' {}", locale, dateFormat, ex);
                continue;
            }

            // parse was successful and stop
            break;
        }
        return result;
    }

    /**
     * Looks up SearchServerService on each call; defaultValue is handed to the service unchanged.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        SearchServerService searchServerService = Startup.getDiscoverSingleton().get(SearchServerService.class);
        String prop = searchServerService.getConfigurationProperty(key, defaultValue);
        return prop;
    }

    /**
     * New instance per call, the same pattern and reason as buildCISModifiedKey.
     */
    public static DateFormat getCISDateFormat() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return df;
    }

    /**
     * Fallback chain: the requested locale, then Locale.ROOT, then an empty list. The result is
     * never null, so guessLong simply loops zero times when no formats exist.
     */
    public static Collection<SynchronizedSimpleDateFormat> getDateGuessDateFormats(Locale locale) {
        DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
        DateGuessDateFormats dateFormats = dataStore.get(DateGuessDateFormats.class);
        Collection<SynchronizedSimpleDateFormat> result = dateFormats.get(locale);
        if (result == null) {
            result = dateFormats.get(Locale.ROOT);
            if (result == null) {
                result = Collections.<SynchronizedSimpleDateFormat>emptyList();
            }
        }
        return result;
    }

    /**
     * Returns "NA" when the ticket request throws IOException; other exceptions propagate to the
     * caller.
     */
    public static String getOTDSTicket(String targetResourceId, String username, String password) {
        String otdsTicket = "NA";
        try {
            otdsTicket = AuthenticationUtils.getOTDSTicket(targetResourceId, username, password, null);
        } catch (IOException otdsEx) {
            log.trace("Cannot provide OTDS Ticket.", otdsEx);
        }
        return otdsTicket;
    }

}
