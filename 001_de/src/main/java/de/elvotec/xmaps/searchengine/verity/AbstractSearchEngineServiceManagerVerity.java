/*
 * Maps projects and languages to Verity collection aliases, locale packages and character sets. It
 * resolves and checks configuration and repository paths, and reads a collection's index through
 * the ISearch from getSearch. Locale lookups try a per-language SysProp key, then the shared ALL
 * key, then the VerityRegistry singleton, then a VERITY_LOCALE_MAPPING entry. getTOC and
 * getContents run the same search sequence: prepare, set metadata and limits, execute, read
 * 1-based members, then cleanup. Paths and server data live in VerityRegistry; the configuration
 * tree is built from SysProp values with defaults and written back by
 * setSearchengineConfiguration.
 */
package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.SysPropConfiguration;
import de.elvotec.idea.bb.div.filesystem.FileIO;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.searchengine.ISearch;
import de.elvotec.xmaps.searchengine.ISearchEngineServiceManager;
import de.elvotec.xmaps.searchengine.QueryPlanItem;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.SearchEngineException;
import de.elvotec.xmaps.searchengine.SearchEngineServiceManagerFactory;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.SearchResult;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Basis implementierung von ISearchEngineServiceManager
 */

@RevisionInfo(revision = "$Revision: 1.96 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractSearchEngineServiceManagerVerity extends DefaultService
        implements ISearchEngineServiceManager, VerityConstants {

    /** fulltextsearch logging */
    private static Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

    @Override
    public String getSearchEngineWebServerAddress() {
        // Delegates to the VerityRegistry singleton, which also holds the repository and
        // configuration paths read by the other getters here.
        return VerityRegistry.getInstance().getVerityWebServerAddress();
    }

    /**
     * Returns the language itself, not the locale package, and only when the per-language key, the
     * ALL key or the registry resolves it; null or empty input and unresolved languages give
     * VERITY_LOCALE_MAPPING[0][0].
     */
    public static String getSupportedLanguage(String dbAliasOrFullPath) {
        if ((dbAliasOrFullPath == null) || dbAliasOrFullPath.isEmpty()) {
            return VERITY_LOCALE_MAPPING[0][0];
        }
        // The language is the text after the last "_v_" (three characters skipped), so "PRJ_v_de"
        // gives "de", the inverse of getDbAliasStatic.
        String language = dbAliasOrFullPath.substring(dbAliasOrFullPath.lastIndexOf("_v_") + 3);
        String localePackage = SysProp.getProperty("reddot.searchengine.verity.localemapping." + language);
        if (localePackage == null) {
            localePackage = SysProp.getProperty("reddot.searchengine.verity.localemapping.ALL");
        }
        if (localePackage == null) {
            localePackage = VerityRegistry.getInstance().getVerityLocaleNameForLanguage(language);
        }
        return (localePackage != null) ? language : VERITY_LOCALE_MAPPING[0][0];
    }

    /**
     * Lookup order: the per-language property, the ALL property, the registry, then
     * VERITY_LOCALE_MAPPING[0][1]. The source variable only records which step answered, for the
     * debug log.
     */
    public static String language2LocalePackageName(String language) {
        String source = "properties", localePackage = SysProp.getProperty("reddot.searchengine.verity.localemapping." + language);
        if (localePackage == null) {
            localePackage = SysProp.getProperty("reddot.searchengine.verity.localemapping.ALL");
        }
        if (localePackage == null) {
            source = "constants";
            localePackage = VerityRegistry.getInstance().getVerityLocaleNameForLanguage(language);
            if (localePackage == null) {
                source = "default";
                localePackage = VERITY_LOCALE_MAPPING[0][1];
            }
        }
        fulltextsearchLogger.debug("getting verity-locale for language={}==>{}{}", language, localePackage, source);
        return localePackage;
    }

    /**
     * Same as getMappedLocaleString, except that a missing mapping falls back to
     * VERITY_LOCALE_MAPPING[1][0]; getTOC and getContents pass this result on to
     * language2LocalePackageName.
     */
    public static String forceMappedLocaleString(String locale) {
        locale = getMappedLocaleString(locale);
        if (locale == null) {
            locale = VERITY_LOCALE_MAPPING[1][0];
        }
        return locale;
    }

    /**
     * Keeps a locale that has a mapping; otherwise cuts it to its language part and keeps that if
     * mapped, else returns null. Example: "de_DE" with only "de" mapped gives "de". Null input is
     * returned as null.
     */
    public static String getMappedLocaleString(String locale) {
        if ((locale != null) && !hasLocaleMapping(locale)) {
            locale = getLanguage(locale);
            if (!hasLocaleMapping(locale)) {
                locale = null;
            }
        }
        return locale;
    }

    /**
     * Exact-key check only; the retry with the language part is switched off.
     */
    public static boolean hasLocaleMapping(String locale) {
        return hasLocaleMapping(locale, false);
    }

    /**
     * True when the per-language key, the ALL key or the registry answers for locale. With
     * languageOnly set, a miss is retried with the part before the first underscore. Because the
     * ALL key matches everything, setting it makes this true for every non-null locale. Null gives
     * false.
     */
    public static boolean hasLocaleMapping(String locale, boolean languageOnly) {
        boolean result = false;
        if (locale != null) {
            result = (null != SysProp.getProperty("reddot.searchengine.verity.localemapping." + locale))
                    || (null != SysProp.getProperty("reddot.searchengine.verity.localemapping.ALL"))
                    || (null != VerityRegistry.getInstance().getVerityLocaleNameForLanguage(locale));
            if (!result && languageOnly) {
                String language = getLanguage(locale);
                if (language != null) {
                    result = (null != SysProp.getProperty("reddot.searchengine.verity.localemapping." + language))
                            || (null != SysProp.getProperty("reddot.searchengine.verity.localemapping.ALL"))
                            || (null != VerityRegistry.getInstance().getVerityLocaleNameForLanguage(language));
                }
            }
        }
        return result;
    }

    /**
     * Returns the text before the first underscore, e.g. "de_DE" gives "de"; a locale without an
     * underscore, or null, comes back unchanged.
     */
    private static String getLanguage(String locale) {
        if (locale != null) {
            int i = locale.indexOf('_');
            if (i != -1) {
                return locale.substring(0, i);
            }
        }
        return locale;
    }

    /**
     * Order: the charsetmapping property for the package, then UTF-8 for "uni" or any package
     * starting with "uni/", then ISO-8859-1. For example "uni/en" with no property set gives
     * UTF-8, and "englishx" gives ISO-8859-1.
     */
    public static String localePackage2CharSet(String localePackage) {
        String source = "properties", charSet = SysProp.getProperty("reddot.searchengine.verity.charsetmapping." + localePackage);
        if (charSet == null) {
            source = "constants";
            if ("uni".equals(localePackage) || localePackage.startsWith("uni/")) {
                charSet = "UTF-8";
            }
            if (charSet == null) {
                source = "default";
                charSet = "ISO-8859-1";
            }
        }
        fulltextsearchLogger.debug("getting charset for locale={}==>{}{}", localePackage, charSet, source);
        return charSet;
    }

    /**
     * creates an used Verity configuration directory like project, collection, class, style, sum,
     * doc
     *
     * @param path
     *            the full directory path
     * @param description
     *            a short describtion of the directory for logging and exception text
     * @exception RDLSVerityException
     *                if the directory cannot be created
     */
    public static void createAVerityDirectory(String path, String description) throws RDLSVerityException {
        // File.mkdir creates only the last path level and returns false if the directory already
        // exists, so this expects the directory to be missing and its parent to be present.
        File dir = new File(path);
        fulltextsearchLogger.log("{} does not exist -> creating it path={}", description, path);
        if (!dir.mkdir()) {
            fulltextsearchLogger.fatal("creating {} failed !!", description);
            throw new RDLSVerityException("can't create " + description + " !!");
        }

        // After mkdir succeeds, polls exists() up to 20 times, waiting 80 ms on the class monitor
        // between checks until the directory becomes visible. Interrupts are swallowed and the
        // polling goes on.
        int numberOfWaitLoops;
        // max 20 * 80 millisec = 1,6 secs to create the directory
        for (numberOfWaitLoops = 0; !dir.exists() && (numberOfWaitLoops < 20); numberOfWaitLoops++) {
            try {
                synchronized (AbstractSearchEngineServiceManagerVerity.class) {
                    AbstractSearchEngineServiceManagerVerity.class.wait(80);
                }
            } catch (InterruptedException e) {
                e.printStackTrace(Console.ignore);
            }
        }

        // A counter of 20 means the loop ran out rather than ending early on exists(), and this is
        // reported as a time-limit failure.
        if (numberOfWaitLoops == 20) {
            fulltextsearchLogger.fatal("creating {} failed (took too long) !!", description);
            throw new RDLSVerityException("can't create " + description + " !! (time-limit exceeded)");
        }
    }

    /**
     * checks wether a Verity configuration or database content exists
     *
     * @param name
     *            the FS entry or the db alias
     * @param isConfig
     *            true: a Verity configuration must exist; false: database conntent must exist
     * @param isDirectory
     *            true: name must be an existing FS directory
     * @param idxRepository
     *            the index of the repository used when isConfig false
     * @param fixPath
     *            maybe null: a non-generated path else
     *            {@link de.elvotec.xmaps.searchengine.ISearchEngineServiceManager#getPathToSearchengineConfigDirectory()}
     *            + name when isConfig true
     *            {@link de.elvotec.xmaps.searchengine.ISearchEngineServiceManager#getPathToSearchengineRepositories()}
     *            + name when isConfig false
     * @return true the config / contents exist
     */
    public static boolean dbFileExist(String name, boolean isConfig, boolean isDirectory, int idxRepository,
            String fixPath) {
        // The path is fixPath when given, else the registry's config root (isConfig) or the
        // repository path at idxRepository, with name appended directly and no separator added.
        File file = null;
        if (isConfig) {
            String path = (fixPath != null) ? fixPath
                    : VerityRegistry.getInstance().getDbConfigPath() + name;
            file = new File(path);
        } else {
            String path = (fixPath != null) ? fixPath : VerityRegistry.getInstance().getDatabasePath(idxRepository)
                    + name;
            file = new File(path);
        }
        fulltextsearchLogger.info(
                "SEServiceManager.dbFileExist name={}"
                        + "path={}/isConfig={}/isDirectory={}/idxRepository={}fixPath={}",
                name, file.getPath(), isConfig, isDirectory, idxRepository, fixPath);
        if (!file.exists()) {
            fulltextsearchLogger.info(
                    "SEServiceManager.dbFileExist not existing !!: name={}"
                            + "path={}/isConfig={}/isDirectory={}/idxRepository={}fixPath={}",
                    name, file.getPath(), isConfig, isDirectory, idxRepository, fixPath);
            return false;
        }
        fulltextsearchLogger.info(
                "SEServiceManager.dbFileExist isDirectory={}: name={}"
                        + "path={}/isConfig={}/isDirectory={}/idxRepository={}" + "fixPath={}",
                file.isDirectory(), name, file.getPath(), isConfig, isDirectory, idxRepository, fixPath);
        // True only if the entry exists and its directory status equals isDirectory; e.g. an
        // existing plain file checked with isDirectory true gives false.
        return (isDirectory == file.isDirectory());
    }

    // Documentation see Interface
    /**
     * The Verity path to the repository
     *
     * @return String
     */
    @Override
    public String getPathToSearchengineRepositories() {
        // Verity uses only one repository: the path of the local collections
        int idxLocalDB = VerityRegistry.getInstance().getVerityLocalCollectionIndex();
        // Only the local collection index is used, so this getter and its setter share the
        // registry slot that getDatabasePath(alias, idx) reads when idx is that index.
        return VerityRegistry.getInstance().getDatabasePath(idxLocalDB);
    }

    /**
     * Set Verity path to new value
     *
     * @param databasePath
     */
    @Override
    public void setPathToSearchengineRepositories(String databasePath) {
        // Verity uses only one repository: the path of the local collections
        int idxLocalDB = VerityRegistry.getInstance().getVerityLocalCollectionIndex();
        // setSearchengineConfiguration passes a path that already ends in File.separator.
        VerityRegistry.getInstance().setDatabasePath(idxLocalDB, databasePath);
    }

    /**
     * Returns the database path associated with the database alias retrieved by
     * {@link #getDbAlias(String, String)}.
     *
     * @param dbAlias
     *            the alias of the Verity database
     * @param idxDB
     *            the index of the database
     * @return String
     */
    public static String getDatabasePath(String dbAlias, int idxDB) {
        // the path to the searchEngineRepositories, hopefully ending with a system file separator
        String path = VerityRegistry.getInstance().getDatabasePath(idxDB);
        // A null alias returns the bare repository path; otherwise the alias is appended directly,
        // e.g. "/data/" plus "PRJ_v_de" gives "/data/PRJ_v_de", so the stored path needs its
        // trailing separator.
        if (dbAlias != null) {
            path += dbAlias;
        }
        return path;
    }

    // Documentation see Interface
    /**
     * The path to the Verity searchengine configuration directory.
     *
     * @return String
     */
    @Override
    public String getPathToSearchengineConfigDirectory() {
        return VerityRegistry.getInstance().getDbConfigPath();
    }

    // Documentation see Interface
    /**
     * Set Path to Verity searchengine configuration directory
     *
     * @param path
     */
    @Override
    public void setPathToSearchengineConfigDirectory(String path) {
        // Stored in the registry singleton; getDbConfigPath(String) and dbFileExist use it as a
        // prefix without adding a separator.
        VerityRegistry.getInstance().setDbConfigPath(path);
    }

    /**
     * Returns the configdatabase path containing the Verity configuration files.
     *
     * @param dbAliasOrFullPath
     *            the alias or nmurl of the project
     * @return String
     * @throws RDLSVerityException
     *             if the path cannot be determined
     */
    public static String getDbConfigPath(String dbAliasOrFullPath) throws RDLSVerityException {
        // Null is rejected explicitly with a NullPointerException rather than an
        // RDLSVerityException.
        if (dbAliasOrFullPath == null) {
            throw new NullPointerException("SEServiceManager.getDbConfigPath(null) !!");
        }
        String rootPath = VerityRegistry.getInstance().getDbConfigPath();
        String confPath = null;
        // Drops any leading directories using the platform separator, so "/data/PRJ_v_de" gives
        // the alias "PRJ_v_de".
        int lastSeparator = dbAliasOrFullPath.lastIndexOf(File.separator);
        String dbAlias = lastSeparator < 0 ? dbAliasOrFullPath : dbAliasOrFullPath.substring(lastSeparator + 1);
        confPath = rootPath + dbAlias;
        File configDirFile = new File(confPath);
        // With no directory for the full alias, falls back to the project part: with root
        // "/conf/", "/conf/PRJ_v_de" (length 14, "_v_" at 9) passes 14 - 9 >= 5 and becomes
        // "/conf/PRJ". A missing "_v_", one at index 0, or fewer than two characters after it
        // throws. The fallback path is not checked for existence.
        if (!configDirFile.exists() || !configDirFile.isDirectory()) {
            int prjLocDelim = confPath.lastIndexOf("_v_");
            if ((prjLocDelim <= 0) || (confPath.length() - prjLocDelim) < 5) {
                fulltextsearchLogger.warn("SEServiceManager.getDBConfigPath for {}={}impossible",
                        dbAliasOrFullPath, confPath);
                throw new RDLSVerityException("Cannot determine DBConfigPath for " + dbAliasOrFullPath);
            }
            confPath = confPath.substring(0, prjLocDelim);
        }
        fulltextsearchLogger.trace("SEServiceManager.getDBConfigPath for {}={}", dbAliasOrFullPath, confPath);
        return confPath;
    }

    @Override
    public String getDbAlias(String projectID, String locale) {
        // Same "_v_" format as getDbAliasStatic; getTOC and getContents use it as the repository
        // name.
        return getDbAliasStatic(projectID, locale);
    }

    /**
     * Returns the part after the last slash or backslash, accepting both separators on any
     * platform; e.g. "C:\data\PRJ_v_de" gives "PRJ_v_de". A path with no separator, or ending in
     * one, is returned whole.
     */
    public static String getDbAlias(String path) {
        String alias = path;
        int nameIdx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if ((nameIdx >= 0) && path.length() > (nameIdx + 1)) {
            alias = path.substring(nameIdx + 1);
        }
        return alias;
    }

    /**
     * Joins project id and locale with "_v_", e.g. "PRJ" and "de" give "PRJ_v_de";
     * getSupportedLanguage and getDbConfigPath split on the last "_v_" of this form.
     */
    public static String getDbAliasStatic(String projectID, String locale) {
        StringBuilder buf = new StringBuilder(projectID);
        buf.append("_v_");
        buf.append(locale);
        return buf.toString();
    }

    /**
     * Either deletes dirname through FileIO.deleteFile or, with justRename set, calls
     * FileIO.renameFile with a null target; the boolean from FileIO is logged and returned
     * unchanged.
     */
    public static boolean deleteRecursive(String dirname, boolean justRename) {
        fulltextsearchLogger.info("deleteRecursive dirname={}/justRename={}", dirname, justRename);
        boolean ok = false;
        if (!justRename) {
            ok = FileIO.deleteFile(dirname);
        } else {
            ok = FileIO.renameFile(dirname, null);
        }
        fulltextsearchLogger.info("deletedRecursive dirname={}/justRename={}ok={}", dirname, justRename, ok);
        return ok;
    }

    @Override
    public String getMetainfoNameForConsolidation() {
        // A fixed metadata name; it does not depend on any configuration.
        return "Score";
    }

    // Documentation see Interface
    /**
     * Retrieves the reference index ("TOC") for a given project and language from the Verity
     * database.
     *
     * @param projectId
     *            the project id
     * @param locale
     *            the language
     * @return the TOC as Map&lt;String, String&gt; with ContentKey/index date(s) as key/value
     */
    @Override
    public Map<String, String> getTOC(String projectId, String locale) {
        SearchResult completeResult = null;
        Map<String, String> TOC = null;

        // Returns null unless both projectId and locale are non-empty; otherwise it returns a map,
        // which may be empty.
        if ((projectId != null) && (projectId.length() > 0) && (locale != null) && (locale.length() > 0)) {
            QueryPlanItem qpItem = new QueryPlanItem();

            // get effective verity locale to be used for search metadata
            String effVerityLocale = language2LocalePackageName(forceMappedLocaleString(locale));

            // set repository name, properties and implementation dependent data in QueryPlanItem
            Map<String, Integer> properties = new HashMap<String, Integer>();
            // Marks the repository as an internal index, using the type value from
            // VerityConstants.
            properties.put("type", INDEXTYPE_INTERNAL);
            // The repository alias is built from the raw locale, while the metadata locale below
            // goes through the mapping.
            qpItem.addRepository(getDbAlias(projectId, locale), properties);
            // forceMappedLocaleString runs first, so even an unmapped locale yields a locale
            // package for the search metadata.
            qpItem.setImplDependentData(effVerityLocale);

            // determine search parameters
            String query = "VdkVgwKey <STARTS> http ";
            // The query selects documents whose VdkVgwKey starts with "http", and only _INDEX_DATE
            // is requested back for each hit.
            String[] fieldsToSearch = new String[1];
            fieldsToSearch[0] = "_INDEX_DATE";

            // do search
            ISearch search = getSearch();
            // Order matters: prepare with the plan, then metadata and limits, then execute. A
            // SearchEngineException is only logged; the code still reads the size and documents
            // from the same search object afterwards.
            try {
                search.prepare(qpItem);
                search.setQueriedMetadata(fieldsToSearch);
                // 65535 caps both the number of hits and the number of documents.
                search.setMaxHits(65535);
                search.setMaxDocs(65535);
                search.execute(query);
            } catch (SearchEngineException sex) {
                fulltextsearchLogger.warn("Query Fulltext doGetTOC search failed !! {}", sex.toString());
            }

            // return result

            int resultSize = search.getTotalResultSize();
            // The total size drives readDocuments below, which fetches that many records starting
            // at position 1.
            fulltextsearchLogger.debug("Query Fulltext doGetTOC search hits = {}", resultSize);
            // Get complete result
            completeResult = search.readDocuments(resultSize, fieldsToSearch, 1);

            if (fulltextsearchLogger.isDebugEnabled()) {
                fulltextsearchLogger.debug("Query Fulltext doGetTOC searchResultSize = {}",
                        completeResult.getNumberOfMembers());
                // Members are 1-based: getMember(getNumberOfMembers()) is the last hit.
                if (completeResult.getNumberOfMembers() > 0) {
                    fulltextsearchLogger.debug(
                            "Query Fulltext doGetTOC lastHit = {}",
                            BAO.DocumentRecord().getContentKey(
                                    completeResult.getMember(completeResult.getNumberOfMembers())));
                }
            }
            // clean up search engine
            search.cleanup();

            // A content key seen more than once collects its index dates joined by " , ", e.g.
            // dates d1 then d2 give "d1 , d2". Loop index i reads member i + 1.
            TOC = new Hashtable<String, String>();
            for (int i = 0, maxIdx = completeResult.getNumberOfMembers(); i < maxIdx; i++) {
                DocumentRecord collectionItem = completeResult.getMember(i + 1);
                String contentKey = BAO.DocumentRecord().getContentKey(collectionItem);
                if (TOC.get(contentKey) != null) {
                    TOC.put(
                            contentKey,
                            TOC.get(contentKey) + " , "
                                    + BAO.DocumentRecord().getAttribute(collectionItem, "_INDEX_DATE")
                    );
                } else {
                    TOC.put(contentKey,
                            BAO.DocumentRecord().getAttribute(collectionItem, "_INDEX_DATE")
                    );
                }
            }
        }

        return TOC;
    }


    /**
     * Retrieves the contents for a given list of contentUrls
     *
     * @param contentUrls
     *            the content urls
     * @return the contents as Map&lt;String, String&gt;
     */
    @Override
    public Map<String, String> getContents(List<String> contentUrls) {

        SearchResult completeResult = null;

        // One map collects the results of every URL; a content key found again, for the same or a
        // later URL, overwrites the earlier CIS_SYNCID.
        Map<String, String> contents = new HashMap<String, String>();
        // query the content of each url
        for (String url : contentUrls) {
            // The project id is the text after "prjID" up to the next '&', skipping one character
            // (the '='). Example: "...?prjID=ABC&langID=de" splits to "=ABC&langID=de", '&' is at
            // 4, so substring(1, 4) gives "ABC".
            String projectId = url.split("prjID")[1];
            projectId = projectId.substring(1, projectId.indexOf('&') > 1 ? projectId.indexOf('&')
                    : projectId.length());
            // The same for langID: "=de" has no '&', so substring(1, 3) gives "de". A URL whose id
            // or locale is blank is skipped without a query.
            String locale = url.split("langID")[1];
            locale = locale.substring(1, locale.indexOf('&') > 1 ? locale.indexOf('&') : locale.length());
            // verify correctness of parameters
            if (!StringUtils.isBlank(projectId) && !StringUtils.isBlank(locale)) {
                QueryPlanItem qpItem = new QueryPlanItem();

                // get effective verity locale to be used for search metadata
                String effVerityLocale = language2LocalePackageName(forceMappedLocaleString(locale));

                // set repository name, properties and implementation dependent data in QueryPlanItem
                HashMap<String, Integer> properties = new HashMap<String, Integer>();
                properties.put("type", INDEXTYPE_INTERNAL);
                qpItem.addRepository(getDbAlias(projectId, locale), properties);
                qpItem.setImplDependentData(effVerityLocale);

                // determine search parameters
                String query = "VdkVgwKey <MATCHES> \"" + url + "\"";

                // The query matches the whole URL, quoted, as the document key; CIS_SYNCID is the
                // value returned, and _INDEX_DATE is requested as well.
                String[] fieldsToSearch = new String[2];
                fieldsToSearch[0] = "CIS_SYNCID";
                fieldsToSearch[1] = "_INDEX_DATE";

                // do search
                ISearch search = getSearch();
                // Same sequence and error handling as getTOC: a failed search is only logged, and
                // the log text names doGetTOC.
                try {
                    search.prepare(qpItem);
                    search.setQueriedMetadata(fieldsToSearch);
                    search.setMaxHits(65535);
                    search.setMaxDocs(65535);
                    search.execute(query);
                } catch (SearchEngineException sex) {
                    fulltextsearchLogger.warn("Query Fulltext doGetTOC search failed !! {}", sex.toString());
                }

                // return result

                int resultSize = search.getTotalResultSize();
                fulltextsearchLogger.debug("Query Fulltext doGetContent search hits = {}", resultSize);
                // Get complete result
                completeResult = search.readDocuments(resultSize, fieldsToSearch, 1);

                if (fulltextsearchLogger.isDebugEnabled()) {
                    fulltextsearchLogger.debug("Query Fulltext doGetContent searchResultSize = {}",
                            completeResult.getNumberOfMembers());
                    if (completeResult.getNumberOfMembers() > 0) {
                        fulltextsearchLogger.debug("Query Fulltext doGetContent lastHit = {}",
                                BAO.DocumentRecord().getContentKey(
                                        completeResult.getMember(completeResult.getNumberOfMembers())));
                    }
                }

                // clean up search engine
                search.cleanup();

                // Each hit maps its content key to its CIS_SYNCID, reading members 1-based.
                for (int i = 0, maxIdx = completeResult.getNumberOfMembers(); i < maxIdx; i++) {
                    DocumentRecord collectionItem = completeResult.getMember(i + 1);
                    String value = BAO.DocumentRecord().getAttribute(collectionItem, "CIS_SYNCID");
                    contents.put(BAO.DocumentRecord().getContentKey(collectionItem), value);
                }
            }

        }// end for (String url : contentUrls)

        // Empty when the list is empty or every URL was skipped.
        return contents;
    }


    /**
     * Returns the configuration as attribute tree.
     *
     * @param sessionID
     *            the session id
     * @return node with childrens
     */
    @Override
    public Attribute getSearchengineConfiguration(String sessionID) {
        // determine server alias
        ServerInfoImpl serverInfo = (ServerInfoImpl) Startup.getDiscoverSingleton().get(SingletonEnum.SERVERINFO);
        // The full server key goes into liveserver_alias, and that child is left out when the key
        // is null.
        String serverAlias = serverInfo.getServerBean().getKey();
        // A null key becomes "localhost"; the part before the first dot names the root node, so
        // "srv1.intra.net" gives "srv1".
        String serverAliasWithoutDomain = serverAlias != null ? serverAlias : "localhost";
        int idx = serverAliasWithoutDomain.indexOf('.');
        if (idx >= 0) {
            serverAliasWithoutDomain = serverAliasWithoutDomain.substring(0, idx);
        }

        // build attribute tree
        Attribute configAttr = BAO.Attribute().newAttribute(serverAliasWithoutDomain);
        VerityRegistry registry = VerityRegistry.getInstance();
        setChildAttribute(configAttr, "liveserver_alias", null, null, serverAlias);

        // With a property path and no default, the child appears only when the property is set.
        setChildAttribute(configAttr, "se_webserver", "reddot.searchengine.delivery", null, null);
        setChildAttribute(
                configAttr,
                "se_remove_old_collections",
                "reddot.searchengine.removeOldCollections",
                "false",
                null
        );
        setChildAttribute(
                configAttr,
                "se_remove_old_tasks",
                "reddot.searchengine.removeOldTasks",
                "true",
                null
        );
        setChildAttribute(
                configAttr,
                "se_registry_check_interval",
                null,
                null,
                Long.toString(registry.getCheckInterval())
        );

        // se_type is fixed to VERITY_K2, so the K2 branch below runs on every call; the se_type
        // child separately reports the SysProp value, with default verity_k2.
        SearchEngineConstants.EngineType se_type = SearchEngineConstants.EngineType.VERITY_K2;
        setChildAttribute(configAttr, "se_type", "reddot.searchengine.type", "verity_k2", null);
        // The task timeout child shows 2880 when the property is unset.
        setChildAttribute(
                configAttr,
                "se_task_timeout",
                "reddot.searchengine.taskTimeout",
                Integer.toString(2880),
                null
        );
        // The paths come from the Verity service manager returned by the factory, not from this
        // instance.
        ISearchEngineServiceManager service = SearchEngineServiceManagerFactory.getVerityServiceManager();
        setChildAttribute(configAttr, "se_dbpath", null, null, service.getPathToSearchengineRepositories());
        setChildAttribute(
                configAttr,
                "se_configpath",
                null,
                null,
                service.getPathToSearchengineConfigDirectory()
        );
        if (se_type == SearchEngineConstants.EngineType.VERITY_K2) {
            Attribute verityk2Attr = BAO.Attribute().newAttribute("se_k2", null);
            setChildAttribute(verityk2Attr, "se_verityk2admin_alias", null, null, registry.getVerityK2AdminAlias());
            setChildAttribute(
                    verityk2Attr,
                    "se_verityk2admin_addr",
                    null,
                    null,
                    registry.getVerityK2AdminServerAddr()
            );
            setChildAttribute(
                    verityk2Attr,
                    "se_verityk2search_alias",
                    null,
                    null,
                    registry.getVerityK2SearchServerAlias()
            );
            setChildAttribute(
                    verityk2Attr,
                    "se_verityk2search_addr",
                    null,
                    null,
                    registry.getVerityK2SearchServerAddr()
            );
            int localCollectionsInstance = registry.getVerityLocalCollectionIndex();
            setChildAttribute(
                    verityk2Attr,
                    "se_verityk2search_localsuffix",
                    null,
                    null,
                    String.valueOf(localCollectionsInstance)
            );
            setChildAttribute(verityk2Attr, "se_verityk2search_datadir", null, null, registry.getK2dataDir());
            StringBuilder indexServerAliasInfo = new StringBuilder();
            StringBuilder indexServerAddrInfo = new StringBuilder();
            int nrOfIndexServers = registry.getNrOfVerityK2IndexServerInstances();
            // Index servers are read from the local collection index onward: with index 1 and two
            // instances, entries 1 and 2 are read and joined as "a1; a2", and the addresses
            // likewise.
            for (int i = 0; i < nrOfIndexServers; i++) {
                if (i > 0) {
                    indexServerAliasInfo.append("; ");
                    indexServerAddrInfo.append("; ");
                }
                indexServerAliasInfo.append(registry.getVerityK2IndexServerAlias(i + localCollectionsInstance));
                indexServerAddrInfo.append(registry.getVerityK2IndexServerAddr(i + localCollectionsInstance));
            }
            setChildAttribute(verityk2Attr, "se_verityk2index_aliases", null, null, indexServerAliasInfo.toString());
            setChildAttribute(verityk2Attr, "se_verityk2index_addrs", null, null, indexServerAddrInfo.toString());
            // The K2 node is attached to the root only after all its children are added.
            BAO.Attribute().appendChild(configAttr, verityk2Attr);
        }
        setChildAttribute(
                configAttr,
                "se_lock_use",
                "reddot.searchengine.verity.additionalLock.use",
                "false",
                null
        );
        setChildAttribute(
                configAttr,
                "se_lock_waitloops",
                "reddot.searchengine.verity.additionalLock.waitloops",
                "5",
                null
        );
        setChildAttribute(
                configAttr,
                "se_lock_waittime",
                "reddot.searchengine.verity.additionalLock.waittime",
                "3",
                null
        );
        setChildAttribute(
                configAttr,
                "se_index_errorhandling",
                "reddot.searchengine.errorhandling.index",
                "retry",
                null
        );
        setChildAttribute(
                configAttr,
                "se_index_errorhandling_retry",
                "reddot.searchengine.errorhandling.numattempt",
                String.valueOf(VerityConstants.SE_INDEXER_ERRORHANDLING_NUMATTEMPT_DEFAULT),
                null
        );
        setChildAttribute(
                configAttr,
                "se_reindex_background",
                "reddot.searchengine.reindex.background",
                "true",
                null
        );
        setChildAttribute(
                configAttr,
                "se_index_langid_method",
                "reddot.searchengine.verity.langid.mode",
                "collection_locale",
                null
        );
        // Date format, locale and charset mappings are shown as every matching property, one
        // key=value per line, with the prefix removed.
        String dateformatValue = getValueFromSysPropPrefix("reddot.searchengine.verity.dateformat.");
        setChildAttribute(configAttr, "se_index_dateformat", null, null, dateformatValue);
        // The constraint policy is shown as its enum name in lower case.
        setChildAttribute(
                configAttr,
                "se_constrainthandling",
                null,
                null,
                SearchEngineUtils.getConstraintPolicy().toString().toLowerCase()
        );

        // mapping tables
        String localeMapping = getValueFromSysPropPrefix("reddot.searchengine.verity.localemapping.");
        setChildAttribute(configAttr, "se_mapping_locale", null, null, localeMapping);
        String charsetMapping = getValueFromSysPropPrefix("reddot.searchengine.verity.charsetmapping.");
        setChildAttribute(configAttr, "se_mapping_charset", null, null, charsetMapping);

        return configAttr;
    }

    /**
     * retrieves sysprop entries cutting the given prefix <p>
     * multiple entries will show up in separate lines
     *
     * @param prefix
     *            for the found entries
     * @return a string with the values of matching entries
     */
    private String getValueFromSysPropPrefix(String prefix) {
        // Example: prefix "reddot.searchengine.verity.localemapping." and key
        // "reddot.searchengine.verity.localemapping.de" with value P give "de=P". No match gives
        // an empty string.
        StringBuilder value = new StringBuilder();
        Iterator<String> e = SysProp.propertyNames();
        String key;
        boolean multipleEntries = false;
        while (e.hasNext()) {
            key = e.next();
            if (key.startsWith(prefix)) {
                // multipleEntries turns true after the first match, so newlines go only between
                // entries; the order follows SysProp iteration.
                if (multipleEntries) {
                    value.append("\n");
                }
                value.append(key.substring(prefix.length())).append("=").append(SysProp.getProperty(key));
                multipleEntries = true;
            }
        }
        return value.toString();
    }

    /**
     * Adds a childAttribute (newNode) to given parentAttribute.
     *
     * @param parentAttr
     *            the parent attribute
     * @param childName
     *            the name of the new child
     * @param sysPropPath
     *            the SysProp path of the wanted option, or null
     * @param sysPropDef
     *            the default value if no SysProp set, or null
     * @param val
     *            the value to be set
     */
    private void setChildAttribute(Attribute parentAttr, String childName, String sysPropPath, String sysPropDef,
            String val) {
        // With a path and a default: the property or the default. With a path only: the property
        // or null. With no path: val. val is ignored whenever a path is given, and a null result
        // adds no child.
        String value = null;
        if ((sysPropPath != null) && (sysPropDef != null)) {
            value = SysProp.getProperty(sysPropPath, sysPropDef);
        } else if (sysPropPath != null) {
            value = SysProp.getProperty(sysPropPath);
        } else {
            value = val;
        }
        if (value != null) {
            BAO.Attribute().appendChild(parentAttr, BAO.Attribute().newAttribute(childName, value));
        }
    }

    /**
     * Sets the configuration.
     *
     * @param newSettings
     *            Attribute Tree of the changed config objects
     * @param sessionID
     *            sessionid of the formular caller
     * @return result-message
     */
    @Override
    public Message setSearchengineConfiguration(Attribute newSettings, String sessionID) {
        // Stays null on success, so a null return means every setting was applied; any Throwable
        // yields a message with code SEP0002F.
        Message message = null;
        try {
            // All five values are read and trimmed before anything is written, so a failure while
            // reading them changes no setting.
            String dbPath = BAO.Attribute().get(BAO.Attribute().getAttributeByNameNoEx(newSettings, "se_dbpath"))
                    .trim();
            String confPath = BAO.Attribute()
                    .get(BAO.Attribute().getAttributeByNameNoEx(newSettings, "se_configpath")).trim();
            String deleteColls = BAO.Attribute()
                    .get(BAO.Attribute().getAttributeByNameNoEx(newSettings, "se_remove_old_collections")).trim();
            String deleteTasksReindex = BAO.Attribute()
                    .get(BAO.Attribute().getAttributeByNameNoEx(newSettings, "se_remove_old_tasks")).trim();
            String regCheckInterval = BAO.Attribute()
                    .get(BAO.Attribute().getAttributeByNameNoEx(newSettings, "se_registry_check_interval")).trim();
            // A trailing separator is added because getDatabasePath and dbFileExist append aliases
            // directly to this path. The value goes both to the registry and to SysProp.
            if (!dbPath.endsWith(File.separator)) {
                dbPath += File.separator;
            }
            setPathToSearchengineRepositories(dbPath);
            SysProp.setProperty("reddot.searchengine.dbPath", dbPath);

            if (!confPath.endsWith(File.separator)) {
                confPath += File.separator;
            }
            setPathToSearchengineConfigDirectory(confPath);
            SysProp.setProperty("reddot.searchengine.configPath", confPath);
            // removeOldCollections becomes true only for a value that isPositive accepts, and
            // removeOldTasks becomes false only for one that isNegative accepts. Any other text
            // gives collections false and tasks true, matching the defaults in
            // getSearchengineConfiguration.
            SysProp.setProperty(
                    "reddot.searchengine.removeOldCollections",
                    BasicStringTool.isPositive(deleteColls) ? "true" : "false"
            );
            SysProp.setProperty(
                    "reddot.searchengine.removeOldTasks",
                    BasicStringTool.isNegative(deleteTasksReindex) ? "false" : "true"
            );

            ServiceConfigContext serviceConfigContext = new ServiceConfigContext();
            serviceConfigContext.setConfiguration(new SysPropConfiguration());
            // Steps run in order, so if setting the check interval throws, the paths and flags
            // above are already saved.
            VerityRegistry.getInstance().setCheckInterval(regCheckInterval);

        } catch (Throwable t) {
            fulltextsearchLogger.info("SearchEngine properties cannot be set: ", t);
            message = new Message(2, 0, "SEP0002F", "SearchEngine properties cannot be set:"
                    + t);
        }
        return message;
    }

}
