package de.elvotec.xmaps.dynament.security;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;

/**
 * The iolet of the dynament security tree of a project (alias XSECURITY), as the
 * {@link DynamentSecurityHandler} sends it: GetDynamentSecurityAttribute (value the project id)
 * answers the stored tree, SaveDynamentSecurityAttribute (value the tree, parameter
 * "txProjectID") replaces it.
 */
public class DynamentSecurityIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the project's tree, an empty DYNAMENTS_SECURITY attribute when there is none
	 */
	public IoletResponse doGetDynamentSecurityAttribute(IoletSession session, IoletRequest request) throws Exception {
		String prjID = request.getValue();
		// Here the project id comes as the request value. When saving it comes as the parameter
		// "txProjectID".
		return new IoletResponseImpl(DynamentSecurityHandler.getDynamentSecurityAttribute(prjID));
	}

	/**
	 * @return a message, successful when the tree was written
	 */
	public IoletResponse doSaveDynamentSecurityAttribute(IoletSession session, IoletRequest request) throws Exception {
		// Here the request value is the tree itself, not a project id.
		Attribute attr = request.getValue();
		String prjID = request.getParameter("txProjectID");
		DBIdent dbIdent = DBIdent.getProject(prjID);
		boolean written;
		TransactionHandler handler = null;
		try {
			// If creating the handler fails, cleanup is called with null.
			handler = TransactionHandlerUtils.newTransactionHandler(dbIdent);
			handler.beginIfFirst();
			written = DynamentSecurityUtils.writeAttributeTree(dbIdent, handler, attr, prjID);
			// Commit is requested only for a successful write, so a failed write is not committed
			// when the handler is cleaned up.
			if (written) {
				handler.commitOnCleanup();
			}
		} finally {
			TransactionHandlerUtils.cleanup(handler);
		}
		// Severity 0 on success, 2 on failure. Only the failure text names the project.
		Message message = new Message(written ? 0 : 2, 0, "", written ? "saved" : "failed: dynament security of project " + prjID);
		// Callers may check the success flag instead of the severity.
		message.setSuccess(written);
		return new IoletResponseImpl(message);
	}
}
