package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares {@link de.elvotec.idea.bb.cache.CacheEntry} objects to sort
 * them. Items can be sorted by their key, size, hit count, project, type or group.
 * Locale based default collator for string comparison.
 */

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")

public class ONSEntryComparator implements Comparator<CacheEntry> {

  /**
   * Sort attributes; any other value leaves both strings null before the collator comparison.
   */
  public static final int BY_KEY = 0;
  public static final int BY_SIZE = 1;
  public static final int BY_ACCESS = 2;
  public static final int BY_PROJECT = 3;
  public static final int BY_TYPE = 4;
  public static final int BY_GROUP = 5;

  private int sortAttribute;
  private boolean reverse;
  private Locale locale;

  /**
   * Initializes a new ONSEntryComparator which can sort CacheEntry<?> items
   * depending on their key, their size, their access count, their project,
   * their type or their group.
   * In addition a flag can be set to reverse the order and and a Locale can
   * be used to specify the default collator locale for text string comparison.
   * 
   * @param sortAttribute the attribute to sort by, one of the ONSEntryComparator.BY_* constants.
   * @param reverse If set to true, sort order is descending. 
   * @param locale The locale to set the default collator. If set to null, default
   *               locale is taken from LocaleHelper.getInstance().getDefaultLocale().  
   */
  public ONSEntryComparator(int sortAttribute, boolean reverse, Locale locale) {
    super();

    this.sortAttribute = sortAttribute;
    this.reverse = reverse;
    if (locale == null) {
      this.locale = LocaleHelper.getInstance().getDefaultLocale();
    } else {
      this.locale = locale;
    }
  }

  /*
   * (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object,java.lang.Object)
   */
  public int compare(CacheEntry firstObject, CacheEntry secondObject) throws ClassCastException {

    // Key sorting assumes string keys; other key types throw ClassCastException.
    String first = null, second = null;
    long firstLong, secondLong;
    boolean compareKey = false;

    switch (sortAttribute) {
      case BY_KEY :
        first = firstObject.getKey();
        second = secondObject.getKey();
        break;
      case BY_SIZE :
        firstLong = firstObject.getSize();
        secondLong = secondObject.getSize();
        // Equal numeric values fall back to the key so the order stays deterministic.
        if (firstLong == secondLong) {
          //equal values: fall back to the key
          compareKey = true;
        } else if (reverse) {
          if (firstLong < secondLong) {
            return 1;
          } else if (firstLong > secondLong) {
            return -1;
          }
        } else {
          if (firstLong > secondLong) {
            return 1;
          } else if (firstLong < secondLong) {
            return -1;
          }
        }
        break;
      case BY_ACCESS :
        firstLong = firstObject.getHitCount();
        secondLong = secondObject.getHitCount();
        if (firstLong == secondLong) {
          //equal values: fall back to the key
          compareKey = true;
        } else if (reverse) {
          if (firstLong < secondLong) {
            return 1;
          } else if (firstLong > secondLong) {
            return -1;
          }
        } else {
          if (firstLong > secondLong) {
            return 1;
          } else if (firstLong < secondLong) {
            return -1;
          }
        }
        break;
      case BY_PROJECT :
        // These cases assume every value is StandardContent; any other value throws
        // ClassCastException.
        first = ((StandardContent) firstObject.getValue()).getDbIdent().getProjectId();
        second = ((StandardContent) secondObject.getValue()).getDbIdent().getProjectId();    
        // Project and type ids are compared with String.compareTo only to detect ties; the final
        // order comes from the collator.
        if (first.compareTo(second) == 0) {
          compareKey = true;
        }
        break;
      case BY_TYPE :
        first = BAO.StandardContent().getTypeName(((StandardContent) firstObject.getValue()));
        second = BAO.StandardContent().getTypeName((StandardContent) secondObject.getValue());
        if (first.compareTo(second) == 0) {
          compareKey = true;
        }
        break;
      case BY_GROUP :
        first = BAO.ContentGroup().getIdentity(((StandardContent) firstObject.getValue()).getContentGroup());
        second = BAO.ContentGroup().getIdentity(((StandardContent) secondObject.getValue()).getContentGroup());
        if(first == null && second == null){
          compareKey = true;
        } else if(first == null){
          return -1;
        } else if(second == null){
          return 1;
        } else if (first.compareTo(second) == 0) {
          compareKey = true;
        }
        break;
    }
    
    if(compareKey) {
      first = firstObject.getKey();
      second = secondObject.getKey();
    }
    
    // A collator is created on every compare call for the configured locale.
    Collator collator = Collator.getInstance(locale);
    // Reverse swaps the arguments, giving a descending order for strings and for key fallbacks.
    if (reverse) {
      return collator.compare(second, first);
    } else {
      return collator.compare(first, second);
    }

  }

}
