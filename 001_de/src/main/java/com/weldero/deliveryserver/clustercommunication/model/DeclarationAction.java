/*
 * Cluster action telling other nodes that the declarations of one project changed. getActionType
 * always answers DECLARATION.
 */
package com.weldero.deliveryserver.clustercommunication.model;

/**
 * The declarations of a project (or all, for null) were changed.
 */
public class DeclarationAction implements Action {

    private static final long serialVersionUID = 1L;

    /**
     * Null stands for every project. The constructor stores it unchecked, so null is accepted and
     * printed as null.
     */
    private final String project;

    public DeclarationAction(String project) {
        this.project = project;
    }

    public String getProject() {
        return project;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.DECLARATION;
    }

    @Override
    public String toString() {
        return "DeclarationAction{project=" + project + '}';
    }
}
