/*
 * Loads the reporting-connector attribute tree from the master database and wraps it in a
 * ReportConnectors entry, after filling in the predefined online reports and the report names.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.report.ReportConnectors;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReportConnectorsFetcher implements DBStoreEntryFetcher {

  @Override
  public DBStoreEntry fetch() {
    Attribute rootAttr = UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER, "reporting-connectors-RDEMASTER");
    // When no stored tree is found, a new empty root attribute stands in, so the fetch still
    // yields an entry over an empty tree.
    if (rootAttr == null) {
      rootAttr = BAO.Attribute().newAttribute("reporting-connectors");
    }

    ReportConnectors reportConnectors = new ReportConnectors(rootAttr);
    // Both init calls run on the new entry before it is returned, so callers receive it already
    // populated.
    reportConnectors.initPredefinedOnlineReports();
    reportConnectors.initReportNames();
    return reportConnectors;
  }
}
