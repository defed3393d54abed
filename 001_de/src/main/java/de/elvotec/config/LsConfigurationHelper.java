/*
 * Builds a server configuration from a startup file plus an attribute tree in the master database,
 * and writes configurations back into that tree. Loading starts from the startup file, then,
 * unless that file sets the skip flag, adds parameters and categories from the "config.global"
 * branch and from the "config.instance.<alias>" branch onto the same LsConfiguration object.
 * Writing turns each parameter and category into dotted attribute paths below a base attribute,
 * then removes child attributes whose names were not written. The static onlystartupconf flag is
 * set as a side effect of loadStartupConf and read right after it by loadLsConfiguration.
 * initconfiguration creates the tree, fills it from an XML file when the global branch is absent,
 * and hands the loaded parameters to ConfigurationHelper.
 */
package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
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
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.StartupConfConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Apart from the installer properties loaded per instance, the only state is the static skip flag,
 * which is shared by every instance.
 */
@RevisionInfo(revision = "$Revision: 1.77 $", name = "$Name: 11.0.0.329_201201102318 $")
public class LsConfigurationHelper {
    /**
     * Framework logger for ignored and warning messages; the exception logger below is used only
     * for the fatal error in initconfiguration.
     */
    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.FRAMEWORK);
    private static Logger                                                                                                       exceptionLogger        = LoggerFactory.getLogger(BasicLoggerConstants.EXCEPTION);

    /**
     * Joins multi-valued entries into one stored string: persist writes values and field options
     * joined with it, and getMultiValue splits options on it, so options "a;b" come back as
     * {"a","b"}.
     */
    private static final String REGISTRY_VALUE_SEPARATOR = ";";

    /**
     * Passed as the query parameter to getFirst to find the tree, and set as the description of a
     * newly created tree, so a created tree matches later lookups.
     */
    public static final String TARGET_ATTRIBUTES_TREE = "LSCONFIGURATION";

    /**
     * Equals the eleven reserved child names tested by isAttributeName; a parameter node with more
     * children than this also holds nested parameter nodes.
     */
    protected static final int CONFIGPARAM_ATTRIBUTES_COUNT = 11;

    /**
     * set from the "skip.lsconfig" property of the startup configuration
     */
    protected static boolean onlystartupconf = false;

    /**
     * Used only by getServerInstanceAlias to resolve variables in the alias property.
     */
    private Properties installerProperties;

    {
        // Instance initializer, run before the constructor body, so every helper has the installer
        // properties before any method is called.
        installerProperties = ConfigurationHelper.loadInstallerProperties();
    }

    public LsConfigurationHelper() {

    }

    /**
     * Loads the LSCONFIGURATION attributes tree, creating it if it does not exist yet.
     */
    public Attributes getLsConfigurationAttributes(TransactionHandler transactionhandler) {
        // The lookup runs under the caller's handler, which is null when the no-argument overload
        // is used.
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        // get Attributes
        Query query = database.newDaoQuery(45);
        // set filter
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));

        // getFirst returns null when no tree with this description exists yet.
        Attributes storedConfigAttrs = (Attributes) database.getFirst(transactionhandler, query, TARGET_ATTRIBUTES_TREE, 0);
        if (storedConfigAttrs == null) {
            // The tree is created in a separate transaction, so it is committed on its own
            // regardless of what the caller's transaction later does.
            TransactionHandler tha = database.newTransactionHandler();

            try {
                tha.beginIfFirst();
                storedConfigAttrs = BAO.Attributes().newAttributes();
                storedConfigAttrs.setDescription(TARGET_ATTRIBUTES_TREE);
                database.makePersistent(tha, storedConfigAttrs, 0);
            } finally {
                // Cleanup runs in finally, so the separate transaction is ended even when
                // makePersistent throws.
                TransactionHandlerUtils.cleanup(tha, true);
            }
            // trigger exception when commit was not successfull
            CommonTransactionHandlerUtils.throwException(tha);
            // After creation the tree is read again through the caller's handler rather than
            // returning the object built above.
            storedConfigAttrs = (Attributes) database.getFirst(transactionhandler, query, TARGET_ATTRIBUTES_TREE, 0);
        }

        return storedConfigAttrs;
    }

    public Attributes getLsConfigurationAttributes() {
        // A null handler leaves the database to choose how the lookup is run.
        return this.getLsConfigurationAttributes(null);
    }

    /**
     * Returns a configuration built from the startup file if that file exists and can be read;
     * otherwise returns an empty LsConfiguration and leaves onlystartupconf as it was.
     */
    protected LsConfiguration loadStartupConf() {
        String startupconf = FileNames.getStartupConf();
        File startupConfFile = new File(startupconf);
        if (startupConfFile.exists() && startupConfFile.canRead()) {
            StartupConfConverter converter = new StartupConfConverter();
            LsConfiguration lsconfig = converter.getStartupConfConfiguration(startupconf);

            try {
                // The check may replace an unsupported default encoding with ISO-8859-1; the
                // exception it throws is only logged, so loading goes on.
                checkConfigurationParameterEncoding(lsconfig);
            } catch (java.io.UnsupportedEncodingException e) {
                logger.ignore("LsConfigurationHelper.loadStartupConf", e);
            }

            Properties props = converter.getProperties();
            // hidden parameter to skip lsconfiguration loading
            if (props != null) {
                // Boolean.valueOf gives true only for "true" in any letter case, so a missing
                // property or any other text gives false; the static flag then holds for all
                // instances until the next read.
                onlystartupconf = Boolean.valueOf(props.getProperty("skip.lsconfig", "false"));
            }
            return lsconfig;
        }
        return new LsConfiguration();
    }

    /**
     * Adds the parameters found under the attribute named regkey to lsconfig and sets its
     * categories from the "categories" child of that attribute's parent, so for "config.global"
     * they come from "config.categories". Returns the same object it was given; if the lookup
     * throws AttributeException, the stack trace is printed and lsconfig comes back unchanged.
     */
    protected LsConfiguration loadGlobalConfiguration(Attributes storedattrs, String regkey, LsConfiguration lsconfig) {
        Attribute globalconfigattr = null;
        try {
            globalconfigattr = BAO.Attributes().getAttributeByName(storedattrs, regkey);
            loadConfigurationParameters(lsconfig, globalconfigattr, regkey);
            List<ConfigurationCategory> categories = loadConfigurationCategories(globalconfigattr.getParent());
            lsconfig.setCategories(categories);
        } catch (AttributeException e) {
            e.printStackTrace(Console.ignore);
        }

        return lsconfig;
    }

    /**
     * Overlays the parameters and categories stored for one server instance onto lsconfig and
     * returns that same object. A null alias returns it untouched. Categories are read from the
     * instance node's own "categories" child, and setCategories is called after the global load
     * has set them.
     */
    protected LsConfiguration loadLocalConfiguration(Attributes storedattrs, String instancealias, LsConfiguration lsconfig,
            TransactionHandler parentHandler) {
        if (instancealias == null) {
            return lsconfig;
        }
        // An alias "web_01" gives the path "config.instance.web_01".
        String regkey = "config.instance." + instancealias;
        Attribute config = null;
        try {
            config = BAO.Attributes().getAttributeByName(storedattrs, regkey);
            loadConfigurationParameters(lsconfig, config, regkey);
            List<ConfigurationCategory> categories = loadConfigurationCategories(config);
            lsconfig.setCategories(categories);

        } catch (AttributeException e) {
            // A missing instance branch is only reported as a warning, with details at debug
            // level, and lsconfig keeps whatever was loaded before.
            logger.warn("LsConfigurationHelper.loadLocalConfiguration {}", instancealias);
            logger.debug("LsConfigurationHelper.loadLocalConfiguration {}", e, instancealias);

        }
        return lsconfig;
    }

    public LsConfiguration loadLsConfiguration(Attributes storedattrs, TransactionHandler parentHandler) {
        // The instance branch is chosen by the alias this server resolves for itself.
        return this.loadLsConfiguration(storedattrs, this.getServerInstanceAlias(), parentHandler);
    }

    /**
     * Reads the alias system property, defaulting to the "${SERVER_ALIAS}" placeholder, and
     * resolves variables against the installer properties. Dots are then replaced by underscores
     * so the alias cannot add levels to the dotted path: "web.01" becomes "web_01".
     */
    protected String getServerInstanceAlias() {
        String result = SysProp.getProperty("reddot.liveserver.alias", "${SERVER_ALIAS}");
        result = ConfigurationHelper.replaceVariables(installerProperties, result);

        result = BasicStringTool.replace(result, ".", "_");
        return result;
    }

    public LsConfiguration loadLsConfiguration(Attributes storedattrs, String instancealias, TransactionHandler parentHandler) {
        // The startup file is read first because doing so sets onlystartupconf, which the next
        // line tests.
        LsConfiguration lsconfig = this.loadStartupConf();

        // When the flag is set, only the startup file's parameters are returned and the database
        // branches are not read.
        if (!onlystartupconf) {
            this.loadGlobalConfiguration(storedattrs, "config.global", lsconfig);

            // The instance branch is loaded after the global one, so its parameters and categories
            // are applied last to the same object.
            this.loadLocalConfiguration(storedattrs, instancealias, lsconfig, parentHandler);
        }

        return lsconfig;
    }

    /**
     * Adds every parameter found below baseattr, then repeats the encoding check, since a stored
     * value may have replaced the encoding parameter taken from the startup file.
     */
    protected void loadConfigurationParameters(LsConfiguration lsconfig, Attribute baseattr, String baseregkey) {
        this.addConfigurationParameter(lsconfig, baseattr);

        try {
            checkConfigurationParameterEncoding(lsconfig);
        } catch (java.io.UnsupportedEncodingException e) {
            logger.ignore("LsConfigurationHelper.loadConfigurationParameters", e);
        }

    }

    /**
     * Returns the value of baseattr's child named attrname, or null when there is no such child,
     * because the NoEx lookup returns null instead of throwing.
     */
    protected String getValue(String attrname, Attribute baseattr) {
        String result = null;

        Attribute child = BAO.Attribute().getAttributeByNameNoEx(baseattr, attrname);
        if (child != null) {
            result = child.getValue();
        }

        return result;
    }

    /**
     * Returns null when the child is missing; otherwise the value is split on the separator, e.g.
     * "a;b;c" gives three elements. String.split drops trailing empty strings, so "a;;" gives
     * {"a"}.
     */
    protected String[] getMultiValue(String attrname, Attribute baseattr) {
        String value = this.getValue(attrname, baseattr);
        if (value == null) {
            return null;
        }

        return value.split(REGISTRY_VALUE_SEPARATOR);
    }

    /**
     * Walks an attribute subtree recursively. A node with no children is skipped. A node with a
     * "key" child is read as one parameter. A node without one is treated as a grouping node, and
     * each of its children is visited in turn.
     */
    protected void addConfigurationParameter(LsConfiguration lsconfig, Attribute base) {
        if (base.childsIsEmpty()) {
            return;
        }
        String key = this.getValue("key", base);

        if (key != null) {
            ConfigurationParameter configparam = new ConfigurationParameter();

            configparam.setKey(key);

            configparam.setName(this.getValue("name", base));

            // The stored values string is wrapped as a single element without splitting, so "a;b"
            // stays one element "a;b".
            configparam.setValues(new String[]{this.getValue("values", base)});

            configparam.setDefaultvalue(this.getValue("default", base));
            configparam.setDescription(this.getValue("description", base));

            configparam.setCategory(this.getValue("category", base));

            configparam.setHelpkey(this.getValue("helpkey", base));

            // Unlike the other reads in this method, the field child is fetched with the lookup
            // that is not the NoEx variant.
            Attribute fieldchild = BAO.Attribute().getAttributeByName(base, "field");

            ConfigurationParameterField field = new ConfigurationParameterField();
            field.setType(this.getValue("type", fieldchild));

            {
                // Options are split on the separator, unlike values above.
                field.setOptions(this.getMultiValue("options", fieldchild));
            }
            configparam.setField(field);

            // Boolean.valueOf(null) is false, so a missing flag child reads as false.
            configparam.setRestartrequired(Boolean.valueOf(this.getValue("restartrequired", base)));
            configparam.setReadonly(Boolean.valueOf(this.getValue("readonly", base)));
            configparam.setActive(Boolean.valueOf(this.getValue("active", base)));

            // The parameter is stored before any nested parameters below it are visited.
            lsconfig.putParameter(configparam);

            int childsize = base.childsSize();
            // Only a node with more children than the eleven reserved names can hold nested
            // parameters. Children with reserved names are skipped and the rest are visited; a
            // node with 13 children has two candidates.
            if (childsize > CONFIGPARAM_ATTRIBUTES_COUNT) {
                for (int i = 0; i < base.childsSize(); i++) {
                    Attribute child = base.childsGet(i);
                    String childname = child.getName();
                    if (!this.isAttributeName(childname)) {
                        this.addConfigurationParameter(lsconfig, child);
                    }
                }
            }

        } else {
            // A grouping node without a key: every child is visited, and each may itself be a
            // parameter or another group.
            for (int i = 0; i < base.childsSize(); i++) {
                Attribute child = base.childsGet(i);
                this.addConfigurationParameter(lsconfig, child);
            }
        }
    }

    /**
     * True for exactly the eleven child names that make up a parameter node, which
     * addConfigurationParameter uses to tell them apart from nested parameter nodes.
     */
    protected boolean isAttributeName(String name) {
        return "key".equals(name) || "name".equals(name) || "values".equals(name) || "default".equals(name)
                || "description".equals(name) || "category".equals(name) || "helpkey".equals(name) || "field".equals(name)
                || "restartrequired".equals(name) || "readonly".equals(name) || "active".equals(name);
    }

    /**
     * Builds the path baseregkey.category.key, leaving out the leading dot when baseregkey is
     * empty: category "net" and key "mail.host" give "net.mail.host". Returns true only when a
     * node exists at that path and its "active" child reads "true".
     */
    protected boolean activeConfigParameterExists(Attribute baseattr, ConfigurationParameter configparam, String baseregkey) {
        boolean result = false;
        StringBuilder targetregkey = new StringBuilder(baseregkey);
        if (baseregkey.length() > 0) {
            targetregkey.append('.');
        }
        targetregkey.append(configparam.getCategory());
        targetregkey.append('.');
        targetregkey.append(configparam.getKey());

        Attribute attr = BAO.Attribute().getAttributeByNameNoEx(baseattr, targetregkey.toString());
        if (attr != null) {
            String activestr = this.getValue("active", attr);
            result = Boolean.valueOf(activestr);
        }

        return result;
    }

    /**
     * Writes lsconfig's parameters below baseattr, then deletes baseattr's children that belong to
     * no parameter in lsconfig. With force false, a parameter whose stored node is found active by
     * activeConfigParameterExists is not rewritten; only its name is recorded so that it survives
     * the pruning.
     */
    public void persist(LsConfiguration lsconfig, Attribute baseattr, String baseregkey, boolean force) {
        List<ConfigurationParameter> configparams = lsconfig.getAllParameterSorted(2);
        // The empty attribute name makes every parameter node a direct child of baseattr, which
        // the pruning loop below relies on when it compares direct child names.
        String attribname = "";

        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);

        Set<String> paramsSet = new HashSet<String>();

        for (ConfigurationParameter configparam : configparams) {
            // force short-circuits the check, so with force true every parameter is rewritten.
            if (force || activeConfigParameterExists(baseattr, configparam, attribname) == false) {
                this.persist(configparam, baseattr, attribname, database, paramsSet);
            } else {
                // The kept name is built as in persist(configparam, ...): key "mail.host" gives
                // "mail_host".
                StringBuilder targetregkey = new StringBuilder(attribname);
                if (attribname.length() > 0) {
                    targetregkey.append('.');
                }
                targetregkey.append(StringTool.replace(configparam.getKey(), ".", "_"));

                paramsSet.add(targetregkey.toString());
            }
        }

        // Removing through the iterator deletes stored parameters that lsconfig no longer holds,
        // e.g. a child "old_key" not in paramsSet is dropped.
        Iterator<Attribute> iterator = baseattr.childsIterator();

        while (iterator.hasNext()) {
            Attribute childAttr = iterator.next();

            if (!paramsSet.contains(childAttr.getName())) {
                iterator.remove();
            }
        }

        lsconfig.getAllParameterSorted(1);
    }

    public void persist(LsConfiguration lsconfig, Attribute baseattr, String baseregkey) {
        // Without force, parameters whose stored nodes are found active are left as stored.
        this.persist(lsconfig, baseattr, baseregkey, false);
    }

    /**
     * Writes every top-level category of lsconfig below baseregkey, then removes existing category
     * nodes there whose names are not among the current top-level names. The encoding check runs
     * first and only logs its failure.
     */
    public void persistConfigurationCategories(LsConfiguration lsconfig, Attribute baseattr, String baseregkey) {
        List<ConfigurationCategory> categories = lsconfig.getCategories();

        try {
            checkConfigurationParameterEncoding(lsconfig);
        } catch (java.io.UnsupportedEncodingException e) {
            logger.ignore("LsConfigurationHelper.persistConfigurationCategories", e);
        }

        Set<String> categoryNames = new HashSet<String>();

        if (categories.size() > 0) {
            for (ConfigurationCategory child : categories) {
                categoryNames.add(child.getName());
                this.persistConfigurationCategory(child, baseattr, baseregkey);
            }
        }

        // in case some categories changed, old categories must be removed, because they might have new names
        Attribute categoriesAttr = BAO.Attribute().getAttributeByNameNoEx(baseattr, baseregkey);

        // The node is null when nothing has ever been written under baseregkey, and then there is
        // nothing to prune.
        if (categoriesAttr != null) {
            Iterator<Attribute> iterator = categoriesAttr.childsIterator();

            while (iterator.hasNext()) {
                Attribute catAttr = iterator.next();

                if (!categoryNames.contains(catAttr.getName())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Writes one category and, recursively, its sub-categories. Category "net" with a child
     * "proxy" under base "categories" gives "categories.net" holding the help key,
     * "categories.net.description", and "categories.net.childs.proxy". Stale nodes under "childs"
     * are then pruned. Any exception is printed and ends only this category's call.
     */
    protected void persistConfigurationCategory(ConfigurationCategory category, Attribute baseattr, String baseregkey) {
        try {
            String catkey = baseregkey + '.' + category.getName();

            this.createAttribute(baseattr, catkey, category.getHelpkey());
            String desckey = catkey + '.' + "description";
            this.createAttribute(baseattr, desckey, category.getDescription());
            Set<String> categoryNames = new HashSet<String>();
            // Sub-categories go under "childs", the same name loadConfigurationCategory reads.
            String childtree = catkey + '.' + "childs";
            if (category.hasChilds()) {
                List<ConfigurationCategory> childs = category.getChilds();
                for (ConfigurationCategory child : childs) {
                    this.persistConfigurationCategory(child, baseattr, childtree);
                    categoryNames.add(child.getName());
                }
            }

            // in case some categories changed, old categories must be removed, because they might have new names
            Attribute categoriesAttr = BAO.Attribute().getAttributeByNameNoEx(baseattr, childtree);

            if (categoriesAttr != null) {
                Iterator<Attribute> iterator = categoriesAttr.childsIterator();

                while (iterator.hasNext()) {
                    Attribute catAttr = iterator.next();

                    if (!categoryNames.contains(catAttr.getName())) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(Console.ignore);
        }

    }

    /**
     * Reads the "categories" child of configattr and turns each of its children into a top-level
     * category without a parent. On any exception the trace is printed and the categories
     * collected so far are returned, which may be an empty list.
     */
    public List<ConfigurationCategory> loadConfigurationCategories(Attribute configattr) {
        List<ConfigurationCategory> categories = new ArrayList<ConfigurationCategory>();

        try {
            Attribute categoriesattr = BAO.Attribute().getChildByNameNoEx(configattr, "categories");
            if (categoriesattr != null) {
                Iterator<Attribute> childiter = BAO.Attribute().getChildIterator(categoriesattr);
                while (childiter.hasNext()) {
                    Attribute childattr = childiter.next();
                    categories.add(loadConfigurationCategory(childattr, null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace(Console.ignore);
        }

        return categories;
    }

    /**
     * Reverses the layout written by persistConfigurationCategory: the name comes from the node,
     * the help key from its value, the description from its "description" child, and
     * sub-categories from its "childs" child, each linked back to cat as parent.
     */
    private ConfigurationCategory loadConfigurationCategory(Attribute currentcategory, ConfigurationCategory parent) {
        ConfigurationCategory cat = new ConfigurationCategory();
        if (parent != null) {
            cat.setParent(parent);
        }
        String childname = currentcategory.getName();
        cat.setName(childname);
        cat.setHelpkey(currentcategory.getValue());
        Attribute desc = BAO.Attribute().getChildByNameNoEx(currentcategory, "description");
        if (desc != null) {
            cat.setDescription(desc.getValue());
        }
        Attribute childs = BAO.Attribute().getChildByNameNoEx(currentcategory, "childs");
        if (childs != null) {
            Iterator<Attribute> iter = childs.childsIterator();
            while (iter.hasNext()) {
                Attribute childcat = iter.next();
                cat.addChild(loadConfigurationCategory(childcat, cat));
            }
        }
        return cat;
    }

    /**
     * Writes one parameter as a node named after its key with dots replaced, e.g. base "" and key
     * "mail.host" give "mail_host", with children name, key (kept with dots), values, default,
     * description, category, helpkey, field.type, field.options, restartrequired, readonly and
     * active. Any exception is printed and the remaining children are not written.
     */
    protected void persist(ConfigurationParameter configparam, Attribute baseattr, String baseregkey, Database database,
            Set<String> keySet) {
        try {
            StringBuilder targetregkey = new StringBuilder(baseregkey);
            if (baseregkey.length() > 0) {
                targetregkey.append('.');
            }
            targetregkey.append(StringTool.replace(configparam.getKey(), ".", "_"));
            // The node path length is kept so each child suffix can be cut off with delete before
            // the next one is appended.
            int targetregkeylen = targetregkey.length();
            // The name is recorded before any write, so the caller's pruning keeps the node even
            // if a later write throws.
            keySet.add(targetregkey.toString());

            StringBuilder childkey = new StringBuilder(targetregkey.toString());
            childkey.append('.');
            childkey.append("name");
            this.createAttribute(baseattr, childkey.toString(), configparam.getName());

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("key");
            this.createAttribute(baseattr, childkey.toString(), configparam.getKey());

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("values");
            // Values are joined with the separator; addConfigurationParameter reads this string
            // back as one element.
            this.createAttribute(baseattr, childkey.toString(), configparam.getValuesStr(REGISTRY_VALUE_SEPARATOR));

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("default");
            this.createAttribute(baseattr, childkey.toString(), configparam.getDefaultvalue());

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("description");
            this.createAttribute(baseattr, childkey.toString(), configparam.getDescription());

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("category");
            this.createAttribute(baseattr, childkey.toString(), configparam.getCategory());

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("helpkey");
            this.createAttribute(baseattr, childkey.toString(), configparam.getHelpkey());

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("field");

            // The field path length is kept so "type" and "options" are both appended below
            // "field".
            int fieldkeylen = childkey.length();

            childkey.append('.');
            childkey.append("type");
            this.createAttribute(baseattr, childkey.toString(), configparam.getField().getType());

            childkey.delete(fieldkeylen, childkey.length());
            childkey.append('.');
            childkey.append("options");
            this.createAttribute(baseattr, childkey.toString(), configparam.getField().getOptionsStr(REGISTRY_VALUE_SEPARATOR));

            // Cuts back to the parameter node, dropping both ".field" and ".options".
            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("restartrequired");
            // Flags are written as "true" or "false", which Boolean.valueOf reads back on load.
            this.createAttribute(baseattr, childkey.toString(), Boolean.toString(configparam.isRestartrequired()));

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("readonly");
            this.createAttribute(baseattr, childkey.toString(), Boolean.toString(configparam.isReadonly()));

            childkey.delete(targetregkeylen, childkey.length());
            childkey.append('.');
            childkey.append("active");
            this.createAttribute(baseattr, childkey.toString(), Boolean.toString(configparam.isActive()));
        } catch (Exception e) {
            e.printStackTrace(Console.ignore);
        }
    }

    /**
     * Every attribute write in this class goes through here, using a dotted path relative to
     * baseattr.
     */
    protected void createAttribute(Attribute baseattr, String attributepath, String attributevalue) {
        BAO.Attribute().setAttrValue(baseattr, attributepath, attributevalue);
    }

    /**
     * Returns the category for a dotted full name, creating any missing levels and registering
     * them in the map. With an empty map, "a.b.c" creates "a" under root, "a.b" under "a" and
     * "a.b.c" under "a.b", adding three entries. The root itself is never put in the map.
     */
    protected ConfigurationCategory findConfigurationCategory(Map<String, ConfigurationCategory> categories, String category,
            ConfigurationCategory root) {
        ConfigurationCategory cat = null;
        if (categories.containsKey(category)) {
            cat = categories.get(category);
        } else {
            int pos = category.lastIndexOf('.');
            if (pos > -1) {
                String parent = category.substring(0, pos);
                String catname = category.substring(pos + 1);
                ConfigurationCategory parentcat = findConfigurationCategory(categories, parent, root);
                cat = new ConfigurationCategory(catname);
                cat.setParent(parentcat);
                parentcat.addChild(cat);
                categories.put(category, cat);
            } else {
                cat = new ConfigurationCategory(category);
                cat.setParent(root);
                root.addChild(cat);
                categories.put(category, cat);
            }
        }

        return cat;
    }

    /**
     * Puts the configuration's top-level categories under a new node named "root" and sets their
     * parent to it, which changes the category objects held by config.
     */
    public ConfigurationCategory getCategoriesFromLsConfiguration(LsConfiguration config) {
        ConfigurationCategory root = new ConfigurationCategory("root");

        List<ConfigurationCategory> configurationcategories = config.getCategories();

        for (ConfigurationCategory maincat : configurationcategories) {
            maincat.setParent(root);
            root.addChild(maincat);
        }

        return root;
    }

    /**
     * Returns the "config.global" node or null when it is missing; getting the tree may first
     * create it.
     */
    public Attribute getGlobalConfigurationBaseAttribute(TransactionHandler handler) {
        Attribute config = null;
        try {
            config = BAO.Attributes().getAttributeByName(this.getLsConfigurationAttributes(handler), "config.global");
        } catch (AttributeException e) {
            e.printStackTrace(Console.ignore);
        }
        return config;
    }

    /**
     * Returns the "config.categories" node or null when it is missing; getting the tree may first
     * create it.
     */
    public Attribute getConfigurationCategoriesBaseAttribute(TransactionHandler handler) {
        Attribute config = null;
        try {
            config = BAO.Attributes().getAttributeByName(this.getLsConfigurationAttributes(handler), "config.categories");
        } catch (AttributeException e) {
            e.printStackTrace(Console.ignore);
        }
        return config;
    }

    public Attribute getConfigurationCategoriesBaseAttribute() {
        return getConfigurationCategoriesBaseAttribute(null);
    }

    public Attribute getGlobalConfigurationBaseAttribute() {
        return getGlobalConfigurationBaseAttribute(null);
    }

    /**
     * The alias is used as given; unlike getServerInstanceAlias, its dots are not replaced.
     */
    public Attribute getLocalConfigurationBaseAttribute(String instancealias, TransactionHandler handler) {
        Attribute config = null;
        try {
            config = BAO.Attributes().getAttributeByName(this.getLsConfigurationAttributes(handler),
                    "config.instance." + instancealias);
        } catch (AttributeException e) {
            e.printStackTrace(Console.ignore);
        }
        return config;
    }

    public Attribute getLocalConfigurationBaseAttribute(String instancealias) {
        return getLocalConfigurationBaseAttribute(instancealias, null);
    }

    /**
     * Returns the child names below "config.instance", sorted; a null argument makes it load the
     * tree first. When the lookup throws AttributeException, the empty array is returned.
     */
    protected String[] getLocalConfigurationNames(Attributes configattrs) {
        if (configattrs == null) {
            configattrs = this.getLsConfigurationAttributes();
        }
        Attribute localconfig = null;
        String[] localconfignames = new String[0];
        try {
            localconfig = BAO.Attributes().getAttributeByName(configattrs, "config.instance");
            int childcount = localconfig.childsSize();
            localconfignames = new String[childcount];
            for (int i = 0; i < childcount; i++) {
                Attribute config = localconfig.childsGet(i);
                localconfignames[i] = config.getName();
            }
        } catch (AttributeException e) {
            e.printStackTrace(Console.ignore);
        }
        Arrays.sort(localconfignames);
        return localconfignames;
    }

    public String[] getLocalConfigurationNames() {
        return getLocalConfigurationNames(null);
    }

    /**
     * Loads the global branch alone, without the startup file, and reports which stored instance
     * configurations also define each of its parameter keys.
     */
    public Map<String, List<String>> getCoveredConfigurationParameter() {
        Attributes attr = this.getLsConfigurationAttributes();
        LsConfiguration global = new LsConfiguration();
        this.loadGlobalConfiguration(attr, "config.global", global);
        return this.getCoveredConfigurationParameter(attr, this.getLocalConfigurationNames(attr), global);
    }

    /**
     * Maps each parameter key found in configToCheck to the local configuration names that also
     * define it, in the order of localnames. With names {"a","b"} both defining "x" and
     * configToCheck containing "x", the result is {"x": ["a","b"]}. Keys missing from
     * configToCheck are skipped.
     */
    public Map<String, List<String>> getCoveredConfigurationParameter(Attributes attr, String[] localnames, LsConfiguration configToCheck) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (int i = 0; i < localnames.length; i++) {
            String localconfigname = localnames[i];
            LsConfiguration local = new LsConfiguration();
            // The names are child names below "config.instance", which loadLocalConfiguration
            // turns back into full paths.
            this.loadLocalConfiguration(attr, localconfigname, local, null);
            List<ConfigurationParameter> params = local.getAllParameter();
            for (ConfigurationParameter param : params) {
                List<String> confignames = null;
                String key = param.getKey();
                if (!configToCheck.containsParameter(key)) {
                    continue;
                }
                if (result.containsKey(key)) {
                    confignames = result.get(key);
                } else {
                    confignames = new ArrayList<String>(localnames.length);
                }
                confignames.add(localconfigname);
                result.put(key, confignames);
            }
        }
        return result;
    }

    /**
     * Removes the attribute at the path target from the stored tree inside its own transaction,
     * committed by cleanup(true). Returns true once that completes; exceptions from the lookup or
     * removal propagate after cleanup.
     */
    public boolean deleteConfiguration(String target) {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();

        try {
            tha.beginIfFirst();

            Query query = database.newDaoQuery(45);
            // set filter
            query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));

            Attributes storedConfigAttrs = (Attributes) database.getFirst(tha, query, TARGET_ATTRIBUTES_TREE, 0);
            BAO.Attributes().remove(storedConfigAttrs, target);
        } finally {
            tha.cleanup(true);
        }
        return true;
    }

    /**
     * Detaches the instance node from its parent inside a new transaction, passing that handler to
     * the lookup. A missing node changes nothing, and true is returned in both cases.
     */
    public boolean deleteLocalConfiguration(String configname) {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();

        try {
            tha.beginIfFirst();

            Attribute localconfig = this.getLocalConfigurationBaseAttribute(configname, tha);
            if (localconfig != null) {
                Attribute parent = localconfig.getParent();
                BAO.Attribute().removeChild(parent, localconfig);
            }
        } finally {
            tha.cleanup(true);
        }
        return true;
    }

    /**
     * Reads the default encoding parameter as one string joined with no separator. If the JDK does
     * not support that charset, the value is replaced by ISO-8859-1, put back into lsconfig, and
     * an exception is thrown that every caller in this class only logs.
     */
    private void checkConfigurationParameterEncoding(LsConfiguration lsconfig) throws java.io.UnsupportedEncodingException {
        ConfigurationParameter configparam = lsconfig.getParameter("reddot.encoding.default");
        if (configparam != null) {
            String encoding = configparam.getValuesStr("");
            if (!java.nio.charset.Charset.isSupported(encoding)) {
                String[] st = {"ISO-8859-1"};
                configparam.setValues(st);
                lsconfig.putParameter(configparam);
                throw new java.io.UnsupportedEncodingException(
                        "*** unsupported encoding for reddot.encoding.default=" + encoding + "; set encoding to ISO-8859-1");
            }
        }
    }

    /**
     * Loads the whole configuration inside one outer transaction and passes its parameters as
     * properties to ConfigurationHelper.init. The tree is created when missing, and it is filled
     * from XML when "config.global" is missing. Any exception is logged as fatal and an empty
     * configuration is returned. The outer transaction is committed in finally.
     */
    public LsConfiguration initconfiguration() {
        LsConfiguration result = new LsConfiguration();
        TransactionHandler parentHandler = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER);
        try {
            parentHandler.beginIfFirst();
            // Get the RDEMASTER database
            Database database = ManagerHelper.getDatabase(DBIdent.RDEMASTER, parentHandler);
            // get Attributes
            Query query = database.newDaoQuery(45);
            // set filter
            query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));

            Attributes storedConfigAttrs = (Attributes) database.getFirst(parentHandler, query, TARGET_ATTRIBUTES_TREE, 0);
            if (storedConfigAttrs == null) {
                TransactionHandler tha = database.newTransactionHandler();

                try {
                    tha.beginIfFirst();
                    storedConfigAttrs = BAO.Attributes().newAttributes();
                    storedConfigAttrs.setDescription(TARGET_ATTRIBUTES_TREE);
                    database.makePersistent(tha, storedConfigAttrs, 0);
                } finally {
                    TransactionHandlerUtils.cleanup(tha, true);
                }
                // trigger exception when commit was not successfull
                CommonTransactionHandlerUtils.throwException(tha);
                storedConfigAttrs = (Attributes) database.getFirst(parentHandler, query, TARGET_ATTRIBUTES_TREE, 0);
            }

            Attribute config = null;
            try {
                config = BAO.Attributes().getAttributeByName(storedConfigAttrs, "config.global");
            } catch (AttributeException e) {
                e.printStackTrace(Console.ignore);
                // A missing global branch is the case for a first start, so the tree is filled
                // from the XML file within the outer transaction.
                config = this.initializeConfigFromXML(storedConfigAttrs, database);
            }

            // config stays null only when filling from XML did not produce a global branch; then
            // init is skipped and the empty result is returned.
            if (config != null) {
                LsConfiguration lsconfig = this.loadLsConfiguration(storedConfigAttrs, parentHandler);

                ConfigurationHelper.init(lsconfig.getAllParameterAsProperties());
                result = lsconfig;
            }

        } catch (Exception e) {

            exceptionLogger.fatal("LsConfigurationIolet.doExecInitconfiguration", e);
        } finally {
            if (parentHandler != null) {
                parentHandler.cleanup(true); // commit here!
            }
        }
        return result;
    }

    /**
     * Reads etc/ls-config.xml below the directory given by FileNames.getWebInfDir, finds or
     * creates the "config" root node, and writes the file's categories and global parameters below
     * it. Afterwards "config.global" is looked up again and returned, or null if it still does not
     * exist.
     */
    public Attribute initializeConfigFromXML(Attributes attributes, Database database) {
        LsConfiguration lsconfig = new LsConfiguration();
        lsconfig.initFromXML(new File(
                FileNames.getWebInfDir() + File.separator + "etc" + File.separator + "ls-config.xml"));

        Attribute configrootattr = null;
        try {
            configrootattr = BAO.Attributes().getAttributeByName(attributes, "config");
        } catch (AttributeException ae) {
            ae.printStackTrace(Console.ignore);
            // A new "config" node is added directly to the tree when none exists.
            configrootattr = BAO.Attribute().newAttribute("config");
            attributes.attributesAdd(configrootattr);
        }

        try {
            this.createInitialConfig(configrootattr, lsconfig);
        } catch (java.lang.Exception e) {
            e.printStackTrace(Console.ignore);
        }

        Attribute config = null;
        try {
            config = BAO.Attributes().getAttributeByName(attributes, "config.global");
        } catch (AttributeException ae) {
            ae.printStackTrace(Console.ignore);
        }

        return config;
    }

    /**
     * Writes the categories under "categories" and the parameters under a "global" child of
     * configattr. Because force is false, parameters whose stored nodes are found active are left
     * as they are.
     */
    public void createInitialConfig(Attribute configattr, LsConfiguration config) {
        this.persistConfigurationCategories(config, configattr, "categories");

        // make sure the global configuration attribute exists
        Attribute globalconfattr = BAO.Attribute().forceAttributePath(configattr, "global");
        this.persist(config, globalconfattr, "config.global");
    }

    /**
     * Returns the first element, or "" when the array or that element is null.
     */
    public static String getValue(String[] values) {
        String result = "";
        if (values != null) {
            result = values[0];
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Persist global configuration to database. Configuration categories are written below "config.categories",
     * categories that no longer exist are removed.
     * 
     * @param config global configuration
     */
    public void persistGlobalConfiguration(LsConfiguration config) {
        // Runs in its own transaction, committed by cleanup(true) in finally.
        Database db = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = db.newTransactionHandler();
        try {
            tha.beginIfFirst();
            // persist Configuration Categories first
            Attribute configcategoriesattr = this.getConfigurationCategoriesBaseAttribute(tha);
            Attribute parent = null;
            // if the categories do not exist yet, use the "config" attribute as parent
            if (configcategoriesattr != null) {
                // The parent of "config.categories" is the "config" node, so either branch ends
                // with "config" as parent.
                parent = configcategoriesattr.getParent();
            } else {
                parent = BAO.Attributes().getAttributeByName(this.getLsConfigurationAttributes(tha), "config");
            }

            // Categories are written under "categories", and stale top-level category nodes are
            // pruned there.
            this.persistConfigurationCategories(config, parent, "categories");

            // persist Global Configuration
            Attribute globalbaseattr = this.getGlobalConfigurationBaseAttribute(tha);
            if (globalbaseattr != null) {
                parent = globalbaseattr.getParent();
            } else {
                parent = BAO.Attributes().getAttributeByName(this.getLsConfigurationAttributes(tha), "config");
            }
            // Creates "global" under "config" when it is missing, so the persist below always has
            // a node to write into.
            globalbaseattr = BAO.Attribute().forceAttributePath(parent, "global");

            // force is true, so every parameter is rewritten, including ones already stored as
            // active, and nodes of removed parameters are pruned.
            this.persist(config, globalbaseattr, "global", true);
        } finally {
            tha.cleanup(true);
        }

    }

    /**
     * Reads the global branch alone, without the startup file or any instance overlay, and marks
     * the result with type 0.
     */
    public LsConfiguration getGlobalConfiguration() {
        LsConfiguration config = new LsConfiguration();
        config = this.loadGlobalConfiguration(this.getLsConfigurationAttributes(), "config.global", config);
        config.setType(0);
        return config;
    }

    /**
     * Reloads the full configuration, including the startup file, global and instance branches,
     * with no transaction handler, and passes it to ConfigurationHelper.reload. Nothing happens
     * when the tree does not exist; AttributeException and IOException are only printed.
     */
    public void reloadConfiguration() {
        Database database = ManagerHelper.getDatabase(DBIdent.RDEMASTER, null);

        Query query = database.newDaoQuery(45);

        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
        Attributes storedConfigAttrs = (Attributes) database.getFirst(null, query, TARGET_ATTRIBUTES_TREE, 0);
        if (storedConfigAttrs != null) {
            try {
                LsConfiguration lsconfig = this.loadLsConfiguration(storedConfigAttrs, null);
                ConfigurationHelper.reload(lsconfig.getAllParameterAsProperties());
            } catch (AttributeException e) {
                e.printStackTrace(Console.ignore);
            } catch (IOException e) {
                e.printStackTrace(Console.ignore);
            }

        }
    }

}
