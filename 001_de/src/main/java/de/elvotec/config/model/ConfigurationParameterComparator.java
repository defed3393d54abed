/*
 * Orders configuration parameters either by lowercased display name or by raw key, with the mode
 * fixed once at construction. Any option value other than SORT_BY_KEY sorts by name.
 */
package de.elvotec.config.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

import java.util.Comparator;

/**
 * ConfigurationParameterComparator to set different sort options for a parameter list.
 */
@RevisionInfo(
    revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $"
)
public class ConfigurationParameterComparator implements Comparator<ConfigurationParameter> {
  public static final int SORT_BY_NAME = 1;
  public static final int SORT_BY_KEY = 2;
  private int sortoption;

  /**
   * sets the sort option.
   *
   * @param sortoption option
   */
  public ConfigurationParameterComparator(int sortoption) {
    this.sortoption = sortoption;
  }

  @Override
  public int compare(ConfigurationParameter o1, ConfigurationParameter o2) {
    int result = 0;
    // getName falls back to the key when the name is empty, so unnamed parameters sort among named
    // ones by their key text.
    String name = StringUtils.toLowerCase(o1.getName());
    String coname = StringUtils.toLowerCase(o2.getName());
    switch (sortoption) {
      case ConfigurationParameterComparator.SORT_BY_NAME:
        result = name.compareTo(coname);
        break;
      case ConfigurationParameterComparator.SORT_BY_KEY:
        // The key comparison is case-sensitive: with String.compareTo, "Zeta" sorts before
        // "alpha".
        result = o1.key.compareTo(o2.key);
        break;
      default:
        result = name.compareTo(coname);
        break;
    }
    return result;
  }
}
