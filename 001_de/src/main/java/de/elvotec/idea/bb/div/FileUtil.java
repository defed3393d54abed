package de.elvotec.idea.bb.div;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;

import java.io.File;
import java.io.IOException;

/**
 * Util File methods.
 */
@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public class FileUtil {

    /**
     * System property <b>reddot.startup.path</b> key which contains the startup file.
     */
    public static final String SYSTEM_STARTUP_PATH = "reddot.startup.path";

    /**
     * Get file content as String - like XML content.
     *
     * @param completePathAndFileName complete path and file name: if it's null try to get System Property specified by {@link #SYSTEM_STARTUP_PATH}
     * @return file content as String
     * @throws IOException on error reading file
     */
    public static String getContentAsString(String completePathAndFileName) throws IOException {
        // The empty default is only a starting value; both branches below overwrite it.
        String fileName = "";
        if (completePathAndFileName == null) {
            fileName = getFileName();
        } else {
            fileName = completePathAndFileName;
        }
        // Only a caller-supplied empty string can reach this check, because getFileName() already
        // rejects null and blank values.
        if (fileName.isEmpty()) {
            throw new IllegalArgumentException("SystemProperty 'reddot.startup.path' Not Found in startup.getContentAsString()");
        }
        return new String(FileUtils.getSourceCode(new File(fileName)));
    }

    /**
     * Get file path and name.
     *
     * @return file path and name
     */
    public static String getFileName() {
        // A missing or whitespace-only property is refused here, so callers never receive a blank
        // name.
        String fileName = SysProp.getProperty(SYSTEM_STARTUP_PATH);
        if (fileName == null || fileName.trim().length() == 0) {
            throw new IllegalArgumentException("Cannot get startup file name from system property " + SYSTEM_STARTUP_PATH + "='" + fileName + "'");
        }
        return fileName;
    }

    /**
     * Check for existent file system -- example: "c:" (yes in linux c: is file system name)
     *
     * @param path path
     * @return TRUE if file system exists
     */
    public static boolean containsFileSystemRoot(String path) {
        boolean result = false;
        // Separators are normalised first so that "c:\x" and "c:/x" are tested the same way.
        String newPath = FileNames.convertToConsistentNeutralFileSeparator(path);
        if (newPath != null && newPath.length() > 0) { // 0 is empty path which has no root
            // A leading '/' is a Unix root. Otherwise the path needs a drive letter followed by
            // ":/", e.g. "c:/a" gives indexOf(":/") == 1, while "c:" alone has length 2 and fails.
            result = newPath.charAt(0) == '/' || newPath.length() >= 3 && newPath.indexOf(":/") == 1; // unix or Win file system
        }

        return result;
    }

}
