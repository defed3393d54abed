package de.elvotec.idea.bb.user;

/**
 * Constants of the user directory (users and groups).
 */
public interface UserDirectoryConstants {
}
