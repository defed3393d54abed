/*
 * In-memory model of one named security declaration of a project. It holds a type code, an
 * optional constraint, a description and a map from dynament name to a list of DynamentData
 * entries; each entry carries roles, groups, an optional constraint and DynamentParameter pattern
 * rules. DynamentSecurityHandler.getMapDynamentDeclaration fills it in a fixed order: the
 * constructor, then setExludingDynament per excluding node, then setDynamentParameter on the
 * returned DynamentData. getInstance reads per-project maps of these objects from the data store,
 * and every class here implements Serializable.
 */
package de.elvotec.xmaps.dynament.security;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentSecurityDeclaration implements DynamentSecurityConstants, Serializable
{

  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  private static final long serialVersionUID = -656249571589926357L;

  private final String name;
  private final String description;
  private int type;
  private String constraint;
  /**
   * Null until the first setExludingDynament call. One dynament name can map to several entries,
   * one per excluding node that names it.
   */
  private Map<String, List<DynamentData>> excludingDynament;

  /**
   * Constructor for DynamentSecurityDeclaration
   *
   * @param aName
   * @param aType
   * @param aConstraint
   * @param aDescription
   */
  public DynamentSecurityDeclaration(String aName, String aType, String aConstraint, String aDescription)
  {
    name = aName;
    description = aDescription;
    // Type and constraint are normalized through the setters: the type is parsed to an int and a
    // blank constraint becomes null.
    setType(aType);
    setConstraint(aConstraint);
    excludingDynament = null;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, DynamentSecurityDeclaration> getInstance(String prjID)
  {
    // Resolves the DBDataStore through the startup singleton discovery, takes its
    // DynamentSecurityStoreEntry and returns the inner map stored under the project id.
    DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
    DynamentSecurityStoreEntry dynamentSecurityMap = dataStore.get(DynamentSecurityStoreEntry.class);
    return dynamentSecurityMap.get(prjID);
  }

  /**
   * getter for description
   *
   * @return String
   */
  public String getDescription()
  {
    return description;
  }

  public List<DynamentData> getDynamentData(String dynamentName)
  {
    // Null both when no excludings were added and when the name has no entry, so callers must
    // check for null before iterating.
    List<DynamentData> result = null;
    if (excludingDynament != null)
    {
      result = excludingDynament.get(dynamentName);
    }
    return result;
  }

  private void setType(String aType)
  {
    // 0 is passed as the fallback, which matches neither SECURITY_TYPE constant. For example "2"
    // gives the include type.
    type = BasicStringTool.toInt(aType, 0);
  }

  /**
   * getter for type
   *
   * @return int
   */
  public int getType()
  {
    return type;
  }

  private void setConstraint(String aConstraint)
  {
    // Whitespace-only or null input becomes null, so getConstraint is either null or contains a
    // non-space character. For example "  " gives null, while " a " is kept as is.
    if (aConstraint != null && aConstraint.trim().length() > 0)
    {
      constraint = aConstraint;
    }
    else
    {
      constraint = null;
    }
  }

  /**
   * getter for constraint
   *
   * @return String
   */
  public String getConstraint()
  {
    return constraint;
  }

  /**
   * setExludingDynament
   *
   * @param aName
   * @param aConstraint
   * @param aRoles
   * @param aGroups
   * @return DynamentData
   */
  public DynamentData setExludingDynament(String aName, String aConstraint, List<String> aRoles, List<String> aGroups)
  {
    if (excludingDynament == null)
    {
      excludingDynament = new HashMap<String, List<DynamentData>>();
    }
    // Entries for an existing name are appended, not replaced, so the order of calls decides list
    // order.
    List<DynamentData> list = excludingDynament.get(aName);
    if (list == null)
    {
      list = new ArrayList<DynamentData>();
      excludingDynament.put(aName, list);
    }
    // Blank role names are removed from the caller's own list, which must therefore be non-null
    // and modifiable. For example ["admin", ""] becomes ["admin"], and that same list object is
    // then stored in the new entry. Groups are not filtered.
    Iterator<String> iter = aRoles.iterator();
    while (iter.hasNext())
    {
      if (StringUtils.isEmptyString(iter.next()))
      {
        iter.remove();
      }
    }
    DynamentData dynamentData = new DynamentData(aName, aConstraint, aRoles, aGroups);
    list.add(dynamentData);
    // Returned so the caller can attach parameter rules to this exact entry.
    return dynamentData;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return "DynamentSecurityDeclaration(name=" + getName() + ", description=" + getDescription() + ", type="
        + getType() + ", constraint=" + getConstraint() + ", excludingDynament=" + excludingDynament + ")";
  }

  /**
   * One pattern rule of an excluding entry: a parameter name, an optional pattern and a relation
   * type code. The private constructor forces creation through newInstance.
   */
  @RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
  public static class DynamentParameter implements Serializable
  {
    private String parameter;
    private String pattern;
    private int relationType;

    /**
     * newInstance
     *
     * @param aParameter
     * @param aPattern
     * @param aRelationType
     * @return DynamentParameter
     */
    public static DynamentParameter newInstance(String aParameter, String aPattern, String aRelationType)
    {
      DynamentParameter result = new DynamentParameter();
      result.setParameter(aParameter);
      result.setPattern(aPattern);
      result.setRelationType(aRelationType);
      return result;
    }

    private DynamentParameter()
    {}

    /**
     * setPattern
     *
     * @param aPattern
     */
    public void setPattern(String aPattern)
    {
      // Only all-whitespace patterns become null; other patterns keep their surrounding spaces,
      // matching the notrim widget used for input.
      if (aPattern != null && aPattern.trim().length() > 0)
      {
        pattern = aPattern;
      }
      else
      {
        pattern = null;
      }
    }

    /**
     * getPattern
     *
     * @return String
     */
    public String getPattern()
    {
      return pattern;
    }

    /**
     * setRelationType
     *
     * @param aRelationType
     */
    public void setRelationType(String aRelationType)
    {
      // The fallback 0 coincides with REL_TYPE_EQUAL.
      relationType = BasicStringTool.toInt(aRelationType, 0);
    }

    /**
     * getRelationType
     *
     * @return int
     */
    public int getRelationType()
    {
      return relationType;
    }

    /**
     * setParameter
     *
     * @param aParameter
     */
    public void setParameter(String aParameter)
    {
      parameter = aParameter;
    }

    /**
     * getParameter
     *
     * @return String
     */
    public String getParameter()
    {
      return parameter;
    }

    @Override
    public String toString()
    {
      return "DynamentSecurityDeclaration.DynamentParameter(parameter=" + getParameter() + ", pattern=" + getPattern()
          + ", relationType=" + getRelationType() + ")";
    }

  }

  /**
   * One excluding entry for a dynament. Roles and groups are kept as the lists passed in, not
   * copies, and parameterList stays null until the first setDynamentParameter.
   */
  @RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
  public static class DynamentData implements Serializable
  {
    private final String dynamentName;
    private String constraint;
    private List<DynamentParameter> parameterList;
    private List<String> roles;
    private List<String> groups;

    /**
     * Constructor for DynamentData
     *
     * @param aName
     * @param aConstraint
     * @param aRoles
     * @param aGroups
     */
    public DynamentData(String aName, String aConstraint, List<String> aRoles, List<String> aGroups)
    {
      this.dynamentName = aName;
      setConstraint(aConstraint);
      setRoles(aRoles);
      setGroups(aGroups);
      parameterList = null;
    }

    /**
     * setDynamentParameter
     *
     * @param aParameter
     * @param aPattern
     * @param aRelationType
     */
    public void setDynamentParameter(String aParameter, String aPattern, String aRelationType)
    {
      // Rules are appended in call order, and getParameters returns null if none were ever added.
      if (parameterList == null)
      {
        parameterList = new ArrayList<DynamentParameter>();
      }
      parameterList.add(DynamentParameter.newInstance(aParameter, aPattern, aRelationType));
    }

    private void setConstraint(String aConstraint)
    {
      if (aConstraint != null && aConstraint.trim().length() > 0)
      {
        constraint = aConstraint;
      }
      else
      {
        constraint = null;
      }
    }

    /**
     * getConstraint
     *
     * @return String
     */
    public String getConstraint()
    {
      return constraint;
    }

    private void setRoles(List<String> aRoles)
    {
      roles = aRoles;
    }

    /**
     * getRoles
     *
     * @return List<String>
     */
    public List<String> getRoles()
    {
      return roles;
    }

    private void setGroups(List<String> aGroups)
    {
      groups = aGroups;
    }

    /**
     * getGroups
     *
     * @return List<String>
     */
    public List<String> getGroups()
    {
      return groups;
    }

    /**
     * getParameters
     *
     * @return List<DynamentParameter>
     */
    public List<DynamentParameter> getParameters()
    {
      return parameterList;
    }

    @Override
    public String toString()
    {
      return "DynamentSecurityDeclaration.DynamentData(dynamentName=" + dynamentName + ", constraint="
          + getConstraint() + ", parameterList=" + parameterList + ", roles=" + getRoles() + ", groups=" + getGroups()
          + ")";
    }
  }

}
