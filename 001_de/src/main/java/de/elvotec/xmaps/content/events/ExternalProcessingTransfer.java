/*
 * Writes a generated file to, and deletes earlier files from, either an FTP server or a local
 * directory, depending on whether the rule's attribute has a non-blank ftp-host sub-attribute. In
 * both cases the directory comes from the filename-path sub-attribute, and if it is missing the
 * operation does nothing. A single FtpClient is created on first use and kept in a field. Because
 * ftpHoldConnection is never changed from true, the connection stays open between calls and is
 * opened again only when the client reports it is not connected. FTP work is serialized on the
 * client object, and uploads are also serialized on the instance.
 */
package de.elvotec.xmaps.content.events;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.ftp.FtpClient;
import de.elvotec.idea.ftp.FtpWriter;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RevisionInfo (revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExternalProcessingTransfer implements ContentEventRulesConstants 
{
    private static Logger external_processingLogger = LoggerFactory.getLogger(LoggerConstants.EXTERNAL_PROCESSING);
    // Every sub-attribute is looked up in this attribute on each call rather than stored in
    // fields.
    private Attribute attr;
    // ftpPrepare creates the client on first FTP use; ftpDisconnect sets it back to null only when
    // connections are not held.
    private FtpClient ftpClient;
    // Nothing in this class changes this flag, so ftpDisconnect never logs out and ftpConnect logs
    // in only when the client is not connected.
    private boolean ftpHoldConnection = true;
    
    public ExternalProcessingTransfer(Attribute transferAttr) 
    {
        this.attr = transferAttr;
    }

    // Returns true only when the file was actually written, either locally or over FTP.
    public boolean upload(final String fileName, final String fileContent) 
    {
        // Server specified?
        Attribute server = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_FTP_HOST);
        boolean result;
        // A host consisting only of spaces counts as absent, so the local directory is used.
        if (server != null && server.getValue().trim().length() != 0)
        {
            result = uploadRemoteFtp(fileName, fileContent);
        }
        else
        {
            result = uploadFileSystem(fileName, fileContent);
        }
        return result;
    
    }

    // Writes the content with OutputStreamWriter's platform default charset, and returns false
    // when no directory is configured or the write fails.
    private boolean uploadFileSystem(String fileName, String contentStr) {
        ResponseTimeTransaction rtt_Transfer = ResponseTimer.beginTransaction("ExternalProcessingTransfer.uploadFileSystem");
        boolean success = false;
        Attribute directory = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_PATH_PATH);
        String targetDir = directory != null ? directory.getValue(): null;
        if (targetDir != null)
        {
            // Appends the separator when the path does not already end with it: with '/', "out"
            // becomes "out/" and "out/" is left unchanged. An empty path stays empty, because
            // lastIndexOf returns -1, which equals length - 1, so the file name is used as a
            // relative path.
            if (targetDir.lastIndexOf(File.separator) != targetDir.length() - 1) targetDir += File.separator;
            String path = targetDir + fileName;
            File file = new File(path);
            try
            {
                // If the file already exists, createNewFile just returns false and the writer
                // below overwrites the file.
                file.createNewFile();
                file.deleteOnExit();
                Writer filewriter = null;
                try {
                    OutputStream outStream = DSIOMonitorUtils.newOutputStream(file);
                    filewriter = new OutputStreamWriter(outStream);
                    filewriter.write(contentStr);
                    // Closing here lets a flush error reach the IOException catch; the finally
                    // block only closes the writer when write fails first.
                    filewriter.close();
                } finally {
                    IOUtils.closeQuietly(filewriter);
                }
                external_processingLogger.trace("External Processing: File '{}' has been written.", new Object[] {path});
                success = true;
            }
            catch (IOException e)
            {
                external_processingLogger.error("External Processing: Writing file '{}' failed (see exception below).", new Object[] {path});
                external_processingLogger.error("", e);
                success = false;
            }
            
        }
        ResponseTimer.endTransaction(rtt_Transfer);
        return success;
    }

    // Holds the instance lock for the whole upload and the client lock around the FTP steps.
    private synchronized boolean uploadRemoteFtp(String fileName, String contentStr) 
    {
        ResponseTimeTransaction rtt_Transfer = ResponseTimer.beginTransaction("ExternalProcessingTransfer.uploadRemoteFtp");
        boolean success = false;
        
        ftpPrepare();

        // Delete locks on the same client, so uploads and deletes cannot interleave commands on
        // the shared connection.
        synchronized (this.ftpClient)
        {
            Attribute dirAttr = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_PATH_PATH);
            String directory = dirAttr != null ? dirAttr.getValue(): null;
            String targetDir = directory;
            if (targetDir != null)
            {
                // File.separator is also used for the remote path; an empty path stays empty here,
                // as in the local case, and the chDir below is then skipped.
                if (targetDir.lastIndexOf(File.separator) != targetDir.length() - 1) targetDir += File.separator;
                Attribute server = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_FTP_HOST);
                String hostName = server.getValue();
                try
                {
                    ftpConnect( hostName ); 
                    if (targetDir.length() > 0) ftpClient.chDir(targetDir);
                    // put may return null, in which case nothing is written and success stays
                    // false, but the disconnect still runs.
                    FtpWriter writer = ftpClient.put(fileName);
                    if (writer != null)
                    {
                        writer.write(contentStr);
                        writer.close();
                        external_processingLogger.trace(
                                "External Processing: File '{}' uploaded to the FTP-Server {} in directory {} successfully ", new Object[] {fileName, hostName, directory });
                        success = true;
                    }
                    // This runs only when no exception occurred; after a failure the connection is
                    // left as it is.
                    this.ftpDisconnect();
                }
                catch (Exception ex)
                {
                    external_processingLogger.error("External Processing: Uploading the file '{}' to the FTP-Server {} in directory {} failed (see exception below).", new Object[] { fileName, hostName, directory });
                    external_processingLogger.error("", ex);
                }
                
            }
        }
        ResponseTimer.endTransaction(rtt_Transfer);
        return success;
    }

    /**
    * Try to delete all files in the list. If a server is specified then use ftp, otherwise
    * expect files to be located in an local filesystem.
    */
    public void delete(List delList) 
    {
        // Server specified?
        Attribute server = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_FTP_HOST);
        // Uses the same host rule as upload, and passes the host value on so it is not looked up
        // again.
        if (server != null && server.getValue().trim().length() != 0) {
            deleteFromRemoteFtp(delList, server.getValue());
        } else {
            deleteFromFileSystem(delList);
        }
    }

    // Each name is resolved with File(parent, child), so no separator needs to be appended. A
    // failed delete is logged at info level and the loop moves on to the next name.
    private void deleteFromFileSystem(List delList) {
        Attribute directory = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_PATH_PATH);
        String targetDir = directory != null ? directory.getValue(): null;
        if (targetDir != null)
        {
            Iterator itor = delList.iterator();
            while (itor.hasNext()) {
                String fileName = (String)itor.next();
                File file = new File(targetDir, fileName);
                if (file.delete()) {
                    external_processingLogger.trace("External Processing: File '{}' has been deleted successfully ", new Object[] {file.getPath()});
                }
                else
                {
                    external_processingLogger.info("External Processing: Deletion of file '{}' failed.", new Object[] { file.getPath()});
                }
            }
        }
    }

    // Locks only the client, not the instance. An exception on any file stops the rest of the
    // list, and the error log then names only the host and directory.
    private void deleteFromRemoteFtp(List delList, String hostName) {
        ftpPrepare();

        synchronized (this.ftpClient)
        {
            Attribute dirAttr = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_PATH_PATH);
            String directory = dirAttr != null ? dirAttr.getValue(): null;
            String targetDir = directory;
            if (targetDir != null)
            {
                if (targetDir.lastIndexOf(File.separator) != targetDir.length() - 1) targetDir += File.separator;
                try
                {
                    this.ftpConnect(hostName);
                    if (targetDir.length() > 0) ftpClient.chDir(targetDir);
                    Iterator itor = delList.iterator();
                    while (itor.hasNext())
                    {
                        String fileName = (String)itor.next();
                        ftpClient.delete(fileName);
                        external_processingLogger.trace(
                            "External Processing: File '{}' in directory '{}' has been deleted successfully from FTP-Server {}", new Object[] { fileName, directory, hostName });
                    }
                    this.ftpDisconnect();
                }
                catch (Exception ex)
                {
                    external_processingLogger.error("External Processing: Deletion of files from FTP-Server {} in directory {} failed (see exception below).", new Object[] { hostName, directory });
                    external_processingLogger.error("", ex);
                }
            }
        }
    }

    // Locking on the instance means concurrent first callers create only one client.
    private void ftpPrepare() {
        synchronized (this)
        {
            if (ftpClient == null)
            {
                ftpClient = new FtpClient();
            }
        }
    }

    // Opens a connection only when connections are not held or the client has dropped. It logs in
    // with the ftp-user and ftp-password1 values, then switches to passive mode before calling
    // dataPort.
    private void ftpConnect(String server) throws UnknownHostException, IOException
    {
        if (!ftpHoldConnection || !ftpClient.isConnected())
        {
            Attribute serverUser = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_FTP_USER);
            Attribute serverPwd = BAO.Attribute().getAttributeByNameNoEx(this.attr, COFI_FTP_PWD1);
            ftpClient.connect(server);
            ftpClient.login(serverUser.getValue(), serverPwd.getValue());
            ftpClient.passiveMode();
            ftpClient.dataPort();
        }
    }

    // With ftpHoldConnection set to true this does nothing, which keeps the session open for the
    // next call.
    private void ftpDisconnect() throws IOException 
    {
        if (!ftpHoldConnection)
        {
            ftpClient.logout();
            ftpClient = null; 
        }
    }
}
