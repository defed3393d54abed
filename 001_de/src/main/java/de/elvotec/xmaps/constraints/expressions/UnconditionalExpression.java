package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public abstract class UnconditionalExpression implements Expression {
   /**
    * Both counts default to 0 and are carried to copies only through replicateMembers.
    */
   private int leftParanthesis;
   private int rightParanthesis;

   public void setLeftParanthesis(int aLeftParanthesis) {
      leftParanthesis = aLeftParanthesis;
   }

   public int getRightParanthesis() {
      return rightParanthesis;
   }

   public void setRightParanthesis(int aRightParanthesis) {
      rightParanthesis = aRightParanthesis;
   }

   public int getLeftParanthesis() {
      return leftParanthesis;
   }

   /**
    * Copies all basic members of the object to to another one.
    * Use this method to implement a replicate method in derivated classes.
    *
    * @param expression object to copy the member to
    */
   public void replicateMembers(UnconditionalExpression expression) {
      // Fields are assigned directly, so every subclass's replicate must call this method or the
      // copy keeps 0 for both.
      expression.leftParanthesis = leftParanthesis;
      expression.rightParanthesis = rightParanthesis;
   }
}
