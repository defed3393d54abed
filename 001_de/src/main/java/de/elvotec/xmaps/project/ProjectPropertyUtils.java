package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryCommitException;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.locale.LocalesContext;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectPropertyUtils implements CommonProjectConstants {

  private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.PROJECT_MANAGEMENT);

  private static RegistryService registryService;
  private static DBDataStore dataStore;

  public static void config(ServiceConfigContext context) {
    registryService = context.getService(RegistryService.class);
    dataStore = context.getService(DBDataStore.class);
  }

  /**
   * Returns the locale array of the given project
   * 
   * @param prjID
   * @return Locale[]
   */
  public static Locale[] getProjectLocaleArray(String prjID) {
    // Throws NullPointerException when the project does not exist.
    final Project project = getProject(prjID);
    return buildLocaleList(project.getLocales(), project.getDefaultLocale());
  }

  /**
   * Build an array of all locales, starting with the default locale followed by the other locales
   * without duplicates.
   * 
   * @param locales
   * @param defaultLocale
   * @return
   */
  public static Locale[] buildLocaleList(Locale[] locales, Locale defaultLocale) {
    final List<Locale> list = new ArrayList<Locale>();
    list.add(defaultLocale);

    if (locales != null) {
      for (Locale locale : locales) {
        if (!list.contains(locale)) {
          list.add(locale);
        }
      }
    }

    final Locale[] result = list.toArray(new Locale[list.size()]);
    return result;
  }

  /**
   * Convenience access to the locales of the given project via WebFormSelect
   * 
   * @param session
   * @param prjID
   * @param paramAlias
   * @param selectedItem
   * @return WebFormSelect
   */
  public static WebFormSelect getProjectLocaleSelectBox(WebletSession session, String prjID, String paramAlias,
      String selectedItem, Map<String, String[]> param) {

    WebFormSelect selectBox = new WebFormSelect(session, paramAlias, selectedItem, param);

    final Project project = getProject(prjID);
    final Locale[] locales = project.getLocales();

    // Unlike buildLocaleList, the default locale is not added unless it is also among the project
    // locales.
    for (int i = 0, len = locales.length; i < len; i++) {
      Locale locale = locales[i];
      selectBox.addOption(LocaleUtils.toString(locale), LocalesContext.getRFCDisplayName(session, locale));
    }

    return selectBox;
  }

  /**
   * Returns the project that is coupled to given name
   * 
   * @param name
   * @return Project bean.
   */
  public static Project getProject(String name) {
    final Projects map = dataStore.get(Projects.class);
    final Project result = map.get(name);
    return result;
  }

  /**
   * Returns the SwapPathBean based on given swap id.
   * 
   * @param swapId
   * @return SwapPathBean
   */
  public static SwapPathBean getSwapPathBean(int swapId) {
    final SwapPathBeans map = dataStore.get(SwapPathBeans.class);
    SwapPathBean result = map.get(swapId);

    if (result == null) {
      result = new SwapPathBean();
      result.setId(swapId);
    }

    return result;
  }

  /**
   * Type 0 is always added last, so it replaces any submitted entry with swap type 0.
   */
  public static Map<Integer, SwapPathBean> buildSwapPathDataMap(ParameterHandler parameterHandler) {
    Map<Integer, SwapPathBean> result = new HashMap<Integer, SwapPathBean>();

    List<String> children = parameterHandler.getChildren("");
    for (String child : children) {
      SwapPathBean bean = new SwapPathBean();
      bean.setId(BasicStringTool.toInt(parameterHandler.getParameter(child + ".swapType")));
      // Any value not read as negative, including a missing one, sets the shared folder flag.
      bean.setSharedFolder(!BasicStringTool.isNegative(parameterHandler.getParameter(child + ".sharedFolder")));
      String path = parameterHandler.getParameter(child + ".path");
      String format = parameterHandler.getParameter(child + ".format");
      // The format, if any, is appended directly to the path without a separator.
      if (!BasicStringTool.isEmptyString(format)) {
        path = path + format;
      }
      bean.setPath(path);
      result.put(bean.getId(), bean);
    }

    SwapPathBean pathBean = new SwapPathBean();
    pathBean.setId(0);
    pathBean.setPath("lblLsRepository");
    result.put(0, pathBean);

    return result;
  }

  /**
   * Is the given project based on an unique content name or aliases
   * 
   * @param dbIndent
   * @return boolean
   */
  public static boolean getProjectUniquess(DBIdent dbIndent) {
    // Without an ident or without a matching project, names count as unique.
    boolean result = true;
    if (dbIndent != null) {
      result = getProjectUniquess(dbIndent.getProjectId());
    }
    return result;
  }

  /**
   * Is the given project based on an unique content name or aliases
   * 
   * @param project
   * @return boolean
   */
  public static boolean getProjectUniquess(String project) {
    boolean result = true;
    final Project p = getProject(project);
    if (p != null) {
      result = p.isUniqueName();
    }
    return result;
  }

  /**
   * Replaces only the first "/orgPrj/" segment in each cache_configs URL; the slashes keep a
   * project name from matching inside a longer one, e.g. "/a/" does not match "/ab/".
   */
  public static void exchangeUrlCache(ParameterHandler handler, String orgPrj, String newPrj) {
    final String searchPrj = "/" + orgPrj + "/";
    final String setPrj = "/" + newPrj + "/";

    final int len = searchPrj.length();
    final List<String> prjCache = handler.getChildren("cache_configs");
    for (String child : prjCache) {
      final String key = "cache_configs." + child;
      final String url = handler.getParameter(key);
      if (url != null) {
        final int idx = url.indexOf(searchPrj);
        if (idx > -1) {
          final StringBuilder buff = new StringBuilder();
          buff.append(url.substring(0, idx));
          buff.append(setPrj);
          buff.append(url.substring(idx + len));
          handler.setParameter(key, buff.toString());
        }
      }
    }
  }

  /**
   * Returns the separator character used in the creation of general xml file names (i.e.
   * HASH-en.xml).
   * 
   * @return String
   */
  public static String getXslXmlSeparator() {
    return "-";
  }

  public static String getUserProfileFastApproachInlineNotation(String projectId, String contentName) {
    String result = null;

    final Project project = getProject(projectId);

    if (project != null) {
      // A content-specific notation wins; an empty one falls back to the project-wide value.
      result = project.getParameterHandler().getParameter("userprofileinlinenotation." + contentName);

      if (BasicStringTool.isEmptyString(result)) {
        result = project.getParameterHandler().getParameter("userprofileinlinenotation");
      }
    }

    return result;
  }

  /**
   * Gets the default caching time of the given project in milliseconds.
   * 
   * @return long milliseconds
   */
  public static long getDefaultCachingTime(String projectId) {
    long result = -1;

    final Project project = getProject(projectId);
    if (project != null) {
      // The configured leasing time is in minutes and defaults to 60 when missing or unparsable,
      // so 60 becomes 3600000 ms; -1 is returned only when the project does not exist.
      result = StringUtils.toLong(project.getParameterHandler().getParameter("default.leasing_time"), 60L) * 60 * 1000;
    }

    return result;
  }

  /**
   * Gets the maximum size configured for blobs that may be cached, returned in bytes.
   * 
   * @return int blob max size for caching
   */
  public static int getCachedBlobMaxSize(String projectId) {
    int result = -1;

    final Project project = getProject(projectId);
    if (project != null) {
      result = StringUtils.toInt(project.getParameterHandler().getParameter("large_objects.blob-cache-maxsize"), -1);
    }

    if (-1 == result) {
      result = SysProp.getInteger("reddot.xmaps.blob.caching.maxsize", 128);
    }

    // convert kilobytes to bytes
    result = result * 1024;

    return result;
  }

  /**
   * Returns the maximum timeout to wait for a database connection.
   * 
   * @return long value in milliseconds
   */
  public static long getBlobDeliverTimeout(String projectId) {
    long result = -1;

    final Project project = getProject(projectId);
    if (project != null) {
      result = StringUtils.toLong(project.getParameterHandler().getParameter("large_objects.blobs-timeout-dbconnections"), -1L);
    }

    if (-1 == result) {
      result = SysProp.getLong("reddot.xmaps.blob.delivery.timeout", 1000L);
    }

    return result;
  }

  /**
   * Returns the maximum pool size configured for delivery of blob data.
   * 
   * @return int max db connections
   */
  public static int getBlobsDeliverPoolSize(String projectId) {
    int result = -1;

    final Project project = getProject(projectId);
    if (project != null) {
      result = StringUtils.toInt(project.getParameterHandler().getParameter("large_objects.blobs-max-dbconnections"), -1);
    }

    if (-1 == result) {
      result = SysProp.getInteger("reddot.xmaps.blob.caching.maxcon", 10);
    }

    return result;
  }

  /**
   * Returns the maximum pool size configured for delivery of a single blob.
   * 
   * @return int max db connections
   */
  public static int getSingleBlobDeliverPoolSize(String projectId) {
    int result = -1;

    final Project project = getProject(projectId);
    if (project != null) {
      result = StringUtils.toInt(project.getParameterHandler().getParameter("large_objects.blob-max-dbconnections"), -1);
    }

    if (-1 == result) {
      result = SysProp.getInteger("reddot.xmaps.blob.caching.singleblobmaxcon", 5);
    }

    return result;
  }

  /**
   * Returns a Map with keys (swap type ints) mapped to a String[] containing swap paths and alias.
   * 
   * @param projectId
   * @param considerProject consider project dependencies
   * @return Map (swap type ints) maps to (String[] containing swap paths and alias)
   */
  public static Map<Integer, String[]> getSwapPathsAndAlias(String projectId, boolean considerProject) {
    final ParameterHandler handler = RegistryUtils.getParameterHandler("reddot.idea.configuration.pathproperty.swapping");
    final Map<Integer, String[]> pathMap = getSwapPathsAndAlias(handler, considerProject ? projectId : null);

    return pathMap;
  }

  /**
   * With a null projectId every complete entry is taken; otherwise only entries whose "projects"
   * list names the project. Entries lacking path or swapType are skipped, and a later entry with
   * the same swap type overwrites an earlier one. Values are ordered {alias, path}, alias
   * defaulting to "".
   */
  private static Map<Integer, String[]> getSwapPathsAndAlias(ParameterHandler parameterHandler, String projectId) {
    Map<Integer, String[]> pathMap = new HashMap<Integer, String[]>();

    final List<String> children = parameterHandler.getChildren("");
    for (String child : children) {
      ParameterHandler childHandler = SubTreeParameterHandler.newInstance(parameterHandler, child);

      final String path = childHandler.getParameter("path");
      final String swapTypeValue = childHandler.getParameter("swapType");

      if (!BasicStringTool.isEmptyString(path) && !BasicStringTool.isEmptyString(swapTypeValue)) {
        final int swapType = BasicStringTool.toInt(swapTypeValue);
        String alias = childHandler.getParameter("alias");
        if (alias == null) {
          alias = "";
        }
        if (projectId != null) {
          final String[] values = childHandler.getParameterValues("projects");
          if (values != null) {
            for (String value : values) {
              if (projectId.equals(value)) {
                pathMap.put(swapType, new String[] { alias, path });
              }
            }
          }
        }
        else {
          pathMap.put(swapType, new String[] { alias, path });
        }
      }
    }

    return pathMap;
  }

  /**
   * Returns a set with all projects.
   * 
   * @return Set<String> with all projects
   */
  public static Set<String> getProjectNames() {
    final Projects map = dataStore.get(Projects.class);
    final Set<String> result = new HashSet<String>(map.keySet());
    return result;
  }

  /**
   * Returns a set with all projects.
   * 
   * @return Set<Project> with all projects
   */
  public static Collection<Project> getProjects() {
    final Projects map = dataStore.get(Projects.class);
    final Set<Project> result = new HashSet<Project>(map.values());
    return result;
  }

  public static String getProjectRepository(String projectName, boolean isArchive) {
    String prjRepository = null;
    Project project = getProject(projectName);
    if (project != null) {
      String repository = "lsrepository";
      if (isArchive) {
        repository = "lsarchiverepository";
      }
      prjRepository = project.getParameterHandler().getParameter(repository);
    }

    return prjRepository;
  }

  public static String getProjectDBInstance(String projectName, boolean isArchive) {
    String prjDBInstance = null;
    Project project = getProject(projectName);
    if (project != null) {
      String dbInstance = "lsdbinstance";
      if (isArchive) {
        dbInstance = "lsdbarchiveinstance";
      }

      prjDBInstance = project.getParameterHandler().getParameter(dbInstance);
    }

    return prjDBInstance;
  }

  /**
   * Checks all needed properties to decide whether the given DBIndent is able to use archive
   * databases.
   * 
   * @param dbIdent database indent <code>DBIdent</code>
   * @return true if the archive within the given database is possible otherwise false
   */
  public static boolean getDoArchive(DBIdent dbIdent) {
    boolean result = false;

    final ParameterHandler handler = getProjectArchiveAttribute(dbIdent);
    if (handler != null) {
      final boolean active = !StringUtils.isNegative(handler.getParameter("lsarchiveactive"));
      if (active) {
        String value = handler.getParameter("lsarchiverepository");
        // "--" in lsarchiverepository counts as no archive repository; an archive also needs
        // lsarchiveactive not negative and a non-empty archive DB instance.
        if (value != null && !"--".equals(value)) {
          value = handler.getParameter("lsdbarchiveinstance");
          if (!BasicStringTool.isEmptyString(value)) {
            result = true;
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns a ParameterHandler for the database archive configuration. Keep in mind that the rde
   * databases are configured with the default idea Configuration.
   * 
   * @param dbIdent database indent <code>DBIdent</code>
   * @return ParameterHandler parameter handler on database archive configuration
   */
  private static ParameterHandler getProjectArchiveAttribute(DBIdent dbIdent) {
    ParameterHandler result = null;

    // A null ident and the four RDE idents read the global configuration instead of a project.
    if (dbIdent == null || dbIdent == DBIdent.RDEMASTER || dbIdent == DBIdent.RDEMASTERARCHIVE || dbIdent == DBIdent.RDEUSER || dbIdent == DBIdent.RDEUSERARCHIVE) {
      result = RegistryUtils.getParameterHandler("reddot.idea");
    }

    else {
      final Project project = getProject(dbIdent.getProjectId());
      if (project != null) {
        result = project.getParameterHandler();
      }
    }

    return result;
  }

  /**
   * Checks if the project is configured to use an extra SessionId Cookie
   * 
   * @param projectName name of the project
   * @return true if session id cookie is enabled for the given project
   */
  public static boolean isSessionIDCookieEnabled(String projectName) {
    boolean result = false;

    final Project project = getProject(projectName);
    if (project != null) {
      result = project.isSessionIDCookie();
    }

    return result;
  }

  /**
   * Get the value of a given parameter path of the given project.
   * 
   * @param projectName
   * @param attrPath
   * @return String <code>answer</code> of parameter for the given project
   */
  @Deprecated
  public static String getAttributeValue(String projectName, String attrPath) {
    String result = null;

    final Project project = getProject(projectName);
    if (project != null) {
      result = project.getParameterHandler().getParameter(attrPath);
    }

    return result;
  }

  /**
   * Returns the type of repository under a project for the given projectName and isArchive option
   * 
   * @param projectName
   * @param isArchive
   * @return String type of Repository associated to project.
   */
  public static String getProjectRepositoryType(String projectName, boolean isArchive) {
    String repositoryType = null;
    Project project = getProject(projectName);
    if (project != null) {
      String repository = "lsrepository";
      if (isArchive) {
        repository = "lsarchiverepository";
      }
      String lsRepository = project.getParameterHandler().getParameter(repository);
      if (lsRepository != null) {
        repositoryType = RegistryUtils.getValue("reddot.idea.lsrepo.repositories." + lsRepository);
      }
    }

    return repositoryType;
  }

  /**
   * Is the given locale is a project locale
   *
   * @param projectName
   * @param localeStr
   *
   * @return
   */
  public static boolean isProjectLocale(String projectName, String localeStr) {
    boolean result = false;

    Project project = getProject(projectName);
    // Matching ignores case, and a null or empty locale string is never a project locale.
    if (project != null && !BasicStringTool.isEmptyString(localeStr)) {
      String[] localeArray = project.getLocalesValue();
      for (String localeArray1 : localeArray) {
        if (localeStr.equalsIgnoreCase(localeArray1)) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Get a Set of all Languages of the given Project
   * 
   * @param projectName
   * @return Set of all Languages of the given Project
   */
  public static Set<String> getProjectLocaleSet(String projectName) {
    Set<String> set = new HashSet<String>();
    Project project = getProject(projectName);
    if (project != null) {
      String[] localeArray = project.getLocalesValue();
      set.addAll(Arrays.asList(localeArray));
    }
    return set;
  }

  /**
   * Gets the default project given on configuration
   * 
   * @return String projectID
   */
  public static String getDefaultProject() {
    final String result = registryService.getParameterHandler("reddot.xmaps.default").getParameter("project");
    return result;
  }

  /**
   * Checks whether the given project exists
   * 
   * @return boolean true if the given project is available.
   */
  public static boolean projectExists(final String projectID) {
    boolean result = false;
    // Empty or null ids short-circuit before the data store is consulted.
    if (!BasicStringTool.isEmptyString(projectID)) {
      Project project = getProject(projectID);
      result = (project != null);
    }
    return result;
  }

  /**
   * Returns the names of the existing projects that are used as tag storage project
   * (taggings.{tagging}.tag_storage_project) by an active tagging of any project.
   * 
   * @return Set of tag storage project names
   */
  public static Set<String> getTagTargetProjectNames() {
    Set<String> result = new HashSet<String>();

    final Projects map = dataStore.get(Projects.class);

    for (Project project : map.values()) {
      for (String tagging : project.getParameterHandler().getChildren("taggings")) {
        // Only taggings flagged positive as active count, unlike getTargetProjectNames, which
        // ignores the active flag.
        String active = project.getParameterHandler().getParameter("taggings." + tagging + "." + "tagging_active");
        if (BasicStringTool.isPositive(active)) {
          String tagStorageProject = project.getParameterHandler().getParameter("taggings." + tagging + "." + "tag_storage_project");

          if (!BasicStringTool.isEmptyString(tagStorageProject)) {
            result.add(tagStorageProject);
          }
        }
      }
    }

    // Second pass over the project names; its result is not used
    Set<String> result2 = new HashSet<String>();

    for (String name : getProjectNames()) {
      Project project = getProject(name);
      if (project != null) {
        for (String taggins : project.getParameterHandler().getChildren("taggings")) {
          String active = project.getParameterHandler().getParameter("taggings." + taggins + "." + "tagging_active");
          if (BasicStringTool.isPositive(active)) {
            String tagStorageProject = project.getParameterHandler().getParameter("taggings." + taggins + "." + "tag_storage_project");

            if (!BasicStringTool.isEmptyString(tagStorageProject)) {
              result2.add(tagStorageProject);
            }
          }
        }
      }

    }

    // Keep only projects that exist
    Set<String> validProjectNames = getProjectNames();
    // Drops storage project names that no longer match an existing project.
    result.retainAll(validProjectNames);

    return result;
  }

  /**
   * Create a project attribute by given Name
   * 
   * @param projectName
   * @return project Attribute
   */
  public static Attribute createProjectAttribute(String projectName) {
    // The attribute name is the lowercased, trimmed project name; a default cache config item
    // matching every URL with a time of "60" is added under cache_configs.
    Attribute projectAttr = BAO.Attribute().newAttribute(StringUtils.toLowerCase(projectName).trim());
    AttributeDialogHelper dialogHelper = new AttributeDialogHelper(ProjectConstants.PRJ_PARAMETERS);
    dialogHelper.initForNewItem(projectAttr);
    Attribute cacheAttr = BAO.Attribute().getAttributeByNameNoEx(projectAttr, "cache_configs");
    Attribute dynAttr = BAO.Attribute().newAttribute("item-0");
    Attribute urlAttr = BAO.Attribute().newAttribute("url");
    Attribute leasingAttr = BAO.Attribute().newAttribute("time");
    urlAttr.setValue("*");
    leasingAttr.setValue("60");
    BAO.Attribute().appendChild(dynAttr, urlAttr);
    BAO.Attribute().appendChild(dynAttr, leasingAttr);
    BAO.Attribute().appendChild(cacheAttr, dynAttr);

    return projectAttr;
  }

  /**
   * Unique-name projects encode the whole content name at once; otherwise each "/" separated part
   * is encoded and rejoined with "/", so slashes stay literal. StringTokenizer drops empty parts,
   * so "a//b" becomes "a/b".
   */
  public static void appendEncodedContentName(StringBuilder stringBuilder, String project, String contentName) {
    if (getProjectUniquess(project)) {
      stringBuilder.append(URIHelper.encode(contentName));
    }
    else {
      String delimiter = "";
      StringTokenizer stringTokenizer = new StringTokenizer(contentName, "/");
      while (stringTokenizer.hasMoreElements()) {
        final String token = stringTokenizer.nextToken();
        stringBuilder.append(delimiter).append(URIHelper.encode(token));
        delimiter = "/";
      }
    }
  }

  /**
   * Ensures that everey language has a corresponding date format to be able to analyse user input
   */
  public static void setDateGuessForProjectLocales() {
    final ParameterHandler ph1 = registryService.getParameterHandler("reddot.idea.configuration.pathproperty.languages");
    final ParameterHandler ph2 = registryService.getParameterHandler("reddot.idea.searchservice.dateguess");
    final Set<String> missingLang = new HashSet<String>();
    for (String child : ph1.getChildren("")) {
      final ParameterHandler entry = new SubTreeParameterHandler(ph1, child);
      String lang = entry.getParameter("language");
      if (BasicStringTool.isEmptyString(ph2.getParameter(lang))) {
        missingLang.add(lang);
      }
    }

    if (!missingLang.isEmpty()) {
      RegistryCommitException commitException = null;
      int retry = 0;
      for (; retry < 3; ++retry) {
        commitException = null;
        try {
          RegistryModificationBlock block = registryService.beginModification();
          try {
            ParameterHandler handler = block.getParameterHandler("reddot.idea.searchservice.dateguess");
            for (String languageTag : missingLang) {
              final Locale locale = LocaleUtils.toLocale(languageTag);
              final List<String> patterns = new ArrayList<String>();
              // Only formats that are SimpleDateFormat yield a pattern, so a locale can end up
              // with fewer than four patterns, or an empty array.
              for (int style : new int[] { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL }) {
                final DateFormat dateFormat = DateFormat.getDateInstance(style, locale);
                if (dateFormat instanceof SimpleDateFormat) {
                  patterns.add(((SimpleDateFormat) dateFormat).toPattern());
                }
              }
              handler.setParameter(languageTag, patterns.toArray(new String[patterns.size()]));
            }
          }
          finally {
            // The block is committed in finally, so edits made before an unchecked exception
            // inside the loop are still committed.
            registryService.commitModifcation(block);
          }
        }
        catch (RegistryCommitException ex) {
          commitException = ex;
          logger.info("registry update failed retry={}", ex, retry);
          continue;
        }
        // Reached only when the commit succeeded, ending the retry loop early; commitException
        // stays null then.
        break;
      }
      if (commitException != null) {
        logger.error("registry update failed retry={}", commitException, retry);
      }
    }
  }

  /**
   * Returns the target Projects from given storage
   * 
   * @param prj
   * @return target projects
   */
  public static Set<String> getTargetProjectNames(String prj) {
    Set<String> result = new HashSet<String>();
    for (String name : getProjectNames()) {
      // The project itself is skipped even if it names itself as tag storage.
      if (prj.equals(name)) {
        continue;
      }
      Project project = getProject(name);
      if (project != null) {
        for (String taggins : project.getParameterHandler().getChildren("taggings")) {
          String tagStorageProject = project.getParameterHandler().getParameter("taggings." + taggins + "." + "tag_storage_project");

          if (prj.equals(tagStorageProject)) {
            result.add(name);
          }
        }
      }
    }
    return result;
  }

  /**
   * Resets the tag storage project of all other projects that use the given project as tag storage
   * to the project itself.
   * 
   * @param prj
   */
  public static void deleteTagStorageProject(String prj) {

    Map<String, String> map = new HashMap<String, String>();
    for (String name : getProjectNames()) {
      if (prj.equals(name)) {
        continue;
      }
      Project project = getProject(name);
      if (project != null) {
        for (String taggins : project.getParameterHandler().getChildren("taggings")) {
          String storageProjectPath = "taggings." + taggins + "." + "tag_storage_project";
          String tagStorageProject = project.getParameterHandler().getParameter(storageProjectPath);
          if (prj.equals(tagStorageProject)) {
            map.put(name + "." + storageProjectPath, name);
          }
        }
      }
    }

    if (!map.isEmpty()) {
      RegistryCommitException commitException = null;
      int retry = 0;
      // Same three-attempt retry as the date guess update; the map is built once, outside the
      // loop, and reapplied on each attempt.
      for (; retry < 3; ++retry) {
        commitException = null;
        try {
          RegistryModificationBlock block = registryService.beginModification();
          try {
            ParameterHandler handler = block.getParameterHandler("reddot.xmaps.projects");
            for (Map.Entry<String, String> entry : map.entrySet()) {
              handler.setParameter(entry.getKey(), entry.getValue());
            }
          }
          finally {
            registryService.commitModifcation(block);
          }
        }
        catch (RegistryCommitException ex) {
          commitException = ex;
          logger.info("registry update failed retry={}", ex, retry);
          continue;
        }
        break;
      }
      if (commitException != null) {
        logger.error("registry update failed.", commitException);
      }
    }
  }

  public static boolean isCachePolicyContent(String projectId, String content) {
    boolean result = false;

    Project project = getProject(projectId);
    if (project != null) {
      result = project.isCachePolicyContent(content);
    }

    return result;
  }

  public static void removeCachePolicy(String projectId, String content) {
    Project project = getProject(projectId);
    if (project != null) {
      project.removeCachePolicy(content);
    }
  }
}
