/*
 * Presents a content's attributes as path-addressed parameters, reading and writing values through
 * the StandardContent BAO under the handler's locale. init settles which content is used: a passed
 * content directly, otherwise a lookup by content and project name, giving a replica with its
 * localized values cleared. init may add a reserved "rde-fields" subtree describing the content
 * and its locale keys, which done removes again. Setters do nothing while unmodifiable is set, and
 * most record changes in modified until the next init.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.PersistenceUtils;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttributeBao;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.utils.ContentManagerHelper;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.AbstractParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 68595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentParameterHandlerImpl extends AbstractParameterHandler implements ContentParameterHandler
{

  private static final long serialVersionUID = -1561487871957116531L;
  /**
   * Being transient, this is null after deserialization, and readContentAttribute fetches it again
   * in that case.
   */
  private transient SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);

  private StandardContent content;
  private String projectName;
  private String contentName;
  private Locale locale;
  /**
   * When loading by name, true fetches through the object naming service and false selects
   * directly from the project database. Every constructor sets it to true.
   */
  private boolean cacheContent;
  /**
   * set when one of the properties changed since the last init
   */
  private boolean modified;
  /**
   * currently just an internal flag, so no getter and setter available
   */
  private boolean unmodifiable;

  private boolean decrypt = false; //marks if password values should be decrypted by get or not.

  public ContentParameterHandlerImpl(boolean decrypt)
  {
    this(BAO.StandardContent().newStandardContent(), LocaleHelper.getInstance().getDefaultLocale(), null, decrypt);
  }

  public ContentParameterHandlerImpl(StandardContent content, boolean decrypt)
  {
    this(content, LocaleHelper.getInstance().getDefaultLocale(), null, decrypt);
  }

  public ContentParameterHandlerImpl(StandardContent content, Locale locale, boolean decrypt)
  {
    this(content, locale, null, decrypt);
  }

  /**
   * contentName is left null here and modified stays false. setLocaleIntern is used so
   * construction does not count as a change.
   */
  public ContentParameterHandlerImpl(StandardContent content, Locale locale, String projectName, boolean decrypt)
  {
    super();

    this.content = content;
    this.projectName = projectName;
    this.decrypt = decrypt;
    setLocaleIntern(locale);
    cacheContent = true;
    unmodifiable = false;
  }

  @Override
  public ParameterHandlerConstants.ParameterHandlerType getType()
  {
    return ParameterHandlerConstants.ParameterHandlerType.CONTENT;
  }

  /**
   * Unlike the other setters, replacing the content does not set modified.
   */
  public void setContent(StandardContent content)
  {
    if (!unmodifiable)
    {
      this.content = content;
    }
  }

  private void setLocaleIntern(Locale locale)
  {
    this.locale = locale;
  }

  @Override
  public void setLocale(Locale locale)
  {
    if (!unmodifiable)
    {
      setLocaleIntern(locale);
      modified = true;
    }
  }

  public void init(final CoaSession session, StandardContent content)
  {
    init(session, content, true);
  }

  /**
   * modified is cleared even when unmodifiable blocks the read.
   */
  public void init(final CoaSession session, final StandardContent content, final boolean createRdeFields)
  {
    if (!unmodifiable)
    {
      readContentAttribute(session, content, createRdeFields);
    }
    modified = false;
  }

  public Attribute getAttribute(String path)
  {
    return BAO.StandardContent().getAttribute(content, path, LocaleUtils.toString(locale), null);
  }

  /**
   * A null path becomes "", the root attribute. createMissingElement forces the attribute into
   * existence when the lookup finds none.
   */
  public Attribute getAttribute(String path, Locale locale, boolean createMissingElement)
  {
    if (path == null)
    {
      path = "";
    }
    Attribute attr = BAO.StandardContent().getAttribute(content, path, LocaleUtils.toString(locale), null);
    if (attr == null && createMissingElement)
    {
      attr = BAO.StandardContent().forceAttribute(content, path, LocaleUtils.toString(locale));
    }
    return attr;
  }

  @Override
  public String[] getParameterValues(String path)
  {
    String[] retval = null;

    if (content != null)
    {
      // Looks first under the handler's locale, then falls back to the attribute stored without a
      // locale.
      Attribute attr = BAO.StandardContent().getAttribute(content, path, LocaleUtils.toString(locale), null);

      // try to find attribute without locale
      if (attr == null)
      {
        attr = BAO.StandardContent().getAttribute(content, path, "", LocalePolicy.NONE);
      }
      if (attr != null)
      {
        // Decrypted values are returned only if decryption was requested at construction and the
        // path's attribute carries the password flag.
        if (decrypt && isPasswordFlag(path))
        {
          retval = BAO.Attribute().getValuesDecrypted(attr);
        }
        else
        {
          retval = BAO.Attribute().getValues(attr);
        }
      }
      // An empty value array is reported as null, so callers see one "no value" result.
      if ((retval != null) && (retval.length == 0))
      {
        retval = null;
      }
    }
    return retval;
  }

  /**
   * Returns the values as they were before deletion. Only the values under the handler's locale
   * are deleted.
   */
  public String[] removeParameter(String path)
  {
    String[] retval = getParameterValues(path);
    if (content != null)
    {
      BAO.StandardContent().deleteAttributeValues(content, path, LocaleUtils.toString(locale));
    }
    return retval;
  }

  @Override
  public String[] setParameter(String path, String[] value)
  {
    String[] retval = getParameterValues(path);
    if (content != null)
    {
      if (!BasicStringTool.isStringArrayEmpty(value))
      {
        BAO.StandardContent().setAttributeValues(content, path, LocaleUtils.toString(locale), value);
      }
      else
      {
        removeParameter(path);
      }
    }
    return retval;
  }

  private void readContentAttribute(final CoaSession coaSession, StandardContent dbContent, final boolean createRdeFields)
  {
    if (unmodifiable)
    {
      return;
    }

    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("ContentParameterHandler.readContentAttribute");
    try
    {
      // A name lookup happens only when no content was passed and both names are set.
      if ((dbContent == null) && (contentName != null) && (projectName != null))
      {
        ObjectNamingService ons = ObjectNamingService.getInstance();
        Session session = null;
        if (coaSession != null)
        {
          if (sessionHelper == null)
          {
            sessionHelper = DSHelperProvider.get(SessionHelper.class);
          }
          session = sessionHelper.getRealSession(coaSession);
          // Preview sessions first try the preview key. If that yields nothing, the normal lookup
          // below runs as well, with the real session.
          if (SessionUtils.isPreviewSession(session))
          {
            String key = ObjectNamingKeyUtils.getContentPreviewStructuredKey(session, contentName, projectName);
            dbContent = (StandardContent) ons.lookup(key);
          }
        }
        if (dbContent == null)
        {
          if (cacheContent)
          {
            String key = ObjectNamingKeyUtils.getContentBaseKey(contentName, projectName);
            ObjectFetchingContext context = new ObjectFetchingContextImpl(2, session);
            context.setObjectPath(contentName);
            context.setProjectId(projectName);
            // A result that is not a StandardContent is ignored, leaving dbContent null.
            Object ret = ons.fetch(key, context);
            if (ret instanceof StandardContent)
            {
              dbContent = (StandardContent) ret;
            }
          }
          else
          {
            DBIdent dbIdent = DBIdent.getProject(projectName);
            ContentManagerHelper contentManagerHelper = DSHelperProvider.get(ContentManagerHelper.class);
            dbContent = contentManagerHelper.selectContentByID(dbIdent, null, contentName);
          }

          if (dbContent != null)
          {
            // work on a copy before clearing its localized values
            dbContent = DBReplicationVisitor.replicate(dbContent, 15);
            if (dbContent.getLocvalues() != null)
            {
              dbContent.getLocvalues().locvaluesClear();
            }
          }
        }
      }

      // When nothing was found, a new empty content is used, so content is non-null once this
      // method completes.
      if (dbContent != null)
      {
        content = dbContent;

        // The reserved subtree is added only when requested and when the content has no object
        // field attributes yet.
        if (createRdeFields && (!BAO.StandardContent().hasObjectFieldAttributes(dbContent)))
        {
          Attribute anchor = BAO.StandardContent().forceAttribute(dbContent, "", "");
          // Saves the root attribute's change record and restores it after the additions below.
          // The root's record then ends the same as before the reserved fields were forced in.
          long[] changedFields = ((DAOBase) anchor).getChangedFields();

          Attribute rdeFields = BAO.StandardContent().forceAttribute(dbContent, "rde-fields", "");
          ObjectFieldAttributeBao.addObjectFieldAttribute(rdeFields, CoaContent.class, new CoaContentImpl(dbContent, coaSession));
          rdeFields.setCisAutomatic(true);
          rdeFields.setCisReserved(true);

          ContentLocalizedValueSet data = BAO.StandardContent().getData(dbContent);
          if (data != null)
          {
            List<String> locales = BAO.ContentLocalizedValueSet().getLocaleKeys(data);
            // Copies the locale keys into an array for setValues. No keys gives an empty array.
            String[] localesArr = new String[locales.size()];
            for (int i = 0; i < locales.size(); i++)
            {
              localesArr[i] = locales.get(i);
            }

            rdeFields = BAO.StandardContent().forceAttribute(dbContent, "rde-fields.rde-locales", "");
            rdeFields.setValues(localesArr);
            rdeFields.setReadonly(true);
            rdeFields.setCisAutomatic(true);
            rdeFields.setCisReserved(true);

            BAO.Attribute().cleanup(rdeFields);
          }
          ((DAOBase) anchor).setChangedFields(changedFields);
        }
      }
      else
      {
        content = BAO.StandardContent().newStandardContent();
      }
    }
    finally
    {
      ResponseTimer.endTransaction(rtt);
    }
  }

  /**
   * Detaches and deletes the reserved "rde-fields" subtree found without locale policy. It does
   * nothing when that subtree is absent.
   */
  public void done()
  {
    Attribute anchor = BAO.StandardContent().getAttribute(content, "rde-fields", "", LocalePolicy.NONE);
    if (anchor != null)
    {
      anchor.setParent(null);
      PersistenceUtils.delete(anchor);
    }
  }

  public Locale getLocale()
  {
    return locale;
  }

  /**
   * Creates the attribute if it is missing, so setting the flag never silently fails for an absent
   * path.
   */
  @Override
  public void setPasswordFlag(String path, boolean passwordFlag)
  {
    Attribute attr = getAttribute(path, null, true);
    if (attr != null)
    {
      attr.setPasswordFlag(passwordFlag);
    }
  }

  @Override
  public boolean isPasswordFlag(String path)
  {
    boolean retval = false;
    Attribute attr = getAttribute(path, null, false);
    if (attr != null)
    {
      retval = attr.getPasswordFlag();
    }
    return (retval);
  }

  @Override
  public String getProjectName()
  {
    return projectName;
  }

  @Override
  public String getContentName()
  {
    return contentName;
  }

  @Override
  public List<String> getChildren(final String path)
  {
    List<String> result = new ArrayList<String>();
    // A null or empty path lists the names of the root's direct children, creating the root if
    // missing. Any other path defers to the helper with the attribute, which may be null.
    if ((path == null) || (path.length() == 0))
    {
      Iterator<Attribute> iterator = BAO.Attribute().getChildEnumeration(BAO.StandardContent().forceAttribute(content, "", ""));
      if (iterator.hasNext())
      {
        while (iterator.hasNext())
        {
          Attribute child = iterator.next();
          result.add(child.getName());
        }
      }
    }
    else
    {
      final Attribute attribute = getAttribute(path, null, false);
      result = ParameterHandlerHelper.getChildren(attribute);
    }
    return result;
  }

  @Override
  public void removeAttribute(final String path)
  {
    BAO.StandardContent().deleteAttribute(content, path);
  }

  @Override
  public void setReadOnlyFlag(final String path, final boolean readOnlyFlag)
  {
    Attribute attr = getAttribute(path, null, true);
    if (attr != null)
    {
      attr.setReadonly(readOnlyFlag);
    }
  }

  /**
   * Persistence is stored inverted, so persistentFlag=false sets dontPersistValues=true.
   */
  public void setPersistentFlag(final String path, final boolean persistentFlag)
  {
    Attribute attr = getAttribute(path, null, true);
    if (attr != null)
    {
      //Should we handle non persistent parameters if group was modified??
      attr.setDontPersistValues(!persistentFlag);
    }
  }

  @Override
  public boolean isReadOnlyFlag(final String path)
  {
    boolean retval = false;
    Attribute attr = getAttribute(path, null, false);
    if (attr != null)
    {
      retval = attr.getReadonly();
    }
    return (retval);
  }

  public boolean isPersistentFlag(final String path)
  {
    // Defaults to true for a missing attribute, whereas the read-only and password checks default
    // to false.
    boolean retval = true;
    Attribute attr = getAttribute(path, null, false);
    if (attr != null)
    {
      retval = !attr.getDontPersistValues();
    }
    return (retval);
  }

  @Override
  public Iterator<String> iterator()
  {
    return BAO.Attribute().getPathList(BAO.StandardContent().forceAttribute(content, "", ""), true).iterator();
  }

  public boolean isCacheContent()
  {
    return cacheContent;
  }

  public void setCacheContent(final boolean contentCache)
  {
    if (!unmodifiable)
    {
      // modified turns true only when the value actually changes, and it then stays true until
      // init.
      modified = modified || (cacheContent != contentCache);
      this.cacheContent = contentCache;
    }
  }

  public void setProjectName(final String projectName)
  {
    if (!unmodifiable)
    {
      checkModified(this.projectName, projectName);
      this.projectName = projectName;
    }
  }

  public void setContentName(final String contentName)
  {
    if (!unmodifiable)
    {
      checkModified(this.contentName, contentName);
      this.contentName = contentName;
    }
  }

  /**
   * Null-safe comparison that never clears modified. For example, null to "p" sets it, "p" to "p"
   * leaves it false, and once true it stays true.
   */
  private void checkModified(final String oldValue, final String newValue)
  {
    if (!modified)
    {
      if (oldValue == null)
      {
        modified = (newValue != null);
      }
      else
      {
        modified = !oldValue.equals(newValue);
      }
    }
  }

  public StandardContent getContent()
  {
    return content;
  }

  @Override
  public String toString()
  {
    // Includes decrypt, although equals and hashCode ignore it.
    return "ContentParameterHandler:" + projectName + ":" + contentName + ":" + locale + ":" + cacheContent + ":" + decrypt;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final ContentParameterHandlerImpl other = (ContentParameterHandlerImpl) obj;
    if ((this.projectName != other.projectName) && ((this.projectName == null) || !this.projectName.equals(other.projectName)))
    {
      return false;
    }
    if ((this.contentName != other.contentName) && ((this.contentName == null) || !this.contentName.equals(other.contentName)))
    {
      return false;
    }
    if ((this.locale != other.locale) && ((this.locale == null) || !this.locale.equals(other.locale)))
    {
      return false;
    }
    if (this.cacheContent != other.cacheContent)
    {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    // Mixes the same four fields used by equals. With all nulls and cacheContent true, the hash is
    // ((3*97*97*97)*97)+1 = 8,852,924.
    int hash = 3;
    hash = 97 * hash + (this.projectName != null ? this.projectName.hashCode() : 0);
    hash = 97 * hash + (this.contentName != null ? this.contentName.hashCode() : 0);
    hash = 97 * hash + (this.locale != null ? this.locale.hashCode() : 0);
    hash = 97 * hash + (this.cacheContent ? 1 : 0);
    return hash;
  }

  @Override
  public long size()
  {
    // Adds the content's cache size to the base size when content is present.
    long result = super.size();
    if (content != null)
    {
      result += BAO.StandardContent().getCacheSize(content);
    }
    return result;
  }
}
