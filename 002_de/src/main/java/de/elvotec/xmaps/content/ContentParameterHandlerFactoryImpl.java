/*
 * Builds content parameter handlers, with each overload forwarding to the matching
 * ContentParameterHandlerImpl constructor. The overload that takes a session also sets the project
 * name, content name and locale, then calls init, so the returned handler has already loaded its
 * content.
 */
package de.elvotec.xmaps.content;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 68936 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentParameterHandlerFactoryImpl implements ContentParameterHandlerFactory
{

  public ContentParameterHandler newInstance(boolean decrypt)
  {
    return new ContentParameterHandlerImpl(decrypt);
  }

  public ContentParameterHandler newInstance(StandardContent content, Locale locale, boolean decrypt)
  {
    return new ContentParameterHandlerImpl(content, locale, decrypt);
  }

  public ContentParameterHandler newInstance(StandardContent content, Locale locale, String projectId, boolean decrypt)
  {
    return new ContentParameterHandlerImpl(content, locale, projectId, decrypt);
  }

  public ContentParameterHandler newInstance(StandardContent content, boolean decrypt)
  {
    return new ContentParameterHandlerImpl(content, decrypt);
  }

  public ContentParameterHandler newInstance(StandardContent content, Locale locale, boolean decrypt, String projectName, String contentName, CoaSession session)
  {
    ContentParameterHandlerImpl ph = new ContentParameterHandlerImpl(content, locale, true);
    ph.setProjectName(projectName);
    ph.setContentName(contentName);
    ph.setLocale(locale);
    // init must come after the names are set. When the given content is null, the handler resolves
    // content by content and project name only if both are non-null; otherwise it falls back to a
    // new empty content.
    ph.init(session, content);
    return ph;
  }
}
