package de.elvotec.xmaps.project;

/**
 * Constants shared by the project classes; the project classes implement it to share its names.
 */
public interface CommonProjectConstants {
}
