/*
 * Carries a request to start or stop one named connector, as an Action whose type is always
 * CONNECTORCONFIGURATION. A new instance means start, and setStarting(false) turns it into a stop.
 * setServiceId adds the service id, which stays null until it is set.
 */
package com.weldero.deliveryserver.configuration.model;

import com.weldero.deliveryserver.clustercommunication.model.Action;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConnectorConfigurationAction implements Action {

    private static final long serialVersionUID = 1L;

    /**
     * SEARCHSERVER is the only connector kind here, so the type field holds SEARCHSERVER or null.
     */
    public enum ConnectorType {
        SEARCHSERVER;
    }

    private ConnectorType connectorType;

    private String         name;

    private String         serviceId;

    /**
     * if true start else stop
     */
    private boolean        starting;

    /**
     * The constructor
     *
     * @param connectorType type
     * @param name name
     */
    public ConnectorConfigurationAction(final ConnectorType connectorType, final String name) {
        super();
        this.connectorType = connectorType;
        this.name = name;
        // Defaults to start, so a caller that wants a stop must call setStarting(false) after
        // construction.
        starting = true;
    }

    /**
     * @return starting
     */
    public boolean isStarting() {
        return starting;
    }

    /**
     * @param starting starting
     */
    public void setStarting(boolean starting) {
        this.starting = starting;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.CONNECTORCONFIGURATION;
    }

    /**
     * @return connectorType
     */
    public ConnectorType getConnectorType() {
        return connectorType;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @return serviceId
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * @param serviceId serviceId
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        // Lists every field, serviceId included even while it is null, so a logged action shows
        // whether it is a start or a stop.
        return "ConnectorConfigurationAction{" + "connectorType=" + connectorType + ", name=" + name
               + ", serviceId=" + serviceId + ", starting=" + starting + '}';
    }
	
}
