package com.weldero.deliveryserver.constraints;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Parameter keys read by ConstraintsController, and the constraint types it checks.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConstraintsControllerConstants {

    /** The name of the parameters for internal constraints parameters */
    public static final String DS_CONSTRAINTS_PARAM1 = "ds-constraints-param1";

    /** The type of combination of the single constraints */
    public static final String DS_CONSTRAINT_TYPE = "ds-constraint-type";

    /** Key for the list of constraints */
    public static final String DS_CONSTRAINTS = "ds-constraints";

    /** Key for using projects */
    public static final String DS_PROJECT = "ds-project";

    /** Key for the IP list */
    public static final String DS_IP_LIST = "ds-ip-list";

    /** Key for using weblets */
    public static final String DS_WEBLET = "ds-weblet";

    /** Protocol */
    public static final String DS_PROTOCOL = "ds-protocol";

    /** Constraint name */
    public static final String DS_CONSTRAINT = "ds-constraint";

    /** Header name */
    public static final String DS_HEADER_NAME = "ds-header_name";

    /** Header value */
    public static final String DS_HEADER_VALUE = "ds-header_value";

    /** Request name */
    public static final String DS_REQUEST_NAME = "ds-request_name";

    /** Request value */
    public static final String DS_REQUEST_VALUE = "ds-request_value";

    /** Cookie name */
    public static final String DS_COOKIE_NAME = "ds-cookie_name";

    /** Cookie value */
    public static final String DS_COOKIE_VALUE = "ds-cookie_value";

    /**
     * The ConstraintType reflect the constraints parameter type.
     */
    public enum ConstraintsType {

        /** unspecified */
        UNSPECIFIED(""),

        /** ip */
        IP_LIST("ip-list"),

        /** protocol */
        PROTOCOL("protocol"),

        /** weblets */
        WEBLETS("weblets"),

        /** project */
        PROJECTS("projects"),

        /** header */
        HEADER("header"),

        /** request */
        REQUEST("request"),

        /** cookie */
        COOKIE("cookie"),

        /** constraint name */
        CONSTRAINT("constraint");

        /** The id */
        private String id;

        /**
         * The constructor
         *
         * @param id id
         */
        private ConstraintsType(String id) {
            // The id is the string form of each type; UNSPECIFIED has an empty id.
            this.id = id;
        }

        /**
         * @return id
         */
        public String getId() {
            return id;
        }
    }

}
