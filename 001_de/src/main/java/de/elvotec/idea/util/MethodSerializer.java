package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Wraps a reflective Method in a Serializable holder so it can be carried along with other
 * serialized state.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MethodSerializer implements Serializable
{
    /**
     * Keep this value fixed so instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 4479971026550682239L;
    private Method method;

    public MethodSerializer(Method method)
    {
        this.method = method;
    }

    public Method getMethod()
    {
        return method;
    }
}
