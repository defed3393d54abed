package de.elvotec.idea.bb.iolet.support;

/**
 * The session handed to the XMAPS variant of an iolet method (do...(XmapsSession, IoletRequest)):
 * the iolet session of a delivery (XMAPS) session.
 */
public class XmapsSession {

	private final IoletSession ioletSession;

	public XmapsSession(IoletSession ioletSession) {
		// Adds no state of its own; everything is reached through getIoletSession.
		this.ioletSession = ioletSession;
	}

	public IoletSession getIoletSession() {
		return ioletSession;
	}
}
