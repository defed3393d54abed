package de.elvotec.xmaps.constraints;

/**
 * Constants of the constraints of contents and users.
 */
public interface ConstraintConstants {

    /** The kinds of constraints. */
    enum ConstraintType {
        /** A condition on an attribute value. */
        ATTRIBUTE_CONDITION,
        /** A value written into an attribute. */
        ATTRIBUTE_WRITE,
        /** A constraint expression. */
        EXPRESSION,
        /** A permission (roles and groups) of the user. */
        PERMISSION
    }
}
