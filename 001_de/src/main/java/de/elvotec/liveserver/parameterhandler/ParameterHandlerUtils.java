/*
 * Static helpers around the parameter handler cache, wired through config, which stores the cache,
 * declaration store and cluster communication services in static fields. flush, awakeCacheWorker
 * and sendSetOperationTask use those fields, so config must have run before them. The helpers also
 * split and build hex-encoded cache keys and unwrap nested handlers down to a wanted class.
 */
package de.elvotec.liveserver.parameterhandler;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.model.IoletCallMessage;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationStore;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.CommonParameterHandlerUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerWrapper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.context.ContextParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.FlushOperation;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.content.ContentParameterHandlerBean;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerUtils extends CommonParameterHandlerUtils {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);
	private static ParameterHandlerCacheService parameterHandlerCacheService;
	private static DeclarationStoreService declarationStoreService;
	private static ClusterCommunicationService clusterCommunicationService;

	public static void config(ServiceConfigContext context) {
		parameterHandlerCacheService = context.getService(ParameterHandlerCacheService.class);
		declarationStoreService = context.getService(DeclarationStoreService.class);
		clusterCommunicationService = context.getService(DSClusterCommunicationService.class);
	}

	public static void flush(Session webletSession, User user) {
		String key = generatePoolKey(user.getLogin(), user.getDirectoryServiceLink());
		CacheEntryValue cacheEntryValue = (CacheEntryValue) parameterHandlerCacheService.getCache().lookup(key);
		if (cacheEntryValue != null) {
			// cached user: queue a flush for the cache worker
			cacheEntryValue.addOperation(new FlushOperation(true));
			parameterHandlerCacheService.awake();
		} else {
			try {
				IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", user);
				req.setParameter("iuser.write.user.attr.guarded", "yes");
				webletSession.handleRequest(req);
			} catch (Exception ex) {
				logger.info("", ex);
			}
		}
	}

	public static String[] projectContentFromPoolKey(String poolKey) {
		// The search for a separator starts after the length of the content: prefix, and the
		// prefix itself is only skipped, not checked. Without a separator the whole key is
		// returned as project and content is empty. For content:AA:BB:CC the result is
		// decodeFromHexHex(AA) and decodeFromHexHex(BB); the rest is ignored.
		int index = poolKey.indexOf(':', "content:".length());
		String project = poolKey;
		String content = "";
		if (index > -1) {
			project = BasicStringTool.decodeFromHexHex(poolKey.substring("content:".length(), index));
			int index2 = poolKey.indexOf(':', index + 1);
			if (index2 > -1) {
				content = BasicStringTool.decodeFromHexHex(poolKey.substring(index + 1, index2));
			} else {
				content = BasicStringTool.decodeFromHexHex(poolKey.substring(index + 1));
			}
		}
		String[] result = { project, content };
		return result;
	}

	public static <T> T unwrapParameterHandler(final ParameterHandler parameterHandler, Class<T> parameterHandlerClass) {
		// The method descends only when this cast gives null for a non-null handler. It recurses
		// into the proxy of a CACHENTRYVALUE, the parent of a CONTEXTHANDLER or the inner handler
		// of any ParameterHandlerWrapper, until a layer matches or none is left, which returns
		// null.
		T result = ReflectionHelper.cast(parameterHandler, parameterHandlerClass);
		if (result == null && parameterHandler != null) {
			switch (parameterHandler.getType()) {

			case CACHENTRYVALUE:
				CacheEntryValue poolParameterHandler = CacheEntryValue.class.cast(parameterHandler);
				result = unwrapParameterHandler(poolParameterHandler.getProxyParameterHandler(),
						parameterHandlerClass);
				break;

			case CONTEXTHANDLER:
				ContextParameterHandler contextParameterHandler = ContextParameterHandler.class.cast(parameterHandler);
				result = unwrapParameterHandler(contextParameterHandler.getParentParameterHandler(),
						parameterHandlerClass);
				break;

			default:
				if (parameterHandler instanceof ParameterHandlerWrapper) {
					ParameterHandlerWrapper handlerWrapper = ParameterHandlerWrapper.class.cast(parameterHandler);
					result = unwrapParameterHandler(handlerWrapper.getParameterHandler(), parameterHandlerClass);
				}
				break;

			}

		}
		return result;
	}

	public static String getCacheKey(String referenceName) {
		String result = null;

		// The key is split at the last colon: the part before it is decoded here, and the part
		// after it is decoded by getAttributeName. With no colon both methods return null. E.g.
		// X:Y gives decodeFromHexHex(X) here and decodeFromHexHex(Y) there.
		int index = referenceName.lastIndexOf(':');
		if (index > -1) {
			String name = referenceName.substring(0, index);
			result = BasicStringTool.decodeFromHexHex(name);
		}
		return result;
	}

	public static String getAttributeName(String referenceName) {
		String result = null;
		int index = referenceName.lastIndexOf(':');
		if (index > -1) {
			String name = referenceName.substring(index + 1);
			result = BasicStringTool.decodeFromHexHex(name);
		}
		return result;
	}

	public static void awakeCacheWorker() {
		parameterHandlerCacheService.awake();
	}

	public static void sendSetOperationTask(CacheEntryValue cacheEntryValue, String attributePath, String[] values) {
		boolean sendTask = true;
		// Only CONTENT handlers consult the attribute declaration. For any other type, or when no
		// declaration is found, the task is sent.
		switch (cacheEntryValue.getParameterHandler().getType()) {

		case CONTENT:
			AttributeConstants.Source source = AttributeConstants.Source.CONTENT;
			try {
				DeclarationStore declarationStore = declarationStoreService.getDeclarationStore();
				BaseDeclaration declaration = declarationStore.getAttributeDeclaration(
						((ContentParameterHandlerBean) cacheEntryValue.getParameterHandler()).getProjectName(), source,
						attributePath);
				if (declaration != null) {
					sendTask = declaration.getStandardActionHelper().sendTask();
				}
			} catch (Throwable t) {
				if (logger.isDebugEnabled()) {
					logger.debug("Exception occurs:", t);
				}
			}
			break;

		default:
			break;

		}
		if (sendTask) {
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.PHI, "SetOperation",
					cacheEntryValue.getKey());
			request.setParameter("time", System.currentTimeMillis());
			request.setParameter("attributepath", attributePath);
			request.setParameter("values", values);
			IoletCallMessage ioletCallMessage = ClusterCommunicationUtils.createIoletCallNotification(request);
			// The notification is flagged not to be handled locally before being dispatched to the
			// cluster.
			ioletCallMessage.setHandleLocal(false);
			clusterCommunicationService.dispatchNotification(ioletCallMessage);
		}
	}

	public static String createCacheKey(String projectName, String contentName, LocalePolicy localePolicy,
			Locale locale) {
		// Project, content and the lowercased policy name each pass through encodeToHexHex and are
		// joined with colons; the locale string is appended unencoded. E.g. P, C, policy X and
		// locale L give hex(P):hex(C):hex(x):L.
		String result = BasicStringTool.encodeToHexHex(projectName) + ':'
				+ BasicStringTool.encodeToHexHex(contentName) + ':'
				+ BasicStringTool.encodeToHexHex(StringUtils.toLowerCase(localePolicy.name())) + ':'
				+ LocaleUtils.toString(locale);
		return result;
	}
}
