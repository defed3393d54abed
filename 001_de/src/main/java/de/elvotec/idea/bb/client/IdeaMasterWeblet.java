package de.elvotec.idea.bb.client;

import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.xmaps.rendering.RenderedSite;

/**
 * The master weblet of the weblets of the administration interface (type IDEA): runs the weblet
 * each time, its pages are not cached.
 */
public class IdeaMasterWeblet extends MasterWeblet {

	@Override
	public String getExecutionMessage() {
		// The message can be built even when no weblet is set; it then shows "null".
		return "idea weblet=" + (getItsWeblet() != null ? getItsWeblet().getAlias() : null);
	}

	@Override
	public RenderedSite executeRequest() throws Exception {
		return executeRequest(getItsWeblet().getAlias());
	}
}
