/*
 * Copies one file into an OutputHandler entry, under either the file's own name or a given name,
 * and reports success as a boolean instead of throwing. Both methods open the file through
 * DSIOMonitorUtils and write it with a fresh ProcessInfo named "AsynchStarting". They log any
 * IOException and close the stream quietly in finally.
 */
package com.weldero.deliveryserver.supportinformationtool;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfoFactory;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.OutputHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Helper methods for Support Information Tool Iolets
 */
@RevisionInfo(revision = "$Revision: 64986 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class SupportInformationToolIoletHelper {

    private static final Logger supportInformationToolLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Private, so this class of static methods cannot be instantiated from outside.
     */
    private SupportInformationToolIoletHelper() {
    }

    /**
     * add a File to the outputHandler.
     */
    public static boolean zipfile(File file, OutputHandler zipout) {
        // Stays false if opening or writing throws an IOException; true only after write returns
        // normally.
        boolean result = false;
        InputStream in = null;
        ProcessInfo processInfo = ProcessInfoFactory.newInstance("AsynchStarting");
        try {
            in = DSIOMonitorUtils.newInputStream(file);
            zipout.write(file.getName(), in, processInfo);
            result = true;
        } catch (FileNotFoundException e1) {
            supportInformationToolLogger.error("zipfile:", e1);
        } catch (IOException e) {
            supportInformationToolLogger.error("zipfile:", e);
        } finally {
            // Runs on success and failure alike; in is still null if opening failed, and
            // closeQuietly ignores null.
            IOUtils.closeQuietly(in);
        }
        return result;
    }

    /**
     * add a File to the outputHandler.
     */
    public static boolean zipfile(File file, String newname, OutputHandler zipout) {
        boolean result = false;
        InputStream in = null;
        ProcessInfo processInfo = ProcessInfoFactory.newInstance("AsynchStarting");
        try {
            in = DSIOMonitorUtils.newInputStream(file);
            zipout.write(newname, in, processInfo);
            // closeQuietly in finally closes the stream a second time; if write throws, this line
            // is skipped and finally does the closing.
            in.close();
            result = true;
        } catch (FileNotFoundException e1) {
            supportInformationToolLogger.error("zipfile:", e1);
        } catch (IOException e) {
            supportInformationToolLogger.error("zipfile:", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return result;
    }

}
