/*
 * Translates a tokenised search query into Verity query text and, when the search arguments name a
 * connector, also into a query tree. parse walks the tokens from the base parser and joins
 * top-level terms with <AND> and the terms inside each bracketed group with <OR>. Each token goes
 * through handleToken, which appends text and feeds each operator, keyword and field to a
 * shunting-yard conversion kept in stack and postfixList. fnishInfix2Postfix then turns that
 * postfix list into operator and value nodes. setArgs supplies the flags and arguments that parse
 * reads, and getResult and getQueryTree return the outcome after parse, with facet constraints
 * kept apart from the tree.
 */
package de.elvotec.xmaps.searchengine.parser;

import com.weldero.deliveryserver.searchservice.api.query.BinaryOperatorNode;
import com.weldero.deliveryserver.searchservice.api.query.FacetTreeNode;
import com.weldero.deliveryserver.searchservice.api.query.FieldNode;
import com.weldero.deliveryserver.searchservice.api.query.OperatorNode;
import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;
import com.weldero.deliveryserver.searchservice.api.query.UnaryOperatorNode;
import com.weldero.deliveryserver.searchservice.api.query.ValueNode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.util.SearchEngineFieldHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 62080 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CisToVerityTranslator extends BasicQueryParser {
    /**
     * Raw Verity text built by parse; getResult returns it with slashes and backslashes escaped.
     */
    private String resultString;
    /**
     * Cached escaped form of resultString; parse resets it to null so that getResult recomputes it
     * once per parse.
     */
    private String resultString_charactersReplaced;
    /**
     * Pattern used to read the values of Date-typed fields into epoch milliseconds.
     */
    private SimpleDateFormat dateFormat;
    private boolean uniqueNames;
    private SearchArgs searchArgs;
    /**
     * Set by setArgs when a connector is given; while false, no postfix or tree work is done and
     * queryTree keeps its previous value.
     */
    private boolean createQueryTree = false;
    
    /**
     * Operator stack of the infix-to-postfix conversion; the last element is its top.
     */
    private Deque<QueryElem> stack;
    /**
     * Facet name:value pairs gathered from FACET fields; they bypass the postfix stream and are
     * attached by getQueryTree.
     */
    private Set<String> facetConstraints;
    /**
     * Keywords, fields and operators in postfix order, consumed by fnishInfix2Postfix.
     */
    private List<QueryElem> postfixList;
    private QueryTreeNode queryTree;
    
    /**
     * Characters that getResult escapes with a backslash. The backslash comes first so that the
     * backslashes added for slashes are not escaped again: a\b/c becomes a\\b\/c.
     */
    private static String[] special_characters = new String[] { "\\", "/" };

    public CisToVerityTranslator() {
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        stack = new LinkedList<>();
        postfixList = new ArrayList<>();
        facetConstraints = new HashSet<>();
    }

    /**
     * Escapes each special character in the raw text on first call and caches the outcome until
     * the next parse.
     */
    @Override
    public String getResult() {
        if (resultString_charactersReplaced == null) {
            resultString_charactersReplaced = resultString;

            for (int i = 0; i < special_characters.length; i++) {
                resultString_charactersReplaced = StringTool.replace(resultString_charactersReplaced,
                        special_characters[i], "\\" + special_characters[i]);
            }
        }
        return resultString_charactersReplaced;
    }
    
    private void append(String s) {
        resultString += s;
    }
    
    /**
     * Writes the joining operator only when a term already precedes it, so the first term of a
     * list gets none.
     */
    private void append(String operator, boolean first) {
        if (!first) {
            resultString += operator;
        }
    }
    
    /**
     * Translates the terms of one bracketed group and joins them with <OR>. It stops at the
     * closing token without consuming it and leaves match(2) to the caller; handleToken consumes
     * every other token.
     */
    private void parseOrList() {
        boolean ready = false;
        boolean first = true;
        // token 7 ends the input, token 2 closes the bracket
        while (!ready && token != 7) {
            switch (token) {
            case 2:
                ready = true;
                break;
            default:
                first = handleToken(" <OR> ", first);
            }
        }
    }

    /**
     * Resets the output and the facet constraints, then runs the automaton over the tokens, with
     * first tracking whether a joining <AND> is due before the next term.
     */
    @Override
    public void parse(String queryString) {
        initParse(queryString);
        wordList = new ArrayList<String>();

        resultString = "";
        resultString_charactersReplaced = null;
        facetConstraints = new HashSet<>();

        /*************
         * Automaton *
         *************/
        boolean first = true;
        while (token != 7) {
            switch (token) {
            // This token opens a group: an <AND> joins it to any previous term, the group is
            // bracketed in both the text and the postfix stream, and parseOrList joins the terms
            // inside with <OR>.
            case 1:
                append(" <AND> ", first);
                if (!first) {
                    handleInfix2Postfix(QueryElem.Type.OPERATOR, " <AND> ");
                }
                first = false;
                match(1);
                
                append(" ( ");
                handleInfix2Postfix(QueryElem.Type.OPERATOR, " ( ");
                parseOrList();
                
                append(" ) ");
                handleInfix2Postfix(QueryElem.Type.OPERATOR, " ) ");
                match(2);
                break;
            default:
                first = handleToken(" <AND> ", first);
            }
        }
        // Drains the operator stack and builds the query tree from the postfix list.
        fnishInfix2Postfix();
    }

    /**
     * Translates the current token, consumes it and returns the updated first flag, where true
     * means no joining operator is written before the next term. For example, with operator <AND>,
     * keyword a, a token of kind 6 and keyword b yield a <AND>  <NOT> b, because the NOT case
     * resets the flag.
     */
    private boolean handleToken(String operator, boolean first) {
        switch (token) {
        case 0:
            append(operator, first);
            if (!first) {
                handleInfix2Postfix(QueryElem.Type.OPERATOR, operator);
            }
            first = false;
            
            append(image);
            handleInfix2Postfix(QueryElem.Type.KEYWORD, image);
            addIntoWordList(image);
            match(0);
            break;
        // The token after the marker supplies quoted text that goes into the text and the word
        // list but not into the postfix stream.
        case 5:
            append(operator, first);
            first = false;
            match(5);

            append('"' + image + '"');
            addIntoWordList(image);
            match(0);
            break;
        // Emits <NOT> after any joining operator and resets first, so the negated term follows
        // without another operator.
        case 6:
        case 10:
            append(operator, first);
            if (!first) {
                handleInfix2Postfix(QueryElem.Type.OPERATOR, operator);
            }
            
            append(" <NOT> ");
            handleInfix2Postfix(QueryElem.Type.OPERATOR, " <NOT> ");
            match(token);
            first = true;
            break;
        // Explicit AND and OR tokens write their operator themselves (in the text and the postfix
        // stream), then reset the flag so the next term does not add a second one.
        case 8:
            append(" <AND> ", first);
            if (!first) {
                handleInfix2Postfix(QueryElem.Type.OPERATOR, " <AND> ");
            }
            first = true;
            match(8);
            break;
        case 9:
            append(" <OR> ", first);
            if (!first) {
                handleInfix2Postfix(QueryElem.Type.OPERATOR, " <OR> ");
            }
            match(9);
            first = true;
            break;
        // Both the text and the postfix stream get <SOUNDEX> followed by the term.
        case 11:
            append(operator, first);
            if (!first) {
                handleInfix2Postfix(QueryElem.Type.OPERATOR, operator);
            }
            
            append(" <SOUNDEX> ");
            handleInfix2Postfix(QueryElem.Type.OPERATOR, " <SOUNDEX> ");
            
            append(image);
            handleInfix2Postfix(QueryElem.Type.KEYWORD, image);
            match(11);
            first = false;
            break;
        // When the image starts with a colon, the next token is read and, if it is of kind 0, its
        // image is added after a space, so :p followed by w becomes :p w. match(token) then
        // consumes whichever token is current.
        case 12: {
            append(operator, first);
            if (!first) {
                handleInfix2Postfix(QueryElem.Type.OPERATOR, operator);
            }
            
            append(" <STEM> ");
            handleInfix2Postfix(QueryElem.Type.OPERATOR, " <STEM> ");
            
            String value = image;
            if (image.startsWith(":")) {
                match(12);
                if (token == 0) {
                    value += " " + image;
                }
            }
            append(value);
            handleInfix2Postfix(QueryElem.Type.KEYWORD, value);
            match(token);
            first = false;
            break;
        }
        // A quoted phrase: the image is wrapped in double quotes in both the text and the keyword
        // value.
        case 13: {
            append(operator, first);
            if (!first) {
                handleInfix2Postfix(QueryElem.Type.OPERATOR, operator);
            }
            
            append("\"");
            append(image);
            append("\"");
            handleInfix2Postfix(QueryElem.Type.KEYWORD, "\"" + image + "\"");
            addIntoWordList(image);
            match(13);
            first = false;
            break;
        }
        // A field token followed by its value token. FACET writes no joining operator and leaves
        // first unchanged, because facets are kept outside the query.
        case 14: {
            if (!"FACET".equalsIgnoreCase(image)) {
                append(operator, first);
            
                if (!first) {
                    handleInfix2Postfix(QueryElem.Type.OPERATOR, operator);
                } else {
                    first = false;
                }
            }
            
            String fieldName = image;
            // Fields missing from getFields() are treated as strings.
            Class<?> c = (Class<?>) getFields().get(fieldName);
            if (c == null) {
                c = String.class;
            }
            match(14);

           
            if (c == String.class) {
                // Group values are wrapped in slashes, so a/b becomes /a/b/, and with uniqueNames
                // the slashes become dots, giving .a.b.; the postfix value uses the field name
                // CIS_GROUP.
                if ("GROUP".equalsIgnoreCase(fieldName)) {
                    append(" CIS_GROUP ");
                    append(" <SUBSTRING> ");
                    
                    if (!image.startsWith("/")) {
                        image = "/" + image;
                    }
                    
                    if (!image.endsWith("/")) {
                        image = image + "/";
                    }

                    if (uniqueNames) {
                        image = image.replaceAll("/", ".");
                    }
                    
                    append(image);
                    handleInfix2Postfix(QueryElem.Type.FIELD, "CIS_GROUP:" + image);
                } else if ("TYPE".equalsIgnoreCase(fieldName)) {
                    append(" CIS_TYPE ");
                    append(" <MATCHES> ");
                    append(image);
                    // The postfix value is quoted when the current token is of kind 13, as in the
                    // TAG case and the generic field case.
                    handleInfix2Postfix(QueryElem.Type.FIELD, "CIS_TYPE:" + (token == 13 ? "\"" + image + "\"" : image));
                } else if ("TAG".equalsIgnoreCase(fieldName)) {
                    // tagname -> tagId umwandeln!
                    String tagId = getTagId(image);
                    // getTagId yields -1 when there is no session or no tag of that name, so the
                    // clause then searches for -1.
                    if (tagId != null) {
                        append(" ");
                        append("CIS_TAGINFO");
                        append(" ");
                        append(" <SUBSTRING> ");
                        append(tagId);
                    }
                    handleInfix2Postfix(QueryElem.Type.FIELD, "CIS_TAGINFO:" + ((token == 13) ? "\"" + tagId + "\"" : tagId ));
                } else if ("FACET".equalsIgnoreCase(fieldName)) {
                    // After FACET, the current token is the facet name and the next one its value;
                    // the pair goes into facetConstraints rather than the postfix stream, and only
                    // when the value is non-empty.
                    String facetName = image;

                    match(14);

                    append(" FACET <MATCHES> ");
                    append(facetName);
                    append(":\"");
                    append(image);
                    append("\"");

                    if (!image.isEmpty()) {
                        facetConstraints.add(facetName + ":" + ((token == 13) ? "\"" + image + "\"" : image ));
                    }
                } else {
                    append(fieldName);
                    append(" <CONTAINS> ");
                    append(image);
                    handleInfix2Postfix(QueryElem.Type.FIELD, fieldName + ":" + ((token == 13) ? "\"" + image + "\"" : image ));
                }
            } else if (c == Date.class) {
                // Date values become a lower bound in epoch milliseconds; a value that does not
                // match yyyy.MM.dd HH:mm:ss leaves time at 0, giving >= 0.
                long time = 0;
                try {
                    Date date = dateFormat.parse(image);
                    time = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace(Console.ignore);
                }
                append(" >= ");
                append(Long.toString(time));
            } else {
                append(image);
            }
            // Consumes the value token.
            match(0);
            break;
        }
        // Any other token is skipped without output.
        default:
            match(token);
        }
        
        return first;
    }

    /**
     * Stores the arguments that parse later reads for tag lookup and field typing; the query tree
     * is built only when a connector is given.
     */
    @Override
    public void setArgs(SearchArgs args) {
        searchArgs = args;
        uniqueNames = args.getUniqueNames();
        createQueryTree = !BasicStringTool.isEmptyString(args.getConnector());
    }

    /**
     * Returns the tree from the last parse, wrapped in a FacetTreeNode when facet constraints were
     * gathered; the tree may be null when nothing was emitted.
     */
    @Override
    public QueryTreeNode getQueryTree() {
        QueryTreeNode facetTree = queryTree;
        if (!facetConstraints.isEmpty()) {
            facetTree = new FacetTreeNode(queryTree, facetConstraints);
        }
        return facetTree;
    }

    /**
     * Looks up the tag by name in the tag storage project from the arguments; -1 stands for no
     * session or no tag found.
     */
    private String getTagId(String tagName) {
        String result = "-1";

        Session session = searchArgs.getSession();
        if (session == null) {
            return result;
        }

        TaggingService taggingService = TaggingServiceFactory.getTaggingService();

        Tag tag = taggingService.readTag(searchArgs.getTagStorageProject(), tagName);

        if (tag != null) {
            result = Long.toString(tag.getId());
        }
        return result;
    }
    
    
    
    /**
     * One step of the shunting-yard conversion. Values go straight to postfixList. A closing
     * bracket pops back to its opening bracket. An operator whose priority is not above the top's
     * first pops every stacked operator of equal or higher priority. Since OR (300) is above AND
     * (200), a <AND> b <OR> c gives a b c OR AND, that is AND(a, OR(b, c)).
     */
    private void handleInfix2Postfix(QueryElem.Type elemType, String value) {
        if (createQueryTree) {
            QueryElem queryElem = null;
            
            switch (elemType) {
            case OPERATOR:
                queryElem = new OperatorQueryElem(mapOpString2Type(value));
                break;
            case FIELD:
            case KEYWORD:
                queryElem = new ValueQueryElem(elemType, value);
                break;
            }
            
            if (queryElem != null) {
                if (queryElem.getType() != QueryElem.Type.OPERATOR) {
                    postfixList.add(queryElem);
                } else if (stack.isEmpty()) {
                    stack.add(queryElem);
                } else if (((OperatorQueryElem) queryElem).getOp() == OperatorQueryElem.Op.OPENING_BRACKET) {
                    stack.add(queryElem);
                } else if (((OperatorQueryElem) queryElem).getOp() == OperatorQueryElem.Op.CLOSING_BRACKET) {
                    while (((OperatorQueryElem) stack.getLast()).getOp() != OperatorQueryElem.Op.OPENING_BRACKET) {
                        postfixList.add(stack.removeLast());
                    }
                    stack.removeLast(); // remove opening bracket
                } else if (((OperatorQueryElem) queryElem).getOp().getPriority() > ((OperatorQueryElem) stack.getLast()).getOp().getPriority()) {
                    stack.add(queryElem);
                } else {
                    // The loop stops at an opening bracket, whose priority of 100 is below that of
                    // AND, OR, NOT, STEM and SOUNDEX.
                    while(!stack.isEmpty() && ((OperatorQueryElem) queryElem).getOp().getPriority() <= ((OperatorQueryElem) stack.getLast()).getOp().getPriority()) {
                        postfixList.add(stack.removeLast());
                    }
                    stack.add(queryElem);
                }
            }
        }
    }
    
    /**
     * Pops the remaining operators onto postfixList and drops unmatched opening brackets. It then
     * evaluates the postfix list with a node stack: values push leaf nodes, AND and OR pop the
     * right child and then the left, and other operators pop one child. Both working lists end
     * empty for the next parse.
     */
    private void fnishInfix2Postfix() {
        if (createQueryTree) {
            LinkedList<QueryTreeNode> tempStack = new LinkedList<QueryTreeNode>();
            
            while (!stack.isEmpty()) {
                OperatorQueryElem operatorElem = (OperatorQueryElem) stack.removeLast();
                if (operatorElem.getOp() != OperatorQueryElem.Op.OPENING_BRACKET) {
                    postfixList.add(operatorElem);
                }
            }
            
            while (!postfixList.isEmpty()) {
                QueryElem currentQueryElem = postfixList.remove(0);
                if (currentQueryElem.getType() == QueryElem.Type.KEYWORD) {
                    ValueQueryElem valueQueryElem = (ValueQueryElem) currentQueryElem;
                    ValueNode valueNode = new ValueNode(valueQueryElem.getValue());
                    tempStack.add(valueNode);
                } else if (currentQueryElem.getType() == QueryElem.Type.FIELD) {
                    FieldNode fieldNode = createFieldNode((ValueQueryElem) currentQueryElem, searchArgs.getProjectNames());
                    tempStack.add(fieldNode);
                } else if (currentQueryElem.getType() == QueryElem.Type.OPERATOR) {
                    OperatorQueryElem operatorQueryElem = (OperatorQueryElem) currentQueryElem;
                    OperatorNode operatorNode = null;
                    if (operatorQueryElem.getOp() == OperatorQueryElem.Op.AND || operatorQueryElem.getOp() == OperatorQueryElem.Op.OR) {
                        BinaryOperatorNode binaryOperatorNode = new BinaryOperatorNode(((OperatorQueryElem) currentQueryElem).getOp().getOpType());
                        binaryOperatorNode.setRightChild(tempStack.removeLast());
                        binaryOperatorNode.setLeftChild(tempStack.removeLast());
                        operatorNode = binaryOperatorNode;
                    } else {
                        UnaryOperatorNode unaryOperatorNode = new UnaryOperatorNode(((OperatorQueryElem) currentQueryElem).getOp().getOpType());
                        unaryOperatorNode.setChild(tempStack.removeLast());
                        operatorNode = unaryOperatorNode;
                    }
                    tempStack.add(operatorNode);
                }
            }
            
            // The first element on the node stack is the root. It is null when nothing was
            // emitted.
            queryTree = tempStack.isEmpty() ? null : tempStack.getFirst();
        }
    }
    
    /**
     * Splits the value at its first colon into field name and value, so CIS_GROUP:/a/b/ gives
     * CIS_GROUP and /a/b/. The type comes from the predefined fields, else from the first
     * search-engine attribute declaration whose name matches case-insensitively and whose project
     * equals project, else string.
     */
    private FieldNode createFieldNode(ValueQueryElem valueQueryElem, String project) {
        int index = valueQueryElem.getValue().indexOf(':');
        String fieldName = valueQueryElem.getValue().substring(0, index);
        String fieldValue = valueQueryElem.getValue().substring(index + 1);
        
        String typeStr = SearchEngineFieldHelper.getTypeStrOfPredefinedField(fieldName);
        
        if (typeStr == null) {
            Map<String, List<AttributeDeclarationEntry>> attrDecls = AttributeDeclarationUtils.getAttributeDeclaration(null, AttributeDeclarationConstants.RepresentationType.ACCESS_SE);
            entries:
            for (Map.Entry<String, List<AttributeDeclarationEntry>> entry : attrDecls.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(fieldName)) {
                    for (AttributeDeclarationEntry attrDecl : entry.getValue()) {
                        if (project.equals(attrDecl.getProjectName())) {
                            typeStr = attrDecl.getScope();
                            break entries;
                        }
                    }
                }
            }
        }
        
        if (typeStr == null) {
            typeStr = "string";
        }
        
        FieldNode result = new FieldNode(fieldName, fieldValue, SearchEngineFieldHelper.seFieldTypeString2Enum(typeStr));
        return result;
    }
    
    /**
     * Maps the exact operator strings written by parse and handleToken, spaces included, to Op;
     * any other string gives null.
     */
    private OperatorQueryElem.Op mapOpString2Type(String opStr) {
        OperatorQueryElem.Op result = null;
        if (" <AND> ".equals(opStr)) {
            result = OperatorQueryElem.Op.AND;
        } else if (" <OR> ".equals(opStr)) {
            result = OperatorQueryElem.Op.OR;
        } else if (" <NOT> ".equals(opStr)) {
            result = OperatorQueryElem.Op.NOT;
        } else if (" ( ".equals(opStr)) {
            result = OperatorQueryElem.Op.OPENING_BRACKET;
        } else if (" ) ".equals(opStr)) {
            result = OperatorQueryElem.Op.CLOSING_BRACKET;
        } else if (" <STEM> ".equals(opStr)) {
            result = OperatorQueryElem.Op.STEM;
        } else if (" <SOUNDEX> ".equals(opStr)) {
            result = OperatorQueryElem.Op.SOUNDEX;
        }
        return result;
    }
    
    
    /**
     * Entry of the postfix conversion: an operator, or a keyword or field value.
     */
    private static abstract class QueryElem {
        private Type type;
        public enum Type {
            OPERATOR,
            KEYWORD,
            FIELD
        }
        
        private QueryElem(Type type) {
            this.type = type;
        }
        
        public Type getType() {
            return type;
        }
        
        @Override
        public String toString() {
            return  type.toString();
        }
    }

    
    private static class OperatorQueryElem extends QueryElem {
        private Op op;
        /**
         * Priority decides the order of pops in handleInfix2Postfix, and higher binds tighter:
         * STEM and SOUNDEX bind before NOT, NOT before OR, and OR before AND. Brackets map to no
         * tree operator because they only steer the conversion.
         */
        private enum Op {
            OPENING_BRACKET(100, null),
            CLOSING_BRACKET(100, null),
            AND(200, OperatorNode.Op.AND),
            OR(300, OperatorNode.Op.OR),
            NOT(400, OperatorNode.Op.NOT),
            STEM(500, OperatorNode.Op.STEM),
            SOUNDEX(500, OperatorNode.Op.SOUNDEX);
            
            private int priority;
            private OperatorNode.Op opType;
            Op(int priority, OperatorNode.Op opType) {
                this.priority = priority;
                this.opType = opType;
            }
            
            public int getPriority() {
                return priority;
            }
            
            public OperatorNode.Op getOpType() {
                return opType;
            }
        }
    
        public OperatorQueryElem(Op op) {
            super(QueryElem.Type.OPERATOR);
            this.op = op;
        }
        
        public Op getOp() {
            return op;
        }
        
        @Override
        public String toString() {
            return super.toString() + ": op=" + op.toString();
        }
        
    }
    
    /**
     * Keyword or field entry; field values have the form name:value, which createFieldNode splits
     * later.
     */
    private static class ValueQueryElem extends QueryElem {
        private String value;
        
        public ValueQueryElem(QueryElem.Type type, String value) {
            super(type);
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        @Override
        public String toString() {
            return super.toString() + ": value=" + value;
        }
    }
}
