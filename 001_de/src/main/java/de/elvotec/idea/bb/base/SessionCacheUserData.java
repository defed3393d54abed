/*
 * Session user data whose user and parameter handler come from a parameter handler cache rather
 * than being held directly. Each access resolves the newest fetcher from the factory, starting
 * from the stored one, and reads the cache entry under that fetcher's key. getUser unwraps the
 * UserParameterHandler from the entry, and the group handler is built from that user on each call.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.user.UserGroupParameterHandler;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.idea.bb.user.UserParameterHandlerFetcher;
import de.elvotec.idea.bb.user.UserParameterHandlerFetcherFactory;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.CacheEntryValue;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;

import lombok.Getter;
import lombok.ToString;

@RevisionInfo(revision = "$Revision: 62216 $", name = "$Name: 16.0.0.687_201612052302 $")
@ToString
public class SessionCacheUserData extends AbstractSessionUserData {

    /**
     * Set once at construction; get uses it only as the starting point for finding the newest
     * fetcher.
     */
    private final UserParameterHandlerFetcher fetcher;

    @Getter
    private final ParameterHandlerCacheService parameterHandlerCacheService;

    public SessionCacheUserData(UserParameterHandlerFetcher fetcher,
            ParameterHandlerCacheService parameterHandlerCacheService, SessionUserData sessionUserData) {
        super(sessionUserData);
        this.fetcher = fetcher;
        this.parameterHandlerCacheService = parameterHandlerCacheService;
    }

    /**
     * @return the sessionUserDataType
     */
    public SessionUserDataType getType() {
        return SessionUserDataType.CACHE;
    }

    public String getFetcherKey() {
        // Reports the stored fetcher's key, which can differ from the key get actually uses when
        // the factory returns a newer fetcher.
        return fetcher.getKey();
    }

    public CacheEntryValue get() {
        // der gespeicherte fetcher ist nicht notwendigerweise der neueste, u.U. im der cache Definition verändert,
        // also get on-the-fly holen
        UserParameterHandlerFetcher newestFetcher = UserParameterHandlerFetcherFactory.getFetcher(fetcher);
        // The cache result is cast to CacheEntryValue, so an entry of any other type throws
        // ClassCastException here.
        return (CacheEntryValue) parameterHandlerCacheService.get(null, newestFetcher.getKey(), newestFetcher);
    }

    @Override
    public User getUser() {
        // Goes through get on each call, so the user always reflects the current cache entry
        // instead of a value kept in this object.
        CacheEntryValue cacheEntryValue = get();
        UserParameterHandler userParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(
                cacheEntryValue, UserParameterHandler.class);
        User result = userParameterHandler.getUser();
        return result;
    }

    @Override
    public ParameterHandler getUserParameterHandler() {
        ParameterHandler result = get();
        return result;
    }

    @Override
    public ParameterHandler getUserGroupParameterHandler() {
        // A new handler is created on every call and nothing is cached, so two calls return
        // distinct objects.
        ParameterHandler result = new UserGroupParameterHandler(getUser());
        return result;
    }

}
