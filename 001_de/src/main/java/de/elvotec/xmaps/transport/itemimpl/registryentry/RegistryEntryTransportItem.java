/*
 * Carries one registry entry through a transport package: the settings chosen in its dialog are
 * held in fields, written to and read back from a dialogData metadata child, and used on import.
 * Import can take two importObject calls. The first stores the incoming path-to-attribute map and,
 * when placeholder replacement is on and the path or values contain placeholders, returns an
 * interactive list model and sets the mode flags. The second call reads the user's input and
 * rewrites the path and values. Writing runs inside a registry modification block in sorted path
 * order, with up to three attempts when the update fails.
 */
package de.elvotec.xmaps.transport.itemimpl.registryentry;

import com.weldero.deliveryserver.configuration.api.RegistryCommitException;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.db.maintenance.MaintenanceUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class containing the transport behaviour of the transport item type registryentry.
 *
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryEntryTransportItem extends AbstractTransportItem {

    /**
     * Receives the trace, info and warn messages of the registry update in importRegistryEntries.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    private static final long serialVersionUID = 1L;

    private static final String TYPE_NAME = "registryentry";

    /**
     * Shared helper for finding placeholders, splitting values by the separator and creating
     * attributes.
     */
    private static final RegistryEntryHelper regEntryHelper = RegistryEntryHelper.getInstance(); 
    
    /**
     * entryExistsBehaviour value: an existing entry is left untouched, but entries below its path
     * are still written, because no prefix is recorded for it.
     */
    public static final String DO_NOT_IMPORT_BUT_CONTINUE_RECURSIVELY = "doNotImportButContinueRecursively";

    /**
     * Not compared against anywhere here; like any value other than "doNotImport" and
     * DO_NOT_IMPORT_BUT_CONTINUE_RECURSIVELY, it lets an existing entry be overwritten.
     */
    public static final String OVERWRITE_AND_CONTINUE_RECURSIVELY = "overwriteAndContinueRecursively"; 
    
    /**
     * Read from the dialog, kept in the metadata and exposed through exportOnlyIfEntryExists().
     */
    private boolean exportOnlyIfEntryExists;

    /**
     * "doNotImport" skips an existing entry and everything below it, while
     * DO_NOT_IMPORT_BUT_CONTINUE_RECURSIVELY skips only the entry itself. Any other value, null
     * included, overwrites it, because equals is called on the constant.
     */
    private String entryExistsBehaviour;

    /**
     * When true, the first importObject call may stop and return an interactive dialog instead of
     * importing.
     */
    private boolean replacePlaceHolders;

    private String path;

    private String valueSeparator;

    /**
     * Raw value string, split by valueSeparator; it may contain placeholders.
     */
    private String values;

    /**
     * Together with readOnly, set on every attribute that gets written.
     */
    private boolean passwordFlag;

    private boolean readOnly;

    // set when the interactive dialog is prepared, evaluated after returning from it
    private boolean modeReplacePathPlaceholders = false;
    /**
     * Tells handlePlaceholderInput to run the values through the parser before splitting them.
     */
    private boolean modeReplaceValuePlaceholders = false;
    /**
     * Once true, importObject skips the report line and the placeholder search and goes straight
     * to reading the dialog input.
     */
    private boolean modeReturnFromInteractiveDialog = false;

    /**
     * Maps each generated textfield request parameter to the parameter name of its placeholder. It
     * is filled while the dialog is built and read when the input comes back.
     */
    private Map<String, String> requestParam2PlaceholderParam = new HashMap<>();

    /**
     * Path-to-attribute map from the first importObject call, kept so the call after the dialog
     * can modify and import it.
     */
    private Map<String, Attribute> allRegistryEntries;

    public RegistryEntryTransportItem() {
        setResourceKey("trp-registryentry");
    }

    /**
     * Key shared by getMetadata and getEntryExistsBehaviour, so the stored value and the value
     * read back use the same name.
     */
    public String getEntryExistsBehaviourKey() {
        return "entryExistsBehaviour";
    }    
    
    /**
     * Booleans are true only when isPositive accepts the dialog string. valueSeparator and values
     * are overwritten even with null.
     */
    @Override
    public void fromDialogData(Attribute dialogData) {
        super.fromDialogData(dialogData);

        exportOnlyIfEntryExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "exportOnlyIfEntryExists"));

        String entryExistsBehaviour = getEntryExistsBehaviour(dialogData);
        this.entryExistsBehaviour = entryExistsBehaviour;

        replacePlaceHolders = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "replacePlaceHoldersByInteractiveDialog"));

        String dialogPath = TransportPackageHelper.getUserAttributeValue(dialogData, "path");
        // Unlike the other strings, path keeps its current value when the dialog has none.
        if (dialogPath != null) {
            path = dialogPath;
        }

        valueSeparator = TransportPackageHelper.getUserAttributeValue(dialogData, "valueSeparator");
        values = TransportPackageHelper.getUserAttributeValue(dialogData, "values");

        passwordFlag = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "passwordFlag"));
        readOnly = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "readOnly"));
    }

    /**
     * Counterpart of getMetadata: the dialogData child it writes is applied again as dialog data.
     */
    @Override
    public void fromMetadata(Attribute metadataAttr) {
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    /**
     * Extends the inherited metadata with a dialogData child that holds every setting as a string,
     * with booleans written as "true" or "false".
     */
    @Override
    public Attribute getMetadata() {
        Attribute result = super.getMetadata();

        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("exportOnlyIfEntryExists", Boolean.valueOf(exportOnlyIfEntryExists).toString()));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(getEntryExistsBehaviourKey(), entryExistsBehaviour));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("replacePlaceHoldersByInteractiveDialog", Boolean.valueOf(replacePlaceHolders).toString()));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("path", path));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("valueSeparator", valueSeparator));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("values", values));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("passwordFlag", Boolean.valueOf(passwordFlag).toString()));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("readOnly", Boolean.valueOf(readOnly).toString()));

        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new RegistryEntryTIDialogHelper();
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Returns a non-null result only when a dialog must be shown; otherwise it imports, marks the
     * item finished and returns null.
     */
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        Map<String, Attribute> registryEntries = (Map<String, Attribute>)ReflectionHelper.cast(importObject);

        String processInfoKey = context.getProcessInfoKey();
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

        // not already imported so far, replace placeholders
        if (!modeReturnFromInteractiveDialog) {
            String reportLine = getReportLine(path);
            processInfo.setProgressDetail(reportLine);
            processInfo.addToReport(reportLine);
            // The pass after the dialog works on this stored map, not on the object passed in.
            allRegistryEntries = registryEntries;

            TransportItemImportResult interactiveActions = handlePlaceholderReplacement(session);
            // Importing stops here. modeReturnFromInteractiveDialog is already set, so the next
            // call continues in the else branch.
            if (interactiveActions != null) {
                return interactiveActions;
            }
        } else {
            // return from interactive dialog. User has entered placeholder replacement values. Now replace placeholders within model
            handlePlaceholderInput((ListComponentModel)context.get("rde.trpackage.listComponentModel"), allRegistryEntries);
        }

        // import registryentries
        importRegistryEntries(session, processInfo);

        // Reached even when all three attempts failed, since importRegistryEntries only reports
        // and logs those failures.
        setFinished(true);

        return null;
    }

    public String getReportLine(String path) {
        return "Registry entry: " + path;
    }

    /**
     * Getter method for property path.
     *
     * @return the value of property path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Getter method for property exportOnlyIfEntryExists.
     *
     * @return the value of property exportOnlyIfEntryExists.
     */
    public boolean exportOnlyIfEntryExists() {
        return exportOnlyIfEntryExists;
    }

    /**
     * Getter method for property values.
     *
     * @return the value of property values.
     */
    public String[] getValues() {
        // Splits the raw values with valueSeparator through the helper. Placeholders are not
        // replaced here.
        String[] result = regEntryHelper.getValuesAsArray(values, valueSeparator);
        return result;
    }

    /**
     * Returns null when replacement is off or no placeholder was found. Otherwise it returns the
     * dialog model and sets the mode flags for the next call.
     */
    private TransportItemImportResult handlePlaceholderReplacement(Session session) {
        TransportItemImportResultImpl result = null;
        // advise user to replace placeholders, if selected
        if (replacePlaceHolders) {
            CisResourceBundle rsrc = session.getResourceBundle();
            String titleRsrc = rsrc.get("wctRegistryEntry");
            String lblPath = rsrc.get("hflPath");
            String lblValue = rsrc.get("hflValue");
            String lblSeparator = rsrc.get("hflMultiValueSeparator");
            // For example, with path a.b, values x;y and separator ";", the title reads "T: P =
            // a.b, V = x;y, S = ;", where T, P, V and S are the resolved resource labels.
            String title = (titleRsrc + ": ") + lblPath + " = " + path + ", " + lblValue + " = " + values;
            if (valueSeparator != null && valueSeparator.length() != 0) {
                title = title + ", " + lblSeparator + " = " + valueSeparator;
            }
            String[] columnHeaders = {"hdrPlaceholder", "hdrValue"};

            // build model
            ListComponentModel listCompModel = TransportPackageHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);

            // Path placeholders are added before value placeholders, so the row indices follow
            // that order.
            List<String> allPlaceholders = new ArrayList<>();

            // check for place holders in path
            if (regEntryHelper.containsPlaceholders(path)) {
                List<String> pathPlaceholders = regEntryHelper.getPlaceholders(path);
                allPlaceholders.addAll(pathPlaceholders);
                modeReplacePathPlaceholders = true;
            }

            // check for place holders in values
            if (regEntryHelper.containsPlaceholders(values)) {
                List<String> valuePlaceholders = regEntryHelper.getPlaceholders(values);
                allPlaceholders.addAll(valuePlaceholders);
                modeReplaceValuePlaceholders = true;
            }
            // feed model for interactive dialog
            // -> placeholder => value is stored in textfield param. And the actual requestParam from gui => textfield param is stored in requestParam2PlaceholderParam.
            for (int i = 0; i < allPlaceholders.size(); i++) {
                String currentPlaceholder = allPlaceholders.get(i);
                // The formatted loop index keeps request parameter names distinct per row.
                String paramName = "rde.trpackage.placeholderParam_" + TransportPackageHelper.get5DigitsFormattedInt(i);
                String defaultValue = regEntryHelper.getDefaultValueFromPlaceholder(currentPlaceholder);
                // The row is labelled with the placeholder text and prefilled with the default
                // value that the helper takes from it.
                TransportPackageHelper.addTextfieldImportAction(listCompModel, paramName, currentPlaceholder, 80, 150, false, defaultValue);
                String placeholderParamName = regEntryHelper.getParamNameFromPlaceholder(currentPlaceholder);
                requestParam2PlaceholderParam.put(paramName, placeholderParamName);
            }

            // are there place holders to be filled?
            if (listCompModel.getRowData().size() > 0) {
                result = new TransportItemImportResultImpl();
                result.setInteractiveActions(listCompModel);
                modeReturnFromInteractiveDialog = true;
            }
        }
        return result;
    }

    // check if there are placeholders in path or values. If there are, get their values from listComponentModel and replace them.
    // then create new Attribute from path and add values to its entry
    private void handlePlaceholderInput(ListComponentModel listComponentModel, Map<String, Attribute> registryEntries) {
        // Placeholders are replaced in the path and values using the user's input. A changed path
        // adds a new entry, and every entry receives the final values.
        Map<String, String> inputData = listComponentModel.getTextfieldParams();
        // Maps each placeholder parameter name to a one-element array holding the user's input.
        Map<String, String[]> placeholder2Value = getPlaceholder2ValueMap(inputData);

        String finalPath = null;
        if (modeReplacePathPlaceholders) {
            InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(placeholder2Value));
            finalPath = parser.replaceInlineExpression(path);
        }
        // attributes all already have a value. So their values will be overwritten
        String[] finalValues = regEntryHelper.getValuesAsArray(values, valueSeparator);
        if (modeReplaceValuePlaceholders) {
            InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(placeholder2Value));
            String finalValuesStr = parser.replaceInlineExpression(values);
            finalValues = regEntryHelper.getValuesAsArray(finalValuesStr, valueSeparator);
        }
        if (modeReplacePathPlaceholders) {
            // create new registryentry
            Attribute newAttr = regEntryHelper.createAttribute(finalPath);
            registryEntries.put(finalPath, newAttr);
        }

        // An empty array leaves the existing values alone; otherwise every entry in the map,
        // including a newly added one, gets the same values.
        if (finalValues.length != 0) {
            Iterator<Map.Entry<String, Attribute>> i = registryEntries.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Attribute> currentEntry = i.next();
                Attribute currentAttr = currentEntry.getValue();

                currentAttr.setValues(finalValues);
            }
        }
    }

    /**
     * Input parameters without a mapping are dropped; each remaining value is wrapped in a
     * one-element array as the parser data expects.
     */
    private Map<String, String[]> getPlaceholder2ValueMap(Map<String, String> inputData) {
        Map<String, String[]> placeholder2Value = new HashMap<>();
        Iterator<Map.Entry<String, String>> i = inputData.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> currentEntry = i.next();
            String requestParam = currentEntry.getKey();
            String placeholderParam = requestParam2PlaceholderParam.get(requestParam);
            if (placeholderParam != null) {
                placeholder2Value.put(placeholderParam, new String[] {currentEntry.getValue()});
            }
        }
        return placeholder2Value;
    }

    /**
     * Writes allRegistryEntries into the registry and appends one report line per path. When the
     * update fails, the whole pass runs again, up to three times.
     */
    private void importRegistryEntries(Session session, ProcessInfo processInfo) {

        transport_packagesLogger.trace("import registry entries path={}", path);
        
        // get the RegistryService of Content Server
        RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);

        RegistryCommitException commitException = null;
        String reportLine = "";

        // try at maximum three times to update the registry
        for (int retry = 0; retry < 3; retry++) {
            
            // Cleared so that only the failure of the last attempt is reported after the loop.
            commitException = null;
            
            // A fresh modification block for each attempt; try-with-resources closes it whether
            // the attempt ends normally or throws.
            try (RegistryModificationBlock modificationBlock = registryService.beginModification()) {
                Attributes registry = modificationBlock.getAttributes();

                // paths of existing entries that must not be overwritten;
                // entries below these paths are skipped as well
                Set<String> attrPrefixes = new HashSet<>();
                // Sorting puts a parent before its children, for example "a.b" before "a.b.c", so
                // a prefix recorded for a skipped parent is present when its children are reached.
                SortedSet<String> orderedPaths = new TreeSet<>(allRegistryEntries.keySet());
                for (String currentPath : orderedPaths) {
                    reportLine = getReportLine(currentPath);
                    
                    if (startsWithPrefix(currentPath, attrPrefixes)) {
                        processInfo.addToReport(reportLine + " - not imported");    
                        continue;
                    }

                    // The flags below are set on the attribute returned by this replication.
                    Attribute attr = DBReplicationVisitor.defaultReplicate(allRegistryEntries.get(currentPath));

                    // check if the attribute already exists in the Content Server
                    Attribute storedAttr = BAO.Attributes().getNamedAttribute(registry, currentPath);

                    // Registered with the block for every path that reaches this point, including
                    // existing entries that are then skipped.
                    modificationBlock.addAttributePath(currentPath);

                    if (storedAttr != null){
                        // Recording the path makes startsWithPrefix skip its descendants. For
                        // example, an existing "a.b" causes "a.b.c" to be reported as "not
                        // imported".
                        if ("doNotImport".equals(entryExistsBehaviour)){
                            attrPrefixes.add(currentPath);
                            processInfo.addToReport(reportLine + " - not overwritten");
                            continue;
                        }
                        if (DO_NOT_IMPORT_BUT_CONTINUE_RECURSIVELY.equals(entryExistsBehaviour)){
                            processInfo.addToReport(reportLine + " - not overwritten");
                            continue;
                        }
                    }
                    
                    if (passwordFlag) {
                        attr.setPasswordFlag(true);
                    }
                    if (readOnly) {
                        attr.setReadonly(true);
                    }

                    writeRegistryEntry(session, modificationBlock, processInfo, currentPath, attr, reportLine);

                } 

                // commit when the modification block is closed
                modificationBlock.commitOnCleanup();
                // if there is no exception, return 
                return;

            } catch (DatabaseException ex) {
                // A DatabaseException is wrapped so that both failure kinds end up in
                // commitException and are reported the same way.
                transport_packagesLogger.info("registry update failed. {} retry={}", ex, reportLine, retry);
                commitException = new RegistryCommitException(ex);
            } catch (RegistryCommitException ex) {
                transport_packagesLogger.info("registry update failed. {} retry={}", ex, reportLine, retry);
                commitException = ex;
            }
        }
        if (commitException != null) {
            // reportLine still holds the last path processed, so the report names that path
            // together with the database exception.
            processInfo.addToReport(reportLine + " - not imported " + commitException.getDatabaseException());
            transport_packagesLogger.warn("registry update failed. {}.", commitException, reportLine);
        }
    }

    /**
     * Splits off the last path segment: "a.b.c" is set under "a.b", and a path without a dot is
     * set under "".
     */
    private void writeRegistryEntry(Session session, RegistryModificationBlock block, ProcessInfo processInfo, String currentPath, Attribute attr, String reportLine) {
        int endIndex = currentPath.lastIndexOf('.');
        if (endIndex != -1){
            currentPath = currentPath.substring(0, endIndex);
        } else {
            currentPath = "";
        }
        
        // target subtree import requires special treatment of target ids
        if (attr.getPath().startsWith("reddot.idea.configuration.user.targets")) {
            // the target subtree is part of the reddot.idea.configuration.user 
            Attribute targetsParent = attr;
            // Walks up through the parents until the user configuration node is found. If no
            // parent matches, the walk ends at null and no update is made.
            while (targetsParent != null && !"reddot.idea.configuration.user".equals(targetsParent.getPath())) {
                targetsParent = targetsParent.getParent();
            }
            if (targetsParent != null) {
                MaintenanceUtils.updateTargetingIds(session.getResourceBundle(), targetsParent);
            }
        }

        // set the attribute below its parent path
        block.setAttribute(currentPath, attr);
        processInfo.addToReport(reportLine + " - imported");
    }

    /**
     * Returns false for an empty set. Otherwise it returns true as soon as one recorded path
     * equals currentPath or is an ancestor of it.
     */
    private boolean startsWithPrefix(String currentPath, Set attrPrefixes) {
        boolean result = false;
        
        Iterator iter = attrPrefixes.iterator();
        while (iter.hasNext()) {
            String currentPrefix = (String)iter.next();

            // This is a path-segment test. A skipped path "a.b" suppresses "a.b" and "a.b.*",
            // but not a sibling such as "a.bc".
            if (currentPath.equals(currentPrefix) || currentPath.startsWith(currentPrefix + ".")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads the entryExistsBehaviour value from the given dialog data.
     *
     * @return the entryExistsBehaviour value of the dialog data.
     */
    public String getEntryExistsBehaviour(Attribute dialogData) {
        // Reads the value under the same key that getMetadata writes, so dialog data and stored
        // metadata are handled alike.
        return TransportPackageHelper.getUserAttributeValue(dialogData, getEntryExistsBehaviourKey());
    }
    
    @Override
    public String toString() {
        return "RegistryEntryTransportItem{"  +
            "path=" + path +       '}';
    }

}
