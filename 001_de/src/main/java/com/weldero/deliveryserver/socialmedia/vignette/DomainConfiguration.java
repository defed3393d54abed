package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable holder for one domain, its realms and its site map.
 */
@RevisionInfo(revision="$Revision: 61735 $" ,
  name="$Name: 16.0.0.687_201612052302 $")
public class DomainConfiguration implements Serializable 
{

  private static final long serialVersionUID = 1L;
  
  private String domainName;
  
  private String domainOid;
  
  /**
   * Starts as an empty list rather than null. The setter can still replace it with null.
   */
  private List<String> realmList = new ArrayList<String>();
  
  /**
   * Starts as an empty map. The getter returns the live map, so callers can change it in place.
   */
  private Map<String, String> siteMap = new HashMap<String, String>();

  /**
   * @param domainName the domainName to set
   */
  public void setDomainName(String domainName) 
  {
    this.domainName = domainName;
  }

  /**
   * @return the domainName
   */
  public String getDomainName() 
  {
    return domainName;
  }

  /**
   * @param domainOid the domainOid to set
   */
  public void setDomainOid(String domainOid) 
  {
    this.domainOid = domainOid;
  }

  /**
   * @return the domainOid
   */
  public String getDomainOid() 
  {
    return domainOid;
  }

  /**
   * @param realmList the realmList to set
   */
  public void setRealmList(List<String> realmList) 
  {
    this.realmList = realmList;
  }

  /**
   * @return the realmList
   */
  public List<String> getRealmList() 
  {
    // Returns the stored list itself, not a copy.
    return realmList;
  }

  /**
   * @param siteMap the siteMap to set
   */
  public void setSiteMap(Map<String, String> siteMap) 
  {
    this.siteMap = siteMap;
  }

  /**
   * @return the siteMap
   */
  public Map<String, String> getSiteMap() 
  {
    return siteMap;
  }

  
  
}
