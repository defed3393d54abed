/*
 * Wraps a name and a ParameterHandler so callers read authentication settings through fixed keys
 * instead of raw parameter names. Every getter goes to the handler on each call, so nothing is
 * cached in this object. The active flag, the directory service, the user-registration subtree and
 * the constraints controller all come from that one handler.
 */
package com.weldero.deliveryserver.authentication.api;

import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

@RevisionInfo(revision="$Revision: 62390 $", name="$Name: 16.0.0.687_201612052302 $")
public class DefaultAuthenticationConfiguration
{

    private final ParameterHandler parameterHandler;
    private final String name;


    public DefaultAuthenticationConfiguration(String name, ParameterHandler parameterHandler)
    {
        this.name = name;
        this.parameterHandler = parameterHandler;
    }

    public String getName()
    {
        return this.name;
    }

    public boolean isActive()
    {
        // The flag is decided by StringUtils.isPositive on the raw 'active' value, which is read
        // anew on every call.
        boolean result = StringUtils.isPositive(this.parameterHandler.getParameter("active"));
        return result;
    }

    public String getDirectoryService()
    {
        return this.parameterHandler.getParameter("directoryservice");
    }


    
    public ParameterHandler getUserRegistrationConfiguration()
    {
        // A new subtree view scoped to 'userconfiguration' is built on each call rather than kept.
        return new SubTreeParameterHandler(this.parameterHandler, "userconfiguration");
    }

    public String getParameter(String key)
    {
        return this.parameterHandler.getParameter(key);
    }

    public String getParameterDecrypted(String key)
    {
        return this.parameterHandler.getParameterDecrypted(key);
    }

    public ParameterHandler getParameterHandler()
    {
        return this.parameterHandler;
    }

    public ConstraintsController getConstraintsController()
    {
        // A new controller is created on every call over the 'ds-constraints' subtree, so two
        // calls give two separate instances.
        ConstraintsController result = ConstraintsController.newInstance(new SubTreeParameterHandler(this.parameterHandler, "ds-constraints"));
        return result;
    }

}
