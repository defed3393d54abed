/*
 * Reads a CSV file of user records line by line and turns each row into a User object. A caller
 * first sets the config, then calls isFileOK to locate the file and init to open the reader,
 * tokenize the header and load the template user and the group cache. Each processNext call parses
 * one line and copies the template user. The line's column definitions then fill that copy, or an
 * existing user with the same login. Header names, the unbound column list, the group-path cache
 * and per-row login/password flags are shared across these calls, so calls must not interleave.
 * shutdown or cleanup releases the reader and clears the per-run state.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.reflection.DbReflectionHelper;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.VirtualFileReader;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.idea.util.DelimitingStringTokenizer;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@RevisionInfo(
    revision = "$Revision: 62900 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class CSVImportFileParser implements Serializable
{
    private static final long serialVersionUID = -8665148400570561609L;

    private final static Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);
    private final static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public static final int BLOCK_SEPARATOR = 0;
    public static final int COLUMN_SEPARATOR = 1;
    public static final int NORMAL_CHARACTER = 2;

    private CSVImportConfig csvImportConfig;
    /**
     * Header names in file column order, filled by setupHeaderBindings. getColumnBindingIndex and
     * locateColumnDefinition resolve a binding name to a position through this list.
     */
    private List<String> headerInfo;
    /**
     * Column definitions whose binding is null or blank. They are fed their own fixed column value
     * instead of a CSV cell, and are applied to every row before the bound columns.
     */
    private List<ColumnDefinition> unboundColumnDefinitions;
    /**
     * Transient, so it is not serialized and is null after deserialization; readHeaderLineAndParse
     * creates a new reader in that case.
     */
    private transient VirtualFileReader reader;
    private File importFile;
    private String absoluteImportFilePath;
    private boolean parsedHeaders;
    private User templateUser;
    private int headerColumnsTotal = 0;
    private ImExMetaData metaData;
    /**
     * Maps a group's path (from getPath) to the group, for top-level groups and all their
     * descendants. setUserGroup looks up dotted paths from the CSV here, and it is rebuilt after
     * each group insert.
     */
    private Map<String, UserGroup> userGroups;

    /**
     * Per-row state, reset at the start of processUser and set by setUserField. Login and password
     * are collected here rather than written at once, so processUser can validate them after all
     * columns are seen.
     */
    private boolean gotLogin = false;
    private boolean gotPassword = false;
    private boolean overwritePassword = false;
    private String currentPassword;
    private String currentLogin;


    //non-thread safe tokenizer, only ever used in local scope
    private DelimitingStringTokenizer tokenizer;


    /**
     * Creates an empty parser. setCsvImportConfig, isFileOK and init must follow before any line
     * can be parsed, since most methods dereference the config and importFile.
     */
    public CSVImportFileParser()
    {
        headerInfo = new ArrayList<String>();
        reader = new VirtualFileReader();
        unboundColumnDefinitions = new ArrayList<ColumnDefinition>();
        parsedHeaders = false;
        userGroups = new HashMap<String, UserGroup>();
        tokenizer = new DelimitingStringTokenizer("", "", "");
        absoluteImportFilePath = null;
    }

    public String getImportName()
    {
        return csvImportConfig.getName();
    }

    public String getFilename()
    {
        if (csvImportConfig == null)
            return null;
        return csvImportConfig.getImportFileName();
    }

    public String getImportFilePath()
    {
        if (importFile == null)
            return null;
        return importFile.getAbsolutePath();
    }

    public String getAbsoluteImportFilePath()
    {
        return absoluteImportFilePath;
    }

    public boolean hasHeaderLine()
    {
        return csvImportConfig.isHeaderFirstLine();
    }

    public List<ParseResult> parseHeader()
    {
        List<ParseResult> results = new ArrayList();
        if (hasNextLine() && reader.getCurrentLine() == 0)
        {
            results = parseNextLine();
            headerColumnsTotal = results.size();
        }
        else
        {
            ParseResult notOk = new ParseResult();
            notOk.setOK(false);
            notOk.setMessage("Not at header position, current line = " + reader.getCurrentLine());
            results.add(notOk);
        }

        parsedHeaders = true;
        return results;
    }

    public List<ParseResult> parseNextLine()
    {
        List<ParseResult> results = parseLine(true);
        return results;
    }


    public List<ParseResult> parsePreviousLine()
    {
        List<ParseResult> results = parseLine(false);
        return results;
    }

    public boolean hasNextLine()
    {
        return reader.hasNextLine();
    }

    public boolean hasPreviousLine()
    {
        return reader.getCurrentLine() > (-1 + (hasHeaderLine() ? 1 : 0));
    }


    /**
     * Resolves the configured file name inside the CSV directory under the share directory,
     * creating that directory if needed. If mkdirs fails, it returns false. importFile stays set
     * only when the path exists, is a regular file and is readable. absoluteImportFilePath is
     * recorded even when that check fails. init relies on importFile being non-null.
     */
    public boolean isFileOK()
    {
        boolean ret = false;

        String csvDir = ImExConstants.CSV_EXPORT_BASE_PATH;
        //create directory if it doesn't exist

        File importDir = new File(FileNames.getShareDir(), csvDir);
        if (! importDir.exists())
        {
            ret = importDir.mkdirs();
            if (! ret)
                return ret;
        }

        String fileName = getFilename();
        if (fileName == null)
            return false;

        importFile = new File(importDir, getFilename());

        absoluteImportFilePath = importFile.getAbsolutePath();

        boolean ok = importFile.exists() & importFile.isFile() & importFile.canRead();
        if (! ok)
            importFile = null;
        return ok;
    }

    public CSVImportConfig getCsvImportConfig()
    {
        return csvImportConfig;
    }

    public void setCsvImportConfig(CSVImportConfig csvImportConfig)
    {
        this.csvImportConfig = csvImportConfig;
    }

    /**
     * Steps run in dependency order. Separators must exist before the header line is tokenized.
     * The template user and group cache must be loaded before processNext copies users and assigns
     * groups. Metadata comes last because processNext reads it.
     */
    public void init(IoletSession session) throws FileNotFoundException, IOException, UnsupportedEncodingException
    {
        if (importFile == null)
            throw new FileNotFoundException("Unable to open import file.");

        reader.setFile(importFile);

        reader.setEncoding(csvImportConfig.getFileEncoding());
        reader.open();

        setupSeparators();
        setupHeaderBindings();
        initTemplateUser(session);
        initUserGroups(session);
        setupUnboundColumns();

        //import action is compiled and is a composite of user options ...
        setupImportMetaData();
    }


    public void setupHeaderBindings()
    {
        if (! hasHeaderLine())
        {
            reader.setCurrentLine(0);
            return;
        }

        List<ParseResult> results = parseHeader();


        Iterator<ParseResult> resIt = results.iterator();
        while (resIt.hasNext())
        {
            ParseResult result = resIt.next();
            if (result.isOK())
            {
                headerInfo.add(result.getValue());
            }
        }
    }

    /**
     * Calling the separator getters validates the configuration up front. A missing or empty
     * user-defined or selected separator throws inside substring(0, 1), and the throw is turned
     * into a UserImportException before any line is read.
     */
    public void setupSeparators()
    {
        StringBuilder buff = new StringBuilder();
        try
        {
            //Column separator
            buff.append(getSelectedSeparator());
            //Block separator, if defined
            if (isValidBlockSeparator())
            {
                buff.append(getBlockSeparator());
            }
        }
        catch (Exception e)
        {
            logLogger.info("", e);
            throw new UserImportException("Incorrectly configured separators.", e);
        }
    }

    /**
     * Collects every definition with a null or whitespace-only binding into
     * unboundColumnDefinitions. Because shutdown clears that list, calling init again does not
     * duplicate entries.
     */
    private void setupUnboundColumns()
    {
        Iterator<ColumnDefinition> it = csvImportConfig.getColumnDefinitionsIterator();
        while (it.hasNext())
        {
            ColumnDefinition colDef = it.next();
            String binding = colDef.getColumnBinding();
            if (binding == null || binding.trim().length() == 0)
            {
                unboundColumnDefinitions.add(colDef);
            }
        }

    }


    public void setCurrentLine(int currentLine)
    {
        reader.setCurrentLine(currentLine);
    }


    public void rewindParser()
    {
        if (csvImportConfig.isHeaderFirstLine())
        {
            reader.setCurrentLine(1);
        }
        else
        {
            reader.setCurrentLine(0);
        }
    }

    /**
     * Reads one line forward or backward, then splits it with the selected column separator and
     * the text block separator. Each cell becomes an OK ParseResult. If a read error occurs, it
     * returns a single failed result carrying the exception text.
     */
    private List<ParseResult> parseLine(boolean forwards)
    {
        List<ParseResult> results = new ArrayList<ParseResult>();

        boolean isHeader = csvImportConfig.isHeaderFirstLine() && forwards && reader.getCurrentLine() == 0;

        //Headers already parsed (they must be kept track of)
        if (parsedHeaders && reader.getCurrentLine() == 0)
        {
            ParseResult result = new ParseResult();
            result.setOK(false);
            result.setMessage("Headers already parsed");
            results.add(result);
            return results;
        }

        String line = null;


        try
        {
            line = forwards ? reader.getNextLine() : reader.getPreviousLine();
        }
        catch (Exception ioe)
        {
            logLogger.info("", ioe);
            ParseResult result = new ParseResult();
            result.setOK(false);
            result.setMessage(ioe.toString());
            results.add(result);
            return results;
        }


        // The shared tokenizer is reinitialized for every line, so it keeps no state between
        // lines.
        tokenizer.reinitialize(line, getSelectedSeparator(), getBlockSeparator());

        while (tokenizer.hasNextToken())
        {
            ParseResult result = new ParseResult();
            result.setOK(true);
            result.setValue(tokenizer.nextToken());
            results.add(result);
        }

        // An optional static method (invoked with a null target) receives the raw cells and the
        // header flag. It returns the cells that replace the tokenized results, so it may add,
        // drop or rewrite columns. If it throws, the error is logged and the original tokenized
        // cells are kept.
        if (csvImportConfig.getColumnsPrepMethod() != null)
        {
            try
            {
                String[] cols = new String[results.size()];
                for (int i = 0; i < results.size(); i++)
                    cols[i] = results.get(i).getValue();
                Object[] params = new Object[]{cols, isHeader};
                cols = (String[]) ReflectionHelper.
                    invoke("CSVImportFileParser.parseLine", csvImportConfig.getColumnsPrepMethod(), null, params);
                user_imexLogger.debug("User Import: columns preparation method called  method={}", csvImportConfig.getColumnsPrepMethod().getName());
                results = new ArrayList<ParseResult>();
                for (int i = 0; i < cols.length; i++)
                {
                    ParseResult result = new ParseResult();
                    result.setOK(true);
                    result.setValue(cols[i]);
                    results.add(result);
                }
            }
            catch (InvocationTargetException e)
            {
                user_imexLogger.info(
                    "*** User Import: error while calling columns preparation method method={}",
                    e.getTargetException(),
                    csvImportConfig.getColumnsPrepMethod().getName());
            }
            catch (Throwable ex)
            {
                user_imexLogger.info(
                    "*** User Import: error while calling columns preparation method method={}",
                    ex,
                    csvImportConfig.getColumnsPrepMethod().getName());
            }
        }
        return results;
    }


    /**
     * Selection "t" means tab and "u" means the first character of the user-defined separator. Any
     * other selection uses its own first character; for example, ";x" yields ";".
     */
    private String getSelectedSeparator()
    {
        //Separator character
        if (csvImportConfig.getSeparatorSelect().equals("t")) //Tab
        {
            return "\t";
        }
        else if (csvImportConfig.getSeparatorSelect().equals("u")) //User defined
        {
            return csvImportConfig.getUserDefinedSeparator().substring(0, 1);
        }
        else
        {
            return csvImportConfig.getSeparatorSelect().substring(0, 1);
        }

    }


    private String getBlockSeparator()
    {
        return csvImportConfig.getTextBlockSeparator();
    }

    private boolean isValidBlockSeparator()
    {
        String separators = csvImportConfig.getTextBlockSeparator();
        return ! (separators == null || separators.length() <= 0);
    }

    /**
     * A binding matching a header name returns that header's position. Otherwise the binding is
     * read as a 1-based column number: with no matching header, "3" gives 2. Header names take
     * precedence even if they look numeric. A non-numeric binding with no matching header gives
     * -1, and callers skip that column.
     */
    public int getColumnBindingIndex(ColumnDefinition colDef)
    {
        String colBinding = colDef.getColumnBinding();
        int index = headerInfo.indexOf(colBinding);
        if (index == -1)
        {
            try
            {
                //header binding is informing us of column number
                return Integer.parseInt(colBinding) - 1;
            }

            catch (NumberFormatException e)
            {
                e.printStackTrace(Console.ignore);
                return -1;
            }
        }
        return index;
    }


    //Gets column definition whether aware of header or unaware via use of column number
    public ColumnDefinition locateColumnDefinition(int column)
    {
        Object poss = null;
        if (column < headerInfo.size())
        {
            String header = headerInfo.get(column);
            if (header != null)
                poss = csvImportConfig.getMappedColumnDefinition(header); //null if not found
        }
        if (poss == null)
        {
            poss = csvImportConfig.getMappedColumnDefinition(Integer.toString(column + 1));
        }
        if (poss == null)
            return null;
        return (ColumnDefinition) poss;
    }

    /**
     * Replicates the template user with a fresh GUID, so each imported row becomes a distinct
     * user, and sets status 1 on the copy.
     */
    private User copyTemplateUser()
    {
        DBReplicationVisitor replVis = new DBReplicationVisitor();
        replVis.setNewGuid(true);
        User tmp = replVis.replicate(templateUser);
        tmp.setStatus(1);
        return tmp;
    }

    /**
     * Returns null when deletion is not configured or succeeded. It returns the message text when
     * the delete request answers with a message, or the exception text when the request throws.
     * processNext uses the non-null value as the failure reason.
     */
    private String deleteExistingUser(IoletSession session, String userLogin)
    {
        if (!metaData.isToDeleteUserBeforeImport() && metaData.getUserImportAction() != 1)
            return null;

        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "DeleteUser", userLogin);
        try
        {
            IoletResponse response = session.handleRequest(request);
            if (IoletUtils.isMessage(response))
            {
                Message msg = (Message) response.getValue();
                user_imexLogger.info("Problem deleting User {}{}", userLogin, msg.getText());
                return msg.getText();
            }
        }
        catch (Exception deleteException)
        {
            user_imexLogger.info("thrown deleting User={}", deleteException, userLogin);
            return deleteException.toString();
        }

        return null;
    }

    /**
     * Returns null for a blank login, for a response that is not a User, and when the lookup
     * throws. Callers treat all three cases as the user not existing.
     */
    private User getExistentUser(IoletSession session, String userLogin)
    {
        User tmpUser = null;
        String text = "Attempting to find existent User with login = " + userLogin;
        user_imexLogger.trace("User CSV Import [CSVImportFileParser::getExistentUser()]{}", text);

        if (userLogin == null || userLogin.trim().length() == 0)
            return null;

        //Attempt to find User
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUser", userLogin);
        try
        {
            IoletResponse response = session.executeIoletRequest(request);
            Object value = response.getValue();
            if (value instanceof User)
            {
                text = "User found for given login, [" + userLogin + "]";
                user_imexLogger.info("User CSV Import [CSVImportFileParser::getExistentUser()]{}", text);
                tmpUser = (User) value;
            }
            else
            {
                text = "No User found for given login, [" + userLogin + "]";
                user_imexLogger.info("User CSV Import [CSVImportFileParser::getExistentUser()]{}", text);
                tmpUser = null;
            }
        }
        catch (Exception e)
        {
            user_imexLogger.info("User CSV Import [CSVImportFileParser::getExistentUser()]", e);
        }
        return tmpUser;
    }


    public void setTemplateUser(User templateUser)
    {
        this.templateUser = templateUser;
    }


    /**
     * Applies the rules of all columns to the next line without building or changing a user, for
     * previewing an import. Results list unbound columns first, then bound columns in definition
     * order. Bound columns whose index is -1 or past the row's cell count are left out, so result
     * positions need not match CSV columns.
     */
    public List<ParseResult> testNextLine(IoletSession session)
    {
        List<ParseResult> ret = new ArrayList<ParseResult>();


        List<ParseResult> results = parseNextLine();

        Iterator<ColumnDefinition> unboundIterator = unboundColumnDefinitions.iterator();
        int column = 0;
        while (unboundIterator.hasNext())
        {
            ColumnDefinition colDef = unboundIterator.next();
            //apply rule to fixed text and add it to results
            ret.add(colDef.applyRule(session, colDef.getColumnValue()));
            column++;
        }

        int resultIndex;
        String value;
        int size = results.size();

        Iterator<ColumnDefinition> columns = csvImportConfig.getColumnDefinitions().iterator();
        column = 0;
        while (columns.hasNext())
        {
            ColumnDefinition colDef = columns.next();
            if (colDef != null)
            {
                resultIndex = getColumnBindingIndex(colDef);
                if (resultIndex != -1 && resultIndex < size)
                {
                    ParseResult columnResult = results.get(resultIndex);
                    value = columnResult.getValue();
                    ret.add(colDef.applyRule(session, value));
                }
                else
                {
                    value = null;
                }
            }
            column++;
        }
        return ret;
    }


    /**
     * Returns null with an end marker once the file is exhausted, and also for delete-only rows
     * and skipped existing users. The row is always first applied to a fresh template copy, which
     * validates the login. Errors then go to a temporary report that is kept only if no existing
     * user is reused.
     */
    public User processNext(IoletSession session, List<String> report) throws Exception
    {
        if (!hasNextLine())
        {
            report.add("*** END ***");
            return null;
        }

        User user = copyTemplateUser();

        List<ParseResult> results = parseNextLine();


        List<String> tmpReport = new ArrayList<String>();
        processUser(session, results, user, tmpReport);

        User tmpUser = null;
        String deleteMsg = null;

        // Import action 1 deletes the user named by the row and imports nothing. For example, with
        // action 1 and a successful delete, the report gets "Delete for User [x] OK" and the
        // method returns null. With delete-before-import only, the delete result is not reported
        // and the fresh copy is returned.
        if (metaData.isToDeleteUserBeforeImport() || metaData.getUserImportAction() == 1)
        {
            deleteMsg = deleteExistingUser(session, user.getLogin());
            if (deleteMsg != null && metaData.getUserImportAction() == 1)
            {
                report.add("Delete for User [" + user.getLogin() + "] FAILED, reason: " + deleteMsg);
            }
        }
        else
        {
            //User may already exist
            tmpUser = getExistentUser(session, user.getLogin());
            if (tmpUser != null && metaData.isToNotImportExistingUsers())
            {
                report.add("User [" + tmpUser.getLogin() + "] exists, existing Users are not to be imported");
                return null;
            }
        }

        if (metaData.getUserImportAction() == 1)
        {
            if (deleteMsg == null)
                report.add("Delete for User [" + user.getLogin() + "] OK");
            //just deleting user in this case
            return null;
        }

        // An existing user is filled a second time with existingUser true, so columns marked to
        // retain existing values leave that user's data alone. Its report lines go straight into
        // the caller's report, and the template copy's temporary report is discarded.
        if (tmpUser != null)
        {
            //fill existing User with data from import
            processUser(session, results, tmpUser, report, true);
            user = tmpUser;
        }
        else
        {
            report.addAll(tmpReport);
        }

        return user;
    }

    private void processUser(IoletSession session, List<ParseResult> results, User user, List<String> report) throws Exception
    {
        processUser(session, results, user, report, false);
    }


    /**
     * Applies every unbound, then every bound, column definition to the user. It collects
     * non-fatal column errors into the report using localized prefixes. It throws when no login
     * column was seen or the login is blank. A password column with a null value is rejected only
     * for new users.
     */
    private void processUser(IoletSession session, List<ParseResult> results, User user, List<String> report, boolean existingUser) throws Exception
    {
        gotLogin = false;
        gotPassword = false;
        overwritePassword = false;
        currentLogin = null;
        currentPassword = null;

        final CisResourceBundle defRsrc = session.getResourceBundle();
        String value;
        int resultIndex;
        int size;

        Iterator<ColumnDefinition> unboundIterator = unboundColumnDefinitions.iterator();
        int column = 0;
        while (unboundIterator.hasNext())
        {
            StringBuilder buff = new StringBuilder();

            ColumnDefinition colDef = unboundIterator.next();
            processColumn(session, colDef, colDef.getColumnValue(), user, buff, existingUser);
            if (buff.length() != 0)
                report.add(defRsrc.get("UserCSVImportUnboundColDefError") + column + ": " + buff);
            column++;
        }

        size = results.size();
        Iterator<ColumnDefinition> columns = csvImportConfig.getColumnDefinitions().iterator();
        column = 0;
        while (columns.hasNext())
        {
            StringBuilder buff = new StringBuilder();
            ColumnDefinition colDef = columns.next();
            if (colDef != null)
            {
                resultIndex = getColumnBindingIndex(colDef);
                if (resultIndex != -1 && resultIndex < size)
                {
                    ParseResult columnResult = results.get(resultIndex);
                    value = columnResult.getValue();
                    processColumn(session, colDef, value, user, buff, existingUser);
                }
                else
                {
                    value = null;
                }

                if (buff.length() != 0)
                    report.add(defRsrc.get("UserCSVImportBoundColDefError") + colDef.getColumnBinding() + "]: " + buff);
            }
            column++;
        }

        if (!gotLogin)
            throw new UserImportException("No login for imported user, rejecting data");

        if (gotLogin && (currentLogin == null || currentLogin.trim().length() == 0))
            throw new UserImportException("Login found in import but the value was either null or its trimmed length was 0.");


        // The digest is read before the login is set and written back whenever the password is not
        // to be overwritten. This way the user keeps the digest it had at this point. A new
        // password is applied only when a password column supplied a non-null value and
        // overwriting was allowed.
        String digest = user.getPasswordDigest();
        BAO.User().setLogin(user, currentLogin);

        if (gotPassword && currentPassword == null && !existingUser)
            throw new UserImportException("Password found in import but the value is null, rejecting data.");

        if (gotPassword && currentPassword != null && overwritePassword)
            user.setPassword(currentPassword);
        else if (!overwritePassword)
            user.setPasswordDigest(digest);
    }

    /**
     * Runs the column's rule on the raw value, then routes the result to a user field, attribute,
     * role or group by field type. onError 0 falls back to the column's default value, and any
     * other setting aborts the row. A failed group assignment also aborts the row. Other write
     * failures are appended to buff for the report.
     */
    private void processColumn(IoletSession session, ColumnDefinition colDef, String columnValue, User user, StringBuilder buff, boolean existingUser) throws Exception
    {
        if (colDef == null)
            return;

        ParseResult ruleResult = colDef.applyRule(session, columnValue);

        String parseValue = null;
        if (!ruleResult.isOK())
        {
            switch (colDef.getOnError())
            {
                case 0:
                    parseValue = colDef.getDefaultValue();
                    user_imexLogger.trace(
                        "Applying rule failed for [Column={}]{}",
                        colDef.getColumnBinding(),
                        colDef.getAttributeRule());
                    break;

                case 1:
                    throw new UserImportException(
                        "Column Definition [Column = " + colDef.getColumnBinding() + "] was unable to apply its Rule [Rule name = " + colDef.getAttributeRule() + "] with the following message. " + ruleResult.getMessage());
                default:
                    throw new UserImportException(
                        "Unexpected onError condition [" + colDef.getOnError() + "] found.");
            }
        }
        else
        {
            parseValue = ruleResult.getValue();
        }


        ParseResult updateResult = new ParseResult();
        // Every column overwrites on a new user. On an existing user, only columns without
        // retain-existing-value overwrite; for example, existingUser true with retain true gives
        // false.
        boolean overwrite = !existingUser || !colDef.getRetainExistingValue();
        switch (colDef.getFieldType())
        {
            case 0:
                setUserField(user, colDef.getUserField(), parseValue, updateResult, overwrite);
                break;

            case 1:
                setUserAttribute(user, colDef, parseValue, updateResult, overwrite);
                break;

            case 2:
                setUserRole(user, parseValue, updateResult, overwrite);
                break;

            case 3:
                setUserGroup(user, parseValue, updateResult, session, overwrite);
                if (!updateResult.isOK())
                {
                    throw new UserImportException("Import failed. Message = " + updateResult.getMessage());
                }
                break;
        }

        if (!updateResult.isOK())
        {
            buff
                .append("Column Definition [")
                .append(colDef.getColumnBinding())
                .append("] failed. Message = ")
                .append(updateResult.getMessage())
                .append(' ');
        }
    }

    /**
     * Forces the attribute path to exist, then writes the values according to the configured
     * action. Action 0 clears the attribute, sets the first value and appends the rest. Actions 1
     * and 2 only append, passing false or true to appendValue. With overwrite false, the user's
     * attribute is left untouched and the result is OK.
     */
    private void setUserAttribute(User user, ColumnDefinition colDef, String valueToSet, ParseResult result, boolean overwrite)
    {
        if (!overwrite)
        {
            result.setOK(true);
            return;
        }

        String attributePath = colDef.getAttributePath();
        int attrAction = UserCSVImportUtils.getAttributeAction(colDef.getAttributeAction());
        Attributes attributes = BAO.User().getAttributes(user);
        Attribute attr = BAO.Attributes().forceAttributePath(attributes, attributePath, true);
        try
        {
            switch (attrAction)
            {
                case 0:
                    // Values are cleared before attributeValues can report a missing separator. In
                    // that case the attribute ends up empty and the failure is still reported.
                    attr.removeAllValues();
                    Iterator<String> it = attributeValues(colDef, valueToSet, result).iterator();
                    //if result not OK, return error message
                    if (!result.isOK())
                        return;
                    //just set first value - other subsequent values appended if any
                    if (it.hasNext())
                        attr.setValue(it.next());
                    while (it.hasNext())
                    {
                        BAO.Attribute().appendValue(attr, it.next(), true);
                    }
                    break;

                case 1:
                    it = attributeValues(colDef, valueToSet, result).iterator();
                    if (!result.isOK())
                        return;
                    while (it.hasNext())
                    {
                        BAO.Attribute().appendValue(attr, it.next(), false);
                    }
                    break;

                case 2:
                    it = attributeValues(colDef, valueToSet, result).iterator();
                    if (!result.isOK())
                        return;
                    while (it.hasNext())
                    {
                        BAO.Attribute().appendValue(attr, it.next(), true);
                    }
                    break;
            }

        }
        catch (Exception e)
        {
            logLogger.info("", e);
            result.setOK(false);
            result.setMessage(e.toString());
            return;
        }

        result.setOK(true);

    }

    /**
     * A multivalued column splits the value on every separator character, and StringTokenizer
     * drops empty tokens: "a;;b" with ";" gives [a, b]. A single-valued column yields the value
     * unchanged, even null. A null separator on a multivalued column fails the result with an
     * empty list.
     */
    private Collection<String> attributeValues(ColumnDefinition colDef, String valueToSet, ParseResult result)
    {
        List<String> values = new ArrayList<String>();
        if (colDef.isAttributeMultivalued())
        {
            if (colDef.getAttributeValueSeparator() == null)
            {
                result.setOK(false);
                result.setMessage("Null value for attribute multiple value separator.");
                return values;
            }
            StringTokenizer st = new StringTokenizer(valueToSet, colDef.getAttributeValueSeparator());
            while (st.hasMoreTokens())
                values.add(st.nextToken());
        }
        else
        {
            values.add(valueToSet);
        }
        result.setOK(true);
        return values;
    }


    /**
     * Adds a new role with the given name only if the user has no valid role of that name, so
     * repeated rows do not duplicate it. The result is always OK, including when overwrite is
     * false.
     */
    private void setUserRole(User user, String valueToSet, ParseResult result, boolean overwrite)
    {
        if (overwrite)
        {
            Roles roles = user.getRoles();
            boolean hasRole = BAO.Roles().containValidRole(roles, valueToSet);
            if (!hasRole)
                BAO.Roles().add(roles, BAO.Role().newRole(valueToSet));
        }
        result.setOK(true);
    }


    /**
     * Finds the group by its dotted path in the cache. If the path is missing, it tries to create
     * it, which the config may forbid, and then rereads the cache. The user is added only when not
     * already a member, so re-importing a row leaves membership unchanged.
     */
    private void setUserGroup(User user, String groupPath, ParseResult result, IoletSession session, boolean overwrite)
    {
        if (!overwrite)
        {
            result.setOK(true);
            return;
        }

        UserGroup group = userGroups.get(groupPath);
        if (group == null)
        {
            insertUserGroups(groupPath, session, result);
            if (result.isOK())
            {
                group = userGroups.get(groupPath);
                try
                {
                    if (!BAO.User().isInGroup(user, group))
                        user.addToGroup(group);
                }
                catch (CoaException cex)
                {
                    result.setOK(false);
                    result.setMessage(cex.getMessage());
                    return;
                }
                result.setOK(true);
                return;
            }
            result.setOK(false);
            result.setMessage("User Group [" + groupPath + "] does not exist");
            return;
        }
        else
        {
            try
            {
                if (!BAO.User().isInGroup(user, group))
                    user.addToGroup(group);
            }
            catch (CoaException cex)
            {
                result.setOK(false);
                result.setMessage(cex.getMessage());
                return;
            }
            result.setOK(true);
        }
    }

    /**
     * Walks a dotted path segment by segment and creates each missing group under the previous
     * one. For "A.B.C", it looks up "A" (creating it without a parent if absent), then "A.B" under
     * A's GUID, then "A.B.C". Lookups only hit when the cache keys from getPath use the same
     * dot-joined form.
     */
    private void insertUserGroups(String groupPath, IoletSession session, ParseResult result)
    {
        if (!csvImportConfig.isInsertUserGroups())
        {
            result.setOK(false);
            result.setMessage("Unable to insert UserGroup.");
            return;
        }

        if (session.getAttribute("rde.log.important.only") != null)
            session.setAttribute("rde.log.important.only", Boolean.TRUE);

        // Splits on every dot, and empty segments are dropped by StringTokenizer, so "A..B" is
        // handled like "A.B".
        StringTokenizer st = new StringTokenizer(groupPath, ".");
        StringBuilder currentPath = new StringBuilder();
        String root = null;
        UserGroup topGroup = null;
        if (st.hasMoreTokens())
        {
            root = st.nextToken();
            topGroup = userGroups.get(root);
        }
        currentPath.append(root);

        if (topGroup == null)
        {
            topGroup = BAO.UserGroup().newUserGroup(root, "");
            insertUserGroup(topGroup, null, session, result);
            if (!result.isOK())
                return;
            topGroup = userGroups.get(root);
        }

        while (st.hasMoreTokens())
        {
            String groupName = st.nextToken();
            currentPath.append('.').append(groupName);
            UserGroup ug = userGroups.get(currentPath.toString());
            if (ug == null)
            {
                ug = BAO.UserGroup().newUserGroup(groupName, "");
                String guidString = topGroup.getGuidString();
                insertUserGroup(ug, guidString, session, result);
                if (!result.isOK())
                    return;
            }
            // Reread after each step because insertUserGroup rebuilds the cache. This supplies the
            // next level's parent GUID, which includes the GUID of the group just created.
            topGroup = userGroups.get(currentPath.toString());
        }
    }

    /**
     * Inserts one group, under the parent with the given GUID when one is given. A non-success
     * message or an exception fails the result. On success the whole cache is cleared and
     * reloaded, so the new group appears under its full path.
     */
    private void insertUserGroup(UserGroup group, String parentGuid, IoletSession session, ParseResult result)
    {
        IoletRequest insertGroup = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", group);
        if (parentGuid != null)
            insertGroup.setParameter("txParentGroupGuid", parentGuid);

        try
        {
            IoletResponse insertResponse = session.executeIoletRequest(insertGroup);
            Message msg = (Message) insertResponse.getValue();
            if (! msg.isSuccess())
            {
                result.setOK(false);
                result.setMessage(msg.getText());
                return;
            }

            userGroups.clear();
            initUserGroups(session);
            result.setOK(true);
        }
        catch (Exception insertFailed)
        {
            logLogger.info("", insertFailed);
            result.setOK(false);
            result.setMessage(insertFailed.toString());
        }
    }

    /**
     * Loads the top-level groups and maps each one together with all its descendants. If the
     * request fails, the error is only logged and the cache keeps whatever it held, so lookups can
     * miss and trigger inserts.
     */
    private void initUserGroups(IoletSession session)
    {
        IoletRequest request = new IoletRequestImpl(
            IoletCache.IoletAlias.IUSRGRP, "SelectTopLevelUserGroups", Boolean.TRUE);
        try
        {
            IoletResponse response = session.executeIoletRequest(request);
            @SuppressWarnings("unchecked") List<UserGroup> list = (List<UserGroup>) response.getValue();
            if (list == null)
                return;
            Iterator<UserGroup> groups = list.iterator();
            while (groups.hasNext())
            {
                UserGroup group = groups.next();
                mapUserGroup(group);
            }
        }
        catch (Exception e)
        {
            user_imexLogger.info("User CSV Import [CSVImportFileParser::initUserGroups]", e);
        }
    }

    /**
     * Recursive depth-first walk. Every group in the tree is keyed by its path, and a later group
     * with the same path replaces an earlier one.
     */
    private void mapUserGroup(UserGroup group)
    {
        String absolutePath = group.getPath();
        userGroups.put(absolutePath, group);
        Iterator<UserGroup> childGroups = BAO.UserGroup().childGroupIterator(group);
        while (childGroups.hasNext())
        {
            UserGroup childGroup = childGroups.next();
            mapUserGroup(childGroup);
        }
    }

    /**
     * Login and password are only captured here for processUser to validate and apply after all
     * columns. The password keeps its overwrite flag even when overwrite is false. Other fields
     * are set through reflection unless overwrite is false. A rejected or throwing property write
     * fails the result without aborting the row.
     */
    private void setUserField(User user, String userField, String valueToSet, ParseResult result, boolean overwrite)
    {
        //note special case for password and login
        if (userField.equals("login"))
        {
            gotLogin = true;
            currentLogin = valueToSet;
            result.setOK(true);
            return;
        }
        else if (userField.equals("password"))
        {
            gotPassword = true;
            currentPassword = valueToSet;
            overwritePassword = overwrite;
            result.setOK(true);
            return;
        }

        if (!overwrite)
        {
            result.setOK(true);
            return;
        }

        try
        {
            //Set the User property by reflection
            PropertyDescriptor desc =
                DbReflectionHelper.
                    getPropertyDescriptor(userField, 69);
            boolean ok = PropertyHandler.setProperty(user, desc, valueToSet);
            if (!ok)
            {
                result.setOK(false);
                result.setMessage("Unable to set User property [" + userField + "] with value [" + valueToSet + "]");
                return;
            }
            result.setOK(true);
        }
        catch (Throwable th)
        {
            logLogger.info("", th);
            result.setOK(false);
            result.setMessage(th.toString());
        }
    }

    public int getHeaderColumnsTotal()
    {
        return headerColumnsTotal;
    }

    public void setHeaderColumnsTotal(int headerColumnsTotal)
    {
        this.headerColumnsTotal = headerColumnsTotal;
    }


    /**
     * Loads the user whose login the config names as the template for new users. A blank login, a
     * response that is not a User, or a failed request each fall back to a fresh empty user. Every
     * copyTemplateUser call therefore has a non-null template after this method.
     */
    public void initTemplateUser(IoletSession session)
    {
        String userLogin = csvImportConfig.getTemplateUser();
        String text = "Attempting to find template User with login = " + userLogin;
        user_imexLogger.trace("User CSV Import [CSVImportFileParser::initTemplateUser()]{}", text);

        if (userLogin == null || userLogin.trim().length() == 0)
        {
            templateUser = BAO.User().newUser();
            text = "Template User login cannot exist, setting blank template User";
            user_imexLogger.trace("User CSV Import [CSVImportFileParser::initTemplateUser()]{}", text);
        }

        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUser", userLogin);
        try
        {
            IoletResponse response = session.executeIoletRequest(request);
            Object value = response.getValue();
            if (value instanceof User)
            {
                text = "User found for given login, [" + userLogin + "]";
                user_imexLogger.info("User CSV Import [CSVImportFileParser::initTemplateUser()]{}", text);

                templateUser = (User) value;
            }
            else
            {
                text = "No User found for given login, [" + userLogin + "]";
                user_imexLogger.info("User CSV Import [CSVImportFileParser::initTemplateUser()]{}", text);
                templateUser = BAO.User().newUser();
            }
        }
        catch (Exception e)
        {
            user_imexLogger.info("User CSV Import [CSVImportFileParser::initTemplateUser()]", e);

            templateUser = BAO.User().newUser();
        }
    }


    /**
     * Turns the config into metadata that processNext consults. Deleting before import turns off
     * the removal options and the skip-existing-users option, since the user is recreated anyway.
     * Otherwise those options come from the config. Roles, attributes and groups are always marked
     * for import.
     */
    public void setupImportMetaData()
    {
        metaData = new ImExMetaData();
        metaData.setUserImportAction(csvImportConfig.getUserImportAction());
        metaData.setToImportUserGroups(csvImportConfig.isInsertUserGroups());

        if (csvImportConfig.isDeleteUserBeforeImport())
        {
            //Delete User before importing
            metaData.setToDeleteUserBeforeImport(true);
            //Disregard all modification options
            metaData.setToRemoveUserGroups(false);
            metaData.setToRemoveRoles(false);
            metaData.setToRemoveAttributes(false);
            metaData.setToNotImportExistingUsers(false);
        }
        else
        {
            metaData.setToDeleteUserBeforeImport(false);
            metaData.setToRemoveUserGroups(csvImportConfig.isRemoveUserFromAllGroups());
            metaData.setToRemoveRoles(csvImportConfig.isRemoveAllRolesFromUser());
            metaData.setToRemoveAttributes(csvImportConfig.isDeleteAllAttributesFromUser());
            metaData.setToNotImportExistingUsers(csvImportConfig.isToNotImportExistingUsers());
        }

        //Always import Roles
        metaData.setToImportRoles(true);
        //Always import Attributes
        metaData.setToImportUserAttributes(true);
        //Always import User Groups
        metaData.setToImportUserGroups(true);

    }


    /**
     * Closes the reader in cleanup mode and resets per-run state. It then deletes the import file
     * only if the config asks for it, and returns a status line for the report.
     */
    public String cleanup(IoletSession session)
    {
        shutdown(session, true);
        if (importFile == null)
        {
            return "No Import File to delete";
        }

        if (csvImportConfig.isDeleteFileAfter())
        {
            return "Import File [" + importFile + "] " + (deleteImportFile() ? "deleted Ok" : " not deleted");
        }
        else
        {
            return "Deletion of Import file not required.\n";
        }
    }

    /**
     * Closes the reader only if it is open, and only logs a close failure. It then clears the
     * group cache, the unbound columns and the header flag so init can rebuild them. headerInfo is
     * not cleared here.
     */
    public void shutdown(IoletSession session, boolean cleanup)
    {
        if (reader != null && reader.isOpened())
        {
            try
            {
                reader.close(cleanup);
            }
            catch (IOException ioe)
            {
                logLogger.info("", ioe);
            }
        }

        headerColumnsTotal = 0;
        userGroups.clear();
        unboundColumnDefinitions.clear();
        parsedHeaders = false;
    }

    public void shutdown(IoletSession session)
    {
        shutdown(session, false);
    }


    public ImExMetaData getMetaData()
    {
        return metaData;
    }


    public int getImportLinesCount()
    {
        return reader.lines();
    }


    /**
     * The absolute path is cleared before deleting, so it reads null even if delete returns false.
     */
    public boolean deleteImportFile()
    {
        if (importFile != null)
        {
            absoluteImportFilePath = null;
            return importFile.delete();
        }
        return false;
    }


    public List<ParseResult> readHeaderLineAndParse() throws FileNotFoundException,
        IOException,
        UnsupportedEncodingException
    {
        if (importFile == null)
            throw new FileNotFoundException("Unable to open import file.");

        if(reader == null)
        {
            reader = new VirtualFileReader();
        }
        else if (!reader.isOpened())
        {
            reader.setEncoding(csvImportConfig.getFileEncoding());
            reader.setFile(importFile);
            reader.open();
        }
        else
        {
            reader.setCurrentLine(0);
        }

        setupSeparators();


        List<ParseResult> results = parseHeader();
        reader.close();
        parsedHeaders = false;

        return results;
    }

}
