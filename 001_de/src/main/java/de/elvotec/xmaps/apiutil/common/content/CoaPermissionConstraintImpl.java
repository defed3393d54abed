package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaPermissionConstraint;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;

/**
 * CoaPermissionConstraintImpl.
 * <p>
 * This class wraps a {@link UserPermissionConstraint}.
 * </p>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaPermissionConstraintImpl extends CoaContentConstraintImpl implements CoaPermissionConstraint
{
   /**
    * @param coaContent the content
    * @param constraint the dbaccess constraint
    */
   public CoaPermissionConstraintImpl(CoaContent coaContent, Constraint constraint)
   {
      super(coaContent, constraint);
   }

   @Override
   public int getType()
   {
      // Type code 8 marks a user permission constraint.
      return 8;
   }

   // casting utility method
   private UserPermissionConstraint cast()
   {
      // Assumes the wrapped constraint is a UserPermissionConstraint even though the constructor
      // accepts any Constraint.
      return (UserPermissionConstraint) getConstraint();
   }

   /**
    * Implementation of CoaPermissionConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaPermissionConstraint#getUserGroups()
    */
   @Override
   public String[] getUserGroups()
   {
      // Returns the array held by the wrapped constraint.
      return cast().getPermission();
   }

   /**
    * Implementation of CoaPermissionConstraint. The new constraint is checked to be a valid one.
    * 
    * @see de.elvotec.api.common.content.CoaPermissionConstraint#setUserGroups(java.lang.String[])
    */
   @Override
   public void setUserGroups(String[] userGroups) throws IllegalArgumentException
   {
      // Null or empty group lists are rejected, and the stored groups stay unchanged.
      if (userGroups == null || userGroups.length == 0)
      {
         throw new IllegalArgumentException("invalid constraint: \"usergroups="
               + (userGroups == null ? "null" : ".length==0\""));
      }

      cast().setPermission(userGroups);
   }
}
