package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.ValueContext;

/**
 * Context object used during the processing of an attribute alteration.
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class AttributeProcessingContext extends ValueContext implements AttributeConstants {

    /**
     * Adds nothing to the superclass and exists only as an override point.
     */
    @Override
	public void reportToLog() {
		super.reportToLog();
	}
}
