package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.WeakValueMap;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.util.CommonParameterHandlerUtils;

import java.util.Map;

/**
 * Factory for providing and processing {@link UserParameterHandlerFetcher}
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserParameterHandlerFetcherFactory
{

   /**
    * Values are held weakly, so a fetcher no longer referenced elsewhere can be dropped and is
    * created again on the next request. All access synchronizes on this map.
    */
   private static final Map<String, UserParameterHandlerFetcher> userParameterHandlerFetchers = new WeakValueMap();

   /*
    * statistics
    */
   /** count the misses/miss-ups */
   public static int misses;

   /**
    * builds a {@link UserParameterHandlerFetcher} on the given user
    * @param user the user to bind
    * @return an instance  of {@link UserParameterHandlerFetcher}
    */
   public static UserParameterHandlerFetcher buildFetcher(User user)
   {

      // Login and directory service link together form the key, so the same login from different
      // directories gets separate fetchers.
      String key = CommonParameterHandlerUtils.generatePoolKey(user.getLogin(), user.getDirectoryServiceLink());

      UserParameterHandlerFetcher result;
      synchronized (userParameterHandlerFetchers)
      {
         result = userParameterHandlerFetchers.get(key);
         if (result == null)
         {
            misses++;
            result = UserParameterHandlerFetcher.newInstance(key, user);
            userParameterHandlerFetchers.put(key, result);
         }
         else
         {
            // just set the user binded to it.
            result.setUser(user);
         }
      }
      return result;

   }


   /**
    * gets the UserParameterHandlerFetcher from the pool
    *
    * @param fetcher the fetcher to find
    * @return the found UserParameterHandlerFetcher
    */
   public static UserParameterHandlerFetcher getFetcher(UserParameterHandlerFetcher fetcher)
   {
      String key = fetcher.getKey();
      UserParameterHandlerFetcher result;
      synchronized (userParameterHandlerFetchers)
      {
         // This may return null if the fetcher was collected from the weak map, or if an equal key
         // is now mapped to another instance.
         result = userParameterHandlerFetchers.get(key);
      }
      return result;
   }

}
