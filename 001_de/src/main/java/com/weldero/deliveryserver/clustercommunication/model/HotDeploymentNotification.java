package com.weldero.deliveryserver.clustercommunication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;

/**
 * A hot deployment point is deployed, sent to a server, or its status is asked for.
 */
public class HotDeploymentNotification extends DefaultNotification {

    private static final long serialVersionUID = 1L;

    /**
     * What to do with the deployment.
     */
    public enum DeploymentType {
        DEPLOY,
        SENDDEPLOY,
        GETSTATUS
    }

    private DeploymentType deploymentType;

    private String deploymentName;

    /**
     * Null means every server handles the notification, as getTargetServer states.
     */
    private String targetServer;

    public HotDeploymentNotification() {
        // Always uses the "notification" channel group. The deployment type, name and target stay
        // null until they are set.
        super(Notification.NotificationType.HOTDEPLOYMENT, "notification");
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
    }

    /**
     * @return the alias of the server that handles the notification, or null for all
     */
    public String getTargetServer() {
        return targetServer;
    }

    public void setTargetServer(String targetServer) {
        this.targetServer = targetServer;
    }

    @Override
    public String toString() {
        // Includes the base fields, so logs also show the sender and the flags.
        return "HotDeploymentNotification{deploymentType=" + deploymentType + ",deploymentName=" + deploymentName
            + ",targetServer=" + targetServer + "," + super.toString() + '}';
    }
}
