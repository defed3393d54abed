package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Wraps a reflective Method in a Serializable holder so it can be carried along with other
 * serialized state. The Method itself cannot be serialized, so its declaring class, name and
 * parameter types are written, and it is looked up again when read.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MethodSerializer implements Serializable
{
    /**
     * Keep this value fixed so instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 4479971026550682239L;
    private transient Method method;

    public MethodSerializer(Method method)
    {
        this.method = method;
    }

    public Method getMethod()
    {
        return method;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(method == null ? null : new Object[] {method.getDeclaringClass(), method.getName(), method.getParameterTypes()});
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        Object[] signature = (Object[]) in.readObject();
        try
        {
            method = signature == null ? null : ((Class<?>) signature[0]).getDeclaredMethod((String) signature[1], (Class<?>[]) signature[2]);
        }
        catch (NoSuchMethodException e)
        {
            throw new InvalidObjectException(e.toString());
        }
    }
}
