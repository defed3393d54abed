/*
 * Builds the server's configuration from a startup.conf file and from a database attribute tree
 * described as LSCONFIGURATION, and writes parameters and categories back into that tree. Loading
 * runs loadStartupConf first, then, unless startup.conf sets skip.lsconfig, adds the global
 * parameters under config.global and the instance parameters under config.instance.<alias>; the
 * global step also inserts a fixed set of built-in defaults for keys still absent. Each stored
 * parameter is a subtree named after its key with dots turned into underscores, holding eleven
 * field children, and categories are stored under categories with nested childs subtrees. The
 * static onlystartupconf flag is shared by all instances and is set as a side effect of
 * loadStartupConf, so that call has to come before the decision to read the database layers.
 */
package de.elvotec.config.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.config.model.ConfigurationParameterField;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseService;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.StartupConfConverter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@RevisionInfo (revision = "$Revision: 66723 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LsConfigurationHelper
{
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    // Joins several values or field options into one stored string; persist writes with it and
    // getMultiValue splits on it. String.split takes a regular expression, and a lone semicolon
    // matches literally.
    private static final String REGISTRY_VALUE_SEPARATOR = ";";

    // Description of the Attributes row that holds the whole configuration tree; every lookup
    // query in this class binds this string as its single String filter parameter.
    public static final String TARGET_ATTRIBUTES_TREE = "LSCONFIGURATION";

    // Number of field children a stored parameter node has, matching the eleven names accepted by
    // isAttributeName; addConfigurationParameter treats any children beyond this count as nested
    // entries. Example: a node with 13 children holds 11 fields plus 2 nested nodes.
    protected static final int CONFIGPARAM_ATTRIBUTES_COUNT = 11;

    // Static, so shared by every helper instance; loadStartupConf sets it from skip.lsconfig, and
    // it keeps its last value when startup.conf is missing or yields no properties.
    protected static boolean onlystartupconf = false;

    // Installer properties used by getServerInstanceAlias to resolve variables such as
    // ${SERVER_ALIAS} in the instance alias; null when built with the boolean constructor.
    private final Properties installerProperties;

    /**
     * Returns an instance of the LsConfigurationHelper
     */
    public LsConfigurationHelper(boolean update)
    {
        // With null installer properties, getServerInstanceAlias hands null to
        // ConfigurationHelper.replaceVariables when resolving the alias.
        this.installerProperties = null;

    }
    
    /**
     * Returns an instance of the LsConfigurationHelper
     * 
     * @throws IOException
     */
    public LsConfigurationHelper() throws IOException
    {
        // Installer properties are read eagerly; an IOException while loading them aborts
        // construction.
        this.installerProperties = ConfigurationHelper.loadInstallerProperties();
    }

    /**
     * Returns the base attributes for the Ls configuration
     */
    public Attributes getLsConfigurationAttributes(TransactionHandler tha)
    {
        // Looks up the single Attributes row whose description is LSCONFIGURATION in the master
        // database; the filter compares one field with a String parameter, which getFirst binds to
        // TARGET_ATTRIBUTES_TREE.
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);        
        Query query = database.newDaoQuery(45);
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
        Attributes storedConfigAttrs = (Attributes)database.getFirst(tha, query, LsConfigurationHelper.TARGET_ATTRIBUTES_TREE, 0);
        // When the tree does not exist yet, it is created and persisted in a separate transaction
        // that commits when its try block closes, and then fetched again through the caller's
        // handler instead of returning the newly built object.
        if (storedConfigAttrs == null)
        {
            try (final TransactionHandler tha2 = database.newTransactionHandler()) {
                tha2.beginIfFirst();
                storedConfigAttrs = BAO.Attributes().newAttributes();
                storedConfigAttrs.setDescription(LsConfigurationHelper.TARGET_ATTRIBUTES_TREE);
                database.makePersistent(tha2, storedConfigAttrs, 0);
                tha2.commitOnCleanup();
            }
            storedConfigAttrs = (Attributes)database.getFirst(tha, query, LsConfigurationHelper.TARGET_ATTRIBUTES_TREE, 0);
        }

        return storedConfigAttrs;
    }

    /**
     * Returns the base attributes for the Ls configuration
     */
    public Attributes getLsConfigurationAttributes()
    {
        // Passes a null handler straight through to database.getFirst.
        return getLsConfigurationAttributes(null);
    }

    /**
     * Returns the initial configuration parameter loaded in the startup.conf
     */
    protected LsConfiguration loadStartupConf()
    {
        File startupconf = FileNames.getStartupConf();
        // A missing or unreadable startup.conf yields an empty configuration and leaves
        // onlystartupconf unchanged.
        if (startupconf.exists() && startupconf.canRead())
        {

            StartupConfConverter converter = new StartupConfConverter();
            LsConfiguration lsconfig = converter.getStartupConfConfiguration(startupconf);
            // The encoding is validated here and again after each database layer in
            // loadConfigurationParameters, because a later layer can replace the default encoding
            // parameter.
            checkConfigurationParameterEncoding(lsconfig);
            Properties props = converter.getProperties();
            if (props != null)
            {
                // skip.lsconfig=true makes loadLsConfiguration skip both database layers; a
                // properties object without that key resets the flag to false.
                LsConfigurationHelper.onlystartupconf = Boolean.parseBoolean(props.getProperty("skip.lsconfig", "false"));
            }
            return lsconfig;
        }
       return new LsConfiguration();
    }

    /**
     * Returns the global configuration parameter loaded in the DB
     */
    public LsConfiguration loadGlobalConfiguration(Attributes storedattrs, String regkey, LsConfiguration lsconfig)
    {
        try
        {
            // If regkey is absent, getAttributeByName throws AttributeException; the catch below
            // only traces it and lsconfig is returned without categories and without the built-in
            // defaults added further down.
            Attribute globalconfigattr = BAO.Attributes().getAttributeByName(storedattrs, regkey);
            loadConfigurationParameters(lsconfig, globalconfigattr, regkey);
            // Categories are read from the parent of the global node, so for regkey config.global
            // they come from config.categories, the place createInitialConfig writes them.
            List<ConfigurationCategory> categories = loadConfigurationCategories(globalconfigattr.getParent());
            lsconfig.setCategories(categories);
            String SECURITY = "Security";
            // A Security top-level category is appended only when no loaded top-level category
            // already has exactly that name.
            boolean buildSecurityCategory = true;
            for (ConfigurationCategory category : lsconfig.getCategories())
            {
               if (SECURITY.equals(category.getName()))
               {
                  buildSecurityCategory = false;
                  break;
               }
            }
            if (buildSecurityCategory)
            {
               ConfigurationCategory category = new ConfigurationCategory(SECURITY);
               lsconfig.getCategories().add(category);
            }
            // A parameter whose category contains Security after its first character, e.g.
            // System.Security, is moved to the top-level Security category; a category starting
            // with Security gives index 0 and keeps its value.
            for (ConfigurationParameter configurationParameter : lsconfig.getAllParameter())
            {
                if (configurationParameter.getCategory().indexOf(SECURITY) > 0)
                {
                   configurationParameter.setCategory(SECURITY);
                }
            }

           // Each block below adds a built-in default only when no loaded layer defines the key,
           // so values from startup.conf or the database are kept; the null check before addParam
           // means addParam always takes its create branch here.
           if (lsconfig.getParameter("reddot.xmaps.masterservlet.supported.http.verbs") == null)
           {
              // Default list of allowed HTTP methods for this servlet, stored as one
              // comma-separated value in the Security category.
              ConfigurationParameter param = addParam(lsconfig, "reddot.xmaps.masterservlet.supported.http.verbs", "GET,POST,HEAD,OPTIONS",
                    SECURITY, false);
              param.setDescription("");
              param.setRestartrequired(false);
              param.setActive(true);
           }
 

            if (lsconfig.getParameter("reddot.idea.masterservlet.supported.http.verbs") == null)
            {
                ConfigurationParameter param = addParam(lsconfig, "reddot.idea.masterservlet.supported.http.verbs", "GET,POST,HEAD",
                        SECURITY, false);
                param.setDescription("");
                param.setRestartrequired(false);
                param.setActive(true);
            }
 
            if (lsconfig.getParameter("reddot.idea.https.required") == null)
            {
                ConfigurationParameter param = addParam(lsconfig, "reddot.idea.https.required", "false", SECURITY, false);
                param.setDescription("");
                param.setRestartrequired(false);
                param.setActive(true);
            }

           if (lsconfig.getParameter("reddot.idea.iprange") == null)
           {
              // Empty default; addParam stores the empty string as both the single value and the
              // default value.
              ConfigurationParameter param = addParam(lsconfig, "reddot.idea.iprange", "", SECURITY, false);
              param.setDescription("");
              param.setRestartrequired(false);
              param.setActive(true);
           }
            
            if (lsconfig.getParameter("reddot.dynament.xss-encoding") == null)
            {
                ConfigurationParameter param = addParam(lsconfig, "reddot.dynament.xss-encoding", "false", SECURITY, false);
                param.setDescription("");
                param.setRestartrequired(false);
                param.setActive(true);
            }
            if (lsconfig.getParameter("reddot.imex.ignoredroles") == null)
            {
                // The role names are joined with commas into one value, e.g.
                // CISExternalPreviewDebug,CISUser,..., so the list is stored as a single string;
                // this default goes to the System category, not Security.
                String[] ignoredRoles = new String[] { "CISExternalPreviewDebug", "CISUser", "XmapsAdministrator", "XmapsCreator",
                        "XmapsCreatorInGroup", "XmapsEditor", "XmapsProjectAdministrator" };
                ConfigurationParameter param = addParam(lsconfig, "reddot.imex.ignoredroles", StringUtils.join(ignoredRoles, ','), "System", false);
                param.setDescription("Ignored obsolete roles at user import.");
                param.setRestartrequired(false);
                param.setActive(true);
            }
            if (lsconfig.getParameter("email.attachment.storageType") == null )
            {
               ConfigurationParameter param = addParam(lsconfig, "email.attachment.storageType", "string", "System", false);

               param.setDescription("");
               param.setRestartrequired(true);
               param.setActive(true);
               // Turns the field into an options list with string and blob; the default string is
               // the first option, and this entry is marked as needing a restart.
               param.getField().setType("optionslist");
               param.getField().setOptions(new String[] { "string", "blob" });

            }

            if (lsconfig.getParameter("reddot.logging.sap") == null)
            {
               ConfigurationParameter param = addParam(lsconfig, "reddot.logging.sap", "false", "System.Logging", false);

               param.setDescription("");
               param.setRestartrequired(false);
               param.setActive(true);

            }

            if (lsconfig.getParameter("reddot.idea.xsrf.pattern") == null)
            {
               // The three token parameters work together: the pattern selects between keeping a
               // count of last valid tokens (default 5) and a validity timeout in minutes (default
               // 2).
               ConfigurationParameter param = addParam(lsconfig, "reddot.idea.xsrf.pattern", "tokens", "Security", false);

               param.setDescription("Token validity pattern: list of last valid tokens or timeout");
               param.setRestartrequired(false);
               param.setActive(true);
               param.getField().setType("optionslist");
               param.getField().setOptions(new String[] { "tokens", "timeout" });

            }
            if (lsconfig.getParameter("reddot.idea.xsrf.tokens") == null)
            {
               ConfigurationParameter param = addParam(lsconfig, "reddot.idea.xsrf.tokens", "5", "Security", false);

               param.setDescription("Number of last valid tokens");
               param.setRestartrequired(false);
               param.setActive(true);

            }
            if (lsconfig.getParameter("reddot.idea.xsrf.timeout") == null)
            {
               ConfigurationParameter param = addParam(lsconfig, "reddot.idea.xsrf.timeout", "2", "Security", false);

               param.setDescription("Timeout for token validity in minutes");
               param.setRestartrequired(false);
               param.setActive(true);

            }
            if (lsconfig.getParameter("reddot.importdm.keepemptycontent") == null)
            {
               ConfigurationParameter param = addParam(lsconfig, "reddot.importdm.keepemptycontent", "false", "System", false);
               param.setDescription("");
               param.setRestartrequired(false);
               param.setActive(true);
            }

            if (lsconfig.getParameter("reddot.portalapp.paramTransferEncoding") == null) {
               // addParam sets active to true, so the setActive(false) that follows makes this
               // empty-valued parameter inactive.
               ConfigurationParameter param = addParam(lsconfig, "reddot.portalapp.paramTransferEncoding", "", "System", false);
               param.setRestartrequired(false);
               param.setActive(false);
            }
            if (lsconfig.getParameter("reddot.http.convert.json.strategy") == null)
            {
               // Added inactive and requiring a restart; functional is the first of four listed
               // options.
               ConfigurationParameter param = addParam(lsconfig, "reddot.http.convert.json.strategy", "functional", "XML", false);
               param.setRestartrequired(true);
               param.setActive(false);
               param.getField().setType("optionslist");
               param.getField().setOptions(new String[] { "functional", "algebraic", "plain", "custom" });
            }
            if (lsconfig.getParameter("reddot.http.convert.json.customclass") == null)
            {
               // Like the strategy parameter above, added inactive in the XML category with
               // restart required.
               ConfigurationParameter param = addParam(lsconfig, "reddot.http.convert.json.customclass", "fullQualifiedCustomClassname", "XML", false);
               param.setRestartrequired(true);
               param.setActive(false);
            }
            
            return lsconfig;
        }
        catch (AttributeException e)
        {
            //ok (key not found)
            logger.trace("", e);
        }
        // Reached only after an AttributeException; lsconfig may already hold parameters if the
        // exception came after loading had begun.
        return lsconfig;
    }

   /**
    * Add configuration parameter to LSConfiguration. If parameter already exists, nothing changes.
    * 
    *  
    * @param lsconfig
    * @param key
    * @param value
    * @param category category of the configuration parameter
    * @param overwriteExisting If <code>true</code>, overwrite existing parameter
    * @return New parameter or existing parameter
    */
   private static ConfigurationParameter addParam(LsConfiguration lsconfig, String key, String value, String category, boolean overwriteExisting)
   {
      // Looks up the key first; for an existing key with overwriteExisting false nothing is
      // changed and the existing parameter is returned, so the caller's following setters act on
      // that parameter.
      ConfigurationParameter param = lsconfig.getParameter(key);

      if (param == null)
      {
         param = new ConfigurationParameter();
         param.setKey(key);
         // A null category leaves the new parameter's category unset.
         if (category != null)
         {
            param.setCategory(category);
         }
         // The value becomes both the sole value and the default, and active is forced to true in
         // both the create and the overwrite branch.
         param.setValues(new String[] { value });
         param.setDefaultvalue(value);
         param.setActive(true);
         lsconfig.addParameter(param);
      }
      else if (overwriteExisting)
      {
         param.setValues(new String[] { value });
         param.setDefaultvalue(value);
         param.setActive(true);
      }

      return param;
   }
   
   /**
    * Returns all local configuration parameters of the given instancealias loaded in the DB. The names of local configuration parameter must be the
    * instancealias separated by '_'
    */
   public LsConfiguration loadLocalConfiguration(Attributes storedattrs, String instancealias, LsConfiguration lsconfig,
      TransactionHandler parentHandler)
   {
      // A null alias skips the local layer and returns lsconfig unchanged.
      if (instancealias == null)
      {
         return lsconfig;
      }
      // The path is config.instance.<alias>; getServerInstanceAlias has already turned dots in the
      // alias into underscores, so the alias stays one segment of this dotted path.
      String regkey = "config.instance." + instancealias;
      try
      {
        Attribute config = BAO.Attributes().getAttributeByName(storedattrs,regkey);
        loadConfigurationParameters(lsconfig, config, regkey);
        // Unlike the global layer, categories here are read from the instance node itself, not
        // from its parent.
        List<ConfigurationCategory> categories = loadConfigurationCategories(config);
        lsconfig.setCategories(categories);
      }
      catch (AttributeException e)
      {
         //ok (key not found)
         logger.warn("LsConfigurationHelper.loadLocalConfiguration {}", instancealias);
         logger.debug("LsConfigurationHelper.loadLocalConfiguration {}", e, instancealias);
      }
      return lsconfig;
   }

    /**
     * Returns all configuration parameters of the ls instance. The returned configuration parameters consists of these sources
     * 1) startup.conf
     * 2) global configuration parameters
     * 3) local configuration parameter depending on the instancealias
     */
    public LsConfiguration loadLsConfiguration(Attributes storedattrs, TransactionHandler parentHandler)
    {
        // Resolves the alias through system and installer properties on every call, then runs the
        // layered load.
        return loadLsConfiguration(storedattrs, getServerInstanceAlias(), parentHandler);
    }

    protected String getServerInstanceAlias()
    {
        // Falls back to the literal ${SERVER_ALIAS} when the system property is unset, which
        // replaceVariables then resolves from the installer properties.
        String result = SysProp.getProperty("reddot.liveserver.alias", "${SERVER_ALIAS}");

        result = ConfigurationHelper.replaceVariables(this.installerProperties, result);

        // Dots become underscores, e.g. a.b.c becomes a_b_c, matching the single path segment used
        // under config.instance.
        return BasicStringTool.replace(result, ".", "_");

    }

    /**
     * Returns all configuration parameters of the ls instance. The returned configuration parameters consists of these sources
     * 1) startup.conf
     * 2) global configuration parameters
     * 3) local configuration parameter depending on the instancealias
     */
    public LsConfiguration loadLsConfiguration(Attributes storedattrs, String instancealias, TransactionHandler parentHandler)
    {
        // Order matters: loadStartupConf supplies the base parameters and also sets
        // onlystartupconf, which is read right after; the global layer with its defaults is then
        // added, and the local layer last.
        LsConfiguration lsconfig = loadStartupConf();

        if (!LsConfigurationHelper.onlystartupconf)
        {
            loadGlobalConfiguration(storedattrs, "config.global", lsconfig);
            loadLocalConfiguration(storedattrs, instancealias, lsconfig, parentHandler);
        }
        return lsconfig;
    }

    /**
     * Load the configuration parameters of the given base attribute.
     */
    protected void loadConfigurationParameters(LsConfiguration lsconfig, Attribute baseattr, String baseregkey)
    {
            // Reads all parameters below baseattr recursively, then re-validates the default
            // encoding, since the layer just loaded may have replaced it.
            addConfigurationParameter(lsconfig, baseattr);
            checkConfigurationParameterEncoding(lsconfig);
    }

    /**
     * Returns the value of the sub attribute with the given name, or null if the sub attribute does not exist.
     */
    protected String getValue(String attrname, Attribute baseattr)
    {
        String result = null;
        // Uses the NoEx lookup so a missing child yields null instead of an exception.
        Attribute child = BAO.Attribute().getAttributeByNameNoEx(baseattr, attrname);
        if (child != null)
        {
            result = child.getValue();
        }
        return result;
    }

    /**
     * Returns the sub values of the sub attribute with the given name. If the value contains multiple subvalues, return these
     * sub values as a array. If the sub attribute does not exist, null is returned.
     */
    protected String[] getMultiValue(String attrname, Attribute baseattr)
    {
        String value = getValue(attrname, baseattr);
        if (value == null)
        {
            return null;
        }
        // Splitting on the separator gives e.g. string;blob → [string, blob]; an empty stored
        // value gives a one-element array holding an empty string, as String.split does.
        return value.split(REGISTRY_VALUE_SEPARATOR);
    }

    /**
     * Add the configuration parameter to the given configuration parameter list. The configuration parameter will be read from
     * the registry value of the given attribute.
     * If the value of registry attribute 'key' exists, the root values of the given registry attribute are the values of the
     * configuration parameter, otherwise the sub attributes contain the configuration parameter.
     */
    protected void addConfigurationParameter(LsConfiguration lsconfig, Attribute base)
    {
        // A node without children is neither a parameter nor a group and is ignored, which also
        // ends the recursion at plain leaf values.
        if (base.childsIsEmpty())
        {
            return;
        }
        // A key child marks the node as a parameter; without it the node is taken as a group and
        // every child is recursed into in the else branch.
        String key = getValue("key", base);
        if (key != null)
        {
            ConfigurationParameter configparam = new ConfigurationParameter();
            configparam.setKey(key);
            configparam.setName(getValue("name", base));
            // The stored values string is kept whole as the only element of the values array.
            configparam.setValues(new String[] { getValue("values", base) });
            configparam.setDefaultvalue(getValue("default", base));
            configparam.setDescription(getValue("description", base));
            configparam.setCategory(getValue("category", base));
            configparam.setHelpkey(getValue("helpkey", base));

            Attribute fieldchild = BAO.Attribute().getAttributeByName(base, "field");

            ConfigurationParameterField field = new ConfigurationParameterField();
            // type and options are read from the field subtree, not from base itself.
            field.setType(getValue("type", fieldchild));
            field.setOptions(getMultiValue("options", fieldchild));
            configparam.setField(field);

            // Boolean.parseBoolean gives false for a missing (null) or non-true value, so absent
            // flags, including active, load as false.
            configparam.setRestartrequired(Boolean.parseBoolean(getValue("restartrequired", base)));
            configparam.setReadonly(Boolean.parseBoolean(getValue("readonly", base)));
            configparam.setActive(Boolean.parseBoolean(getValue("active", base)));
            lsconfig.putParameter(configparam);

            // check whether the registry attribute contains sub attributes.
            // if the number of sub attributes is larger than 11 the attributes contain other sub attributes;
            // these are loaded as further configuration parameters.
            int childsize = base.childsSize();
            // Example: a parameter node with exactly 11 field children stops here; with 13, the
            // loop visits all 13 but recurses only into the 2 whose names are not field names.
            if (childsize > CONFIGPARAM_ATTRIBUTES_COUNT)
            {
                for (int i = 0; i < base.childsSize(); i++)
                {
                    Attribute child = base.childsGet(i);
                    String childname = child.getName();
                    if (!isAttributeName(childname))
                    {
                        addConfigurationParameter(lsconfig, child);
                    }
                }
            }
        }
        else
        {
            // Group node: each child is handled by the same method, so groups and parameters can
            // nest to any depth.
            for (int i = 0; i < base.childsSize(); i++)
            {
                Attribute child = base.childsGet(i);
                addConfigurationParameter(lsconfig, child);
            }
        }
    }

    /**
     * Returns true if the given name is the name of a configuration parameter attribute (xs:element), otherwise false.
     */
    protected boolean isAttributeName(String name)
    {
        // The eleven names are the children persist writes for each parameter; any other child
        // name under a parameter node is treated as a nested entry.
        return "key".equals(name) || "name".equals(name) || "values".equals(name) || "default".equals(name) || "description".equals(name)
                || "category".equals(name) || "helpkey".equals(name) || "field".equals(name) || "restartrequired".equals(name)
                || "readonly".equals(name) || "active".equals(name);
    }

    /**
     * Returns true if an active configuration parameter with the key of the given configparam exists.
     */
    protected boolean activeConfigParameterExists(Attribute baseattr, ConfigurationParameter configparam, String baseregkey)
    {
        boolean result = false;
        StringBuilder targetregkey = new StringBuilder(baseregkey);
        // A non-empty prefix is joined with a dot; with the empty prefix used by persist, key
        // a.b.c is looked up as a_b_c directly under baseattr.
        if (baseregkey.length() > 0)
        {
            targetregkey.append('.');
        }
        targetregkey.append(configparam.getKey().replace('.', '_'));
        Attribute attr = BAO.Attribute().getAttributeByNameNoEx(baseattr, targetregkey.toString());
        if (attr != null)
        {
            // True only when the stored active child parses as true; a missing node, a missing
            // active child or any other value gives false.
            String activestr = getValue("active", attr);
            result = Boolean.parseBoolean(activestr);
        }
        return result;
    }

    /**
     * Persists the configuration parameters. Existing active configuration parameters are skipped unless force is set.
     * Unless update is set, child attributes that do not belong to a configuration parameter are removed.
     */
    public void persist(LsConfiguration lsconfig, Attribute baseattr, String baseregkey, boolean force, boolean update)
    {
        List<ConfigurationParameter> configparams = lsconfig.getAllParameterSorted(2);
        // The existence check and the write use an empty prefix, so entries go directly under
        // baseattr.
        String attribname = "";
        // paramsSet collects the child names to keep, both written and skipped ones, so the
        // cleanup below spares active entries that were not rewritten.
        Set<String> paramsSet = new HashSet<>();
        for (ConfigurationParameter configparam : configparams)
        {
            // Without force, a parameter already stored as active is left as stored; missing or
            // inactive entries are written from lsconfig.
            if (force || !activeConfigParameterExists(baseattr, configparam, attribname))
            {
                persist(configparam, baseattr, attribname, paramsSet);
            }
            else
            {
               // Builds the same child name that persist(ConfigurationParameter...) would record,
               // so the keep set matches the stored child names exactly.
               StringBuilder targetregkey = new StringBuilder(attribname);
               if (attribname.length() > 0)
               {
                  targetregkey.append('.');
               }
               targetregkey.append(StringTool.replace(configparam.getKey(), ".", "_"));
               paramsSet.add(targetregkey.toString());
            }
        }
        // With update false, every direct child of baseattr not in paramsSet is removed through
        // the iterator, deleting stored parameters that lsconfig no longer has; with update true
        // they stay.
        if (!update)
        {
           for (Iterator<Attribute> iterator = baseattr.childsIterator(); iterator.hasNext();)
           {
              Attribute childAttr = iterator.next();
              // Written and skipped names are recorded without prefix, as the child names are.
              if (!paramsSet.contains(childAttr.getName()))
              {
                 iterator.remove();
              }
           }
        }
        lsconfig.getAllParameterSorted(1);
    }

    // Non-forced, non-update write: stored active entries are kept and stored entries missing from
    // lsconfig are removed.
    private void persist(LsConfiguration lsconfig, Attribute baseattr, String baseregkey)
    {
       persist(lsconfig, baseattr, baseregkey, false, false);
    }

    /**
     * Persists the configuration categories under the given regkey and removes categories that no longer exist.
     */
    public void persistConfigurationCategories(LsConfiguration lsconfig, Attribute baseattr, String baseregkey)
    {
        List<ConfigurationCategory> categories = lsconfig.getCategories();
        // The encoding is validated even though only categories are written here;
        // createInitialConfig and updateInitialConfig call this before persist, so a corrected
        // encoding value is what persist later writes.
        checkConfigurationParameterEncoding(lsconfig);
        Set<String> categoryNames = new HashSet<>();
        // Each top-level category is written under baseregkey.<name>, and its name is recorded for
        // the pruning step.
        if (categories.size() > 0)
        {
            for (ConfigurationCategory child : categories)
            {
                categoryNames.add(child.getName());
                persistConfigurationCategory(child, baseattr, baseregkey);
            }
        }
        // baseregkey is resolved relative to baseattr; children of that node not written in this
        // call are removed, so categories dropped from lsconfig disappear from storage, and a
        // missing node means nothing to prune.
        Attribute categoriesAttr = BAO.Attribute().getAttributeByNameNoEx(baseattr, baseregkey);
        if (categoriesAttr != null)
        {
            for (Iterator<Attribute> iterator = categoriesAttr.childsIterator(); iterator.hasNext();)
            {
                Attribute catAttr = iterator.next();
                if (!categoryNames.contains(catAttr.getName()))
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Persists the configuration category and its child categories under the given regkey.
     */
    protected void persistConfigurationCategory(ConfigurationCategory category, Attribute baseattr, String baseregkey)
    {
        try
        {
            // The category node's own value is its help key and its description is a child, e.g.
            // category System under categories becomes categories.System with child
            // categories.System.description.
            String catkey = baseregkey + '.' + category.getName();
            createAttribute(baseattr, catkey, category.getHelpkey());
            String desckey = catkey + '.' + "description";
            createAttribute(baseattr, desckey, category.getDescription());
            Set<String> categoryNames = new HashSet<>();

            // Subcategories go under catkey.childs and recurse with that path as prefix, e.g.
            // categories.System.childs.Logging.
            String childtree = catkey + '.' + "childs";
            if (category.hasChilds())
            {
                List<ConfigurationCategory> childs = category.getChilds();
                for (ConfigurationCategory child : childs)
                {
                    persistConfigurationCategory(child, baseattr, childtree);
                    categoryNames.add(child.getName());
                }
            }
            // Stale subcategories below childs are pruned the same way as top-level ones in
            // persistConfigurationCategories.
            Attribute categoriesAttr = BAO.Attribute().getAttributeByNameNoEx(baseattr, childtree);
            if (categoriesAttr != null)
            {
                for (Iterator<Attribute> iterator = categoriesAttr.childsIterator(); iterator.hasNext();)
                {
                    Attribute catAttr = iterator.next();
                    if (!categoryNames.contains(catAttr.getName()))
                    {
                        iterator.remove();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure within this category, including pruning, is only traced, so the caller's
            // loop goes on with the remaining sibling categories.
            logger.trace("", e);
        }
    }

    /**
     * Load all configuration categories of the given configuration
     */
    public List<ConfigurationCategory> loadConfigurationCategories(Attribute configattr)
    {
        // Each direct child of the categories node becomes a top-level category; a missing node
        // yields an empty list, and an exception returns the categories read so far.
        List<ConfigurationCategory> categories = new ArrayList<>();
        try
        {
            Attribute categoriesattr = BAO.Attribute().getChildByNameNoEx(configattr, "categories");
            if (categoriesattr != null)
            {
                Iterator<Attribute> childiter = BAO.Attribute().getChildIterator(categoriesattr);
                while (childiter.hasNext())
                {
                    Attribute childattr = childiter.next();
                    categories.add(loadConfigurationCategory(childattr, null));
                }
            }
        }
        catch (Exception e)
        {
            logger.trace("", e);
        }
        return categories;
    }

    // Mirrors persistConfigurationCategory: the node value becomes the help key, the description
    // child the description, and every child of childs is read recursively with this category as
    // parent.
    private ConfigurationCategory loadConfigurationCategory(Attribute currentcategory, ConfigurationCategory parent)
    {
        ConfigurationCategory cat = new ConfigurationCategory();
        if (parent != null)
        {
            cat.setParent(parent);
        }
        String childname = currentcategory.getName();
        cat.setName(childname);
        cat.setHelpkey(currentcategory.getValue());
        Attribute desc = BAO.Attribute().getChildByNameNoEx(currentcategory, "description");
        if (desc != null)
        {
            cat.setDescription(desc.getValue());
        }
        Attribute childs = BAO.Attribute().getChildByNameNoEx(currentcategory, "childs");
        if (childs != null)
        {
            for (Iterator<Attribute> iter = childs.childsIterator(); iter.hasNext();)
            {
                Attribute childcat = iter.next();
                cat.addChild(loadConfigurationCategory(childcat, cat));
            }
        }
        return cat;
    }

    /**
     * Persists the configuration parameter with the given regkey.
     */
    protected void persist(ConfigurationParameter configparam, Attribute baseattr, String baseregkey, Set<String> keySet)
    {
        try
        {
            // Child paths are built by truncating the builder back to targetregkeylen before each
            // suffix, e.g. prefix empty and key a.b give a_b.name, a_b.key, a_b.values and so on.
            StringBuilder targetregkey = new StringBuilder(baseregkey);
            if (baseregkey.length() > 0)
            {
                targetregkey.append('.');
            }
            targetregkey.append(StringTool.replace(configparam.getKey(), ".", "_"));
            int targetregkeylen = targetregkey.length();
            // The name is recorded before any write, so the caller's cleanup keeps this child even
            // if a write below fails.
            keySet.add(targetregkey.toString());

            StringBuilder childkey = new StringBuilder(targetregkey.toString());
            childkey.append('.');
            childkey.append("name");
            createAttribute(baseattr, childkey.toString(), configparam.getName());
            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("key");
            createAttribute(baseattr, childkey.toString(), configparam.getKey());
            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("values");
            // Several values are joined with the separator into one stored string.
            createAttribute(baseattr, childkey.toString(), configparam.getValuesStr(REGISTRY_VALUE_SEPARATOR));
            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("default");
            createAttribute(baseattr, childkey.toString(), configparam.getDefaultvalue());
            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("description");
            createAttribute(baseattr, childkey.toString(), configparam.getDescription());
            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("category");
            createAttribute(baseattr, childkey.toString(), configparam.getCategory());
            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("helpkey");
            createAttribute(baseattr, childkey.toString(), configparam.getHelpkey());

            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("field");
            // field is a nested node: fieldkeylen marks a_b.field, so type and options are written
            // as a_b.field.type and a_b.field.options.
            int fieldkeylen = childkey.length();
            childkey.append('.');
            childkey.append("type");
            createAttribute(baseattr, childkey.toString(), configparam.getField().getType());
            childkey.delete(fieldkeylen,childkey.length());
            childkey.append('.');
            childkey.append("options");
            createAttribute(baseattr, childkey.toString(), configparam.getField().getOptionsStr(REGISTRY_VALUE_SEPARATOR));

            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("restartrequired");
            // Flags are stored as the strings true or false, which addConfigurationParameter reads
            // back with Boolean.parseBoolean.
            createAttribute(baseattr, childkey.toString(), Boolean.toString(configparam.isRestartrequired()));
            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("readonly");
            createAttribute(baseattr, childkey.toString(), Boolean.toString(configparam.isReadonly()));
            childkey.delete(targetregkeylen,childkey.length());
            childkey.append('.');
            childkey.append("active");
            createAttribute(baseattr, childkey.toString(), Boolean.toString(configparam.isActive()));
        }
        catch (Exception e)
        {
            // A failure stops writing the remaining fields of this parameter only; the calling
            // loop continues with the next parameter.
            logger.trace("", e);
        }
    }

    /**
     * Sets the value of the attribute at the given path relative to the given base attribute.
     */
    protected void createAttribute(Attribute baseattr, String attributepath, String attributevalue)
    {
         // Every stored value in this class is written through here with a dotted path relative to
         // baseattr.
         BAO.Attribute().setAttrValue(baseattr,attributepath,attributevalue);
    }

    /**
     * Returns a root category containing the main categories of the given configuration.
     * @param config
     * @return
     */
    public ConfigurationCategory getCategoriesFromLsConfiguration(LsConfiguration config)
    {
        // Each main category's parent is reassigned to the new root, which changes the category
        // objects still held by config.
        ConfigurationCategory root = new ConfigurationCategory("root");
        List<ConfigurationCategory> configurationcategories = config.getCategories();
        for (ConfigurationCategory maincat : configurationcategories)
        {
            maincat.setParent(root);
            root.addChild(maincat);
        }
        return root;
    }

    /**
     * Returns the base attributes of all global configuration parameter
     */
    public Attribute getGlobalConfigurationBaseAttribute(TransactionHandler handler)
    {
        Attribute config = null;
        try
        {
            // Returns null when config.global is absent; getLsConfigurationAttributes may create
            // an empty tree as a side effect.
            config = BAO.Attributes().getAttributeByName(getLsConfigurationAttributes(handler),"config.global");
        }
        catch (AttributeException e)
        {
            logger.trace("", e);
        }

        return config;
    }

    public Attribute getConfigurationCategoriesBaseAttribute(TransactionHandler handler)
    {
        Attribute config = null;
        try
        {
            // Same lookup as for config.global, but for the categories node; null when absent.
            config = BAO.Attributes().getAttributeByName(getLsConfigurationAttributes(handler),"config.categories");
        }
        catch (AttributeException e)
        {
            logger.trace("", e);
        }

        return config;
    }
    /**
     * Returns the base attribute of the configuration categories
     */
    public Attribute getConfigurationCategoriesBaseAttribute()
    {
        return getConfigurationCategoriesBaseAttribute(null);
    }

    /**
     * Returns the base attributes of all global configuration parameter
     */
    public Attribute getGlobalConfigurationBaseAttribute()
    {
        return getGlobalConfigurationBaseAttribute(null);
    }
    /**
     * Returns the base attributes of the local configuration parameters of the given instance
     */
    public Attribute getLocalConfigurationBaseAttribute(String instancealias,TransactionHandler handler)
    {
        Attribute config = null;
        try
        {
            // The alias is appended as given; names from getLocalConfigurationNames already have
            // the form used as child names under config.instance.
            config = BAO.Attributes().getAttributeByName(getLsConfigurationAttributes(handler),"config.instance." + instancealias);
        }
        catch (AttributeException e)
        {
            logger.trace("", e);
        }

        return config;
    }
    /**
     * Returns the base attributes of the local configuration parameters of the given instance
     */
    public Attribute getLocalConfigurationBaseAttribute(String instancealias)
    {
        return getLocalConfigurationBaseAttribute(instancealias, null);
    }
    /**
     * Returns the names of all local configurations
     * @param configattrs
     * @return
     */
    public String[] getLocalConfigurationNames(Attributes configattrs)
    {
        if (configattrs ==  null)
        {
            // A null argument makes this load the tree, creating it if missing, without a caller
            // transaction.
            configattrs = getLsConfigurationAttributes();
        }
        // Starts as an empty array so a missing config.instance node yields no names rather than
        // null.
        String[] localconfignames = new String[0];
        try
        {
            Attribute localconfig = BAO.Attributes().getAttributeByName(configattrs,"config.instance");
            int childcount = localconfig.childsSize();
            localconfignames = new String[childcount];
            for (int i = 0; i < childcount; i++)
            {
                Attribute config = localconfig.childsGet(i);
                localconfignames[i] = config.getName();
            }
        }
        catch (AttributeException e)
        {
            logger.trace("", e);
        }
        // Sorted in natural string order, e.g. [b_x, a_y] becomes [a_y, b_x].
        Arrays.sort(localconfignames);
        return localconfignames;
    }
    /**
     * Returns the names of all local configurations
     * @return
     */
    public String[] getLocalConfigurationNames()
    {
        return getLocalConfigurationNames(null);
    }
    /**
     * Returns a map containing local config parameters as keys and contains a list as value with local configs which
     * contains this given local config parameter
     *
     * @return
     */
    public Map<String, List<String>> getCoveredConfigurationParameter()
    {
        // Only the global layer with its built-in defaults serves as the reference set of keys.
        Attributes attr = getLsConfigurationAttributes();
        LsConfiguration global = new LsConfiguration();
        loadGlobalConfiguration(attr, "config.global", global);
        return getCoveredConfigurationParameter(attr, getLocalConfigurationNames(attr), global);
    }
    /**
     * Returns a map containing local config parameters as keys and contains a list as value with local configs which
     * contains this given local config parameter
     *
     * @return
     */
    public Map<String, List<String>> getCoveredConfigurationParameter(Attributes attr, String[] localnames,
        LsConfiguration configToCheck)
    {
        // For each instance, keys also present in configToCheck are mapped to the instances
        // defining them; e.g. instances a and b both setting k give {k: [a, b]}.
        Map<String, List<String>> result = new HashMap<>();
        for (String localconfigname : localnames)
        {
            LsConfiguration local = new LsConfiguration();
            // A fresh LsConfiguration per instance keeps one instance's parameters from counting
            // for another.
            loadLocalConfiguration(attr, localconfigname, local, null);
            List<ConfigurationParameter> params = local.getAllParameter();
            for (ConfigurationParameter param : params)
            {
                String key = param.getKey();
                if (!configToCheck.containsParameter(key))
                {
                    continue;
                }
                List<String> confignames;
                if (result.containsKey(key))
                {
                    confignames = result.get(key);
                }
                else
                {
                    confignames = new ArrayList<>(localnames.length);
                }
                confignames.add(localconfigname);
                result.put(key, confignames);
            }
        }
        return result;
    }
    /**
     * Deletes the configuration with the given name
     *
     * @param target
     * @return
     */
    public boolean deleteConfiguration(String target)
    {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        try
        {
            tha.beginIfFirst();
            // target is a dotted attribute name removed from the whole configuration tree; true is
            // returned whenever no exception is thrown.
            Query query = database.newDaoQuery(45);
            query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
            Attributes storedConfigAttrs = (Attributes)database.getFirst(tha, query, LsConfigurationHelper.TARGET_ATTRIBUTES_TREE, 0);
            BAO.Attributes().remove(storedConfigAttrs,target);
        }
        finally
        {
            // Cleanup runs even when the lookup or removal throws.
            tha.cleanup(true);
        }
        return true;
    }

    /**
     * Deletes the local configuration with the given name
     *
     * @param configname
     * @return
     */
    public boolean deleteLocalConfiguration(String configname)
    {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        try
        {
            tha.beginIfFirst();
            // The lookup shares tha; a missing instance leaves the tree unchanged and the method
            // still returns true.
            Attribute localconfig = getLocalConfigurationBaseAttribute(configname, tha);
            if (localconfig != null)
            {
                Attribute parent = localconfig.getParent();
                BAO.Attribute().removeChild(parent, localconfig);
            }
        }
        finally
        {
            tha.cleanup(true);
        }
        return true;
    }

    /**
     * Check if the encoding of the configuration parameter reddot.encoding.default is supported by the java environment.
     * If the encoding is not supported, set the supported encoding 'ISO-8859-1'.
     */
    private void checkConfigurationParameterEncoding(LsConfiguration lsconfig)
    {
        ConfigurationParameter configparam = lsconfig.getParameter("reddot.encoding.default");
        if (configparam != null)
        {
            // The values are joined with an empty separator, so a single value is checked as
            // stored.
            String encoding = configparam.getValuesStr("");

            // An unsupported or illegal charset name falls back to ISO-8859-1.
            if (!isSupportedEncoding(encoding))
            {
                // Replaces the values only; the default value field keeps what was stored.
                String[] st = new String[] { "ISO-8859-1" };
                configparam.setValues(st);
                lsconfig.putParameter(configparam);
                logger.info("LsConfigurationHelper.checkConfigurationParameterEncoding: unsupported encoding for reddot.encoding.default={}; set encoding to ISO-8859-1",
                        encoding);
            }
        }
    }

    private static boolean isSupportedEncoding(String encoding)
    {
        try
        {
            // A syntactically illegal name throws IllegalCharsetNameException from
            // Charset.isSupported and is reported as unsupported.
            return Charset.isSupported(encoding);
        }
        catch (IllegalCharsetNameException e)
        {
            return false;
        }
    }

    /**
     * Initializes the configuration and the configuration parameters for all iolets.
     */
    public LsConfiguration initconfiguration()
    {
        // Starts empty so any failure below returns an empty configuration instead of null.
        LsConfiguration result = new LsConfiguration();

        TransactionHandler parentHandler = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER);
        try
        {
            try
            {
                parentHandler.beginIfFirst();
                Database database = ManagerHelper.getDatabase(DBIdent.RDEMASTER, parentHandler);
                Query query = database.newDaoQuery(45);
                query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
                // Same lookup-or-create sequence as getLsConfigurationAttributes, but run under
                // parentHandler from TransactionHandlerUtils.
                Attributes storedConfigAttrs = (Attributes)database.getFirst(parentHandler, query, LsConfigurationHelper.TARGET_ATTRIBUTES_TREE,
                    0);
                if (storedConfigAttrs == null)
                {
                    try (final TransactionHandler tha = database.newTransactionHandler()) 
                    {
                        tha.beginIfFirst();
                        storedConfigAttrs = BAO.Attributes().newAttributes();
                        storedConfigAttrs.setDescription(LsConfigurationHelper.TARGET_ATTRIBUTES_TREE);
                        database.makePersistent(tha, storedConfigAttrs, 0);
                        tha.commitOnCleanup();
                    }
                    storedConfigAttrs = (Attributes)database.getFirst(parentHandler, query, LsConfigurationHelper.TARGET_ATTRIBUTES_TREE, 0);
                }
                Attribute config;
                try
                {
                    // A missing config.global is handled as a first start: the tree is seeded from
                    // ls-config.xml, which may still give null.
                    config = BAO.Attributes().getAttributeByName(storedConfigAttrs,"config.global");
                }
                catch (AttributeException e)
                {
                    logger.trace("", e);
                    config = initializeConfigFromXML(storedConfigAttrs);
                }

                // Only when a global node exists is the layered configuration loaded and handed to
                // ConfigurationHelper.init as properties; otherwise result stays empty.
                if (config != null)
                {
                    LsConfiguration lsconfig = loadLsConfiguration(storedConfigAttrs, parentHandler);
                    ConfigurationHelper.init(lsconfig.getAllParameterAsProperties());
                    result = lsconfig;
                }
            }
            finally
            {
                if (parentHandler != null)
                {
                    // Cleanup runs whether or not the steps above succeed.
                    parentHandler.cleanup(true);
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including ones raised by cleanup, is logged as fatal and swallowed.
            logger.fatal("LsConfigurationIolet.doExecInitconfiguration", e);
        }

        return result;
    }

    /**
     * Initialize new configuration from ls-config.xml. First create all configuration categories. After that the global
     * configuration from ls-config.xml will be persisted.
     */
    public Attribute initializeConfigFromXML(Attributes attributes)
    {
        LsConfiguration lsconfig = new LsConfiguration();
        // Reads ls-config.xml from the configuration directory into a fresh configuration.
        lsconfig.initFromXML(FileAccessUtils.createFile(FileNames.getConfDir(), "ls-config.xml"));
        Attribute configrootattr;
        try
        {
            // Reuses an existing config node or adds a new one to the tree.
            configrootattr = BAO.Attributes().getAttributeByName(attributes, "config");
        }
        catch(AttributeException ae)
        {
           logger.trace("", ae);
            configrootattr = BAO.Attribute().newAttribute("config");
            attributes.attributesAdd(configrootattr);
        }
        try
        {
            // Write failures are only traced; the outcome is judged by looking up config.global
            // afterwards.
            createInitialConfig(configrootattr, lsconfig);
        }
        catch (Exception e)
        {
            logger.trace("", e);
        }
        Attribute config;
        try
        {
            config = BAO.Attributes().getAttributeByName(attributes,"config.global");
        }
        catch(AttributeException ae)
        {
            logger.trace("", ae);
            // Null here makes initconfiguration skip loading and return its empty result.
            config = null;
        }
        return config;
    }

    public void createInitialConfig(Attribute configattr, LsConfiguration config)
    {
        // Categories are written to config.categories first, then parameters under config.global,
        // creating the global node if needed.
        persistConfigurationCategories(config, configattr, "categories");
        Attribute globalconfattr = BAO.Attribute().forceAttributePath(configattr, "global");
        // Non-forced, non-update: active entries already stored are kept and stored parameters
        // missing from config are removed.
        persist(config, globalconfattr, "config.global");

    }
    
    private void updateInitialConfig(Attribute configattr, LsConfiguration config)
    {
       persistConfigurationCategories(config, configattr, "categories");
       Attribute globalconfattr = BAO.Attribute().forceAttributePath(configattr, "global");
       // update true keeps stored parameters missing from config, so an upgrade only writes
       // missing or inactive entries and deletes none.
       persist(config, globalconfattr, "config.global", false, true);

       
    }

    /**
     * Returns the first value of the given String array. If the String array is null or the first entry is null, return empty string.
     */
    public static String getValue(String[] values)
    {
        // Example: null gives an empty string, {null, x} gives an empty string, and {a, b} gives
        // a.
        String result = "";
        if (values != null)
        {
            result = values[0];
        }
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    public void persistGlobalConfiguration(LsConfiguration config)
    {
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        try
        {
            tha.beginIfFirst();
            Attribute configcategoriesattr = getConfigurationCategoriesBaseAttribute(tha);
            Attribute parent;
            // The config parent is taken from the existing categories node, or looked up directly
            // as config when that node is missing.
            if (configcategoriesattr != null)
            {
                parent = configcategoriesattr.getParent();
            }
            else
            {
                parent = BAO.Attributes().getAttributeByName(getLsConfigurationAttributes(tha),"config");
            }
            // Categories are rewritten and those no longer in config are pruned.
            persistConfigurationCategories(config, parent, "categories");

            Attribute globalbaseattr = getGlobalConfigurationBaseAttribute(tha);
            if (globalbaseattr != null)
            {
                parent = globalbaseattr.getParent();
            }
            else
            {
                parent = BAO.Attributes().getAttributeByName(getLsConfigurationAttributes(tha),"config");
            }
            globalbaseattr = BAO.Attribute().forceAttributePath(parent, "global");
            // force true rewrites every parameter, active or not, and update false removes stored
            // ones absent from config, so the stored global layer ends up matching config.
            persist(config, globalbaseattr, "global", true, false);
        }
        finally
        {
            // Cleanup runs whether or not a step throws.
            tha.cleanup(true);
        }
    }
    public LsConfiguration getGlobalConfiguration()
    {
        LsConfiguration config = new LsConfiguration();
        // Global layer plus built-in defaults only, without startup.conf or instance values;
        // setType(0) is applied to the result.
        config = loadGlobalConfiguration(getLsConfigurationAttributes(), "config.global", config);
        config.setType(0);
        return config;
    }
    /**
     * Reloads the configuration from the stored configuration attributes
     */
    public void reloadConfiguration()
    {
        // Runs without a transaction handler and, unlike initconfiguration, does nothing when the
        // tree is missing instead of creating it.
        Database database = ManagerHelper.getDatabase(DBIdent.RDEMASTER, null);
        
        Query query = database.newDaoQuery(45);
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
        Attributes storedConfigAttrs = (Attributes)database.getFirst(null, query, LsConfigurationHelper.TARGET_ATTRIBUTES_TREE, 0);
        if (storedConfigAttrs != null)
        {
            try
            {
                // Uses the alias resolved from installer properties; failures of the listed kinds
                // are only traced.
                LsConfiguration lsconfig = loadLsConfiguration(storedConfigAttrs, null);
                // ConfigurationHelper.reload receives the merged parameters as properties, whereas
                // initconfiguration hands them to ConfigurationHelper.init.
                ConfigurationHelper.reload(lsconfig.getAllParameterAsProperties());
            }
            catch (AttributeException | IOException e)
            {
                logger.trace("", e);
            }
        }

    }

    public void upgradeSystemConfiguration(LsConfiguration lsconfig)
    {
        // try-with-resources closes the handler on every path; commitOnCleanup is reached only
        // when every step before it succeeds.
        try(final TransactionHandler parentHandler = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
            parentHandler.beginIfFirst();
            Database database = ManagerHelper.getDatabase(DBIdent.RDEMASTER, parentHandler);
            Query query = database.newDaoQuery(45);
            query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
            Attributes storedConfigAttrs = (Attributes)database.getFirst(parentHandler, query, LsConfigurationHelper.TARGET_ATTRIBUTES_TREE,
                0);            
            // A missing config node makes getAttributeByName throw, and the catch below logs it as
            // fatal.
            Attribute configrootattr = BAO.Attributes().getAttributeByName(storedConfigAttrs, "config");
            updateInitialConfig(configrootattr, lsconfig);
            parentHandler.commitOnCleanup();
        }
        catch (Exception e)
        {
            logger.fatal("LsConfigurationIolet.doExecInitconfiguration", e);
        }
    }
}
