package de.elvotec.db.access.manager;

import java.io.Serializable;

/**
 * A query of a caller in the terms of a manager (turned into a filter by the manager).
 */
public interface ObjectQuery extends Serializable {
}
