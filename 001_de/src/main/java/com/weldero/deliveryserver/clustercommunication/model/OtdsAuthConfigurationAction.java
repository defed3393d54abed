/*
 * Cluster action without data announcing a change to the OTDS authentication configuration. It
 * carries only the OTDSAUTHCONFIGURATION type, and toString returns the bare class name.
 */
package com.weldero.deliveryserver.clustercommunication.model;

/**
 * The OTDS authentication configuration was changed.
 */
public class OtdsAuthConfigurationAction implements Action {

    private static final long serialVersionUID = 1L;

    @Override
    public ActionType getActionType() {
        return ActionType.OTDSAUTHCONFIGURATION;
    }

    @Override
    public String toString() {
        return "OtdsAuthConfigurationAction";
    }
}
