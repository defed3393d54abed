package de.elvotec.idea.hotdeploy.transport;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.hotdeploy.HotdeployUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is the definition of a hot deployment configuration as used inside a transport package.
 * A HotDeployTransportItem may be exported, imported and a user defined version with start value settings may be
 * exported as part of the meta data information of the compressed transport package.
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotDeployTransportItem extends AbstractTransportItem {

  private static final long serialVersionUID = -8391320640498405882L;

  private static final Logger hotdeploymentLogger = LoggerFactory.getLogger(LoggerConstants.HOTDEPLOYMENT);

  private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

  public static final String TYPE_NAME = "hotdeployment";

  private static final String LBL_HOTDEPLOYMENT = "lblHotdeployment";

  private static final int STATE_ABORT = -1;

  private static final int STATE_FIRST_CALL = 0;

  private static final int STATE_CHECK_HOTDEPLOY_EXISTS = 1;

  private static final int STATE_CHECK_HOTDEPLOY_EXISTS_INTERACTIVE = 2;

  private static final int STATE_HANDLE_PATHS = 3;

  private static final int STATE_HANDLE_PATHS_INTERACTIVE = 4;

  private static final int STATE_CHECK_RESOURCES = 5;

  private static final int STATE_CHECK_RESOURCES_INTERACTIVE = 6;

  private static final int STATE_DEPLOY = 10;

  private static final int STATE_IMPORT = 11;

  private static final int STATE_DONE = 12;

  private static final String STR_NO = "strNo";

  private int importState;

  private String alias;

  private boolean exportResources;

  private String importBehaviour;

  private String resourceBehaviour;

  private String classpathBehaviour;

  private Attribute hdAttr;

  private HotDeploymentConfig hdConfig;

  private boolean deployAfterImport;

  private TransportItemImportResultImpl importResult;

  private Map<String, String> checkResourceData;

  private Iterator<String> resourceIterator;

  private String currentResourceUrl;

  private Map<String, String> createdDirectories;

  private File currentFile;

  private String filePathBehaviour;

  /**
   * Default constructor
   */
  public HotDeployTransportItem() {
    setFinished(false);
    setResourceKey("lblHotDeploy");
    importState = 0;
  }

  /**
   * Returns the type id for this item.
   * @return Returns the type id for this item.
   */
  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  /**
   * Initializes this object from the additional trpackage information.
   * @param metadataAttr The meta data of this item.
   */
  @Override
  public void fromMetadata(Attribute metadataAttr) {

    Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");

    fromDialogData(dialogDataAttr);

  }

  /**
   * Initializes a HotDeployTransportItem from the dialog data.
   * @param dialogData The dialog data corresponding to this item.
   */
  @Override
  public void fromDialogData(Attribute dialogData) {

    super.fromDialogData(dialogData);

    alias = HotDeployTransportPackageHelper.getUserAttributeValue(dialogData, "HotDeployAlias");
    exportResources = BasicStringTool.isPositive(HotDeployTransportPackageHelper
            .getUserAttributeValue(dialogData, "HotDeployExportResources"));

    importBehaviour = HotDeployTransportPackageHelper.getUserAttributeValue(dialogData, "HotDeployImportBehaviour");
    resourceBehaviour = HotDeployTransportPackageHelper.getUserAttributeValue(dialogData, "HotDeployResourceBehaviour");
    classpathBehaviour = HotDeployTransportPackageHelper.getUserAttributeValue(dialogData,
            "HotDeployClasspathBehaviour");
    filePathBehaviour = HotDeployTransportPackageHelper.getUserAttributeValue(dialogData, "hotDeployFilePathBehaviour");

    deployAfterImport = BasicStringTool.isPositive(HotDeployTransportPackageHelper
            .getUserAttributeValue(dialogData, "DeployAfterImport"));
  }

  /**
   * Sets an external configuration which is valid for every resource- and classpath. Every behaviour which is set to
   * interactive is replaced by a fixed non-interactive default, so no dialog flow by the user is needed.
   */
  @Override
  public void setExternConfiguration() {
    // Interactive values are replaced so no dialog is needed, and every import then runs straight
    // through without user input.
    if ("Interactive".equals(importBehaviour)) {
      importBehaviour = "Overwrite";
    }

    if ("Interactive".equals(filePathBehaviour)) {
      filePathBehaviour = "keepSettings";
    }

    if ("Interactive".equals(classpathBehaviour)) {
      classpathBehaviour = "Create";
    }

    if ("Interactive".equals(resourceBehaviour)) {
      resourceBehaviour = "Overwrite";
    }
  }

  /**
   * Returns an instance of the dialog handler which will be used for import/export dialogs.
   * @return An instance of the dialog handler which will be used for import/export dialogs.
   */
  @Override
  public TransportItemDialogHelper getDialogHelper() {

    return HotDeployTransportItemDialogHelper.getInstance();

  }

  /**
   * Exports this HotDeployTransportItem instance. The zip entry prefix for this item is stored in the context if it
   * is not present yet.
   * @param session The rde session which is used for attribute handling
   * @param context The TransportItemContext which is used for additional information between the single calls
   * @param strategyFactoryId If the default implementation is to be overwritten, a different SingletonEnum instance may
   *          be given.
   */
  @Override
  public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {

    // The prefix is shared through the context so all parts of this item use the same zip entry
    // path; it is removed again when the import ends.
    String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");

    if (zipEntryPrefix == null) {
      zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(getTypeName(), context.getCurrentItemNumber());
      context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
    }
    super.exportItem(session, context, strategyFactoryId);
  }

  /**
   * Imports this HotDeployTransportItem instance from the transport package. The import runs as a state machine:
   * <ol>
   * <li>
   * It is checked whether the hot deployment configuration already exists; depending on the import behaviour the
   * user may be asked whether to overwrite it.</li>
   * <li>
   * Depending on the file path behaviour the user may edit the deployment points.</li>
   * <li>
   * Depending on the resource and classpath behaviours the user may be asked about existing resources and missing
   * directories. The resources are then extracted from the trpackage to the deployment points and the configuration
   * is stored in the registry.</li>
   * <li>
   * If the corresponding dialog value is given, the hot deployment configuration is deployed.</li>
   * </ol>
   * @param session The rde session which is used for attribute handling.
   * @param importObject The attribute of the hot deployment configuration to import.
   * @param context The TransportItemContext which is used for additional information between the single calls.
   * @return Returns a TransportItemImportResult with interactive actions if user input is needed, otherwise null.
   */
  @Override
  public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {

    importResult = null;
    // Only the first call with a non-null import object loads the configuration; later calls reuse
    // hdAttr, hdConfig and the decision maps kept in the fields, so importResult must be reset
    // here or the loop would stop at once.
    doFirstCall(importObject);

    // The loop runs states back to back until one of them sets importResult to ask the user
    // something, or the flow ends; the caller then calls importObject again with the answer in the
    // context and the saved importState resumes from there.
    while (importResult == null && importState != STATE_ABORT && importState != STATE_DONE) {
      switch (importState) {
        case STATE_CHECK_HOTDEPLOY_EXISTS:
          importState = checkHotDeployExists(session);
          break;

        case STATE_CHECK_HOTDEPLOY_EXISTS_INTERACTIVE:
          if (checkHotDeployExistsInteractive(context)) {
            importState = STATE_HANDLE_PATHS;
          } else {
            importState = STATE_ABORT;
          }
          break;

        case STATE_HANDLE_PATHS:
          if (handleFilePath(session)) {
            importState = STATE_HANDLE_PATHS_INTERACTIVE;
          } else {
            importState = STATE_CHECK_RESOURCES;
          }
          break;

        case STATE_HANDLE_PATHS_INTERACTIVE:
          importState = handleFilePathInteractive(context);
          break;

        case STATE_CHECK_RESOURCES:
          importState = checkResources(session);
          break;

        case STATE_CHECK_RESOURCES_INTERACTIVE:
          importState = checkResourcesInteractive(context);
          break;

        case STATE_IMPORT:
          importHotDeploy(session, context);
          importState = STATE_DEPLOY;
          break;

        case STATE_DEPLOY:
          // deploy the hotdeployment
          importState = STATE_DONE;
          if (deployAfterImport) {
            deploy(session);
          }
          break;

        default:
          // unknown state
          importState = STATE_ABORT;
      }

    }

    // Cleanup runs only on DONE or ABORT; while waiting for user input the iterator and decision
    // maps must survive between calls.
    if (importState == STATE_DONE || importState == STATE_ABORT) {
      setFinished(true);
      context.remove("rde.trpackage.entryPrefix");
      resourceIterator = null;
      checkResourceData = null;
      createdDirectories = null;
    }

    return importResult;

  }

  private boolean checkHotDeployExistsInteractive(TransportItemContext context) {

    boolean result = false;

    ListComponentModel listModel = (ListComponentModel) context
            .remove("rde.trpackage.listComponentModel");

    String value = listModel.getSelectedValue();

    if ("Overwrite".equals(value)) {
      result = true;
    }

    return result;
  }

  private int checkResources(Session session) {

    int result = STATE_ABORT;

    // When neither behaviour is Interactive no question is ever asked, so the per-resource scan is
    // skipped and every deployment point is imported with its default handling.
    if (!"Interactive".equals(resourceBehaviour)
            && !"Interactive".equals(classpathBehaviour)) {

      result = STATE_IMPORT;
    } else {

      // The iterator is created once and kept in a field, so after each answer the scan resumes at
      // the next deployment point instead of asking again about the ones already decided.
      if (resourceIterator == null) {
        List<String> classpathes = hdConfig.getDeploymentPoints();
        resourceIterator = classpathes.iterator();
      }

      if (resourceIterator.hasNext()) {

        InlineFunctionParser parser = TransportPackageHelper.createInlineFunctionParser(session, hdConfig.getName());

        while (resourceIterator.hasNext()) {

          String classpath = resourceIterator.next();

          // Stored before the checks so checkResourcesInteractive can file the answer under the
          // unresolved deployment point string, the same key importHotDeploy later looks up.
          currentResourceUrl = classpath;

          try {
            URI uri = new URI(parser.replaceInlineExpression(classpath));

            // Only file URIs are checked; other schemes and unparsable entries are passed over
            // without a question.
            if ("file".equals(uri.getScheme())) {
              File file = new File(uri);
              if (file.exists()) {
                if ("Interactive".equals(resourceBehaviour)) {

                  CisResourceBundle rsrc = session.getResourceBundle();

                  String hdDetails = HotDeployTransportPackageHelper.getHotDeployInfoLine(hdConfig.getName());
                  hdDetails += " " + file.getAbsolutePath();
                  ListComponentRowData.ListComponentCellData firstColumnData =
                          new ListComponentRowData.ListComponentCellData(hdDetails, null, false);

                  List<ListComponentRowData.ListComponentCellData> secondColumnData =
                          new ArrayList<ListComponentRowData.ListComponentCellData>(2);
                  secondColumnData.add(new ListComponentRowData.ListComponentCellData("Overwrite", "strYes",
                          true));
                  secondColumnData.add(new ListComponentRowData.ListComponentCellData("DoNotImport", STR_NO,
                          true));

                  ListComponentModel listModel = HotDeployTransportPackageHelper.createImportActionList(rsrc
                          .get("trp-lblOverwriteExistingHotDepResourcesAssign"), new String[]{LBL_HOTDEPLOYMENT,
                          "hdrAction"}, firstColumnData, secondColumnData);

                  importResult = new TransportItemImportResultImpl();
                  importResult.setInteractiveActions(listModel);

                  result = STATE_CHECK_RESOURCES_INTERACTIVE;
                  // Leaves the scan after one question; the remaining deployment points are
                  // checked on the next pass through STATE_CHECK_RESOURCES.
                  break;
                } // no else necessary the resource will not be overwritten

              } else if (!file.getParentFile().exists() && !createdDirectories.containsKey(file.getParent())) {

                if ("Interactive".equals(classpathBehaviour)) {

                  CisResourceBundle rsrc = session.getResourceBundle();

                  String hdDetails = HotDeployTransportPackageHelper.getHotDeployInfoLine(hdConfig.getName());
                  hdDetails += " " + file.getAbsolutePath();
                  ListComponentRowData.ListComponentCellData firstColumnData =
                          new ListComponentRowData.ListComponentCellData(hdDetails, null, false);

                  List<ListComponentRowData.ListComponentCellData> secondColumnData =
                          new ArrayList<ListComponentRowData.ListComponentCellData>(2);
                  secondColumnData
                          .add(new ListComponentRowData.ListComponentCellData("Create", "strYes", true));
                  secondColumnData.add(new ListComponentRowData.ListComponentCellData("DoNotImport", STR_NO,
                          true));

                  ListComponentModel listModel = HotDeployTransportPackageHelper
                          .createImportActionList(rsrc.get("trp-lblCreateClasspathDirectoryLooseEndAssignment"),
                                  new String[]{LBL_HOTDEPLOYMENT, "hdrAction"}, firstColumnData, secondColumnData);

                  importResult = new TransportItemImportResultImpl();
                  importResult.setInteractiveActions(listModel);

                  result = STATE_CHECK_RESOURCES_INTERACTIVE;
                  // Remembered so the answer is also recorded for the parent directory; other
                  // files in the same missing directory then reuse this answer instead of asking
                  // again.
                  currentFile = file;
                  break;
                }
              }
            } // no else necessary (unsupported uri ignored)
          } catch (URISyntaxException ex) {
            transport_packagesLogger.debug("URL={}", ex, classpath);
          }
        }
      }

      // When the iterator is exhausted without a question, every decision is collected and the
      // import proceeds.
      if (result != STATE_CHECK_RESOURCES_INTERACTIVE) {
        result = STATE_IMPORT;
      }
    }

    return result;
  }

  private int checkResourcesInteractive(TransportItemContext context) {

    // Returns to the scan, which continues with the next deployment point from the saved iterator.
    int result = STATE_CHECK_RESOURCES;

    ListComponentModel listModel = (ListComponentModel) context
            .remove("rde.trpackage.listComponentModel");

    // An answer for a missing directory is stored here too, so Create lets the file through the
    // filter in importHotDeploy.
    checkResourceData.put(currentResourceUrl, listModel.getSelectedValue());

    if (currentFile != null) {
      createdDirectories.put(currentFile.getParent(), listModel.getSelectedValue());
      currentFile = null;
    }

    return result;
  }

  private void deploy(Session session) {

    // Failures while deploying are only logged; the import is still reported as done.
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IHOTD, "HotDeploy", hdAttr);
    request.setParameter("reddot.hotdeploy.deploymentpoint", hdConfig.getName());

    try {
      session.handleRequest(request);
    } catch (Exception e) {
      hotdeploymentLogger.info("Unexpected exception while deploying an imported hot deployment configuration", e);
    }

  }

  /**
   * Returns true only when the user must edit deployment points; the list holds one text field per
   * ordered DeploymentPoints child, named with its index, e.g. DeploymentPoint_0,
   * DeploymentPoint_1.
   */
  private boolean handleFilePath(Session session) {

    boolean result;

    CisResourceBundle rsrc = session.getResourceBundle();

    if ("Interactive".equals(filePathBehaviour)) {

      Attribute deployPointsAttr = BAO.Attribute().getChildByNameNoEx(hdAttr, "DeploymentPoints");
      Attribute[] classPathAttrs = AttributeHelper.getOrderedChildren(deployPointsAttr);

      ListComponentModel listCompModel = HotDeployTransportPackageHelper
              .getInitialListModelForTextFieldImportActions(rsrc.get("titEditHotDeployClasspaths"),
                      new String[]{"lblHotDeployClasspath"});

      for (int i = 0; i < classPathAttrs.length; i++) {
        Attribute deployPointAttr = BAO.Attribute().getChildByNameNoEx(classPathAttrs[i], "DeploymentPoint");
        HotDeployTransportPackageHelper.addTextfieldImportAction(listCompModel, "DeploymentPoint_" + i, 80, 150, false,
                deployPointAttr.getValue());
      }

      importResult = new TransportItemImportResultImpl();
      importResult.setInteractiveActions(listCompModel);

      result = true;
    } else {
      result = false;
    }

    return result;
  }

  private int handleFilePathInteractive(TransportItemContext context) {

    int result = STATE_CHECK_RESOURCES;

    ListComponentModel listModel = (ListComponentModel) context
            .remove("rde.trpackage.listComponentModel");

    Map<String, String> newClassPathMap = listModel.getTextfieldParams();

    // The array is sized by the number of returned fields and each value is placed by the index
    // after the last underscore, so the field names must keep the 0..n-1 numbering made in
    // handleFilePath.
    String[] newClassPaths = new String[newClassPathMap.size()];

    for (Map.Entry<String, String> entry : newClassPathMap.entrySet()) {

      String key = entry.getKey();
      int beginIndex = key.lastIndexOf('_');
      int pos = Integer.parseInt(key.substring(beginIndex + 1));
      newClassPaths[pos] = entry.getValue();
    }

    Attribute deployPointsAttr = BAO.Attribute().getChildByNameNoEx(hdAttr, "DeploymentPoints");
    Attribute[] orderedDeployPointAttrs = AttributeHelper.getOrderedChildren(deployPointsAttr);

    // Values are written back in the same ordered child sequence used to build the fields, so
    // index i maps to the same deployment point.
    for (int i = 0; i < orderedDeployPointAttrs.length; i++) {
      Attribute deployPointAttr = BAO.Attribute().getChildByName(orderedDeployPointAttrs[i], "DeploymentPoint");
      deployPointAttr.setValue(newClassPaths[i]);
    }

    // The configuration is rebuilt from the edited attribute so later states see the new paths.
    hdConfig = HotdeployUtils.newHotDeploymentConfig(hdAttr.getName(), new AttributeParameterHandler(hdAttr,
            AttributeConstants.Source.USER));

    return result;
  }

  private void importHotDeploy(Session session, TransportItemContext context) {

    List<String> classpathes = hdConfig.getDeploymentPoints();
    int index = 0;

    InlineFunctionParser parser = TransportPackageHelper.createInlineFunctionParser(session, hdConfig.getName());

    // index counts every deployment point, including skipped and invalid ones, because it selects
    // the zip entry, e.g. the third point is read from prefix + "data/entry2" when the separator
    // is a slash.
    for (Iterator<String> iterator = classpathes.iterator(); iterator.hasNext(); index++) {

      try {

        String classpath = iterator.next();

        // A missing or empty answer means no question was asked for this entry, so it is written
        // like Overwrite or Create.
        String s = checkResourceData.get(classpath);

        if (BasicStringTool.isEmptyString(s) || "Overwrite".equals(s)
                || "Create".equals(s)) {

          URI uri = new URI(parser.replaceInlineExpression(classpath));

          if ("file".equals(uri.getScheme())) {
            boolean doWrite = true;

            File file = new File(uri);

            if (file.getParentFile() != null && !file.getParentFile().exists()) {

              Object doCreate = createdDirectories.get(file.getParent());

              // No recorded answer means the directory was not asked about and is created; any
              // answer other than Create skips writing this file.
              if (doCreate == null || "Create".equals(doCreate)) {
                file.getParentFile().mkdirs();
              } else {
                doWrite = false;
              }
            }

            if (doWrite) {
              String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");

              zipEntryPrefix += "data" + BasicPFS.NEUTRAL_FILE_SEPARATOR;
              final String zipPath = zipEntryPrefix + "entry" + index;
              TransportPackageImExHelper.extractFiles(context, zipPath, session, file);
            }

          }
        }
      } catch (URISyntaxException e) {
        // filter invalid entries
        e.printStackTrace(Console.ignore);
      }
    }

    // store the hot deployment configuration in the registry
    RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
    // The configuration is stored only after all resources have been handled, and a replicated
    // copy of hdAttr is passed to the registry.
    registryService.setAttribute("reddot.idea.hotdeploy", DBReplicationVisitor.defaultReplicate(hdAttr));
  }

  private void doFirstCall(Object importObject) {

    // The state check keeps repeated calls from resetting the decisions already collected.
    if (importObject != null && importState == STATE_FIRST_CALL) {

      hdAttr = (Attribute) importObject;

      hdConfig = HotdeployUtils.newHotDeploymentConfig(hdAttr.getName(), new AttributeParameterHandler(hdAttr,
              AttributeConstants.Source.REGISTRY));

      importState = STATE_CHECK_HOTDEPLOY_EXISTS;

      checkResourceData = new HashMap<String, String>();
      createdDirectories = new HashMap<String, String>();
    }
  }

  private int checkHotDeployExists(Session session) {

    // Any exception from the request leaves the result at ABORT, so the import stops.
    int result = STATE_ABORT;

    // check if hotdeploy exists and do interactive flow if wished or catch return code
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IHOTD, "GetHotDeploymentPointAttributes",
            hdConfig.getName());

    try {
      IoletResponse response = session.handleRequest(request);

      // A non-null value means a configuration with this name already exists; without Interactive
      // it is overwritten without a question.
      if (response.getValue() != null) {

        if ("Interactive".equals(importBehaviour)) {

          CisResourceBundle rsrc = session.getResourceBundle();

          String hdDetails = HotDeployTransportPackageHelper.getHotDeployInfoLine(hdConfig.getName());
          ListComponentRowData.ListComponentCellData firstColumnData =
                  new ListComponentRowData.ListComponentCellData(hdDetails, null, false);

          List<ListComponentRowData.ListComponentCellData> secondColumnData =
                  new ArrayList<ListComponentRowData.ListComponentCellData>(2);
          secondColumnData.add(new ListComponentRowData.ListComponentCellData("Overwrite", "strYes", true));
          secondColumnData.add(new ListComponentRowData.ListComponentCellData("DoNotImport", STR_NO, true));

          ListComponentModel listModel = HotDeployTransportPackageHelper
                  .createImportActionList(rsrc.get("trp-lblOverwriteExistingHotDepAssign"), new String[]{LBL_HOTDEPLOYMENT,
                                  "hdrAction"}, firstColumnData, secondColumnData);

          importResult = new TransportItemImportResultImpl();
          importResult.setInteractiveActions(listModel);

          result = STATE_CHECK_HOTDEPLOY_EXISTS_INTERACTIVE;
        } else {
          result = STATE_HANDLE_PATHS;
        }

      } else {
        result = STATE_HANDLE_PATHS;
      }

    } catch (Exception e) {
      transport_packagesLogger.warn("Error completing request for HotDeployment name={}", e, hdConfig.getName());
    }

    return result;
  }

  /**
   * Returns this HotDeployTransportItem as extended meta information.
   * @return Returns this HotDeployTransportItem as extended meta information.
   */
  @Override
  public Attribute getMetadata() {

    Attribute result = super.getMetadata();

    Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
    BAO.Attribute().appendChild(result, dialogDataAttr);

    BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("HotDeployAlias", alias));
    BAO.Attribute().appendChild(dialogDataAttr,
            BAO.Attribute().newAttribute("HotDeployExportResources", Boolean.toString(exportResources)));
    BAO.Attribute().appendChild(dialogDataAttr,
            BAO.Attribute().newAttribute("HotDeployImportBehaviour", importBehaviour));
    BAO.Attribute().appendChild(dialogDataAttr,
            BAO.Attribute().newAttribute("HotDeployResourceBehaviour", resourceBehaviour));
    BAO.Attribute().appendChild(dialogDataAttr,
            BAO.Attribute().newAttribute("HotDeployClasspathBehaviour", classpathBehaviour));
    BAO.Attribute().appendChild(dialogDataAttr,
            BAO.Attribute().newAttribute("hotDeployFilePathBehaviour", filePathBehaviour));
    BAO.Attribute().appendChild(dialogDataAttr,
            BAO.Attribute().newAttribute("DeployAfterImport", Boolean.toString(deployAfterImport)));

    return result;
  }

  /**
   * Returns the alias for this HotdeployTransportItem.
   * @return the alias for this HotdeployTransportItem.
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Sets the alias for this HotdeployTransportItem.
   * @param alias the alias for this HotdeployTransportItem.
   */
  public void setAlias(String alias) {
    this.alias = alias;
  }

  /**
   * Returns true if the corresponding resources of the hot deployment configuration will be exported as well to the
   * trpackage.
   * @return true if the corresponding resources of the hot deployment configuration will be exported as well to the
   *         trpackage.
   */
  public boolean isExportResources() {
    return exportResources;
  }

  /**
   * Sets whether the corresponding resources of the hot deployment configuration will be exported as well to the
   * trpackage.
   * @param exportResources true if the resources for the hot deployment configuration will be exported as well.
   */
  public void setExportResources(boolean exportResources) {
    this.exportResources = exportResources;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("HotDeployTransportItem");
    sb.append("{alias=").append(alias);
    sb.append('}');
    return sb.toString();
  }
}
