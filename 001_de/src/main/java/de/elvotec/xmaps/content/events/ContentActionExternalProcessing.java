/*
 * Sends content through an external system: execute uploads the content under a generated file
 * name, requests the processed result, and returns that result. It falls back to the original
 * string on upload failure, a null result or any exception. Each used file name is queued, and
 * when the queue reaches MAX_FILE_COUNT_BEFORE_CLEARUP, clearUp deletes the batch and starts a new
 * file cycle. getNextFileName and clearUp share fileCount, fileCycle and clearUpList under
 * synchronized(this). Before config runs, the static limit keeps Java's default 0, so every
 * execute call triggers clearUp.
 */
package de.elvotec.xmaps.content.events;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@RevisionInfo(
  revision="$Revision: 61735 $",
  name="$Name: 16.0.0.687_201612052302 $")
public class ContentActionExternalProcessing
  extends ContentActionImpl {

  private static Logger external_processingLogger = LoggerFactory.getLogger(LoggerConstants.EXTERNAL_PROCESSING);

  /**
   * Pads the counter to five digits: 7 becomes "00007". In this class it is used only inside the
   * synchronized block of getNextFileName.
   */
  private static final DecimalFormat df5 = new DecimalFormat("00000");

  private List clearUpList = null;
  private String namePrefix;
  private String nameSep;
  private String nameExt;

  private ExternalProcessingTransfer contentTransfer;
  private ExternalProcessingRequester contentRequester;

  /**
   * Reads the clear-up limit from the service configuration and falls back to 100 when the key is
   * absent.
   */
  public static void config(ServiceConfigContext context) {
    MAX_FILE_COUNT_BEFORE_CLEARUP = context.getInt("reddot.extdyn.maxfiles.clearup", MAX_FILE_COUNT_BEFORE_CLEARUP_DEFAULT);
  }

  // currently the only supported action type
  public static String getName() {
    return "ExternalProcessing";
  }

  /**
   * Reads the naming parts from child attributes. A configured prefix gets "_" appended. The
   * defaults are an empty prefix, "_" as the separator and no extension.
   */
  public ContentActionExternalProcessing(
    String id,
    Attribute actionAttr,
    ContentEventRule eventRule) {
    super(id, actionAttr, eventRule);

    contentTransfer = new ExternalProcessingTransfer(actionAttr);
    contentRequester = new ExternalProcessingRequester(actionAttr);

    clearUpList = new ArrayList();
    Attribute attr = null;

    // external filename related parameters
    attr = BAO.Attribute().getAttributeByNameNoEx(actionAttr, "filename-prefix");
    if (attr != null)
      namePrefix = attr.getValue() + "_";
    else
      namePrefix = "";
    attr = BAO.Attribute().getAttributeByNameNoEx(actionAttr, "filename-sep");
    if (attr != null)
      nameSep = attr.getValue();
    else
      nameSep = "_";
    attr = BAO.Attribute().getAttributeByNameNoEx(actionAttr, "filename-extension");
    if (attr != null)
      nameExt = attr.getValue();
    else
      nameExt = "";
  }

  /**
   * Number of uploaded files after which the temporary files on the
   * external system are deleted.
   */
  public static int MAX_FILE_COUNT_BEFORE_CLEARUP;
  public static final int MAX_FILE_COUNT_BEFORE_CLEARUP_DEFAULT = 100;

  /**
   * fileCycle runs from 0 to 9 and fileCount counts names within a cycle. Both are changed only
   * inside synchronized(this).
   */
  public int fileCycle = 0;
  public int fileCount = 0;

  public String execute(
    WebletSession session,
    DSWebletRequest req,
    DSWebletResponse resp,
    String contentStr,
    String contentId) {

    // This stays the return value unless the external request returns a non-null result.
    String processedContentStr = contentStr;

    String fileName = null;
    try {
      fileName = getNextFileName(contentId, session);
      external_processingLogger.debug("External Processing: Uploading the content '{}' to the external dynamic system (filename: '{}'), action-id={}", new Object[] { contentId, fileName, getId(true) });
      boolean success = contentTransfer.upload(fileName, contentStr);
      if (!success) {
        external_processingLogger.error("External Processing: Uploading the content '{}' to the external dynamic system failed, action-id={}", new Object[] { contentId, getId(true) });
      }
      else {
        external_processingLogger.debug("External Processing: Requesting the content '{}' from the external dynamic system (filename: '{}'), action-id={}", new Object[] { contentId, fileName, getId(true) });
        String resultStr = contentRequester.request(this, session, req, resp, fileName);
        if (resultStr == null) {
          if (external_processingLogger.isInfoEnabled())
            external_processingLogger.info("External Processing: Requested external dynamic system return null for content '{}' (filename: '{}'), action-id={}", new Object[] { contentId, fileName, getId(true) });
        }
        else {
          processedContentStr = resultStr;
        }
      }
    }
    catch(Exception ex) {
      // The failure is logged only at debug level. The caller still receives the unprocessed
      // content.
      external_processingLogger.debug("Error requesting external dynamic system='{}' content={} file={}", ex, new Object[] { toString(), contentId, fileName });
    }
    finally {
      // The name is queued for deletion whether or not the upload or request succeeded.
      clearUpList.add(fileName);
      if (clearUpList.size() >= MAX_FILE_COUNT_BEFORE_CLEARUP)
        clearUp();
    }

    return processedContentStr;
  }

  /**
   * Example: prefix "pre_", complete id "5-r-0[123]", separator "_", cycle 2, count 7, name part
   * "x", extension "xml" give "pre_5-r-0[123]_g2c00007_x.xml". The count is incremented before
   * formatting, so each cycle starts at 00001.
   */
  private String getNextFileName(
    String contentName,
    WebletSession session) {

    String fileName;
    synchronized(this) {
      StringBuilder fileNameBuf = new StringBuilder(namePrefix);
      fileNameBuf.append(getId(true));
      fileNameBuf.append(nameSep);
      fileNameBuf.append("g");
      fileNameBuf.append(fileCycle);
      fileNameBuf.append("c");
      fileNameBuf.append(df5.format(++fileCount));
      fileNameBuf.append(nameSep);
      fileNameBuf.append(ContentDirectoryPathSeparator.getName(contentName));
      if (nameExt != null && nameExt.length() > 0) {
        fileNameBuf.append(".");
        fileNameBuf.append(nameExt);
      }

      fileName = fileNameBuf.toString();
    }
    return fileName;
  }


  public void clearUp() {
    external_processingLogger.debug("External Processing: Clearing Up (Deleting temporary files), action-id={}", new Object[] { getId(true) });
    List delList = null;
    synchronized(this) {
      if(clearUpList.size() > 0) {
        // start a new file cycle
        fileCount = 0;
        // The cycle wraps from 9 back to 0, so a cycle digit is reused only after ten clear-ups.
        fileCycle = (fileCycle == 9) ? 0 : fileCycle + 1;

        // take the actual clear up list and replace it with new one
        delList = clearUpList;
        // The full list is swapped for a fresh one under the lock, so deletion can run outside it.
        // An empty list leaves the counters unchanged and deletes nothing.
        clearUpList = new ArrayList();
      }
    }

    // delete the files taken from the clear up list,
    // outside synchr. block because it should not be blocked by deleting:
    if (delList != null)
      contentTransfer.delete(delList);
  }
}
