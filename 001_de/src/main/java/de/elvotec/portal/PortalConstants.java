package de.elvotec.portal;

/**
 * Constants of the portal applications (application proxy, cookies, filters). The classes of the
 * portal implement it to share its names.
 */
public interface PortalConstants {
}
