/*
 * Validates attributes imported into an attribute dialog. checkImportAttribute resolves a name
 * clash according to the import mode and registers the attribute as the dialog's edit entry. It
 * then builds a GenericServiceConfiguration through the extension point factory chosen by the
 * attribute's 'gen_quelle' value, and runs each ItemController of that configuration against the
 * attribute. Problems come back as one newline-terminated message string, or null when the import
 * passes.
 */
package de.elvotec.xmaps.ui;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactoryService;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointId;
import com.weldero.deliveryserver.integration.common.ui.UiConfigurationController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.AttributeDialogData;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 66671 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UiUtils {

    /**
     * Errors from looking up and instantiating extension point configurations are logged here.
     */
    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.EXTENSIONPOINTS);

    public static String checkImportAttribute(WebletSession session, AttributeDialogData data, Attribute importedAttr, ExtensionPointId extensionPointId, int importMode) {
        String msgStr = null;
        String attrName = importedAttr.getName();
        if (data.getEntryByName(attrName) != null) {
            // Mode 1 reports a clash and stops, so the attribute is not set as the edit entry.
            // Mode 2 renames it: for example, feed at 1000 ms becomes import_1000_feed. Other
            // modes keep the clashing name and continue.
            if (1 == importMode) {
                CisResourceBundle rsrc = session.getResourceBundle();
                StringTool replacer = new StringTool(rsrc.get("ATT3013E"));
                replacer.replace("{name}", attrName);
                msgStr = replacer.toString() + "\n";
            } else if (2 == importMode) {
                String proposerName = "import_" + System.currentTimeMillis() + "_" + attrName;
                importedAttr.setName(proposerName);
            }
        }

        if (msgStr == null) {
            data.setEditEntry(importedAttr);
            // The configuration can be null when no factory is found or the class cannot be
            // instantiated; validation is then skipped, since the cause is already logged.
            GenericServiceConfiguration serviceConfiguration = getGenericServiceConfiguration(extensionPointId, importedAttr);
            String msg = serviceConfiguration == null ? null : validateItem(serviceConfiguration, importedAttr, session);
            if (msg != null) {
                // The prefix uses the name from before any mode 2 rename.
                msgStr = "<" + attrName + "> " + msg + "\n";
            }
        }
        return msgStr;
    }

    private static GenericServiceConfiguration getGenericServiceConfiguration(ExtensionPointId extensionPointId, Attribute importedAttr) {
        GenericServiceConfiguration serviceConfiguration = null;
        // Together with the extension point id, this value selects which factory is used.
        String source = BAO.Attribute().getChildValueNoEx(importedAttr, "gen_quelle");

        ExtensionPointFactoryService epfs = Startup.getDiscoverSingleton().get(ExtensionPointFactoryService.class);
        ExtensionPointFactory<?, ?> factory = epfs.getExtensionPointFactoryByID(extensionPointId, source);
        if (factory != null) {
            try {
                // A bean of the factory's UI configuration class serves only to obtain the
                // configuration class. The returned configuration is then built for the imported
                // attribute's current name, which reflects any rename.
                Object configurationBean = factory.getUiConfigurationClass().newInstance();
                UiConfigurationController uiConfigController = factory.getUiConfigurationController();
                GenericServiceConfiguration config = GenericServiceConfiguration.newInstance(uiConfigController, configurationBean, source);
                serviceConfiguration = GenericServiceConfiguration.newInstance(uiConfigController, importedAttr.getName(), config.getConfigClass(), source);
            } catch (InstantiationException ex) {
                // Both reflective failures are logged and leave the result null.
                logger.error("UiUtils.getGenericServiceConfiguration - error instantiation service configuration class (Type= {}).", ex, new Object[]{source});
            } catch (IllegalAccessException ex) {
                logger.error("UiUtils.getGenericServiceConfiguration - error instantiation service configuration class (Type= {}).", ex, new Object[]{source});
            }
        } else {
            // No factory matches this id and source; the failure is logged without an exception
            // and the result stays null.
            logger.error("UiUtils.getGenericServiceConfiguration - error instantiation service configuration class (Type= {}).", new Object[]{source});
        }

        return serviceConfiguration;
    }

    public static String validateItem(GenericServiceConfiguration serviceConfiguration, Attribute currentItem, WebletSession session) {
        Message message = null;
        CisResourceBundle rsrc = session.getResourceBundle();

        List<ItemController> configurationList = serviceConfiguration.getConfigurationList();
        Iterator<ItemController> iter = configurationList.iterator();
        // Controllers are checked in list order and the loop stops at the first message, so only
        // one problem is reported. An empty list gives null.
        while (iter.hasNext() && message == null) {
            ItemController itemController = iter.next();
            message = itemController.validItem(currentItem, rsrc);
        }

        return message == null ? null : message.getText();
    }


}
