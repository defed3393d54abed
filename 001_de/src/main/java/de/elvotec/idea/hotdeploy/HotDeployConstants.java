/*
 * Defines the parameter keys, type values and dialog layouts for hot-deployment settings, along
 * with the kinds of object that can be deployed. HotDeploymentConfig statically imports these
 * constants to find values in a parameter tree. The string tables describe dialog rows built from
 * the same keys, so the stored keys and the dialog fields line up. ObjectType is the key under
 * which HotDeploymentConfig files each deployed class.
 */
package de.elvotec.idea.hotdeploy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

@RevisionInfo(revision = "$Revision: 1.17 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public interface HotDeployConstants extends AttributeConstants{
    static final String PARAM_DEPLOYMENT_POINT = "reddot.hotdeploy.deploymentpoint";
    static final String DEPLOYMENTPOINT_CACHE_PREFIX = "coa:rdehotdeploy-";
    static final String ROOT = "reddot.idea.hotdeploy";
    static final String LABEL_PREFIX = "HotDeploy";

    /**
     * Default entry for the parent selection row in DIALOG_DEFINITION.
     */
    static final String DEFAULT_PARENT = "#default#";
    static final String GENERAL_TAB = "GeneralTab";
    static final String DESCRIPTION = "description";
    static final String ACTIVE = "Active";

    //deployment point related params
    static final String DEPLOYMENT_TAB = "DeploymentTab";
    /**
     * HotDeploymentConfig reads this key once at the top level and again under each child of
     * DEPLOYMENT_POINTS.
     */
    static final String DEPLOYMENT_POINT = "DeploymentPoint";
    static final String DEPLOYMENT_POINTS = "DeploymentPoints";
    static final String PARENT_POINT = "parent";
    /**
     * Under every entry of both the weblet map and the iolet map, HotDeploymentConfig reads these
     * two keys, together with ACTIVE.
     */
    static final String ALIAS = "DeploymentAlias";
    static final String CLASSNAME = "DeploymentClassName";
    
    // iolet related params    
    static final String IOLETS_TAB ="#IoletsTab";
    /**
     * The IoletMap subtree is read with its own handler; each child of it is one alias entry.
     */
    static final String IOLET_MAP ="IoletMap";
    static final String IOLET_CLASSNAME ="IoletClassName";
    static final String IOLET_ALIAS ="IoletAlias";
    static final String IOLET_ACTIVE ="IoletActive";

    //weblet related params
    static final String WEBLETS_TAB ="#WebletsTab";

    static final String DEPLOY_TAB = "#DeployTab";
    static final String PARENT_TAB = "ParentTab";
    /**
     * The WebletMap subtree is read the same way as IOLET_MAP, with one alias entry per child.
     */
    static final String WEBLET_MAP ="WebletMap";
    static final String WEBLET_ALIAS ="WebletAlias";
    static final String WEBLET_CLASSNAME ="WebletClassName";
    static final String WEBLET_ACTIVE ="WebletActive";

    //another classes related params
    static final String ANOTHER_CLASS_TAB ="#AnotherClassTab";
    /**
     * The AnotherClass subtree has one child per class entry; the CLASS_TYPE value of each child
     * is compared with the type strings below.
     */
    static final String ANOTHER_CLASS ="AnotherClass";
    static final String CLASS_TYPE = "ClassType";
    static final String JAVA_REGISTER_TYPE ="JavaRegisterType";
    static final String OPERATION_REGISTER_TYPE ="OperationRegisterType";
    static final String INLINE_FUNCTIONS_TYPE ="InlineFunctionsType";
    static final String CONTENT_CHECKER_TYPE ="ContentCheckerType";
    /**
     * HotDeploymentConfig matches a stored type value against this exact string, so it must match
     * what the dialog saves.
     */
    static final String WEBLET_FILTER_TYPE = "WeletFilterType";
    static final String CLUSTERLISTENER_TYPE = "CoaClusterListenerType";

    //dialog definitions
    static final String IOLET_MAP_DEFINITION="IoletMapDefinition";
    static final String WEBLET_MAP_DEFINITION="WebletMapDefinition";
    static final String DEPLOY_MAP_DEFINITION="DeployMapDefinition";
    static final String PARENT_MAP_DEFINITION="ParentMapDefinition";
    static final String ANOTHER_CLASS_DEFINITION="AnotherClassDefinition";
    /**
     * Each row has seven entries: a parameter key, an action or null, a widget kind, a display
     * mode, a default value, an extra value, and a tab name. In the dyndialogue rows, the extra
     * value names the nested definition constant.
     */
    static final String[][] DIALOG_DEFINITION = {
            {DESCRIPTION,null,"cis-textbox","display-ever",null,null,GENERAL_TAB},
            {ACTIVE,null,"cis-checkbox","display-ever",null,null,GENERAL_TAB},
            {PARENT_POINT,null,"cis-dyn-selectbox","display-ever",DEFAULT_PARENT,null,GENERAL_TAB},
            {DEPLOYMENT_POINTS,null,"cis-dyndialogue","display-ever",null,DEPLOY_MAP_DEFINITION,DEPLOY_TAB},
            {WEBLET_MAP,null,"cis-dyndialogue","display-ever",null,WEBLET_MAP_DEFINITION,WEBLETS_TAB},
            {IOLET_MAP,null,"cis-dyndialogue","display-ever",null,IOLET_MAP_DEFINITION,IOLETS_TAB},
            {ANOTHER_CLASS,null,"cis-dyndialogue","display-ever",null,ANOTHER_CLASS_DEFINITION,ANOTHER_CLASS_TAB},
    };

    static final String[][] DEPLOY_MAP_DIALOG = {
            {DEPLOYMENT_POINT,null,"cis-text","display-ever",null,null,DEPLOY_TAB},
    };

    static final String[][] WEBLET_MAP_DIALOG = {
            {ALIAS,null,"cis-text","display-ever",null,WEBLET_ALIAS,WEBLETS_TAB},
            {CLASSNAME,null,"cis-text","display-ever",null,null,WEBLETS_TAB},
            {ACTIVE,null,"cis-checkbox","display-ever",null,null,WEBLETS_TAB}
    };
    static final String[][] IOLET_MAP_DIALOG = {
            {ALIAS,null,"cis-text","display-ever",null,IOLET_ALIAS,IOLETS_TAB},
            {CLASSNAME,null,"cis-text","display-ever",null,null,IOLETS_TAB},
            {ACTIVE,null,"cis-checkbox","display-ever",null,null,IOLETS_TAB}
    };

    /**
     * CLASSNAME appears in two rows: one is the text field, the other a button that calls
     * doSelectObject on that same key. Every row here leaves the tab empty.
     */
    static final String[][] ANOTHER_CLASS_DIALOG = {
            {CLASS_TYPE,null,"cis-dyn-selectbox","display-ever",null,null,null},
            {CLASSNAME,null,"cis-text","display-ever",null,null,null},
            {CLASSNAME,"self::doSelectObject","cis-param-button","display-ever","select","Select",null},
            {ACTIVE,null,"cis-checkbox","display-ever",null,null,null},
    };


    /**
     * Keys both maps in HotDeploymentConfig. IOLET and WEBLET are looked up by alias, while each
     * other type gets a plain set of class names.
     */
    public static enum ObjectType {
        UNSPECIFIED(),
        IOLET(),
        WEBLET(),
        JAVAMETHODACTION(),
        PIPEOPERATION(),
        INLINEFUNCTION(),
        CONTENTCHECKER(),
        WEBLETFILTER(),
        COACLUSTERLISTENER();

        private ObjectType() {
        }
    }

}
