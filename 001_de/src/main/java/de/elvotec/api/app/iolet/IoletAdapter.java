/*
 * Base for iolets that fixes the iolet type reported to the framework at 1, while init and
 * getIoletInfo only delegate to BaseIolet and can be overridden.
 */
package de.elvotec.api.app.iolet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;

/**
 * Adapter base class for iolets.
 * 
 */
@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public abstract class IoletAdapter extends BaseIolet {

	/**
	 * @see de.elvotec.idea.bb.iolet.iolets.BaseIolet#init()
	 */
	@Override
	public void init() {
		super.init();
	}
	
	/**
	 * @see de.elvotec.idea.bb.iolet.iolets.BaseIolet#getIoletType()
	 */
	@Override
	public final int getIoletType() {
		return 1;
	}
	
	@Override
	public String getIoletInfo() {
		return super.getIoletInfo();
	}
}
