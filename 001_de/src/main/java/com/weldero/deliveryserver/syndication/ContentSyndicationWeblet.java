/*
 * Answers a feed request by taking the project and feed id from the request path, reading that
 * feed's configuration, running its dynament and turning the root node of the result into feed
 * text. Each step is skipped when the one before yields nothing, and any missing result ends in a
 * 404 before anything is written. The response content type comes from the configured feed type
 * and the default encoding.
 */
package com.weldero.deliveryserver.syndication;

import com.sun.syndication.feed.synd.SyndFeedImpl;

import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.liveserver.placeholder.PlaceholderTokenControllerFactory;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The weblet XFEED: serves the feed of a project, "/xfeed/&lt;project&gt;/.../&lt;feed id&gt;", as the
 * project's syndication-config defines it (see {@link FeedProcessor}); a feed that is not configured, not
 * active or whose dynament result has no root is not found.
 */
public class ContentSyndicationWeblet extends InternalWeblet
{
    @Override
    public WebletInterface.WebletType getWebletType()
    {
        return WebletInterface.WebletType.XMAPS;
    }

    @Override
    public void handleRequest(WebletSession session, DSWebletRequest req, DSWebletResponse resp) throws Exception
    {
        // The first path segment names the project and the last names the feed id; with a single
        // segment both are read from it. For example, "shop/news/top" gives project "shop" and
        // feed "top".
        String[] path = StringUtils.split(req.getQueryRemainder(), '/');
        Project project = ProjectPropertyUtils.getProject(path[0]);
        String feedId = path[path.length - 1];
        ContentSyndicationConfiguration conf = project == null ? null : FeedProcessor.readConfiguration(session, project, new SyndFeedImpl(), feedId);
        // A configuration without an active value is treated like a missing one, so the dynament
        // is never called for it.
        Document result = conf == null || conf.getActive() == null ? null : FeedProcessor.callDynament(session, conf.getDynament(), req.getRequestParameters(), conf);
        Node root = result == null ? null : FeedProcessor.parseRootNode(result.getDocumentElement(), conf.getDynament());
        if (root == null)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no feed " + feedId);
            return;
        }
        String feed = FeedProcessor.buildFeed(project, root, conf, PlaceholderTokenControllerFactory.newInstance(session, req, resp, null, null));
        resp.setContentType(SyndicationFeed.getFeed(conf.getFeedType()).getContentType() + "; charset=" + EncodingHelper.getDefaultEncoding());
        try (PrintWriter out = resp.getWriter())
        {
            out.print(feed);
        }
    }

    @Override
    public String getDefaultMethodName()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
