package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Different SearchEngines address different collections during a search. This class encapsulates the
 * name of such a collection as well as collection specific implementation depending data.
 */

@RevisionInfo (revision = "$Revision: 1.4 $",
               name = "$Name: 11.0.0.329_201201102318 $")

public class QueryPlanItem
{
    // Maps repository name to its property Map. Values are cast to Map on read, so other value
    // types fail with ClassCastException.
    Map repositories = new HashMap();
    Object implDependentData = null;

    /**
     * sets a preordered {@code Map} of search engine repositories
     * @param repos a {@code Map}
     */
    public void setRepositories( Map repos)
    {
      // Stores the given map itself, so later changes by the caller show up here. Passing null
      // makes the add, lookup and remove calls throw.
      repositories = repos;
    }

    /**
     * adds an element to the {@code Map} of repositories<br>
     * @param name repository name
     * @param properties repository properties
     * @see #removeRepository(String)
     */
    public void addRepository( String name, Map properties)
    {
      repositories.put( name, properties);
    }

    /**
     * looks up search engine repository properties.
     * repository name is used as search key.
     * @param name of repository
     * @return Map of repository properties
     */
    public Map getRepositoryProperties( String name)
    {
      return ( Map)repositories.get( name);
    }

    /**
     * removes a repository.
     * Repository is used as search key.
     * @param name name of repository
     * @return Map to be removed
     * @see #addRepository(String, Map)
     */
    public Map removeRepository( String name)
    {
      return ( Map)repositories.remove( name);
    }

    // Iterates over repository names only. The default HashMap gives no fixed order, so use
    // setRepositories with an ordered map when order matters.
    public Iterator getRepositoryIterator()
    {
      return repositories.keySet().iterator();
    }

    /**
     * searchengine implementation dependent data.
     * It allows to substain a modularized data preparation process in query planning.
     * @return a repository condition
     * @see #setImplDependentData(Object)
     */
    public Object getImplDependentData()
    {
      return implDependentData;
    }

    /**
     * sets a searchengine implementation dependent repository condition
     * @param data a repository condition
     * @see #getImplDependentData()
     */
    public void setImplDependentData(Object data)
    {
      implDependentData = data;
    }

}
