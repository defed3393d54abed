package de.elvotec.idea.repository;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactoryService;
import com.weldero.deliveryserver.integration.common.impl.ExtensionPoints;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.SerializableValueContext;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.ui.GenericConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The iolet of the content repository connectors (alias ICRC): passes the requests of the
 * repository dynament, the Livelink dynament and the repository search result to the
 * {@link IRepositoryBridge} of the connector named by "connectorname" of the request context
 * (a {@link SerializableValueContext}, as the dynaments build it). A connector with a "gen_quelle"
 * is served by the repository extension point started for it by the
 * {@link RepositoryConnectorService}, any other by the Livelink bridge of the
 * {@link RepositoryBridgeFactory}; a bridge that is not licensed is not called. The answer is a
 * {@link SerializableValueContext} with the values the callers read ("displayitems", "chunkinfo",
 * "parentfolders", "result") and the errors recorded in the request context ("errors",
 * "highesterror", codes of the repository dynament range {@link DynaMentConstants#REPOSITORY_DM_BASE}).
 */
public class RepositoryIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger contentrepositoriesLogger = LoggerFactory.getLogger(LoggerConstants.CONTENTREPOSITORIES);

	/** The base module, as the other internal iolets. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Queries the repository (mode "list": lists the items of "folder_id").
	 *
	 * @return "displayitems" (list of the content display items of the hits), "chunkinfo" and
	 *         "parentfolders" as the bridge put them into the context
	 */
	public IoletResponse doQueryRepository(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, (bridge, connectorData, context) -> {
			// Any mode other than "list", null included, queries the repository.
			List<RepositoryContentItem> items = "list".equals(context.getValue("mode"))
					? bridge.listItems(session, connectorData, context)
					: bridge.queryRepository(session, connectorData, context);
			// "displayitems" is always set, as an empty list when the bridge gives no items.
			ArrayList<Object> displayItems = new ArrayList<Object>();
			if (items != null) {
				for (RepositoryContentItem item : items) {
					displayItems.add(item.getContentDisplayItem());
				}
			}
			context.putValue("displayitems", displayItems);
			return null;
		});
	}

	/**
	 * Reads (mode "checkout": checks out) the item "content_id".
	 *
	 * @return "displayitems": the content display item of the item, none if there is no item
	 */
	public IoletResponse doCheckoutOrReadItem(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, (bridge, connectorData, context) -> {
			// Any mode other than "checkout", null included, reads the item.
			RepositoryContentItem item = "checkout".equals(context.getValue("mode"))
					? bridge.checkoutItem(session, connectorData, context)
					: bridge.readItem(session, connectorData, context);
			// Without an item this call sets no "displayitems".
			if (item != null) {
				context.putValue("displayitems", item.getContentDisplayItem());
			}
			return null;
		});
	}

	/**
	 * Creates, updates or checks in an item or creates or updates a folder (modes "create",
	 * "create-folder", "update", "update-folder", "checkin").
	 *
	 * @return "result": the answer of the bridge (a content id or a result element)
	 */
	public IoletResponse doCreateOrUpdateOrCheckinItem(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, (bridge, connectorData, context) -> {
			String mode = context.getValue("mode");
			if ("create-folder".equals(mode)) {
				return bridge.createFolder(session, connectorData, context);
			} else if ("update".equals(mode)) {
				return bridge.updateItem(session, connectorData, context);
			} else if ("update-folder".equals(mode)) {
				return bridge.updateFolder(session, connectorData, context);
			} else if ("checkin".equals(mode)) {
				return bridge.checkinItem(session, connectorData, context);
			}
			// Any other mode, "create" and null included, creates an item.
			return bridge.createItem(session, connectorData, context);
		});
	}

	/**
	 * Deletes an item (mode "delete") or a folder (mode "delete-folder") or cancels the checkout of
	 * an item (mode "cancel-checkout").
	 *
	 * @return "result": Boolean.TRUE if it is done
	 */
	public IoletResponse doDeleteOrCancelCheckoutItem(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, (bridge, connectorData, context) -> {
			String mode = context.getValue("mode");
			if ("delete".equals(mode)) {
				return bridge.deleteItem(session, connectorData, context);
			} else if ("delete-folder".equals(mode)) {
				return bridge.deleteFolder(session, connectorData, context);
			}
			// Any other mode, "cancel-checkout" and null included, cancels the checkout.
			return bridge.cancelCheckoutItem(session, connectorData, context);
		});
	}

	/**
	 * Lists the content classes (mode "list-classes") or folder classes ("list-classes-folder").
	 *
	 * @return "result": the classes (a list of maps with "itemclassName" and
	 *         "itemclassDescription", or a result element)
	 */
	public IoletResponse doListContentClasses(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, (bridge, connectorData, context) -> bridge.listContentClasses(session, connectorData, context));
	}

	/**
	 * Executes the collaboration action of the Livelink dynament (mode and "collabmode" of the
	 * context).
	 *
	 * @return "result": the answer of the bridge
	 */
	public IoletResponse doExecCollabAction(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, (bridge, connectorData, context) -> bridge.execCollabAction(session, connectorData, context));
	}

	/** one call of a bridge */
	private interface BridgeCall {
		Object call(IRepositoryBridge bridge, Attribute connectorData, RepositoryRequestContext context) throws Exception;
	}

	/**
	 * Runs the call with the bridge and the configuration of the connector of the request and
	 * answers with the result and the errors of the context. An unknown connector, a bridge that
	 * is not available or not licensed and a failed call are recorded as errors of the context.
	 */
	private IoletResponse execute(IoletSession session, IoletRequest request, BridgeCall call) {
		SerializableValueContext requestContext = request.getValue();
		// Error codes recorded in this context fall in the repository dynament range.
		RepositoryRequestContext context = new RepositoryRequestContext(requestContext, DynaMentConstants.REPOSITORY_DM_BASE);
		String connectorName = context.getValue("connectorname");
		String action = request.getMethod();
		contentrepositoriesLogger.debug("RepositoryIolet.{} connector={} mode={}", action, connectorName, context.getValue("mode"));
		Object result = null;
		Attribute connectorData = null;
		try {
			// A failure reading the configuration is logged and handled like an unknown connector.
			// A null name skips the lookup.
			connectorData = connectorName == null ? null : RepositoryUtils.getConfigurationAttribute(connectorName);
		} catch (Exception ex) {
			contentrepositoriesLogger.info("RepositoryIolet: cannot read connector {}", ex, connectorName);
		}
		if (connectorData == null) {
			context.addErrorMessage(action, "Specified connector is unknown. (connector=" + connectorName + ")",
					DynaMentConstants.ERROR_CONNECTOR_NOT_FOUND, null);
		} else {
			IRepositoryBridge bridge = null;
			try {
				bridge = getBridge(connectorName, connectorData);
			} catch (RepositoryException ex) {
				context.addErrorMessage(action, ex.getMessage(), DynaMentConstants.ERROR_BRIDGE_IMPL_NOT_FOUND, ex);
			}
			// The license is checked before every call. An unlicensed bridge is never called, and
			// "result" stays null.
			if (bridge != null && !bridge.checkLicense()) {
				context.addErrorMessage(action, "repository bridge of connector " + connectorName + " is not licensed",
						DynaMentConstants.ERROR_BRIDGE_IMPL_NOT_LICENSED, null);
			} else if (bridge != null) {
				try {
					// Every failure of a call becomes an ERROR_BRIDGE_GENERAL error, so the iolet
					// always answers with a context.
					result = call.call(bridge, connectorData, context);
				} catch (Exception ex) {
					contentrepositoriesLogger.info("RepositoryIolet.{} connector={}", ex, action, connectorName);
					context.addErrorMessage(action, ex.toString(), DynaMentConstants.ERROR_BRIDGE_GENERAL, ex);
				}
			}
		}

		// The answer is built even after errors, with "result" null in that case.
		SerializableValueContext answer = new SerializableValueContext();
		answer.putValue("displayitems", context.getValue("displayitems"));
		answer.putValue("chunkinfo", context.getValue("chunkinfo"));
		answer.putValue("parentfolders", context.getValue("parentfolders"));
		answer.putValue("result", result);
		// Copied into an ArrayList so the answer carries a serializable list of its own.
		answer.putValue("errors", new ArrayList<RepositoryRequestContext.ErrorMessage>(context.getErrorMessagesAsList()));
		answer.putValue("highesterror", context.getHighestErrorMessage());
		return new IoletResponseImpl(answer);
	}

	/**
	 * @return the extension point started for the connector (its factory named by "gen_quelle")
	 *         behind an {@link IRepositoryBridge}, or the Livelink bridge for a connector without
	 *         "gen_quelle"
	 * @throws RepositoryException if there is no bridge
	 */
	private IRepositoryBridge getBridge(String connectorName, Attribute connectorData) throws RepositoryException {
		RepositoryBridgeFactory bridgeFactory = Startup.getDiscoverSingleton().get(RepositoryBridgeFactory.class);
		String serviceId = BAO.Attribute().getChildValueNoEx(connectorData, GenericConstants.GEN_QUELLE);
		// A connector without "gen_quelle" is served by the Livelink bridge.
		if (serviceId == null) {
			return bridgeFactory.getRepositoryBridge(RepositoryConstants.Bridge.LIVELINK_9_2);
		}
		ExtensionPointFactoryService epfs = Startup.getDiscoverSingleton().get(ExtensionPointFactoryService.class);
		Object factory = epfs.getExtensionPointFactoryByID(ExtensionPoints.REPOSITORY, serviceId);
		if (factory == null) {
			throw new RepositoryException("repository connector \"" + serviceId + "\" not available");
		}
		Object repositoryConnector;
		try {
			// The factory is called through reflection, looking up getService(String) by name and
			// passing the connector name.
			Method m = factory.getClass().getMethod("getService", new Class<?>[] { String.class });
			repositoryConnector = ReflectionHelper.invoke("RepositoryIolet.getBridge", m, factory, new Object[] { connectorName });
		} catch (Exception ex) {
			throw new RepositoryException("repository connector \"" + serviceId + "\" not available:" + ex.toString());
		}
		// A null service means the connector is not started.
		if (repositoryConnector == null) {
			throw new RepositoryException("repository connector \"" + connectorName + "\" is not started");
		}
		return bridgeFactory.getGenericRepositoryBridge(repositoryConnector);
	}
}
