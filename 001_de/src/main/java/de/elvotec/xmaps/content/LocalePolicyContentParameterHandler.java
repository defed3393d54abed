package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentParameterHandlerFetcher;
import de.elvotec.dbaccess.xmaps.content.ContentParameterHandlerFetcherFactory;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.LocalePolicyUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ParameterHandlerImpl;
import de.elvotec.idea.util.ParameterHandlerWrapper;
import de.elvotec.liveserver.parameterhandler.CacheEntryValue;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.utils.ProjectLocalesRemainder;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * ParameterHandler, 
 * which returns parameters from the whole locale pool of a content.
 * <p>
 * The following locales are used for the fallback:
 * <ul>
 * <li>default locale of the project
 * <li>default locale
 * <li>all locales of the project
 * <li>all locales of the content
 * </ul>
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LocalePolicyContentParameterHandler extends ParameterHandlerImpl implements ParameterHandlerWrapper, LocalePolicyContentParameterHandlerBean {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 4144925121983732748L;
    /**
     * Project locale remainder
     */
    private final static ProjectLocalesRemainder projectLocalesRemainder = new ProjectLocalesRemainder();
    /**
     * Set by config; getParameterHandler dereferences it whenever content is null, so config must
     * have run before any name-based handler is used.
     */
    private static ParameterHandlerCacheService parameterHandlerCacheService;

    /**
     * Also set by config; the ParameterHandlerIterator uses it for every locale when it wraps a
     * known content.
     */
    private static ContentParameterHandlerFactory contentParameterHandlerFactory;

    public static void config(ServiceConfigContext context) {

        parameterHandlerCacheService = context.getService(ParameterHandlerCacheService.class);
        contentParameterHandlerFactory = DSHelperProvider.get(ContentParameterHandlerFactory.class);

    }
    /**
     * The coa session
     */
    private CoaSession session = null;
    /**
     * The standard content
     */
    private StandardContent content;
    /**
     * The project name
     */
    private String projectName;
    /**
     * Content name
     */
    private String contentName;
    /**
     * The locale policy
     */
    private LocalePolicy localePolicy;
    /**
     * The locale
     */
    private Locale locale;
    /**
     * The key of the content parameter handler pool
     */
    private String key;
    /**
     * The project
     */
    private transient Project project = null;
    /**
     * The decrypt flag
     */
    private boolean decrypt;

    /**
     * Build a new LocalePolicyContentParameterHandler. Will be used for internal
     * servers (XMapsContent) with the default LocalePolicy of the content
     *
     * @param content   content
     * @param decrypt   decrypted mode
     */
    public LocalePolicyContentParameterHandler(StandardContent content, boolean decrypt) {
        super();

        session = null;
        this.content = content;
        // The locale policy is taken from the content's stored default policy, so the fallback
        // locales are searched as for the other constructors.
        init(LocaleHelper.getInstance().getDefaultLocale(), null, decrypt);
        this.localePolicy = BAO.StandardContent().getLocalePolicy(content, null, null);
        projectName = content.getDbIdent().getProjectId();
        projectLocalesRemainder.add(projectName, locale);
        project = ProjectPropertyUtils.getProject(projectName);
        // This key comes from the content's identity hash and is not the
        // project:content:policy:locale key built by the name-based init.
        this.key = "content" + content.hashCode();
    }

    /**
     * Build a new LocalePolicyContentParameterHandler. Will be used for internal
     * servers (XMapsContent)
     *
     * @param content   content
     * @param localePolicy  locale policy
     * @param locale    locale
     * @param decrypt   decrypted mode
     */
    public LocalePolicyContentParameterHandler(StandardContent content, LocalePolicy localePolicy, Locale locale, boolean decrypt) {
        super();
        session = null;
        // This init sets content, so every later lookup builds a fresh handler from the content
        // instead of going through the cache service.
        init(content, localePolicy, locale, decrypt);
        // The key depends only on content.hashCode(), so handlers for the same content with
        // different policies or locales get the same key.
        this.key = "content" + content.hashCode();
    }

    /**
     * Build a new LocalePolicyContentParameterHandler with the following parameters
     *
     * @param session   session
     * @param projectName project name
     * @param contentName content name
     * @param localePolicy locale policy
     * @param locale locale
     * @param decrypt   decrypted mode
     */
    @ReflectionMarker(caller = "ParameterHandlerFactory")
    public LocalePolicyContentParameterHandler(CoaSession session, String projectName, String contentName, LocalePolicy localePolicy, Locale locale, boolean decrypt) {

        // This does not call super() explicitly; the implicit no-argument super constructor still
        // runs first, as it does for the other constructors.
        this.session = session;
        init(projectName, contentName, localePolicy, locale, decrypt);
    }

    /**
     * Build a new LocalePolicyContentParameterHandler with the following parameters
     *
     * @param session   session
     * @param key   key
     * @param decrypt   decrypted mode
     */
    public LocalePolicyContentParameterHandler(CoaSession session, String key, boolean decrypt) {

        this.session = session;
        // The key must hold at least four colon-separated hex-encoded tokens: project, content,
        // policy and locale. Fewer tokens make get() throw.
        List<String> tokens = BasicStringTool.tokenizeToList(key, ":");
        // An unknown or mismatched policy name falls back to LocalePolicy.ANY, never to null, so
        // the policy lookup in init is skipped.
        init(BasicStringTool.decodeFromHexHex(tokens.get(0)),
            BasicStringTool.decodeFromHexHex(tokens.get(1)),
            EnumHelper.valueOf(LocalePolicy.class, StringUtils.toUpperCase(BasicStringTool.decodeFromHexHex(tokens.get(2))), LocalePolicy.ANY),
            LocaleHelper.getInstance().toLocale(BasicStringTool.decodeFromHexHex(tokens.get(3))),
            decrypt);
    }

    /**
     * Build a new LocalePolicyContentParameterHandler with the following parameters
     *
     * @param session   session
     * @param nameBean  name bean
     * @param decrypt   decrypted mode
     */
    @ReflectionMarker(caller = "ParameterHandlerFactory")
    public LocalePolicyContentParameterHandler(CoaSession session, NameBean nameBean, boolean decrypt) {
        this.session = session;
        // This is the same layout as the string-key constructor: info 0 to 3 are project, content,
        // policy and locale. The locale may end up null.
        init(nameBean.getInfo(0), nameBean.getInfo(1), EnumHelper.valueOf(LocalePolicy.class, StringUtils.toUpperCase(nameBean.getInfo(2)), LocalePolicy.ANY), LocaleUtils.toLocale(nameBean.getInfo(3), null), decrypt);

    }

    /**
     * Returns the key of the content parameter handler pool.
     *
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the type of this parameterhandler,
     * which is the LOCALEPOLICYCONTENT type.
     * 
     * @return LOCALEPOLICYCONTENT
     */
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return ParameterHandlerConstants.ParameterHandlerType.LOCALEPOLICYCONTENT;
    }

    /**
     * Returns the content name
     *
     * @return content name
     */
    public String getContentName() {
        return contentName;
    }

    /**
     * Returns the locale
     *
     * @return locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the locale policy
     *
     * @return locale policy
     */
    public LocalePolicy getLocalePolicy() {
        return localePolicy;
    }

    /**
     * Returns the project name
     *
     * @return project name
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Returns the content
     *
     * @return content
     */
    public StandardContent getContent() {
        return content;
    }

    /**
     * Determines the number of parameter values for the passed key.
     *
     * @param  key A parameterhandler-key
     * @return The number of parameter values for the passed key.
     */
    @Override
    public int getValueCount(String key) {
        // The value count comes only from the primary locale. It does not follow the fallback that
        // getParameter and getParameterValues use.
        return getParameterHandler(locale, key).getValueCount(key);
    }

    /**
     * Returns the parameter by the key and index
     * The first entry with a non null value will be returned.
     *
     * @param key   key
     * @param index index
     * @return parameter
     */
    @Override
    public String getParameter(String key, int index) {
        String result = null;
        String[] values = getParameterValues(key);
        // A negative index is not checked and would throw ArrayIndexOutOfBoundsException from
        // values[index].
        if (!BasicStringTool.isStringArrayEmpty(values) && values.length > index) {
            result = values[index];
        }
        return result;
    }

    /**
     * Returns the parameter by the key.
     * The first entry with a non null value will be returned.
     *
     * @param key   key
     * @return parameter
     */
    @Override
    public String getParameter(String key) {
        // The primary locale is tried first, and getLocales is only worked out on a miss, which
        // saves the content-locale query on a hit.
        String result = getParameterHandler(locale, key).getParameter(key);
        if (result == null) {
            for (Locale loc : getLocales()) {
                // The key is passed as null here, so the "rde-fields." override that drops the
                // locale does not apply to the fallback lookups.
                ParameterHandler handler = getParameterHandler(loc, null);
                result = handler.getParameter(key);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    private String[] getParameterValues(String key, boolean decrypted) {

        String[] result = null;
        if (decrypted) {
            // Decrypted and plain lookups follow the same fallback order. Only the read call
            // differs, so the two methods stay in step.
            result = getParameterHandler(locale, key).getParameterValuesDecrypted(key);
        } else {
            result = getParameterHandler(locale, key).getParameterValues(key);
        }
        if (result == null) {
            // The first locale in effective order that gives non-null values wins. An empty array
            // counts as found and stops the search.
            for (Locale loc : getLocales()) {
                ParameterHandler handler = getParameterHandler(loc, null);
                if (decrypted) {
                    result = handler.getParameterValuesDecrypted(key);
                } else {
                    result = handler.getParameterValues(key);
                }
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the parameter values by the key.
     * The first entry with a non null value will be returned.
     *
     * @param key   key
     * @return parameter
     */
    @Override
    public String[] getParameterValues(String key) {
        return getParameterValues(key, false);
    }

    /**
     * Returns the decrypted parameter values by the key.
     * The first entry with a non null value will be returned.
     *
     * @param key   key
     * @return decrypted parameter
     */
    @Override
    public String[] getParameterValuesDecrypted(String key) {
        return getParameterValues(key, true);
    }

    /**
     * Unsupported method
     *
     * @return all parameters
     */
    public Map<String, String[]> getParameters() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private Iterator<ParameterHandler> parameterHandlers(Collection<Locale> excludeLocales) {
        Iterator<ParameterHandler> result;

        // Without a content, only cached per-locale handlers are visited, and excluded locales are
        // removed first. The list from getProjectLocales is a fresh copy, so changing it is
        // harmless.
        if (content == null) {
            List<Locale> locales = getProjectLocales();
            locales.removeAll(excludeLocales);
            result = new ParameterHandlerIterator(projectName, contentName, locales);
        } else {
            // With a content, excludeLocales is ignored and a handler is built for every content
            // locale.
            result = new ParameterHandlerIterator(content, getProjectLocales(), decrypt);
        }

        return result;
    }

    /**
     * Returns an iterator over all keys
     *
     * @return  iterator over all keys
     */
    @Override
    public Iterator<String> iterator() {

        // This iterates only the keys of the primary-locale handler, not the merged keys of all
        // fallback locales.
        Iterator<String> result = getParameterHandler().iterator();

        return result;
    }

    /**
     * Sets the value of the parameter with a given name and index.
     * If the parameter does not exist, it will be created with the given value
     *
     * @param key   parameter name
     * @param value value
     * @param index index
     * @return the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] setParameter(String key, String value, int index) {
        // All writes go to the primary locale only; the fallback locales are never modified.
        return getParameterHandler(locale, key).setParameter(key, value, index);
    }

    /**
     * Sets the value of the parameter with a given name.
     * If the parameter does not exist, it will be created with the given single value
     *
     * @param key   parameter name
     * @param value single value
     * @return  the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] setParameter(String key, String value) {
        return getParameterHandler(locale, key).setParameter(key, value);
    }

    /**
     * Sets the values of the parameter with a given name.
     * If the parameter does not exist, it will be created with the given values
     *
     * @param key   parameter name
     * @param values parameter values
     * @return  the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] setParameter(String key, String[] values) {

        return getParameterHandler(locale, key).setParameter(key, values);
    }

    /**
     * Adds a value of the parameter with a given name. Throws an 
     * ParameterHandlerException if the limit of the parameter values 
     * excamped or if the parameter does not exist.
     *
     * @param key                       parameter name
     * @param value                     value
     * @param allowDuplicateValues      allow duplicate values
     * @param limit                     limit of the parameter values
     * @return  the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] addParameter(String key, String value, boolean allowDuplicateValues, int limit) {
        return getParameterHandler(locale, key).addParameter(key, value, allowDuplicateValues, limit);
    }

    /**
     * Removes a single parameter by the key and index.
     *
     * @param key   key
     * @param index index
     * @return the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] removeParameter(String key, int index) {
        return getParameterHandler(locale, key).removeParameter(key, index);
    }

    /**
     * Removes a single parameter by the key.
     * If multiple parameters are available, all parameter will be removed!
     *
     * @param key   key
     * @return the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] removeParameter(String key) {
        return getParameterHandler(locale, key).removeParameter(key);
    }

    /**
     * Removes given parameter values by the key.
     *
     * @param key               parameter name
     * @param parameterValues   parameter values
     * @return the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] removeParameterValue(String key, String[] parameterValues) {
        return getParameterHandler(locale, key).removeParameterValue(key, parameterValues);
    }

    /**
     * Removes an attribute from the key
     *
     * @param key   key
     */
    @Override
    public void removeAttribute(String key) {
        // The locale is null here, so the attribute is first removed from the locale-neutral
        // handler.
        getParameterHandler(null, key).removeAttribute(key);

        if (content == null) {
            // The list holding a single null removes only a null locale. For each cached entry,
            // the attribute is also removed from the proxied handler.
            Iterator<ParameterHandler> iter = parameterHandlers(Arrays.asList((Locale) null));
            while (iter.hasNext()) {
                ParameterHandler parameterHandler = iter.next();
                // Only cache entries are unwrapped. Handlers of other types in the pool are
                // skipped, not changed.
                if (parameterHandler.getType() == ParameterHandlerConstants.ParameterHandlerType.CACHENTRYVALUE) {
                    CacheEntryValue cacheEntryValue = (CacheEntryValue) parameterHandler;
                    ParameterHandler h = cacheEntryValue.getProxyParameterHandler();
                    h.removeAttribute(key);
                }

            }
        }
    }

    /**
     * Increases a single parameter by the key with the step and the first entry.
     * Throws an ParameterHandlerException if the value cannot be parsed.
     *
     * @param key   key
     * @param step  step
     * @return new value
     */
    @Override
    public String increaseParameter(String key, int step) {
        return getParameterHandler(locale, key).increaseParameter(key, step);
    }

    /**
     * Increases a single parameter by the key with a step and the optional index.
     * Throws an ParameterHandlerException if the value cannot be parsed.
     *
     * @param key   key
     * @param step  step
     * @param index index
     * @return  the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] increaseParameter(String key, int step, int index) {
        return getParameterHandler(locale, key).increaseParameter(key, step, index);
    }

    /**
     * Concats a single parameter by the key with the value and the first entry.
     * Throws an ParameterHandlerException if the value cannot be parsed.
     *
     * @param key   key
     * @param value value
     * @return  new value
     */
    @Override
    public String concatParameter(String key, String value) {
        return getParameterHandler(locale, key).concatParameter(key, value);
    }

    /**
     * Concats a single parameter by the key with a value and the optional index.
     * Throws an ParameterHandlerException if the value cannot be parsed.
     *
     * @param key   key
     * @param value value
     * @return  the replaced parameter values, before they were replaced (only internal)
     */
    @Override
    public String[] concatParameter(String key, String value, int index) {
        return getParameterHandler(locale, key).concatParameter(key, value, index);
    }

    /**
     * Returns true if the parameter by the key is read only.
     * If no parameter exists for the key, false is returned.
     *
     * @param key   key
     * @return  read only flag
     */
    @Override
    public boolean isReadOnlyFlag(String key) {
        // Flags are read and written on the locale-neutral handler (locale null), so they are
        // shared across all locales of the content.
        return getParameterHandler(null, key).isReadOnlyFlag(key);
    }

    /**
     * Sets the read only flag of the parameter by the key.
     * If no parameter exists for the key, the flag will be ignored.
     *
     * @param key           key
     * @param readOnlyFlag  read only flag
     */
    @Override
    public void setReadOnlyFlag(String key, boolean readOnlyFlag) {
        getParameterHandler(null, key).setReadOnlyFlag(key, readOnlyFlag);
    }

    /**
     * Returns true if the parameter by the key is a password.
     * If no parameter exists for the key, false is returned.
     *
     * @param key   key
     * @return  password flag
     */
    @Override
    public boolean isPasswordFlag(String key) {
        return getParameterHandler(null, key).isPasswordFlag(key);
    }

    /**
     *  Sets the password flag of the parameter by the key.
     *  If no parameter exists for the key, the flag will be ignored.
     * 
     *
     * @param key           key
     * @param passwordFlag  password flag
     */
    @Override
    public void setPasswordFlag(String key, boolean passwordFlag) {
        getParameterHandler(null, key).setPasswordFlag(key, passwordFlag);
    }

    /**
     * Sets the persistent flag (for protected system-attributes)
     * of the parameter by the key.
     * If no parameter exists for the key, the flag will be ignored.
     * 
     * @param key key
     * @param persistentFlag persistent flag
     */
    @Override
    public void setPersistentFlag(String key, boolean persistentFlag) {
        getParameterHandler(null, key).setPersistentFlag(key, persistentFlag);
    }

    /**
     * Returns the persistent flag of the parameter by the key
     * 
     * @param key key
     * @return persistent flag
     */
    @Override
    public boolean isPersistentFlag(String key) {
        return getParameterHandler(null, key).isPersistentFlag(key);
    }

    /**
     * Unsupported method
     *
     * @param attribute attribute
     */
    @Override
    public void cleanUpParameter(String attribute) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns all children keys
     *
     * @param parameter parameter
     * @return  list of keys
     */
    @Override
    public List<String> getChildren(String parameter) {

        Set<String> keySet = new HashSet<String>();
        Set<Locale> emptySet = Collections.emptySet();
        // The children are the union across all content locales, with duplicates dropped through
        // the set. The order of the result is not defined.
        Iterator<ParameterHandler> parameterHandlers = parameterHandlers(emptySet);

        while (parameterHandlers.hasNext()) {
            ParameterHandler handler = parameterHandlers.next();
            keySet.addAll(handler.getChildren(parameter));

        }

        List<String> result = new ArrayList<String>(keySet);

        return result;

    }

    /**
     *  Returns true if this parameter handler has children attributes.
     * 
     * @param parameter parameter
     * @return true, if this parameter handler has children attributes.
     */
    @Override
    public boolean hasChildren(String parameter) {
        boolean result = !getChildren(parameter).isEmpty();
        return result;
    }

    /**
     * Returns a list of all locales, which
     * are provided by a locale policy.
     * 
     * @return all locales of a locale policy
     */
    private List<Locale> getLocales() {

        List<Locale> result = new ArrayList<Locale>();
        // only if a locale policy is set, use the locale policy
        if (localePolicy != null && localePolicy != LocalePolicy.NONE) {

            List<Locale> contentLocales = new ArrayList<Locale>();

            // The candidate order is: project default, system default, project locales, then
            // content locales. Duplicates are left for getEffectiveLocaleOrder to handle.
            contentLocales.add(project.getDefaultLocale());
            contentLocales.add(LocaleHelper.getInstance().getDefaultLocale());
            //first alternate fallback locale, than own project locales
            contentLocales.addAll(project.getLocalesAsList());
            contentLocales.addAll(BAO.StandardContent().getContentLocales(getContentParameterHandler(locale).getContent()));

            // Every candidate locale is recorded for the project before the order is computed.
            projectLocalesRemainder.addAll(projectName, contentLocales);

            result = LocalePolicyUtils.getEffectiveLocaleOrder(locale, contentLocales, null, localePolicy);

        }
        return result;
    }

    /**
     * Returns the locales of the content, which are relevant
     * for the fallback.
     * 
     * @return project relevant locales
     */
    public List<Locale> getProjectLocales() {
        // Content locales are put through a set to drop duplicates, so the order of the returned
        // list is not defined.
        Set<Locale> locales = new HashSet<Locale>(BAO.StandardContent().getContentLocales(getContentParameterHandler(locale).getContent()));
        projectLocalesRemainder.addAll(projectName, locales);
        return new ArrayList<Locale>(locales);
    }

    /**
     * Returns the unwrapped content parameter handler
     * 
     * @param locale locale
     * @return content parameter handler
     */
    private ContentParameterHandler getContentParameterHandler(Locale locale) {
        return ParameterHandlerUtils.unwrapParameterHandler(getParameterHandler(locale, null), ContentParameterHandler.class);
    }

    /**
     * Returns the requested parameter handler, either
     * from the parameter handler cache pool or built from the content.
     * 
     * @param locale    locale
     * @param key       key
     * @return          parameter handler
     */
    private ParameterHandler getParameterHandler(Locale locale, String key) {
        ParameterHandler result;
        ContentParameterHandlerFetcher fetcher;
        // Keys under "rde-fields." are locale-independent, so they are always resolved with a null
        // locale whatever the current locale is.
        if (key != null && key.startsWith("rde-fields.")) {
            locale = null;
        }
        if (content == null) {
            fetcher = ContentParameterHandlerFetcherFactory.buildFetcher(projectName, contentName, locale);
            // The handler comes from the cache service by the fetcher's key. On a miss, the
            // fetcher presumably creates it, so a call may hit the store.
            result = parameterHandlerCacheService.get(session, fetcher.getKey(), fetcher);
        } else {
            fetcher = new ContentParameterHandlerFetcher(content, locale);
            // With a known content, no cache is used, and every call builds a new handler.
            result = fetcher.create(session, null);
        }
        return result;
    }

    /**
     * Inits the parameter handler with the essential parameters.
     *
     * @param locale        locale
     * @param localePolicy  locale policy
     * @param decrypt       decrypted flag
     */
    private void init(Locale locale, LocalePolicy localePolicy, boolean decrypt) {

        // The try/catch cannot fire on a plain assignment; the policy simply ends up as given,
        // possibly null.
        this.localePolicy = null; // default

        try {
            this.localePolicy = localePolicy;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace(Console.ignore);
        }

        this.locale = locale;
        this.decrypt = decrypt;

    }

    /**
     * Inits the parameter handler with the essential parameters.
     * In this case, we know the content.
     *
     * @param content       content
     * @param localePolicy  locale policy
     * @param locale        locale
     * @param decrypt       decrypted flag
     */
    private void init(StandardContent content, LocalePolicy localePolicy, Locale locale, boolean decrypt) {

        this.content = content;
        init(locale, localePolicy, decrypt);
        // This assumes the content has a DB identity; a content without one throws a
        // NullPointerException here.
        this.projectName = content.getDbIdent().getProjectId();

        projectLocalesRemainder.add(projectName, locale);
        this.project = ProjectPropertyUtils.getProject(projectName);

    }

    private void init(String projectName, String contentName, LocalePolicy localePolicy, Locale locale, boolean decrypt) {
        this.projectName = projectName;
        this.contentName = contentName;
        project = ProjectPropertyUtils.getProject(projectName);
        // This must run before the policy check below, because that check relies on
        // this.localePolicy and this.locale being set.
        init(locale, localePolicy, decrypt);

        if (this.localePolicy == null) {
            // The content's stored policy is used only when none was given. It is fetched through
            // the handler for the requested locale.
            this.localePolicy = BAO.StandardContent().getLocalePolicy(getContentParameterHandler(locale).getContent(), null, null);
        }

        // The cache key is built after the policy is resolved, so handlers built with and without
        // an explicit but equal policy share a key.
        this.key = ParameterHandlerUtils.createCacheKey(this.projectName, this.contentName, this.localePolicy, this.locale);

        projectLocalesRemainder.add(projectName, locale);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LocalePolicyContentParameterHandler other = (LocalePolicyContentParameterHandler) obj;
        // Two instances are equal when content, project, content name, policy and locale match.
        // The decrypt flag, session and key are ignored.
        if (this.content != other.content && (this.content == null || !this.content.equals(other.content))) {
            return false;
        }
        if (this.projectName != other.projectName && (this.projectName == null || !this.projectName.equals(other.projectName))) {
            return false;
        }
        if (this.contentName != other.contentName && (this.contentName == null || !this.contentName.equals(other.contentName))) {
            return false;
        }
        if (this.localePolicy != other.localePolicy && (this.localePolicy == null || !this.localePolicy.equals(other.localePolicy))) {
            return false;
        }
        if (this.locale != other.locale && (this.locale == null || !this.locale.equals(other.locale))) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash is built from the same five fields as equals, with 53 as the multiplier and
        // nulls counted as 0.
        hash = 53 * hash + (this.content != null ? this.content.hashCode() : 0);
        hash = 53 * hash + (this.projectName != null ? this.projectName.hashCode() : 0);
        hash = 53 * hash + (this.contentName != null ? this.contentName.hashCode() : 0);
        hash = 53 * hash + (this.localePolicy != null ? this.localePolicy.hashCode() : 0);
        hash = 53 * hash + (this.locale != null ? this.locale.hashCode() : 0);
        return hash;
    }

    /**
     * Returns the parameter handler, which is associated with the 
     * current parameter handler instance.
     * 
     * @return parameter handler
     */
    @Override
    public ParameterHandler getParameterHandler() {
        return getParameterHandler(locale, null);
    }

    @Override
    public long size() {
        // -1 means the size is unknown; the values are spread over locales and are not counted.
        return -1L;
    }

    /**
     * Returns the decrypted parameter by the key.
     * The first entry with a non null value will be returned.
     * 
     * @param key key
     * @return the decrypted parameter by the key. The first entry with a non null value will be returned.
     */
    @Override
    public String getParameterDecrypted(String key) {
        String result = null;
        String[] values = getParameterValuesDecrypted(key);
        // Unlike getParameter, this reads index 0 of the fallback-resolved decrypted values.
        if (values != null && values.length > 0) {
            result = values[0];
        }
        return result;
    }

    /**
     * ParameterHandlerIterator, which is used to return the corresponding
     * content parameter handler for each locale
     *
     * @see ContentParameterHandler
     */
    @RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class ParameterHandlerIterator implements Iterator<ParameterHandler> {

        private String projectName;
        private String contentName;
        private StandardContent content;
        private boolean hasNext;
        private ParameterHandler next;
        private Iterator<Locale> localeIterator;
        private boolean decrypt;

        public ParameterHandlerIterator(StandardContent content, List<Locale> locales, boolean decrypt) {
            super();
            this.content = content;
            this.decrypt = decrypt;
            localeIterator = locales.iterator();
            // One element is read ahead, so hasNext is known before next() is first called.
            internNext();
        }

        private ParameterHandler internNext() {
            // This returns the handler read ahead earlier and then moves on to find the next one.
            // Calling it after the end returns the last handler again.
            ParameterHandler result = next;

            hasNext = false;
            while (!hasNext && localeIterator.hasNext()) {
                Locale locale = localeIterator.next();
                if (content == null) {
                    String key = ParameterHandlerUtils.generatePoolKey(projectName, contentName, locale);

                    // Name-based handlers come only from the pool with a null-free lookup. Locales
                    // with no cached handler are skipped instead of built.
                    ParameterHandlerCacheService parameterHandlerCacheService = Startup.getDiscoverSingleton().get(ParameterHandlerCacheService.class);
                    ParameterHandler handler = parameterHandlerCacheService.get(key, ParameterHandler.class, true);
                    if (handler != null) {
                        next = handler;
                        hasNext = true;
                    }

                } else {
                    // With a content, a handler is built for every locale, so hasNext goes false
                    // only when the locales run out.
                    next = contentParameterHandlerFactory.newInstance(content, locale, decrypt);
                    hasNext = true;
                }
            }

            return result;
        }

        public ParameterHandlerIterator(String projectName, String contentName, List<Locale> locales) {
            super();
            this.projectName = projectName;
            this.contentName = contentName;
            localeIterator = locales.iterator();
            internNext();
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public ParameterHandler next() {
            return internNext();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    @Override
    public void setLocale(Locale locale) {
        //ensure that the locale is part of the project locales
        projectLocalesRemainder.add(projectName, locale);
        // The locale changes but the key is not rebuilt, so getKey keeps reporting the locale it
        // was built with.
        this.locale = locale;
    }

    /**
     * Replaces the current locale policy by the new locale policy
     * 
     * @param localePolicy locale policy
     */
    public void setLocalePolicy(LocalePolicy localePolicy) {
        // The cache key is not recomputed, so getKey still reflects the old policy.
        this.localePolicy = localePolicy;
    }

    /**
     * Returns true, because this parameter handler can have
     * attached metadata for each key.
     * 
     * @param key key
     * @return true
     */
    @Override
    public boolean hasMetadata(String key) {
        return true;
    }
}
