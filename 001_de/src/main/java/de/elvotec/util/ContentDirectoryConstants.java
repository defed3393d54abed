package de.elvotec.util;

/**
 * Constants of the content directory (content names are paths of groups and a name).
 */
public interface ContentDirectoryConstants {

	/** Separator of the parts of a content path. */
	char PATH_SEPARATOR = '/';

	/** Separator of the parts of a content path, as string. */
	String PATH_SEPARATOR_STRG = "/";
}
