/*
 * Static helpers around the object naming cache. fetchObject first tries the cache for draft
 * content and otherwise sends an iolet request through the given fetcher. getMessageParamForCache
 * builds a message with cache-clearing checkboxes. clearCaches reads those same checkbox
 * parameters back from a request and sends a cluster notification for each one that is checked.
 * config must be called before fetchObject reaches its cache lookup, because the static ons field
 * stays null until then.
 */
package de.elvotec.idea.bb.cache.ons;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 67701 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ObjectNamingUtilities {
	/**
	 * The same parameter names are used for the checkboxes in getMessageParamForCache and for
	 * reading them back in clearCaches.
	 */
	public final static String PARAM_CLEAR_OBJECT_CACHE = "clear_object_cache";
	public final static String PARAM_CLEAR_RENDERED_SITE_CACHE = "clear_rendered_site_cache";
	public final static String PARAM_CLEAR_RENDERING_ENGINE_POOL = "clear_rendering_engine_pool";

	private ObjectNamingUtilities() {
	}

	private static SimpleObjectNamingService ons;

	public static void config(ServiceConfigContext context) {
		ons = (SimpleObjectNamingService) context.getService(ObjectNamingService.class);
	}

	/**
	 * A null context, or an object type other than 2, 6, 7 or 8, returns null without calling the
	 * fetcher.
	 */
	public static <T> T fetchObject(ObjectFetcher fetcher, ObjectFetchingContext context) {
		T obj = null;
		if (context != null) {
			switch (context.getObjectType()) {
				// Type 2 is the only case that prepares an iolet request, and it requires the
				// fetcher to be an ObjectFetcherByIolet or the cast throws ClassCastException.
				case 2:
				Boolean draftMode = (Boolean) context.getValue("draftMode");
				Serializable visitGroup = (Serializable) context.getValue("visitGroup");

				String project = context.getProjectId();
				String content = context.getObjectPath();

				// first look whether the entry is already in the cache
				// but only if in-edit
				if (draftMode != null && draftMode == true) {
					Object tmp;
					String key = ObjectNamingKeyUtils.getContentStructuredKey("xmaps.content", content, project);
					// A cached StandardContent ends the switch at once and skips the fetch. Any
					// other cached value, or a miss, falls through to the request.
					tmp = ons.lookup(key);
					if (tmp instanceof StandardContent) {
						obj = (T) tmp;
						break;
					}
				}

				// create iolet request
				IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "FetchStandardContent",	null);
				// visitGroup and draftMode are set only when present, while the project, content
				// and request parameters are always set.
				request.setParameter("prjid", project);
				request.setParameter("cntid", content);
				request.setParameter("requestparameters", context.getRequestParameters());
				if (visitGroup != null) {
					request.setParameter("visitGroup", visitGroup);
				}
				if (draftMode != null) {
					request.setParameter("draftMode", draftMode);
				}
				((ObjectFetcherByIolet)fetcher).setIoletRequest(request);

				// now start request
				obj = (T)fetcher.fetchObject(context);

				break;
				// Types 6, 7 and 8 each pass the context straight to the fetcher without preparing
				// a request.
				case 6:
				obj = (T)fetcher.fetchObject(context);
				break;
				case 7:
                    obj = (T) fetcher.fetchObject(context);
                    break;
				case 8:
				obj = (T)fetcher.fetchObject(context);
				break;
			}
		}

		return obj;
	}

	/**
	 * mode is a bit mask: 0x01 adds the object cache checkbox, 0x02 the rendered site cache
	 * checkbox and 0x04 the rendering engine pool checkbox. For example, mode 5 adds the first and
	 * third.
	 */
	public static MessageWebletParam getMessageParamForCache(Message message, int msgType, int mode) {
		MessageWebletParam msgParam = new MessageWebletParam(msgType, message);

		if ((mode & 0x01) > 0) {
			msgParam.addCheckBox("", PARAM_CLEAR_OBJECT_CACHE, "yes", "no", "lblClearObjectCache");
		}
		if ((mode & 0x02) > 0) {
			msgParam.addCheckBox("", PARAM_CLEAR_RENDERED_SITE_CACHE, "yes", "no", "lblClearRenderedSiteCache");
		}
		if ((mode & 0x04) > 0) {
			msgParam.addCheckBox("", PARAM_CLEAR_RENDERING_ENGINE_POOL, "yes", "no", "lblClearRenderingEngineCache");
		}

		return msgParam;
	}

	public static void clearCaches(WebletSession session, DSWebletRequest req) throws Exception {
		String clearONS							= req.getParameter(PARAM_CLEAR_OBJECT_CACHE);
		String clearRenderedSiteCache			= req.getParameter(PARAM_CLEAR_RENDERED_SITE_CACHE);
		String clearRenderingEnginePoolCache	= req.getParameter(PARAM_CLEAR_RENDERING_ENGINE_POOL);

		// The three flags are removed from the request before any notification is sent, so code
		// that reads req afterwards no longer sees them.
		req.removeParameter(PARAM_CLEAR_OBJECT_CACHE);
		req.removeParameter(PARAM_CLEAR_RENDERED_SITE_CACHE);
		req.removeParameter(PARAM_CLEAR_RENDERING_ENGINE_POOL);

		if (BasicStringTool.isPositive(clearONS)) {
			// A script-prefixed key with a null project and reason CLEAR_ONS is the combination
			// that the second half of the listener's script condition accepts.
			StringBuilder pseudoCntKey = ClusterCommunicationUtils.createScriptPrefix(null, null, "dummy", "CLEAR_ONS");
			ClusterCommunicationUtils.sendStandardNotification(ObjectNamingKeyUtils.appendStructuredKey(pseudoCntKey,
					"xmaps.content", "", null));
		}
		if (BasicStringTool.isPositive(clearRenderedSiteCache)) {
			// Same kind of pseudo key, but with reason CLEAR_RSC.
			StringBuilder pseudoCntKey = ClusterCommunicationUtils.createScriptPrefix(null, null, "dummy", "CLEAR_RSC");
			ClusterCommunicationUtils.sendStandardNotification(ObjectNamingKeyUtils.appendStructuredKey(pseudoCntKey,
					"xmaps.content", "", null));
		}
		if (BasicStringTool.isPositive(clearRenderingEnginePoolCache)) {
			// Same kind of pseudo key, but with reason CLEAR_XSLENGINEPOOL.
			StringBuilder pseudoCntKey = ClusterCommunicationUtils.createScriptPrefix(null, null, "dummy", "CLEAR_XSLENGINEPOOL");
			ClusterCommunicationUtils.sendStandardNotification(ObjectNamingKeyUtils.appendStructuredKey(pseudoCntKey,
					"xmaps.content", "", null));
		}
	}
}
