/*
 * Stands in for a cache value that has been written to a file, holding that file and the value's
 * size before it was moved out. buildReference hands the writing to
 * CacheEntryValueReferenceBuilder, which fills id and valueSize on this object. getValue reads the
 * value back from that file, isValid checks that the file still exists, and destroyReference
 * deletes it.
 */
package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ProtectedObjectInputStream;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.ObjectInputStream;

@RevisionInfo(revision = "$Revision: 67222 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheEntryValueReference<T> implements CacheConstants {

	private static final Logger cache_managementLogger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

	/** id of the reference */
	private File id = null;
	/** size of the replaced value object */
	private long valueSize = 0L;

	protected CacheEntryValueReference() {
		super();
	}

	/**
	 * Returns how much the entry's recorded size shrank, as computed by the builder. It returns 0
	 * when entry, its value or anId is null, or when writing throws; a Throwable is logged and
	 * never reaches the caller.
	 */
	public long buildReference(File path, String anId, CacheEntry<T> entry)
			throws Exception {
		long savedSize = 0;
		if (entry != null && entry.getValue() != null && anId != null) {
			ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("CacheEntryValueReference.buildReference",
					"write to file");
			try {
				savedSize = CacheEntryValueReferenceBuilder.build(path, anId, entry, this);
				ResponseTimer.endTransaction(rtt);
			} catch (Throwable ex) {
				cache_managementLogger.error("*** error storing in file={}/{} cache={} key={}", ex, path, anId,
						entry.getCache() != null ? entry.getCache().getName() : "", entry.getKey());
			}
		}
		return savedSize;
	}

	public T getValue() throws Exception {
		T result = null;
		// With no file set, returns null without touching the disk.
		if (id != null) {
			try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("CacheEntryValueReference.getValue",
					"read from file"); ObjectInputStream objectIn = ProtectedObjectInputStream.newInstance(
					DSIOMonitorUtils.newInputStream(id))) {
				// Reads in the order the builder writes: last valid time, key text, then value;
				// the first two are read to reach the value, which alone is returned.
				long lastValidTime = objectIn.readLong();
				String keyAttr = (String) objectIn.readObject();
				result = (T) objectIn.readObject();
			} catch (Exception ex) {
				// Failures are logged and rethrown; CacheEntry.getValue catches them and marks the
				// entry invalid.
				cache_managementLogger.info("*** cannot read CacheEntryValueReference file={}", ex, id);
				throw ex;
			}
		}
		return result;
	}

	/**
	 * @return the id
	 */
	public File getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(File id) {
		this.id = id;
	}

	/**
	 * @return the valueSize
	 */
	public long getValueSize() {
		return valueSize;
	}

	/**
	 * @param valueSize
	 *            the valueSize to set
	 */
	public void setValueSize(long valueSize) {
		this.valueSize = valueSize;
	}

	/**
	 * Deletes the backing file if one is set; id stays set, so isValid reports false once the file
	 * is gone.
	 */
	public void destroyReference() {
		if (id != null) {
			try {
				id.delete();
			} catch (Exception ex) {
				cache_managementLogger.info("*** cannot delete CacheEntryValueReference file={}", ex, id);
			}
		}
	}

	/**
	 * True only while a file is set and exists on disk; CacheEntry.isValid uses this so an entry
	 * whose file has vanished becomes invalid.
	 */
	public boolean isValid() {
		boolean result = false;
		if (id != null) {
			try {
				result = id.exists();
			} catch (Exception ex) {
				cache_managementLogger.info("*** cannot delete CacheEntryValueReference file={}", ex, id);
			}
		}
		return result;
	}

}
