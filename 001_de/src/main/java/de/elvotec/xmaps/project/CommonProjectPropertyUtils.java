package de.elvotec.xmaps.project;

/**
 * Holds the {@link ProjectPropertyExtension} through which the database layer reads project
 * properties; set once when the database access service starts.
 */
public final class CommonProjectPropertyUtils {

    /**
     * Volatile, so an extension set by the starting service is seen by threads that call
     * getExtension later.
     */
    private static volatile ProjectPropertyExtension extension;

    private CommonProjectPropertyUtils() {
    }

    public static void setExtension(ProjectPropertyExtension projectPropertyExtension) {
        // A later call replaces the extension for all readers.
        extension = projectPropertyExtension;
    }

    /**
     * @return the extension set, or null before the database access service started
     */
    public static ProjectPropertyExtension getExtension() {
        return extension;
    }
}
