/*
 * Wraps a stored StandardContent behind the CoaContent API, passing most properties straight
 * through and converting where the two sides differ: caching time in minutes versus leasing time
 * in milliseconds, a negated inherit-events flag, and release status as the codes -1 and -2.
 * Constraints live in the content's Constraints container, which is created on the first add; the
 * user permission constraint is reachable only through getPermissions and setPermissions.
 * Attribute reads and writes go through ParameterHandler objects built by a replaceable factory.
 * Locale-specific handlers demand a non-empty locale, while flag, delete and path-listing calls
 * use a handler built with a null locale. Per-locale content data is created on demand, after the
 * locale is checked against the project's locales; the project is loaded once and cached.
 */
package de.elvotec.xmaps.apiutil.common.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.api.common.content.CoaContentInfo;
import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.PrefixPropertyHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

@RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentImpl extends PrefixPropertyHandler implements InternalCoaContent, CoaContentInfo, XmlViewable {

  /**
   * Maps flag property names to the codes switched on by setAttributeFlag and getAttributeFlag;
   * MapUtils.getIntValue yields 0 for a missing or null name, which falls to the default branch
   * and throws IllegalArgumentException.
   */
  private static final Map<String, Integer> ATTR_FLAGS = new HashMap<String, Integer>();
  static {
    ATTR_FLAGS.put("readOnly", 1);
    ATTR_FLAGS.put("password", 3);
    ATTR_FLAGS.put("isPersistent", 2);
  }

  /**
   * 60000 ms, the factor between the API's caching time in minutes and the stored leasing time in
   * milliseconds.
   */
  public static final long MILLIS_ONE_MINUTE = 60 * 1000L;

  /**
   * Backing object; every getter and setter here reads or writes it directly, so changes are not
   * buffered in this wrapper.
   */
  private StandardContent content;
  private CoaSession session;
  /**
   * Loaded lazily by checkProjectLocale and then reused for the lifetime of this wrapper.
   */
  private Project project;

  /**
   * Builds every ParameterHandler used by the attribute methods; it starts as the default factory
   * and can be swapped through setParameterHandlerFactory.
   */
  private ParameterHandlerFactory parameterHandlerFactory;

  public CoaContentImpl(StandardContent content, CoaSession session) {
    super(CoaContent.class, Collections.EMPTY_SET);
    this.content = content;
    this.session = session;
    parameterHandlerFactory = new DefaultParameterHandlerFactory();
  }

  public StandardContent getRealContent() {
    return content;
  }

  public String getName() {
    return content.getName();
  }

  public void setName(String name) {
    content.setName(name);
  }

  public CoaContentGroup getCoaContentGroup() {
    // A new group wrapper is built on each call, so getGroupAlias, getGroupName and getGroupPath
    // each create one.
    return new CoaContentGroupImpl(content.getContentGroup());
  }

  public void setCoaContentGroup(CoaContentGroup group) {
    // Only CoaContentGroupImpl is accepted; any other CoaContentGroup implementation fails with a
    // ClassCastException.
    content.setContentGroup(((CoaContentGroupImpl) group).getContentGroup());
  }

  public CoaSession getSession() {
    return session;
  }

  public String getPath() {
    // The full path is computed by the BAO layer on every call rather than stored.
    return BAO.StandardContent().getFullPath(content);
  }

  public CoaAttributeConstraint createCoaAttributeConstraint() {
    // The new constraint is not attached to this content; it takes effect only after
    // addCoaContentConstraint.
    AttributeConstraint constraint = BAO.AttributeConstraint().newAttributeConstraint();
    return new CoaAttributeConstraintImpl(this, constraint);
  }

  public CoaWritableAttributeConstraint createCoaWritableAttributeConstraint() {
    AttributeConstraint constraint = BAO.AttributeConstraint().newAttributeConstraint();
    // Mode 1 marks the constraint as writable; getCoaContentConstraints checks the same mode to
    // decide which wrapper to return.
    constraint.setMode(1);
    return new CoaWritableAttributeConstraintImpl(this, constraint);
  }

  public CoaExpressionConstraint createCoaExpressionConstraint() {
    ExpressionConstraint constraint = BAO.ExpressionConstraint().newExpressionConstraint();
    return new CoaExpressionConstraintImpl(this, constraint);
  }

  /**
   * Returns the first constraint of type 4, or null when the content has no constraint container
   * or no such constraint.
   */
  private UserPermissionConstraint getUserPermissionConstraint() {
    UserPermissionConstraint permissionConstraint = null;
    Constraints constraints = content.getConstraints();
    if (constraints != null) {
      Iterator<Constraint> iter = constraints.constraintsIterator();
      while (iter.hasNext()) {
        Constraint con = iter.next();
        // type 4: user permission constraint
        if (BAO.Constraint().getType(con) == 4) {
          permissionConstraint = (UserPermissionConstraint) con;
          break;
        }
      }
    }
    return permissionConstraint;
  }

  /**
   * Null means the content has no permission constraint, while an empty array means one exists but
   * holds no permission list, so callers can tell the two cases apart.
   */
  public String[] getPermissions() {
    String[] result = null;
    UserPermissionConstraint permissionConstraint = getUserPermissionConstraint();
    if (permissionConstraint != null) {
      result = permissionConstraint.getPermission();
      if (result == null) {
        result = new String[0];
      }
    }
    return result;
  }

  /**
   * A non-null array creates the container and the permission constraint if they are missing, then
   * replaces the list; for example, new String[]{"editors"} on content without constraints creates
   * both. A null array removes an existing permission constraint.
   */
  public void setPermissions(String[] usergroupNames) {
    UserPermissionConstraint permissionConstraint = getUserPermissionConstraint();
    if (usergroupNames != null) {
      if (permissionConstraint == null) {
        Constraints constraints = content.getConstraints();
        if (constraints == null) {
          constraints = BAO.Constraints().newConstraints();
          content.setConstraints(constraints);
        }
        permissionConstraint = BAO.UserPermissionConstraint().newUserPermissionConstraint();
        BAO.Constraints().add(constraints, permissionConstraint);
      }
      permissionConstraint.setPermission(usergroupNames);
    } else if (permissionConstraint != null) {
      Constraints constraints = content.getConstraints();
      constraints.constraintsRemove(permissionConstraint);
    }

  }

  public void addCoaContentConstraint(CoaContentConstraint constraint) {
    // Type 8 is rejected here because permission constraints are managed only through
    // setPermissions.
    if (constraint.getType() == 8) {
      throw new IllegalArgumentException("Cannot add CoaContentConstraints of type Permission");
    }
    // Only constraints created by this class's factory methods can be added; other implementations
    // fail this cast.
    CoaContentConstraintImpl impl = (CoaContentConstraintImpl) constraint;
    Constraints constraints = content.getConstraints();
    // The container is created lazily, the same way as in setPermissions.
    if (constraints == null) {
      constraints = BAO.Constraints().newConstraints();
      content.setConstraints(constraints);
    }
    BAO.Constraints().add(constraints, impl.getConstraint());
  }

  public void deleteCoaContentConstraint(CoaContentConstraint constraint) {
    CoaContentConstraintImpl impl = (CoaContentConstraintImpl) constraint;
    Constraints constraints = content.getConstraints();
    // Without a container there is nothing to remove, so the call does nothing.
    if (constraints != null) {
      constraints.constraintsRemove(impl.getConstraint());
    }
  }

  public Iterator<CoaContentConstraint> getCoaContentConstraints() {
    // When there is no container, an empty immutable list is returned.
    List<CoaContentConstraint> result = Collections.emptyList();
    Constraints constraints = content.getConstraints();
    if (constraints != null) {
      // The iterator runs over a snapshot list, so adding or removing constraints afterwards does
      // not change an iterator already handed out.
      result = new ArrayList<CoaContentConstraint>();
      Iterator<Constraint> iter = constraints.constraintsIterator();
      while (iter.hasNext()) {
        Constraint constraint = iter.next();
        // Type 0 is wrapped by mode, type 3 as an expression constraint and type 4 as a permission
        // constraint; any other type is left out of the result.
        switch (BAO.Constraint().getType(constraint)) {
        case 0:
          AttributeConstraint attributeConstraint = (AttributeConstraint) constraint;
          if (attributeConstraint != null && 1 == attributeConstraint.getMode()) {
            result.add(new CoaWritableAttributeConstraintImpl(this, attributeConstraint));
          } else {
            result.add(new CoaAttributeConstraintImpl(this, attributeConstraint));
          }
          break;
        case 3:
          result.add(new CoaExpressionConstraintImpl(this, (ExpressionConstraint) constraint));
          break;
        case 4:
          result.add(new CoaPermissionConstraintImpl(this, (UserPermissionConstraint) constraint));
          break;
        }
      }
    }
    return result.iterator();
  }

  public Iterator<String> getAttributePaths(String path, boolean recursive) {
    // Listing works on attribute structure rather than values, so it uses the null-locale handler
    // and needs no locale.
    ParameterHandler parameterHandler = getNullLocaleParameterHandler(this);
    Iterator<String> result;
    // Recursive listing returns dotted paths relative to the given path in depth-first order; for
    // example, child "a" with grandchild "b" gives "a" and then "a.b". Non-recursive listing
    // returns only the direct child names.
    if (recursive) {
      List<String> recursiveChildren = new ArrayList<String>();
      getAttributePaths(parameterHandler, path, "", recursiveChildren);
      result = recursiveChildren.iterator();
    } else {
      List<String> children = parameterHandler.getChildren(path);
      result = children.iterator();
    }
    return result;
  }

  /**
   * The prefix builds the relative name that is returned, and childPath builds the absolute path
   * that is queried next; when the start path is empty, the child name alone is used so the query
   * never begins with a dot.
   */
  private void getAttributePaths(ParameterHandler parameterHandler, String path, String prefix, List<String> result) {
    List<String> childrenNames = parameterHandler.getChildren(path);
    for (String childName : childrenNames) {
      result.add(prefix + childName);
      String childPath = childName;
      if (!BasicStringTool.isEmptyString(path)) {
        childPath = path + "." + childName;
      }
      getAttributePaths(parameterHandler, childPath, prefix + childName + ".", result);
    }
  }

  public void setAttribute(String path, Locale locale, String value) {
    // An empty path is silently ignored, and a null path throws NullPointerException; a null or
    // empty locale is rejected by getParameterHandler with IllegalArgumentException.
    if (path.length() > 0) {
      ParameterHandler parameterHandler = getParameterHandler(this, locale);
      parameterHandler.setParameter(path, value);
    }
  }

  public String getAttributeValue(String path, Locale locale) {
    // Unlike the setters, this has no empty-path guard; it reads with LocalePolicy.NONE through
    // the two-argument getParameterHandler.
    ParameterHandler parameterHandler = getParameterHandler(this, locale);
    String result = parameterHandler.getParameter(path);
    return result;
  }

  public String[] getAttributeValues(String path, Locale locale) {
    ParameterHandler parameterHandler = getParameterHandler(this, locale);
    return parameterHandler.getParameterValues(path);
  }

  public String getAttributeValue(String path, Locale locale, String localePolicyString) {
    // The policy name is matched after upper-casing, so "any" and "ANY" are equivalent;
    // LocalePolicy.DEFAULT is passed as the fallback value.
    LocalePolicy localePolicy = EnumHelper.valueOf(LocalePolicy.class, StringUtils.toUpperCase(localePolicyString), LocalePolicy.DEFAULT);
    ParameterHandler parameterHandler = getParameterHandler(this, locale, localePolicy);
    String result = parameterHandler.getParameter(path);
    return result;
  }

  public String[] getAttributeValues(String path, Locale locale, String localePolicyString) {
    LocalePolicy localePolicy = EnumHelper.valueOf(LocalePolicy.class, StringUtils.toUpperCase(localePolicyString), LocalePolicy.DEFAULT);
    ParameterHandler parameterHandler = getParameterHandler(this, locale, localePolicy);
    return parameterHandler.getParameterValues(path);
  }

  public void setAttribute(String path, Locale locale, String[] values) {
    if (path.length() > 0) {
      ParameterHandler parameterHandler = getParameterHandler(this, locale);
      parameterHandler.setParameter(path, values);
    }
  }

  /**
   * Removes the attribute itself through the null-locale handler, whereas deleteAttributeValues
   * removes the parameter through a handler for one locale.
   */
  public void deleteAttribute(String path) {
    if (path.length() > 0) {
      ParameterHandler parameterHandler = getNullLocaleParameterHandler(this);
      parameterHandler.removeAttribute(path);
    }
  }

  public void deleteAttributeValues(String path, Locale locale) {
    if (path.length() > 0) {
      ParameterHandler parameterHandler = getParameterHandler(this, locale);
      parameterHandler.removeParameter(path);
    }
  }

  public void setAttributeFlag(String path, String propertyName, boolean value) {
    // With an empty path the whole call is skipped, so an unknown property name throws only when
    // the path is non-empty.
    if (path.length() > 0) {
      ParameterHandler parameterHandler = getNullLocaleParameterHandler(this);
      switch (MapUtils.getIntValue(ATTR_FLAGS, propertyName)) {
      case 1:
        parameterHandler.setReadOnlyFlag(path, value);
        break;
      case 2:
        parameterHandler.setPersistentFlag(path, value);
        break;
      case 3:
        parameterHandler.setPasswordFlag(path, value);
        break;
      case 4:
        parameterHandler.setPasswordFlag(path, value);
        break;
      default:
        throw new IllegalArgumentException("Unknown property name.");
      }
    }
  }

  public boolean getAttributeFlag(String path, String propertyName) {
    // Unlike setAttributeFlag, this has no empty-path guard, so an unknown property name always
    // throws.
    ParameterHandler parameterHandler = getNullLocaleParameterHandler(this);
    boolean flag = false;
    switch (MapUtils.getIntValue(ATTR_FLAGS, propertyName)) {
    case 1:
      flag = parameterHandler.isReadOnlyFlag(path);
      break;
    case 2:
      flag = parameterHandler.isPersistentFlag(path);
      break;
    case 3:
      flag = parameterHandler.isPasswordFlag(path);
      break;
    case 4:
      flag = parameterHandler.isPasswordFlag(path);
      break;
    default:
      throw new IllegalArgumentException("Unknown property name.");
    }
    return flag;
  }

  private CoaContentData addCoaContentData(CoaContentData coaContentData) {
    // The locale is checked before anything is stored; the result wraps whatever the BAO layer
    // returns from add, or is null if add returns null.
    CoaContentDataImpl coaContentDataImpl = (CoaContentDataImpl) coaContentData;
    checkProjectLocale(coaContentDataImpl.getLocale());
    ContentData contentData = BAO.StandardContent().add(content, coaContentDataImpl.getRealContentData());
    CoaContentDataImpl result = null;
    if (contentData != null) {
      result = new CoaContentDataImpl(contentData);
    }
    return result;
  }

  /**
   * 
   * @param locale
   *          locale to check
   * @throws IllegalArgumentException
   *           if locale is not contained in project locales
   */
  private void checkProjectLocale(Locale locale) {
    // The project is resolved from the content's project id on the first check and cached in the
    // field afterwards.
    if (project == null) {
      project = ProjectPropertyUtils.getProject(getRealContent().getDbIdent().getProjectId());
    }
    // Throws IllegalArgumentException when the locale is not one of the project's locales, so data
    // can only be created for configured project locales.
    if (!project.getLocalesAsSet().contains(locale)) {
      throw new IllegalArgumentException("given locale '" + locale + "' not accepted in project '" + project.getName() + "'");
    }
  }

  public String getProjectId() {
    return getRealContent().getDbIdent().getProjectId();
  }

  private CoaContentData createCoaContentData(Locale locale) {
    checkProjectLocale(locale);
    ContentData contentData = null;
    // The content type selects the data kind: 0 and 1 get XML data, 2 gets blob data, and 4 and 7
    // get text data; any other type throws IllegalStateException.
    switch (content.getType()) {
    case 0:
    case 1:
      contentData = BAO.XmlContentData().newXmlContentData();
      break;
    case 2:
      contentData = BAO.ContentData().newBlobContentData();
      break;
    case 4:
    case 7:
      contentData = BAO.TextContentData().newTextContentData();
      break;
    default:
      throw new IllegalStateException("unknown content type");
    }
    // The new data is tagged with the requested locale but is not yet attached; addCoaContentData
    // attaches it.
    BAO.ContentData().setLocale(contentData, locale);
    CoaContentDataImpl impl = new CoaContentDataImpl(contentData);
    return impl;
  }

  public CoaContentData getCoaContentData(Locale locale, String localePolicyString, boolean createIfNotExists) {
    LocalePolicy localePolicy = EnumHelper.valueOf(LocalePolicy.class, StringUtils.toUpperCase(localePolicyString), LocalePolicy.DEFAULT);
    // The lookup applies the locale policy, so with a fallback policy data for another locale may
    // be returned; a null result means nothing matched.
    ContentData contentData = BAO.StandardContent().getNoEx(content, locale, localePolicy);
    CoaContentData coaContentData = null;
    // Data is created only when nothing matched and the caller asked for it; it is stored under
    // the exact requested locale, after the project-locale check. Otherwise a miss returns null.
    if (contentData == null && createIfNotExists) {
      coaContentData = createCoaContentData(locale);
      addCoaContentData(coaContentData);
    } else if (contentData != null) {
      coaContentData = new CoaContentDataImpl(contentData);
    }
    return coaContentData;
  }

  public Iterator<CoaContentData> getCoaContentDatas() {
    Iterator<CoaContentData> result = Collections.<CoaContentData> emptyList().iterator();
    ContentLocalizedValueSet locValues = content.getLocvalues();
    if (locValues != null) {
      // Each stored data object is wrapped only when next() reaches it, and remove() is refused so
      // the stored set cannot be changed through this iterator.
      return new Iterator<CoaContentData>() {
        private Iterator contentDataIterator = locValues.locvaluesIterator();

        public boolean hasNext() {
          return contentDataIterator.hasNext();
        }

        public CoaContentData next() {
          ContentData contentData = (ContentData) contentDataIterator.next();
          CoaContentData coaContentData = new CoaContentDataImpl(contentData);
          return coaContentData;
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }

      };
    }
    return result;
  }

  public void deleteCoaContentData(Locale locale) {
    BAO.StandardContent().deleteData(content, locale);
  }

  public void setInheritEvents(boolean applyInheritedEvents) {
    // the not negates the signature of nonapply inheritedEvents
    content.setNotApplyInheritedEvents(!applyInheritedEvents);
  }

  public boolean getInheritEvents() {
    // the not negates the signature of nonapply inheritedEvents
    return !content.getNotApplyInheritedEvents();
  }

  public String getCreator() {
    return content.getCreator();
  }

  public void setCreator(String creator) {
    content.setCreator(creator);
  }

  public long getCachingTime() {
    // Negative values pass through unchanged, and positive ones are cut to whole minutes by
    // integer division; for example, 90000 ms gives 1.
    long result = content.getLeasingTime();
    if (result > -1) {
      result /= MILLIS_ONE_MINUTE;
    }
    return result;
  }

  public void setCachingTime(long cachingTime) {
    // Every negative input is stored as -1; otherwise minutes become milliseconds, so 5 is stored
    // as 300000.
    if (cachingTime < 0) {
      content.setLeasingTime(-1L);
    } else {
      content.setLeasingTime(cachingTime * MILLIS_ONE_MINUTE);
    }
  }

  public int getContentType() {
    return content.getType();
  }

  public long getValidTo() {
    // Reading attaches an empty Period when none exists, so this getter changes the content; the
    // three other validity accessors do the same.
    if (content.getAppearance() == null) {
      content.setAppearance(BAO.Period().newPeriod());
    }
    return content.getAppearance().getDateTo();
  }

  public void setValidTo(long validTo) {
    if (content.getAppearance() == null) {
      content.setAppearance(BAO.Period().newPeriod());
    }
    content.getAppearance().setDateTo(validTo);
  }

  public long getValidFrom() {
    if (content.getAppearance() == null) {
      content.setAppearance(BAO.Period().newPeriod());
    }
    return content.getAppearance().getDateFrom();
  }

  public void setValidFrom(long validFrom) {
    if (content.getAppearance() == null) {
      content.setAppearance(BAO.Period().newPeriod());
    }
    content.getAppearance().setDateFrom(validFrom);
  }

  public String getLastEditor() {
    return content.getLastEditor();
  }

  public long getLastEditTime() {
    return content.getLastUpdateTime();
  }

  public boolean getFullTextSearch() {
    return content.getFullText();
  }

  public void setFullTextSearch(boolean fullTextSearch) {
    content.setFullText(fullTextSearch);
  }

  public void setDescription(String description) {
    content.setDescription(description);
  }

  public String getDescription() {
    return content.getDescription();
  }

  public long getCreationTime() {
    return content.getCreationTime();
  }

  public long getSyncId() {
    return content.getSyncId();
  }

  // -1: released, -2: unlocked
  public int getStatus() {
    if (content.getFinalStatus()) {
      return -1;
    }
    return -2;
  }

  public void setStatus(int status) {
    // Only -1 (released) and -2 (unlocked) change the final status; any other value is ignored
    // without an error.
    switch (status) {
    case -2:
      content.setFinalStatus(false);
      break;
    case -1:
      content.setFinalStatus(true);
      break;
    default:
      // do nothing;
      break;
    }
  }

  public boolean isReleased() {
    return content.getFinalStatus();
  }

  public String getGroupAlias() {
    return getCoaContentGroup().getAlias();
  }

  public String getGroupName() {
    return getCoaContentGroup().getName();
  }

  public String getGroupPath() {
    return getCoaContentGroup().getPath();
  }

  public void setRequiresValidXsrfToken(boolean value) {
    content.setRequiresValidXsrfToken(value);
  }

  public boolean getRequiresValidXsrfToken() {
    return content.getRequiresValidXsrfToken();
  }

  public int checkCoaContentConstraints(CoaSession coaSession) {
    // Permissions are evaluated for the user of the session passed in, not for the session stored
    // in this wrapper.
    SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
    Session realSession = sessionHelper.getRealSession(coaSession);
    ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(realSession.getSessionUserData().getUser(), content);
    // The result is preset to -1 with an empty message, so -1 comes back whenever grantsRead
    // leaves it unchanged.
    context.setResult(-1, "");
    // Inline functions in constraint expressions are evaluated with the default locale and
    // LocalePolicy.ANY, whatever locale the caller uses.
    context.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(realSession, content,
        LocaleUtils.getDefaultLocale(), LocalePolicy.ANY, null)));
    BAO.StandardContent().grantsRead(content, context);
    return context.getResult();
  }

  @RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class DefaultParameterHandlerFactory implements ParameterHandlerFactory {

    public ParameterHandler getParameterHandler(CoaContent coaContent, Locale locale, LocalePolicy localePolicy) {
      StandardContent realContent = ((InternalCoaContent) coaContent).getRealContent();

      ParameterHandler parameterHandler = new LocalePolicyContentParameterHandler(realContent, localePolicy, locale, false);
      return parameterHandler;
    }
  }

  @RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
  public interface ParameterHandlerFactory {

    public ParameterHandler getParameterHandler(CoaContent coaContent, Locale locale, LocalePolicy localePolicy);
  }

  public void setParameterHandlerFactory(ParameterHandlerFactory parameterHandlerFactory) {
    this.parameterHandlerFactory = parameterHandlerFactory;
  }

  public ParameterHandler getParameterHandler(CoaContent coaContent, Locale locale) {
    // The two-argument form uses LocalePolicy.NONE, so attribute calls without a policy argument
    // never fall back to another locale.
    return getParameterHandler(coaContent, locale, LocalePolicy.NONE);
  }

  public ParameterHandler getParameterHandler(CoaContent coaContent, Locale locale, LocalePolicy localePolicy) {
    // Rejects a null locale and a locale whose string form is empty, so only
    // getNullLocaleParameterHandler can build a handler without a locale.
    if (locale == null || BasicStringTool.isEmptyString(LocaleUtils.toString(locale))) {
      throw new IllegalArgumentException("empty locale '" + locale + "'");
    }
    ParameterHandler parameterHandler = parameterHandlerFactory.getParameterHandler(coaContent, locale, localePolicy);
    return parameterHandler;
  }

  public ParameterHandler getNullLocaleParameterHandler(CoaContent coaContent) {
    // Bypasses the locale check on purpose; it is used for structure, flags and deletion, which
    // apply to an attribute across locales.
    ParameterHandler parameterHandler = parameterHandlerFactory.getParameterHandler(coaContent, null, LocalePolicy.NONE);
    return parameterHandler;
  }

  public CoaContentImpl getWrappedCoaContent() {
    return this;
  }

  public Object acceptVisitor(Visitor visitor) {
    // Only an XmlViewableVisitor is accepted, and it visits the stored content object rather than
    // this wrapper.
    XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
    return viewableVisitor.visitDAO(getRealContent());
  }
}
