/*
 * Static helpers for file transport items: a report-line format, existence and directory checks,
 * and handling of one ${name} placeholder in a path through SysProp. The private constructor keeps
 * the class from being instantiated.
 */
package de.elvotec.xmaps.transport.itemimpl.file;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.transport.TransportPackageHelper;

import java.io.File;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FileTransportPackageHelper extends TransportPackageHelper {

    public static final String BEGIN_TOKEN = "${";
    public static final String END_TOKEN = "}";

    private FileTransportPackageHelper() {
        // empty
    }

    /**
     * Report line format: a file "/x/a.txt" gives "file:/x/a.txt".
     */
    public static String getFileInfoLine(String filename) {
        return "file:" + filename;
    }

    public static boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    public static boolean isDirectory(String filename) {
        File file = new File(filename);
        return file.isDirectory();
    }

    // -Dtast.prop - wird in ${tast.prop} gewandelt
    public static String replacePlaceholder(String filename) {

        if (filename == null) {
            return null;
        }

        String result = filename;
        // Only the first "${" and the first "}" are used. begin is moved past "${", so for
        // "${a}/b" begin becomes 2, end is 3 and the token is "a". SysProp is asked for the token,
        // with the token itself passed as the fallback argument.
        int begin = result.indexOf(BEGIN_TOKEN);
        if (begin > -1) {
            int end = result.indexOf(END_TOKEN);
            begin += +2;
            // If the first "}" lies before the name start, or directly at it, nothing is replaced,
            // e.g. "}/${a}" or "${}" is returned unchanged.
            if (end > begin) {
                String token = result.substring(begin, end);
                String replace = SysProp.getProperty(token, token);
                result = BasicStringTool.replace(result, BEGIN_TOKEN + token + END_TOKEN, replace);
            }
        }
        return result;
    }

    public static boolean containsPlaceholderTokens(String path) {
        // Returns true for any "${" or any "}", paired or not; null gives false.
        return (path != null && (path.indexOf(BEGIN_TOKEN) > -1 || path.indexOf('}') > -1));
    }
}
