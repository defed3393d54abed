package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;

import java.util.Iterator;
import java.util.Set;

/**
 * Utility to create filters related to encryption
 * 
 */
@RevisionInfo(revision="$Revision: 1.10 $", name="$Name: 11.0.0.329_201201102318 $")
public class CipherFilterFactory
{

  /**
   * This method creates filter for attribute paths, which exist in the given 
   * set of <code>AttributePattern</code> objects.
   * @param attributePath set of <code>AttributePattern</code>s 
   * @return generated filter 
   */
  public static Filter getAttributePathFilter(final Set attributePath)
  {
    // One slot per pattern; an empty or null pattern leaves its slot null in the array passed to
    // the OR.
    final Filter[] filters = new Filter[attributePath.size()];
    
    int filtInd = 0;
    final Iterator it = attributePath.iterator();
    while(it.hasNext())
    {
      final AttributePattern attributePattern = (AttributePattern)it.next();
      final String pattern = attributePattern.getPattern();
      if(pattern != null && pattern.length() > 0)
      {
        // create new filter for valid attribute pattern
        filters[filtInd] = FilterImpl.stringLikeIgnoreCase(4, pattern);
      }
      // The index advances even for skipped patterns, keeping slots aligned with the iteration
      // order.
      filtInd++;
    }
    return FilterImpl.or(filters);  
  }
  
  /**
   * Generate filter on attribute value equals <code>Encryption Mode</code> 
   * @param value <code>Encryption Mode</code> value
   * @return generated filter 
   */
  public static Filter getEncryptionModeEqualsFilter(final int value)
  {
    return FilterImpl.eq(14, Integer.valueOf(value));
  }
  
  /**
   * Generate filter on attribute value not equals <code>Encryption Mode</code> 
   * @param value <code>Encryption Mode</code> value
   * @return generated filter 
   */
  public static Filter getEncryptionModeNotEqualsFilter(final int value)
  {
    return FilterImpl.ne(14, value);
  }
  
  /**
   * Generate filter on attribute value equals <code>Encryption</code> 
   * @param value <code>Encryption</code> (system key id) value
   * @return generated filter 
   */
  public static Filter getEncryptionEqualsFilter(final int value)
  {
    return FilterImpl.eq(13, Integer.valueOf(value));
  }
  
  /**
   * Generate filter on attribute value equals <code>Password Flag</code> 
   * @param value <code>Password Flag</code> value
   * @return generated filter 
   */
  public static Filter getPasswordFlagEqualsFilter(final boolean value)
  {
    return FilterImpl.eq(12, Boolean.valueOf(value));
  }
  
  /**
   * Generate filter on attribute value not equals <code>Encryption</code> 
   * @param value <code>Encryption</code> (system key id) value
   * @return generated filter 
   */
  public static Filter getEncryptionNotEqualsFilter(final int value)
  {
    return FilterImpl.ne(13, value);
  }
  
  /**
   * Generate filter on attribute value are encrypted 
   * @return generated filter 
   */
  public static Filter getEncryptionFilter()
  {
    // Encryption value -1 means not encrypted, so any other value selects encrypted attributes.
    return FilterImpl.ne(13, -1);
  }
  
  /**
   * Generate filter on encrypted declaration parameter
   * @return generated filter 
   */
  public static Filter getEncryptedDeclarationFilter()
  {
    final Filter fHidden =  FilterImpl.eq(1, "true");
    // Matches hidden declaration parameters named exactly "DeclarationStandardParam-Encrypted".
    final Filter fName =  FilterImpl.eq(5, 3, "DeclarationStandardParam-Encrypted");
    return FilterImpl.and(fHidden, fName);
  }
}
