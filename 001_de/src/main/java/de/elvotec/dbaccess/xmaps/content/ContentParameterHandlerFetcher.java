/*
 * Holds the project name, content name and locale needed to build a content parameter handler,
 * together with a pool key for them. Both constructors first fill a
 * ContentParameterHandlerInformation and then derive the key from its project name, content name
 * and locale. Later, create asks the ContentParameterHandlerFactory obtained from DSHelperProvider
 * for a new handler built from that stored information and the session.
 */
package de.elvotec.dbaccess.xmaps.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.util.CommonParameterHandlerUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.ContentParameterHandlerInformation;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerFetcher;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.content.ContentParameterHandler;
import de.elvotec.xmaps.content.ContentParameterHandlerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentParameterHandlerFetcher implements ParameterHandlerFetcher {

  private String key;
  private ContentParameterHandlerInformation additionalInformation;
  private StandardContent content;

  /**
   * @param projectId       the name of the context project
   * @param contentId       the identity name of the content
   * @param locale          the requested locale
   * @return a new ContentParameterHandlerFetcher instance
   */
  public static ContentParameterHandlerFetcher newInstance(final String projectId, final String contentId, final Locale locale) {
    return new ContentParameterHandlerFetcher(projectId, contentId, locale);
  }

  /**
   * @param projectId       the name of the context project
   * @param contentId       the identity name of the content
   * @param locale          the requested locale
   */
  private ContentParameterHandlerFetcher(final String projectId, final String contentId, final Locale locale) {
    // The content id passes through getContentKey before it reaches both the information object
    // and the pool key.
    this.additionalInformation = new ContentParameterHandlerInformation(projectId, getContentKey(contentId, projectId), locale);
    this.key = CommonParameterHandlerUtils.generatePoolKey(
        this.additionalInformation.getProjectName(),
        this.additionalInformation.getContentName(),
        this.additionalInformation.getLocale());
  }

  /**
   * @param content         the content java object
   * @param locale          the requested locale
   */
  public ContentParameterHandlerFetcher(final StandardContent content, final Locale locale) {
    this.content = content;
    // Requires a non-null content with a DB ident, or this throws NullPointerException. The
    // content name comes from BAO's identity for the content, and the content object is kept for
    // create.
    this.additionalInformation = new ContentParameterHandlerInformation(content.getDbIdent().getProjectId(), BAO.StandardContent().getIdentity(content), locale);
    this.key = CommonParameterHandlerUtils.generatePoolKey(
        this.additionalInformation.getProjectName(),
        this.additionalInformation.getContentName(),
        this.additionalInformation.getLocale());
  }

  /**
   * The fetcher instance itself is the monitor object returned to callers.
   */
  public Object getMonitor() {
    return this;
  }

  /**
   * When getProjectUniquess is false for the project, only one leading slash is dropped, so "/a/b"
   * becomes "a/b". Otherwise the whole id is replaced by what
   * ContentDirectoryPathSeparator.getName returns for it.
   */
  private String getContentKey(String cid, final String projectId) {
    if (!ProjectPropertyUtils.getProjectUniquess(projectId)) {
      if (cid.startsWith("/")) {
        cid = cid.substring(1);
      }
    } else {
      cid = ContentDirectoryPathSeparator.getName(cid);
    }
    return cid;
  }

  /**
   * The key argument is not read; the handler is built from the stored information. The content
   * field is null for fetchers made through newInstance, so null is passed in that case.
   */
  public ParameterHandler create(CoaSession session, String key) {
    final ContentParameterHandlerFactory contentParameterHandlerFactory = DSHelperProvider.get(ContentParameterHandlerFactory.class);
    final ContentParameterHandler contentParameterHandler = contentParameterHandlerFactory.newInstance(this.content, this.additionalInformation.getLocale(), true, this.additionalInformation.getProjectName(), this.additionalInformation.getContentName(), session);
    return contentParameterHandler;
  }

  /**
   * Changes only the locale used by later create calls; the pool key computed in the constructor
   * keeps the earlier locale.
   */
  public void setLocale(final Locale locale) {
    this.additionalInformation.setLocale(locale);
  }

  public String getKey() {
    return this.key;
  }

  public Object getAdditionalInformation() {
    return this.additionalInformation;
  }

  public void balance(ParameterHandler parameterHandler) {
  }

  public boolean noticeOperations() {
    return true;
  }
}
