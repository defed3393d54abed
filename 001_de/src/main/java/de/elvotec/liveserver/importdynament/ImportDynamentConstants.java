package de.elvotec.liveserver.importdynament;

/**
 * Constants of the import dynament (<code>rde-dm:import</code>).
 */
public final class ImportDynamentConstants {

    private ImportDynamentConstants() {
    }

    /**
     * The mode of a <code>constraint</code> element (attribute "mode", any case): an attribute
     * condition, an attribute write constraint, an expression or a user permission; UNSPECIFIED for a
     * missing or unknown mode.
     */
    public enum ConstraintMode {
        /**
         * Stands for both a missing and an unknown mode, so the two cannot be told apart
         * afterwards.
         */
        UNSPECIFIED,
        CONDITION,
        WRITE,
        EXPRESSION,
        PERMISSION
    }
}
