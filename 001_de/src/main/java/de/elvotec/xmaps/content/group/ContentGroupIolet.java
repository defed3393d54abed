package de.elvotec.xmaps.content.group;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.gui.controller.ControllerFactory;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;

/**
 * The iolet of the content groups (alias XCONTENTGRP): reads a content group of a project through
 * the {@link de.elvotec.gui.controller.project.content.ContentDirectoryController}. Used by the
 * event declarations of the content groups (EventDeclarationHelper).
 */
public class ContentGroupIolet extends BaseIolet implements InternalLicensedObject, ContentGroupConstants {

	@Override
	public String[] getRequiredLicenseModules() {
		// The iolet is only available with the license module "RPAS".
		return new String[] { "RPAS" };
	}

	/**
	 * The value of the request is the path of the group, the parameter "prjid" its project.
	 *
	 * @return the {@link ContentGroup}, a {@link Message} if the project has no group of that path
	 */
	public IoletResponse doSelectContentGroup(IoletSession session, IoletRequest request) throws Exception {
		String path = request.getValue();
		// A missing "prjid" parameter is passed on as null.
		String prjID = request.getParameter(ContentGroupIoletConstants.VALUE_PRJID);
		ContentGroup group = null;
		// A missing group may come as NoSuchObjectException or as null. Both end in the same
		// message.
		try {
			group = ControllerFactory.getContentDirectoryController().getContentGroup(prjID, path);
		} catch (NoSuchObjectException e) {
			// answered as a message below
		}
		if (group == null) {
			// Not finding the group is answered with a message, not thrown, so callers must check
			// the type of the response.
			return new IoletResponseImpl(new Message("content group '" + path + "' not found"));
		}
		return new IoletResponseImpl(group);
	}
}
