/*
 * Creates a ProjectTask by reflection from a class name, passing session, process-info key,
 * database and parameter map to a matching constructor. Every failure inside the try, from lookup
 * to cast, becomes an IllegalArgumentException that names the class.
 */
package de.elvotec.liveserver.util.concurrent.task;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.log.Console;

import java.lang.reflect.Constructor;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ProjectTaskFactory {

    public static ProjectTask createProjectTask(IoletSession session,
                                                String processInfoKey,
                                                DBIdent db,
                                                String classname,
                                                Map taskParameter) throws IllegalArgumentException {
        ProjectTask task = null;

        try {
            // The name must be fully qualified; an unknown class lands in the catch block.
            Class taskClass = Class.forName(classname);
            Class[] parameterTypes = {IoletSession.class,
                                      String.class,
                                      DBIdent.class,
                                      Map.class};
            // getConstructor finds only a public constructor whose parameter types match this
            // array exactly and in this order.
            Constructor constructor = taskClass.getConstructor(parameterTypes);
            Object[] args = {session, processInfoKey, db, taskParameter};
            // The cast is inside the try, so a class that is not a ProjectTask also ends in the
            // exception below.
            task = (ProjectTask)constructor.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace(Console.ignore);
            throw new IllegalArgumentException("Failed to create task: " +
                                               classname + ". Reason: " +
                                               e.getMessage());
        }

        return task;
    }
}
