package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * This object holds ContentVerification information: the content SynchID, the index SynchID
 * and the connector name. It indicates whether content and index are in synch.
 * 
 */
@RevisionInfo (name = "$Name: 11.0.0.329_201201102318 $",
                revision = "$Revision: 1.3 $")
public class ContentVerification implements Serializable
{
  // Part of the serialized form; changing it breaks deserializing instances written with the old
  // value.
  private static final long serialVersionUID = -7565447171455566900L;
  private String indexSynchID;
  private String contentSynchID;
  // The constructor does not set this, so it stays null until setFulltextSearchEnabled is called.
  private Boolean fulltextSearchEnabled;
  private String connector;

  /**
   * Constructs a {@link ContentVerification} object 
   * 
   * @param contentSynchID The content SynchID
   * @param indexSynchID the index SynchID
   * @param connector the connector name
   */
  public ContentVerification(String contentSynchID, String indexSynchID, String connector)
  {
    this.contentSynchID = contentSynchID;
    this.indexSynchID = indexSynchID;
    this.connector = connector;
  }

  /**
   * Gets the Index{@code SynchID}
   * 
   * @return String the Index{@code SynchID} 
   */
   public String getIndexSynchID()
  {
    return indexSynchID;
  }

  /**
   * Gets the Content{@code SynchID}
   * 
   * @return String the Content{@code SynchID} 
   */
  public String getContentSynchID()
  {
    return contentSynchID;
  }

  /**
   * Gets the fulltextSearchEnabled marker
   * 
   * @return Boolean 
   */
  public Boolean getFulltextSearchEnabled()
  {
    return fulltextSearchEnabled;
  }
  
  /**
   * Sets the fulltextSearchEnabled marker
   * 
   */
  public void setFulltextSearchEnabled(Boolean fulltextSearchEnabled)
  {
    this.fulltextSearchEnabled = fulltextSearchEnabled;
  }

  /**
   * Gets the name of the connector
   * 
   * @return String the name of connector
   */
  public String getConnector()
  {
    return connector;
  }
  
  /**
   * Compares the current Index{@code SynchID} with the current Content{@code SynchID}
   * 
   * @return boolean true if both {@code SynchID`s} are equal, otherwise false
   */
  public boolean match()
  {
    // A null SynchID on either side counts as not in sync, so two nulls also give false.
    return (indexSynchID != null && contentSynchID != null && indexSynchID.equals(contentSynchID));
  }
}
