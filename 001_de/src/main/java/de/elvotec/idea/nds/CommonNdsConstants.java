package de.elvotec.idea.nds;

/**
 * Constants of the directory services shared with other parts.
 */
public interface CommonNdsConstants {
}
