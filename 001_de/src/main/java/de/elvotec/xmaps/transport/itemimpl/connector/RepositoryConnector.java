/*
 * Imports repository connectors kept in the registry under "reddot.idea.repository".
 * getConnectorEntries offers only those whose "bridge" child matches the LIVELINK_9_2 token.
 * handleLooseEnds builds prefilled text-field rows for the URL, the workspace and three
 * login/password pairs, using only the settings marked "interactiveDialog". handleInputFromDialog
 * copies an entered repository password into a second password attribute. importConnector replaces
 * a same-named connector in the registry root and writes the root back. The two delete methods
 * blank the stored user names or passwords.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.repository.RepositoryConstants;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.transport.SelectConnectorPrepareAction;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * repositoryConnector (Livelink)
 *
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RepositoryConnector extends ConnectorBaseTransportItem {

	/**
	 * Used as the subtype name and as the row name in the dialog layout. With "trp-" in front and
	 * "LiveLink" after it, it forms the title resource key.
	 */
	public static final String REPOSITORY_CONNECTOR_TYPE = "repositoryConnector";

	/**
	 * Child attribute paths inside one connector attribute. Each is also the action name of its
	 * dialog row, which handleInputFromDialog receives back as attrName.
	 */
	private static final String PATH_URL = "url";
	private static final String PATH_ADMIN_USERNAME = "login-admin";
	private static final String PATH_ADMIN_PASSWORD = "password-admin";
	private static final String PATH_HTTP_USERNAME = "login-http";
	private static final String PATH_HTTP_PASSWORD = "password-http";
	private static final String PATH_REPO_USERNAME = "login";
	private static final String PATH_STANDARD_WORKSPACE = "repository";
	private static final String PATH_REPO_PASSWORD = "password";
	/**
	 * Has no dialog row of its own; it is kept equal to the repository password by
	 * handleInputFromDialog and blanked by deletePasswordValue.
	 */
	private static final String PATH_REPO_PASSWORD_2 = "password_2";

	public RepositoryConnector() {
		super(REPOSITORY_CONNECTOR_TYPE, "trp-" + REPOSITORY_CONNECTOR_TYPE + "LiveLink");
	}

	@Override
	public void deletePasswordValue(Attribute connectorAttr) {
		// All four password attributes are set to an empty string, including password_2, so no
		// copy of the repository password is left behind.
		setAttributeValue(connectorAttr, PATH_ADMIN_PASSWORD, "");
		setAttributeValue(connectorAttr, PATH_HTTP_PASSWORD, "");
		setAttributeValue(connectorAttr, PATH_REPO_PASSWORD, "");
		setAttributeValue(connectorAttr, PATH_REPO_PASSWORD_2, "");
	}

	@Override
	public void deleteUserNameValue(Attribute connectorAttr) {
		// Only three user names exist; password_2 has no matching user name.
		setAttributeValue(connectorAttr, PATH_ADMIN_USERNAME, "");
		setAttributeValue(connectorAttr, PATH_HTTP_USERNAME, "");
		setAttributeValue(connectorAttr, PATH_REPO_USERNAME, "");
	}

	@Override
	public String getConnectorSubtypeName() {
		return REPOSITORY_CONNECTOR_TYPE;
	}

	@Override
	public Attribute getConnectorsRootAttr(Session session) {
		// The registry key is the same one importConnector reads and writes, so both work on the
		// same root.
		Attribute result = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.repository");
		return result;
	}

	@Override
	public TransportItemDialogHelper getDialogHelper() {
		return new RepositoryConnectorTIDialogHelper(this);
	}

	@Override
	public TransportItemImportResult handleLooseEnds(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
		CisResourceBundle rsrc = session.getResourceBundle();
		TransportItemImportResultImpl result = null;
		// For a connector named "Main", the title is the localized text for
		// "trp-repositoryConnectorLiveLink" followed by ": 'Main'".
		String title = rsrc.get("trp-" + REPOSITORY_CONNECTOR_TYPE + "LiveLink") + ": '" + connectorTransportItem.getConnectorName() + "'";
		String[] columnHeaders = { "hdrType", "hdrValue" };
		ListComponentModel listCompModel = TransportPackageHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("url"))) {
			String oldUrl = BAO.Attribute().getAttrValue(connectorAttr, PATH_URL);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_URL, rsrc.get("trp-url"), 80, 150, false, oldUrl);
		}
		// One setting controls two rows, the user name and then the password. Only the password
		// rows pass true for the flag.
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("adminUsernameAndPasswordImportBehaviour"))) {
			String oldUserName = BAO.Attribute().getAttrValue(connectorAttr, PATH_ADMIN_USERNAME);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_ADMIN_USERNAME, rsrc.get("lblAdminLogin"), 80, 150, false,
					oldUserName);
			String oldPassword = BAO.Attribute().getAttrValue(connectorAttr, PATH_ADMIN_PASSWORD);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_ADMIN_PASSWORD, rsrc.get("lblAdminPassword"), 80, 150, true,
					oldPassword);
		}
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("standardWorkspace"))) {
			String oldWorkspace = BAO.Attribute().getAttrValue(connectorAttr, PATH_STANDARD_WORKSPACE);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_STANDARD_WORKSPACE, rsrc.get("trp-standardWorkspace"), 80, 150,
					false, oldWorkspace);
		}
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("httpUsernameAndPasswordImportBehaviour"))) {
			String oldUserName = BAO.Attribute().getAttrValue(connectorAttr, PATH_HTTP_USERNAME);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_HTTP_USERNAME, rsrc.get("lblHttpLogin"), 80, 150, false, oldUserName);
			String oldPassword = BAO.Attribute().getAttrValue(connectorAttr, PATH_HTTP_PASSWORD);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_HTTP_PASSWORD, rsrc.get("lblHttpPassword"), 80, 150, true, oldPassword);
		}
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("repoUserNameAndPasswordImportBehaviour"))) {
			String oldUserName = BAO.Attribute().getAttrValue(connectorAttr, PATH_REPO_USERNAME);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_REPO_USERNAME, rsrc.get("lblRepoLogin"), 80, 150, false, oldUserName);
			String oldPassword = BAO.Attribute().getAttrValue(connectorAttr, PATH_REPO_PASSWORD);
			TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_REPO_PASSWORD, rsrc.get("lblRepoPassword"), 80, 150, true, oldPassword);
		}
		// Null means no setting was interactive, so there is nothing to ask the user.
		if (listCompModel.getRowData().size() > 0) {
			result = new TransportItemImportResultImpl();
			result.setInteractiveActions(listCompModel);
		}
		return result;
	}

	@Override
	public void handleInputFromDialog(Session session, TransportItemContext context, ListComponentModel listModel, Attribute currentConnectorAttr, String attrName, String attrValue) {
		// Only the repository password is handled. Entering it also writes the same value into
		// password_2, and all other attribute names are ignored here.
		if (PATH_REPO_PASSWORD.equals(attrName)) {
			Attribute password2Attr = BAO.Attribute().getAttributeByNameNoEx(currentConnectorAttr, PATH_REPO_PASSWORD_2);
			password2Attr.setValue(attrValue);
		}
	}

	@Override
	public void importConnector(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
		// The registry root is fetched fresh. Any same-named connector is swapped out, and the
		// whole root is written back in one call.
		Attribute rdbConnectorsAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.repository");
		Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rdbConnectorsAttr, connectorAttr.getName());
		if (oldChild != null) {
			BAO.Attribute().removeChild(rdbConnectorsAttr, oldChild);
		}
		BAO.Attribute().appendChild(rdbConnectorsAttr, connectorAttr);
		ConnectorTransportItemHelper.writeAttributeToRegistry(session, rdbConnectorsAttr);
	}

	@Override
	public List<SelectConnectorPrepareAction.ConnectorEntry> getConnectorEntries(Session session) {
		// Entries are built from a filtered copy of the registry root. For children A (bridge is
		// the LIVELINK_9_2 token), B (another bridge) and C (no bridge), only A is listed.
		Attribute rootAttr = getConnectorsRootAttr(session);
		if (rootAttr != null) {
			// If there are non livelink connectors, remove them
			Set<String> nonLivelinkConnectors = new HashSet<String>();
			for (Iterator iter = BAO.Attribute().getChildIterator(rootAttr); iter.hasNext();) {
				Attribute currentAttr = (Attribute) iter.next();
				Attribute bridgeAttr = BAO.Attribute().getChildByNameNoEx(currentAttr, "bridge");
				if (bridgeAttr != null) {
					// The token is the receiver of equals, so a bridge attribute with a null value
					// counts as a different bridge.
					if (!RepositoryConstants.Bridge.LIVELINK_9_2.getPackageToken().equals(bridgeAttr.getValue())) {
						nonLivelinkConnectors.add(currentAttr.getName());
					}
				} else {
					// no bridge attribute: not a livelink connector
					nonLivelinkConnectors.add(currentAttr.getName());
				}
			}
			for (String connectorName : nonLivelinkConnectors) {
				Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorName);
				// The removal changes only the attribute held in memory; nothing in this method
				// writes it back to the registry.
				BAO.Attribute().removeChild(rootAttr, oldChild);
			}
		}
		List<SelectConnectorPrepareAction.ConnectorEntry> result = ConnectorTransportItemHelper.getConnectorEntries(rootAttr);
		return result;
	}

	@Override
	public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
		// url
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("url"))) {
			connectorTransportItem.setDialogDataValue("url", "importValue");
		}
		// admin username and password
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("adminUsernameAndPasswordImportBehaviour"))) {
			connectorTransportItem.setDialogDataValue("adminUsernameAndPasswordImportBehaviour", "importValue");
		}
		// standard workspace
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("standardWorkspace"))) {
			connectorTransportItem.setDialogDataValue("standardWorkspace", "importValue");
		}
		// http username and password
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("httpUsernameAndPasswordImportBehaviour"))) {
			connectorTransportItem.setDialogDataValue("httpUsernameAndPasswordImportBehaviour", "importValue");
		}
		// repo username and password
		if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("repoUserNameAndPasswordImportBehaviour"))) {
			connectorTransportItem.setDialogDataValue("repoUserNameAndPasswordImportBehaviour", "importValue");
		}
	}
}
