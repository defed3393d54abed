/*
 * Writes a search-engine attribute declaration into a transport package and reads it back. On
 * export, the item metadata is written first. A declaration is then taken from the context, or
 * otherwise the standard one of the master database is loaded. From its search-engine rule tree,
 * the child matching the item's assignment is written as pretty-printed XML under the entry prefix
 * plus data/. On import, the file searchengineattr/<entry>/data/SearchEngineAttribute.xml is
 * parsed back into an Attribute and passed to the item's importObject. Export failures are logged
 * and added to the item report instead of being thrown.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attrdecl.AttributeAssignment;
import de.elvotec.idea.bb.attrdecl.AttributeMappingRulesUtils;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

@RevisionInfo ( revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEnginesAttrTransportItemZipArchiveStrategy implements
    TransportItemStrategy {
  private static final Logger transport_packagesLogger = LoggerFactory
      .getLogger(LoggerConstants.TRANSPORT_PACKAGES);
  
  // Shared instance used to format the progress and report line for each exported declaration.
  private static final SearchEnginesAttrTransportPackageHelper trpackageHelper = SearchEnginesAttrTransportPackageHelper.getInstance();    
  
  @Override
  public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
      SearchEnginesAttrTransportItem attrAssignItem = (SearchEnginesAttrTransportItem)transportItem;
      AttributeAssignment attrAssign = attrAssignItem.getAttributeAssignment();      
      String zipEntryPrefix = (String)context.get("rde.trpackage.entryPrefix");
      AttributeDeclarationManager manager =  ManagerService.getAttributeDeclarationManager();
      try {
          OutputHandler outputHandler = context.getOutHandler();
          String processInfoKey = context.getProcessInfoKey();
          // Binds the session to this export's process info; process looks up the same info again
          // through the same key.
          session.forceProcessKey(processInfoKey);
          // Metadata is written before any declaration data, so it is in the archive even when no
          // declaration is found.
          TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
          AttributeDeclaration attrDecl = null;
          // without a declaration in the context the standard one of the master database is used
          if(context.get("rde.trpackage.context.searchengineattr")==null){
             // try-with-resources closes the handler once the standard declaration has been read.
             try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)){
                     tha.beginIfFirst();
                     attrDecl = manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);
             }
          }else{
              attrDecl = (AttributeDeclaration)context.get("rde.trpackage.context.searchengineattr"); 
          }          
          if(attrDecl != null){
              // Narrows the declaration to its search-engine rule tree. The matching child may be
              // null, and process reports that case as failed.
              Attribute declAttrTree = AttributeMappingRulesUtils.getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.SEARCHENGINE);
              Attribute attrDeclaration = getAttributeDeclaration(declAttrTree, attrAssign);              
              zipEntryPrefix += "data/";
              process(session, outputHandler, attrDeclaration, context, zipEntryPrefix, attrAssignItem);
          }else{
              attrAssignItem.addToReport(session, "Attribute declaration - FAILED", context, true);
          }          
      } catch (Exception e) {
          transport_packagesLogger.warn("Exception throw trying to export AttributeDeclaration=", e);
          attrAssignItem.addToReport(session, "searchengineattr: Exception" , context, true);
      }
  }
  

 
  // Returns the first child of the rule tree for which contentDeclEquals holds against the
  // assignment. It returns null when either argument is null, the tree has no children, or no
  // child matches.
  private Attribute getAttributeDeclaration(Attribute declAttrTree, AttributeAssignment attrAssign) {
      Attribute result = null;
      if(declAttrTree != null && attrAssign != null && !declAttrTree.childsIsEmpty()){
          Attribute child;
          for (Iterator iter = declAttrTree.childsIterator(); iter.hasNext();) {
              child = (Attribute)iter.next();
              if(attrAssign.contentDeclEquals(child)){
                  result = child;
                  break;
              }
          }

      }
      return result;
  }
  
  // Writes the declaration as UTF-8 XML to pathPrefix plus SearchEngineAttribute.xml and passes
  // the output handler's encryption flag to getAttrXml. It returns false only when the process has
  // been asked to stop; in that case nothing is written or reported. exportItem ignores the return
  // value.
  private boolean process(Session session, OutputHandler outputHandler, Attribute attrDeclaration, TransportItemContext context, String pathPrefix, SearchEnginesAttrTransportItem attrAssignItem) {
      String processInfoKey = context.getProcessInfoKey();
      ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
      {
          if(attrDeclaration != null){
              String reportLine = null;
              String exportPath = attrDeclaration.getName();
              try{
                  if (!processInfo.getShallStop()) {                      
                      // The line reads searchengineattr:<name>; for example, a declaration named
                      // News gives searchengineattr:News. It serves as both the progress detail
                      // and the report entry.
                      reportLine = trpackageHelper.getSearchEnginesAttrInfoLine(exportPath); 
                      processInfo.setProgressDetail(reportLine);
                      Document attrDeclDoc = TransportPackageImExHelper.getAttrXml(session, attrDeclaration, TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
                      String attrDeclXmlStr = DOMHelper.prettyPrint(attrDeclDoc);
                      outputHandler.write(pathPrefix + "SearchEngineAttribute" + ".xml", attrDeclXmlStr ,"UTF-8");
                      attrAssignItem.addToReport(session, reportLine, context, false );
                      return true;
                  }
              } catch(Exception e) {
                  transport_packagesLogger.info("Unexpected exception while writing attribute declaration into zip archive, attribute={}", e, exportPath);
                  // Reuses whatever report line was built before the failure and appends a FAILED
                  // suffix, marking the entry as an error.
                  attrAssignItem.addToReport(session, reportLine + " - FAILED", context, true );
                  return true;
              }  
          } else{
              attrAssignItem.addToReport(session, "Attribute declaration - FAILED", context, true );
              return true;              
          }          
      }
      return false;
  }
  
  
  @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        transport_packagesLogger.debug("import SearchEnginesAttrItem "); 
        String entryName = (String)context.get("rde.trpackage.packageEntryName");
        // The path is assembled from fixed parts around the package entry name, for example
        // searchengineattr/News/data/SearchEngineAttribute.xml for an entry named News.
        String filePath = "searchengineattr"
                + "/"
                + entryName
                + "/"
                + "data"
                + "/"
                + "SearchEngineAttribute"
                + ".xml";
        InputHandler inputHandler = context.getInputHandler();
        TransportItemImportResult result = importSearchEngineAttributeDeclaration(session, entryName, (SearchEnginesAttrTransportItem)transportItem, filePath, inputHandler, context);
        return result;
    }

    private TransportItemImportResult importSearchEngineAttributeDeclaration(Session session, String entryName, SearchEnginesAttrTransportItem transportItem,
            String filePath, InputHandler inputHandler, TransportItemContext context) {
        TransportItemImportResult result = null;
        InputStream in = null;
        Attribute declAttr = null;
        try {
            in = inputHandler.getInputStream(filePath);
            // A missing entry gives a null stream; this is only logged at debug level, and the
            // method then returns null.
            if (in != null) {
                // The whole entry is read into a string as UTF-8 before it is parsed into a DOM
                // document.
                String metadataXml = IOUtils.toString(in, "UTF-8");
                Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
                declAttr = (Attribute) new DBXmlImEx().fromXml(doc.getDocumentElement());
            } else {
                transport_packagesLogger.debug("No content metadata found of SearchEnginesAttrTransportItem '{}'", entryName);
            }
        } catch (IOException e) {
            transport_packagesLogger.info("Unexpected exception while importing a Attribute for search engine, name={}", e, entryName);
        } finally {
            // Runs on every path and tolerates a null stream.
            IOUtils.closeQuietly(in);
        }
        // result stays null when nothing could be restored, so callers receive null rather than a
        // failed result object.
        if(declAttr != null){
            result = transportItem.importObject(session, declAttr, context);
        } else {
            transport_packagesLogger.debug("Cannot restore attribute for search engine from zip archive "); 
        }
        return result;
    }
}
