package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fills the call data object for a weblet call. <p/> The weblet call is used to call the transport item param button
 * weblet formatting rule selector to choose an indexing rule
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectFormattingRulePrepareAction extends AbstractDialogHelperAction {
 /**
  * the transport packages logger
  */
 private static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * old attribute value
  */
 private String oldValue;

 /**
  * project ID
  */
 private String projectId;


 /**
  * Fills the call data object for a weblet call
  *
  * @param session
  *                       weblet session
  * @param oldValue
  *                       old attribute value
  * @param projectId
  *                       the projectId of the transport item
  * @return call parameters
  */
 public WebletCallData execute(final WebletSession session, final String oldValue, final String projectId) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.oldValue = oldValue;
  this.projectId = projectId;
  return (WebletCallData)execute();
 }

 /**
  * Fills the call data object for a weblet call
  *
  * @return call parameters
  */
 @Override
 public Object execute() {
  WebletCallData result = null;

  try {

   // An empty project id is passed on as null.
   String currentPrjId = null;
   // for modifying attributes in elements we need the project ID to correctly register the changes
   if (projectId != null && projectId.length() != 0)
    currentPrjId = projectId;

   // read the attribute holding the rules
   final Attribute rulesAttr = FormattingRuleTransportItemImExHelper.readRulesFromDB(session, currentPrjId);

   // get a list of names
   final List ruleNames = new ArrayList();
   final Iterator iter = BAO.Attribute().getChildIterator(rulesAttr);
   while (iter.hasNext()) {
    final Attribute ruleAttr = (Attribute)iter.next();
    ruleNames.add(ruleAttr.getName());
   }

   // just build a String array of these rule names
   final String[][] selectableItems = new String[ruleNames.size()][];
   // Each row holds one column, the rule name, matching the single header.
   int i = 0;
   for (final Iterator iter1 = ruleNames.iterator(); iter1.hasNext(); i++) {
    selectableItems[i] = new String[] {(String)iter1.next()};
   }
   // TODO: use resources
   final String[] columnHeaders = new String[] {"lblName"};

   // put in session
   final GenericItemSelectionData selectionData = new GenericItemSelectionData("wctRuleSelect",
    "AttrRules-winTitleList",
    columnHeaders,
    selectableItems,
    "RMW0003L");
   // The old value is preselected in the list.
   selectionData.setSelectedItem(oldValue);

   // write attr. rules to session
   session.putValue("indexingtask.selectable_values", selectionData);
   result = new WebletCallData("iselect", "select item from list", true);
  } catch (final Exception e) {
   // Any failure is logged at info level and null is returned.
   transport_packagesLogger.info("Unexpected exception while preparing formatting rule selection", e);
  }

  return result;
 }
}
