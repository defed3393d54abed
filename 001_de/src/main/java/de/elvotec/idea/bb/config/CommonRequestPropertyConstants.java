package de.elvotec.idea.bb.config;

/**
 * Constants of the request properties shared with other parts.
 */
public interface CommonRequestPropertyConstants {
}
