/*
 * Tracks which licensed modules this server may use and when each one stops being valid, kept as a
 * map from module name to its last valid time in milliseconds. The service lifecycle runs init,
 * then config (which looks up the cluster service and loads licenses from the database), then
 * start (which registers for cluster messages). The map is filled from stored licenses, from
 * license strings added at runtime and from an encrypted evaluation attribute. Lookups prune
 * expired modules lazily, using a cached earliest expiry so most calls skip the full scan. A
 * LICENCE action from the cluster reloads everything.
 */
package de.elvotec.idea.bb.server;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.license.License;
import de.elvotec.common.license.LicenseUtils;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.DSInetAddress;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseService;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.manager.LicenseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.attr.BasicCookieHandler;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Keeps track of the licensed modules and their expiry times.
 * 
 */
@RevisionInfo(revision = "$Revision: 69027 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ServerLicensesImpl extends DefaultService implements MessageListener, ServerLicenses {

    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static final Logger coverage = LoggerFactory.getLogger(LoggerConstants.COVERAGE);

    /**
     * Module name to last valid time in millis; replaced wholesale by init and interConfig, so
     * holders of an older reference do not see reloads.
     */
    private Map<String, Long> myLicenseModules;
    /**
     * Earliest expiry across all modules, or -1 when the map is empty, which makes every later
     * expiry check do a full scan.
     */
    private long myLicenseModules_nextLicenseTimeout;
    /**
     * Counts rejected license strings; once it reaches 10, addLicenseModule(String) rejects every
     * further string, valid or not.
     */
    private int nrTryWrongLicense;

    private boolean hasLimitedDeveloperLicense = false;
    private List<String> moduleWithDeveloperLicense = new ArrayList<>();

    private ClusterCommunicationService dsClusterCommunicationService;
    /**
     * When false, hasLicenseModule(String, long) reports every module as licensed after its normal
     * lookup.
     */
    private boolean licenceCheckActive;

    private final Set<String> evalLicenseModules = new HashSet<>(Arrays.asList(BasicPFS.REDDOT_LICENSE_EVAL_MODULES));
    private static final String EVAL_ATTRIB_NAME = "EVALLICENSE";

    /**
     * Set in init and cleared in destroy, so getInstance returns null outside that window.
     */
    private static ServerLicenses INSTANCE;

    public static ServerLicenses getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        licenceCheckActive = true;
        myLicenseModules = MemoryManager.register(getClass().getName(), new HashMap<String, Long>());
        hasLimitedDeveloperLicense = false;
        moduleWithDeveloperLicense = new ArrayList<>();
        INSTANCE = this;
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // Must run before start, which registers the listener on this service.
        dsClusterCommunicationService = (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
        interConfig();
    }

    @Override
    public void start() {
        super.start();
        // Registration lets handleNotification reload licenses when another cluster node signals a
        // LICENCE action.
        dsClusterCommunicationService.registerMessageListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        dsClusterCommunicationService.unregisterMessageListener(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        INSTANCE = null;
    }

    /**
     * Reloads the license modules from the database and the evaluation license attribute
     */
    private void interConfig() {
        // Clears all state first so that licenses deleted from the database disappear on reload
        // instead of lingering.
        myLicenseModules = MemoryManager.register(getClass().getName(), new HashMap<String, Long>());
        myLicenseModules_nextLicenseTimeout = 0;
        hasLimitedDeveloperLicense = false;
        moduleWithDeveloperLicense = new ArrayList<>();

        try {
            LicenseManager licenseManager = ManagerService.getLicenseManager();
            List<License> licenses = licenseManager.selectLicenses(DBIdent.RDEMASTER, null);
            if (!licenses.isEmpty()) {
                for (License license : licenses) {
                    addLicenseModule(license);
                }
                recalculateNextLicenseTimeout();
            }

            // Read after the database licenses so the evaluation timeout is only used for modules
            // those licenses did not already cover.
            String evaluationLicense = getEvalLicenseAttribute();
            if (!evaluationLicense.isEmpty()) {
                for (String evalLicenseModule : evalLicenseModules) {
                    if (!myLicenseModules.containsKey(evalLicenseModule)) {
                        // The attribute is parsed as a millisecond timeout; a non-numeric value
                        // throws and is logged below, leaving the database licenses already loaded
                        // in place.
                        myLicenseModules.put(evalLicenseModule, Long.parseLong(evaluationLicense));
                    }
                }
                recalculateNextLicenseTimeout();
            }
        } catch (Exception ex) {
            String logText = (new StringBuilder("***  initLicenseModules")).toString();
            logLogger.error("{}", ex, logText);
        }
    }

    public void reset() {
        interConfig();
    }

    /**
     * Loads the given Module.
     *
     * @param aLicense
     */
    public void addLicenseModule(final License aLicense) {

        // Validity is checked against this server's address, so a license bound to another host is
        // silently skipped.
        DSInetAddress serverIpAddress = Startup.getDiscoverSingleton().get(ServerInfo.class).getServerIpAddress();

        if (aLicense.isValid(serverIpAddress)) {
            long licenseTimeout = aLicense.getLastValidMillis();
            // A later license for the same module replaces the earlier timeout even if it expires
            // sooner.
            myLicenseModules.put(aLicense.getModule(), licenseTimeout);
            // A name starting with "$" marks a limited developer license; the flag stays set until
            // the next reload.
            if (aLicense.getName().startsWith("$")) {
                hasLimitedDeveloperLicense = true;
                addModuleWithLimitedDeveloperLicense(aLicense.getModule());
            }
            // the RPWS license string seeds the cookie value digest
            if ("RPWS".equals(aLicense.getModule())) {
                BasicCookieHandler.setCookieValueDigestSeedPre1601(aLicense.getObfuscatedLicenseString());
            }
            // Recalculated on every add so the cached earliest expiry covers the new module.
            recalculateNextLicenseTimeout();
        }
    }

    private void addModuleWithLimitedDeveloperLicense(final String module) {
        moduleWithDeveloperLicense.add(module);
    }

    public Boolean isModuleWithLimitedDeveloperLicense(final String module) {
        final Boolean result = moduleWithDeveloperLicense.contains(module);
        return result;
    }

    /**
     * Decodes the given license string and loads its module
     *
     * @param licenseString
     */
    public void addLicenseModule(final String licenseString) {
        DSInetAddress serverIpAddress = Startup.getDiscoverSingleton().get(ServerInfo.class).getServerIpAddress();
        License licenseToAdd = LicenseUtils.newInstance(licenseString);
        licenseToAdd.decode();
        // Decoding happens first because isValid needs the decoded fields; an invalid string
        // increments the counter instead of loading.
        if (licenseToAdd.isValid(serverIpAddress) && nrTryWrongLicense < 10) {
            addLicenseModule(licenseToAdd);
        } else {
            nrTryWrongLicense++;
        }
    }

    private void recalculateNextLicenseTimeout() {
        // -1 marks no value yet; for timeouts {A=500, B=300} the loop ends with 300.
        long minimum = -1;
        for (Iterator<Long> iter = myLicenseModules.values().iterator(); iter.hasNext();) {
            long licenseTimeout = iter.next();
            if (minimum == -1 || minimum > licenseTimeout) {
                minimum = licenseTimeout;
            }
        }
        myLicenseModules_nextLicenseTimeout = minimum;
    }

    public boolean hasLicenseExpired(long currentTimeMillis) {
        // Example: cached minimum 300, now 400, map {A=500, B=300}; B is removed and the cached
        // minimum becomes 500.
        boolean expired = currentTimeMillis > myLicenseModules_nextLicenseTimeout;
        if (expired) {
            long minimum = -1;
            for (Iterator<String> iter = myLicenseModules.keySet().iterator(); iter.hasNext();) {
                String moduleName = iter.next();
                long licenseTimeout = myLicenseModules.get(moduleName);
                if (currentTimeMillis > licenseTimeout) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the key set.
                    iter.remove();
                    continue;
                }
                if (minimum == -1 || minimum > licenseTimeout) {
                    minimum = licenseTimeout;
                }
            }
            // Left at -1 if every module expired, so the next call scans again.
            myLicenseModules_nextLicenseTimeout = minimum;
        }
        return expired;
    }

    /**
     * Checks if any of the given modules is licensed; an empty array counts as licensed
     *
     * @return {@code true} if a module is licensed
     */
    @Override
    public boolean hasLicenseModule(String[] modules) {
        long currentTimeMillis = System.currentTimeMillis();
        // A null array gives false, an empty array gives true; otherwise the loop stops at the
        // first licensed module.
        boolean licenseFound = modules != null && modules.length == 0;
        if (modules != null) {
            for (int idx = 0; idx < modules.length && !licenseFound; idx++) {
                licenseFound = hasLicenseModule(modules[idx], currentTimeMillis);
            }
        }
        return licenseFound;
    }

    @Override
    public boolean hasLicenseModule(String aModule) {
        return hasLicenseModule(aModule, System.currentTimeMillis());
    }

    /**
     * checks if a specific loaded license module is valid
     *
     * @return true if the module is valid or the license check is inactive
     */
    @Override
    public boolean hasLicenseModule(String aModule, long currentTimeMillis) {
        // Called for its side effect of pruning expired modules, so the lookup below sees null for
        // them.
        boolean expired = hasLicenseExpired(currentTimeMillis);
        coverage.trace("LICENSE:" + aModule);

        boolean result;
        Long lastValidMillis = myLicenseModules.get(aModule);
        // Strictly greater: at exactly the last valid millisecond the module is not licensed,
        // although the pruning above still keeps it in the map.
        result = lastValidMillis != null && lastValidMillis > currentTimeMillis;
        if (!result) {
            logLogger.trace("License module =" + aModule + " currentTime =" + currentTimeMillis + " lastValid =" + lastValidMillis + " expired =" + expired);
        }
        // Applied after the trace logging, so failed lookups are still recorded while the check is
        // off.
        if (!licenceCheckActive) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean hasLimitedDeveloperLicense() {
        return hasLimitedDeveloperLicense;
    }

    /**
     * checks if the Basemodules are loaded
     *
     * @return {@code true} if the base modules exists
     */
    public final boolean hasLicenseBaseModules() {
        long currentTimeMillis = System.currentTimeMillis();
        // Both base modules are checked with one timestamp so the two results are consistent.
        return hasLicenseModule("RPWS", currentTimeMillis) && hasLicenseModule("RPAS", currentTimeMillis);
    }

    /**
     * returns a map containing all loaded modules
     *
     * @return the map of loaded modules
     */
    public Map<String, Long> getLicenseModules() {
        // Returns a copy so callers cannot change the tracked modules or their timeouts.
        return new HashMap<>(myLicenseModules);
    }

    public NotificationResult handleNotification(Notification notification) {
        // The ignore result is returned even when a reload happened.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        if (notification.getType() == Notification.NotificationType.NOTIFICATION) {
            // The cast relies on NOTIFICATION-type messages being ActionNotification instances.
            ActionNotification actionNotification = (ActionNotification) notification;
            for (Action action : actionNotification) {
                if (action.getActionType() == Action.ActionType.LICENCE) {
                    // Each LICENCE action triggers a full reload, so a message with several such
                    // actions reloads several times.
                    reset();
                }
            }
        }
        return result;
    }

    public String getReadableBestId() {
        return ServerLicenses.class.getSimpleName() + "-" + hashCode();
    }

    public int getListenerPriority() {
        return Integer.MAX_VALUE;
    }

    public void removeLicenseModule(final String module) {
        // The cached earliest expiry is not recalculated here; a stale value only causes an extra
        // scan in hasLicenseExpired.
        myLicenseModules.remove(module);
    }

    public MessageListener.Priority getPriority() {
        return MessageListener.Priority.SERVERLICENSES;
    }

    public void setCheckActive(boolean checkActive) {
        licenceCheckActive = checkActive;
    }

    public String getEvalLicenseAttribute() {
        // The empty default is returned when the attribute is missing or the database fails, and
        // interConfig treats empty as no evaluation license.
        String result = "";
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        Query query = database.newDaoQuery(45);
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));

        try (TransactionHandler tha = database.newTransactionHandler()) {
            // The query parameter is bound to EVAL_ATTRIB_NAME, the same value
            // insertEvalLicenseAttribute stores as the description.
            Attributes evalLicenseAttributes = (Attributes) database.getFirst(tha, query, EVAL_ATTRIB_NAME, 0);
            if (evalLicenseAttributes != null) {
                Attribute evalKey = evalLicenseAttributes.attributesGet("evaluation");
                if (evalKey != null) {
                    // The value was stored with the password flag, so it must be read back
                    // decrypted.
                    result = BAO.Attribute().getValueDecrypted(evalKey);
                }
            }
        } catch (DatabaseException e) {
            logLogger.warn("Unexpected Database Exception: {}", e);
        }
        return result;
    }

    /**
     * Only writes to the database; the in-memory modules change only when reset or a LICENCE
     * notification reloads them.
     */
    public void insertEvalLicenseAttribute(String expireDate) {
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        try (TransactionHandler tha = database.newTransactionHandler()) {
            tha.beginIfFirst();
            Attributes evalLicenseAttributes = BAO.Attributes().newAttributes();
            Attribute evalKey = BAO.Attribute().newAttribute();
            evalKey.setName("evaluation");
            evalKey.setValue(expireDate);
            // Flags the value as a password so it is stored encrypted, matching getValueDecrypted
            // in getEvalLicenseAttribute.
            evalKey.setPasswordFlag(true);
            evalLicenseAttributes.attributesAdd(evalKey);
            evalLicenseAttributes.setDescription(EVAL_ATTRIB_NAME);

            database.makePersistent(tha, evalLicenseAttributes, 0);
            // The commit takes effect when the handler is closed at the end of the try block.
            tha.commitOnCleanup();
        }
    }

    public void removeEvalLicenseAttribute() {
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        Query query = database.newDaoQuery(45);
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));

        try (TransactionHandler tha = database.newTransactionHandler()) {
            Attributes evalLicenseAttributes = (Attributes) database.getFirst(tha, query, EVAL_ATTRIB_NAME, 0);
            // Deletes only the first matching attribute set; any other matching sets stay in
            // place.
            database.delete(tha, evalLicenseAttributes, 0);
            tha.commitOnCleanup();
        } catch (DatabaseException e) {
            logLogger.warn("Unexpected Database Exception: {}", e);
        }
    }
}
