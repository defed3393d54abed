package com.weldero.deliveryserver.hotdeploy.api;

/**
 * Constants of the hot deployment: the registry keys below "reddot.idea.hotdeploy" and the kinds
 * of class a deployment point provides.
 */
public interface HotDeployConstants {

    /** Registry root of the hot deployment points. */
    String ROOT = "reddot.idea.hotdeploy";
    /** Parent value that means "no parent". */
    String DEFAULT_PARENT = "#default#";
    /**
     * These values are registry key names and ClassType values that are compared literally.
     * Changing one stops existing registry entries from matching.
     */
    String ACTIVE = "Active";
    String DEPLOYMENT_POINT = "DeploymentPoint";
    String DEPLOYMENT_POINTS = "DeploymentPoints";
    String PARENT_POINT = "parent";
    String ALIAS = "DeploymentAlias";
    String CLASSNAME = "DeploymentClassName";
    String IOLET_MAP = "IoletMap";
    String WEBLET_MAP = "WebletMap";
    String ANOTHER_CLASS = "AnotherClass";
    String CLASS_TYPE = "ClassType";
    String JAVA_REGISTER_TYPE = "JavaRegisterType";
    String OPERATION_REGISTER_TYPE = "OperationRegisterType";
    String INLINE_FUNCTIONS_TYPE = "InlineFunctionsType";
    String CONTENT_CHECKER_TYPE = "ContentCheckerType";
    String WEBLET_FILTER_TYPE = "WeletFilterType";
    String CLUSTERLISTENER_TYPE = "CoaClusterListenerType";

    /**
     * The kinds of class a deployment point provides.
     */
    enum ObjectType {
        /**
         * JSONCONVERTER, PORTALAPPLICATIONFILTER and UNSPECIFIED have no ClassType value.
         * XLetFactory.getInstance treats their name as a plain class name.
         */
        UNSPECIFIED,
        IOLET,
        WEBLET,
        JAVAMETHODACTION,
        PIPEOPERATION,
        INLINEFUNCTION,
        CONTENTCHECKER,
        WEBLETFILTER,
        COACLUSTERLISTENER,
        JSONCONVERTER,
        PORTALAPPLICATIONFILTER
    }
}
