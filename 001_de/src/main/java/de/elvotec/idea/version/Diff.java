package de.elvotec.idea.version;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Diff contract
 *
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface Diff {
}
