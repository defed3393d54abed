package de.elvotec.xmaps.content;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.blob.BlobContentWebletConstants;
import de.elvotec.idea.blob.BlobUtils;
import de.elvotec.idea.util.BasicStringTool;

import javax.servlet.http.HttpServletResponse;

/**
 * The weblet XBCR: delivers the blob of the final content "/xbcr/[&lt;session id&gt;/]&lt;project&gt;/&lt;content&gt;"
 * (the request takes the session id out of the path; a project without unique names may end the content path
 * with the stylesheet/content separator) with {@link BlobUtils#showBlob}: its data in the locale of the
 * parameter txLocale, else the session's (following the content's locale policy), as the mime type of the
 * parameter txMimeType, else the blob's. A content that is not found or has no data there is not found.
 */
public class BlobContentWeblet extends InternalWeblet
{
    @Override
    public WebletInterface.WebletType getWebletType()
    {
        return WebletInterface.WebletType.XMAPS;
    }

    @Override
    public void handleRequest(WebletSession session, DSWebletRequest req, DSWebletResponse resp) throws Exception
    {
        // path[0] is used as the project and path[1] as the content path.
        String[] path = WebletRequestUtils.parseExchangeQueryRemainder(req.getQueryRemainder(), null);
        // Visit group 0 and draft mode false, so only the final content is delivered, never a
        // draft.
        StandardContent content = ContentUtilities.fetchContentFromDatabase(session.getIoletSession(), path[0], path[1], 0, false,
                req.getRequestParameterHandler());
        // The locale of txLocale is tried first and the session's locale is the fallback. A
        // missing content skips the data lookup.
        ContentData data = content == null ? null : BAO.StandardContent().getNoEx(content,
                LocaleUtils.toLocale(req.getParameter(BlobContentWebletConstants.PARAM_LOCALE), session.getLocale()));
        // Data can only be non-null when content is non-null, so content is known to exist at
        // showBlob below. A content without data in that locale and data without a blob both
        // answer 404.
        if (data == null || data.getBlob() == null)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no content " + req.getQueryRemainder());
            return;
        }
        String mimeType = req.getParameter(BlobContentWebletConstants.PARAM_MIME_TYPE);
        // An empty txMimeType leaves the request alone, so showBlob keeps the blob's own mime
        // type.
        if (!BasicStringTool.isEmptyString(mimeType))
        {
            req.setParameter("rdeResponseMimetype", mimeType);
        }
        BlobUtils.showBlob(session, req, content.getName(), resp, data.getBlob());
    }

    /**
     * Calling this always throws, since the weblet dispatches only through handleRequest.
     */
    @Override
    public String getDefaultMethodName()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
