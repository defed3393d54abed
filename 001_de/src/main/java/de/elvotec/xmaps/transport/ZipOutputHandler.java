/*
 * Writes a zip archive one entry at a time. init() opens a ZipOutputStream on zipFile, and zipOut
 * is null until then, so it must precede any write. Each write opens one ZipEntry, writes the
 * content and closes the entry, so entries appear in call order. close() flushes and closes the
 * archive. zipOut is protected so subclasses such as ZipEncryptionOutputHandler can write into the
 * same stream.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * ZipOutputHandler
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipOutputHandler extends OutputHandler {

    private static final long serialVersionUID = 1L;

    protected File zipFile;

    protected ZipOutputStream zipOut;

    public ZipOutputHandler(File zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * Initialize this output handler
     * 
     * @exception IOException
     */
    public void init() throws IOException {
        zipOut = new ZipOutputStream(DSIOMonitorUtils.newOutputStream(zipFile));
    }

    public void write(String path, String s, String charSet) throws IOException {
        ZipEntry zipEntry = new ZipEntry(path);
        zipOut.putNextEntry(zipEntry);

        // The writer is flushed but not closed, because closing it would close zipOut and end the
        // whole archive.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOut, charSet));
        writer.write(s);
        writer.flush();

        zipOut.closeEntry();
    }

    public void write(String path, Properties properties) throws IOException {
        ZipEntry zipEntry = new ZipEntry(path);
        zipOut.putNextEntry(zipEntry);

        // Properties.store also writes a timestamp comment line, so identical properties give
        // differing bytes between runs.
        properties.store(zipOut, "");
        zipOut.flush();

        zipOut.closeEntry();
    }

    public void write(String path, InputStream in) throws IOException {
        // write entry into the zip file
        ZipEntry zipEntry = new ZipEntry(path);
        zipOut.putNextEntry(zipEntry);
        if (in != null) {
            IOUtils.copy(in, zipOut);
        }
        zipOut.flush();

        zipOut.closeEntry();
    }

    /**
     * Copies in 4096-byte chunks and asks processInfo whether to stop once at least 2,000,000
     * bytes have passed since the last check. With full reads that is after 489 chunks (2,002,944
     * bytes). A false answer restarts the count, and a null processInfo never stops the copy.
     */
    public void write(String path, InputStream in, ProcessInfo processInfo) throws IOException {
        boolean stopProcess = false;
        // write entry into the zip file
        ZipEntry zipEntry = new ZipEntry(path);
        zipOut.putNextEntry(zipEntry);
        if (in != null) {
            int checkSize = 2000000;
            int DEFAULT_BUFFER_SIZE = 1024 * 4;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int count = 0;
            int n = 0;
            while (-1 != (n = in.read(buffer))) {
                zipOut.write(buffer, 0, n);
                count += n;
                if (count >= checkSize && processInfo != null) {
                    if (processInfo.getShallStop()) {
                        stopProcess = true;
                        break;
                    } else {
                        count = 0;
                    }
                }
            }
        }
        // On a stop the entry is closed with only the bytes copied so far.
        if (!stopProcess) {
            zipOut.flush();
        }
        zipOut.closeEntry();
    }

    /**
     * Close output handler. The Zip file is flushed and closed.
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        // Guarded so that close() on a handler whose init() never ran does nothing.
        if (zipOut != null) {
            zipOut.flush();
            zipOut.close();
        }
    }

    public void delete() throws IOException {
        // Commons IO forceDelete throws an IOException when the file cannot be deleted.
        FileUtils.forceDelete(zipFile);
    }
}
