package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Implementations must return an array of length two whose second element is the report dialog,
 * and they write the report data into resultElem.
 */
@RevisionInfo(revision = "$Revision: 62268 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface OnlineReportAction
{
	/**
	 * Sets the result dialog data into the given result element, the second object in the returned result array has to be the report dialog.
	 * 
	 * @param resultElem element, which will contain the report data
	 * @param session ReDot session
	 * @param reportName name of the requested report / dialog
	 * @param reportParams map of report parameters configured in the connector or report tree
	 * @param connectorData data of the report connector
	 * @param requestParams map of parameters from the real user request
	 * @return an array with two elements, the second element has to be the requested report dialog.
	 */
	public Object[] execute(Element resultElem, Session session, String reportName, Map<String, String> reportParams, ConnectorData connectorData, ParameterHandler requestParams);
}
