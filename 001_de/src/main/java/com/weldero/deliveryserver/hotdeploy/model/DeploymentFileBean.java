package com.weldero.deliveryserver.hotdeploy.model;

import java.io.File;

/**
 * A file of a deployment point, with the configured entry and the URL it resolved to.
 */
public class DeploymentFileBean {

    private final File file;

    /**
     * The configured entry as written; url holds what it resolved to.
     */
    private final String deploymentPoint;

    private final String url;

    /**
     * No argument is checked, so a null file, entry or url is kept as null.
     */
    public DeploymentFileBean(File file, String deploymentPoint, String url) {
        this.file = file;
        this.deploymentPoint = deploymentPoint;
        this.url = url;
    }

    public File getFile() {
        return file;
    }

    public String getDeploymentPoint() {
        return deploymentPoint;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "DeploymentFileBean{file=" + file + ",deploymentPoint=" + deploymentPoint + ",url=" + url + '}';
    }
}
