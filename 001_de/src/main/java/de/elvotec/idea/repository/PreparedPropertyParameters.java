/*
 * Parses a map from requested metainfo keys to context modes into sorted groups: keys of the form
 * "category.property" go into one container per category, other keys go into the standard
 * container named by the empty string, and the key "rdeallmetainfo" only sets a flag. The
 * constructor fills everything through init and then config, and after that the object is only
 * read. Each container keeps an ordered name list for iteration and a name-to-mode map whose "*"
 * entry serves as fallback. PropertyParameterInfoIterator walks the standard container first and
 * then each category in sorted order.
 */
package de.elvotec.idea.repository;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Groups requested properties ("category.property" or "property") by category,
 * each mapped to its context mode.
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class PreparedPropertyParameters implements RepositoryConstants
{
  /**
   * Container name for properties without a category; the lookup and iterator methods below treat
   * the empty string as this container.
   */
  public static final String STANDARD_ATTRIBUTES_CONTAINERNAME = "";

  PropertyParameterInfoContainer standardProperties;
  List<String> categoryNameList;
  /**
   * Holds the same containers that categoryNameList names; the list, not this HashMap, gives the
   * sorted iteration order.
   */
  Map<String,PropertyParameterInfoContainer> category2PropertyNamesInfo;
  Map<String, String> myMetainfoMap = null;

  /**
   * Set only by the key "rdeallmetainfo"; that key and its value are not stored as a property.
   */
  boolean allPropertiesAreRequested;
  boolean isCategoryRequested;

  public PreparedPropertyParameters(Map<String, String> metainfoMap)
  {
    this.myMetainfoMap = metainfoMap;
    init();
    // init must run first, because config adds to the lists and maps that init creates.
    config();
  }

  private void init()
  {
    standardProperties = new PropertyParameterInfoContainer(STANDARD_ATTRIBUTES_CONTAINERNAME);
    categoryNameList = new ArrayList<String>();
    category2PropertyNamesInfo = new HashMap<String,PropertyParameterInfoContainer>();

    allPropertiesAreRequested = false;
    isCategoryRequested = false;
  }

  /**
   * Example: {"title":"m1","doc.author":"m2","doc.*":"m3","rdeallmetainfo":"m4"} yields standard
   * names ["title"] and categories ["doc"], whose name list is ["*"] while "author" keeps mode m2.
   * allPropertiesAreRequested becomes true, and the iterator returns ("","title","m1") and then
   * ("doc","*","m3").
   */
  private void config()
  {
    for (Map.Entry<String, String> entry : myMetainfoMap.entrySet())
    {
      String categoryPropertyName = entry.getKey();
      String contextMode = entry.getValue();

      int delimIdx = categoryPropertyName.indexOf('.');

      // The key is split at its first dot, so "a.b.c" gives category "a" and property "b.c"; a dot
      // at index 0 falls through to the standard branch.
      if (delimIdx > 0)
      {
        String containerName = categoryPropertyName.substring(0, delimIdx);
        String propertyName = categoryPropertyName.substring(delimIdx + 1);

        PropertyParameterInfoContainer ppic = category2PropertyNamesInfo.get(containerName);
        // Only the first key of a category creates its container and records its name, so
        // categoryNameList holds no duplicates.
        if (ppic == null)
        {
          ppic = new PropertyParameterInfoContainer(containerName);
          isCategoryRequested = true;
          categoryNameList.add(containerName);
          category2PropertyNamesInfo.put(containerName, ppic);
        }

        ppic.addPropertyContextModeMapping(propertyName, contextMode, false);
      }
      else if ("rdeallmetainfo".equals(categoryPropertyName))
      {
        allPropertiesAreRequested = true;
      }
      else
      {
        // ".title" becomes standard property "title", while a lone "." keeps its dot. If both
        // "title" and ".title" are given, the name appears twice in the list, and the map keeps
        // whichever mode the arbitrary map order put last.
        if ((delimIdx == 0) && (categoryPropertyName.length() > 1))
        {
          categoryPropertyName = categoryPropertyName.substring(1);
        }

        standardProperties.addPropertyContextModeMapping(categoryPropertyName, contextMode, false);
      }
    }

    // Names were collected in HashMap order, which is unspecified, so sorting once here makes
    // iteration order repeatable.
    sort();
  }

  private void sort()
  {
    standardProperties.sort();

    Collections.sort(categoryNameList);

    Iterator<PropertyParameterInfoContainer> categoryIter = category2PropertyNamesInfo.values().iterator();
    while (categoryIter.hasNext())
    {
      PropertyParameterInfoContainer ppi = categoryIter.next();
      ppi.sort();
    }
  }

  /**
   * @param containerName "" means ungrouped properties
   * @return contextmode of property
   */
  public String getContextmodeForProperty(String containerName, String propertyName)
  {
    String contextMode = null;

    // A null container is rejected. An unknown category yields null, and a name missing from a
    // known container yields that container's "*" mode if there is one.
    if (containerName == null)
    {
      throw new IllegalArgumentException();
    }
    else if ("".equals(containerName)) // standard properties (not divided in categories)
    {
      contextMode = standardProperties.getContextmodeForProperty(propertyName);
    }
    else // property in named category
    {
      PropertyParameterInfoContainer ppi = category2PropertyNamesInfo.get(containerName);
      contextMode = ppi == null ? null : ppi.getContextmodeForProperty(propertyName);
    }

    return contextMode;
  }

  public Iterator<String> getCategoryNameIterator()
  {
    return categoryNameList.iterator();
  }

  public Iterator<String> getAttributeNameIterator(String containerName)
  {
    Iterator<String> propertyIter = null;

    if (containerName == null)
    {
      throw new IllegalArgumentException();
    }
    else if ("".equals(containerName)) // standard properties (not divided in categories)
    {
      propertyIter = standardProperties.getPropertyNameIterator();
    }
    else // property in named category
    {
      // An unknown category gives an empty iterator rather than null, so callers can loop without
      // a check.
      PropertyParameterInfoContainer ppi = category2PropertyNamesInfo.get(containerName);
      propertyIter = ppi == null
          ? Collections.<String>emptyList().iterator()
          : ppi.getPropertyNameIterator();
    }

    return propertyIter;
  }

  public Iterator<PropertyParameterInfo> getGlobalPropertyParameterInfoIterator()
  {
    return new PropertyParameterInfoIterator();
  }

  public boolean allPropertiesAreRequested()
  {
    return allPropertiesAreRequested;
  }

  public boolean isCategoryRequested()
  {
    return isCategoryRequested;
  }

  @RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
  public class PropertyParameterInfoIterator implements Iterator<PropertyParameterInfo>
  {
    private Iterator<String> containerIter;
    private Iterator<String> currentPropertyIter;
    private String currentContainerName = STANDARD_ATTRIBUTES_CONTAINERNAME;

    public PropertyParameterInfoIterator()
    {
      containerIter = getCategoryNameIterator();
      currentPropertyIter = getAttributeNameIterator(STANDARD_ATTRIBUTES_CONTAINERNAME);
    }

    @Override
    public boolean hasNext()
    {
      // When the current container is exhausted, this switches to the next category and checks
      // again. hasNext therefore advances the iterator's position itself.
      if (currentPropertyIter.hasNext())
      {
        return true;
      }
      else if (containerIter.hasNext())
      {
        String nextContainerName = containerIter.next();
        currentContainerName = nextContainerName;
        currentPropertyIter = getAttributeNameIterator(nextContainerName);

        return hasNext();
      }

      return false;
    }

    @Override
    public PropertyParameterInfo next()
    {
      // Repeats hasNext's switching so next also works without a prior hasNext call. The mode is
      // looked up for each name, so a name covered only by "*" gets the "*" mode.
      if (currentPropertyIter.hasNext())
      {
        String nextPropertyName = currentPropertyIter.next();

        String contextMode = getContextmodeForProperty(currentContainerName, nextPropertyName);

        return new PropertyParameterInfo(currentContainerName, nextPropertyName, contextMode);
      }
      else if (containerIter.hasNext())
      {
        String nextContainerName = containerIter.next();
        currentContainerName = nextContainerName;
        currentPropertyIter = getAttributeNameIterator(nextContainerName);

        return next();
      }
      else
      {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  @RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
  public class PropertyParameterInfo
  {
    String containerName;
    String attributeName;
    String contextMode;

    PropertyParameterInfo(String containerName, String propertyName, String contextMode)
    {
      this.containerName = containerName;
      this.attributeName = propertyName;
      this.contextMode = contextMode;
    }

    public String getContainerName()
    {
      return containerName;
    }

    public String getAttributeName()
    {
      return attributeName;
    }

    public String getContextMode()
    {
      return contextMode;
    }

  }

  @RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
  class PropertyParameterInfoContainer
  {
    String containerName = null;
    List<String> propertyNameList = new ArrayList<String>();
    PropertyContextmodeMap propertyName2ContextmodeMap = new PropertyContextmodeMap();

    public PropertyParameterInfoContainer(String categoryName)
    {
      containerName = categoryName;
    }

    public String addPropertyContextModeMapping(String propertyName, String contextMode, boolean doSortPropertyList)
    {
      // a "*" entry replaces all names and blocks further ones
      if ("*".equals(propertyName))
      {
        propertyNameList = new ArrayList<String>();
        propertyNameList.add(propertyName);
      }
      else if (propertyNameList.isEmpty() || !"*".equals(propertyNameList.get(0)))
      {
        propertyNameList.add(propertyName);
      }

      // config passes false and sorts every container once in sort(), instead of sorting after
      // each insertion.
      if (doSortPropertyList)
      {
        Collections.sort(propertyNameList);
      }

      // Returns the mode that was mapped to the name before, or null. A repeated name overwrites
      // its mode, while the list receives the name again.
      return propertyName2ContextmodeMap.setContextmodeForProperty(propertyName, contextMode);
    }

    public String getContainerName()
    {
      return containerName;
    }

    public void sort()
    {
      Collections.sort(propertyNameList);
    }

    public Iterator<String> getPropertyNameIterator()
    {
      return propertyNameList.iterator();
    }

    public String getContextmodeForProperty(String propertyName)
    {
      return propertyName2ContextmodeMap.getContextmodeForProperty(propertyName);
    }
  }

  @RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
  private static class PropertyContextmodeMap
  {
    private Map<String, String> propertyContextMode = new HashMap<String, String>();

    /**
     * Example: with {"author":"m2","*":"m3"}, "author" gives m2 and "date" gives m3. Without a "*"
     * entry, an unmapped name gives null.
     */
    public String getContextmodeForProperty(String propertyName)
    {
      String contextMode = propertyContextMode.get(propertyName);
      if (contextMode == null)
      {
        contextMode = propertyContextMode.get("*");
      }

      return contextMode;
    }

    public String setContextmodeForProperty(String propertyName, String contextMode)
    {
      return propertyContextMode.put(propertyName, contextMode);
    }
  }

}
