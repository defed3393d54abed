/*
 * Wraps the parameter handler of one external authentication configuration and exposes its
 * settings, returning sub-tree views for the user registration and constraints parts.
 */
package com.weldero.deliveryserver.authentication.external;

import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
/**
 * This class represents a configuration for external authentication.
 */
public class ExternalAuthenticationConfiguration {

    private ParameterHandler parameterHandler;


    public ExternalAuthenticationConfiguration(ParameterHandler parameterHandler) {
        this.parameterHandler = parameterHandler;
    }

    public boolean isActive() {
        boolean result = StringUtils.isPositive(parameterHandler.getParameter("active"));
        return result;
    }

    public String getDirectoryService() {
        return parameterHandler.getParameter("directoryservice");
    }

     public ParameterHandler getUserRegistrationConfiguration() {
         // Each call builds a new sub-tree view over the same handler, prefixed with
         // userconfiguration.
         return new SubTreeParameterHandler(parameterHandler, "userconfiguration");
     }

    public String getParameter(String key) {
        return parameterHandler.getParameter(key);
    }

    public ParameterHandler getParameterHandler() {
        return parameterHandler;
    }

    public ConstraintsController getConstraintsController() {
        // A new controller is created from the ds-constraints sub-tree on every call, so
        // ExternalAuthentication gets a fresh one for each configuration it checks.
        ConstraintsController result = ConstraintsController.newInstance(new SubTreeParameterHandler(parameterHandler, "ds-constraints"));
        return result;
    }
}
