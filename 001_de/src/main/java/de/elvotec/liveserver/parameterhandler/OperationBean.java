/*
 * Holds the operations queued for one key, grouped by name into lists, together with the key, its
 * prefix, the handler type and an opaque extra payload. A rough memory estimate is fixed at
 * construction. execute replays the grouped operations onto a handler, skipping those not newer
 * than a reset time. A processed counter is kept for callers to bump and read.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.liveserver.parameterhandler.operation.Operation;

import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OperationBean {

    private Map<String, List<Operation>> operations;
    private int processed;
    private Object additionalInformation;
    private String key;
    private ParameterHandlerConstants.ParameterHandlerType type;
    private String keyPrefix;
    private long cacheSize;

    public OperationBean(String key, String keyPrefix, ParameterHandlerConstants.ParameterHandlerType type, Map<String, List<Operation>> operations, Object additionalInformation) {
        this.key = key;
        this.operations = operations;
        this.type = type;
        this.keyPrefix = keyPrefix;
        this.additionalInformation = additionalInformation;

        // The estimate is 256 per map entry plus a fixed 1024, computed once here and not
        // recomputed later; e.g. 3 entries give 3*256+1024 = 1792.
        cacheSize = operations.size() * 256;
        cacheSize = cacheSize + 1024;
    }

    public String getKey() {
        return key;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return type;
    }

    public Map<String, List<Operation>> getOperations() {
        return operations;
    }

    public void incProcessed() {
        processed++;
    }

    public int getProcessed() {
        return processed;
    }

    public void execute(ParameterHandler parameterHandler, long resetTime) {
        for (List<Operation> operationList : operations.values()) {
            for (Operation operation : operationList) {
                // The comparison is strict, so an operation stamped exactly at resetTime is
                // skipped. Only work recorded after the reset is replayed, in map iteration order
                // and then list order.
                if (operation.getTimestamp() > resetTime) {
                    operation.execute(parameterHandler);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getAdditionalInformation() {
        return ReflectionHelper.cast(additionalInformation);
    }

    public void setAdditionalInformation(Object additionalInformation) {
            this.additionalInformation = additionalInformation;
    }

    public long getCacheSize() {
        return cacheSize;
    }
}
