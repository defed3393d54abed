/*
 * Runs an online report by obtaining its SQL through getSql, sending it to the connector's
 * relational database connector through callRdbDynaMent, and copying every child of the returned
 * result element into resultElem. When no SQL is found it only logs and adds nothing.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 62268 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DefaultReportAction extends AbstractOnlineReportAction
{
	private static final Logger			trackLogger	= LoggerFactory.getLogger(LoggerConstants.TRACK);

	public static final String			NAME		= "defaultReportAction";

	@Override
	public Object[] execute(Element resultElem, Session session, String reportName, Map<String, String> reportParams, ConnectorData connectorData, ParameterHandler requestParams)
	{
		// Passed to callRdbDynaMent; when no SQL is found, it is returned with both slots still
		// null.
		Object[] resultPair = new Object[2];
		String sqlStr = getSql(session, reportName, connectorData, reportParams, requestParams);
		if (sqlStr == null)
		{
			trackLogger.debug("Failed: getting sql of online report report={}, connector={}", reportName, connectorData.getName());
		}
		else
		{
			Document rdbResult = callRdbDynaMent(session, connectorData.getRdbConnector(), sqlStr, reportParams, resultPair);
			// A response without a result child adds nothing to resultElem.
			Element rdbResultElem = DOMHelper.getChildElementByName(rdbResult.getDocumentElement(), "result");
			if (rdbResultElem != null)
			{
				NodeList children = rdbResultElem.getChildNodes();
				// importNode copies nodes and leaves the source document unchanged, so the child
				// list keeps its length during the loop.
				for (int i = 0; i < children.getLength(); i++)
				{
					// Nodes from the database response belong to another Document and must be
					// imported into resultElem's owner document before appendChild accepts them;
					// true copies each whole subtree.
					Node importedChild = NullHandlerDocumentWrapper.decorateNullHandler(resultElem.getOwnerDocument()).importNode(children.item(i), true);
					resultElem.appendChild(importedChild);
				}
			}
		}
		return resultPair;
	}

}
