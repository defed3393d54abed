package de.elvotec.idea.bb.event;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;

/**
 * The iolet of the user attribute trees (alias IUSERATTRDB): attribute trees stored under a bind
 * name in the database of the project "txProjectID" (the master database without project), through
 * {@link UserAttributeDbController}. Used for the event declarations, the registered Java methods,
 * the web component definitions, the report connectors, the transport packages and the serialized
 * beans.
 */
public class UserAttributeDbIolet extends BaseIolet implements InternalLicensedObject {

	/** the request parameter of the bind name a tree is written under */
	public static final String PARAM_BINDNAME = "userattriolet.bindname";

	/** the request parameter of the project whose database holds the tree */
	public static final String PARAM_PROJECT_ID = "txProjectID";

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * The value of the request is the bind name.
	 *
	 * @return the stored attribute tree, null if there is none
	 */
	public IoletResponse doReadUserAttribute(IoletSession session, IoletRequest request) throws Exception {
		// The bind name comes from the request value here, but from the parameter PARAM_BINDNAME
		// when writing.
		String bindName = request.getValue();
		Attribute result = UserAttributeDbController.readAttributeTree(getDbIdent(request), bindName);
		return new IoletResponseImpl(result);
	}

	/**
	 * The value of the request is the attribute tree, the parameter "userattriolet.bindname" the bind
	 * name it replaces the stored tree under.
	 *
	 * @return the error code of {@link UserAttributeDbController}, 0 on success
	 */
	public IoletResponse doWriteUserAttribute(IoletSession session, IoletRequest request) throws Exception {
		// The tree is the request value; a value of another type fails with ClassCastException at
		// this assignment.
		Attribute attrTree = request.getValue();
		String bindName = request.getParameter(PARAM_BINDNAME);
		int result = UserAttributeDbController.writeAttributeTree(getDbIdent(request), bindName, attrTree);
		// The int error code is boxed because the response carries an object.
		return new IoletResponseImpl(Integer.valueOf(result));
	}

	/**
	 * The value of the request is the bind name.
	 *
	 * @return the error code of {@link UserAttributeDbController}, 0 on success
	 */
	public IoletResponse doDeleteAttributeTree(IoletSession session, IoletRequest request) throws Exception {
		String bindName = request.getValue();
		int result = UserAttributeDbController.deleteAttributeTree(getDbIdent(request), bindName);
		return new IoletResponseImpl(Integer.valueOf(result));
	}

	private static DBIdent getDbIdent(IoletRequest request) {
		// Every method resolves the database from this parameter on each call; an absent parameter
		// passes a null alias, the master database without project.
		String projectId = request.getParameter(PARAM_PROJECT_ID);
		return DBIdent.fromAlias(projectId);
	}
}
