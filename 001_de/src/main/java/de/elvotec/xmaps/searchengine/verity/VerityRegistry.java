/*
 * Holds one process-wide instance with the Verity K2 configuration and status. The constructor
 * reads system properties once to resolve the database, configuration and data directories, the
 * search-server and index-server aliases and addresses, and tuning values, falling back to fixed
 * defaults and logging each fallback. Callers then keep per-database collection maps through
 * addCollection and removeCollection, using slot numbers that match the database-path and
 * index-server arrays. A separate status block is replaced wholesale by setters that lock
 * k2StatusSyncObject, and getK2Status reads it under the same lock to build a flat list of
 * records.
 */
package de.elvotec.xmaps.searchengine.verity;

import com.verity.api.administration.ConfigurationException;
import com.verity.api.administration.IndexServiceConfiguration;
import com.verity.api.administration.ServerServiceConfiguration;
import com.verity.api.administration.UserDefinedJobConfiguration;
import com.verity.api.administration.support.ServerIndex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.verity_k2.K2Services;
import de.elvotec.xmaps.searchengine.verity_k2.Verity_K2Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registry for Verity-Information.
 */
@RevisionInfo(revision = "$Revision: 1.55 $", name = "$Name: 11.0.0.329_201201102318 $")
public class VerityRegistry implements VerityConstants, Verity_K2Constants {
    // ------------------------------
    // ----- CLASS VARIABLES -----
    // ------------------------------

    private static Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

    // ---------------------------------
    // ----- INSTANCE VARIABLES -----
    // ---------------------------------

    /** maps language (key) to verity-supported locale name (values) */
    private Map<String, String> defaultLocaleMapping;


    /** file path to the verity databases (top-level directory with all collections and collection-configuration subdirectories) */
    private String[] verityDatabasePaths;
    
    /** file path to the verity databases (top-level directory with all collections and collection-configuration subdirectories) (seen from verity k2) */
    private String[] verityDatabasePathsK2Pov;
    
    /** if set, the database path seen from verity k2 is the fixed default path */
    private boolean useDataCollsDir;
    
    /**
     * Read once in the constructor from a system property whose default is "false"; no other shown
     * code changes it.
     */
    private boolean useDateInputFormatInfos4CollectionCreation;
    
    /** file path to the verity collection configuration files (k2 styles) */
    private String verityConfRoot;

    /** file paths to the verity-collection style-definitions files */
    private String verityCommonStyles; 

    /** data directory of verity K2 installation */
    private String k2dataDir;
    
    /** maps collection-name (key) to verity-collection (values). */
    private Map<String, AbstractVerityCollection>[] collections;

    /** other verity-servers' collections searchable from here */
    private Map externalCollections;

    /** http-address of www-server, defines host (and protocol) where to get documents from */
    private String verityWebServer;

    /** verity 'search-server' network address (might differ from index-server-address(es) in case of remote index-servers/collections) */
    private String veritySearchServerAddr;
    /** verity 'search-server' K2-server alias */
    private String veritySearchServerAlias;

    /** verity (primary local) collection-index */
    private int verityLocalCollIdx;
    
    /** verity 'index-server' aliases */
    private String[] verityIndexServerAliases;
    
    /** verity 'index-server' network addresses; used for indexing-jobs */
    private String[] verityIndexServerAddrs;

    /** K2 runtime status repository checking interval time (in seconds) */
    private long checkInterval;

    /**
     * Options string read from a system property, "squeeze" when the property is absent; the
     * registry only stores and returns it.
     */
    private String optimizeCollectionsRegularlyOpts;

    /**
     * Read from a system property with a default of 3; only stored and returned here.
     */
    private int threadsPerCollection;

    /** verity K2 search-server configuration (including collection instances and overall state) */
    private ServerServiceConfiguration k2SearchServerConfiguration;

    /** verity K2 index-servers configurations (each including collection instances and overall state) */
    private Map<String, IndexServiceConfiguration> k2IndexServerConfigurations;

    /** verity K2 search-server collections (each including collection instances and overall state) */
    private Map<String, ServerIndex> k2SearchServerCollections = Collections.emptyMap();

    /** K2 complete collection registry */
    private Map k2AllCollections = Collections.EMPTY_MAP;

    /** K2 registered style-sets (alias + sub-styles) */
    private Map<String, List<String>> k2AllStyleSets = Collections.emptyMap();

    /** K2 registered User-Defined-Job-Configurations */
    private Map<String, UserDefinedJobConfiguration> k2AllUserDefinedJobs = Collections.emptyMap();

    /** K2 search-server collections directory-registry */
    private List<String> k2DirsCollections = Collections.emptyList();

    /** K2 search-server styles directory-registry */
    private List<String> k2DirsStyleSets = Collections.emptyList();

    /** K2 search-server user-defined-jobs directory-registry */
    private List<String> k2DirsUserDefinedJobs = Collections.emptyList();

    /** K2 search-server communication problems */
    private String problemGettingK2Status;

    /** ensure going into (k2-status) synch sections */
    private final Object k2StatusSyncObject = new Object();

    /**
     * Stays null until registerMaintainer is called, so setCheckInterval only updates the field
     * until then and pushes nothing to a worker.
     */
    private RegistryMaintainerWorker maintainer;

    // --------------------------
    // ----- STATIC INITS -----
    // --------------------------

    private static VerityRegistry registry = new VerityRegistry();

    // ---------------------------------
    // ----- CONSTRUCTORS -----
    // ---------------------------------

    private VerityRegistry() {
        // Any Throwable thrown anywhere below is caught at the end and only printed, so the
        // instance still exists but every field not yet assigned keeps its default (null, 0 or
        // false).
        try {
            int i, idx, nrSuffix;
            StringBuilder sb;
            Iterator pathIter;

            defaultLocaleMapping = new HashMap<String, String>();
            // Filling the map from the last row to the first means that, for a language listed
            // twice in VERITY_LOCALE_MAPPING, the earlier row's put runs last and wins.
            for (i = VERITY_LOCALE_MAPPING.length - 1; i >= 0; i--) {
                defaultLocaleMapping.put(VERITY_LOCALE_MAPPING[i][0], VERITY_LOCALE_MAPPING[i][1]);
            }

            String cisRoot = FileNames.getWebInfDir();

            useDataCollsDir = true;
            // The result is fixed for the process lifetime; changing the property later has no
            // effect on this flag.
            useDateInputFormatInfos4CollectionCreation = BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.dateformat.k2.set.collcreation", "false"));
            List<String> namesOfExternalDbPaths = new ArrayList<String>();
            List<String> namesOfExternalDbPathsK2PointOfView = new ArrayList<String>();

            // All 100 suffixes 0..99 are probed without stopping at the first missing one, so
            // numbering gaps are allowed, for example suffixes 0 and 5 only.
            for (nrSuffix = 0; nrSuffix < 100; nrSuffix++) {
                String path = SysProp.getProperty("reddot.searchengine.additionalDbPath" + String.valueOf(nrSuffix));
                String pathK2Pov = SysProp.getProperty("reddot.searchengine.k2_perspective.additionalDbPath" + String.valueOf(nrSuffix));
                if (path != null) {
                	// Plain paths are normalised with the platform separator, so "/data/colls"
                	// becomes "/data/colls/" on a system using "/"; the duplicate check that
                	// follows compares these normalised strings.
                	if (!path.endsWith(File.separator)) {
                		path += File.separator;
                	}
                    if (!namesOfExternalDbPaths.contains(path)) {
                        namesOfExternalDbPaths.add(path);
                    }
                    
                    // With no K2-perspective property for this suffix, K2 sees the same path as
                    // the local side.
                    if (pathK2Pov == null) {
                        pathK2Pov = path;
                    } 
                    // Either slash is accepted as an existing terminator here, so a K2-side path
                    // written with the other platform's separator is not given a second one.
                    if (!pathK2Pov.endsWith("\\") && !pathK2Pov.endsWith("/")) {
                        pathK2Pov += File.separator;
                    }
                    // A K2-perspective path is only added when its plain path was added above,
                    // so both lists keep the same length and matching indices.
                    if (namesOfExternalDbPathsK2PointOfView.size() < namesOfExternalDbPaths.size()) {
                        namesOfExternalDbPathsK2PointOfView.add(pathK2Pov);
                    }
                       
                }
            }
            // Slot 0 is the primary database path and slots 1..n are the distinct additional paths
            // in suffix order, so two additional paths give an array of length 3.
            verityDatabasePaths = new String[1 + namesOfExternalDbPaths.size()];
            verityDatabasePaths[0] = SysProp.getProperty("reddot.searchengine.dbPath");
            // Without a usable primary path property, the default is the web-inf directory
            // followed by each VERITY_DB_ROOT segment, each preceded by a separator, plus a
            // trailing separator.
            if ((verityDatabasePaths[0] == null) || (verityDatabasePaths[0].trim().length() == 0)) {
                sb = new StringBuilder(cisRoot == null ? "" : cisRoot);
                for (i = 0; i < VERITY_DB_ROOT.length; i++) {
                    sb.append(File.separatorChar);
                    sb.append(VERITY_DB_ROOT[i]);
                }
                sb.append(File.separatorChar);
                verityDatabasePaths[0] = sb.toString();
            }
            if (!verityDatabasePaths[0].endsWith(File.separator)) {
                verityDatabasePaths[0] += File.separator;
            }
            
            
            verityDatabasePathsK2Pov = new String[1 + namesOfExternalDbPaths.size()];
            verityDatabasePathsK2Pov[0] = SysProp.getProperty("reddot.searchengine.k2_perspective.dbPath");
            // Only a missing property falls back to the local primary path; unlike the local path,
            // this value gets no trailing-separator check.
            if (verityDatabasePathsK2Pov[0] == null) {
                verityDatabasePathsK2Pov[0] = verityDatabasePaths[0];
            }
            
            // The copies start at index 1 in both arrays, so index i of verityDatabasePaths and of
            // verityDatabasePathsK2Pov refers to the same configured entry.
            pathIter = namesOfExternalDbPaths.iterator();
            idx = 1;
            while (pathIter.hasNext()) {
                verityDatabasePaths[idx] = (String) pathIter.next();
                idx++;
            }
            
            pathIter = namesOfExternalDbPathsK2PointOfView.iterator();
            idx = 1;
            while (pathIter.hasNext()) {
                verityDatabasePathsK2Pov[idx] = (String) pathIter.next();
                idx++;
            }

            
            verityConfRoot = SysProp.getProperty("reddot.searchengine.configPath");
            if ((verityConfRoot == null) || (verityConfRoot.trim().length() == 0)) {
                // The default config root is the web-inf directory plus the VERITY_CONFIG_ROOT
                // segments; the trailing separator is added by the check that follows.
                sb = new StringBuilder(cisRoot);
                for (i = 0; i < VERITY_CONFIG_ROOT.length; i++) {
                    sb.append(File.separatorChar);
                    sb.append(VERITY_CONFIG_ROOT[i]);
                }
                verityConfRoot = sb.toString();
            }
            if (!verityConfRoot.endsWith(File.separator)) {
                verityConfRoot += File.separator;
            }

            k2dataDir = SysProp.getProperty("reddot.searchengine.k2.datadir");

            // A missing or blank data-directory property falls back to the web-inf directory plus
            // the K2_DATADIR_PATH segments, then gets a trailing separator.
            if ((k2dataDir == null) || (k2dataDir.trim().length() == 0)) {
                sb = new StringBuilder(cisRoot);
                for (i = 0; i < K2_DATADIR_PATH.length; i++) {
                    sb.append(File.separatorChar);
                    sb.append(K2_DATADIR_PATH[i]);
                }
                k2dataDir = sb.toString();
            }
            if (!k2dataDir.endsWith(File.separator)) {
                k2dataDir += File.separator;
            }

            File k2dataDirFile = new File(k2dataDir);
            // The existence check only chooses the log message; k2dataDir is kept and returned
            // either way.
            if (!k2dataDirFile.isDirectory()) {
                fulltextsearchLogger.error("K2 data directory '{}' not found", new Object[]{
                    k2dataDir
                });
            } else {
                fulltextsearchLogger.info("K2 data directory '{}' found", new Object[]{
                    k2dataDir
                });
                // The style path is derived from the data directory's parent: for a data dir
                // "/opt/k2/data/" the parent is "/opt/k2", giving "/opt/k2/cis/style" with no
                // trailing separator; when the data dir is missing this stays null.
                File k2dataDirParentFile = k2dataDirFile.getParentFile();
                verityCommonStyles = new StringBuilder(k2dataDirParentFile.getAbsolutePath()).append(File.separatorChar).append("cis").append(File.separatorChar).append("style").toString();
                File k2cisDirFile = new File(verityCommonStyles);
                if (!k2cisDirFile.isDirectory()) {
                    fulltextsearchLogger.error("K2 integration directory '{}' not found", new Object[]{
                        verityCommonStyles
                    });
                }
            }

            verityWebServer = SearchEngineUtils.getSearchEngineWebServerAddressWithProtocolAndPort();
            fulltextsearchLogger.debug("determined where to get documents from http-address={}", new Object[]{
                verityWebServer
            });

            // -1 marks the index as not set; a missing, unparsable or negative property leaves it
            // below zero, and the next block then uses 0.
            verityLocalCollIdx = -1;
            String veritySearchCollIdxProp = SysProp.getProperty("reddot.searchengine.local.collections.instance");
            if (veritySearchCollIdxProp != null) {
                try {
                    verityLocalCollIdx = Integer.parseInt(veritySearchCollIdxProp);
                } catch (Exception e) {
                    fulltextsearchLogger.log("", e);
                }
            }
            if (verityLocalCollIdx < 0) {
                verityLocalCollIdx = 0; // hard-coded default fallback
                fulltextsearchLogger.warn("Verity-Search-Server-CollectionIndex not defined !! ==> using default ({})", new Object[]{
                    verityLocalCollIdx
                });
            }
            
            // A missing alias property falls back to a fixed alias; that alias is then used for
            // the address lookup just below.
            veritySearchServerAlias = SysProp.getProperty("reddot.searchengine.k2.server.search.alias");
            if (veritySearchServerAlias == null) {
                veritySearchServerAlias = "rdls_k2server1"; // hard-coded default fallback
                fulltextsearchLogger.warn("Verity-Search-Server-Alias not defined !! ==> using default ({})", new Object[]{
                    veritySearchServerAlias
                });
            }
            try {
                // Only a ConfigurationException selects the fixed local address; any other
                // exception escapes to the outer Throwable handler, which ends the rest of the
                // constructor.
                ServerServiceConfiguration config = K2Services.getServerServiceConfiguration(null, veritySearchServerAlias);
                veritySearchServerAddr = config.getServerSpec();
                fulltextsearchLogger.warn("Verity-Search-Server-Spec found for '{}' ==> addr={}", new Object[]{
                    veritySearchServerAlias, veritySearchServerAddr
                });
            } catch (ConfigurationException cex) {
                veritySearchServerAddr = "localhost:9920"; // hard-coded default-fallback
                fulltextsearchLogger.error("Verity-Search-Server not found by given alias '{}' ==> using default ({})", cex, new Object[]{
                    veritySearchServerAlias, veritySearchServerAddr
                });
            }

            // The primary index server is resolved in the same way as the search server: the alias
            // falls back to a fixed name, and the address falls back to a fixed local spec on
            // ConfigurationException.
            String primaryIndexServerAlias = SysProp.getProperty("reddot.searchengine.k2.server.index.alias");
            String primaryIndexServerAddr = null;
            if (primaryIndexServerAlias == null) {
                primaryIndexServerAlias = "rdls_k2indexserver1"; // hard-coded default fallback
                fulltextsearchLogger.warn("Verity-Index-Server-Alias not defined !! ==> using default ('{}')", new Object[]{
                    primaryIndexServerAlias
                });
            }
            
            try {
                IndexServiceConfiguration config = K2Services.getIndexServiceConfiguration(null, primaryIndexServerAlias);
                primaryIndexServerAddr = config.getServerSpec();
                fulltextsearchLogger.warn("Verity-Index-Server-Spec found for {} ==> addr={}", new Object[]{
                    primaryIndexServerAlias, primaryIndexServerAddr
                });
            } catch (ConfigurationException cex) {
                primaryIndexServerAddr = "localhost:9960"; // hard-coded default fallback
                fulltextsearchLogger.error("Verity-Index-Server not found by given alias '{}' ==> using default ({})", cex, new Object[]{
                    primaryIndexServerAlias, primaryIndexServerAddr
                });
            }

            List<String> additionalIndexServerAliases = new ArrayList<String>();
            List<String> additionalIndexServerAddresses = new ArrayList<String>();

            // iterating over optional additional index-server settings
            for (nrSuffix = 0; nrSuffix < 100; nrSuffix++) {
                String additionalIndexServerAlias = SysProp.getProperty("reddot.searchengine.k2.additional.indexserver.alias" + nrSuffix);
                if (additionalIndexServerAlias != null) {
                    try {
                        IndexServiceConfiguration config = K2Services.getIndexServiceConfiguration(null, additionalIndexServerAlias);
                        String additionalIndexServerAddr = config.getServerSpec();
                        fulltextsearchLogger.warn("Additional Verity-Index-Server-Spec found for '{}' (addIndexerNr={}) ==> addr={}", new Object[]{
                            additionalIndexServerAlias, nrSuffix, additionalIndexServerAddr
                        });
                        if (additionalIndexServerAddr != null) {
                            additionalIndexServerAddresses.add(additionalIndexServerAddr);
                            additionalIndexServerAliases.add(additionalIndexServerAlias);
                        }
                    } catch (ConfigurationException cex) {
                        fulltextsearchLogger.error("Additional Verity-Index-Server not found by given alias '{}' (addIndexerNr={}) ==> SKIPPING", cex, new Object[]{
                            additionalIndexServerAlias, nrSuffix
                        });
                        // skipping unavailable additional index-server ~ robustness
                    }
                }
            }

            // The primary index server sits at slot verityLocalCollIdx and the additional servers
            // follow it; slots below it stay null. For example, with index 2 and one additional
            // server the arrays have length 4, slot 2 is the primary, slot 3 the additional one,
            // and slots 0 and 1 are null.
            verityIndexServerAliases = new String[verityLocalCollIdx + 1 + additionalIndexServerAliases.size()];
            verityIndexServerAddrs = new String[verityLocalCollIdx + 1 + additionalIndexServerAddresses.size()];
            verityIndexServerAliases[verityLocalCollIdx] = primaryIndexServerAlias;
            verityIndexServerAddrs[verityLocalCollIdx] = primaryIndexServerAddr;
            for (idx = 1; idx <= additionalIndexServerAliases.size(); idx++) {
                verityIndexServerAliases[verityLocalCollIdx + idx] = additionalIndexServerAliases.get(idx - 1);
                verityIndexServerAddrs[verityLocalCollIdx + idx] = additionalIndexServerAddresses.get(idx - 1);
            }
            // For example, with index 0, three database paths and two index servers, the array
            // length is 0 + max(3, 2) = 3; each slot starts null and gets its map lazily in
            // addCollection.
            collections = new Map[verityLocalCollIdx + Math.max(verityDatabasePaths.length, verityIndexServerAddrs.length)];
            /* since additional verity-database-paths are from other installations, this might be wrong, but works, if verityIndexServerAddrs.length is big enough */

            externalCollections = new Hashtable<String, AbstractVerityCollection>();

            threadsPerCollection = SysProp.getInteger("reddot.searchengine.k2.collection.threads", 3);

            // Applies the default of 300 seconds first, so an unparsable or non-positive property
            // value in the next call leaves 300 in place; maintainer is still null here, so only
            // the field is set.
            setCheckInterval("300");
            String checkIntervalStr = SysProp.getProperty("reddot.searchengine.verity.registry.checktime", "300");
            setCheckInterval(checkIntervalStr);
            optimizeCollectionsRegularlyOpts = SysProp.getProperty("reddot.searchengine.k2.optimize.collections.options", "squeeze");


        } catch (Throwable e) {
            e.printStackTrace(Console.out);
        }
    }

    // --------------------------------------------
    // ----- CLASS SPECIFIC PUBLIC METHODS -----
    // --------------------------------------------

    public static VerityRegistry getInstance() {
        return registry;
    }

    public boolean isBackgroundReindexingEnabled() {
        return SearchEngineUtils.isBackgroundReindexingEnabled();
    }

    public String getVerityWebServerAddress() {
        return verityWebServer;
    }

    /**
     * Returns null for any language that has no row in VERITY_LOCALE_MAPPING.
     */
    public String getVerityLocaleNameForLanguage(String language) {
        return defaultLocaleMapping.get(language);
    }

    /**
     * Counts the primary path plus the additional ones; it returns 0 only if the constructor
     * failed before building the array.
     */
    public int getNrOfDatabasePaths() {
        return verityDatabasePaths != null ? verityDatabasePaths.length : 0;
    }

    public Iterator<String> getCollectionNameIterator(int idxDB) {
        // A slot with no collections yet returns an empty iterator; an index outside the array
        // throws ArrayIndexOutOfBoundsException.
        if (collections[idxDB] == null) {
            return Collections.<String> emptyList().iterator();
        }
        return collections[idxDB].keySet().iterator();
    }

    public AbstractVerityCollection getCollection(int idxDB, String alias) {
        // Returns null both when the slot has no map yet and when the alias is not in it.
        return collections[idxDB] == null ? null : collections[idxDB].get(alias);
    }

    public void addCollection(int idxDB, String alias, AbstractVerityCollection collection) {
        // Each slot's map is created on first use as a Hashtable, which rejects null aliases or
        // collections with a NullPointerException.
        if (collections[idxDB] == null) {
            collections[idxDB] = new Hashtable<String, AbstractVerityCollection>();
        }
        collections[idxDB].put(alias, collection);
    }

    public void removeCollection(int idxDB, String alias) {
        if (collections[idxDB] != null) {
            collections[idxDB].remove(alias);
        }
    }

    public Map getExternalCollections() {
        // Returns a new HashMap with the same entries, so changes to the result do not alter the
        // registry's map; the setter below, however, stores the caller's map itself.
        return new HashMap(externalCollections);
    }

    public void setExternalCollections(Map external) {
        this.externalCollections = external;
    }

    public String getCommonDbConfigPath() {
        return verityCommonStyles;
    }

    public String getDbConfigPath() {
        return verityConfRoot;
    }

    public String getK2dataDir() {
        return k2dataDir;
    }


    public void setDbConfigPath(String path) {
        this.verityConfRoot = path;
    }

    public void setDatabasePath(int idx, String path) {
        verityDatabasePaths[idx] = path;
    }

    public String getDatabasePath(int idx) {
        // An index at or beyond the array length falls back to the primary path at slot 0; a
        // negative index throws.
        return idx < getNrOfDatabasePaths() ? verityDatabasePaths[idx] : verityDatabasePaths[0];
    }
    
    public String getDatabasePathK2Pov(int idx) {
        // useDataCollsDir is set to true in the constructor and nothing in this class clears it,
        // so this returns the fixed relative "defaultK2Path" plus a separator for every idx.
        return useDataCollsDir ? "defaultK2Path"+ File.separator : (idx < getNrOfDatabasePaths() ? verityDatabasePathsK2Pov[idx] : verityDatabasePathsK2Pov[0]);
    }

    public boolean useDataCollsDir() {
        return useDataCollsDir;
    }
    
    public boolean useDateInputFormatInfos4CollectionCreation() { 
        return useDateInputFormatInfos4CollectionCreation;
    }

    public int getNrOfVerityK2IndexServerInstances() {
        // Counts slots from the local collection index to the end: with index 2 and arrays of
        // length 4 this gives 2, the primary plus one additional server.
        return verityIndexServerAddrs != null ? verityIndexServerAddrs.length - verityLocalCollIdx : 0;
    }
    
    /** return the index-th server-alias */
    public String getVerityK2IndexServerAlias(int idx) {
        // Indexes the raw array, so slots below getVerityLocalCollectionIndex() return null, and
        // an index at or past the end throws.
        return verityIndexServerAliases[idx];
    }
    
    /** return the index-th server-spec ("host:port") */
    public String getVerityK2IndexServerAddr(int idx) {
        return verityIndexServerAddrs[idx];
    }

    public String getVerityK2SearchServerAddr() {
        return veritySearchServerAddr;
    }

    public String getVerityK2SearchServerAlias() {
        return veritySearchServerAlias;
    }

    public int getVerityLocalCollectionIndex() {
        return verityLocalCollIdx;
    }

    public String getVerityK2AdminServerAddr() {
        return K2Services.getK2AdminAddr();
    }
    
    public String getVerityK2AdminAlias() {
        return K2Services.getK2AdminAlias();
    }

    public int getThreadsPerCollection() {
        return threadsPerCollection;
    }

    public int getNrOfRepositories() {
        // Returns the same count as getNrOfVerityK2IndexServerInstances, one repository per
        // index-server slot from the local index onward.
        return getNrOfVerityK2IndexServerInstances();
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public final void setCheckInterval(String checkIntervalStr) {
        // -1 stands for "not applicable"; a null string or a parse failure keeps it, so the
        // current interval is left unchanged.
        long checkInterval = -1;
        if (checkIntervalStr != null) {
            try {
                checkInterval = Long.parseLong(checkIntervalStr);
            } catch (NumberFormatException nfex) {
                fulltextsearchLogger.log("", nfex);
            }
        }
        // Zero and negative values are rejected along with unparsable ones; for example, "0" is
        // only logged at debug level.
        if (checkInterval > 0) {
            this.checkInterval = checkInterval;
            if (maintainer != null) {
                // The stored value is in seconds and the worker takes milliseconds, so "600" gives
                // 600000; awake lets the worker pick up the new time instead of finishing its
                // current sleep first.
                maintainer.setSleepingTime(checkInterval * 1000);
                maintainer.getWorkerService().awake(maintainer);
            }
        } else {
            fulltextsearchLogger.debug("setCheckInterval: checkIntervalSize cannot be applied: checkIntervalStr ={}", new Object[]{
                checkIntervalStr
            });
        }
    }

    public String getOptimizeCollectionsRegularlyOpts() {
        return optimizeCollectionsRegularlyOpts;
    }

    public void setK2SearchServerStatus(ServerServiceConfiguration searchServerConf) {
        // Every status setter swaps its reference under k2StatusSyncObject, so getK2Status, which
        // holds the same lock, cannot see a half-applied swap while it builds its records.
        synchronized (k2StatusSyncObject) {
            k2SearchServerConfiguration = searchServerConf;
        }
    }

    public ServerServiceConfiguration getK2SearchServerConfiguration() {
        return k2SearchServerConfiguration;
    }

    public void setK2IndexServerConfigurations(Map<String, IndexServiceConfiguration> indexerConfs) {
        synchronized (k2StatusSyncObject) {
            k2IndexServerConfigurations = indexerConfs;
        }
    }

    public Map<String, IndexServiceConfiguration> getK2IndexServerConfigurations() {
        return k2IndexServerConfigurations;
    }
    
    public void setK2SearchServerCollections(Map<String, ServerIndex> k2colls) {
        synchronized (k2StatusSyncObject) {
            k2SearchServerCollections = k2colls;
        }
    }

    public Map<String, ServerIndex> getK2SearchServerCollections() {
        return k2SearchServerCollections;
    }
    
    public void setK2AllCollections(Map k2Allcolls) {
        synchronized (k2StatusSyncObject) {
            k2AllCollections = k2Allcolls;
        }
    }

    public Map<String, List<String>> getK2AllStyleSets() {
        return k2AllStyleSets;
    }
    
    public void setK2AllStyleSets(Map<String, List<String>> k2AllStyles) {
        synchronized (k2StatusSyncObject) {
            k2AllStyleSets = k2AllStyles;
        }
    }
    
    public Map<String, UserDefinedJobConfiguration> getK2AllUDJobs() {
        return k2AllUserDefinedJobs;
    }
    
    public void setK2AllUDJobs(Map<String, UserDefinedJobConfiguration> k2AllUdJobs) {
        synchronized (k2StatusSyncObject) {
            k2AllUserDefinedJobs = k2AllUdJobs;
        }
    }

    public Map getK2AllCollections() {
        return k2AllCollections;
    }
    
    public void setK2DirsCollections(List<String> k2DirsCollections) {
        // Sorts the caller's list in place before storing that same list, which makes getK2Status
        // list collection aliases alphabetically; a null list throws from Collections.sort before
        // the lock is taken.
        Collections.sort(k2DirsCollections);
        synchronized (k2StatusSyncObject) {
            this.k2DirsCollections = k2DirsCollections;
        }
    }

    public List getK2DirsCollections() {
        return k2DirsCollections;
    }
    
    public void setK2DirsStyleSets(List<String> k2DirsStyleSets) {
        // Same in-place sort as for collections, so style-set aliases appear alphabetically in
        // getK2Status.
        Collections.sort(k2DirsStyleSets);
        synchronized (k2StatusSyncObject) {
            this.k2DirsStyleSets = k2DirsStyleSets;
        }
    }

    public List<String> getK2DirsStyleSets() {
        return k2DirsStyleSets;
    }
    
    public void setK2DirsUserDefinedJobs(List<String> k2DirsUserDefinedJobs) {
        // Same in-place sort, so user-defined-job aliases appear alphabetically in getK2Status.
        Collections.sort(k2DirsUserDefinedJobs);
        synchronized (k2StatusSyncObject) {
            this.k2DirsUserDefinedJobs = k2DirsUserDefinedJobs;
        }
    }

    public List<String> getK2DirsUserDefinedJobs() {
        return k2DirsUserDefinedJobs;
    }
    
    public void setProblemGettingK2Status(String problem) {
        synchronized (k2StatusSyncObject) {
            this.problemGettingK2Status = problem;
        }
    }

    public String getProblemGettingK2Status() {
        return problemGettingK2Status;
    }

    public void registerMaintainer(RegistryMaintainerWorker maintainer) {
        // Once registered, the worker receives every interval accepted by setCheckInterval from
        // then on; values set earlier are not pushed to it here.
        this.maintainer = maintainer;
    }

    public List<DocumentRecord> getK2Status() {
        // Records follow a fixed order: a header record, then the search server, the index servers
        // by alias, collections, style sets and user-defined jobs.
        List<DocumentRecord> k2Status = new ArrayList<DocumentRecord>();
        synchronized (k2StatusSyncObject) {
            // The header record is always added first, even when it carries no attributes; the
            // "problem" attribute appears only when a status problem was recorded.
            DocumentRecord headerInfo = BAO.DocumentRecord().newDocumentRecord();
            if (problemGettingK2Status != null) {
                BAO.DocumentRecord().setAttribute(headerInfo, "problem", problemGettingK2Status);
            }
            k2Status.add(headerInfo);

            // K2 entity: search-server
            if (k2SearchServerConfiguration != null) {
                DocumentRecord dr = BAO.DocumentRecord().newDocumentRecord();
                BAO.DocumentRecord().setAttribute(dr, "k2EntityType", "searcher");
                BAO.DocumentRecord().setAttribute(dr, "alias", k2SearchServerConfiguration.getAlias());
                BAO.DocumentRecord().setAttribute(dr, "spec", k2SearchServerConfiguration.getServerSpec());
                // A failing state query does not abort the status listing; the exception is logged
                // and its text is placed in stateCurrent.
                try {
                    BAO.DocumentRecord().setAttribute(dr, "stateCurrent", k2SearchServerConfiguration.getState());
                } catch(Exception ce) {
                    fulltextsearchLogger.log("", ce);
                    BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "unknown (problem:"+ce.toString()+")");
                }
                k2Status.add(dr);
            }
            
            if (k2SearchServerConfiguration != null) {
            }

            // K2 entities: index-servers
            if (k2IndexServerConfigurations != null) {
                // Iterates a sorted copy of the aliases so indexers are listed in alphabetical
                // order; an alias mapped to null still gets a record with "unknown" spec.
                List<String> indexerAliases = new ArrayList<String>(k2IndexServerConfigurations.keySet());
                Collections.sort(indexerAliases);
                Iterator<String> k2IndexerIter = indexerAliases.iterator();
                while (k2IndexerIter.hasNext()) {
                    String indexerAlias = k2IndexerIter.next();
                    IndexServiceConfiguration indexerConf = k2IndexServerConfigurations.get(indexerAlias);

                    DocumentRecord dr = BAO.DocumentRecord().newDocumentRecord();
                    BAO.DocumentRecord().setAttribute(dr, "k2EntityType", "indexer");
                    BAO.DocumentRecord().setAttribute(dr, "alias", indexerAlias);
                    if (indexerConf == null) {
                        BAO.DocumentRecord().setAttribute(dr, "spec", "unknown");
                        BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "not applicable");
                    } else {
                        BAO.DocumentRecord().setAttribute(dr, "spec", indexerConf.getServerSpec());
                        try {
                            BAO.DocumentRecord().setAttribute(dr, "stateCurrent", indexerConf.getState());
                        } catch(Exception ce) {
                            fulltextsearchLogger.log("", ce);
                            BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "unknown (problem:"+ce.toString()+")");
                        }
                    }

                    k2Status.add(dr);
                }
            }

            // Driven by the collection directories found, not by the registry: a directory whose
            // alias is not in k2AllCollections is marked "unregistered", a registered one not
            // served by the search server is "registered", and a served one takes its current and
            // target states from its ServerIndex.
            for (String collAlias : k2DirsCollections) {
                DocumentRecord dr = BAO.DocumentRecord().newDocumentRecord();
                BAO.DocumentRecord().setAttribute(dr, "k2EntityType", "collection");
                BAO.DocumentRecord().setAttribute(dr, "alias", collAlias);
                if (k2AllCollections.containsKey(collAlias)) {
                    ServerIndex si = k2SearchServerCollections.get(collAlias);
                    if (si != null) {
                        BAO.DocumentRecord().setAttribute(dr, "stateCurrent", si.getCurrentState());
                        BAO.DocumentRecord().setAttribute(dr, "stateTobe", si.getState());
                    } else {
                        BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "registered");
                        BAO.DocumentRecord().setAttribute(dr, "stateTobe", "not applicable");
                    }
                } else {
                    BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "unregistered");
                    BAO.DocumentRecord().setAttribute(dr, "stateTobe", "not applicable");
                }
                k2Status.add(dr);
            }
            
            
            for (String styleAlias : k2DirsStyleSets) {
                DocumentRecord dr = BAO.DocumentRecord().newDocumentRecord();
                BAO.DocumentRecord().setAttribute(dr, "k2EntityType", "styleset");
                BAO.DocumentRecord().setAttribute(dr, "alias", styleAlias);
                if (k2AllStyleSets.containsKey(styleAlias)) {
                    // A registered style set counts as "used" only when its list of sub-styles is
                    // non-empty; an empty list gives "registered".
                    boolean used = !k2AllStyleSets.get(styleAlias).isEmpty();
                    BAO.DocumentRecord().setAttribute(dr, "stateCurrent", used ? "used" : "registered");
                } else {
                    BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "unregistered");
                }
                k2Status.add(dr);
            }

            for (String jobAlias : k2DirsUserDefinedJobs) {
                DocumentRecord dr = BAO.DocumentRecord().newDocumentRecord();
                UserDefinedJobConfiguration udjConf = k2AllUserDefinedJobs.get(jobAlias);
                BAO.DocumentRecord().setAttribute(dr, "k2EntityType", "user-defined-job");
                BAO.DocumentRecord().setAttribute(dr, "alias", jobAlias);/*set alias for user-defined-job*/
                if (k2AllUserDefinedJobs.containsKey(jobAlias)) {
                    // A job present in the map with a null configuration gets no stateCurrent
                    // attribute at all; only a non-null configuration is asked for its status.
                    if(udjConf!=null) {
                        try {
                            BAO.DocumentRecord().setAttribute(dr, "stateCurrent", udjConf.retrieveJobStatus());/*get status of user-defined-job*/                    
                        } catch(Exception ce) {
                            fulltextsearchLogger.log("",ce);
                            BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "unknown (problem:"+ce.toString()+")");
                        }
                    }
                } else {
                    BAO.DocumentRecord().setAttribute(dr, "stateCurrent", "unregistered");/*set status of user-defined-job*/
                }
                k2Status.add(dr);
            }
        }

        return k2Status;
    }
}
