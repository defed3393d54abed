/*
 * Answers conditional HTTP requests for stored content. The two handle methods compare the
 * client's If-Modified-Since or If-None-Match header with the current value. They set status 304
 * and return false when the client's copy is current, and return true when the body must still be
 * sent. calculateEtag builds the value compared by the ETag check as a weak, hashed fingerprint of
 * project, content, locale and BLOB.
 */
package de.elvotec.xmaps.content;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;

import org.apache.commons.codec.digest.DigestUtils;

@RevisionInfo(revision = "$Revision: 66796 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Http304ResponseUtils
{
	public static boolean handleBrowserBlobDate(long updateTime, WebletRequest thinRequest, WebletResponse thinResponse)
	{
		boolean needToDelivery = false;
		// getDateHeader returns -1 when the header is absent, which always forces delivery.
		// Example: updateTime 1000 with a header of 2000 gives 304.
		long requestedModDate = thinRequest.getHttpServletRequest().getDateHeader("If-Modified-Since");

		long currentBlobDate = updateTime;
		// not modified only if the client sent a date and the content is not newer than it
		if (requestedModDate != -1 && currentBlobDate <= requestedModDate)
		{
			thinResponse.getHttpServletResponse().setStatus(304);
		}
		else
		{
			needToDelivery = true;
		}

		return needToDelivery;
	}

	/**
	 * Matches only when the header equals the quoted value exactly. Both branches send
	 * Cache-Control and Etag. On the delivery branch, thinResponse must be a DSWebletResponse
	 * because of the cast.
	 */
	public static boolean handleBrowserBlobEtag(String etag, WebletRequest thinRequest, WebletResponse thinResponse)
	{
		boolean needToDelivery = false;
		String eTag = thinRequest.getHttpServletRequest().getHeader("If-None-Match");

		String currentETag = "\"" + etag + "\"";
		if (currentETag.equals(eTag))
		{
			thinResponse.getHttpServletResponse().setStatus(304);
			thinResponse.getHttpServletResponse().addHeader("Cache-Control", "public");
			thinResponse.getHttpServletResponse().addHeader("Etag", currentETag);
		}
		else
		{
			DSWebletResponse resp = (DSWebletResponse) thinResponse;
			resp.setHeader("Cache-Control", "public");
			resp.setHeader("Etag", currentETag);
			needToDelivery = true;
		}

		return needToDelivery;
	}

	/**
	 * @return calculated eTag value
	 */
	public static String calculateEtag(String project, StandardContent content, ContentData contentData, BLOB blob)
	{
		// The '#' separators are always appended, so missing parts leave empty segments, e.g.
		// project "p" alone gives "p###".
		StringBuilder etag = new StringBuilder();
		if (project != null)
		{
			etag.append(project);
		}
		etag.append('#');
		if (content != null)
		{
			etag.append(BAO.StandardContent().getIdentity(content));
			etag.append('|');
			etag.append(content.getLastUpdateTime());
		}
		etag.append('#');
		if (contentData != null)
		{
			etag.append(contentData.getLocaleString());
		}
		etag.append('#');
		if (blob != null)
		{
			etag.append(blob.getName());
			etag.append('|');
			etag.append(blob.getCreation());
		}
		// The SHA-256 hex digest (64 characters) gets the "W/" weak prefix.
		String result = "W/" + DigestUtils.sha256Hex(etag.toString());
		return result;
	}
}
