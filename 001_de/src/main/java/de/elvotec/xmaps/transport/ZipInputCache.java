/*
 * Caches streams in memory by key. add copies each stream fully into a byte array, get hands back
 * the same stored stream after calling reset, and poll removes it. currentSize keeps a running
 * byte total that is used only for debug logging.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipInputCache {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    private final Map<String, InputStream> keyValues = new HashMap<>();

    private long currentSize;

    /**
     * Adding an existing key replaces its stream but still adds the new size without subtracting
     * the old one. For example, 100 bytes and then 50 bytes under one key gives currentSize 150
     * while the map holds 50.
     */
    public void add(String key, InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteOutputStream = DSIOMonitorUtils.newByteArrayOutputStream();
        IOUtils.copy(inputStream, byteOutputStream);

        InputStream arrayInputStream = DSIOMonitorUtils.newInputStream(byteOutputStream.toByteArray());
        currentSize += byteOutputStream.size();
        logger.debug("add {} size={} memorysize={}", key, keyValues.size(), FileUtils.byteCountToDisplaySize(currentSize));

        keyValues.put(key, arrayInputStream);
    }

    /**
     * Every call returns the same instance, so callers sharing a key share its read position. A
     * failed reset is only logged, and the stream is still returned.
     */
    public InputStream get(String key) {
        InputStream result = keyValues.get(key);

        try {
            if (result != null) {
                result.reset();
            }
        } catch (IOException e) {
            logger.warn("InputStream.reset failed", e);
        }

        if (result != null) {
            logger.debug("get {} size={}", key, keyValues.size());
        }

        return result;
    }

    public InputStream poll(String key) {
        InputStream result = keyValues.remove(key);
        if (result != null) {
            try {
                result.reset();
                // available() is taken right after the reset, so the full stored length is
                // subtracted when reset rewinds to the start.
                currentSize = currentSize - result.available();
                logger.debug("poll {} size={} memorysize={}", key, keyValues.size(), FileUtils.byteCountToDisplaySize(currentSize));
            } catch (IOException ex) {
                logger.trace("", ex);
            }
        }

        return result;
    }

	@Override
	public String toString() {
		return "ZipInputCache(keyValues=" + keyValues + ", currentSize=" + currentSize + ")";
	}
}
