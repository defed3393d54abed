package de.elvotec.idea.bb.client;

import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.xmaps.rendering.RenderedSite;

/**
 * The master weblet of the weblets that deliver the site (types XMAPS and EXTERNAL): runs the
 * weblet and hands its rendered page on.
 */
public class XmapsMasterWeblet extends MasterWeblet {

	@Override
	public String getExecutionMessage() {
		// This is built even when no weblet is set, in which case it reads "xmaps weblet=null".
		return "xmaps weblet=" + (getItsWeblet() != null ? getItsWeblet().getAlias() : null);
	}

	@Override
	public RenderedSite executeRequest() throws Exception {
		// This needs a weblet to be set, because the alias is read without a null check.
		return executeRequest(getItsWeblet().getAlias());
	}
}
