package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;

/**
 * CoaWritableAttributeConstraintImpl.
 * <p>
 * This class wraps a {@link AttributeConstraint}.
 * </p>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaWritableAttributeConstraintImpl extends CoaContentConstraintImpl implements CoaWritableAttributeConstraint
{
   /**
    * @param coaContent the content
    * @param constraint the dbaccess constraint
    */
   public CoaWritableAttributeConstraintImpl(CoaContent coaContent, AttributeConstraint constraint)
   {
      super(coaContent, constraint);
      // Runs after super so the constraint is available; it forces mode 1 whatever mode the
      // wrapped constraint had.
      cast().setMode(1);
   }

   @Override
   public int getType()
   {
      // Type code 4 marks a writable attribute constraint.
      return 4;
   }

   // casting utility method
   private AttributeConstraint cast()
   {
      return (AttributeConstraint) getConstraint();
   }

   /**
    * Implementation of CoaWritableAttributeConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaWritableAttributeConstraint#getOperator()
    */
   @Override
   public int getOperator()
   {
      return cast().getOperatorIndex();
   }

   /**
    * Implementation of CoaWritableAttributeConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaWritableAttributeConstraint#getAttributePath()
    */
   @Override
   public String getAttributePath()
   {
      return cast().getAttribute();
   }

   /**
    * Implementation of CoaWritableAttributeConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaWritableAttributeConstraint#getValue()
    */
   @Override
   public String getValue()
   {
      return cast().getStringValue();
   }

   /**
    * Implementation of CoaWritableAttributeConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaWritableAttributeConstraint#setOperator(int)
    */
   @Override
   public void setOperator(int operator)
   {
      // The operator index is passed through without a range check.
      cast().setOperatorIndex(operator);
   }

   /**
    * Implementation of CoaWritableAttributeConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaWritableAttributeConstraint#setAttributePath(java.lang.String)
    */
   @Override
   public void setAttributePath(String attrPath)
   {
      cast().setAttribute(attrPath);
   }

   /**
    * Implementation of CoaWritableAttributeConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaWritableAttributeConstraint#setValue(java.lang.String)
    */
   @Override
   public void setValue(String value)
   {
      cast().setStringValue(value);
   }
}
