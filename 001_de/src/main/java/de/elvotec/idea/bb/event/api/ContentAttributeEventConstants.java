package de.elvotec.idea.bb.event.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the events on content attributes.
 */
public interface ContentAttributeEventConstants {

	/** the constraint parameters of events that are not compared for a content excerpt */
	Set<String> EXCLUDED_EVENT_CONSTRAINT_PARAMS = Collections.unmodifiableSet(new HashSet<String>());
}
