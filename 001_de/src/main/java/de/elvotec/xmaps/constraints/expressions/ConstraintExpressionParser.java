/*
 * Parses a textual constraint such as "a eq 1 and not (b gt 2)" into an expression tree by
 * recursive descent. match reads one token ahead into lookup and image. conditionalOrExpression,
 * conditionalAndExpression and relationalExpression build OR, AND, NOT, TRUE, FALSE and
 * RelationalExpression nodes from those tokens. Inline notations in square brackets and bare
 * identifiers are resolved through the context's inline function parser. Errors are reported to
 * the context and end the parse by setting lookup to EOC. The instance fields hold the state of a
 * single parse, so one instance parses one constraint at a time.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.liveserver.inlinefunction.InlineFunctionCallback;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * $Id: ConstraintExpressionParser.java 67145 $
 */
@SuppressWarnings(value={"nls"})
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 67145 $")
public class ConstraintExpressionParser implements ConstraintExpressionParserConstants, AttributeConstants {
    // Maps lowercased keyword images to token codes; match uses it to tell keywords from
    // identifiers, so "AND" and "and" give the same token.
    private static final Map<String, Integer> IMAGE2TOKEN = MemoryManager.register(ConstraintExpressionParser.class.getName(), new HashMap<String, Integer>());

    static {
        IMAGE2TOKEN.put("or", TOKEN_OR);
        IMAGE2TOKEN.put("and", TOKEN_AND);
        IMAGE2TOKEN.put("not", TOKEN_NOT);
        IMAGE2TOKEN.put("eq", TOKEN_EQ);
        IMAGE2TOKEN.put("ne", TOKEN_NE);
        IMAGE2TOKEN.put("gt", TOKEN_GT);
        IMAGE2TOKEN.put("ge", TOKEN_GE);
        IMAGE2TOKEN.put("lt", TOKEN_LT);
        IMAGE2TOKEN.put("le", TOKEN_LE);
        IMAGE2TOKEN.put("contains", TOKEN_CONTAINS);
        IMAGE2TOKEN.put("containsall", TOKEN_CONTAINSALL);
        IMAGE2TOKEN.put("notcontainsall", TOKEN_NOTCONTAINSALL);
        IMAGE2TOKEN.put("containsany", TOKEN_CONTAINSANY);
        IMAGE2TOKEN.put("notcontainsany", TOKEN_NOTCONTAINSANY);
        IMAGE2TOKEN.put("existsinall", TOKEN_EXISTSINALL);
        IMAGE2TOKEN.put("notexistsinall", TOKEN_NOTEXISTSINALL);
        IMAGE2TOKEN.put("existsinany", TOKEN_EXISTSINANY);
        IMAGE2TOKEN.put("notexistsinany", TOKEN_NOTEXISTSINANY);
        IMAGE2TOKEN.put("set", TOKEN_SET);
        IMAGE2TOKEN.put("add", TOKEN_ADD);
        IMAGE2TOKEN.put("true", TOKEN_TRUE);
        IMAGE2TOKEN.put("false", TOKEN_FALSE);
    }

    // Produces readable token names for error messages; a code without a case gives "unknown
    // token".
    public static String tokenToString(final int token) {
        String result="unknown token";
        switch(token) {
        case TOKEN_AND:
            result= "AND";
            break;
        case TOKEN_OR:
            result= "OR";
            break;
        case TOKEN_EQ:
            result= "EQ";
            break;
        case TOKEN_NOT:
            result= "NOT";
            break;
        case TOKEN_NE:
            result= "NE";
            break;
        case TOKEN_GT:
            result= "GT";
            break;
        case TOKEN_GE:
            result= "GE";
            break;
        case TOKEN_LT:
            result= "LT";
            break;
        case TOKEN_LE:
            result= "LE";
            break;
        case TOKEN_INLINENOTATION:
            result= "InlienNotation";
            break;
        case TOKEN_CONTAINS:
            result= "contains";
            break;
        case TOKEN_CONTAINSALL:
            result= "containsall";
            break;
        case TOKEN_NOTCONTAINSALL:
            result= "notcontainsall";
            break;
        case TOKEN_CONTAINSANY:
            result= "containsany";
            break;
        case TOKEN_NOTCONTAINSANY:
            result= "notcontainsany";
            break;
        case TOKEN_EXISTSINALL:
            result= "existsinall";
            break;
        case TOKEN_NOTEXISTSINALL:
            result= "notexistsinall";
            break;
        case TOKEN_EXISTSINANY:
            result= "existsinany";
            break;
        case TOKEN_NOTEXISTSINANY:
            result= "notexistsinany";
            break;
        case TOKEN_STRING_LITERAL:
            result= "String Literal";
            break;
        case TOKEN_IDENTIFIER:
            result= "Identifier";
            break;
        case TOKEN_LPARENTHESIS:
            result= "(";
            break;
        case TOKEN_RPARENTHESIS:
            result= ")";
            break;
        case TOKEN_INTEGER_LITERAL:
            result= "Integer Literal";
            break;
        case EOC:
            result= "EndOfExpression";
            break;
        case TOKEN_TRUE:
            result= "true";
            break;
        case TOKEN_FALSE:
            result= "false";
            break;
        default:
            break;
        }
        return result;
    }

    // Returns the token code registered for the image exactly as given; unlike match, it does not
    // lowercase the image first.
    public static int stringToToken(final String string) {
        Integer i=IMAGE2TOKEN.get(string);
        return i;
    }


    // Index of the last character consumed; match increments it before reading the next token.
    private int position;
    // The token read ahead; EOC means the input is exhausted or parsing stopped on an error.
    private int lookup;
    private String constraint;
    private String image;
    private String imageToLowercase;
    private ConstraintsEvaluationContextImpl context;
    private UnconditionalExpression lastExpression;
    // Count of opening brackets seen since the last leaf and count of closing brackets seen after
    // it; setParanthesis hands both to leaves.
    private int leftParanthesis,  rightParanthesis;

    // lookup starts at 0, a value no constant uses, so match(0) always matches and only primes the
    // first token. position -1 makes match's increment start at index 0.
    private void init(final ConstraintsEvaluationContext context, final String constraint) {
        this.context = (ConstraintsEvaluationContextImpl)context;
        context.init();
        this.constraint = constraint;
        position = -1;
        lookup = 0;
        image = "";
        match(lookup);
    }

    // Reads up to, but not including, whitespace or a bracket, then leaves position on the last
    // character read so that match's increment lands on the next one. Example: at "abc)" it
    // returns "abc" and position points at 'c'.
    private String readLetters() {
        String result="";
        int index=position;
        while (index < constraint.length() && !Character.isWhitespace(constraint.charAt(index))
                && constraint.charAt(index) != '(' && constraint.charAt(index) != ')') {
            index++;
        }
        result = constraint.substring(position, index);
        position=index-1;
        return result;
    }

    // Flushes the pending closing-bracket count to the last leaf whether or not the input has
    // ended, and records end of input as a non-fatal message.
    private boolean handleEOC() {
        final boolean result=lookup == EOC;
        setParanthesis(null);
        if (result) {
            context.setErrorMessage("unexpected End Of Expression",false);
        }
        return result;
    }

    // Consumes the expected token c and reads the next one. A mismatch records a fatal error and
    // stops the parse. At end of input a non-fatal message is recorded instead. The previous image
    // is written to the debug text before it is cleared.
    private void match(final int c) {
        context.appendDebugText(image+" ");
        image = null;
        if (lookup==EOC) {
            context.setErrorMessage(tokenToString(c)+" expected, but "+tokenToString(lookup)+" found!",false);
            return;
        }
        if (lookup != c) {
            context.setErrorMessage(tokenToString(c)+" expected, but "+tokenToString(lookup)+" found!",true);
            lookup=EOC;
            return;
        }
        // Defaulting to EOC means that running out of input after the whitespace is skipped leaves
        // lookup at end of constraint.
        lookup = EOC;
        position++;
        while (position < constraint.length() && Character.isWhitespace(constraint.charAt(position))) {
            position++;
        }
        if (position < constraint.length()) {
            switch (constraint.charAt(position)) {
            case '(':
                image="(";
                lookup = TOKEN_LPARENTHESIS;
                break;
            case ')':
                image=")";
                lookup = TOKEN_RPARENTHESIS;
                break;
            // Either quote starts a literal that ends at the same quote, and a backslash takes the
            // next character as it is. So 'it\'s' yields the image it's, and position ends on the
            // closing quote.
            case '"':
            case '\'':
                lookup = TOKEN_STRING_LITERAL;
                final char stopChar=constraint.charAt(position);
                int index = position+1;
                final StringBuilder buffer=new StringBuilder();
                while (index < constraint.length() && constraint.charAt(index) != stopChar) {
                    if (constraint.charAt(index) == '\\') {
                        index++;
                    }
                    if (index < constraint.length()) {
                        buffer.append(constraint.charAt(index));
                    }
                    index++;
                }
                if (index<constraint.length()) {
                    image= buffer.toString();
                    position=index;
                }
                else {
                    context.setErrorMessage("unclosed string literal:" + position + " (" + constraint.substring(position) + ")",true);
                    lookup = EOC;
                }
                break;
            // The inline function parser returns the index after the notation and fills the
            // context's replace data. Those positions refer to the whole constraint, so the
            // -position correction shifts them into the extracted image.
            case '['://replace inline notations with the context specific data:
                context.initReplaceData();
                final String oldCaller=this.context.getInlineFunctionParser().getCaller();
                this.context.getInlineFunctionParser().setCaller(this.getClass().getName());
                int endPos=this.context.getInlineFunctionParser().parseInlineExpression(position, constraint);
                this.context.getInlineFunctionParser().setCaller(oldCaller);
                if (endPos> position) {
                    image=constraint.substring(position, endPos).trim();
                    lookup = TOKEN_INLINENOTATION;

                    if (this.context.getReplaceDatas()!=null) {
                        image=replace(image, this.context.getReplaceDatas(),-position);
                        // A result that still starts with "[#" stays an inline notation; any other
                        // resolved text is treated as a string literal.
                        if (!image.startsWith("[#")) {                            //do not resolve loop entries like [#foo.config.value#] to string literal
                            lookup = TOKEN_STRING_LITERAL;
                        }
                    }
                    position=endPos-1;
                }
                else {
                   context.setErrorMessage("incorrect inline expression:" + position + " (" + constraint.substring(position) + ")",true);
                   lookup = EOC;
                }
                break;
            // A minus sign or a digit starts an integer literal made of that first character
            // followed only by digits. So "-12)" gives "-12", and "3a" gives "3" followed by the
            // identifier a. position ends on the last digit.
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':{
                index=position;
                position++;
                while (position < constraint.length() && Character.isDigit(constraint.charAt(position))) {
                    position++;
                }
                image=constraint.substring(index, position);
                position--;
                lookup = TOKEN_INTEGER_LITERAL;
                break;}
            default:
                // Any other run of characters is a keyword if its lowercase form is registered,
                // and an identifier otherwise.
                image= readLetters();
                imageToLowercase=StringUtils.toLowerCase(image);
                Integer i=IMAGE2TOKEN.get(imageToLowercase);
                if (i!=null) {
                    lookup = i;
                }
                else {
                    lookup = TOKEN_IDENTIFIER;
                }
                break;
            }
        }
    }

    /**
     * Resolves the given inline notation and sets image and lookup from the result.
     */
    private void handleImageInlineNotation(String inlineNotation) {
        // Resolves the notation without moving position. It is parsed from index 0 of its own
        // text, so the replace data needs no correction. Caller and callback are set only for the
        // call and are restored in finally, even if parsing throws.
        image = inlineNotation;

        context.initReplaceData();
        final String oldCaller = context.getInlineFunctionParser().getCaller();
        final InlineFunctionCallback previousInlineFunctionCallback = context.getInlineFunctionParser().getInlineFunctionCallback();
        try {
            context.getInlineFunctionParser().setCaller(this.getClass().getName());
            context.getInlineFunctionParser().setInlineFunctionCallback(context);
            context.getInlineFunctionParser().parseInlineExpression(0, inlineNotation);
        } finally {
            context.getInlineFunctionParser().setCaller(oldCaller);
            context.getInlineFunctionParser().setInlineFunctionCallback(previousInlineFunctionCallback);
        }

        lookup = TOKEN_INLINENOTATION;

        if (context.getReplaceDatas() != null) {
            image = replace(image, context.getReplaceDatas(), 0);
            if (!image.startsWith("[#")) {
                //do not resolve loop entries like [#foo.config.value#] to string literal
                lookup = TOKEN_STRING_LITERAL;
            }
        }
    }

    // Parses one operand of an AND. This is a bracketed subexpression, NOT followed by an operand,
    // true, false, or a comparison "value op value" whose sides are literals, inline notations or
    // identifiers. The result is added to superExpression. Tokens without a case here, such as set
    // and add, fall to the error branch.
    private void relationalExpression(final ConditionalExpression superExpression) {
        int tokenFirst=-1;
        String imageFirst="";
        switch (lookup) {
        // leftParanthesis is raised before the inner expression so that the first leaf inside
        // receives it. rightParanthesis is raised after the closing bracket and goes to the last
        // leaf at the next setParanthesis call.
        case TOKEN_LPARENTHESIS:
            leftParanthesis++;
            match(TOKEN_LPARENTHESIS);
            if (lookup!=EOC) {
                conditionalExpression(superExpression);
                if (lookup!=EOC) {
                    match(TOKEN_RPARENTHESIS);
                    rightParanthesis++;
                }
            }
            break;
        // The NOT collects whatever one relationalExpression call adds, and is then added to the
        // parent as a single child.
        case TOKEN_NOT:{
            match(lookup);
            final NotExpression notExpression = new NotExpression();
            relationalExpression(notExpression);
            superExpression.add(notExpression);
            break;}
        // A bare identifier is rewritten as the inline notation [#name#] and resolved, then
        // handled like the literal cases below.
        case TOKEN_IDENTIFIER:
            handleImageInlineNotation("[#" + image + "#]");
            // $FALL-THROUGH$
        case TOKEN_STRING_LITERAL:
        case TOKEN_INTEGER_LITERAL:
        case TOKEN_INLINENOTATION:
            // The first operand is saved here because match overwrites lookup and image.
            tokenFirst=lookup;
            imageFirst=image;
            match(lookup);
            switch(lookup) {
            case TOKEN_EQ:
            case TOKEN_NE:
            case TOKEN_GT:
            case TOKEN_GE:
            case TOKEN_LT:
            case TOKEN_LE:
            case TOKEN_CONTAINS:
            case TOKEN_CONTAINSALL:
            case TOKEN_NOTCONTAINSALL:
            case TOKEN_CONTAINSANY:
            case TOKEN_NOTCONTAINSANY:
            case TOKEN_EXISTSINALL:
            case TOKEN_NOTEXISTSINALL:
            case TOKEN_EXISTSINANY:
            case TOKEN_NOTEXISTSINANY:
                final int op=lookup;
                match(lookup);
                switch(lookup) {
                case TOKEN_IDENTIFIER:
                    handleImageInlineNotation("[#" + image + "#]");
                    // $FALL-THROUGH$
                case TOKEN_STRING_LITERAL:
                case TOKEN_INTEGER_LITERAL:
                case TOKEN_INLINENOTATION:
                    // Both operands are captured before match, which clears image.
                    final ValueExpression value1=new ValueExpression(tokenFirst, imageFirst);
                    final ValueExpression value2=new ValueExpression(lookup, image);
                    final  RelationalExpression relExpression = new RelationalExpression(value1, op, value2);
                    superExpression.add(relExpression);
                    // Example: in "(a eq 1)" the opening count of 1 is given to this comparison
                    // here. The closing count of 1 is given to it by the final
                    // setParanthesis(null) in parse.
                    setParanthesis(relExpression);
                    match(lookup);
                    break;
                default:
                        if (!handleEOC()) {
                            lookup=EOC;
                            context.setErrorMessage("unsupported token:" + image + ", " + position + " (" + constraint.substring(position) + ")",true);
                        }
                    break;
                }
                break;
            default:
                    if (!handleEOC()) {
                        lookup=EOC;
                        context.setErrorMessage("unkown operation" + image + ", " + position + " (" + constraint.substring(position) + ")",true);
                    }
                break;
            }
            break;
        case TOKEN_TRUE:{
            match(lookup);
            final TrueExpression trueExpression = new TrueExpression();
            superExpression.add(trueExpression);
            setParanthesis(trueExpression);
            break;}
        case TOKEN_FALSE: {
            match(lookup);
            final FalseExpression falseExpression = new FalseExpression();
            superExpression.add(falseExpression);
            setParanthesis(falseExpression);
            break;}
        default:
            if (!handleEOC()) {
                context.setErrorMessage("can not handle this token:" + image + ", " + position + " (" + constraint.substring(position)+ ")",true);
                lookup=EOC;
            }
            break;
        }
    }

    // Gives the accumulated opening-bracket count to the new leaf and the pending closing count to
    // the previous leaf, then makes the new leaf the previous one. A null argument only flushes
    // the closing count and clears the previous leaf.
    private void setParanthesis(final UnconditionalExpression expression) {
        if (expression!=null) {
            expression.setLeftParanthesis(leftParanthesis);
            leftParanthesis=0;
        }
        if (lastExpression!=null) {
            lastExpression.setRightParanthesis(rightParanthesis);
            rightParanthesis=0;
        }
        lastExpression=expression;
    }

    // Gathers operands joined by AND into a temporary node, and adds a single operand directly so
    // that "a eq 1" gets no AND wrapper. Because OR is built from these, AND binds tighter: "x eq
    // 1 and y eq 2 or z eq 3" groups as (x and y) or z.
    private void conditionalAndExpression(final ConditionalExpression expression) {
        final AndExpression andExpression = new AndExpression();
        relationalExpression(andExpression);
        while (lookup == TOKEN_AND) {
            match(TOKEN_AND);
            relationalExpression(andExpression);
        }
        if (andExpression.size() == 1) {
            expression.add(andExpression.get(0));
        }
        else {
            expression.add(andExpression);
        }
    }

    // Same unwrapping as for AND, one level up.
    private void conditionalOrExpression(final ConditionalExpression expression) {
        final OrExpression orExpression = new OrExpression();
        conditionalAndExpression(orExpression);
        while (lookup == TOKEN_OR) {
            match(TOKEN_OR);
            conditionalAndExpression(orExpression);
        }
        if (orExpression.size() == 1) {
            expression.add(orExpression.get(0));
        }
        else {
            expression.add(orExpression);
        }
    }

    private void conditionalExpression(final ConditionalExpression expression) {
        conditionalOrExpression(expression);
    }

    // Always returns an AndExpression root that holds the top-level node, even after an error;
    // errors are reported only through the context. A token left over after a complete expression
    // is a fatal error.
    public Expression parse(final ConstraintsEvaluationContext context, final String constraint) {
        // start new
        init(context, constraint);
        final ConditionalExpression rootExpression = new AndExpression();
        conditionalExpression(rootExpression);
        if (lookup!=EOC) {
            context.setErrorMessage("unsupported token:" + image,true);
            lookup=EOC;
        }
        // Hands the count of closing brackets after the last leaf to that leaf.
        setParanthesis(null);
        return rootExpression;
    }

    // Applies replacements from last to first, so that length changes made by later ones do not
    // shift the indices of earlier ones when the list is in ascending position order. Example:
    // replacing [0,3) with "x" first would move a later span [5,7) to [3,5).
    private String replace(final String text, final List<ReplaceData> replaceDatas, final int correction) {
        final StringBuilder buffer = new StringBuilder(text);
        for (int i = replaceDatas.size()-1; i >-1 ; i--) {
            final ReplaceData data = replaceDatas.get(i);
            buffer.replace(data.getStartPosition()+correction, data.getEndPosition()+correction, data.getReplaceData());
        }

        return buffer.toString();
    }
}
