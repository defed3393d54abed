/*
 * Integer codes for the tokens of the constraint expression language. The parser's lexer and
 * grammar use them, and they are passed into ValueExpression and RelationalExpression as operand
 * kinds and operators. Expression extends this interface, so every expression type sees the codes
 * directly.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

/**
 * $Id: ConstraintExpressionParserConstants.java 61735 $
 */
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public interface ConstraintExpressionParserConstants {

    /**
     * is the End Of Constraint
     */
    public static final int EOC=-1;

    /**
     * Bracket tokens; the parser turns them into counts on leaves instead of keeping them as nodes
     * in the tree.
     */
    public static final int TOKEN_RPARENTHESIS=1;
    public static final int TOKEN_LPARENTHESIS=2;

    /**
     * Logical connectives joining or negating operands.
     */
    public static final int TOKEN_AND=3;
    public static final int TOKEN_OR=4;
    public static final int TOKEN_NOT=5;


    /**
     * Operand kinds; an identifier is resolved as an inline notation and may end up as a string
     * literal.
     */
    public static final int TOKEN_STRING_LITERAL=10;
    public static final int TOKEN_STRINGARRAY_LITERAL=11;
    public static final int TOKEN_INTEGER_LITERAL=12;
    public static final int TOKEN_INLINENOTATION=13;
    public static final int TOKEN_IDENTIFIER=14;

    public static final int TOKEN_PARENTHESIS=100;


    /**
     * Comparison operators accepted between two operands.
     */
    public static final int TOKEN_EQ=20;
    public static final int TOKEN_NE=22;
    public static final int TOKEN_GT=23;
    public static final int TOKEN_GE=24;
    public static final int TOKEN_LT=25;
    public static final int TOKEN_LE=26;
    //for attribute multiple_value operations
    public static final int TOKEN_CONTAINS=27;
    public static final int TOKEN_CONTAINSALL=28;
    public static final int TOKEN_NOTCONTAINSALL=29;
    public static final int TOKEN_CONTAINSANY=30;
    public static final int TOKEN_NOTCONTAINSANY=31;
    public static final int TOKEN_EXISTSINALL=32;
    public static final int TOKEN_NOTEXISTSINALL=33;
    public static final int TOKEN_EXISTSINANY=34;
    public static final int TOKEN_NOTEXISTSINANY=35;

    /**
     * true and false become constant leaves; set and add are recognised by the lexer but have no
     * grammar case.
     */
    public static final int TOKEN_SET=40;
    public static final int TOKEN_ADD=41;
    public static final int TOKEN_TRUE=50;
    public static final int TOKEN_FALSE=51;
}
