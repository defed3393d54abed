/*
 * Keeps a session's most recently used content ids and turns them into a select box and a jump to
 * content editing. Each stored entry is split into a content id and a project id, and only entries
 * for the session's current project are offered. go reads the typed name first, then the select
 * box. A name without '*' is checked with the XCONTENT iolet: a match opens the xcontent edit
 * weblet, and a miss removes the entry and searches with '*' appended. A name with '*' goes
 * straight to the search result weblet.
 */
package de.elvotec.xmaps.content;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.lru.LRUHandler;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 68930 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ContentLRUHandler extends LRUHandler implements Serializable, ContentConstants {

	private static final long serialVersionUID = -3314543747895513567L;
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	public static final String CONTENT_LRU_NAME = "content";
	public static final String SESSION_CONTENT_LRU = "reddot.lru.content";
	public static final String SESSION_LRU_RETURN = "session.lru.return";
	public static final String PARAM_CONTENT = "lru_content_selectbox";
	public static final String PARAM_ID = "txId";
	public static final String PARAM_LOCALE = "txLocale";
	public static final String PARAM_CONTENT_NAME = "lru_content_name";
	public static final String PARAM_LRU_INPUT = "lru.name.input";

	public ContentLRUHandler(final WebletSession aSession) {
		super(CONTENT_LRU_NAME, aSession);
	}

	// the WebformSelectBox with the LRU contents
	@Override
	public WebFormSelect getSelectbox(final WebletSession session, final CisResourceBundle rsrc) {
		// The first option has an empty value, so the go method treats it as "nothing chosen".
		WebFormSelect box = new WebFormSelect(session, PARAM_CONTENT, 1, false);
		box.addOption("", "------" + rsrc.get("winContentSelect") + "------");
		try {
			String cntId;
			String prjId;
			final String currPrjId = (String) session.getValue("xmaps.project.id");
			final Iterator<String> iter = getLRUs().listIterator();
			StringTokenizer tokenizer;
			String lru;

			while (iter.hasNext()) {
				try {
					lru = iter.next();
					// Each entry is content id, then project id, split on the handler's separator.
					// An entry with fewer tokens throws, is logged at info and is skipped, and the
					// loop continues.
					tokenizer = new StringTokenizer(lru, getTokenSeparator());
					cntId = tokenizer.nextToken();
					prjId = tokenizer.nextToken();
					// Only entries of the project stored in the session are offered. The label is
					// abbreviated with a length of 40.
					if (prjId.equals(currPrjId)) {
						box.addOption(cntId, StringTool.abbreviateString(40, cntId));
					}
				} catch (Exception ex) {
					logLogger.info("", ex);
				}
			}
		} catch (Exception ex) {
			logLogger.info("", ex);
		}
		return box;
	}

	@Override
	public final void go(WebletInterface.WebletType webletType, WebletSession session, DSWebletRequest req, DSWebletResponse resp, String param) throws Exception {
		CisResourceBundle rsrc = session.getResourceBundle();
		String cntInput = req.getParameter(PARAM_CONTENT_NAME);
		String cntSelect;
		String cntId = null;

		// The typed name wins over the select box. Both parameters are trimmed without a null
		// check, so the request must carry them.
		if (cntInput.trim().length() > 0) { // text box is not empty
			cntId = cntInput.trim();
		} else {
			cntSelect = req.getParameter(PARAM_CONTENT);
			if (cntSelect.trim().length() > 0) { // select box is not empty
				cntId = cntSelect.trim();
			} else {
				// Neither field has a value, so a prompt is shown whose positive URL returns to
				// param, and the temporary selection query is dropped.
				Message msg = new Message(0, 0, "LRU0001I", rsrc.get("pmtSelectName"));
				session.removeValue("xmaps.selcont.temp.query");
				MessageWebletParam msgParam = new MessageWebletParam(0, msg);
				msgParam.setPositiveUrl(param);
				WebletResponseUtils.showMessage(session, req, resp, webletType, msgParam);
			}
		}

		if (cntId != null) {
			String prjId = (String) session.getValue("xmaps.project.id");
			// Recorded before the check, so a name that is not found is still returned by
			// getLastContentName.
			lastContent = cntId;
			// '*' marks a pattern, which can only be resolved by a search.
			if (cntId.indexOf('*') == -1) {
				IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CheckContentConditions", null);
				request.setParameter("prjid", prjId);
				request.setParameter("cntid", cntId);
				request.setParameter("allow_draft", "true");
				request.setParameter("ignore_cache", "true");
				request.setParameter("returntype", 4);
				IoletResponse response = session.handleRequest(request);

				if (!IoletUtils.isOK(response)) {
					// A name that fails the check is dropped from the LRU list, then searched as a
					// prefix: "abc" becomes a search for "abc*".
					removeFromLrus(new String[] { cntId, prjId });
					searchContent(session, resp, cntId + "*", prjId, param);
				} else {
					session.removeValue("xmaps.selcont.temp.query");
					// Stores param so the edit weblet can return to the calling page.
					session.putValue(SESSION_LRU_RETURN, param);
					String[][] parameter = { { PARAM_ID, cntId } };
					WebletResponseUtils.callWeblet(session, req, resp, "xcontent", "edit data", parameter);
				}
			} else {
				searchContent(session, resp, cntId, prjId, param);
			}
		}
	}

	/**
	 * @param aCntId
	 * @param aPrjID
	 * @return <code>true</code>, if aCntId belongs to the project with aPrjID; otherwise <code>false</code>
	 * @throws Exception
	 */
	public boolean checkContentInProject(final String aCntId, final String aPrjID) throws Exception {
		// Sends the same CheckContentConditions request as go, through the session kept by the
		// base handler, and reports whether the response is OK.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CheckContentConditions", null);
		request.setParameter("prjid", aPrjID);
		request.setParameter("cntid", aCntId);
		request.setParameter("allow_draft", "true");
		request.setParameter("ignore_cache", "true");
		request.setParameter("returntype", 4);
		IoletResponse response = session.handleRequest(request);
		return IoletUtils.isOK(response);

	}

	/**
	 * Stores a query for the given name pattern under xmaps.selcont.query and clears earlier
	 * folios and select box state before calling the xselcont result weblet. The query is set not
	 * to display results and returns to url.
	 */
	public void searchContent(final WebletSession session, final DSWebletResponse resp, final String cntId, final String prjId, final String url) throws Exception {
		ContentQueryImpl query = new ContentQueryImpl(prjId);
		query.setName(cntId);
		query.setHelpId("CNT0006F");
		query.setReturnUrl(url);
		query.setDisplayResult(false);
		session.putValue("xmaps.selcont.query", query);
		session.removeValue("xmaps.selcont.folios");
		session.removeValue("xmaps.selcont.select.box");
		WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "xselcont", "result");
	}

	/**
	 * Returns "" when no content has been chosen or after clearLastContentName.
	 */
	public String getLastContentName() {
		if (lastContent == null) {
			return "";
		} else {
			return lastContent;
		}
	}

	public void clearLastContentName() {
		lastContent = null;
	}

	/**
	 * The last id go worked on, whether or not it was found.
	 */
	private String lastContent = null;
}
