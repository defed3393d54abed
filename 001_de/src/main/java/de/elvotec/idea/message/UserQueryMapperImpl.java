package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.user.UserFAttrsAttributeValue;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class for the UserQueryMapper interface
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserQueryMapperImpl implements UserQueryMapper {

  /**
   * Separates the name/value pairs of a query string; values must not contain it.
   */
  public static final String QUERY_SEPARATOR = ";";
  public static final String PARAM_NAME_VALUE_SEPARATOR = "=";

  /**
   * Enum for the query parameters' names
   */
  public enum QueryParam {
    DB_STRUCTURE("db-structure"), PROJECTION("projection"), ATTRIBUTE_NAME("attribute"), ATTRIBUTE_VALUE("value");

    private final String paramName;

    QueryParam(String paramName) {
      this.paramName = paramName;
    }

    /**
     * Returns the parameter name as a String.
     *
     * @return the parameter name as a String
     */
    public String getParamName() {
      return paramName;
    }

    /**
     * Returns the corresponding QueryParam for a given parameter name
     *
     * @param paramName - the parameter name as string
     * @return the corresponding QueryParam or null if the given String is none of the query parameter names
     */
    public static QueryParam get(final String paramName) {
      QueryParam param = null;
      for (final QueryParam p : values()) {
        // Names are matched case-sensitively against the strings given in the constructor.
        if (p.getParamName().equals(paramName)) {
          param = p;
          break;
        }
      }
      return param;
    }
  }

  private Map<String, String> attributes;
  private Integer projection;
  private String dbStructure;
  private String queryString;
  private UserQuery userQuery;

  /**
   * Constructor initializing the query string with the given value.
   *
   * @param queryString - the given query string
   */
  public UserQueryMapperImpl(final String queryString) {
    this.queryString = queryString;
    attributes = new HashMap<>();
  }

  /**
   * Constructor initializing the query string with null.
   */
  public UserQueryMapperImpl() {
    // The query string is then rebuilt from the fields when unmarshalQuery runs.
    this(null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unmarshalQuery() {
    if (StringUtils.isEmptyString(queryString)) {
      // An empty or null query string is rebuilt from the fields set through the setters, so a
      // mapper filled by setDbStructure, setProjection and addAttribute can be unmarshalled
      // without a string.
      queryString = getQueryString();
    }
    // Only checks that one '=' exists somewhere; each pair is still split on its own and must hold
    // a value after '='.
    if (!queryString.contains(PARAM_NAME_VALUE_SEPARATOR)) {
      throw new IllegalArgumentException(
          "The recipient query string is of illegal form. Parameters and their values have to be separated by "
              + " '" + PARAM_NAME_VALUE_SEPARATOR + "'.");
    }
    userQuery = new UserQuery();
    //The single parameter strings, written as pairs of parameter names and values, of the query string
    final String[] queryArr = queryString.split(QUERY_SEPARATOR);
    String currentAttributeName = null;
    Map<FieldInfo, UserFAttrsAttributeValue> attrData = null;
    for (final String paramNameValuePair : queryArr) {
      // "attribute=" or a pair without '=' yields a one-element array, so reading index 1 throws
      // ArrayIndexOutOfBoundsException.
      final String[] paramNameValueArr = paramNameValuePair.split(PARAM_NAME_VALUE_SEPARATOR);
      final String paramName = paramNameValueArr[0];
      final String paramValue = paramNameValueArr[1];
      // The db-structure pair must come before any value pair, because only then is the
      // redundant-attribute search on and the value also added to attrData.
      if (QueryParam.DB_STRUCTURE.getParamName().equals(paramName)) {
        userQuery.setSearchWithRedundantAttributes(true);
        final Map<String, TargetIndex> indexes = UserFAttrsController.loadTargetIndexes(false);
        final TargetIndex targetIndex = indexes.get(paramValue);
        userQuery.setTargetIndex(targetIndex);
        dbStructure = paramValue;
      } else if (QueryParam.PROJECTION.getParamName().equals(paramName)) {
        // Throws NumberFormatException if the value is not an integer.
        projection = Integer.valueOf(paramValue);
      } else if (QueryParam.ATTRIBUTE_NAME.getParamName().equals(paramName)) {
        // A value pair is stored under the most recent attribute name, so "attribute" must come
        // before its "value"; a value with no preceding name is put under a null key.
        currentAttributeName = paramValue;
      } else if (QueryParam.ATTRIBUTE_VALUE.getParamName().equals(paramName)) {
        if (userQuery.isSearchWithRedundantAttributes()) {
          //We have normalized user attributes, thus the userQuery's attribute data has to be set as well.
          if (attrData == null) {
            attrData = new HashMap<>();
          }
          //For sending messages, only equality queries are allowed.
          final UserFAttrsAttributeValue value = new UserFAttrsAttributeValue(AttributeConstants.OP_EQ, paramValue);
          // The target index looked up in the db-structure step is used here; an unknown
          // db-structure name leaves it null.
          final FieldInfo key = userQuery.getTargetIndex().getFieldInfo(currentAttributeName);
          attrData.put(key, value);
        }
        // A repeated attribute name keeps only its last value.
        attributes.put(currentAttributeName, paramValue);
      }
    }
    if (userQuery.isSearchWithRedundantAttributes()) {
      // Left unset when no db-structure was given; set to null if db-structure came but no value
      // followed.
      userQuery.setAttributeData(attrData);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserQuery getUserQuery() {
    return userQuery;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setUserQuery(final UserQuery userQuery) {
    this.userQuery = userQuery;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Integer getProjection() {
    return projection;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDbStructure(final String dbStructure) {
    this.dbStructure = dbStructure;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setProjection(final int projection) {
    this.projection = projection;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addAttribute(final String name, final String value) {
    attributes.put(name, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQueryString() {
    // Order is db-structure, projection, then name/value pairs, which matches what unmarshalQuery
    // needs, e.g. "db-structure=x;projection=2;attribute=a;value=b". Attribute order follows the
    // HashMap and is not fixed.
    final StringBuilder query = new StringBuilder();
    boolean addSeparator = false;
    if (dbStructure != null) {
      appendQueryItem(query, QueryParam.DB_STRUCTURE, dbStructure, addSeparator);
      addSeparator = true;
    }
    if (projection != null) {
      appendQueryItem(query, QueryParam.PROJECTION, projection.toString(), addSeparator);
      addSeparator = true;
    }

    // Values containing ';' or '=' are appended as they are and would not split back into the same
    // pairs.
    for (final Map.Entry<String, String> attrEntry : attributes.entrySet()) {
      appendQueryItem(query, QueryParam.ATTRIBUTE_NAME, attrEntry.getKey(), addSeparator);
      // the value always follows its attribute name, so it always needs a separator
      appendQueryItem(query, QueryParam.ATTRIBUTE_VALUE, attrEntry.getValue(), true);
      addSeparator = true;
    }
    final String ret = query.toString();
    return ret;
  }

  /**
   * Appends a query item, represented by a pair of the query parameter's name and the parameter's value separated by
   * '=', to the given query string builder. If a separator has to be located before that item, it is appended before
   * appending the pair of parameter name and value.
   *
   * @param query - The StringBuilder to append the query to.
   * @param param - The query parameter whose name has to be appended.
   * @param value - The query parameter's value corresponding to the given param.
   * @param addSeparator - If set to true, a query parameter separator is placed before this query item.
   */
  private void appendQueryItem(final StringBuilder query, final QueryParam param, final String value,
      final boolean addSeparator) {
    if (addSeparator) {
      query.append(QUERY_SEPARATOR);
    }
    query.append(param.getParamName());
    query.append(PARAM_NAME_VALUE_SEPARATOR);
    query.append(value);
  }
}
