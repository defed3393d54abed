package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.UnmodifiableParameterHandler;

/**
 * Provides read-only access to the group attributes of a user, which are stored with the prefix "rde-groupattributes.".
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupParameterHandler extends UnmodifiableParameterHandler
{
   private static final long serialVersionUID = 7571667940035727998L;

   /**
    * Constructor that wraps an {@link InternParameterHandler} for the given user
    * @param user the user to work on
    */
   public UserGroupParameterHandler(User user)
   {
      // Reads are routed through the wrapped handler, which adds the group prefix. Writes are
      // rejected by the unmodifiable wrapper.
      super(new InternParameterHandler(user));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ParameterHandlerConstants.ParameterHandlerType getType()
   {
      return ParameterHandlerConstants.ParameterHandlerType.USERGROUP;
   }


   /**
    * Intern distinction to discern between methods of handling attributes with prefixes
    */
   @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
   private static class InternParameterHandler extends UserParameterHandler
   {
      private static final long serialVersionUID = 2969226836743946827L;
      /**
       * simple constructor providing the super implemantation of the {@link UserParameterHandler}
       * @param user the user to work on
       */
      public InternParameterHandler(User user)
      {
         super(user);
      }


      /**
       * gets the attribute of the specific group  defined by the specified Key
       * @param name the rde-group attribute path
       * @return the gotten attribute
       */
      public Attribute getAttribute(String name)
      {
         // The name is looked up only under the group attribute prefix. Plain user attributes with
         // the same name are not returned.
         final String groupkey = "rde-groupattributes." + name;
         User r = getUser();
         // This uses the NoEx lookup variant.
         Attribute result = BAO.User().getAttributeByNameNoEx(r, groupkey);
         return result;
      }
   }

}
