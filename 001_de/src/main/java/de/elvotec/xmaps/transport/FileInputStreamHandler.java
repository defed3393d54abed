/*
 * Serves transport package content from files under a base directory, with every path resolved
 * against it through FileAccessUtils.createFile. Nothing is opened or held between calls, so init
 * and close do nothing. Metadata streams are read exactly like ordinary streams. Missing files
 * give a null stream, and the regex form of getChildren walks subdirectories recursively.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.liveserver.utils.FileHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads input streams from files below a directory.
 *
 */
@RevisionInfo(revision = "$Revision: 64202 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FileInputStreamHandler implements InputStreamHandler {

    private static final long serialVersionUID = 1L;
    private final File directory;

    public FileInputStreamHandler(File directory) {
        this.directory = directory;
    }

    @Override
    public void init() throws IOException {
        // do nothing
    }

    @Override
    public boolean exists(String path) {
        File file = FileAccessUtils.createFile(directory, path);
        return file.exists();
    }

    @Override
    public InputStream getInputStream(String path) throws IOException {
        // Returns null rather than throwing when the file is missing, so callers must check for
        // null.
        InputStream result = null;
        File file = FileAccessUtils.createFile(directory, path);
        if (file.exists()) {
            result = DSIOMonitorUtils.newInputStream(file);
        }
        return result;
    }

    @Override
    public Collection<String> getChildren(String path) {
        File file = FileAccessUtils.createFile(directory, path);
        String[] children = FileHandler.decorate(file).list();
        // A null listing becomes an empty list, so callers never get null.
        if (children == null) {
            children = new String[]{};
        }
        // The list is fixed-size, backed by the array.
        return Arrays.asList(children);
    }

    /**
     * Walks subdirectories recursively and joins path parts with "/". With a regex, matches return
     * the full relative path. Without one, every file is returned with its full relative path as well.
     */
    @Override
    public Collection<String> getChildren(String pathPrefix, String pathRegex) {
        List<String> result = new ArrayList<>();
        Pattern p = null;
        // A null regex means no filter. The pattern is compiled again at each recursion level.
        if (pathRegex != null) {
            p = Pattern.compile(pathRegex);
        }
        for (String currentEntry : getChildren(pathPrefix)) {
            File file = FileAccessUtils.createFile(directory, pathPrefix, currentEntry);
            // Directories are only descended into and are never added to the result themselves.
            if (file.isDirectory()) {
                result.addAll(getChildren(pathPrefix + "/" + currentEntry, pathRegex));
            } else {
                if (p == null) {
                    // With an empty prefix, results start with "/". For example, file a.xml in the
                    // base directory gives "/a.xml".
                    result.add(pathPrefix + "/" + currentEntry);
                } else {
                    // The regex is applied to the entry name only, not its path, and must match
                    // the whole name. Example: with ".*\.xml" under prefix "items", "items/a.xml"
                    // and "items/sub/b.xml" are kept, while "items/a.xml.bak" is not.
                    Matcher m = p.matcher(currentEntry);
                    if (m.matches()) {
                        result.add(pathPrefix + "/" + currentEntry);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public InputStream getInputStreamItemMetadata(String path) throws IOException {
        //the same as getInputStream
        return getInputStream(path);
    }

}
