/*
 * A final ValueChoiceProvider that declares no members of its own, so every behavior comes
 * unchanged from ValueChoiceProvider.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Default null Value Choice provider.
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class NullValueChoiceProvider extends ValueChoiceProvider {
    
  /**
   * Fixed serialization identifier; changing it makes earlier serialized instances fail to
   * deserialize.
   */
  private static final long serialVersionUID = -8361314131693305112L;
  
}
