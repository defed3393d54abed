package de.elvotec.db.access.manager;

/**
 * Marker of the managers handed out by {@link ManagerFactory}.
 */
public interface Manager {
}
