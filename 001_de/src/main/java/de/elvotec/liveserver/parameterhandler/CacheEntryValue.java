/*
 * Wraps a cached ParameterHandler so that all reads and writes pass through one lock and, when
 * noticeOperations is set, each mutating call is recorded as an Operation under its parameter key
 * before it is applied. With recording on, the original is paired with a fresh map-backed handler
 * in a ProxyParameterHandler; otherwise a WrappedParameterHandler forwards to it. reset fetches a
 * new original through a ParameterHandlerFetcher and replays recorded operations newer than a
 * reset time, while execute replays them onto another handler. Every synchronized block locks the
 * wrapper object, which getMonitor exposes.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ParameterHandlerWrapper;
import de.elvotec.idea.util.ProxyParameterHandler;
import de.elvotec.idea.util.SimpleParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.AddOperation;
import de.elvotec.liveserver.parameterhandler.operation.IncreaseOperation;
import de.elvotec.liveserver.parameterhandler.operation.Operation;
import de.elvotec.liveserver.parameterhandler.operation.RemoveAttributeOperation;
import de.elvotec.liveserver.parameterhandler.operation.RemoveOperation;
import de.elvotec.liveserver.parameterhandler.operation.SetFlagOperation;
import de.elvotec.liveserver.parameterhandler.operation.SetOperation;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RevisionInfo(revision = "$Revision: 62211 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheEntryValue extends SimpleParameterHandler implements ParameterHandlerWrapper, XmlViewable {

    private static final long serialVersionUID = -2189954973264369949L;

    // fields
    private final Map<String, List<Operation>> operations;
    /**
     * Fixed at construction; it decides both the wrapper type and whether mutating calls are
     * recorded, and reset relies on it to cast the wrapper back.
     */
    private final boolean noticeOperations;
    private final ParameterHandler parameterHandler;
    /**
     * Not final because reset replaces it with a freshly fetched handler; getParameterHandler and
     * equals use this, not the wrapper.
     */
    private ParameterHandler originalParameterHandler;
    private final String key;
    /**
     * Size estimate taken once at construction; getSize adds 20 per recorded key, so an original
     * of size 1000 with operations on 3 keys reports 1000 + 2048 + 60 = 3108.
     */
    private final long size;
    /**
     * Counter raised by incProcessed and set back to 0 by reset.
     */
    private int processed;
    private Object additionalInformation;

    public CacheEntryValue(String key, ParameterHandler parameterHandler, boolean noticeOperations) {
        this.key = key;
        this.noticeOperations = noticeOperations;
        this.originalParameterHandler = parameterHandler;
        if (noticeOperations) {
            this.parameterHandler = new ProxyParameterHandler(parameterHandler, new MapParameterHandler(new ConcurrentHashMap<>()));
        } else {
            this.parameterHandler = new WrappedParameterHandler(parameterHandler);
        }
        // Recorded operations per parameter key, each list in the order the operations were added.
        this.operations = new HashMap<>();
        this.size = originalParameterHandler.size() + 2048L;
    }

    public <T> T getAdditionalInformation() {
        return ReflectionHelper.cast(additionalInformation);
    }

    public List<Operation> getOperationList(String key) {
        return operations.get(key);
    }

    public void setAdditionalInformation(Object additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    /**
     * This is the object every synchronized block here locks, so a caller holding it can make
     * several calls without other threads interleaving.
     */
    public Object getMonitor() {
        return parameterHandler;
    }

    public String getKey() {
        return key;
    }

    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return ParameterHandlerConstants.ParameterHandlerType.CACHENTRYVALUE;
    }

    public String[] getParameterValues(String key) {
        synchronized (parameterHandler) {
            return parameterHandler.getParameterValues(key);
        }
    }

    public String[] getParameterValuesDecrypted(String key) {
        synchronized (parameterHandler) {
            return parameterHandler.getParameterValuesDecrypted(key);
        }
    }

    public Map<String, String[]> getParameters() {
        // Like the other accessors this read takes the lock.
        synchronized (parameterHandler) {
            return parameterHandler.getParameters();
        }
    }

    public Iterator<String> iterator() {
        synchronized (parameterHandler) {
            return parameterHandler.iterator();
        }
    }

    public String[] setParameter(String key, String[] values) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                // Recording comes before the change is applied and both run under the same lock,
                // so each list matches the order in which changes reached the handler.
                SetOperation operation = new SetOperation(key, values);
                addOperation(operation);
            }
            return parameterHandler.setParameter(key, values);
        }
    }

    public String[] removeParameter(String key) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                RemoveOperation operation = new RemoveOperation(key);
                addOperation(operation);
            }
            return parameterHandler.removeParameter(key);
        }
    }

    public void removeAttribute(String key) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                RemoveAttributeOperation operation = new RemoveAttributeOperation(key);
                addOperation(operation);
            }
            parameterHandler.removeAttribute(key);
        }
    }

    public String[] increaseParameter(String key, int step, int index) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                IncreaseOperation operation = new IncreaseOperation(key, step, index);
                addOperation(operation);
            }
            return parameterHandler.increaseParameter(key, step, index);
        }
    }

    public String[] addParameter(String key, String value, boolean allowDuplicateValues, int index) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                AddOperation operation = new AddOperation(key, value, allowDuplicateValues, index);
                addOperation(operation);
            }
            return parameterHandler.addParameter(key, value, allowDuplicateValues, index);
        }
    }

    public boolean isReadOnlyFlag(String key) {
        synchronized (parameterHandler) {
            return parameterHandler.isReadOnlyFlag(key);
        }
    }

    public void setReadOnlyFlag(String key, boolean readOnlyFlag) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                // Flag operations carry a type code: 1 here for read-only, 2 for password and 3
                // for persistent.
                SetFlagOperation operation = new SetFlagOperation(key, 1, readOnlyFlag);
                addOperation(operation);
            }
            parameterHandler.setReadOnlyFlag(key, readOnlyFlag);
        }
    }

    public boolean isPasswordFlag(String key) {
        synchronized (parameterHandler) {
            return parameterHandler.isPasswordFlag(key);
        }
    }

    public void setPasswordFlag(String key, boolean passwordFlag) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                SetFlagOperation operation = new SetFlagOperation(key, 2, passwordFlag);
                addOperation(operation);
            }
            parameterHandler.setPasswordFlag(key, passwordFlag);
        }
    }

    public void setPersistentFlag(String key, boolean persistentFlag) {
        synchronized (parameterHandler) {
            if (noticeOperations) {
                SetFlagOperation operation = new SetFlagOperation(key, 3, persistentFlag);
                addOperation(operation);
            }
            parameterHandler.setPersistentFlag(key, persistentFlag);
        }
    }

    public boolean isPersistentFlag(String key) {
        synchronized (parameterHandler) {
            return parameterHandler.isPersistentFlag(key);
        }
    }

    public void cleanUpParameter(String key) {
        synchronized (parameterHandler) {
            // Not recorded as an operation, so a later reset or execute does not repeat it.
            parameterHandler.cleanUpParameter(key);
        }
    }

    public List<String> getChildren(String name) {
        synchronized (parameterHandler) {
            return parameterHandler.getChildren(name);
        }
    }

    public boolean hasChildren(String name) {
        synchronized (parameterHandler) {
            return parameterHandler.hasChildren(name);
        }
    }

    public void reset(CoaSession session, ParameterHandlerFetcher fetcher, long resetTime) {
        synchronized (parameterHandler) {
            // Only the contents of the existing wrapper are swapped, so the lock object that
            // getMonitor hands out stays the same across resets.
            originalParameterHandler = fetcher.create(session, key);
            if (noticeOperations) {
                ProxyParameterHandler handler = (ProxyParameterHandler) parameterHandler;
                handler.setOriginalParameters(originalParameterHandler);
                // The old overlay is replaced with an empty one, dropping every local change made
                // before this reset.
                handler.setProxyParameters(new MapParameterHandler(new ConcurrentHashMap<>()));
            } else {
                WrappedParameterHandler handler = (WrappedParameterHandler) parameterHandler;
                handler.setParameterHandler(originalParameterHandler);
            }

            // resetTime 0 drops all recorded operations without replaying any. Otherwise each list
            // is replayed onto the fresh wrapper, keeping only operations newer than resetTime:
            // timestamps 100, 200 and 300 with resetTime 200 leave only the 300 operation, applied
            // and kept. Keys left empty are collected and removed after the loop because the map
            // is being iterated.
            if (resetTime == 0) {
                operations.clear();
            } else {
                Set<String> toRemove = new HashSet<>();
                for (Map.Entry<String, List<Operation>> entry : operations.entrySet()) {
                    List<Operation> list = entry.getValue();
                    List<Operation> newList = resetOperations(list, resetTime);
                    if (newList.isEmpty()) {
                        toRemove.add(entry.getKey());
                    } else {
                        entry.setValue(newList);
                    }
                }
                operations.keySet().removeAll(toRemove);
            }
            processed = 0;
        }
    }

    /**
     * putAll replaces any existing list for the same key instead of merging; an empty map returns
     * without taking the lock.
     */
    public void addOperations(Map<String, List<Operation>> ops) {
        if (!ops.isEmpty()) {
            synchronized (parameterHandler) {
                operations.putAll(ops);
            }
        }
    }

    public Map<String, List<Operation>> getOperations() {
        return operations;
    }

    /**
     * Writes the values straight to the wrapper without recording them, then reapplies this path's
     * operations newer than resetTime on top so later local changes survive; the path's entry is
     * dropped when none remain.
     */
    public void handleSetOperation(String attributePath, String[] values, long resetTime) {
        synchronized (parameterHandler) {
            parameterHandler.setParameter(attributePath, values);
            List<Operation> operationList = operations.get(attributePath);
            if (operationList != null) {
                List<Operation> newList = resetOperations(operationList, resetTime);
                if (newList.isEmpty()) {
                    operations.remove(attributePath);
                } else {
                    operations.put(attributePath, newList);
                }
            }
        }
    }

    /**
     * The list for a key is created on first use.
     */
    public void addOperation(Operation operation) {
        synchronized (parameterHandler) {
            List<Operation> operationList = operations.get(operation.getKey());
            if (operationList == null) {
                operationList = new ArrayList<>();
                operations.put(operation.getKey(), operationList);
            }
            switch (operation.getType()) {
                case SET: {
                    SetOperation op = (SetOperation) operation;
                    if (op.getIndex() == Integer.MIN_VALUE) {
                        // a SET of the whole value replaces all earlier operations on this key
                        operationList.clear();
                        // The key and new values are also passed on through
                        // ParameterHandlerUtils.sendSetOperationTask.
                        ParameterHandlerUtils.sendSetOperationTask(this, operation.getKey(), op.getValues());
                    }
                    break;
                }
                default:
                    break;
            }

            // Appended after any clear, so after a whole-value SET the list starts with that SET.
            operationList.add(operation);
        }
    }

    /**
     * Replays onto the given handler only operations strictly newer than resetTime. Within one key
     * they run in recorded order, but keys come in HashMap order, so operations on different keys
     * are not ordered by timestamp.
     */
    public void execute(ParameterHandler handler, long resetTime) {
        synchronized (parameterHandler) {
            for (List<Operation> operationList : operations.values()) {
                for (Operation operation : operationList) {
                    if (operation.getTimestamp() > resetTime) {
                        operation.execute(handler);
                    }
                }
            }
        }
    }

    /**
     * Counts keys with recorded operations, not individual operations.
     */
    public int getOperationSize() {
        return operations.size();
    }

    /**
     * Returns the fetched original, not the wrapper that holds local changes;
     * getProxyParameterHandler returns the wrapper.
     */
    public ParameterHandler getParameterHandler() {
        return originalParameterHandler;
    }

    public ParameterHandler getProxyParameterHandler() {
        return parameterHandler;
    }

    @Override
    public boolean equals(Object obj) {
        return originalParameterHandler.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        return hash;
    }

    @Override
    public String toString() {
        return "CacheEntry:" + key;
    }

    public long getSize() {
        return size + (operations.size() * 20);
    }

    public void incProcessed() {
        processed++;
    }

    public int getProcessed() {
        return processed;
    }

    /**
     * Executes on the wrapper directly rather than through this class, so replayed operations are
     * not recorded a second time. An operation whose timestamp equals resetTime is dropped.
     */
    private List<Operation> resetOperations(List<Operation> list, final long resetTime) {
        List<Operation> result = new ArrayList<>();
        for (Operation operation : list) {
            if (operation.getTimestamp() > resetTime) {
                operation.execute(parameterHandler);
                result.add(operation);
            }
        }
        return result;
    }

    /**
     * A visitor that is not an XmlViewableVisitor raises a ClassCastException at the cast.
     */
    public <T> T acceptVisitor(Visitor visitor) {
        synchronized (parameterHandler) {
            XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
            return (T) viewableVisitor.visitCacheEntryValue(this);
        }
    }
}
