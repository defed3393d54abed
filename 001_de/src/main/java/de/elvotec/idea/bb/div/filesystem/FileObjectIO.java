/*
 * Builds database BLOB objects through the BAO helper, either from a file on disk or from the
 * UTF-8 bytes of a string. Both paths create the BLOB, set its data and then set a MIME type,
 * falling back to application/octet-stream when the type cannot be set. The file path also records
 * the width and height of GIF images.
 */
package de.elvotec.idea.bb.div.filesystem;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.idea.util.Mime;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;

/**
 * FileIO.
 */
@RevisionInfo(revision = "$Revision: 1.13 $", name = "$Name: 11.0.0.329_201201102318 $")
public class FileObjectIO {

    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    /**
     * Creates a BLOB from the content of a readable file.
     *
     * @return the BLOB, or null if the file cannot be read
     */
    public static BLOB getBlobByFile(String aFilename, String aName, String aDescription) throws FileNotFoundException, IOException {
            byte[] data;
            BLOB blob;
            File file = new File(aFilename);
            // A missing or unreadable file yields null instead of an exception.
            if (file.canRead()) {
                // The whole file is loaded into memory.
                data = FileUtils.readFileToByteArray(file);
                blob = BAO.BLOB().newBLOB(aName, aDescription);
                BAO.BLOB().setData(blob, data);
                try {
                    BAO.BLOB().setMimeType(blob, Mime.getInstance().resolveFilename(aFilename));
                } catch (NoSuchElementException nsex) {
                    BAO.BLOB().setMimeType(blob, "application/octet-stream");
                } catch (Exception uex) {
                    logLogger.log("", uex);
                    BAO.BLOB().setMimeType(blob, "application/octet-stream");
                }
                // Gif Image, bytes-swapped: int value of hex in position 6-7 (x) and 8-9 (y)
                if (BAO.BLOB().isImage(blob) && BAO.BLOB().getMimeType(blob).indexOf("image/gif") == 0) {
                    try {
                        // Offsets count from the start of the file, and two bytes are read for
                        // each value. For example, bytes that read as hex 4001 become 0140 after
                        // the swap and parse as 320. A failure here is only logged, so the BLOB is
                        // still returned, without dimensions.
                        String hexString = FileHelper.swap2Bytes(FileHelper.readCountOfBytesAsHexStringBeginAtStartFromFile(6, 2, aFilename));
                        BAO.BLOB().setX(blob, Integer.parseInt(hexString, 16));
                        hexString = FileHelper.swap2Bytes(FileHelper.readCountOfBytesAsHexStringBeginAtStartFromFile(8, 2, aFilename));
                        BAO.BLOB().setY(blob, Integer.parseInt(hexString, 16));
                    } catch (Exception ex) {
                        logLogger.log("", ex);
                    }
                }
                return blob;
            } else {
                return null;
            }
    }

    /**
     * Creates a BLOB from the UTF-8 bytes of a string.
     *
     * @return the BLOB, or null if the value is null or empty
     */
    public static BLOB getBlobByString(String name, String value, String description, String mimeType) throws IOException {
        // Null or empty input returns null, so no empty BLOB is created.
        if (value != null && value.length() > 0) {
            byte[] data = value.getBytes("UTF-8");
            BLOB blob = BAO.BLOB().newBLOB(name, description);
            BAO.BLOB().setData(blob, data);
            try {
                // The given type is set as is. If setting it fails, the same octet-stream fallback
                // applies as for files.
                BAO.BLOB().setMimeType(blob, mimeType);
            } catch (NoSuchElementException nsex) {
                BAO.BLOB().setMimeType(blob, "application/octet-stream");
            } catch (Exception uex) {
                logLogger.log("", uex);
                BAO.BLOB().setMimeType(blob, "application/octet-stream");
            }
            return blob;
        } else {
            return null;
        }
    }

}
