package com.weldero.deliveryserver.integration.common.ui;

/**
 * How a configuration property is shown in the dialog.
 */
public class UiProperty {

    /**
     * The controls a property can be shown with.
     */
    public enum ControlType {
        /** Chosen by the type of the property. */
        DEFAULT,
        /** A select box that reloads the dialog when changed. */
        DYNSELECTBOXEVENT
    }

    private final ControlType controlType;

    /**
     * There is no null check, so a null control type is stored and returned as given.
     */
    public UiProperty(ControlType controlType) {
        this.controlType = controlType;
    }

    public ControlType getControlType() {
        return controlType;
    }
}
