/*
 * Serializable snapshot of an asynchronous processor: its block infos and a table of per-thread
 * states keyed by name. The table is a ConcurrentHashMap owned by this object; setProcessTable
 * replaces its contents, and the getters read from it.
 */
package de.elvotec.idea.apiutil.common.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.asynch.BlockInfos;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AsynchronousProcessorState implements Serializable {

    private static final long serialVersionUID = -218898324040134460L;
    private BlockInfos blockInfos;
    private Map<String, ProcessThreadState> processTable = new ConcurrentHashMap<String, ProcessThreadState>();

    public AsynchronousProcessorState() {
        super();
    }

    /**
     * Copies the entries into the internal map, but the ProcessThreadState objects themselves are
     * shared with the caller. ConcurrentHashMap rejects null keys and values with a
     * NullPointerException.
     */
    public void setProcessTable(Map<String, ProcessThreadState> processTable) {
        this.processTable.clear();
        this.processTable.putAll(processTable);
    }

    public Set<String> getProcessNames() {
        // This is a live view of the key set: later table changes show up in it.
        return processTable.keySet();
    }

    public ProcessThreadState getProcessThreadState(String key) {
        return processTable.get(key);
    }

    public void setBlockInfos(BlockInfos blockInfos) {
        this.blockInfos = blockInfos;
    }

    public BlockInfos getBlockInfos() {
        return blockInfos;
    }

    /**
     * With two threads, the text is "AsynchronousProcessor: # of Process Threads = 2" followed by
     * each state's toString, with no separator between entries.
     */
    public String toDetailsString() {
        StringBuilder buff = new StringBuilder("AsynchronousProcessor: ");
        buff.append("# of Process Threads = ").append(processTable.size());

        Iterator<String> keys = processTable.keySet().iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            ProcessThreadState pts = processTable.get(key);
            buff.append(pts);
        }
        return buff.toString();
    }
}
