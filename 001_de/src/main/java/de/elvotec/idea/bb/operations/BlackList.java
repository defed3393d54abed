package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.tagging.impl.BlackListUtils;
import de.elvotec.liveserver.tagging.impl.Blacklist;

import java.util.StringTokenizer;

/**
 * This class is a containter for the operation BlackList
 */
@RevisionInfo(revision = "$Revision: 61735 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class BlackList extends PipeOperation
{

    /**
     * Use the key 'project' for the name of the project holding the blacklist content
     */
    public static final String KEY_PROJECT = "project";

    /**
     * Use the key 'content' for the name of the content holding the blacklisted tags
     */
    public static final String KEY_CONTENT = "content";

    /**
     * Use the key "blackList" to to define a list of forbidden texts (separated by semicolons or line breaks).
     */
    public static final String KEY_LIST = "blackList";
    /**
     * Three parameters: an inline list and a project/content pair naming a stored blacklist; each
     * may be left empty.
     */
    protected static PipeOperation.Parameter[] opParameters = {
            new PipeOperation.Parameter(KEY_PROJECT, "project", "", "lblBlacklistOpProject"),
            new PipeOperation.Parameter(KEY_CONTENT, "content", "", "lblBlacklistOpContent"),
            new PipeOperation.Parameter(KEY_LIST, "text", "", "lblBlacklistOpList") };

    private static final String INPUT_CONTAIN_LIST_MSGKEY = "InputInList";
    private static final String INPUT_CONTAIN_LIST_TEXT = "Input contain text from list.";

    private static final String INPUT_IN_CONTENT_MSGKEY = "InputInContent";
    private static final String INPUT_IN_CONTENT_TEXT = "Content contain the input.";

    protected static PipeOperation.Message[] opMessages = {
            new PipeOperation.Message("UnexpectedType", 2, "Unexpected type."),
            new PipeOperation.Message(INPUT_CONTAIN_LIST_MSGKEY, 2,
                    INPUT_CONTAIN_LIST_TEXT),
            new PipeOperation.Message(INPUT_IN_CONTENT_MSGKEY, 2,
                    INPUT_IN_CONTENT_TEXT) };

    /**
     * The name of this class '{@value #OP_NAME}'.
     */
    public static final String OP_NAME = "BlackList";

    /**
     * @see PipeOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey()
    {
        return "hflBlackListDesc";
    }

    /**
     * @see PipeOperation#getExampleStr()
     */
    @Override
    public String getExampleStr()
    {

        return "Example:\n" + "<blackList>='pass1;pass2;pass3'\n"
                + "'testpass12'=>false, '" + "testpass4'=>true\n"
                + "Content <Blacklist>='pass1;pass2;pass3'\n'"
                + "testpass12'=>true, 'pass1'=>false\nregex:\n" + "'pass1'=>true, '*ass*'=>false\n";
    }

    /**
     * @see PipeOperation#getExampleKey()
     */
    @Override
    public String getExampleKey()
    {
        return "hflBlackListExample";
    }

    /**
     * @see PipeOperation#getName()
     */
    @Override
    public String getName()
    {
        return OP_NAME;
    }

    /**
     * @see PipeOperation#execute(java.lang.Object,
     * de.elvotec.idea.bb.operations.PipeOperationContext)
     */
    @Override
    public PipeOperation.Result execute(Object in, PipeOperationContext context)
    {
        // Starts valid, so an operation with no list and no content configured accepts every
        // string input.
        boolean valid = true;
        String strValue = getValueAsString(in, context);
        if (strValue != null)
        {

            PipeOperationCall call = context.getOperationCall();
            // Get the parameter contents.
            String listStr = call.getAsString(KEY_LIST, "");
            String project = call.getAsString(KEY_PROJECT, "");
            String content = call.getAsString(KEY_CONTENT, "");
            
            // The inline list is checked first; the content check runs only if this one passed, so
            // at most one failure message is added.
            if(!BasicStringTool.isEmptyString(listStr)) {
                // Check if the extracted string contains an entry of the list.
                valid = this.checkBlackList(listStr, strValue);
                
                if(!valid)
                {
                    // Report the failed check
                    context.addOperationMessage(INPUT_CONTAIN_LIST_MSGKEY, in);
                }
            }
            
            // Both project and content must be non-empty; one of them alone disables the content
            // check.
            if (valid && !BasicStringTool.isEmptyString(project) && !BasicStringTool.isEmptyString(content)) {
                valid = this.checkContentList(project, content, strValue);
                
                if(!valid) {
                    context.addOperationMessage(INPUT_IN_CONTENT_MSGKEY, in);
                }
            }
        }
        else
        {
            // Report the unexpected input type
            context.addOperationMessage("UnexpectedType", in);
        }

        // Even for an unexpected input type the result is valid, since valid is only cleared by a
        // failed check.
        return new PipeOperation.Result(in, valid);
    }

    /**
     * @see PipeOperation#getMessageArray()
     */
    @Override
    protected PipeOperation.Message[] getMessageArray()
    {
        return opMessages;
    }

    /**
     * @see de.elvotec.idea.bb.operations.PipeOperation#getParameterArray()
     */
    @Override
    protected PipeOperation.Parameter[] getParameterArray()
    {
        return opParameters;
    }
    
    /**
     * Returns false if any entry is a substring of value; the match is case sensitive.
     */
    private boolean checkBlackList(String listStr, String value) {
        boolean result = true;
        
        // Semicolon, CR and LF all separate entries; empty tokens are skipped, so ";;" adds no
        // empty entry that would match everything.
        StringTokenizer tokenizer = new StringTokenizer(listStr, ";\n\r");
        String val;

        while (tokenizer.hasMoreTokens())
        {
            val = tokenizer.nextToken();

            // Check if the value contains the list entry.
            if (value.indexOf(val) > -1)
            {
                result = false;
                break;
            }
        }
        
        return result;
    }
    
    private boolean checkContentList(String project, String content, String strValue) {
        boolean result = true;
        
        // The blacklist is loaded again on every call.
        Blacklist blackList = BlackListUtils.initBlacklist(project, content);
        
        result = !blackList.blacklistContainsTag(strValue);
              
        return result;
    }

}
