/*
 * Administers Verity K2 full-text collections for this server and keeps the VerityRegistry in step
 * with what K2 actually serves, per local index-server instance. findCollections parses K2 aliases
 * of the form name_v_..._i_n and feeds setupCollectionRegistry, deleteProjectDB and
 * switchProjectDB. switchProjectDB runs a fixed sequence: it restarts running index servers,
 * deletes the old project collections behind a timestamped deletion-indicator file, renames the
 * rdls_tmp_ background collections and stylesets into place, restarts the search server and
 * finally rebuilds the registry. Deletion and switching do their collection work inside
 * synchronized(this) and count themselves in operationsRunning while they run.
 */
package de.elvotec.xmaps.searchengine.verity_k2;

import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.CollectionConfiguration;
import com.verity.api.administration.ConfigurationException;
import com.verity.api.administration.IndexServiceConfiguration;
import com.verity.api.administration.ServerServiceConfiguration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.bb.div.filesystem.FileIO;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.verity.AbstractSearchEngineAdministrationVerity;
import de.elvotec.xmaps.searchengine.verity.AbstractSearchEngineServiceManagerVerity;
import de.elvotec.xmaps.searchengine.verity.AbstractVerityCollection;
import de.elvotec.xmaps.searchengine.verity.IVerityCollectionInfo;
import de.elvotec.xmaps.searchengine.verity.RDLSVerityException;
import de.elvotec.xmaps.searchengine.verity.VerityRegistry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * K2-specific administration on top of the shared Verity base class, which supplies the registry
 * bookkeeping helpers used here (registerCollection, unregisterCollection, lock objects, critical
 * sections); all K2 server calls go through the static K2Services helpers.
 */
@RevisionInfo(revision = "$Revision: 1.67 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SearchEngineAdministration extends AbstractSearchEngineAdministrationVerity implements Verity_K2Constants {

    /**
     * Three loggers are used: the general log takes swallowed parse and unregister exceptions, the
     * unspecified one takes licence problems, and the full-text-search logger takes everything
     * else.
     */
    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);
    private static Logger not_specifiedLogger = LoggerFactory.getLogger(BasicLoggerConstants.NOT_SPECIFIED);
    private static Logger fulltextsearchLogger  = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

    /**
     * Counts calls to setupCollectionRegistry since the last successful init; only the first setup
     * (value 0) counts as startup for the collection attach rule.
     */
    private int setup_counter;

    @Override
    public SearchEngineConstants.EngineType getType() { return SearchEngineConstants.EngineType.VERITY_K2; }

    @Override
    public void init(final ServiceInitContext initcontext) {
        // The base class is initialised before the local init so that init() sees the service
        // context already in place.
        super.init(initcontext);
        try {
            // If init() throws, the counter is not reset and the failure is only logged as fatal;
            // the method returns normally either way.
            init();
            setup_counter = 0;
            fulltextsearchLogger.info("SearchEngineAdministration instantiated ");
        }
        catch(RDLSVerityException vex) {
            fulltextsearchLogger.fatal("SearchEngineAdministration cannot be instantiated.");
        }
    }
    
    @Override
    public boolean checkLicence() {
        // The result is true only when the licence module VSEK is valid at the current time.
        boolean result = false;
        if (ServerLicenses.getInstance().hasLicenseModule("VSEK", System.currentTimeMillis())) {
        	result = true;
        }
        else {
        	// A missing licence is reported twice, to the logger and to the console, both with
        	// this server's IP address.
        	not_specifiedLogger.log("License-problem with getting SearchEngineAdministration: License 'VSEK' not found " +
        			" IP={}", ServerInfoImpl.getInstance().getServerIpAddress());
        	Console.out.println("license-problem with getting SearchEngineAdministration: License 'VSEK' not found; IP="+ServerInfoImpl.getInstance().getServerIpAddress());
        }
        return result;
    }

    @Override
	protected AbstractVerityCollection getVerityCollectionFromPackage() {
    	return new Collection();
    }
    
    @Override
    @SuppressWarnings("unchecked")
	public Map<String, IVerityCollectionInfo> findCollections(final String prefix, final boolean collTest_Ignored,
			final boolean versionTest_Ignored, final int idxDB) {
    	final Map<String, IVerityCollectionInfo> collections = new ConcurrentHashMap<String, IVerityCollectionInfo>();
    	try {
    		// The candidate list comes from K2 itself, not from the registry, so this reflects
    		// what the K2 server currently serves.
    		String[] servedColls = K2Services.getK2CollectionAliasList();
    		for (int i = 0; i < servedColls.length; i++) {
    			String candidate = servedColls[i];
    			// A null prefix accepts every alias; deleteProjectDB and switchProjectDB pass
    			// prjID_v_ or rdls_tmp_prjID_v_ to restrict the search to one project.
    			if (prefix == null || candidate.startsWith(prefix)) {
    				int index = -1; 
    				// lastIndexOf with a test for greater than zero means an alias that begins
    				// with _v_ or lacks it is not considered.
    				int idxLocaleDelim = candidate.lastIndexOf("_v_");
    				if (idxLocaleDelim > 0) {
    					int idxInstanceDelim = candidate.lastIndexOf("_i_");
    					// The instance delimiter must follow the locale delimiter, so an _i_ that
    					// only occurs inside the name part is not taken as the instance suffix.
    					if (idxInstanceDelim > idxLocaleDelim) {
    						try {
    							// A non-numeric instance suffix is logged and the alias falls
    							// through with index -1, so it is not stored for any non-negative
    							// idxDB.
    							index = Integer.parseInt(candidate.substring(idxInstanceDelim + SE_VERITY_K2_COLLECTIONINSTANCE_DELIMITER_LENGTH));
    						}
    						catch(Exception ignore) {
    							logLogger.log("", ignore);
    						}
    						if (index == idxDB) {
    							// The configuration is fetched from K2 only for accepted aliases,
    							// which keeps the K2 round trips to the matching collections.
    							CollectionConfiguration collConfig = K2Services.getK2CollectionConfiguration(candidate);
    							IVerityCollectionInfo collinfo = new VerityCollectionInfo(collConfig);
    							// put internal collection alias to map (no data-specific alias)
    							collections.put(candidate.substring(0,idxInstanceDelim),collinfo);
    						}
    					}
    				}
    				// Logs every prefix match with its parsed instance number and whether it was
    				// accepted, which helps trace why a collection is missing from the registry.
    				fulltextsearchLogger.debug("find collections for {}: collection:{}{}(idx = {})",idxDB, candidate, (index != idxDB) ? " skipped" : "  accepted", index);
    			}
    		}
    	} catch (Throwable t) {
    		// Throwable is caught so that K2 client errors do not escape into registry setup;
    		// callers get a partial or empty map instead.
    		fulltextsearchLogger.error("finding collections failed",t);
    	}

		return collections;
    }	
    
    @Override
    @SuppressWarnings("unchecked")
    protected void setupCollectionRegistry() {
    	// The counter is taken before incrementing is visible to later calls; since it starts at 0
    	// and is post-incremented, counter is 0 on the first setup, so the "counter < 1" startup
    	// test below holds only then.
    	int counter = setup_counter++;
    	// One outer catch covers the whole run, so an error in one instance stops the later
    	// instances and the external-collection refresh.
    	try {
            VerityRegistry registry = VerityRegistry.getInstance();
    		int startIdx = registry.getVerityLocalCollectionIndex();
    		int nrOfIndexServers = registry.getNrOfVerityK2IndexServerInstances();
    		// Instances are numbered consecutively from the local index; with start 3 and two
    		// index servers, idxDB takes the values 3 and 4.
    		for(int idxDB = startIdx; idxDB < startIdx + nrOfIndexServers; ++ idxDB ) {
    			Map<String,IVerityCollectionInfo> collections = findCollections(null, true, true, idxDB);
    			fulltextsearchLogger.log("registering collection for idx={}", idxDB);
    			// Starts as a copy of the registry's names for this instance; found aliases are
    			// removed below, so what remains are entries K2 no longer serves.
    			Set<String> collsRegistered = new HashSet<String>();
    			Iterator<String> registryCollnameIter = registry.getCollectionNameIterator(idxDB);
    			while (registryCollnameIter.hasNext()) {
    				String collname = registryCollnameIter.next();
    				collsRegistered.add(collname);
    			}
    			if (collections != null) {
        			boolean collectionAdded = false;

            		Iterator<String> foundCollsIter = collections.keySet().iterator();
            		while (foundCollsIter.hasNext()) {
            			String collAlias = foundCollsIter.next(); 
            			// Only aliases unknown to the registry are registered; a failure is logged
            			// and the loop continues with the next alias.
            			if (!collsRegistered.contains(collAlias)) {
                			try {
                				registerCollection(idxDB, collAlias, false, false, false);
                				collectionAdded = true;
                				fulltextsearchLogger.warn("registered collection:{} (idx={})",collAlias, idxDB);
                			}
                			catch(Exception ex) {
                				fulltextsearchLogger.error("register collection failed:{} (idx={})",ex, collAlias, idxDB);
                			}
            			}
                		// Removing every found alias, whether newly registered or already known,
                		// leaves only stale registry entries in the set.
                		collsRegistered.remove(collAlias);
            		}
        			
            		String attachProp = SysProp.getProperty("reddot.searchengine.k2.attach.colls", "startup");
            		// Attaching happens only for the local index, only if this pass registered
            		// something new, and only when the attach property is always, or startup on
            		// the first setup since init (counter 0); any other property value leaves the
            		// search server unchanged.
            		if (idxDB == registry.getVerityLocalCollectionIndex()
            				&& collectionAdded
            				&& ( "always".equals(attachProp) 
            					|| ("startup".equals(attachProp) && counter < 1)
            				   ) ) 
            		{
            			// TODO: if there are more than one local indexservers ==> do it at once for all collections
            			String searchServerAlias = null;
            			try {
            				searchServerAlias = registry.getVerityK2SearchServerAlias();
            				// All collections found for this instance are attached, not only the
            				// ones registered in this pass.
            				K2Services.attachCollectionsToSearchServer(searchServerAlias,collections.keySet());
            			}
            			catch(Throwable t) {
            				fulltextsearchLogger.error("changing searchServer ({}) settings failed", t,searchServerAlias);
            			}
            		}
        		}
        		// Each stale entry is unregistered separately, so one failing entry does not keep
        		// the others in the registry.
        		Iterator<String> deletedCollsIter = collsRegistered.iterator();
        		while (deletedCollsIter.hasNext()) {
        			String alias = deletedCollsIter.next();
        			try {
        				unregisterCollection(idxDB, alias);
        				fulltextsearchLogger.warn("unregistered collection:{} (idx={})",alias, idxDB);
        			}
        			catch(Exception ex) {
        				fulltextsearchLogger.error("unregister collection failed:{} (idx={})",ex, alias, idxDB);
        			}
        		}
        		
        		// debug:
        		if (fulltextsearchLogger.isDebugEnabled()) {
            		// Re-reads the registry after the changes so the debug output shows the
            		// resulting state rather than the input.
            		Iterator<String> updatedCollsIterator = registry.getCollectionNameIterator(idxDB);
            		fulltextsearchLogger.debug("updatedCollRegistry (internal): exist={} (idx={})",updatedCollsIterator.hasNext(), idxDB);
            		for (int i = 1;updatedCollsIterator.hasNext(); ++i) {
            			String collAlias = updatedCollsIterator.next();
            			fulltextsearchLogger.debug("updatedCollRegistry (internal): {}=>{} (idx={})", i, collAlias, idxDB);
            		}
        		}
    		}
    		
    		// In this mode getRepositoryNames returns CollectionConfiguration objects for external
    		// collections in state 2, which become the registry's external collection map keyed by
    		// alias.
    		List currentK2ServersExtColls = getRepositoryNames("yes_internaldetails");
    		Map<String, CollectionConfiguration> externalCollectionsMap = new HashMap<String, CollectionConfiguration>();
    		for (Iterator extCollIter = currentK2ServersExtColls.iterator(); extCollIter.hasNext(); ) {
    			Object collNameOrCollConfig = extCollIter.next();
    			// Entries of any other type are ignored, so only configuration objects reach the
    			// map.
    			if (collNameOrCollConfig instanceof CollectionConfiguration) {
    				CollectionConfiguration collConfig = (CollectionConfiguration)collNameOrCollConfig;
    				String alias = collConfig.getAlias();
    				externalCollectionsMap.put(alias,collConfig);
    			}
    		}
    		// The external map is replaced as a whole on each setup, so collections K2 no longer
    		// reports drop out.
    		registry.setExternalCollections(externalCollectionsMap);
    		
    		// Optimizing jobs are disabled and the status reported after registration, on every
    		// setup run.
    		K2Services.disableCollectionOptimizingJobs();
    		K2Services.reportK2Status();
    		
    		//debug:
    		if (fulltextsearchLogger.isDebugEnabled()) {
        		Iterator updatedCollsIterator = registry.getExternalCollections().keySet().iterator();
        		fulltextsearchLogger.debug("updatedCollRegistry (external): exist={}",updatedCollsIterator.hasNext());
        		for (int i = 1;updatedCollsIterator.hasNext(); ++i) {
        			String collAlias = (String)updatedCollsIterator.next();
        			// The debug loop reads each locale from the map built above, since the
        			// registry holds the same configurations.
        			String vrtyLocale = externalCollectionsMap.get(collAlias).getVdkSettings().getLocale();
        			fulltextsearchLogger.debug("updatedCollRegistry (external): {}=>{}({})", i, collAlias,vrtyLocale);
        		}
    		}
    		fulltextsearchLogger.debug("registering collections finished");
    	}
    	catch(Throwable t) {
    		fulltextsearchLogger.error("registering collections failed",t);
    	}
    }
    
    
    @Override
    public List getRepositoryNames(String mode) {
        List result = null;
        VerityRegistry registry = VerityRegistry.getInstance();
        int searchCollectionIndex = registry.getVerityLocalCollectionIndex();
        Iterator<String> internalAliases = registry.getCollectionNameIterator(searchCollectionIndex);
        List<String> names = new ArrayList<String>();
        while (internalAliases.hasNext()) {
            names.add(internalAliases.next());
        }
        // Sorting only shapes the result in names mode, because the other modes build a new list
        // in K2 order.
        Collections.sort(names);
        result = names;

        if (!"names".equals(mode)) {
            result = new ArrayList();
            try {
                com.verity.search.Collections verityColls = K2Services.getK2Collections();
                if (verityColls != null) {
                    // For a registry name prj_v_de and local index 1 the expected K2 alias is
                    // prj_v_de_i_1.
                    String suffix = "_i_" + VerityRegistry.getInstance().getVerityLocalCollectionIndex();
                    HashSet<String> internalNamesSet = new HashSet<String>();
                    for(Iterator iter = names.iterator(); iter.hasNext(); ) {
                    	internalNamesSet.add(iter.next()+suffix);
                    }
                    for(Iterator iter = verityColls.iterator(); iter.hasNext(); ) {
                        com.verity.search.Collection coll = (com.verity.search.Collection)iter.next();                        
                        String collAlias = coll.getAlias();
                        // With mode "ignore" external collections are skipped here.
                        if (!internalNamesSet.contains(collAlias) && "ignore".equals(mode)) {
                        	continue;
                        }
                        
                        boolean isInternalCollection = false;
                        if (internalNamesSet.contains(collAlias)) {
                        	// Both yes modes report external collections only, so internal ones
                        	// are skipped before their configuration is fetched.
                        	if ("yes".equals(mode) || "yes_internaldetails".equals(mode)) {
                        		continue;
                        	}
                        	isInternalCollection = true;
                        }
                        else {
                        	if ("ignore".equals(mode)) {
                        		continue;
                        	}
                        }
                        
                        CollectionConfiguration collConfig = K2Services.getK2CollectionConfiguration(collAlias);
                        if ("yes_internaldetails".equals(mode)) {
                        	// Only collections whose state value is 2 are passed on in this mode;
                        	// others are dropped without a log entry.
                        	if (coll.getState() == 2) {
                        		result.add(collConfig);
                        	}
                        }
                        else {
	                        // Each entry holds the alias, internal or external, the state text,
	                        // and a multi-line detail text with configuration, state, server,
	                        // thread count and fields.
	                        String[] collInfo = new String[4];
	                        collInfo[0] = collAlias;
	                        collInfo[1] = isInternalCollection ? "internal" : "external";
	                        collInfo[2] = coll.getStateMeaning();
	                        StringBuffer sb = new StringBuffer();
	                        sb.append(collConfig.toString());
	                        sb.append("State:").append(coll.getStateMeaning()).append("\n");
	                        sb.append("Server:").append(coll.inServer()).append("\n");
	                        sb.append("Threads:").append(coll.getThreadCount()).append("\n");
	                        sb.append("Fields:").append(coll.fieldsAndTypes).append("\n");
	                        
	                        collInfo[3] = sb.toString();
	                        result.add(collInfo);
                        }
                    }
                }
            } catch (Exception e) {
                // On a K2 error the stack trace goes to the console and the list built so far is
                // returned.
                e.printStackTrace(Console.out);
            }
        }

        return result;
    }

    /**
     * This method checks, whether a collection really exists.
     * 
     * @param idxDB
     *            the number of the db to be used
     * @param path
     *            the path to the collection to check
     * @return true if the collection is served by K2
     */
    @Override
    protected boolean testCollectionExists(final int idxDB, final String path) {
        boolean collExists = false;
        // The K2 alias is the database alias of the path plus _i_ and the instance number; it is
        // compared against the alias list of the admin service. A configuration error is logged
        // and reported as not existing.
        String k2alias = SearchEngineServiceManager.getDbAlias(path) + "_i_" + idxDB;
        try {
        	AdminServiceConfiguration adminconf = K2Services.getK2AdminConfiguration(null);
            String[] servedColls = adminconf.getCollectionAliasList();
            for (int i = 0; i < servedColls.length; i++) {
            	// Reads each alias by position from the admin configuration, using the array only
            	// for its length.
            	String collectionName = adminconf.getCollectionAliasList(i);
            	if (k2alias.equals(collectionName)) {
            		collExists = true;
            		return collExists;
            	}
            }
        } 
        catch (ConfigurationException confEx) {
        	fulltextsearchLogger.error("testCollectionExists (idx={}/alias={} failed",confEx, idxDB, path);
		}
        return collExists;
    }

    /**
     * delete db
     * 
     * @param prjID
     *            the project alias
     * @param versionTest
     *            must be true for checked versions.
     * @return true if the deletion succeeded.
     */
    @Override
    public boolean deleteProjectDB(final String prjID, final boolean versionTest) {
        boolean ok = true;
        // The critical section is entered before the monitor is taken, so the base class's section
        // handling runs ahead of any waiting on this object.
        enterCriticalSection("deleteProjectDB", "prjID=" + prjID);
        synchronized (this) {
            try {
                // Incremented inside the try and decremented in the finally, so the
                // running-operations count stays balanced even when the deletion fails.
                ++operationsRunning;
                
                // get index server instances and iterate through them
                VerityRegistry registry = VerityRegistry.getInstance();
                int localIdx = registry.getVerityLocalCollectionIndex();
                int nrOfIndexServers = registry.getNrOfVerityK2IndexServerInstances();
                
                for ( int idxDB = localIdx; idxDB < localIdx + nrOfIndexServers; ++idxDB) {
                    // The _v_ suffix restricts the search to collections of exactly this project
                    // rather than every alias starting with the project id.
                    Map fsCollections = findCollections(prjID + "_v_", false, versionTest, idxDB);
                    Iterator collIter =
                            (fsCollections == null ? Collections.EMPTY_LIST.iterator() : fsCollections.values().iterator());
                    while (collIter.hasNext()) {
                        VerityCollectionInfo collInfo = (VerityCollectionInfo)collIter.next();
                        String collectionPath = collInfo.getPath();
                        String pathOfLockObject = null;
                        boolean additionalLockObjectCreated = false;
                        String collPathFromLs = null;
                        try {
                            String alias = SearchEngineServiceManager.getDbAlias(collectionPath);
                            // When the additional-lock property is positive, a lock file named
                            // _alias.lck is written next to the collection directory; if it cannot
                            // be written, the thrown exception marks only this collection as
                            // failed and the loop goes on.
                            if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
                                StringBuilder buf = new StringBuilder(new File(collectionPath).getParent());
                                pathOfLockObject = buf.append(File.separatorChar).append('_').append(alias).append(".lck").toString();
                                additionalLockObjectCreated = writeLockObject(pathOfLockObject, "(re)-moving collection");
                                if (!additionalLockObjectCreated) {
                                    throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
                                }
                                else {
                                    additionalLockObjectCreated = true;
                                }
                            }

                            // A version deletion only renames unless the remove-old-collections
                            // property is positive (default false); a full project deletion never
                            // takes the rename path. The flag is passed negated to
                            // removeCollectionFromK2, so the two cases differ in that argument.
                            boolean justRename =
                                    versionTest
                                            && !BasicStringTool.isPositive(SysProp.getProperty(
                                                    "reddot.searchengine.removeOldCollections", "false"));

                            // Strips the instance suffix to get the generic path;
                            // /data/prj_v_de_i_2 becomes /data/prj_v_de, and a path without _i_
                            // after its first character yields an empty string.
                            int idxSuffixIdx = collectionPath.lastIndexOf("_i_");
                            String normPath = "";
                            if ( idxSuffixIdx > 0) {
                            	// retrieve the generic path
                            	normPath = collectionPath.substring(0,idxSuffixIdx);
                            }
                            
                            fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) normPath={}/idxDB={}/versionTest={}/justRename={}", 
                            		prjID, normPath, idxDB, versionTest, justRename );
                            String normAlias = SearchEngineServiceManager.getDbAlias(normPath);
                            fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) normAlias={}/idxDB={}/versionTest={}/justRename={}", 
                            		prjID, normAlias, idxDB, versionTest, justRename );

                            // The registry lookup is only logged here; a missing entry does not
                            // stop the deletion.
                            Collection lsColl = (Collection)registry.getCollection(idxDB, normAlias);
                            if (lsColl != null) {
                            	fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) found lsColl={}/versionTest={}/justRename={}", 
                            			prjID, lsColl, versionTest, justRename );
                            }
                            else {
                            	fulltextsearchLogger.error("SEAdmin.deleteProjectDB({}) cannot find collection in LiveServer registry: normAlias={}/idxDB={}/versionTest={}/justRename={}", 
                            			prjID, normAlias, idxDB, versionTest, justRename );
                            }          

                            CollectionConfiguration collConfig = collInfo.getCollectionConfiguration();
                            fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) collection to be deleted: path={}/versionTest={}/justRename={}", 
                            		prjID, collectionPath, versionTest, justRename );
                            // The removal is tried with a count of 5; a false result skips the
                            // directory clean-up but the config, styleset and registry steps below
                            // still run.
                            boolean removed = K2Services.removeCollectionFromK2(collConfig.getAlias(), !justRename, 5);
                            if (removed) {
                                fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) removed collection from K2: path={}/versionTest={}/justRename={}", 
                                		prjID, collectionPath, versionTest, justRename );
	                            if (justRename) {
	                                collPathFromLs = SearchEngineServiceManager.getPath_LSPov(normAlias, idxDB);

	                            	fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) path of collection to be renamed: {}/ok={}", 
	                            			prjID, collPathFromLs, ok );
	                                // dbFileExist takes the zero-based offset of the instance;
	                                // with local index 3 and idxDB 4 it gets 1.
	                                if (SearchEngineServiceManager.dbFileExist(alias, false, true, idxDB - localIdx,
	                                                                           collPathFromLs)) {
	                                	fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) path of EXISTING collection to be renamed: {}/ok={}", 
	                                			prjID, collPathFromLs, ok );
	                                	// In rename mode the directory at the path seen by the
	                                	// registry is deleted once K2 has released the collection;
	                                	// its result is folded into ok.
	                                	ok &= SearchEngineServiceManager.deleteRecursive(collPathFromLs, true);
	                                	fulltextsearchLogger.info("SEAdmin.deleteProjectDB({}) path of collection which was renamed: {}/ok={}", 
	                                			prjID, collPathFromLs, ok );
	                                }
	                            }
                        	}
                            // Only a full project deletion removes the configuration directory; a
                            // version deletion keeps it for the collections that replace the old
                            // ones.
                            if (!versionTest) {
                                // delete config dir
                                String path_ls = SearchEngineServiceManager.getDbConfigPath(normAlias);
                                ok &= SearchEngineServiceManager.deleteRecursive(path_ls, false);
                            }
                            // unregister styleset
                            String confStylePath = SearchEngineServiceManager.getDbConfigPath(normAlias);
                            String stylesetAlias = SearchEngineServiceManager.getStylesetAlias(confStylePath, idxDB);
                            Map usedStylesets = new HashMap();
                            try {
                                // If the styleset usage cannot be read, the map stays empty, the
                                // lookup below yields null and the styleset is kept.
                                usedStylesets = K2Services.getUsedStyleSets(false);
                            } catch (Exception ce) {
                                fulltextsearchLogger.error("checkStyleSetsUsed problem: cannot determine used stylesets", ce);
                            }
                            List associatedColls = (List)usedStylesets.get(stylesetAlias);
                            // The styleset is unregistered only when K2 reports it with an empty
                            // collection list, so a styleset still used by another collection
                            // survives.
                            if (associatedColls != null && associatedColls.isEmpty()) {
                                K2Services.unregisterStyleSet(stylesetAlias, true);
                            }
                            // The registry entry is removed under the generic path, whether or not
                            // K2 reported the removal as successful.
                            unregisterCollection(idxDB, normPath);
                            fulltextsearchLogger.warn("SEAdmin.deleteProjectDB({}) deleted collection: {}/ok={}", prjID,collectionPath, ok );
                        } catch (Exception ex) {
                            // A failure marks the whole result false but the remaining collections
                            // and instances are still processed.
                            ok = false;
                            fulltextsearchLogger.error("SEAdmin.deleteProjectDB({}) problem to delete {}:{}", ex, prjID, collPathFromLs,ex.toString() );
                        } finally {
                            // The lock file is released only if this iteration wrote it, also
                            // after an exception.
                            if (additionalLockObjectCreated) {
                                releaseLockObject(pathOfLockObject, "(re)-moving collection");
                            }
                        }
                    }
                }
            } catch (Exception exglob) {
                ok = false;
                exglob.printStackTrace(Console.err);
                fulltextsearchLogger.error("SEAdmin.deleteProjectDB({}) failed:{}",exglob, prjID, exglob.toString());
            } finally {
                // Balances the increment above in every outcome, including an exception outside
                // the per-collection try.
                --operationsRunning;
            }
        }
        return ok;
    }
    
    /**
     * Restarts every running index server used by the local instances, each at most once after a
     * successful restart. Several instances can map to the same alias, which restartedAliases
     * detects; a server whose state is not Running, or whose configuration cannot be found, is
     * skipped. Errors are logged per instance and never reach the caller.
     */
    private void restartAssociatedIndexServers() {
        try {
            VerityRegistry registry = VerityRegistry.getInstance();
            int localIdx = registry.getVerityLocalCollectionIndex();
            int nrOfIndexServers = registry.getNrOfVerityK2IndexServerInstances();
            HashSet<String> restartedAliases = new HashSet<String>();
            for (int idxDB = localIdx; idxDB < localIdx + nrOfIndexServers; ++idxDB) {
                String indexerAlias = null;
                try {
                    indexerAlias = registry.getVerityK2IndexServerAlias(idxDB);
                    if (restartedAliases.contains(indexerAlias)) {
                        fulltextsearchLogger.warn("SEAdmin.restartAssociatedIndexServers(): next candidate was already restarted: idx={} ==> alias={}", idxDB, indexerAlias);
                    }
                    else {
                        fulltextsearchLogger.warn("SEAdmin.restartAssociatedIndexServers(): to be restarted: idx={} ==> alias={}", idxDB, indexerAlias);
                        IndexServiceConfiguration config = K2Services.getIndexServiceConfiguration(null, indexerAlias);
                        String state = null;
                        if (config != null) {
                            state = config.getState();
                        }
                        fulltextsearchLogger.warn("SEAdmin.restartAssociatedIndexServers(): got configuration of '{}': state={}", indexerAlias, state);
                        
                        if ("Running".equals(state)) {
                            fulltextsearchLogger.warn("SEAdmin.restartAssociatedIndexServers(): do restart '{}'", indexerAlias);
                            try {
                                config.restart(false);
                                fulltextsearchLogger.warn("SEAdmin.restartAssociatedIndexServers(): restart of '{}' successful.", indexerAlias);
                                // The alias is remembered only after a successful restart, so a
                                // later instance sharing the alias retries a server whose restart
                                // failed.
                                restartedAliases.add(indexerAlias);
                            }
                            catch(Exception configEx) {
                                fulltextsearchLogger.error("SEAdmin.restartAssociatedIndexServers(): restart of '{}' failed.", configEx, indexerAlias);
                            }
                        }
                        else {
                            fulltextsearchLogger.warn("SEAdmin.restartAssociatedIndexServers(): skip restart of '{}'", indexerAlias);
                        }
                            
                    }
                }
                catch(Exception restartEx) {
                    fulltextsearchLogger.error("SEAdmin.restartAssociatedIndexServers(): problem while trying to restart '{}' (idxDb={}) .",restartEx, indexerAlias, idxDB);
                }
            }
        }
        catch(Exception globalEx) {
            fulltextsearchLogger.warn("SEAdmin.restartAssociatedIndexServers(): global problem while restarting index servers.", globalEx);
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public boolean switchProjectDB(final String prjID) {
        boolean switched = true;
        enterCriticalSection("switchProjectDB", "prjID=" + prjID);
    
        // The restart runs before the deletion so the old collections are deleted against freshly
        // restarted index servers.
        restartAssociatedIndexServers();
	
        // The indicator file lives in the database path of index 0 and is named deletedProject_
        // plus the project id, so it is shared by all instances.
        File deletionIndicatorFile = new File(VerityRegistry.getInstance().getDatabasePath(0), "deletedProject_" + prjID);
    	boolean deleted = deletePrjDBAndMarkDeletion(prjID, deletionIndicatorFile);
    	
    	// When the old indexes could not be deleted the switch stops here, before any background
    	// collection is touched.
    	if (!deleted) {
    		return false;
    	}
    	
        String background_prjID = "rdls_tmp_" + prjID;
        synchronized (this) {
            try {
                ++operationsRunning;
                
                // get index server instances and iterate through them
                VerityRegistry registry = VerityRegistry.getInstance();
                int localIdx = registry.getVerityLocalCollectionIndex();
                int nrOfIndexServers = registry.getNrOfVerityK2IndexServerInstances();
                
                for ( int idxDB = localIdx; idxDB < localIdx + nrOfIndexServers; ++idxDB) {
                	// The background collections carry the rdls_tmp_ prefix in front of the
                	// project id; versionTest is passed true here.
                	Map fsCollections = findCollections(background_prjID + "_v_", false, true, idxDB);
                	if (fsCollections == null) {
                		fsCollections = Collections.EMPTY_MAP;
                	}
                	
                	fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): start switching projectDBs - found {} variants (idxDB={}).", prjID, fsCollections.size(), idxDB);
                	
                	// copy styleset to K2data directory 
                	Iterator collIter = fsCollections.values().iterator();
                	String relevantStylesetAlias = "";
                	while (collIter.hasNext()) {
                		VerityCollectionInfo collInfo = (VerityCollectionInfo)collIter.next();
                		relevantStylesetAlias = collInfo.getCollectionConfiguration().getStyleAlias();
                		// A background styleset alias such as rdlsss_rdls_tmp_prj_i_1 maps to the
                		// foreground alias rdlsss_prj_i_1 by cutting rdls_tmp_ out after the
                		// rdlsss_ prefix.
                		if (relevantStylesetAlias.startsWith("rdlsss_rdls_tmp_")) {
                			String newStylesetAlias = "rdlsss_" + relevantStylesetAlias.substring("rdlsss_".length()+"rdls_tmp_".length());
                            String k2dataDir = VerityRegistry.getInstance().getK2dataDir();
                        	String oldStyleDirectory = k2dataDir + File.separator + "stylesets" + File.separator + relevantStylesetAlias;
                        	String newStyleDirectory = k2dataDir + File.separator + "stylesets" + File.separator + newStylesetAlias;
                        	// The styleset is copied into the K2 data directory and registered
                        	// only when the foreground directory does not exist yet, so an
                        	// existing foreground styleset is reused as it is.
                        	if (!new File(newStyleDirectory).exists()) {
                        		FileIO.xcopy(oldStyleDirectory, newStyleDirectory);
			                	fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}) copied styleset: {} ",prjID, newStylesetAlias);
				            	K2Services.registerStyleSet(newStylesetAlias);
                			}
                		}
                	}
                	// switch collections
                    collIter = fsCollections.values().iterator();
                    while (collIter.hasNext()) {
                        VerityCollectionInfo collInfo = (VerityCollectionInfo)collIter.next();
                        String collectionPath = collInfo.getPath();
                        String pathOfLockObject = null;
                        boolean additionalLockObjectCreated = false;
                        String collPathFromLs = null;
                        boolean singleCollSwitched = false;
                        try {
                            String alias = AbstractSearchEngineServiceManagerVerity.getDbAlias(collectionPath);
                            if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
                                StringBuilder buf = new StringBuilder(new File(collectionPath).getParent());
                                pathOfLockObject = buf.append(File.separatorChar).append('_').append(alias).append(".lck").toString();
                                additionalLockObjectCreated = writeLockObject(pathOfLockObject, "switching collection");
                                if (!additionalLockObjectCreated) {
                                    throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
                                }
                                else {
                                    additionalLockObjectCreated = true;
                                }
                            }
                        	
                        	// remove the collection from K2 anyway
                            fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}):remove collection from K2 : coll={}/idxDB={}", prjID,alias, idxDB );
                            CollectionConfiguration collConfig = collInfo.getCollectionConfiguration();
                            boolean singleCollRemovedFromK2 = false;
                            try {
                            	// K2 must release the background collection before its directory
                            	// can be renamed; if removal fails or throws, this collection is
                            	// not switched and the overall result becomes false.
                            	singleCollRemovedFromK2 = K2Services.removeCollectionFromK2(collConfig.getAlias(), false, 5);                            	
                            }
                            catch(Exception unregEx) {
                            	logLogger.log("",unregEx);
                            }
                            
                            if (singleCollRemovedFromK2) {
	                            int idxSuffixIdx = collectionPath.lastIndexOf("_i_");
	                            String normPath = "";
	                            if ( idxSuffixIdx > 0) {
	                            	// retrieve the generic path
	                            	normPath = collectionPath.substring(0,idxSuffixIdx);
	                            }

	                            String normAlias = AbstractSearchEngineServiceManagerVerity.getDbAlias(normPath);
	                            Collection lsColl = (Collection)registry.getCollection(idxDB, normAlias);
	
	                            // The directory to rename is taken from the registry's view of the
	                            // collection under the generic alias.
	                            collPathFromLs = lsColl.getPathname_LSPov();
	                            
	                            // rename the collection on filesystem-level
	                            boolean renamedColl = true;
	                            if (AbstractSearchEngineServiceManagerVerity.dbFileExist(alias, false, true, idxDB - localIdx,
	                                    										collPathFromLs)) {
	                            	String nonBackgroundCollectionDirName = null;
                            		String oldDirectory = collPathFromLs;
                            		String newDirectory = null;
                            		String collectionDirName = new File(collPathFromLs).getName();
                            		// A directory rdls_tmp_prj_v_de_i_1 gets the target name
                            		// prj_v_de_i_1 in the same parent directory.
                            		if (collectionDirName.startsWith("rdls_tmp_")) {
                                		nonBackgroundCollectionDirName = collectionDirName.substring("rdls_tmp_".length());
                                		newDirectory = new File(collPathFromLs).getParent() + File.separatorChar + nonBackgroundCollectionDirName;
                            		}
                        			
	                            	fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): renaming background collection {}", prjID, collectionDirName);
	                            	// A foreground directory left at the target name is deleted
	                            	// first so that the rename can take its place; the outcome is
	                            	// only logged.
	                            	if ((new File(newDirectory)).exists()) {
	                            		fulltextsearchLogger.error("SEAdmin.switchProjectDB({}): found corresponding foreground collection and try to clean up (dir={}).", prjID, newDirectory);
	                            		boolean cleanedUp = FileIO.deleteRecursive(newDirectory, true);
	                            		fulltextsearchLogger.error("SEAdmin.switchProjectDB({}): cleaning up was {}suffessful.", prjID, cleanedUp ? "" : "NOT ");
	                            	}
	                            	renamedColl = FileIO.renameFile(oldDirectory, newDirectory);
	                            	// unregister the collection
	                            	unregisterCollection(idxDB, normPath);
	                                fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}) unregistered collection: {}.", prjID, collectionPath);
	                                
	                                // register the new collection
	                                if (renamedColl) 
	                                {
	                                    String oldStylesetAlias = collConfig.getStyleAlias();
	                                    // The new styleset alias and collection alias drop
	                                    // rdls_tmp_ the same way as above, and locale and date
	                                    // input format are carried over from the background
	                                    // configuration.
	                                    String newStylesetAlias = "rdlsss_" + oldStylesetAlias.substring("rdlsss_".length()+"rdls_tmp_".length());
	                                	String ccAlias = collConfig.getAlias().substring("rdls_tmp_".length());
	                                	String ccLocalePackage = collConfig.getVdkSettings().getLocale();
	                                	String ccDateInputFormat = collConfig.getVdkSettings().getDateInputFormat();
	                                	String ccStyleAlias = newStylesetAlias;
	                                	String ccPath = collConfig.getPath();
	                                	// Without a configured path, a path is built from the
	                                	// fixed default directory name and the new alias.
	                                	if (ccPath == null) {
	                                		// convert logical alias to path
	                                		ccPath = "defaultK2Path" + File.separatorChar + ccAlias;
	                                	}
	                        
	                                    // The collection is recreated in K2 under the foreground
	                                    // alias; the first boolean is true only for the local
	                                    // index instance.
	                                    K2Services.createCollection(ccAlias, ccLocalePackage, ccDateInputFormat, ccPath, ccStyleAlias, idxDB == localIdx, false);
	                                    fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}) registered collection: {}",prjID, ccAlias);
                                        singleCollSwitched = true;
	                                }
	                            }
                            }
                        } catch (Exception ex) {
                            fulltextsearchLogger.error("SEAdmin.switchProjectDB({}) problem to switch {}:{}", ex, prjID, collPathFromLs,ex.toString() );
                        } finally {
                            // Each collection ANDs its result into the overall flag in the
                            // finally, so a single collection that was not switched makes the
                            // method return false.
                            switched &= singleCollSwitched;
                            if (additionalLockObjectCreated) {
                                releaseLockObject(pathOfLockObject, "switching collection");
                            }
                        }	
                    }
                    
                    // unregister all background_styleset
                    Map existentStylesetAliases = K2Services.getUsedStyleSets(false);
                    Iterator stylesetIter = existentStylesetAliases.keySet().iterator();
                	while (stylesetIter.hasNext()) {
                        String stylesetAlias = (String)stylesetIter.next();
                        if (stylesetAlias.startsWith("rdlsss_" + background_prjID) && stylesetAlias.endsWith("_i_"+idxDB)) {
                            K2Services.unregisterStyleSet(stylesetAlias, true);
                        }
                    }
                    
                    // check if there's a leftover background collection
            		K2Services.reportK2Status();
                    // Directory names in the K2 collections area that belong to this project's
                    // background set on this instance are checked against K2's collection map.
                    List collectionDirs = registry.getK2DirsCollections();
                    Map k2collections = registry.getK2AllCollections();
                    Iterator tmpCollIter4Deletion = collectionDirs.iterator();
                    while (tmpCollIter4Deletion.hasNext()) {
                    	String dirname = (String)tmpCollIter4Deletion.next();
                    	if (dirname.startsWith("rdls_tmp_" + prjID) && dirname.endsWith("_i_"+idxDB)) {
                    		boolean registered = k2collections.containsKey(dirname);
                    		fulltextsearchLogger.error("SEAdmin.switchProjectDB({}): found an (old) {} background collection {} to be cleaned up.", prjID, (registered ? "registered" : "unregistered" ), dirname);
                    		boolean cleaned = false;
                    		// Only leftover background directories that K2 no longer knows are
                    		// deleted; registered ones are logged and left in place.
                    		if (!registered) {
                    			cleaned = FileIO.deleteRecursive(VerityRegistry.getInstance().getK2dataDir() + File.separator + "colls" + File.separator + dirname, true);
                    		}
                    		fulltextsearchLogger.error("SEAdmin.switchProjectDB({}): background collection was {}cleaned up properly.", prjID, (cleaned ? "" : "NOT " ));
                    	}
                    }
            		
                    fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}) finished switching projectDBs: prj={}/idxDB={}",  prjID, prjID, idxDB );
                }
                
                // The search server is restarted once after all instances are processed; if its
                // configuration is missing this is logged, and the switch result is not changed.
                ServerServiceConfiguration searchServerConf = registry.getK2SearchServerConfiguration();
                if (searchServerConf != null) {
            		String searchServerAlias = searchServerConf.getAlias();
                	fulltextsearchLogger.log("SearchServer{}: do full restart", searchServerAlias);
                	searchServerConf.restart(false);
                	fulltextsearchLogger.log("SearchServer{}: full restart done", searchServerAlias);
                }
                else {
            		String searchServerAlias = registry.getVerityK2SearchServerAlias();
                	fulltextsearchLogger.error("SEAdmin.switchProjectDB({}) problem: search server configuration for alias={} not found ==> cannot restart search server", prjID, searchServerAlias);
                }
            } catch (Exception exglob) {
                switched = false;
                exglob.printStackTrace(Console.err);
                fulltextsearchLogger.error("SEAdmin.switchProjectDB({}) failed:{}",exglob, prjID, exglob.toString());
            } finally {
            	// The registry is rebuilt in every case, also after a failure; unless this is the
            	// first setup since init, the default startup attach mode does not attach the new
            	// collections here.
            	setupCollectionRegistry();
                --operationsRunning;
            }
        }
        if (switched) {
        	// The indicator is cleared only after a complete switch, so a failed switch repeated
        	// within the validity window skips the deletion step.
        	clearDeletionIndicator(deletionIndicatorFile);
        }
        return switched;
    }

	/**
	 * Returns true when a valid deletion indicator already exists, or when deleteProjectDB
	 * succeeds within five attempts and the indicator could then be written. Between failed
	 * attempts it waits 1000 ms times the attempt number, so 1, 2, 3 and 4 seconds, at most 10
	 * seconds in total. The wait runs on this object's monitor, which is released while waiting.
	 */
	private boolean deletePrjDBAndMarkDeletion(final String prjID, final File deletionIndicatorFile) {
		boolean deleted = isDeletionIndicatorValid(deletionIndicatorFile);
		if (!deleted) {
	        int maxAttempts = 5;
	        boolean done = false;
	        int nrOfAttempt = 0;
	        while (!done & nrOfAttempt < maxAttempts) {
	        	try {
	        		++nrOfAttempt;
	        		// versionTest true selects the version deletion, which keeps the project's
	        		// configuration directory.
	        		deleted = deleteProjectDB(prjID, true);
					fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): deletion of old indexes - {}.attempt was {} successful", prjID, nrOfAttempt, (deleted ? "" : "NOT") );
					// An exception counts like a false result and leads to another attempt after
					// the wait.
					done = deleted;
				} 
	        	catch (Exception ex) {
	        		deleted = false;
	        		fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): deletion of old indexes - {}.attempt failed.", ex, prjID, nrOfAttempt);
				}
	        	if (!done && nrOfAttempt < maxAttempts) {
	        		long waitingtime = (nrOfAttempt * 1000); 
	        		fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): start waiting for {}ms after failed deletion of old indexes.", prjID, String.valueOf(waitingtime));
	            	synchronized(this) {
	            		try {
							this.wait(waitingtime);
						} 
	            		catch (InterruptedException iex) {
							fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): interruped waiting after failed deletion of old indexes", iex, prjID);
						}
		        		fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): starting retry after failed deletion of old indexes", prjID);
	            	}
	        	}
	        }
	        if (!deleted) {
	        	fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): deletion of old indexes finally failed.", prjID);
	        	return false;
	        }
	        // The marker is written only after a successful deletion; if it cannot be written the
	        // switch is refused even though the indexes are gone.
	        boolean marked = setDeletionIndicator(deletionIndicatorFile);
	        if (!marked) {
	        	return false;
	        }
	        fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): deleted old indexes properly", prjID);
        }
        else {
        	fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}): old indexes were already deleted properly", prjID);
        }
		return true;
	}

	/**
	 * Reads the indicator written by setDeletionIndicator: the first line is text, the second the
	 * time in milliseconds. It is valid when that time is less than 600000 ms (ten minutes) ago; a
	 * marker written four minutes earlier gives 240000 and is valid. A missing file or unparsable
	 * timestamp leaves the timestamp 0, which makes it invalid; five failed reads also give false.
	 */
	private boolean isDeletionIndicatorValid(File indicator) {
		boolean read = false;
		boolean valid = false;
		long timestamp_ms = 0;
        int maxAttempts = 5;
        int nrOfAttempt = 0;
        while ((!read & nrOfAttempt < maxAttempts )) {
        	BufferedReader file = null;
			++nrOfAttempt;
        	try {
				if (indicator.exists()) {
					read = false;
					file = new BufferedReader(new InputStreamReader(new FileInputStream(indicator),"UTF-8"));
					// The first line only carries a readable date and is skipped.
					file.readLine();
					String timestampStr = file.readLine(); 
					try {
						// A missing second line gives null here, which parseLong rejects like any
						// other malformed value, leaving the timestamp at 0.
						timestamp_ms = Long.parseLong(timestampStr);
	        			fulltextsearchLogger.warn("SEAdmin.isDeletionIndicatorValid: read timestamp: {}.",timestampStr);
					}
					catch(NumberFormatException nfex) {
	        			fulltextsearchLogger.warn("SEAdmin.isDeletionIndicatorValid: read invalid timestamp: {}.",timestampStr);
					}
					read = true;
				}
				else {
					read = true;
        			fulltextsearchLogger.warn("SEAdmin.isDeletionIndicatorValid: no deletion indicator present.");
				}

        	} 
			catch (IOException iox) {
				fulltextsearchLogger.error("SEAdmin.isDeletionIndicatorValid: {}.attempt to read deletion marker {} failed.",iox, nrOfAttempt, indicator.getName());
			}
			finally {
				IOUtils.closeQuietly(file);
			}
        }
        if (read) {
	        // A timestamp later than the current time gives a negative difference and therefore
	        // counts as valid.
	        valid = System.currentTimeMillis() - timestamp_ms < 600000L;
			fulltextsearchLogger.error("SEAdmin.isDeletionIndicatorValid: checking for deletion marker successful valid={}.",valid);
        }
        else {
			fulltextsearchLogger.error("SEAdmin.isDeletionIndicatorValid: reading of deletion marker {} finally failed.",indicator.getName());
        }
        return valid;
	}
	
	/**
	 * Replaces the indicator with two lines, a readable date and the current time in milliseconds,
	 * the format isDeletionIndicatorValid reads back. Up to five attempts are made without
	 * waiting; the content is flushed when the writer is closed in the finally block.
	 */
	private boolean setDeletionIndicator(File indicator) {
		boolean written = false;
        int maxAttempts = 5;
        int nrOfAttempt = 0;
        while ((!written & nrOfAttempt < maxAttempts )) {
        	BufferedWriter file = null;
			++nrOfAttempt;
        	try {
				// Any earlier marker is removed first so the new timestamp is not appended to old
				// content.
				clearDeletionIndicator(indicator);
				long ctm = System.currentTimeMillis();
				FileOutputStream fos = new FileOutputStream(indicator.getAbsolutePath());
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                file = new BufferedWriter(osw);
				file.write("This deletion indicator was set at " + (new Date(ctm)).toString() + "\n");
				file.write(Long.toString(ctm));
				written = true;
        	} 
			catch (IOException iox) {
				fulltextsearchLogger.error("SEAdmin.setDeletionIndicator: {}.attempt to create deletion marker {} failed.",iox, nrOfAttempt, indicator.getName());
			}
			finally {
				IOUtils.closeQuietly(file);
			}
        }
		if (written) {
			fulltextsearchLogger.error("SEAdmin.setDeletionIndicator: creation of deletion marker successful.",indicator.getName());
        }
        else {
			fulltextsearchLogger.error("SEAdmin.setDeletionIndicator: creation of deletion marker {} finally failed.",indicator.getName());
        }
        return written;
	}

	private boolean clearDeletionIndicator(File indicator) {
		// Reports true when no file exists, so clearing an absent marker counts as success.
		boolean cleared = true;
		if (indicator.exists()) {
			cleared = indicator.delete();
		}
		return cleared;
	}

	
    /**
     * special k2 handling of style files
     * @param collection to be customized
     */
	@Override
	protected void customizeStyleFiles(AbstractVerityCollection collection) {
        String collectionConfStylePath = collection.getConfStylePath();
        String stylesetAlias = ((Collection)collection).getStylesetAlias();
    	fulltextsearchLogger.warn("SEAdmin.customizeStyleFiles: check for required stylesetAlias (alias={})", stylesetAlias);
        Set<String> registeredStylesets = K2Services.getRegisteredStyleSets();
    	if (registeredStylesets != null && registeredStylesets.contains(stylesetAlias)) {
        	fulltextsearchLogger.warn("SEAdmin.customizeStyleFiles: required stylesetAlias already registered ==> OK (alias={})", stylesetAlias);
        }
        else {
        	if (registeredStylesets == null) {
            	fulltextsearchLogger.warn("SEAdmin.customizeStyleFiles: cannot determine whether styleset is registered ==> try to register it anyway (alias={})", stylesetAlias);
        	}
        	else {
            	fulltextsearchLogger.warn("SEAdmin.customizeStyleFiles: styleset is not registered yet (alias={})", stylesetAlias);
        	}
        	super.customizeStyleFiles(collection);
            
            // copy styleset to K2data directory 
            String k2dataDir = VerityRegistry.getInstance().getK2dataDir();
        	fulltextsearchLogger.warn("SEAdmin.customizeStyleFiles styleFiles are copied to K2 data directory (dir={})", k2dataDir);
        	FileIO.xcopy(collectionConfStylePath,
        				 k2dataDir + File.separator + "stylesets" + File.separator + stylesetAlias
        			    );
        	
        	fulltextsearchLogger.warn("SEAdmin.customizeStyleFiles: styleset is to be registered (alias={})", stylesetAlias);
            K2Services.registerStyleSet(stylesetAlias);
        }
	}
	
	public List<DocumentRecord> changeStateOfK2Entity(final String alias, final String entityType, final String subaction) { 
		// Only logs the request and hands it to K2Services, returning the document records it
		// produces.
		fulltextsearchLogger.info("SEAdmin.startStopK2Entity(alias={}/subaction={}",alias, subaction);
		return K2Services.changeStateOfK2Entity(alias,entityType,subaction);
	}

	public MessageListener.Priority getPriority() {
		// Priority used for this administration among the cluster message listeners.
		return MessageListener.Priority.SEARCHENGINEADMINISTRATIONVERITYK2;
	}

}
