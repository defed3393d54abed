/*
 * Keeps running totals of tag aggregation records for one aggregation rule, time unit and start
 * time, and writes them to the database on demand. getCacheEntry finds or creates the entry in the
 * shared ParameterHandlerCacheService through a CacheEntryFetcher, then binds it to the
 * CacheEntryValue that wraps it. increase adds counts and weights to an in-memory map keyed by
 * EntryKey and logs each step as an IncreaseOperation on that bound value. flush resolves
 * configuration, rule and time pattern, passes every accumulated record to the aggregation record
 * manager, and empties the map. The ParameterHandler methods are mostly stubs, so the class can
 * live in the parameter handler cache without acting as a parameter store.
 */
package de.elvotec.liveserver.tagging.impl.db;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.CacheEntryValue;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerFetcher;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.operation.IncreaseOperation;
import de.elvotec.liveserver.tagging.api.TaggingConfigurationService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.tagging.db.TagAggregationRecordManager;
import de.elvotec.liveserver.tagging.impl.TagAggregationRule;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.liveserver.tagging.impl.TimePattern;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Caches parts of the aggregation component of taggings
 *
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65568 $")
public class AggregationRulesCacheEntry implements ParameterHandler {

    private static final long serialVersionUID = -249445519449765491L;
    /**
     * Used only by flush to report database failures.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TAGGING);

    /**
     * Internal class for addressing cache entries
     *
     */
    @RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65568 $")
    public static class AggregationRulesCacheEntryKey {

        /**
         * These five values identify the entry in the cache; the first three also form the prefix
         * shared by every time slot of the same rule.
         */
        private final String configurationProject;
        private final String configurationName;
        private final String ruleName;
        private final TimePattern.TimeUnit timeUnit;
        private final long startTime;

        /**
         * Built lazily by setupKeys and then reused, so later changes to the parts could not alter
         * them (the parts are final anyway).
         */
        private String key;
        private String keyPrefix;

        public AggregationRulesCacheEntryKey(String configurationProject, String configurationName, String ruleName,
            TimePattern.TimeUnit timeUnit, long startTime) {
            this.configurationProject = configurationProject;
            this.configurationName = configurationName;
            this.ruleName = ruleName;
            // A null time unit becomes EVER, so setupKeys can always call ordinal() and callers
            // that pass no unit share the EVER key.
            this.timeUnit = timeUnit == null ? TimePattern.TimeUnit.EVER : timeUnit;
            this.startTime = startTime;
        }

        /**
         * Builds both strings on the first call of either accessor.
         */
        public String toKey() {
            if (key == null) {
                setupKeys();
            }
            return key;
        }

        public String getPrefix() {
            if (keyPrefix == null) {
                setupKeys();
            }
            return keyPrefix;
        }

        /**
         * Builds the prefix and the full key in one pass. For project "P", configuration "C", rule
         * "R", a unit with ordinal 2 and start time 1000, the prefix is "P:C:R" and the key
         * "P:C:R:2:1000". A null name part is appended as the text "null".
         */
        private void setupKeys() {
            StringBuilder result = new StringBuilder();
            result.append(configurationProject).append(":").append(configurationName).append(":").append(ruleName);
            keyPrefix = result.toString();
            result.append(":").append(timeUnit.ordinal()).append(":").append(startTime);
            key = result.toString();
        }

    }

    /**
     * Also used by flush to look up configuration, rule and time pattern, and to rebuild a
     * fetcher.
     */
    private final AggregationRulesCacheEntryKey key;

    @Override
    public String getName() {
        // not needed, no ff_ownInstance
        return null;
    }

    /**
     * Starts with an empty map and no bound cache value; increase records no operations until
     * setCacheEntryValue runs.
     */
    public AggregationRulesCacheEntry(AggregationRulesCacheEntryKey key) {
        this.key = key;
    }

    /**
     * Fetch a cache entry from cache
     *
     * @param configurationProject
     * @param configurationName
     * @param ruleName
     * @param timeUnit
     * @param startTime
     * @return the cache entry bound to its cache entry value
     */
    public static AggregationRulesCacheEntry getCacheEntry(String configurationProject, String configurationName,
        String ruleName, TimePattern.TimeUnit timeUnit, long startTime) {
        // The key object carries the EVER default for a null time unit, so the string looked up
        // below already reflects it.
        AggregationRulesCacheEntryKey key =
            new AggregationRulesCacheEntryKey(configurationProject, configurationName, ruleName, timeUnit, startTime);

        ParameterHandlerCacheService parameterHandlerCacheService =
            Startup.getDiscoverSingleton().get(ParameterHandlerCacheService.class);

        // The fetcher holds the cache's monitor and this key; its create method builds a fresh,
        // empty entry for the key.
        CacheEntryFetcher fetcher = new CacheEntryFetcher(parameterHandlerCacheService.getCache().getMonitor(), key);
        // Looks the entry up by its full key string with no session, and unwraps the result to the
        // CacheEntryValue that holds the handler.
        CacheEntryValue value =
            ParameterHandlerUtils.unwrapParameterHandler(parameterHandlerCacheService.get(null, fetcher.getKey(), fetcher),
                CacheEntryValue.class);
        // The cast assumes the value under this key holds an AggregationRulesCacheEntry, which
        // holds whenever it was built by the fetcher above.
        AggregationRulesCacheEntry result = (AggregationRulesCacheEntry)value.getParameterHandler();
        // Binding the value here is what lets increase log its operations on it.
        result.setCacheEntryValue(value);
        return result;
    }

    private void setCacheEntryValue(CacheEntryValue value) {
        cacheEntryValue = value;
    }

    /**
     * Supplies the cache service with the monitor, the key string and a factory for new entries;
     * the other callbacks do nothing or return fixed values.
     */
    @RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65568 $")
    private static class CacheEntryFetcher implements ParameterHandlerFetcher {

        /**
         * Left non-final and may be null, as in the fetcher built by flush.
         */
        private Object monitor;
        private final AggregationRulesCacheEntryKey key;

        private CacheEntryFetcher(Object monitor, AggregationRulesCacheEntryKey key) {
            this.monitor = monitor;
            this.key = key;
        }

        @Override
        public Object getMonitor() {
            return monitor;
        }

        @Override
        public ParameterHandler create(CoaSession session, String stringKey) {
            // Ignores the session and the string key and builds the entry from the key object held
            // by this fetcher.
            AggregationRulesCacheEntry result = new AggregationRulesCacheEntry(key);
            return result;
        }

        public String getKey() {
            return key.toKey();
        }

        @Override
        public Object getAdditionalInformation() {
            return null;
        }
        
        @Override
        public boolean noticeOperations() {
            // Always reports true to the cache service.
            return true;
        }        

        @Override
        public void balance(ParameterHandler result) {
        }
        
    }

    @RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65568 $")
    private static class EntryKey {

        private final Tag tag;
        private final TagTarget target;
        private final String aggregationExpression;
        private String key;

        @Override
        public String toString() {
            // Built once and cached. With tag name "red" and expression "x" the result is "red.x";
            // when a tag is present the target is left out, and otherwise the target's own
            // toString is used.
            if (key == null) {
                StringBuilder keyBuilder = new StringBuilder();
                if (tag != null) {
                    keyBuilder.append(tag.getName());
                } else {
                    keyBuilder.append(target);
                }
                keyBuilder.append(".").append(aggregationExpression);
                key = keyBuilder.toString();
            }
            return key;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (aggregationExpression == null ? 0 : aggregationExpression.hashCode());
            result = prime * result + (tag == null ? 0 : tag.getName().hashCode());
            result = prime * result + (target == null ? 0 : targetHashCode(target));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The argument is assumed to be another EntryKey; the cast is not checked first.
            EntryKey other = (EntryKey)obj;
            if (aggregationExpression == null) {
                if (other.aggregationExpression != null) {
                    return false;
                }
            } else if (!aggregationExpression.equals(other.aggregationExpression)) {
                return false;
            }
            // Tags count as equal when their names match, even if they are different objects.
            if (tag == null) {
                if (other.tag != null) {
                    return false;
                }
            } else if (!tag.getName().equals(other.tag.getName())) {
                return false;
            }
            if (target == null) {
                if (other.target != null) {
                    return false;
                }
            } else if (!targetEquals(target, other.target)) {
                return false;
            }
            return true;
        }

        private EntryKey(Tag tag, TagTarget target, String aggregationExpression) {
            this.tag = tag;
            this.target = target;
            this.aggregationExpression = aggregationExpression;
        }

        /**
         * Hashes guid, owner, owner type, project, type and variant, the same six fields that
         * targetEquals compares. Targets that match field by field therefore hash alike whatever
         * TagTarget's own equals does. The argument must not be null.
         */
        public int targetHashCode(TagTarget target) {
            final int prime = 31;
            int result = 1;
            result = prime * result + (target.getGuid() == null ? 0 : target.getGuid().hashCode());
            result = prime * result + (target.getOwner() == null ? 0 : target.getOwner().hashCode());
            result = prime * result + target.getOwnerType();
            result = prime * result + (target.getProject() == null ? 0 : target.getProject().hashCode());
            result = prime * result + (target.getType() == null ? 0 : target.getType().hashCode());
            result = prime * result + (target.getVariant() == null ? 0 : target.getVariant().hashCode());

            return result;
        }

        /**
         * Compares the six fields null-safely, so two null values count as a match; o1 itself must
         * not be null.
         */
        public boolean targetEquals(TagTarget o1, TagTarget o2) {
            if (o1 == o2) {
                return true;
            }
            if (o1.getGuid() == null) {
                if (o2.getGuid() != null) {
                    return false;
                }
            } else if (!o1.getGuid().equals(o2.getGuid())) {
                return false;
            }
            if (o1.getOwner() == null) {
                if (o2.getOwner() != null) {
                    return false;
                }
            } else if (!o1.getOwner().equals(o2.getOwner())) {
                return false;
            }
            if (o1.getOwnerType() != o2.getOwnerType()) {
                return false;
            }
            if (o1.getProject() == null) {
                if (o2.getProject() != null) {
                    return false;
                }
            } else if (!o1.getProject().equals(o2.getProject())) {
                return false;
            }
            if (o1.getType() == null) {
                if (o2.getType() != null) {
                    return false;
                }
            } else if (!o1.getType().equals(o2.getType())) {
                return false;
            }
            if (o1.getVariant() == null) {
                if (o2.getVariant() != null) {
                    return false;
                }
            } else if (!o1.getVariant().equals(o2.getVariant())) {
                return false;
            }
            return true;
        }

    }

    /**
     * Holds one record per distinct EntryKey; increase adds records and flush writes them all and
     * then clears the map.
     */
    private Map<EntryKey, TagAggregationRecord> values = new HashMap<EntryKey, TagAggregationRecord>();
    /**
     * Set by getCacheEntry; stays null for an entry made straight through the fetcher's create,
     * and then increase logs no operations.
     */
    private CacheEntryValue cacheEntryValue;

    /**
     * Increase the aggregation record in cache
     *
     * @param tag                   the unique part of the aggregation record
     * @param target                the unique part of the aggregation record
     * @param aggregationExpression the unique part of the aggregation record
     * @param step                  the amount, by which count is increased
     * @param weight                the amount, by which weightsum is increased
     */
    public void increase(Tag tag, TagTarget target, String aggregationExpression, int step, int weight) {

        // A new EntryKey is built on every call, and equality by content finds the record already
        // stored.
        EntryKey entryKey = new EntryKey(tag, target, aggregationExpression);
        TagAggregationRecord value = values.get(entryKey);

        // The first increase for a key creates a record that stores the expression, tag and target
        // flush later needs for the database write.
        if (value == null) {
            // create a new record
            value = BAO.TagAggregationRecord().newTagAggregationRecord();
            value.setQualifyingValue(aggregationExpression);
            value.setTag(tag);
            value.setTagTarget(target);
            values.put(entryKey, value);
        }

        // increase by values
        int newCount = value.getAssignmentCount() + step;
        // Example: a record with count 3 and weight sum 12, raised by step 1 and weight 4, becomes
        // count 4 and weight sum 16.
        int newWeight = value.getAssignmentWeightSum() + weight;

        // set new state
        value.setAssignmentCount(newCount);
        value.setAssignmentWeightSum(newWeight);
        // The zero check avoids dividing by zero when steps cancel out, for example count 1 with
        // step -1. The double casts keep fractions, so weight 5 over count 2 gives 2.5; in the
        // example above the average is 16 / 4 = 4.0.
        value.setAssignmentWeightAverage(newCount == 0 ? 0 : ((double)newWeight / (double)newCount));

        if (cacheEntryValue != null) {
            // The logged operation carries the key's string form, the step and 0; the weight is
            // not part of it.
            cacheEntryValue.addOperation(new IncreaseOperation(entryKey.toString(), step, 0));
        }

    }

    /**
     * Gives the project, configuration and rule part of the key without time unit and start time,
     * shared by every time slot of the same rule.
     */
    public String getKeyPrefix() {
        String result = key.getPrefix();
        return result;
    }

    /**
     * Write cache entry to DB
     */
    public void flush(CacheEntryValue cacheEntryValue) {
        // Resets the passed value before writing, handing it a fetcher for this entry's key with
        // no monitor.
        cacheEntryValue.reset(null, new CacheEntryFetcher(null, key), 0);
        // get configuration, aggregation rule, time pattern and dbIdent

        // get configuration
        TaggingConfigurationService configService = TaggingServiceFactory.getTaggingConfigurationService(key.configurationProject);
        // The configuration is looked up by the project and name stored in the key.
        TaggingConfigurationImpl configuration =
            (TaggingConfigurationImpl)configService.getTaggingConfiguration(key.configurationName, true);

        // With no configuration, or with no time pattern below, nothing is written, but the map is
        // still cleared, so those totals are dropped.
        if (configuration != null) {
            // get aggregation rule
            TagAggregationRule rule = configuration.getAggregationRule(key.ruleName);

            // get time pattern
            TimePattern timePattern =
                (rule == null) ? TagAggregationRecordManagerImpl.TIMEPATTERN_OVER_ALL : rule.getTimePattern(key.timeUnit);
            if (timePattern != null) {
                // get dbIdent
                DBIdent dbIdent = DBIdent.getProject(configuration.getTagStorageProject());

                // write all cached entries through manager
                for (TagAggregationRecord record : values.values()) {
                    try {
                        // The manager is fetched again for each record.
                        TagAggregationRecordManager manager = ManagerFactory.getTagAggregationRecordManager();

                        // update aggregation records
                        // uniquely defined by the rule, time pattern, tag, tagtarget and qualifying value of the
                        // record
                        manager.increaseAggregationRecord(dbIdent, null, key.configurationProject, configuration, rule,
                            record.getTag(), record.getTagTarget(), record.getQualifyingValue(), timePattern,
                            record.getAssignmentCount(), record.getAssignmentWeightSum(), null);

                    } catch (DatabaseException ex) {
                        // A database failure is logged at info level and the loop goes on with the
                        // next record; the failed record's totals are cleared with the rest.
                        logger.info("AggregationRulesCacheEntry.flush: {}", ex, dbIdent);
                    }
                }
            }
        }
        // clear the cache
        values.clear();
    }

    // parameterHandler stubs
    @Override
    public String[] addParameter(String key, String value, int index) {
        // From here on the parameter methods keep no state: they ignore their arguments and return
        // null, false, 0 or nothing, except for the few noted below.
        return null;
    }

    @Override
    public String[] addParameter(String key, String value) {
        return null;
    }

    @Override
    public String[] addParameter(String key, String value, boolean allowDuplicateValues, int index) {
        return null;
    }

    @Override
    public String[] addParameter(String key, String value, boolean allowDuplicateValues) {
        return null;
    }

    @Override
    public void cleanUpParameter(String key) {
    }

    @Override
    public String concatParameter(String key, String value) {
        return null;
    }

    @Override
    public String[] concatParameter(String key, String value, int index) {
        return null;
    }

    @Override
    public List<String> getChildren(String name) {
        return null;
    }

    @Override
    public String getParameter(String key, int index) {
        return null;
    }

    @Override
    public String getParameter(String key) {
        return null;
    }

    @Override
    public String getParameterDecrypted(String key) {
        return null;
    }

    @Override
    public String[] getParameterValues(String key) {
        return null;
    }

    @Override
    public String[] getParameterValuesDecrypted(String key) {
        return null;
    }

    @Override
    public Map<String, String[]> getParameters() {
        return null;
    }

    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        // The only value that marks this handler's kind to code that checks the type.
        return ParameterHandlerConstants.ParameterHandlerType.TAGAGGREGATION;
    }

    @Override
    public int getValueCount(String key) {
        return 0;
    }

    @Override
    public boolean hasChildren(String name) {
        return false;
    }

    @Override
    public String increaseParameter(String key, int step) {
        return null;
    }

    @Override
    public String[] increaseParameter(String key, int step, int index) {
        return null;
    }

    @Override
    public boolean isPasswordFlag(String key) {
        return false;
    }

    @Override
    public boolean isPersistentFlag(String key) {
        return false;
    }

    @Override
    public boolean isReadOnlyFlag(String key) {
        return false;
    }

    @Override
    public Iterator<String> iterator() {
        return null;
    }

    @Override
    public void removeAttribute(String key) {
    }

    @Override
    public String[] removeParameter(String key, int index) {
        return null;
    }

    @Override
    public String[] removeParameter(String key) {
        return null;
    }

    @Override
    public String[] removeParameterValue(String key, String[] values) {
        return null;
    }

    @Override
    public String[] setParameter(String key, String value, int index) {
        return null;
    }

    @Override
    public String[] setParameter(String key, String value) {
        return null;
    }

    @Override
    public String[] setParameter(String key, String[] values) {
        return null;
    }

    @Override
    public void setPasswordFlag(String key, boolean passwordFlag) {
    }

    @Override
    public void setPersistentFlag(String key, boolean persistentFlag) {
    }

    @Override
    public void setReadOnlyFlag(String key, boolean readOnlyFlag) {
    }

    // parameter handler metadata
    @Override
    public boolean hasMetadata(String key) {
        // Reports metadata for any key, although the entry stores none.
        return true;
    }

    @Override
    public long size() {
        // Returns -1 no matter how many records the map holds.
        return -1L;
    }

    public String[] adjustValues(String[] result) {
        // Returns the array it is given, unchanged.
        return result;
    }

}
