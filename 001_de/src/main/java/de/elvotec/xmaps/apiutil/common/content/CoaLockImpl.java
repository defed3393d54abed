package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaLock;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.URN;

/**
 * Just a placeholder object. Contains information about a lock.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaLockImpl implements CoaLock
{
   /**
    * All fields are set once in the constructor and have no setters.
    */
   private String sessionId;
   private URN lockName;
   private String projectName;
   private String objectPath;

   /**
    * Create a new lock object.
    * 
    * @param sessionId
    *           the session that owns the lock
    * @param lockName
    *           the name of the lock
    * @param projectName
    *           the project or null
    * @param objectPath
    *           the object path or null
    */
   public CoaLockImpl(String sessionId, URN lockName, String projectName, String objectPath)
   {
      // projectName and objectPath may be null; sessionId and lockName are stored as given without
      // checks.
      this.sessionId = sessionId;
      this.lockName = lockName;
      this.projectName = projectName;
      this.objectPath = objectPath;
   }

   /**
    * returns the lock name, might be a structural lock, session lock and so on
    * 
    * @return {@link CoaLock#getLockName()}
    */
   public URN getLockName()
   {
      return lockName;
   }

   /**
    * returns the session id which owns the lock
    * 
    * @return {@link CoaLock#getSessionId()}
    */
   public String getSessionId()
   {
      return sessionId;
   }

   /**
    * returns the project name the lock is given on
    * 
    * @return {@link CoaLock#getProjectName()}
    */
   public String getProjectName()
   {
      return projectName;
   }

   /**
    * returns the objectPath the lock is given on
    * 
    * @return {@link CoaLock#getObjectPath()}
    */
   public String getObjectPath()
   {
      return objectPath;
   }
}
