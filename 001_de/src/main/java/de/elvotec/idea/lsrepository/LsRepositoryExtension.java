package de.elvotec.idea.lsrepository;

import de.elvotec.dbaccess.idea.bb.attr.Attributes;

/**
 * The part of the repository handling that needs the database layer, set into
 * {@link CommonLsRepositoryHelper} when the database access starts.
 */
public interface LsRepositoryExtension {

    /**
     * Brings the repository part of a system configuration up to date: default repositories and
     * instance mappings, usage, in-use state and validity of the repositories.
     *
     * @param replAttr the (replicated) system configuration
     */
    void updateRepositoryConfiguration(Attributes replAttr);
}
