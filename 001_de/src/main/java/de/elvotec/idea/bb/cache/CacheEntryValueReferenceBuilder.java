/*
 * Writes an entry's value to a new file in the given directory and records that file and the
 * entry's original size in the reference. The entry's recorded size is then set to 1024, and the
 * difference is returned as the saved size. If anything fails, the file is deleted and 0 is
 * returned.
 */
package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.ProtectedObjectOutputStream;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.ObjectOutputStream;

/**
 * writes the value of a cache entry to a file and fills the given CacheEntryValueReference
 */
@RevisionInfo(revision = "$Revision: 67211 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheEntryValueReferenceBuilder implements CacheConstants {

	private static final Logger cache_managementLogger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

	public static <T> long build(File path, String id, CacheEntry<T> entry,
			CacheEntryValueReference<T> ref) {
		long savedSize = 0;
		if (id != null && entry != null && entry.getValue() != null) {

			boolean done = false;
			File file = null;
			try {
				if (!path.exists()) {
					path.mkdirs();
				}
				file = FileAccessUtils.createFile(path, id);
				int i = 0;
				// Tries id, then id_0 through id_29, stopping at the first name not on disk; if
				// all are taken, id_29 is used and overwritten.
				for (; i < 30; i++) {
					if (!file.exists())
						break;
					file = FileAccessUtils.createFile(path, id + "_" + i);
				}
				ref.setId(file);
				file.createNewFile();
				try (ObjectOutputStream objectOut = ProtectedObjectOutputStream.newInstance(DSIOMonitorUtils
						.newOutputStream(file))) {
					// file layout: last valid time, key text, value
					objectOut.writeLong(entry.getLastValidTime());
					objectOut.writeObject(" key=" + entry.getKey());
					objectOut.writeObject(entry.getValue());
					objectOut.flush();
				}
				done = true;
				// Example: an entry of 5000 bytes stores valueSize 5000, is set to 1024, and 3976
				// is returned for the caller to subtract from the cache's used memory.
				savedSize = entry.getSize();
				ref.setValueSize(savedSize);
				entry.setSize(1024L);
				savedSize -= 1024L;
			} catch (Throwable ex) {
				cache_managementLogger.error("*** error storing in file={} cache={} key={}", ex, file, entry.getCache() != null ? entry.getCache().getName() : "", entry.getKey());
			} finally {
				// savedSize is only assigned after the write completes, so any failure leaves it 0
				// and removes the partly written file.
				if (!done && file != null) {
					file.delete();
				}
			}
		}
		return savedSize;
	}

}
