/*
 * Static helpers that each look up a cached weblet by its alias and pass the session, request and
 * response to one of its edit or list methods. Each helper casts the looked-up weblet to
 * AttributeEditorAdapter, so the alias must name a weblet of that type or the cast throws
 * ClassCastException. Nothing is caught here; any exception from the lookup or the delegate
 * reaches the caller.
 */
package de.elvotec.idea.rdb;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.weblet.support.AttributeEditorAdapter;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RdbUtils {

    /**
     * Runs the adapter's doExecEdit. The weblet is fetched again on each call, so the instance
     * used is whatever WebletCache holds for the alias at that moment.
     */
    public static void doExecEdit(String webletAlias, WebletSession session, WebletRequestImpl req,
                                  WebletResponseImpl resp) throws Exception {
        AttributeEditorAdapter attributeEditorAdapter = (AttributeEditorAdapter) WebletCache.getWeblet(webletAlias, true);
        attributeEditorAdapter.doExecEdit(session, req, resp);
    }

    /**
     * Same lookup and cast as doExecEdit, but delegates to doNewEdit.
     */
    public static void doNewEdit(String webletAlias, WebletSession session, WebletRequestImpl req,
                                 WebletResponseImpl resp) throws Exception {
        AttributeEditorAdapter attributeEditorAdapter = (AttributeEditorAdapter) WebletCache.getWeblet(webletAlias, true);
        attributeEditorAdapter.doNewEdit(session, req, resp);
    }

    /**
     * Same lookup and cast again, delegating to doExecList.
     */
    public static void doExecList(String webletAlias, WebletSession session, WebletRequestImpl req,
                                  WebletResponseImpl resp) throws Exception {
        AttributeEditorAdapter attributeEditorAdapter = (AttributeEditorAdapter) WebletCache.getWeblet(webletAlias, true);
        attributeEditorAdapter.doExecList(session, req, resp);
    }

}
