package de.elvotec.xmaps.searchengine.verity;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.verity.api.administration.CollectionConfiguration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.dbaccess.xmaps.searchengine.ErrorRecord;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.div.filesystem.FileIO;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.pam.SequenceGenerator;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.SessionHelper;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.searchengine.ISearchEngineAdministration;
import de.elvotec.xmaps.searchengine.QueryPlan;
import de.elvotec.xmaps.searchengine.QueryPlanItem;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.SearchEngineServiceManagerFactory;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.verity_k2.SearchEngineServiceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 1.133 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractSearchEngineAdministrationVerity extends DefaultService
		implements ISearchEngineAdministration, SearchEngineConstants, VerityConstants, MessageListener {

	//*****
	// Instance Variables

	/* Simple Logger */
	private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

	/* Fulltextsearch Logger (application specific) */
	private static Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

	private RegistryMaintainerWorker registryMaintainerWorker;
	private DSClusterCommunicationService dsClusterCommunicationService;

	protected static final String CONFIGURATION_MANAGER = "de.elvotec.idea.bb.config.ConfigurationManager";

	protected short operationsRunning = 0;

	//*****
	// Instance Functions

	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);
		registryMaintainerWorker = new RegistryMaintainerWorker(this);
		add(initcontext, registryMaintainerWorker);
	}

	/**
	 * Creates the missing Verity database and configuration directories
	 * and registers the existing collections.
	 * @throws RDLSVerityException
	 */
	protected void init() throws RDLSVerityException {

		VerityRegistry registry = VerityRegistry.getInstance();
		int nrOfRepositories = registry.getNrOfRepositories();
		for (int idxDB = 0; idxDB < nrOfRepositories; idxDB++) {
			// create a DB
			String pathToVerityDB = VerityRegistry.getInstance().getDatabasePath(idxDB);
			boolean dbDirExist = AbstractSearchEngineServiceManagerVerity.dbFileExist("", false, true, idxDB, null);
			fulltextsearchLogger.log("searching for existing verityDB-directory {}==> {}", new Object[]{pathToVerityDB, ((dbDirExist) ? "found" : "not found")});
			if (!dbDirExist) {
				AbstractSearchEngineServiceManagerVerity.createAVerityDirectory(pathToVerityDB, "verity-database-directory");
				fulltextsearchLogger.log("created a verityDB-directory: {}", new Object[]{pathToVerityDB});
			}
		}

		// create instance of Config-Repository (if necessary)
		if (!AbstractSearchEngineServiceManagerVerity.dbFileExist("", true, true, 0, null)) {
			AbstractSearchEngineServiceManagerVerity.createAVerityDirectory(VerityRegistry.getInstance().getDbConfigPath(), "verity-configuration-directory");
		}

		setupCollectionRegistry();

		VerityRegistry.getInstance().registerMaintainer(registryMaintainerWorker);
	}

	public void updateCollectionRegistry(String info) {
		final String infoObj = (info == null) ? "unknown" : info;
		fulltextsearchLogger.log("updating Collection Registry:{}", new Object[]{infoObj});

		setupCollectionRegistry();
		ObjectNamingService.getInstance().unbind("AVAILABLE_SE_REPOSITORIES");
	}

	/**
	 * synchronizes the collection registry with the collections found in each database directory.
	 */
	protected void setupCollectionRegistry() {

		int nrOfDatabasePaths = VerityRegistry.getInstance().getNrOfDatabasePaths();

		VerityRegistry registry = VerityRegistry.getInstance();
		for (int idxDB = 0; idxDB < nrOfDatabasePaths; idxDB++) {
			// initialize the DB
			String pathToVerityDB = registry.getDatabasePath(idxDB);
			fulltextsearchLogger.log("registering collection in verityDB-directory {} (idx={})", new Object[]{pathToVerityDB, Integer.valueOf(idxDB)});

			// all collections found in the database directory
			Map fsCollections = findCollections(null, true, true, idxDB);
			Iterator existingCollsIter = (fsCollections == null) ? Collections.EMPTY_LIST.iterator() : fsCollections.values().iterator();

			/// remember all known collections for an index
			// synchronize with collection-list of the processe-itself ...
			Set<String> collsRegistered = new HashSet<String>();
			Iterator registryCollnameIter = registry.getCollectionNameIterator(idxDB);
			while (registryCollnameIter.hasNext()) {
				String collname = (String) registryCollnameIter.next();
				collsRegistered.add(collname);
			}

			while (existingCollsIter.hasNext()) {
				IVerityCollectionInfo collInfo = (IVerityCollectionInfo) existingCollsIter.next();
				final String collAlias = collInfo.getAlias();

				// just try to register missing once
				if (!collsRegistered.contains(collAlias)) {
					final String path = collInfo.getPath();
					try {
						registerCollection(idxDB, path, false, false, false);
						fulltextsearchLogger.debug("registered collection:{} (idx={})", new Object[]{path, Integer.valueOf(idxDB)});
					} catch (Exception ex) {
						fulltextsearchLogger.info("register collection failed:{} (idx={})", ex, path, Integer.valueOf(idxDB));
					}
				}
				collsRegistered.remove(collAlias);
			}

			// try to unregister deleted once
			Iterator deletedCollsIter = collsRegistered.iterator();
			while (deletedCollsIter.hasNext()) {
				String alias = (String) deletedCollsIter.next();
				try {
					unregisterCollection(idxDB, alias);
					fulltextsearchLogger.debug("unregistered collection:{} (idx={})", new Object[]{alias, Integer.valueOf(idxDB)});
				} catch (Exception ex) {
					fulltextsearchLogger.info("unregister collection failed:{} ({idx=})", ex, alias, Integer.valueOf(idxDB));
				}
			}

			if (fulltextsearchLogger.isDebugEnabled()) {
				// for debugging
				Iterator updatedCollsIterator = registry.getCollectionNameIterator(idxDB);
				fulltextsearchLogger.debug("updatedCollRegistry (internal): exist={} (idx={})", Boolean.valueOf(updatedCollsIterator.hasNext()), Integer.valueOf(idxDB));
				int i = 0;
				while (updatedCollsIterator.hasNext()) {
					i++;
					String collAlias = (String) updatedCollsIterator.next();
					fulltextsearchLogger.debug("updatedCollRegistry: {}=>{} (idx={})", new Object[]{Integer.valueOf(i), collAlias, Integer.valueOf(idxDB)});
				}
			}
		}
		fulltextsearchLogger.debug("registering collections finished");
	}

	/**
	 * @param record
	 * @throws RDLSVerityException
	 */
	public void insert(final DocumentRecord record) throws RDLSVerityException {
		final DocumentRecord[] docRecords = new DocumentRecord[1];
		docRecords[0] = record;
		insertIntoSingleCollection(docRecords, false, false);
	}

	/**
	 * inserts DocRecords to the RDLS repository.
	 * There may be multiple repositories, so this method calls the DB server N times (N=number of DBs).
	 */
	public void insert(final DocumentRecord[] records, boolean doUseBackgroundCollection, boolean updateMetadataOnly)
			throws RDLSVerityException {

		// sort records into tranches considering the respective collection (project name)
		List<DocumentRecord[]> tranches = rehashDocumentRecords(records);

		for (DocumentRecord[] recordArray : tranches) {
			try {
				insertIntoSingleCollection(recordArray, doUseBackgroundCollection, updateMetadataOnly);
			} catch (Exception ex) {
				final String projectID = BAO.DocumentRecord().getProjectKey(recordArray[0]);
				final String locale = recordArray[0].getLangID();
				fulltextsearchLogger.error("inserting DocumentRecord-Array failed. (coll={}/{} size={})",
						ex, projectID, locale, Integer.valueOf(recordArray.length));
				throw new RDLSVerityException(ex.getMessage());
			}
		}
	}

	public void insertIntoSingleCollection(DocumentRecord[] docRecords, boolean doUseBackgroundCollection, boolean updateMetadataOnly)
			throws RDLSVerityException {

		if (docRecords.length == 0) {
			return;
		}

		final String projectID = BAO.DocumentRecord().getProjectKey(docRecords[0]);
		final String locale = docRecords[0].getLangID();
		final String alias = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale);

		enterCriticalSection("insertIntoSingleCollection", "verityDbPath:" + alias);
		synchronized (this) {
			try {
				operationsRunning++;
				int catchedExceptions = 0;
				RDLSVerityException lastCatchedException = null;
				VerityRegistry registry = VerityRegistry.getInstance();
				int nrOfRepositories = registry.getNrOfRepositories();
				int localoffset = registry.getVerityLocalCollectionIndex();
				for (int idxDB = 0 + localoffset; idxDB < (nrOfRepositories + localoffset); idxDB++) {
					try {
						String aliasOfRequiredCollection = (doUseBackgroundCollection) ? "rdls_tmp_" + alias : alias;

						// synchronize with collection-list of the processe itself ...
						if (VerityRegistry.getInstance().getCollection(idxDB, aliasOfRequiredCollection) == null) {
							// register (and create if necessary) the missing collection
							registerCollection(idxDB, projectID, locale, true, true, doUseBackgroundCollection);
						}
						if (updateMetadataOnly) {
							insertMetadataBIF(idxDB, projectID, locale, docRecords);
						} else {
							insertBIF(idxDB, projectID, locale, docRecords, doUseBackgroundCollection);
						}
					} catch (RDLSVerityException vex) {
						catchedExceptions++;
						fulltextsearchLogger.error("insertIntoSingleCollection failed ( idx={}/#err={})",
								vex, Integer.valueOf(idxDB), Integer.valueOf(catchedExceptions));
						lastCatchedException = vex;

						if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.multipleDBAbortOnErrorImmediately"))) {
							break;
						}
					}
				}
				if (lastCatchedException != null) {
					throw lastCatchedException;
				}
			} finally {
				operationsRunning--;
			}
		}
	}

	public void delete(final DocumentRecord record) throws RDLSVerityException {
		final DocumentRecord[] docRecords = new DocumentRecord[1];
		docRecords[0] = record;
		deleteFromSingleCollection(docRecords);
	}

	public void delete(final DocumentRecord[] records) throws RDLSVerityException {

		// sort records into tranches considering the respective collection (project name)
		List<DocumentRecord[]> tranches = rehashDocumentRecords(records);
		Iterator iter = tranches.iterator();

		while (iter.hasNext()) {
			final DocumentRecord[] recordArray = (DocumentRecord[]) iter.next();
			try {
				if (recordArray.length > 0) {
					deleteFromSingleCollection(recordArray);
				}
			} catch (Exception ex) {
				final String projectID = BAO.DocumentRecord().getProjectKey(recordArray[0]);
				final String locale = recordArray[0].getLangID();
				fulltextsearchLogger.error("deleting DocumentRecord-Array failed. (coll={}/{} size={}){}",
						projectID, locale, Integer.valueOf(recordArray.length), ex.toString());
				throw new RDLSVerityException(ex.getMessage());
			}
		}
	}

	public void deleteFromSingleCollection(DocumentRecord[] docRecords) throws RDLSVerityException {

		if (docRecords.length == 0) {
			return;
		}

		final String projectID = BAO.DocumentRecord().getProjectKey(docRecords[0]);
		final String locale = docRecords[0].getLangID();
		final String alias = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale);

		enterCriticalSection("deleteFromSingleCollection", "verityDbPath:" + alias);
		synchronized (this) {
			try {

				operationsRunning++;
				int catchedExceptions = 0;
				RDLSVerityException lastCatchedException = null;
				VerityRegistry registry = VerityRegistry.getInstance();
				int nrOfRepositories = registry.getNrOfRepositories();
				int localoffset = registry.getVerityLocalCollectionIndex();
				for (int idxDB = 0 + localoffset; idxDB < (nrOfRepositories + localoffset); idxDB++) {
					try {
						if (!exist(projectID, locale)) {
							fulltextsearchLogger.error("deleting from searchengine-index failed. (coll={} does not exist !!",
									AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale));
						} else {
							// synchronize with collection-list of the processe itself ...
							if (VerityRegistry.getInstance().getCollection(idxDB, AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale)) == null) {
								// collection should be present but it's not
								registerCollection(idxDB, projectID, locale, true, true, false);
							}
							deleteBIF(idxDB, projectID, locale, docRecords);
						}
					} catch (RDLSVerityException vex) {
						catchedExceptions++;
						fulltextsearchLogger.error("deleteFromSingleCollection failed ( idx={}/#err={})",
								vex, Integer.valueOf(idxDB), Integer.valueOf(catchedExceptions));
						lastCatchedException = vex;

						if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.multipleDBAbortOnErrorImmediately"))) {
							break;
						}
					}
				}
				if (lastCatchedException != null) {
					throw lastCatchedException;
				}
			} finally {
				operationsRunning--;
			}
		}
	}

	/**
	 * groups the records by their collection alias (built from projectID and locale)
	 *
	 * @param records
	 * @return List<DocumentRecord[]>
	 */
	private List<DocumentRecord[]> rehashDocumentRecords(final DocumentRecord[] records) {
		final int recordsLength = records.length;
		Map<String, List<DocumentRecord>> hash = new HashMap<String, List<DocumentRecord>>();
		for (int i = 0; i < recordsLength; i++) {
			final String projectID = BAO.DocumentRecord().getProjectKey(records[i]);
			final String locale = records[i].getLangID();
			String hashKey = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale);
			List<DocumentRecord> prj_locList = hash.get(hashKey);
			if (prj_locList == null) {
				prj_locList = new ArrayList<DocumentRecord>();
				hash.put(hashKey, prj_locList);
			}
			prj_locList.add(records[i]);
		}
		List<DocumentRecord[]> resultList = new ArrayList<DocumentRecord[]>();
		for (Map.Entry<String, List<DocumentRecord>> entry : hash.entrySet()) {
			final List<DocumentRecord> prj_locList = entry.getValue();
			resultList.add(prj_locList.toArray(new DocumentRecord[prj_locList.size()]));
		}

		return resultList;
	}

	/**
	 * registers a Collection of Verity, creating it if it does not exist yet.
	 */
	protected void registerCollection(int idxDB, String projectID, String locale, boolean ignoreRunningOperations, boolean doNotifyOtherServers, boolean allowIndexingInBackground)
			throws RDLSVerityException {

		String aliasPath = AbstractSearchEngineServiceManagerVerity.getDatabasePath(AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale), idxDB);
		registerCollection(idxDB, aliasPath, ignoreRunningOperations, doNotifyOtherServers, allowIndexingInBackground);
	}

	/**
	 * registers a Collection of Verity, creating it if it does not exist yet.
	 *
	 * @param idxDB
	 * @param aliasOrPath
	 * @param ignoreRunningOperations
	 * @param doNotifyOtherServers
	 * @param allowIndexingInBackground
	 * @throws RDLSVerityException
	 */
	protected void registerCollection(int idxDB, String aliasOrPath, boolean ignoreRunningOperations, boolean doNotifyOtherServers, boolean allowIndexingInBackground)
			throws RDLSVerityException {

		String collShowId = aliasOrPath + "/" + idxDB + "/" + allowIndexingInBackground;

		if (!ignoreRunningOperations) {
			enterCriticalSection("registerCollection", "verityDbPath:" + collShowId);
		}
		Exception ex = null;
		String collPath = null;
		synchronized (this) {
			try {
				operationsRunning++;
				AbstractVerityCollection collection = getVerityCollectionFromPackage();
				String alias = AbstractSearchEngineServiceManagerVerity.getDbAlias(aliasOrPath);
				if (allowIndexingInBackground) {
					alias = "rdls_tmp_" + alias;
				}
				collPath = collection.computeCollectionPath(alias, idxDB);

				boolean collExists = testCollectionExists(idxDB, collPath);
				boolean ok = true;
				if (collExists) {
					String styleConfPath = AbstractSearchEngineServiceManagerVerity.getDbConfigPath(alias);
					collection.init(idxDB, collPath, styleConfPath);
				} else {
					String styleConfPath = AbstractSearchEngineServiceManagerVerity.getDbConfigPath(alias);
					collection.init(idxDB, collPath, styleConfPath);
					ok = createCollection(collection);
				}

				if (ok) {
					String givenAlias = collection.getAlias();
					VerityRegistry.getInstance().addCollection(idxDB, givenAlias, collection);
				}
			} catch (RDLSVerityException vex) {
				ex = vex;
			}
			//catch real problems (RuntimeExceptions):
			catch (RuntimeException rex) {
				logLogger.log("", rex);
				ex = rex;
			} finally {
				if (ex == null) {
					fulltextsearchLogger.log("registerCollection: collPath={} (idx={})=> ok ", collPath, Integer.valueOf(idxDB));
				} else {
					fulltextsearchLogger.log("registerCollection: collPath={} (idx={})=> failed", ex, collPath, Integer.valueOf(idxDB));
				}
				operationsRunning--;
			}
		} // synchronized ...
		if (doNotifyOtherServers) {
			RPCMessage rCPMessage = DSClusterCommunicationUtils.createRPCNotification(
					"updateCollectionRegistry",
					new Class[]{String.class},
					new String[]{"created " + collShowId + "collPath=" + collPath});
			dsClusterCommunicationService.dispatchNotification(rCPMessage);
		}
	}

	protected boolean testCollectionExists(int idxDB, String path) {
		File collectionDir = new File(path);
		return (collectionDir.exists() && collectionDir.isDirectory());
	}

	/**
	 * creates an instance of an apropriate Verity-Collection
	 *
	 * @return instance of a VerityCollection
	 */
	protected abstract AbstractVerityCollection getVerityCollectionFromPackage();

	/**
	 * unregisters an existing Collection of Verity.
	 */
	protected void unregisterCollection(int idxDB, String aliasOrPath) throws RDLSVerityException {

		String alias = null;
		Exception ex = null;
		enterCriticalSection("unregisterCollection", "verityDbAlias: null");
		synchronized (this) {
			try {
				operationsRunning++;
				alias = AbstractSearchEngineServiceManagerVerity.getDbAlias(aliasOrPath);
				AbstractVerityCollection coll = VerityRegistry.getInstance().getCollection(idxDB, alias);
				if (coll != null) {
					coll.cleanup();
					VerityRegistry.getInstance().removeCollection(idxDB, alias);
				}
			} catch (RDLSVerityException vex) {
				ex = vex;
			}
			//catch real problems (RuntimeExceptions):
			catch (RuntimeException rex) {
				logLogger.log("", rex);
				ex = rex;
			} finally {
				fulltextsearchLogger.debug("unregisterCollection verityDbPath:{} (idx={})==>{}",
						aliasOrPath, Integer.valueOf(idxDB), ((ex == null) ? "ok" : ex.toString()));
				operationsRunning--;
			}
		}
		RPCMessage rCPMessage = DSClusterCommunicationUtils.createRPCNotification(
				"updateCollectionRegistry",
				new Class[]{String.class},
				new String[]{"deleted " + aliasOrPath + "(idx=" + idxDB + ")"});
		this.dsClusterCommunicationService.dispatchNotification(rCPMessage);
	}

	/**
	 * inserts DocRecords to the given Verity-Collection/DB.
	 *
	 * @param idxDB
	 * @param projectID
	 * @param locale
	 * @param docRecords
	 * @param doUseBackgroundCollection
	 * @throws RDLSVerityException
	 */
	protected void insertBIF(int idxDB, String projectID, String locale, DocumentRecord[] docRecords, boolean doUseBackgroundCollection)
			throws RDLSVerityException {

		String alias = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale);
		if (doUseBackgroundCollection) {
			alias = "rdls_tmp_" + alias;
		}
		boolean additionalLockObjectCreated = false;
		String pathOfLockObject = null;

		if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
			AbstractVerityCollection collection = VerityRegistry.getInstance().getCollection(idxDB, alias);
			File dbDir = new File(collection.getPathname_LSPov());

			StringBuffer buf = new StringBuffer(dbDir.getParent()).append(File.separatorChar);
			pathOfLockObject = buf.append('_').append(dbDir.getName()).append(".lck").toString();
			additionalLockObjectCreated = writeLockObject(pathOfLockObject, "inserting/updating documents");
			if (!additionalLockObjectCreated) {
				throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
			}
			additionalLockObjectCreated = true;
		}

		try {
			AbstractVerityCollection collection = VerityRegistry.getInstance().getCollection(idxDB, alias);
			if (collection == null) {
				throw new RDLSVerityException("Verity-Collection not found: " + alias);
			}
			String comment = new StringBuilder()
					.append("method=").append(SysProp.getProperty("reddot.searchengine.errorhandling.index", "retry"))
					.append('\n').append("collection-alias=").append(alias)
					.append('\n').append("collection-idx=").append(idxDB)
					.append('\n').append("nr_of_records=").append(docRecords.length)
					.append('\n').append("action=").append("insert/update").toString();
			final String bifKey = writeBulkInsertFile(idxDB, projectID, locale, docRecords, "insert/update", comment);
			String[] bifkey = new String[]{bifKey};
			collection.insertBIF(bifkey);
		} catch (RDLSVerityException vex) {
			//catch DB-specific exception
			throw vex;
		} catch (RuntimeException rex) {
			// catch all other exceptions
			logLogger.log("", rex);
			throw rex;
		} finally {
			if (additionalLockObjectCreated) {
				releaseLockObject(pathOfLockObject, "inserting/updating documents");
			}
		}
	}

	/**
	 * deletes DocRecords from the given Verity-Collection/DB.
	 *
	 * @param idxDB
	 * @param projectID
	 * @param locale
	 * @param docRecords
	 * @throws RDLSVerityException
	 */
	protected void deleteBIF(int idxDB, String projectID, String locale, DocumentRecord[] docRecords)
			throws RDLSVerityException {

		String alias = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale);
		boolean additionalLockObjectCreated = false;
		String pathOfLockObject = null;

		if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
			AbstractVerityCollection collection = VerityRegistry.getInstance().getCollection(idxDB, alias);
			File dbDir = new File(collection.getPathname_LSPov());

			StringBuffer buf = new StringBuffer(dbDir.getParent()).append(File.separatorChar);
			pathOfLockObject = buf.append('_').append(dbDir.getName()).append(".lck").toString();
			additionalLockObjectCreated = writeLockObject(pathOfLockObject, "deleting documents");
			if (!additionalLockObjectCreated) {
				throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
			}
			additionalLockObjectCreated = true;
		}
		try {

			AbstractVerityCollection collection = VerityRegistry.getInstance().getCollection(idxDB, alias);
			if (collection == null) {
				throw new RDLSVerityException("Verity-Collection not found: " + alias);
			}

			String comment = new StringBuilder()
					.append("method=").append(SysProp.getProperty("reddot.searchengine.errorhandling.index", "retry"))
					.append('\n').append("collection-alias=").append(alias)
					.append('\n').append("collection-idx=").append(idxDB)
					.append('\n').append("nr_of_records=").append(docRecords.length)
					.append('\n').append("action=").append("delete").toString();
			final String bifKey = writeBulkInsertFile(idxDB, projectID, locale, docRecords, "delete", comment);
			String[] bifkey = new String[]{bifKey};
			collection.deleteBIF(bifkey);
		} catch (RDLSVerityException vex) {
			//catch DB-specific exception
			throw vex;
		} catch (RuntimeException rex) {
			// catch all other exceptions
			logLogger.log("", rex);
			throw rex;
		} finally {
			if (additionalLockObjectCreated) {
				releaseLockObject(pathOfLockObject, "deleting documents");
			}
		}
	}

	/**
	 * insert the metadata without the document itself
	 *
	 * @param idxDB
	 * @param projectID
	 * @param locale
	 * @param docRecords
	 * @throws RDLSVerityException
	 */
	protected void insertMetadataBIF(int idxDB, String projectID, String locale, DocumentRecord[] docRecords)
			throws RDLSVerityException {

		String alias = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(projectID, locale);

		boolean additionalLockObjectCreated = false;
		String pathOfLockObject = null;

		if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
			AbstractVerityCollection collection = VerityRegistry.getInstance().getCollection(idxDB, alias);
			File dbDir = new File(collection.getPathname_LSPov());

			StringBuffer buf = new StringBuffer(dbDir.getParent()).append(File.separatorChar);
			pathOfLockObject = buf.append('_').append(dbDir.getName()).append(".lck").toString();
			additionalLockObjectCreated = writeLockObject(pathOfLockObject, "updating metadata for documents");
			if (!additionalLockObjectCreated) {
				throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
			}
			additionalLockObjectCreated = true;
		}

		try {
			AbstractVerityCollection collection = VerityRegistry.getInstance().getCollection(idxDB, alias);
			if (collection == null) {
				throw new RDLSVerityException("Verity-Collection not found: " + alias);
			}
			String comment = new StringBuilder()
					.append("method=").append(SysProp.getProperty("reddot.searchengine.errorhandling.index", "retry"))
					.append('\n').append("collection-alias=").append(alias)
					.append('\n').append("collection-idx=").append(idxDB)
					.append('\n').append("nr_of_records=").append(docRecords.length)
					.append('\n').append("action=").append("update_metadata").toString();
			final String bifKey = writeBulkInsertFile(idxDB, projectID, locale, docRecords, "update_metadata", comment);
			String[] bifkey = new String[]{bifKey};
			collection.insertMetadataBIF(bifkey);
		} catch (RDLSVerityException vex) {
			//catch DB-specific exception
			throw vex;
		} catch (RuntimeException rex) {
			// catch all other exceptions
			logLogger.log("", rex);
			throw rex;
		} finally {
			if (additionalLockObjectCreated) {
				releaseLockObject(pathOfLockObject, "updating metadata for documents");
			}
		}
	}

	public boolean exist(final String prjID, final String locale) {
		return exist(AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(prjID, locale));
	}

	private boolean exist(final String alias) {
		List<String> sortedRepositoryNames = null;

		Map<String, Boolean> availableCollections = (Map<String, Boolean>) ObjectNamingService.getInstance().lookup("AVAILABLE_SE_REPOSITORIES");
		if (availableCollections == null) {
			// create it ...
			IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XSEARCHENGINE, "GetRepositoryNames", null);
			try {
				IoletSession session = SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA);
				IoletResponseImpl response;

				// Make the request
				try {
					response = session.handleRequestUnsynchronized(request);

					if (response.getValue() instanceof RemoteExecutionException) {
						throw (RemoteExecutionException) response.getValue();
					}
				} finally {
					SessionHelper.returnIoletSession(session);
				}
				sortedRepositoryNames = (List<String>) response.getValue();
				if (sortedRepositoryNames == null) {
					throw new NullPointerException("getRepositoryNames returns with null");
				}
			} catch (Exception ex) {
				fulltextsearchLogger.error("SEAdministration getRepositoryNames failed", ex);
				return false;
			}
			Iterator<String> collectionIter = sortedRepositoryNames.iterator();
			availableCollections = new HashMap<String, Boolean>();
			while (collectionIter.hasNext()) {
				String collName = collectionIter.next();
				availableCollections.put(collName, Boolean.TRUE);
			}
			ObjectNamingService.getInstance().bind("AVAILABLE_SE_REPOSITORIES", availableCollections);
		}

		return (availableCollections.get(alias) != null);
	}

	/**
	 * create a Collection with the given parameters.
	 * DOESN't create a Collection-Object
	 *
	 * @param collection
	 * @return true if the collection was created
	 */
	protected boolean createCollection(final AbstractVerityCollection collection) {

		boolean ok = true;
		String pathOfLockObject = null;
		boolean additionalLockObjectCreated = false;

		try {
			if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
				File dbDir = new File(collection.getPathname_LSPov());

				StringBuffer buf = new StringBuffer(dbDir.getParent()).append(File.separatorChar);
				pathOfLockObject = buf.append('_').append(dbDir.getName()).append(".lck").toString();
				additionalLockObjectCreated = writeLockObject(pathOfLockObject, "(re)-creating collection");
				if (!additionalLockObjectCreated) {
					throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
				}
				additionalLockObjectCreated = true;
			}

			// copy common config to a collection-specific config dir
			String collectionConfStylePath = collection.getConfStylePath();
			final File confStyleDir = new File(collectionConfStylePath);
			if (!confStyleDir.exists()) {
				// only if it is not existing
				FileIO.xcopy(VerityRegistry.getInstance().getCommonDbConfigPath(), collectionConfStylePath);
				fulltextsearchLogger.trace("SEAdmin.createCollection({}): common configDir copied to {}", collection.getAlias(), collectionConfStylePath);
			}

			customizeStyleFiles(collection);
			fulltextsearchLogger.trace("SEAdmin.createCollection({}): modified styleFiles in {}", collection.getAlias(), collectionConfStylePath);

			collection.createCollection();
			fulltextsearchLogger.trace("SEAdmin.createCollection({}): actually created in {}", collection.getAlias(), collection.getPathname_LSPov());
		} catch (Exception ex) {
			logLogger.log("", ex);
			ok = false;
			fulltextsearchLogger.info("SEAdmin.createCollection({}) failed:{}", collection.getAlias(), ex.toString());
		} finally {
			if (additionalLockObjectCreated) {
				releaseLockObject(pathOfLockObject, "(re)-creating collection");
			}
		}
		return ok;
	}

	public List<String> getRepositoryNames(String dummy) {
		List<String> names = new ArrayList<String>();
		int idxLocalDB = VerityRegistry.getInstance().getVerityLocalCollectionIndex();
		Iterator<String> keys = VerityRegistry.getInstance().getCollectionNameIterator(idxLocalDB);
		while (keys.hasNext()) {
			names.add(keys.next());
		}
		// just sort the list
		Collections.sort(names);
		return names;
	}


	/**
	 * returns the part of collectionAlias before the last "_v_" (null if there is none)
	 */
	public String getProjectIdFromAlias(String collectionAlias) {
		int delimPos = collectionAlias.lastIndexOf("_v_");
		if (delimPos < 0) {
			return null;
		}
		return collectionAlias.substring(0, delimPos);
	}

	/**
	 * adjusts the collection specific style files
	 */
	protected void customizeStyleFiles(AbstractVerityCollection collection) {
		String collectionAlias = collection.getAlias();

		// collection may also be tempory one, so we have to get its "real" ORIGINAL alias !!!
		if (collectionAlias.startsWith("rdls_tmp_")) {
			collectionAlias = collectionAlias.substring("rdls_tmp_".length());
		}

		String collectionConfStylePath = collection.getConfStylePath();
		fulltextsearchLogger.warn("AbstractSEAdmin.customizeStyleFiles: start adjusting the styleFiles - sourcepath={})", collectionConfStylePath);

		// marker line preceding the additional UFL-fields; everything from this line on is regenerated
		final String comment = "### additions below were made by CPS/CIS on the fly at collection creation time";

		AttributeDeclaration attrDecl = null;

		attrDecl = getAttributeDeclarationViaIoletCall();

		// now read the reserved field names in order to avoid redefinition of fieldnames
		final Set<String> reservedFieldNames = new HashSet<String>();
		final String reservedFilename = collectionConfStylePath + File.separator + "reserved.cis";
		BufferedReader in = null;
		try {
			// open reserved field names file
			in = new BufferedReader(new InputStreamReader(new FileInputStream(reservedFilename), "UTF-8"));

			String line = in.readLine();
			while (line != null) {
				if (!line.startsWith("#") && !line.startsWith(" ")) {
					reservedFieldNames.add(line.trim().toLowerCase());
				}
				line = in.readLine();
			}
			in.close();
		} catch (IOException ex) {
			fulltextsearchLogger.warn("AbstractSEAdmin.customizeStyleFiles({}) problem (cannot get reserved fields):{}", collectionAlias, ex.toString());
		} finally {
			IOUtils.closeQuietly(in);
		}

		final String collProjectID = getProjectIdFromAlias(collectionAlias);
		final StringBuffer additionalTextUFLBuffer = new StringBuffer();
		final StringBuffer additionalTextIndexedUFLBuffer = new StringBuffer();
		int indexedFieldsNr = 0;
		Iterator iter = BAO.AttributeDeclaration().getEntryIterator(attrDecl);
		if (iter != null) {
			// iterate over all searchengine field mapping entries
			while (iter.hasNext()) {
				AttributeDeclarationEntry entry = (AttributeDeclarationEntry) iter.next();
				final String entryProjectID = entry.getProjectName();
				if (entryProjectID != null && !entryProjectID.isEmpty() && !entryProjectID.equals(collProjectID)) {
					continue;
				}
				final String fieldname = entry.getStringValue().trim();
				boolean conflict = !reservedFieldNames.add(fieldname.toLowerCase());
				if (conflict) {
					fulltextsearchLogger.warn("AbstractSEAdmin.customizeStyleFiles({}) problem: fieldname-conflict ({})", collectionAlias, fieldname);
					continue;
				}
				if (entry.getPropertyName().equals("searchengine field mapping")) {
					if (entry.getScope().equals("string")) {
						additionalTextUFLBuffer.append("  varwidth:   ").append(fieldname).append("  _hp \n");
					} else if (entry.getScope().equals("stringfix")) {
						additionalTextUFLBuffer.append("  fixwidth:   ").append(fieldname).append("  1024 text \n");
					} else if (entry.getScope().equals("integer")) {
						additionalTextUFLBuffer.append("  fixwidth:   ").append(fieldname).append("  4 signed-integer \n");
					} else if (entry.getScope().equals("date")) {
						additionalTextUFLBuffer.append("  fixwidth:   ").append(fieldname).append("  4 date \n");
					} else if (entry.getScope().equals("float")) {
						additionalTextUFLBuffer.append("  fixwidth:   ").append(fieldname).append("  8 float \n");
					} else if (entry.getScope().equals("string_indexed")) {
						additionalTextIndexedUFLBuffer.append("data-table:     i").append(to2DigitHexString(indexedFieldsNr)).append("\n")
								.append("{\n")
								.append("  varwidth:   ").append(fieldname).append("  s").append(to2DigitHexString(indexedFieldsNr)).append("\n")
								.append("  /indexed = yes").append("\n")
								.append("}\n");
						indexedFieldsNr++;
					} else if (entry.getScope().equals("string_indexed_casesens")) {
						additionalTextIndexedUFLBuffer.append("data-table:     i").append(to2DigitHexString(indexedFieldsNr)).append("\n")
								.append("{\n")
								.append("  varwidth:   ").append(fieldname).append("  s").append(to2DigitHexString(indexedFieldsNr)).append("\n")
								.append("  /indexed = yes").append("\n")
								.append("  /case-sensitive = yes").append("\n")
								.append("}\n");
						indexedFieldsNr++;
					} else if (entry.getScope().equals("integer_indexed")) {
						additionalTextIndexedUFLBuffer.append("data-table:     i").append(to2DigitHexString(indexedFieldsNr)).append("\n")
								.append("{\n")
								.append("  fixwidth:   ").append(fieldname).append("  4 signed-integer ").append("\n")
								.append("  /indexed = yes").append("\n")
								.append("}\n");
						indexedFieldsNr++;
					} else if (entry.getScope().equals("date_indexed")) {
						additionalTextIndexedUFLBuffer.append("data-table:     i").append(to2DigitHexString(indexedFieldsNr)).append("\n")
								.append("{\n")
								.append("  fixwidth:   ").append(fieldname).append("  4 date ").append("\n")
								.append("  /indexed = yes").append("\n")
								.append("}\n");
						indexedFieldsNr++;
					} else if (entry.getScope().equals("float_indexed")) {
						additionalTextIndexedUFLBuffer.append("data-table:     i").append(to2DigitHexString(indexedFieldsNr)).append("\n")
								.append("{\n")
								.append("  fixwidth:   ").append(fieldname).append("  8 float ").append("\n")
								.append("  /indexed = yes").append("\n")
								.append("}\n");
						indexedFieldsNr++;
					}
				}
			}
		}

		final StringBuffer allAdditionalFieldDefinitions = new StringBuffer(comment).append("\n\n");
		if (!additionalTextUFLBuffer.toString().isEmpty()) {
			allAdditionalFieldDefinitions.append("data-table:     dt3").append("\n").append("{").append("\n").append(additionalTextUFLBuffer).append("}\n");
		}
		if (indexedFieldsNr > 0) {
			allAdditionalFieldDefinitions.append(additionalTextIndexedUFLBuffer);
		}

		try {
			fulltextsearchLogger.warn("AbstractSEAdmin.customizeStyleFiles: rewrite styleFiles - sourcepath={})", collectionConfStylePath);

			// keep style.ufl up to the marker line and append the generated definitions
			String styleFileName = collectionConfStylePath + File.separator + "style.ufl";
			in = new BufferedReader(new InputStreamReader(new FileInputStream(styleFileName), "UTF-8"));

			final StringBuilder configSkeleton = new StringBuilder();
			String line = in.readLine();
			while (line != null && !line.startsWith(comment)) {
				configSkeleton.append(line);
				configSkeleton.append("\n");
				line = in.readLine();
			}
			in.close();

			configSkeleton.append(allAdditionalFieldDefinitions);

			FileWriter fw = null;
			BufferedWriter out = null;
			try {
				fw = new FileWriter(styleFileName);
				out = new BufferedWriter(fw);
				out.write(configSkeleton.toString());
				out.flush();
				out.close();
			} finally {
				IOUtils.closeQuietly(out);
				IOUtils.closeQuietly(fw);
			}

			fulltextsearchLogger.warn("AbstractSEAdmin.customizeStyleFiles: rewrote styleFiles - sourcepath={})", collectionConfStylePath);
		} catch (Exception ex) {
			logLogger.log("", ex);
			fulltextsearchLogger.error("AbstractSEAdmin.customizeStyleFiles({}) failed (cannot modify styleFiles):{}", collectionAlias, ex.toString());
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private String to2DigitHexString(int i) {
		final String s = Integer.toHexString(i);
		return s.length() > 1 ? s : "0" + s;
	}

	private AttributeDeclaration getAttributeDeclarationViaIoletCall() {
		AttributeDeclaration seAttrDeclaration = null;
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XSEARCHENGINE, "GetAttributeDeclaration", null);
		try {
			IoletSession session = SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA);
			IoletResponseImpl response;

			// Make the request
			try {
				response = session.handleRequestUnsynchronized(request);
				if (response.getValue() instanceof RemoteExecutionException) {
					throw (RemoteExecutionException) response.getValue();
				}
			} finally {
				SessionHelper.returnIoletSession(session);
			}
			seAttrDeclaration = (AttributeDeclaration) response.getValue();
		} catch (Exception ex) {
			logLogger.log("", ex);
			fulltextsearchLogger.info("SEAdministration getAttributeDeclarationViaIoletCall failed ");
			seAttrDeclaration = BAO.AttributeDeclaration().newAttributeDeclaration((String) null);
		}
		return seAttrDeclaration;

	}

	public boolean deleteProjectDB(final String prjID, final boolean versionTest) {
		boolean ok = true;
		enterCriticalSection("deleteProjectDB", "prjID=" + prjID);
		synchronized (this) {
			try {
				operationsRunning++;
				int nrOfDatabasePaths = VerityRegistry.getInstance().getNrOfDatabasePaths();
				for (int idxDB = 0; idxDB < nrOfDatabasePaths; idxDB++) {
					Map fsCollections = findCollections(/* aliasPrefix == */prjID + "_v_", false, versionTest, idxDB);
					Iterator collIter = (fsCollections == null) ? Collections.EMPTY_LIST.iterator() : fsCollections.values().iterator();

					while (collIter.hasNext()) {
						final IVerityCollectionInfo collInfo = (IVerityCollectionInfo) collIter.next();
						final String collectionPath = collInfo.getPath();
						String pathOfLockObject = null;
						boolean additionalLockObjectCreated = false;
						try {
							String alias = AbstractSearchEngineServiceManagerVerity.getDbAlias(collectionPath);
							if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
								StringBuilder buf = new StringBuilder(new File(collectionPath).getParent());
								pathOfLockObject = buf.append(File.separatorChar).append('_').append(alias).append(".lck").toString();
								additionalLockObjectCreated = writeLockObject(pathOfLockObject, "(re)-moving collection");
								if (!additionalLockObjectCreated) {
									throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
								}
								additionalLockObjectCreated = true;
							}

							// if this method is called due to a version-delete, the collection is only renamed unless configured otherwise
							final boolean justRename = (versionTest && !BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.removeOldCollections", "false")));

							if (AbstractSearchEngineServiceManagerVerity.dbFileExist(alias, false, true, idxDB, null)) {
								ok = AbstractSearchEngineServiceManagerVerity.deleteRecursive(AbstractSearchEngineServiceManagerVerity.getDatabasePath(alias, idxDB), justRename) && ok;
							}
							if (!versionTest) {
								ok = AbstractSearchEngineServiceManagerVerity.deleteRecursive(AbstractSearchEngineServiceManagerVerity.getDbConfigPath(alias), false) && ok;
							}
							unregisterCollection(idxDB, collectionPath);
							fulltextsearchLogger.warn("SEAdmin.deleteProjectDB({}) deleted collection: {}ok={}", prjID, collectionPath, ok);
						} catch (Exception ex) {
							ok = false;
							fulltextsearchLogger.error("SEAdmin.deleteProjectDB({}) problem to delete {}:{}", ex, prjID, collectionPath, ex.toString());
						} finally {
							if (additionalLockObjectCreated) {
								releaseLockObject(pathOfLockObject, "(re)-moving collection");
							}
						}
					}
				}
			} catch (Exception exglob) {
				ok = false;
				exglob.printStackTrace(Console.err);
				fulltextsearchLogger.error("SEAdmin.deleteProjectDB({}) failed:{}", exglob, prjID, exglob.toString());
			} finally {
				operationsRunning--;
			}
		}
		return ok;
	}

	public boolean switchProjectDB(final String prjID) {
		boolean ok = true;
		enterCriticalSection("switchProjectDB", "prjID=" + prjID);

		// first remove the configured old collections if neccessary
		deleteProjectDB(prjID, true);

		final String background_prjID = "rdls_tmp_" + prjID;
		synchronized (this) {
			try {
				operationsRunning++;
				int nrOfDatabasePaths = VerityRegistry.getInstance().getNrOfDatabasePaths();
				for (int idxDB = 0; idxDB < nrOfDatabasePaths; idxDB++) {
					Map fsCollections = findCollections(/* aliasPrefix == */background_prjID + "_v_", false, true, idxDB);
					Iterator collIter = (fsCollections == null) ? Collections.EMPTY_LIST.iterator() : fsCollections.values().iterator();
					while (collIter.hasNext()) {
						final IVerityCollectionInfo collInfo = (IVerityCollectionInfo) collIter.next();
						final String collectionPath = collInfo.getPath();
						String pathOfLockObject = null;
						boolean additionalLockObjectCreated = false;
						try {
							String alias = AbstractSearchEngineServiceManagerVerity.getDbAlias(collectionPath);
							if (BasicStringTool.isPositive(SysProp.getProperty("reddot.searchengine.verity.additionalLock.use"))) {
								StringBuilder buf = new StringBuilder(new File(collectionPath).getParent());
								pathOfLockObject = buf.append(File.separatorChar).append('_').append(alias).append(".lck").toString();
								additionalLockObjectCreated = writeLockObject(pathOfLockObject, "switching collection");
								if (!additionalLockObjectCreated) {
									throw new RDLSVerityException("lock cannot be set: lock=" + pathOfLockObject);
								}
								additionalLockObjectCreated = true;
							}

							if (AbstractSearchEngineServiceManagerVerity.dbFileExist(alias, false, true, idxDB, null)) {
								String nonBackgroundCollectionAlias = null;
								String oldDirectory = AbstractSearchEngineServiceManagerVerity.getDatabasePath(alias, idxDB);

								String newDirectory = null;
								if (alias.startsWith("rdls_tmp_")) {
									nonBackgroundCollectionAlias = alias.substring("rdls_tmp_".length());
									newDirectory = AbstractSearchEngineServiceManagerVerity.getDatabasePath(nonBackgroundCollectionAlias, idxDB);
								}
								ok = FileIO.renameFile(oldDirectory, newDirectory) && ok;
								unregisterCollection(idxDB, collectionPath);
								if (ok && nonBackgroundCollectionAlias != null) {
									registerCollection(idxDB, nonBackgroundCollectionAlias, true, true, false);
								}
							}
							fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}) switched collection: {}ok={}", prjID, collectionPath, ok);
						} catch (Exception ex) {
							ok = false;
							fulltextsearchLogger.warn("SEAdmin.switchProjectDB({}) problem to switch {}:{}", ex, prjID, collectionPath, ex.toString());
						} finally {
							if (additionalLockObjectCreated) {
								releaseLockObject(pathOfLockObject, "switching collection");
							}
						}
					}
				}
			} catch (Exception exglob) {
				ok = false;
				exglob.printStackTrace(Console.err);
				fulltextsearchLogger.error("SEAdmin.switchProjectDB({}) failed:{}", exglob, prjID, exglob.toString());
			} finally {
				operationsRunning--;
			}
		}
		return ok;
	}

	/**
	 * Returns all collections matching a given alias prefix.
	 * The values of the result map are <code>IVerityCollectionInfo</code> instances.
	 * To get all locale variants of a project, the prefix is <code><project-key>_v_</code>.
	 *
	 * @param aliasPrefix
	 * @param includeDisabled
	 * @param versionTest
	 * @param idxDB
	 * @return
	 */
	public abstract Map findCollections(String aliasPrefix, final boolean includeDisabled, final boolean versionTest, int idxDB);

	/**
	 * @param lockfile_path
	 * @param lockfile_content
	 * @return
	 */
	protected boolean writeLockObject(String lockfile_path, String lockfile_content) {
		boolean lockSet = false;
		try {
			File lockfile = new File(lockfile_path);
			// number of attempts to create the lock file
			int maxWaitloops = 5;
			try {
				maxWaitloops = Integer.parseInt(SysProp.getProperty("reddot.searchengine.verity.additionalLock.waitloops", "5"));
			} catch (NumberFormatException nfex) {
				nfex.printStackTrace(Console.ignore);
				fulltextsearchLogger.info("SEAdministration writeLockObject reading configured waitloops failed ==> using default:{}", Integer.valueOf(maxWaitloops));
			}

			int waittime = 3; // sec
			try {
				waittime = Integer.parseInt(SysProp.getProperty("reddot.searchengine.verity.additionalLock.waittime", "3"));
			} catch (NumberFormatException nfex) {
				nfex.printStackTrace(Console.ignore);
				fulltextsearchLogger.info("SEAdministration writeLockObject reading configured waittime failed ==> using default:{}", Integer.valueOf(waittime));
			}

			int waitloops = 0;
			while (!lockSet && (waitloops < maxWaitloops)) {
				waitloops++;

				// if lockfile is present, just wait a moment
				if (!lockfile.exists()) {
					FileWriter fw = null;
					try {
						fw = new FileWriter(lockfile);
						fw.write(lockfile_content);
						fw.close();
						lockSet = true;
					} catch (IOException ioex) {
						fulltextsearchLogger.info("SEAdministration writeLockObject write lockfile failed: path={}/action={}{}", lockfile_path, lockfile_content, ioex.toString());
					} finally {
						IOUtils.closeQuietly(fw);
					}
				} else {
					fulltextsearchLogger.info("SEAdministration writeLockObject write lockfile failed: path={}/action={}lockfile already exists", lockfile_path, lockfile_content);
				}
				// now wait, if lock has not been created
				if (!lockSet && (waitloops < maxWaitloops)) {
					fulltextsearchLogger.info("SEAdministration writeLockObject waiting for lock: waittime={}sec loop={}", Integer.valueOf(waittime), Integer.valueOf(waitloops));
					// timed wait on the lock file's monitor
					synchronized (lockfile) {
						try {
							lockfile.wait(waittime * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace(Console.ignore);
						}
					}
				}
			}
			if (!lockSet) {
				throw new RDLSVerityException("Waittime/loops exceeded");
			}
		} catch (Exception gex) {
			fulltextsearchLogger.info("SEAdministration writeLockObject write lockfile FINALLY failed: path={}/action={}", gex, lockfile_path, lockfile_content);
		}
		return lockSet;
	}

	/**
	 * release LockObject
	 *
	 * @param lockfile_path
	 * @param lockfile_content
	 * @return
	 */
	protected boolean releaseLockObject(String lockfile_path, String lockfile_content) {
		File lockfile = new File(lockfile_path);
		boolean lockReleased = false;

		int maxWaitloops = 5;
		try {
			maxWaitloops = Integer.parseInt(SysProp.getProperty("reddot.searchengine.verity.additionalLock.waitloops", "5"));
		} catch (NumberFormatException nfex) {
			nfex.printStackTrace(Console.ignore);
			fulltextsearchLogger.info("SEAdministration releaseLockObject reading configured waitloops failed ==> using default:{}", Integer.valueOf(maxWaitloops));
		}

		int waittime = 1000; // msec
		int waitloops = 0;
		try {
			while (!lockReleased && (waitloops < maxWaitloops)) {

				try {
					lockReleased = lockfile.delete();
					lockReleased = true;
				} catch (Exception e) {
					logLogger.log("", e);
					fulltextsearchLogger.info("SEAdministration releaseLockObject deleting lockfile failed: path={}/action={}{}", lockfile_path, lockfile_content, e.toString());
				}

				// now wait, if lock has not been released
				if (!lockReleased && (waitloops < maxWaitloops)) {
					fulltextsearchLogger.info("SEAdministration releaseLockObject waiting for lock: waittime={}msec loop={}", Integer.valueOf(waittime), Integer.valueOf(waitloops));
					// timed wait on the lock file's monitor
					synchronized (lockfile) {
						try {
							lockfile.wait(waittime);
						} catch (InterruptedException e) {
							e.printStackTrace(Console.ignore);
						}
					}
				}
			}
			if (!lockReleased) {
				throw new RDLSVerityException("Waittime/loops exceeded");
			}
		} catch (Exception gex) {
			fulltextsearchLogger.info("SEAdministration releaseLockObject delete lockfile FINALLY failed: path={}/action={}", gex, lockfile_path, lockfile_content);
		}
		return lockReleased;
	}

	//*****
	// Local Instance Functions

	/**
	 * Writes the Bulk-Insert-File of DocRecords (given by their content-keys)
	 *
	 * @param aProjectID
	 * @param idxDB
	 * @param aLocale
	 * @param docRecords
	 * @param comment
	 * @return File-id
	 */
	public String writeBulkInsertFile(final int idxDB, final String aProjectID, final String aLocale, final DocumentRecord[] docRecords, final String bifAction, final String comment, final String fileName)
			throws RDLSVerityException {

		final String bifKey = (fileName == null) ? getBIFKey(idxDB) : fileName;
		AbstractSearchEngineServiceManagerVerity serviceManager =
				(AbstractSearchEngineServiceManagerVerity) SearchEngineServiceManagerFactory.getVerityServiceManager();
		String encoding = null;
		if (serviceManager instanceof SearchEngineServiceManager) {
			encoding = SearchEngineServiceManager.localePackage2CharSet(AbstractSearchEngineServiceManagerVerity.language2LocalePackageName(aLocale));
		} else {
			encoding = AbstractSearchEngineServiceManagerVerity.localePackage2CharSet(AbstractSearchEngineServiceManagerVerity.language2LocalePackageName(aLocale));
		}

		BufferedWriter file = null;
		try {
			FileOutputStream fos = new FileOutputStream(bifKey);
			OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
			file = new BufferedWriter(osw);
			file.write("#\n# This file was generated automatically");
			file.write("\n# timestamp=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));

			final StringTokenizer st = new StringTokenizer(comment);
			while (st.hasMoreTokens()) {
				file.newLine();
				file.write("# " + st.nextToken());
			}
			file.write("\n# Do not edit !!\n#\n");
			final int docRecordsCount = docRecords.length;

			String seWebserver = serviceManager.getSearchEngineWebServerAddress();
			for (int i = 0; i < docRecordsCount; i++) {
				String generatedDocKey = SearchEngineUtils.generateURLfromDocKey(seWebserver, aProjectID, aLocale, BAO.DocumentRecord().getContentKey(docRecords[i]));
				fulltextsearchLogger.debug("AbstractSearchEngineAdministrationVerity writeBulkInsertFile generatedDocKey='{}'", generatedDocKey);
				file.write("VdkVgwKey: " + generatedDocKey);
				file.newLine();
				if (!"update_metadata".equals(bifAction) && !"document_specific".equals(SysProp.getProperty("reddot.searchengine.verity.langid.mode"))) {
					file.write("VLANG: " + aLocale);
					file.newLine();
				}

				Iterator iter = BAO.DocumentRecord().getIterator(docRecords[i]);
				while (iter.hasNext()) {
					final String aKey = (String) iter.next();
					String aValue = BAO.DocumentRecord().getAttribute(docRecords[i], aKey);
					// replace control-characters (line breaks by a whitespace, others by "?")
					final String parsedValue = removeNEscapeIllegalChars(aValue);
					file.write(aKey + ": " + parsedValue);
					file.newLine();
				}
				file.write("<<EOD>> ");
				file.newLine();
				file.newLine();
			}
			file.flush();
			file.close();
		} catch (Exception ioe) {
			fulltextsearchLogger.error("writing BIF-File failed -> BIF-File:{}", ioe, bifKey);
			removeBulkInsertFile(bifKey);
			throw new RDLSVerityException("writing BIF-File failed -> BIF-File:" + bifKey);
		} finally {
			IOUtils.closeQuietly(file);
		}

		if (fulltextsearchLogger.isTraceEnabled()) {
			try {
				FileIO.copy(bifKey, bifKey + ".sic");
			} catch (Exception ioex) {
				logLogger.log("", ioex);
				fulltextsearchLogger.trace("SEAdmin.writeBIF DEBUG-problem:{}", ioex.toString());
			}
		}

		return bifKey;
	}

	public String writeBulkInsertFile(int idxDB, String aProjectID, String aLocale, DocumentRecord[] docRecords, String bifAction, String comment) throws RDLSVerityException {
		return writeBulkInsertFile(idxDB, aProjectID, aLocale, docRecords, bifAction, comment, /* fileName == */null);
	}

	/**
	 * Replaces control characters (code < 32): a run of CR/LF becomes a single whitespace,
	 * every other control character becomes a "?".
	 */
	private static String removeNEscapeIllegalChars(final String aStr) {
		StringBuffer sb = null;
		int lastIdx = 0;
		int len = 0;
		boolean whitespace = false;
		if (aStr != null) {
			len = aStr.length();
			for (int i = 0; i < len; i++) {
				int code = (int) aStr.charAt(i);
				if (code < 32) {
					if (sb == null) {
						sb = new StringBuffer();
					}
					if (i > lastIdx) {
						sb.append(aStr.substring(lastIdx, i));
						whitespace = false;
					}
					lastIdx = i + 1;

					if (code == 10 || code == 13) {
						if (!whitespace) {
							sb.append(" ");
						}
						whitespace = true;
					} else {
						sb.append("?");
						whitespace = false;
					}
				}
			}
		} // end of remove control-character-loop

		if (sb != null && len != lastIdx) {
			sb.append(aStr.substring(lastIdx));
		}

		return (sb == null) ? aStr : sb.toString();
	}


	/**
	 * @return removal result True if successful.
	 */
	public boolean removeBulkInsertFile(String aBifKey) {
		File file = new File(aBifKey);
		boolean OK = file.delete();
		if (!OK) {
			if (fulltextsearchLogger.isInfoEnabled()) {
				fulltextsearchLogger.info("removing BIF-File failed -> BIF-File:{}", aBifKey);
			}
		}
		return OK;
	}

	private String getBIFKey(int idxDB) {
		final String bifKey;
		synchronized (this) {
			final long uid = (SequenceGenerator.getInstance()).getNextInSequence();
			StringBuilder buf = new StringBuilder(VerityRegistry.getInstance().getDatabasePath(idxDB));
			buf.append("vrt");
			buf.append(Long.toHexString(uid));
			buf.append(".bif");
			bifKey = buf.toString();
		}
		return bifKey;
	}

	protected void enterCriticalSection(String method, String message) {
		if (operationsRunning != 0) {
			fulltextsearchLogger.info("waiting for {}{}", method, message);
		}
	}

	public QueryPlan createQueryPlan(String projectIds, String localeString, Map<String, ? extends Object> externalIndexes, String externalIndexesOnly) {
		fulltextsearchLogger.debug("SEAdmin.createQueryPlan({}/{}/{}/{})", projectIds, localeString, externalIndexesOnly, externalIndexes);

		// external indexes are not used in this mode
		if ("ignore".equals(externalIndexesOnly)) {
			externalIndexes = Collections.emptyMap();
		}

		boolean foundARepository = false;
		VerityRegistry registry = VerityRegistry.getInstance();
		QueryPlan queryPlan = new QueryPlan();

		// Alias-Array per locale (different queries are used if more than one locale's involved)
		Map<String, Map<String, Map<String, Integer>>> vrtyLocale_collAliases_Map = new HashMap<String, Map<String, Map<String, Integer>>>();

		// first check for inconsistent parameters
		if (externalIndexes != null && !externalIndexes.isEmpty() || (!"ignore".equals(externalIndexesOnly))) {
			queryPlan.addProblem(BAO.ErrorRecord().newErrorRecord("5314"));
			externalIndexes = Collections.emptyMap();
		}

		if (!"yes".equals(externalIndexesOnly)) {
			// check the integrity of the dependent collection-configuration (i.e. RDLS db exists for locale/prjID tuples)
			//      use the default-configuration as fallback (re-formulate the query for this situation
			// extract the locales and projects in defined portions
			Map<String, String> project_defLocale_Map = new HashMap<String, String>();
			{
				// extract all repositories to use (prjID and locale)
				StringTokenizer st = new StringTokenizer(projectIds, ";,");
				while (st.hasMoreTokens()) {
					project_defLocale_Map.put(st.nextToken(), st.nextToken());
				}
			}

			Map<String, Boolean> localeMap = new HashMap<String, Boolean>();
			StringTokenizer st = new StringTokenizer(localeString, ";");
			while (st.hasMoreTokens()) {
				localeMap.put(st.nextToken(), Boolean.TRUE);
			}
			// add another iteration for projects since every combination of prjID+locale is possible
			Iterator<String> localeIter = localeMap.keySet().iterator();
			while (localeIter.hasNext()) {
				String currentLocale = localeIter.next();
				String currentLocalesEffVerityLocale = AbstractSearchEngineServiceManagerVerity.language2LocalePackageName(AbstractSearchEngineServiceManagerVerity.forceMappedLocaleString(currentLocale));

				Iterator<String> projectIter = project_defLocale_Map.keySet().iterator();
				Map<String, Map<String, Integer>> localesRepositories = vrtyLocale_collAliases_Map.get(currentLocalesEffVerityLocale);
				if (localesRepositories == null) {
					localesRepositories = new HashMap<String, Map<String, Integer>>();
					vrtyLocale_collAliases_Map.put(currentLocalesEffVerityLocale, localesRepositories);
				}
				while (projectIter.hasNext()) {
					String currentProject = projectIter.next();
					String currentAlias = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(currentProject, currentLocale);
					if (exist(currentAlias)) {

						Map<String, Integer> repoProps = new HashMap<String, Integer>();
						repoProps.put("type", INDEXTYPE_INTERNAL);
						localesRepositories.put(currentAlias, repoProps);
						fulltextsearchLogger.trace("SEAdmin.createQueryPlan added: {}first choice", currentAlias);
					} else {
						// collection not existing => a warning has to be created
						ErrorRecord problem = null;
						fulltextsearchLogger.debug("SEAdmin.createQueryPlan repository not found: {}", currentAlias);

						// now check fallback repository (default locale of project)
						String currentProjectsDefaultLocale = project_defLocale_Map.get(currentProject);
						currentAlias = AbstractSearchEngineServiceManagerVerity.getDbAliasStatic(currentProject, currentProjectsDefaultLocale);
						if (exist(currentAlias)) {
							problem = BAO.ErrorRecord().newErrorRecord("5312", currentAlias);
							queryPlan.addProblem(problem);

							// check whether the fallback-project Alias was in the requested ones,...
							if (localeMap.get(currentProjectsDefaultLocale) == null) {
								fulltextsearchLogger.debug("SEAdmin.createQueryPlan repository added to second run: {}second choice", currentAlias);
								String effVerityLocale = AbstractSearchEngineServiceManagerVerity.language2LocalePackageName(AbstractSearchEngineServiceManagerVerity.forceMappedLocaleString(currentProjectsDefaultLocale));

								Map<String, Map<String, Integer>> aLocalesRepositories = vrtyLocale_collAliases_Map.get(effVerityLocale);
								if (aLocalesRepositories == null) {
									aLocalesRepositories = new HashMap<String, Map<String, Integer>>();
									vrtyLocale_collAliases_Map.put(effVerityLocale, aLocalesRepositories);
								}
								Map<String, Integer> repoProps = new HashMap<String, Integer>();
								repoProps.put("type", INDEXTYPE_INTERNAL);
								aLocalesRepositories.put(currentAlias, repoProps);
							} else {
								fulltextsearchLogger.debug("SEAdmin.createQueryPlan repository used anyway in first run: {}second choice", currentAlias);
							}
						} else {
							// no collection found for the project/default alias => no Alias at all exist for this project => warning
							problem = BAO.ErrorRecord().newErrorRecord("5313", currentAlias);
							queryPlan.addProblem(problem);
						}
					}
				}
			}
		} // end of NOT(ignore-internal)

		Iterator<String> externIndexesIter = externalIndexes.keySet().iterator();

		// Only check for external indexes if there are such ...
		if (externIndexesIter.hasNext()) {
			Map externalCollsAvailable = registry.getExternalCollections();

			// add the external indexes which are configured and available
			while (externIndexesIter.hasNext()) {
				String externCollAlias = externIndexesIter.next();
				CollectionConfiguration collConfig = (CollectionConfiguration) externalCollsAvailable.get(externCollAlias);
				if (collConfig == null) {
					// An external index is not configured/available => create a warning (NOT Error !!!)
					ErrorRecord problem = BAO.ErrorRecord().newErrorRecord("5311", externCollAlias);
					queryPlan.addProblem(problem);
				} else {
					String vrtyLocale = collConfig.getVdkSettings().getLocale();
					Map<String, Map<String, Integer>> aLocalesRepositories = vrtyLocale_collAliases_Map.get(vrtyLocale);
					if (aLocalesRepositories == null) {
						aLocalesRepositories = new HashMap<String, Map<String, Integer>>();
						vrtyLocale_collAliases_Map.put(vrtyLocale, aLocalesRepositories);
					}

					Map<String, Integer> repoProps = new HashMap<String, Integer>();
					repoProps.put("type", INDEXTYPE_EXTERNAL);
					aLocalesRepositories.put(externCollAlias, repoProps);
				}
			}
		}

		// now the QueryPlan is completed
		if (!vrtyLocale_collAliases_Map.isEmpty()) {
			Iterator vrtyLocaleIter = vrtyLocale_collAliases_Map.keySet().iterator();
			while (vrtyLocaleIter.hasNext()) {
				String currentVrtyLocale = (String) vrtyLocaleIter.next();
				Map aliasMap = vrtyLocale_collAliases_Map.get(currentVrtyLocale);
				if (aliasMap.size() > 0) {
					QueryPlanItem qpItem = new QueryPlanItem();
					qpItem.setRepositories(aliasMap);
					qpItem.setImplDependentData(currentVrtyLocale);
					queryPlan.addQuery(qpItem);
					foundARepository = true;
				}
			}
		}
		if (!foundARepository) {
			queryPlan.addProblem(BAO.ErrorRecord().newErrorRecord("-5310"));
		}
		return queryPlan;
	}

	public void config(ServiceConfigContext context) {
		super.config(context);
		this.dsClusterCommunicationService = (DSClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
	}

	public void start() {
		super.start();
		this.dsClusterCommunicationService.registerMessageListener(this);
	}

	public void stop() {
		this.dsClusterCommunicationService.unregisterMessageListener(this);
		super.stop();
	}

	public NotificationResult handleNotification(Notification notification) {
		NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
		if (notification.getType() == Notification.NotificationType.RPC) {
			RPCMessage rCPMessage = (RPCMessage) notification;
			result = DSClusterCommunicationUtils.invoke(rCPMessage, this, fulltextsearchLogger);
		}
		return result;
	}
}
