/*
 * Builds colon-separated string keys for caching content, content data, previews, constraints and
 * display items. The structured keys end in appendStructuredKey, which joins an optional scid, a
 * name and an optional locale with colons. Content keys use "xmaps.content" or "xmaps.draft" as
 * the scid, depending on the final state. Their name is "project:name", built by
 * getContentBaseKey. Display-item keys are a flat "cdice:" concatenation of search settings. The
 * class holds no state, so its static methods can be called in any order.
 */
package de.elvotec.idea.bb.cache.ons;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

@RevisionInfo(revision = "$Revision: 68595 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class ObjectNamingKeyUtils {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ObjectNamingKeyUtils() {
    }
    //
    // CDICE key
    //

    public static String createContentDisplayItemCacheKey(SearchEngineResult.SearchType type,
                                                          String connector, String includeMode, String contextMode,
                                                          String dateInputFormat, String dateOutputFormat,
                                                          String doHighlight, String contextTagsString,
                                                          String metainfoString, String localePolicy, String projectKey,
                                                          String contentKey, String localeKey,
                                                          Map<String, String> attributePaths,
                                                          List<String> highlightedWordsEffective,
                                                          DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode,
                                                          String dbStructure) {
        // Attribute paths are written in sorted key order, so two maps with equal entries but
        // different iteration order give the same key. For example, {b=null, a=x} becomes "a,x;b".
        StringBuilder attributePathsSorted = new StringBuilder();
        // TreeSet uses natural ordering, so a null attributePaths map or a null key in it throws
        // NullPointerException here.
        TreeSet<String> keys = new TreeSet<String>(attributePaths.keySet());
        for (String path : keys) {
            if (attributePathsSorted.length() > 0) {
                attributePathsSorted.append(';');
            }
            attributePathsSorted.append(path);
            String mode = attributePaths.get(path);
            // A path with a null mode gets no ",mode" suffix.
            if (mode != null) {
                attributePathsSorted.append(',').append(mode);
            }
        }
        // The field order here defines the key, so changing it invalidates every existing entry.
        // Null string arguments appear as the text "null" through concatenation. Highlighted words
        // are joined with ";". ignoreConstraintsMode contributes only whether it equals NO, so all
        // other modes produce the same "false" segment.
        String result = "cdice:" + type + ":" + connector + ":" + projectKey + ":" + contentKey + ":" + localeKey
                + ":" + attributePathsSorted + ":" + includeMode + ":" + contextMode + ":" + dateInputFormat + ":"
                + dateOutputFormat + ":" + doHighlight + ":" + (highlightedWordsEffective == null ? "null"
                                                                                                  : StringUtils.join(
                        highlightedWordsEffective.iterator(), ";")) + ":" + contextTagsString + ":" + metainfoString
                + ":" + localePolicy + ":" + (ignoreConstraintsMode == DynaMentConstants.IgnoreConstraintsMode.NO)
                + ":" + dbStructure;
        return result;
    }

    public static String createContentDisplayItemCacheKey(SearchArgs searchArgs, SearchEngineResult.SearchType type,
                                                          String projectKey, String contentKey,
                                                          String localeKey, Map<String, String> attributePath,
                                                          List<String> highlightedWordsEffective,
                                                          DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode,
                                                          String dbStructure) {
        // Takes ten of the key's fields from searchArgs, which must not be null, and passes them
        // on in the order the main overload expects.
        String result = createContentDisplayItemCacheKey(type, searchArgs.getConnector(),
                                                         searchArgs.getIncludeModeString(),
                                                         searchArgs.getContextMode(),
                                                         searchArgs.getDateInputFormat(),
                                                         searchArgs.getDateOutputFormatText(),
                                                         searchArgs.getDoHighlight(),
                                                         searchArgs.getContextTagsString(),
                                                         searchArgs.getMetainfoString(),
                                                         searchArgs.getLocalePolicy(), projectKey,
                                                         contentKey, localeKey, attributePath,
                                                         highlightedWordsEffective, ignoreConstraintsMode,
                                                         dbStructure);
        return result;
    }

    public static String getContentConstraintStructuredKey(String project, String path, boolean isFinal) {
        // Prefixes "cnstr:" to the content key, with path as the name. For example, project "p",
        // path "/a/b", final, in a project without the uniqueness flag gives
        // "cnstr:xmaps.content:p:a/b".
        String result = "cnstr:" + getContentStructuredKey(isFinal ? "xmaps.content" : "xmaps.draft", path, project);

        return result;
    }

    // strips the three-character prefix and the trailing locale part
    public static String getContentDataParentKey(String contentDataKey) {
        // The locale is taken to follow the last colon. For example, "CD:xmaps.draft:p:doc:LOC"
        // yields "xmaps.draft:p:doc". A key without any colon makes substring throw
        // StringIndexOutOfBoundsException.
        int localeSeparator = contentDataKey.lastIndexOf(':');
        return contentDataKey.substring(3, localeSeparator);
    }

    //
    // generic part
    //

    /**
     * Get structured key.
     *
     * @param scid   scid
     * @param name   aux name
     * @param locale locale
     * @return key
     */
    public static String getStructuredKey(String scid, String name, Locale locale) {
        // A null buffer makes appendStructuredKey start a fresh builder.
        return appendStructuredKey(null, scid, name, locale);
    }

    /**
     * Get structured key.
     *
     * @param scid scid
     * @param name aux name
     * @return key
     */
    public static String getStructuredKey(String scid, String name) {
        // A null locale leaves out the trailing locale segment.
        return getStructuredKey(scid, name, null);
    }

    public static String getContentStructuredKey(String project, String path, boolean isFinal) {
        String result = getContentStructuredKey(isFinal ? "xmaps.content" : "xmaps.draft", path, project);
        return result;
    }

    public static String getContentStructuredKey(StandardContent content, String project) {
        String key = null;
        if (content != null) {
            // Without an explicit project, the content's own project id is used. If that is also
            // null, "" is used, and the key then contains ":name" with an empty project part.
            project = (project == null) ? content.getDbIdent().getProjectId() : project;
            if (project == null) {
                project = "";
            }
            // BAO decides the final or draft scid and supplies the identity used as the name.
            key = getContentStructuredKey(BAO.StandardContent().isFinal(content) ? "xmaps.content"
                                                                                 : "xmaps.draft",
                                          BAO.StandardContent().getIdentity(content), project);
        }
        return key;
    }

    public static String getContentStructuredKey(StandardContent content) {
        // Passing null makes the project come from the content itself.
        return getContentStructuredKey(content, null);
    }

    public static String getContentStructuredKey(String scid, String name, String project) {
        // No locale is added, so content keys are shared across locales.
        return getStructuredKey(scid, getContentBaseKey(name, project), null);
    }

    public static String getContentDataStructuredKey(StandardContent content, ContentData contentData) {
        // The "CD:" prefix and the trailing locale segment are exactly what
        // getContentDataParentKey strips. A null content yields null from getContentStructuredKey,
        // which is appended as "null".
        String cacheKey = new StringBuilder("CD:").append(getContentStructuredKey(content)).append(":").append(BAO.ContentData().getLocale(contentData)).toString();
        return cacheKey;
    }

    public static String getContentPreviewStructuredKey(Session session, StandardContent content, String project) {
        String key = null;
        if (content != null) {
            // Project may still be null here; the called overload replaces null with "".
            project = project == null ? content.getDbIdent().getProjectId() : project;
            String contentName = BAO.StandardContent().getIdentity(content);
            key = ObjectNamingKeyUtils.getContentPreviewStructuredKey(session, contentName, project);
        }
        return key;
    }

    public static String getContentPreviewStructuredKey(Session session, String contentName, String project) {
        String key = null;
        if (contentName != null) {
            if (project == null) {
                project = "";
            }
            // For preview sessions, the key carries the admin session's id rather than the preview
            // session's own id.
            if (SessionUtils.isPreviewSession(session)) {
                SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
                session = sessionHelper.getAdminSession(session);
            }
            // For projects with the uniqueness flag, only the name part of the path is kept.
            if (ProjectPropertyUtils.getProjectUniquess(project)) {
                contentName = ContentDirectoryPathSeparator.getName(contentName);
            }
            // Preview keys have the form "xmaps.preview:<sessionId>:<contentName>:<project>". Here
            // the name comes before the project, the reverse of getContentBaseKey.
            String scid = "xmaps.preview:" + session.getId();
            String name = contentName + ":" + project;
            key = appendStructuredKey(null, scid, name, null);
        }
        return key;
    }

    public static String getContentBaseKey(String name, String project) {
        // Projects without the uniqueness flag keep the full path and lose only one leading slash,
        // so "/dir/doc" in project "p" gives "p:dir/doc". Projects with the flag reduce the path
        // to its name.
        if (!ProjectPropertyUtils.getProjectUniquess(project)) {
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
        }
        else {
            name = ContentDirectoryPathSeparator.getName(name);
        }
        return project + ":" + name;
    }

    /**
     * Append structured cache key to string buffer.
     *
     * @param buffer the buffer
     * @param scid   scid
     * @param name   aux name
     * @param locale locale
     * @return key
     */
    public static String appendStructuredKey(StringBuilder buffer, String scid, String name, Locale locale) {
        // Fails before anything is appended, so a caller's buffer is left untouched.
        if (name == null) {
            throw new NullPointerException();
        }
        // prepare buffer
        if (buffer == null) {
            // When a buffer is passed in, parts are appended to its existing text. The returned
            // key then includes that text, and the buffer itself is changed.
            buffer = new StringBuilder();
        }
        // add elements
        if (scid != null) {
            buffer.append(scid);
            buffer.append(':');
        }
        buffer.append(name);
        if (locale != null) {
            buffer.append(':');
            // The locale text comes from LocaleUtils.toString, so any key that parses the locale
            // back depends on that format.
            buffer.append(LocaleUtils.toString(locale));
        }

        String key = buffer.toString();
        return key;
    }

}
