package de.elvotec.idea.message;

import de.elvotec.idea.bb.user.UserQuery;

/**
 * Maps between the query string that names the recipients of a message (a redundant user
 * structure, the projected field and attribute name/value pairs, e.g.
 * "db-structure=x;projection=2;attribute=a;value=b") and the {@link UserQuery} that finds them.
 */
public interface UserQueryMapper {

  /**
   * Parses the query string (or the one built from the values set before) into the user query.
   *
   * @throws IllegalArgumentException if the query string has an illegal form
   */
  void unmarshalQuery();

  /**
   * @return the user query, null before {@link #unmarshalQuery()} or {@link #setUserQuery(UserQuery)}
   */
  UserQuery getUserQuery();

  /**
   * Sets the user query in place of parsing one; getUserQuery returns it from then on.
   */
  void setUserQuery(UserQuery userQuery);

  /**
   * @return the id of the field of the redundant structure whose values are read, null if none
   */
  Integer getProjection();

  /**
   * @param dbStructure name of the redundant user structure searched
   */
  void setDbStructure(String dbStructure);

  /**
   * @param projection id of the field of the redundant structure whose values are read
   */
  void setProjection(int projection);

  /**
   * Adds an attribute condition; a second value for the same name replaces the first.
   */
  void addAttribute(String name, String value);

  /**
   * @return the query string of the values set
   */
  String getQueryString();
}
