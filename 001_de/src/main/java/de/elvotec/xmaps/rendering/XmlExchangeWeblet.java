/*
 * Renders one exchange page per request. The query remainder is split into ids, the project is
 * checked, and the request parameters are prepared before the content is processed. A single
 * DocumentRequestProtocol collects what the predefined UAC, the processed content and the
 * stylesheet's cache entry contribute. An XslEngine is taken from the cache entry, given its
 * parameters and used to render. Its parameters are then set again with false and the engine is
 * handed back, in that order even when rendering throws.
 */
package de.elvotec.xmaps.rendering;

import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.mlsupport.xslEngines.XslEngine;
import de.elvotec.mlsupport.xslEngines.XslEngineCacheEntry;
import de.elvotec.mlsupport.xslEngines.XslEntryKey;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The weblet XCHG: renders the page "/xchg/&lt;project&gt;/&lt;stylesheet&gt;/&lt;xml&gt;" (the project's
 * default stylesheet and content when no stylesheet is given): the xml content with its dynaments run,
 * transformed by the stylesheet (see {@link RenderingUtils}); the master weblet delivers the page. An
 * unknown project is not found; an unknown xml content or stylesheet fails with the project's standard
 * page content_not_found (see {@link de.elvotec.idea.bb.client.Weblet#handleException}).
 */
public class XmlExchangeWeblet extends InternalWeblet
{
    @Override
    public WebletInterface.WebletType getWebletType()
    {
        return WebletInterface.WebletType.XMAPS;
    }

    @Override
    public void handleRequest(WebletSession session, DSWebletRequest req, DSWebletResponse resp) throws Exception
    {
        // Index 0 is the project name, and only that index is checked here; indices 1 and 2 go on
        // to prepareRequest.
        String[] ids = WebletRequestUtils.parseExchangeQueryRemainder(req.getQueryRemainder(), null);
        if (ProjectPropertyUtils.getProject(ids[0]) == null)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no project " + ids[0]);
            return;
        }
        // Once this call has filled the request parameter handler, xsl and xml are read back from
        // the request rather than taken from ids[1] and ids[2].
        RenderingUtils.prepareRequest(req.getRequestParameterHandler(), ids[0], ids[1], ids[2]);
        String xsl = req.getParameter(RenderingUtils.CURRENT_XSLID);
        String xml = req.getParameter(RenderingUtils.CURRENT_XMLID);
        if (xml == null)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no content " + ids[0] + "/" + xml);
            return;
        }
        // The bean pairs the request's own parameter handler with a new MapParameterHandler and
        // context key stack created for this request.
        DynamentProcessingBean bean = new DynamentProcessingBean(req.getRequestParameterHandler(), new MapParameterHandler(),
                new ParameterHandlerContextKeyStack());
        DocumentRequestProtocol drp = resp.forceDocumentRequestProtocol();
        RenderingUtils.addPredefinedUAC(drp, req, true);
        Document document = RenderingUtils.getProcessedContent(session, req, bean, ids[0], xml, null, drp);
        // The key holds the project, the stylesheet and the session's locale string, so a
        // different locale yields a different cache entry.
        XslEngineCacheEntry entry = RenderingUtils.getXslEngineCacheEntry(
                new XslEntryKey(false, ids[0], xsl, "", getLocaleString(session, req)), session, req, resp, bean, ids[0], xsl);
        XslEngine engine = entry.getXslEngine(RenderingUtils.buildContentDataResolver(ids[0], session, req, bean, drp));
        // Adds the dependencies recorded on the stylesheet entry to this response's protocol, next
        // to those of the processed content.
        drp.mergeDocumentRequestProtocol(entry.getDocumentRequestProtocol());
        RenderingUtils.setXslParameters(engine, drp, entry.getDocumentRequestProtocol(), session, req, resp, true);
        try
        {
            resp.setOutput(engine.render(document, req.getParameter("rdeResponseCdataMode")));
        }
        finally
        {
            // The false call matches the true call before rendering and runs before
            // returnXslEngine, so the engine is returned only after it.
            RenderingUtils.setXslParameters(engine, drp, entry.getDocumentRequestProtocol(), session, req, resp, false);
            entry.returnXslEngine(engine);
        }
    }

    @Override
    public String getDefaultMethodName()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
