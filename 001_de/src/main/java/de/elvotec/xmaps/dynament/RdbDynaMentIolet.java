package de.elvotec.xmaps.dynament;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.apiutil.common.connector.RdbConnectorData;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.rdb.RdbIolet;
import de.elvotec.idea.rdb.RdbResponse;
import de.elvotec.idea.util.DOMHelper;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The iolet of the RDB dynament (alias XRDB): runs the dynament's SQL on the connector named by
 * the request value (reddot.idea.rdb.services.&lt;alias&gt;) and answers the rows as XML:
 * &lt;rdb alias="..." count="n"&gt; with one element per row (name of "row", default "row") and
 * one child per column, named by the column, or by "item-tag" with the column in attribute
 * "name". Rows are read in chunks ("chunk" counted from 1, "chunksize") up to "maxrows";
 * "columnname.tolowercase" lower-cases the column names. Update answers
 * &lt;rdb alias="..." count="updated rows"/&gt;, statement the same or, where its last statement
 * gives a result set, the rows under &lt;result alias="..." count="n"&gt; (as the online reports
 * read them). A failure is answered with a {@link Message}.
 */
public class RdbDynaMentIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	public IoletResponse doQueryDatabase(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, true);
	}

	public IoletResponse doUpdateDatabase(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, false);
	}

	public IoletResponse doStatementDatabase(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, null);
	}

	/**
	 * query is true for a query and false for an update. It is null for a statement, whose answer
	 * depends on whether its last result has columns.
	 */
	private IoletResponse execute(IoletSession session, IoletRequest request, Boolean query) throws Exception {
		String alias = request.getValue();
		RdbConnectorData data = RdbIolet.getConnectorData(session, alias);
		if (data == null) {
			return new IoletResponseImpl(new Message(2, 0, "RDB0001W", "unknown connector: " + alias));
		}
		List<RdbStatement> statements = RdbIolet.getStatements(request);
		if (statements.isEmpty()) {
			return new IoletResponseImpl(new Message(2, 0, "RDB0005E", "no SQL statement"));
		}
		// chunk counts from 1. A chunksize of 0 turns chunking off.
		int chunk = getInt(request, "chunk", 1);
		int chunksize = getInt(request, "chunksize", 0);
		int maxRows = getInt(request, "maxrows", 0);
		// the rows up to the end of the chunk are read
		int readRows = chunksize > 0 ? Math.max(chunk, 1) * chunksize : 0;
		// maxrows can only lower the rows read. E.g. chunk 3 and chunksize 50 read 150 rows;
		// maxrows 120 lowers that to 120, so only rows 100..119 of the chunk come back.
		if (maxRows > 0 && (readRows == 0 || maxRows < readRows)) {
			readRows = maxRows;
		}
		Serializable result = RdbIolet.execute(data, statements, query, readRows, getInt(request, "timeout", -1));
		// Anything but an RdbResponse, such as a failure Message, is answered unchanged.
		if (!(result instanceof RdbResponse)) {
			return new IoletResponseImpl(result);
		}
		RdbResponse rdbResponse = (RdbResponse) result;
		Document document = DOMHelper.newDocument();
		// the rows of the last statement
		int last = rdbResponse.getResultCount() - 1;
		// A query always answers rows and an update never does.
		boolean rows = query == null ? rdbResponse.getColumnCount(last) > 0 : query;
		// Only a statement with rows is wrapped in <result>; everything else uses <rdb>.
		Element root = document.createElement(query == null && rows ? "result" : "rdb");
		root.setAttribute("alias", alias);
		if (rows) {
			String rowTag = getString(request, "row", "row");
			String itemTag = getString(request, "item-tag", null);
			boolean lowerCase = "true".equalsIgnoreCase(request.getParameter("columnname.tolowercase"));
			// Rows before the chunk are skipped, e.g. chunk 3 with chunksize 50 starts at row 100.
			// A chunk below 1 counts as 1.
			int first = chunksize > 0 ? (Math.max(chunk, 1) - 1) * chunksize : 0;
			int count = 0;
			for (int row = first; row < rdbResponse.getRowCount(last); row++) {
				String[] values = rdbResponse.getRow(last, row);
				Element rowElement = document.createElement(rowTag);
				for (int col = 0; col < values.length; col++) {
					String name = rdbResponse.getDescription(last, col);
					if (lowerCase) {
						name = name.toLowerCase();
					}
					Element item;
					// With item-tag the column name goes into an attribute, so it need not be a
					// valid XML element name.
					if (itemTag != null) {
						item = document.createElement(itemTag);
						item.setAttribute("name", name);
					} else {
						item = document.createElement(name);
					}
					// A null value leaves the element empty.
					if (values[col] != null) {
						item.setTextContent(values[col]);
					}
					rowElement.appendChild(item);
				}
				root.appendChild(rowElement);
				count++;
			}
			// count is the number of rows in this answer, not the total.
			root.setAttribute("count", Integer.toString(count));
		} else {
			int count = 0;
			for (int i = 0; i < rdbResponse.getResultCount(); i++) {
				// the update counts (a statement's result set has its column descriptions)
				if (query != null || rdbResponse.getColumnCount(i) == 0) {
					// Each counted result holds its update count as the first value of row 0.
					count += Integer.parseInt(rdbResponse.getRow(i, 0)[0]);
				}
			}
			root.setAttribute("count", Integer.toString(count));
		}
		document.appendChild(root);
		IoletResponse response = new IoletResponseImpl();
		IoletUtils.setNodeValue(response, root);
		return response;
	}

	/**
	 * Blank or non-numeric values give the default. The value is trimmed before parsing.
	 */
	private static int getInt(IoletRequest request, String name, int defaultValue) {
		Object value = request.getParameter(name);
		try {
			return value == null || value.toString().trim().length() == 0 ? defaultValue : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * An empty value counts as missing.
	 */
	private static String getString(IoletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return value == null || value.length() == 0 ? defaultValue : value;
	}
}
