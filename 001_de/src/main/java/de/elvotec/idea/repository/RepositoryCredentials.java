/*
 * Pairs a user name with a password. Both are set only through the constructor, have no setters
 * and may be null.
 */
package de.elvotec.idea.repository;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class RepositoryCredentials
{
  private String name = null;
  private String Password = null;

  public RepositoryCredentials(String name, String Password)
  {
    this.name = name;
    this.Password = Password;
  }

  public String getPassword()
  {
    return Password;
  }

  public String getName()
  {
    return name;
  }

}
