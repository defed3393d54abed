package com.weldero.deliveryserver.hotdeploy.model;

import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;

import de.elvotec.idea.util.ParameterHandler;

import java.util.List;
import java.util.Map;

/**
 * The configuration of one hot deployment point, read from "reddot.idea.hotdeploy.&lt;name&gt;".
 */
public interface HotDeploymentConfig {

    /**
     * The parent named by getParent is another point of this kind; an empty value or "#default#"
     * means there is none.
     */
    String getName();

    /**
     * @return the name of the parent point, empty or "#default#" for none
     */
    String getParent();

    boolean isActive();

    /**
     * @return true if the files of the point must be checked before use
     */
    boolean isCorrupt();

    /**
     * This only changes the flag. reloadReferences reads the recorded files again, and resetConfig
     * reads the whole point again.
     */
    void setCorrupt(boolean corrupt);

    /**
     * @return the class path entries (URLs, may hold inline expressions)
     */
    List<String> getDeploymentPoints();

    /**
     * @return the deployed files recorded in the registry, by file name
     */
    Map<String, DeploymentStatusBean> getReferences();

    /**
     * Reads the recorded files again.
     *
     * @param parameterHandler the configuration of the point
     */
    void reloadReferences(ParameterHandler parameterHandler);

    /**
     * Reads the whole configuration again.
     *
     * @param parameterHandler the configuration of the point
     */
    void resetConfig(ParameterHandler parameterHandler);

    /**
     * @param type IOLET or WEBLET
     * @param alias the alias (any case)
     * @return the class registered for the alias, or null
     */
    String getClassName(HotDeployConstants.ObjectType type, String alias);

    /**
     * @param type IOLET or WEBLET
     * @return the aliases of that type (lower case)
     */
    List<String> getAliases(HotDeployConstants.ObjectType type);

    /**
     * @return true if the class is registered for the type
     */
    boolean contains(String classname, HotDeployConstants.ObjectType type);

    /**
     * @return the classes registered for the type
     */
    Iterable<String> classnames(HotDeployConstants.ObjectType type);
}
