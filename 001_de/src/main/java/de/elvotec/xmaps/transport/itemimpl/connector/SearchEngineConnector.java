/*
 * Transports search engine settings. On export it copies every LS configuration parameter whose
 * key starts with reddot.searchengine into a tree under a synthetic root attribute. On import it
 * writes each such node back through SysProp.setProperty. Between those steps, handleLooseEnds
 * rewrites host and directory values according to the dialog choices and builds text-field actions
 * for values to be entered interactively. setExternConfiguration turns each interactiveDialog
 * choice into importValue. Root lookup and user name or password deletion do nothing here.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.config.ConfigurationParameter;
import de.elvotec.config.LsConfiguration;
import de.elvotec.config.LsConfigurationHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Connector which handles searchEngine configuration settings and
 * related parameters.
 * 
 */
@RevisionInfo(
        revision = "$Revision: 1.12 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class SearchEngineConnector extends ConnectorBaseTransportItem {

    /**
     * Returned by getConnectorSubtypeName and handed to SearchEngineConnectorTIDialogHelper as its
     * type name.
     */
    public static final String SEARCH_ENGINE_CONNECTOR_TYPE = "searchEngineConnector";
    /**
     * Name of the synthetic top attribute built by getConnectorAttr. Child paths begin with it
     * plus one separator, so substring(ROOT.length() + 1) turns root.reddot.searchengine.host into
     * reddot.searchengine.host.
     */
    private static final String ROOT = "root";
    /**
     * Prefix of child names whose remaining characters are an index number; for example,
     * additionalDbPath3 gives 3.
     */
    private static final String ADDITIONAL_DB_PATH = "additionalDbPath";
    // Following are path based keys which can directly be used in SysProp class.
    private static final String PATH_SEARCH_ENGINE_HOST = "reddot.searchengine.host";
    private static final String PATH_CONTENT_DELIVERY_HOST = "reddot.searchengine.delivery";
    /**
     * Index and config directory keys. The useDefaultValue choice sets them blank, and the
     * interactiveDialog choice offers them as text fields.
     */
    private static final String PATH_INDEX_DIRECTORY = "reddot.searchengine.dbPath";
    private static final String PATH_CONFIG_DIRECTORY = "reddot.searchengine.configPath";

    public SearchEngineConnector() {
        super(SEARCH_ENGINE_CONNECTOR_TYPE, "trp-searchEngineConnectorVerity");
    }

    @Override
    public void deletePasswordValue(Attribute connectorAttr) {
        // not needed, as searchEngine connector does not need a password
    }

    @Override
    public void deleteUserNameValue(Attribute connectorAttr) {
        // not needed, as searchEngine connector does not need a user name
    }

    @Override
    public String getConnectorSubtypeName() {
        return SEARCH_ENGINE_CONNECTOR_TYPE;
    }

    @Override
    public Attribute getConnectorsRootAttr(Session session) {
        // Not used; the configuration is built from current values in getConnectorAttr.
        return null;
    }

    @Override
    public Attribute getConnectorAttr(Session session, TransportItem transportItem) {
        // A fresh tree is built on every call from the live LS configuration; the transportItem
        // argument does not influence the result.
        Attribute result = BAO.Attribute().newAttribute(ROOT);

        // Next, get search engine configuration from LS.
        LsConfigurationHelper configHelper = new LsConfigurationHelper();
        Attributes configAttrs = configHelper.getLsConfigurationAttributes();
        LsConfiguration lsConfig = configHelper.loadLsConfiguration(configAttrs, null);
        List<ConfigurationParameter> configParams = lsConfig.getAllParameterSorted(2);
        for (ConfigurationParameter configParam : configParams) {
            String currentKey = configParam.getKey();
            // Only keys under reddot.searchengine are copied. forceAttributePath creates the
            // attribute at the key's path below root if it is missing, and the parameter's full
            // value list is set on it.
            if (currentKey.startsWith("reddot.searchengine")) {
                Attribute currentAttr = BAO.Attribute().forceAttributePath(result, currentKey);
                currentAttr.setValues(configParam.getValues());
            }
        }
        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new SearchEngineConnectorTIDialogHelper(this);
    }

    @Override
    public TransportItemImportResult handleLooseEnds(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        CisResourceBundle rsrc = session.getResourceBundle();
        // Stays null unless at least one interactive row is added; see the check at the end.
        TransportItemImportResultImpl result = null;
        String title = rsrc.get("trp-searchEngineConnectorVerity");
        String[] columnHeaders = {"hdrType", "hdrValue"};
        // Rows added below become text fields listed under the hdrType and hdrValue headers.
        ListComponentModel listCompModel = transportHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);

        // Replace search engine host name unconditionally with current values.
        // Note that searchEngine host key can directly be used in SysProp class.
        Attribute hostAttr = BAO.Attribute().forceAttributePath(connectorAttr, PATH_SEARCH_ENGINE_HOST);
        String currentHostName = getCompleteCurrentHostName();
        hostAttr.setValue(currentHostName);

        // Prepare interactive dialog (if necessary)
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("contentDeliveryHost"))) {
            String oldHostname = BAO.Attribute().getAttrValue(connectorAttr, PATH_CONTENT_DELIVERY_HOST);
            transportHelper.addTextfieldImportAction(listCompModel, PATH_CONTENT_DELIVERY_HOST, rsrc.get("trp-contentDeliveryHost"), 80, 150, false, oldHostname);
        } else if ("useCurrentHostName".equals(connectorTransportItem.getDialogDataValue("contentDeliveryHost"))) {
            // Content delivery host name is derived from the currently running server.
            Attribute hostAttr1 = BAO.Attribute().forceAttributePath(connectorAttr, PATH_CONTENT_DELIVERY_HOST);
            String currentHostName1 = getCompleteCurrentHostName();
            hostAttr1.setValue(currentHostName1);

        }

        // Same pattern for the index directory, except that the default choice blanks the value;
        // importConnector then writes that empty string to SysProp.
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("verityIndexDirectoryPath"))) {
            String indexDirPath = BAO.Attribute().getAttrValue(connectorAttr, PATH_INDEX_DIRECTORY);
            transportHelper.addTextfieldImportAction(listCompModel, PATH_INDEX_DIRECTORY, rsrc.get("trp-verityIndexDirectoryPath"), 80, 150, false, indexDirPath);
        } else if ("useDefaultValue".equals(connectorTransportItem.getDialogDataValue("verityIndexDirectoryPath"))) {
            // When the default value is selected, the value is imported as blank.
            Attribute indexDirAttr = BAO.Attribute().forceAttributePath(connectorAttr, PATH_INDEX_DIRECTORY);
            indexDirAttr.setValue("");
        }
        // This key is spelled veritryConfigDirectoryPath here, in setExternConfiguration and in
        // the dialog helper's IDs, and all of them must match for the choice to be found.
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("veritryConfigDirectoryPath"))) {
            String configDirPath = BAO.Attribute().getAttrValue(connectorAttr, PATH_CONFIG_DIRECTORY);
            transportHelper.addTextfieldImportAction(listCompModel, PATH_CONFIG_DIRECTORY, rsrc.get("trp-veritryConfigDirectoryPath"), 80, 150, false, configDirPath);
        } else if ("useDefaultValue".equals(connectorTransportItem.getDialogDataValue("veritryConfigDirectoryPath"))) {
            // When the default value is selected, the value is imported as blank.
            Attribute configDirAttr = BAO.Attribute().forceAttributePath(connectorAttr, PATH_CONFIG_DIRECTORY);
            configDirAttr.setValue("");
        }
        // Only the interactive choice needs work here; with any other choice the additional paths
        // stay as exported.
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("additionalVerityIndexDirectoryPath"))) {
            // To prepare special import handling for additional DB paths, we have to collect
            // all entries in a sorted map. Order is defined via the number part of directory
            // parameter name.
            Attribute seAttr = BAO.Attribute().getAttributeByNameNoEx(connectorAttr, "reddot.searchengine");
            SortedMap dirs = new TreeMap();
            // The direct children of the reddot.searchengine attribute are scanned. Each
            // additionalDbPath child is keyed by its padded number and mapped to its path relative
            // to root.
            Iterator iter = BAO.Attribute().getChildIterator(seAttr);
            while (iter.hasNext()) {
                Attribute currentChild = (Attribute) iter.next();
                String name = currentChild.getName();
                if (name.startsWith(ADDITIONAL_DB_PATH)) {
                    String noStr = name.substring(ADDITIONAL_DB_PATH.length());

                    // Index position "11" directly follows index "1", so we have to
                    // add a 0 character in order to sort in right order.
                    if (noStr.length() == 1) {
                        noStr = "0" + noStr;
                    }
                    String dbPath = currentChild.getPath();
                    // Drops the root prefix so the path can be passed to getAttrValue on
                    // connectorAttr and used as the action's key, in the same form as the fixed
                    // keys above.
                    dbPath = dbPath.substring(ROOT.length() + 1);
                    dirs.put(noStr, dbPath);
                }
            }
            Iterator iter1 = dirs.keySet().iterator();
            while (iter1.hasNext()) {
                String key = (String) iter1.next();
                String path = (String) dirs.get(key);
                String dbPath = BAO.Attribute().getAttrValue(connectorAttr, path);

                // Removes the padding for the label, so key 01 shows as (1) while 11 stays (11).
                if (key.startsWith("0")) {
                    key = key.substring(1);
                }
                transportHelper.addTextfieldImportAction(listCompModel, path, rsrc.get("trp-additionalDbPath") + " (" + key + ")", 80, 150, false, dbPath);
            }

        }
        // Interactive actions are returned only if at least one text field was added; otherwise
        // the caller gets null.
        if (listCompModel.getRowData().size() > 0) {
            result = new TransportItemImportResultImpl();
            result.setInteractiveActions(listCompModel);
        }
        return result;
    }

    @Override
    public void importConnector(IoletSession session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        // We write all modifications directly to LS.
        // Note that we do *not* remove existing settings, just overwrite
        // keys with new values.
        Iterator iter = BAO.Attribute().getChildEnumeration(connectorAttr, true);
        while (iter.hasNext()) {
            Attribute currentChild = (Attribute) iter.next();
            String path = currentChild.getPath();
            // If the enumeration yields the root node, its path is just root. It must be skipped,
            // because substring(5) on that four-character string would throw
            // StringIndexOutOfBoundsException.
            if (ROOT.equals(path)) {
                continue;
            }
            // Compute path relative to "root" level.
            path = path.substring(ROOT.length() + 1);
            // Nodes outside the search engine keys are never written to SysProp.
            if (!path.startsWith("reddot.searchengine")) {
                continue;
            }
            String value = currentChild.getValue();
            // A null value is written as an empty string rather than skipped, so every visited
            // search engine key is set.
            if (value == null) {
                value = "";
            }
            SysProp.setProperty(path, value);
        }
    }

    /**
     * Built from the current server's properties on each call. It is used for the search engine
     * host and, when chosen, for the content delivery host.
     */
    private String getCompleteCurrentHostName() {
        String result = "http://" + SysProp.getProperty("de.elvotec.idea.bb.server.ServerName") + ":" + SysProp.getProperty("reddot.server.port");
        return result;
    }

    /**
     * Each of the five choice keys set to interactiveDialog becomes importValue, and other choices
     * such as useDefaultValue or useCurrentHostName are left unchanged. searchEngineHost is
     * converted too, though handleLooseEnds never reads that choice.
     */
    @Override
    public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
        // Convert "interactive dialog" values to "importValue" before storing.
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("searchEngineHost"))) {
            connectorTransportItem.setDialogDataValue("searchEngineHost", "importValue");
        }
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("contentDeliveryHost"))) {
            connectorTransportItem.setDialogDataValue("contentDeliveryHost", "importValue");
        }
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("verityIndexDirectoryPath"))) {
            connectorTransportItem.setDialogDataValue("verityIndexDirectoryPath", "importValue");
        }
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("veritryConfigDirectoryPath"))) {
            connectorTransportItem.setDialogDataValue("veritryConfigDirectoryPath", "importValue");
        }
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("additionalVerityIndexDirectoryPath"))) {
            connectorTransportItem.setDialogDataValue("additionalVerityIndexDirectoryPath", "importValue");
        }
    }
}
