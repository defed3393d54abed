package de.elvotec.idea.bb.user;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerFetcher;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;

/**
 * Provides a possibility to handle parameterhandler built on a given user
 */
@RevisionInfo(revision = "$Revision: 62375 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserParameterHandlerFetcher implements ParameterHandlerFetcher
{

   private User user;
   private final String key;
   private boolean balanced;

   /**
    * Factory method for creating UserParameterHandlerFetcher
    * @param key the pool key
    * @param user given user to use on
    *@return new instance of UserParameterHandlerFetcher
    */
   public static UserParameterHandlerFetcher newInstance(String key, User user)
   {
      return new UserParameterHandlerFetcher(key, user);
   }

   /**
    * Simple constructor which initializes local fields
    * @param key the pool key
    * @param user given user to use on
    */
   public UserParameterHandlerFetcher(String key, User user)
   {
      this.key = key;
      this.user = user;
      this.balanced = false;
   }

   /**
    * Gets the pool key
    * @return the key
    */
   public String getKey()
   {
      return key;
   }

   /**
    * creates new cache user parameterhandler
    * @return new CacheUserParameterHandler
    */
   @Override
   public CacheUserParameterHandler create(CoaSession session, String key)
   {
      // The handler is built on the user bound at creation time. A user set later reaches a
      // handler only through balance.
      CacheUserParameterHandler result = new CacheUserParameterHandler(this.user);
      return result;
   }

   /**
    * Set user to work on
    * @param user user to set
    */
   public void setUser(User user)
   {
      this.user = user;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object getAdditionalInformation()
   {
      // nothing to return
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object getMonitor()
   {
      // The fetcher object itself serves as the monitor, so all users of the same pooled fetcher
      // share one lock.
      return this;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean noticeOperations()
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void balance(ParameterHandler parameterHandler)
   {
      // The user is pushed into the handler only once per fetcher. After that, a new user set
      // through setUser is not applied by balance.
      if (!balanced)
      {
         UserParameterHandler userParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(parameterHandler, UserParameterHandler.class);
         userParameterHandler.setUser(user);
         balanced = true;
      }
   }

}
