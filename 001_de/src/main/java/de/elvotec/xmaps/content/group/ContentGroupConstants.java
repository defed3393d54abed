package de.elvotec.xmaps.content.group;

/**
 * Constants of the content groups; the content group classes implement it to share its names.
 */
public interface ContentGroupConstants {
}
