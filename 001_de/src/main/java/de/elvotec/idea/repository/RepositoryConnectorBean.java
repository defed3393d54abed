package de.elvotec.idea.repository;

import java.io.Serializable;

/**
 * Identifies a connector available in a repository, as listed by
 * {@link IRepositoryBridge#getConnectorList}: its id, its display name and a description.
 */
public class RepositoryConnectorBean implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private String name;
  private String description;

  /**
   * All fields stay null until set.
   */
  public RepositoryConnectorBean() {
    // filled by the setters
  }

  /**
   * Any argument may be null.
   */
  public RepositoryConnectorBean(String id, String name, String description) {
    this.id = id;
    this.name = name;
    this.description = description;
  }

  /**
   * @return the identifier of the connector in the repository
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return the name shown for the connector
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    // The description is left out.
    return "RepositoryConnectorBean[" + id + ", " + name + "]";
  }
}
