/*
 * Provides static helpers for transport-package handling. They read and write user attribute trees
 * through the user-attribute iolet and pull string, array or long values out of those trees. They
 * also build list models for the archive picker and for import-action dialogs, check the cancel
 * flag of an asynchronous import/export, and replace a bad project name on a transport item with
 * the default. The rest creates inline-function parsers and reads placeholder definitions. Iolet
 * and parsing failures are logged, not thrown, and become null, false or a fresh attribute for the
 * caller. The singleton instance holds no state.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.TransportPackageController.ZipArchiveNameEntry;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.mutable.MutableLong;

/**
 * A helper for the Transport Package Controller
 * 
 */
@RevisionInfo(revision="$Revision: 68070 $", name="$Name: 16.0.0.687_201612052302 $")
public class TransportPackageHelper
{
    /**
     * All logging in this class goes to the transport-packages category. Failures in parsing and
     * iolet calls are logged here at info or warn level and are not rethrown.
     */
    private static final Logger transport_packagesLogger  = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    /** The one and only instance of this class. */
    private static final TransportPackageHelper INSTANCE  = new TransportPackageHelper();
    
    
    /**
     * Returns THE instance of this class.
     * 
     * @return the instance
     */
    public static TransportPackageHelper getBaseInstance()
    {
        // The instance is created eagerly in a static field, so every call returns the same
        // object. The static helpers below do not use it.
        return INSTANCE;
    }
    
    /** Singleton class --> Protected constructor. */
    
    protected TransportPackageHelper()
    {
    }
    
    
    // Returns the path segment between the first and the second dot, or null if there is none.
    public static String getItemTypeFromAttrPath(String attrPath)
    {
        String result = null;
        try
        {
            // Example: "root.item.name" gives beginIndex 5 and endIndex 9, so the result is
            // "item". With no dot, beginIndex becomes 0 and endIndex -1, so substring throws and
            // the catch leaves null. One dot ("a.b") fails the same way, because the second search
            // returns -1. A null path throws NullPointerException, which is also caught.
            int beginIndex = attrPath.indexOf('.') + 1;
            int endIndex = attrPath.indexOf('.', beginIndex);
            result = attrPath.substring(beginIndex, endIndex);
        }
        catch (RuntimeException ex)
        {
            transport_packagesLogger.info("Cannot get transport item type from attribute path", ex);
        }
        return result;
    }

    public static Attribute getAttributeFromDb(Session session, String bindName, String rootAttrName, String projectId)
    {
        Attribute result = null;
        // create iolet request
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", bindName);
        // The bind name selects the stored tree and txProjectID scopes it to a project.
        // rootAttrName is not sent; it only names the fallback root and appears in the log.
        request.setParameter("txProjectID", projectId);
        try
        {
            IoletResponse ioletResp = session.handleRequest(request);
            // Any failure, including a value that is not an Attribute and fails the cast, is
            // caught below and logged at info level, leaving result null.
            result = (Attribute) ioletResp.getValue();
        }
        catch (Exception ex)
        {
            transport_packagesLogger.info("Unexpected exception while reading an attribute tree from database, name={}, project={}", 
                                           ex, rootAttrName, projectId);
        }
        
        // When nothing was read, a new root named rootAttrName is created, so callers get a root
        // to fill instead of null.
        if (result == null)
        {
            result = BAO.Attribute().newAttribute(rootAttrName);
        }
        
        return result;
    }
    
    
    /**
     * Stores rootAttr under the bind name for the project. Exceptions and bad return codes are
     * only logged, so the caller gets no signal when a write fails.
     */
    public static void writeAttributeIntoDb(Session session, Attribute rootAttr, String bindName, String projectId)
    {
        IoletRequest ioletReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, 
                                                     "WriteUserAttribute",
                                                     rootAttr);
        ioletReq.setParameter("userattriolet.bindname", bindName);
        ioletReq.setParameter("txProjectID", projectId);
        try
        {
            IoletResponse ioletResp = session.handleRequest(ioletReq);
            // The iolet answers with an integer return code. Zero or a null value counts as
            // success; any other code is logged as a warning and the method still returns
            // normally.
            Integer respCode = (Integer) ioletResp.getValue();
            
            if (respCode != null && respCode.intValue() != 0)
            {
                transport_packagesLogger.warn("Problem occured while writing attribute into database " +
                                               "returnCode={} bindName={}, project={}", 
                                               respCode.intValue(), bindName, projectId);
            }
        }
        catch (Exception ex)
        {
            transport_packagesLogger.info("Unexpected exception while an attribute tree into database, bindName={}, project={}", 
                                           ex, bindName, projectId);
        }
    }
    
    /**
     * Returns the value of the attribute found by name below rootAttr, or null when the lookup
     * finds none.
     */
    public static String getUserAttributeValue(Attribute rootAttr, String name)
    {
        String result = null;
        Attribute dataAttr = BAO.Attribute().getAttributeByNameNoEx(rootAttr, name);
        if (dataAttr != null)
        {
            result = dataAttr.getValue();
        }
        return result;
    }
    
    /**
     * Uses the same lookup as getUserAttributeValue but returns the whole value array, or null
     * when the attribute is absent.
     */
    public static String[] getUserAttributeValues(Attribute rootAttr, String name)
    {
        String[] result = null;
        Attribute dataAttr = BAO.Attribute().getAttributeByNameNoEx(rootAttr, name);
        if (dataAttr != null)
        {
            result = dataAttr.getValues();
        }
        return result;
    }
    
    /**
     * The parsed number goes into the caller's MutableLong and the boolean reports success. result
     * is changed only on success, so a preset value acts as a default. Example: "42" sets 42 and
     * returns true, while "", a missing attribute or "4x2" return false and leave result
     * untouched. Digits beyond the long range also raise NumberFormatException and give false.
     */
    public static boolean getUserAttributeValueAsLong(Attribute rootAttr, String name, MutableLong result)
    {
        boolean success = false;
        String longStr = getUserAttributeValue(rootAttr, name);
        if (longStr != null && longStr.length() != 0)
        {
            try
            {
                result.setValue(Long.parseLong(longStr));
                success = true;
            }
            catch(NumberFormatException ex)
            {
                // Parse errors are printed to Console.ignore rather than to the transport logger.
                ex.printStackTrace(Console.ignore);
            }
        }
        return success;
    }
    
    /**
     * Only one leading slash is removed: "/a/b" becomes "a/b" and "//a" becomes "/a". Null, empty
     * and relative paths come back unchanged.
     */
    public static String removeFirstSlash(String path)
    {
        String result = path;
        if (path != null && path.length() != 0 && path.charAt(0) == '/')
        {
            result = result.substring(1);
        }
        return result;
    }
    
    public static String get5DigitsFormattedInt(int n)
    {
        // The pattern "00000" sets a minimum of five integer digits without capping them. For
        // example, 42 gives "00042", 123456 gives "123456" and -7 gives "-00007".
        DecimalFormat formatter = new DecimalFormat("00000");
        return formatter.format(n);
    }
    
    public static ListComponentModel getArchiveNamesListModel(WebletSession session, List<ZipArchiveNameEntry> archiveNameEntries)
    {
        // The TreeSet orders the entries by archive date, oldest first, using the comparator at
        // the end of this class.
        Set<ZipArchiveNameEntry> orderedEntries = new TreeSet<ZipArchiveNameEntry>(new ZipArchiveNameEntryComparator());
        orderedEntries.addAll(archiveNameEntries);
                        
        CisResourceBundle rsrc = session.getResourceBundle();
        // Only the title is resolved through the resource bundle here. The header keys "hdrName"
        // and "hdrDate" are handed to the model as they are.
        ListComponentModel result = new ListComponentModel(rsrc.get("titTransportPackageList"),
                                        new String[] { "hdrName", "hdrDate" } );
        // Each row has two columns of one cell each: the archive name, and its date centred in
        // column 1.
        result.setRowSpan(new int[] { 1, 1 });
        result.setColumnCSS(1, "ioWebFormTblDataCenter");
        result.setCancelButtonEnabled(true);
        
        // getDate is used as epoch milliseconds and shown in medium date and time style for the
        // session's GUI locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, session.getGuiLocale());
        Iterator<ZipArchiveNameEntry> iter = orderedEntries.iterator();
        while (iter.hasNext())
        {
            ZipArchiveNameEntry currentEntry = iter.next();
            ListComponentRowData.ListComponentCellData[][] cellData = new ListComponentRowData.ListComponentCellData[][]
            { 
                new ListComponentRowData.ListComponentCellData[]
                    { new ListComponentRowData.ListComponentCellData(currentEntry.getName(), null, true) },
                new ListComponentRowData.ListComponentCellData[]
                    { new ListComponentRowData.ListComponentCellData(dateFormat.format(new Date(currentEntry.getDate())), null, false) }                        
            };
            ListComponentRowData rowData = new ListComponentRowData(cellData);
            result.addRowData(rowData);
        }
        return result;
    }
    
    /**
     * Determines whether an asynchronous Import/Export shall be cancelled.
     * 
     * @param session active session
     * @param processInfoKey key of the async process
     * 
     * @return true, iff an Import/Export shall be cancelled.
     */
    public static boolean isImExCancelled(Session session, String processInfoKey)
    {
        boolean result = false;
                    
        // Without a key there is no process to look up, so the result is false and the session is
        // not consulted.
        if (processInfoKey != null)
        {
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            // When a stop has been requested, the status is set to "AsynchStopped" here. The
            // caller then only needs to test the return value. The status is written again on
            // every call that sees the flag.
            result = processInfo.getShallStop();
            if (result)
            {
                processInfo.setStatus("AsynchStopped");
            }
        }
        return result;
    }
    
    public static ListComponentModel createImportActionList(String title, String[] columnHeader, 
                                                            ListComponentRowData.ListComponentCellData firstColumn,
                                                            List<ListComponentRowData.ListComponentCellData> secondColumn)
    {
        ListComponentModel result = new ListComponentModel(title, columnHeader);
        // The first column's single cell spans as many rows as the second column has cells, so it
        // sits beside all of them. With three action cells, the row span is {3, 1}.
        result.setRowSpan(new int[] { secondColumn.size(), 1 });                    
        ListComponentRowData.ListComponentCellData[][] columnData = new ListComponentRowData.ListComponentCellData[2][];
        columnData[0] = new ListComponentRowData.ListComponentCellData[]{firstColumn};
        columnData[1] = secondColumn.toArray(new ListComponentRowData.ListComponentCellData[secondColumn.size()]);
        ListComponentRowData rowData = new ListComponentRowData(columnData);
        result.addRowData(rowData);
        
        return result;
    }
    
    public static void addTextfieldImportAction(ListComponentModel listModel, String looseEndName, 
                                                String resourceKey, int size, int maxLength, boolean isPassword, String value)
    {
        ListComponentRowData.ListComponentCellData[][] columnData = new ListComponentRowData.ListComponentCellData[2][];
        // Column 0 holds a label cell built from looseEndName and resourceKey, and column 1 holds
        // a text field named looseEndName. Each call therefore appends one label-and-field row.
        ListComponentRowData.ListComponentCellData firstColumn = new ListComponentRowData.ListComponentCellData(looseEndName, resourceKey, false, true);        
        columnData[0] = new ListComponentRowData.ListComponentCellData[]{firstColumn};
        ListComponentRowData.ListComponentCellData secondColumn = 
        	new ListComponentRowData.TextfieldCellData(looseEndName, size, maxLength, isPassword, value);
        columnData[1] = new ListComponentRowData.ListComponentCellData[]{secondColumn};
        ListComponentRowData rowData = new ListComponentRowData(columnData);
        listModel.addRowData(rowData);
    }
    
    public static void addTextfieldImportAction(ListComponentModel listModel, String fieldName, 
                                                int size, int maxLength, boolean isPassword, String value)
    {
        // Unlike the overload above, this row has a single column holding only the text field,
        // with no label cell.
        ListComponentRowData.ListComponentCellData[][] columnData = new ListComponentRowData.ListComponentCellData[1][];
        ListComponentRowData.ListComponentCellData secondColumn = 
        	new ListComponentRowData.TextfieldCellData(fieldName, size, maxLength, isPassword, value);
        columnData[0] = new ListComponentRowData.ListComponentCellData[]{secondColumn};
        ListComponentRowData rowData = new ListComponentRowData(columnData);
        listModel.addRowData(rowData);
    }
    
    public static ListComponentModel getInitialListModelForTextFieldImportActions(String title, String[] columnHeaders)
    {
        ListComponentModel listCompModel = new ListComponentModel(title, columnHeaders);
        // Row span {1, 1} matches the two-column, one-cell-per-column rows appended by the first
        // addTextfieldImportAction overload. The OK button is enabled here, whereas the archive
        // list enables Cancel.
        listCompModel.setRowSpan(new int[] { 1, 1 });
        listCompModel.setOkButtonEnabled(true);
        return listCompModel;
    }

    
    public static String getProjectFromTransportItemAttr(Attribute itemAttr)
    {
        // The transport item attribute should have a "project" child; a missing one is treated
        // like a missing project name.
        Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "project");
        String result = (projectAttr != null) ? projectAttr.getValue() : null;
        // An empty, missing or unknown project name is replaced by the default project and written
        // back into the "project" child if there is one, so the item is corrected in place.
        if ((result == null) || (result.length() == 0) 
            || ! ProjectPropertyUtils.getProjectNames().contains(result))
        {
            result = ProjectPropertyUtils.getDefaultProject();
            if (projectAttr != null)
            {
                projectAttr.setValue(result);
            }
        }
        return result;
    }
    
    // Inline function for placeholder
    
    public static InlineFunctionParser createInlineFunctionParser(CoaSession coaSession, String moduleName)
    {        
    	Session session = null;
    	// A null CoaSession yields a null Session, which the overload below still passes into the
    	// parser data.
    	if (coaSession != null)
    	{
    		SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
     		// The real Session is obtained from the SessionHelper that DSHelperProvider supplies
     		// for the CoaSession.
     		session = sessionHelper.getRealSession(coaSession);
    	}
    	return createInlineFunctionParser(session, moduleName);
    }
    
    public static InlineFunctionParser createInlineFunctionParser(Session session, String moduleName)
    {        
    	ParameterHandler contextHandler = new MapParameterHandler();
    	// Two context parameters are set. moduleDir is the absolute path of modules/<moduleName>
    	// under FileNames.getWebInfDir(), and docuDir is the absolute path of docu under the web
    	// app base directory.
    	contextHandler.setParameter(
    			"moduleDir",
    			FileAccessUtils.createFile(
    					FileNames.getWebInfDir(),
    					new String[] { "modules", moduleName}
    			).getAbsolutePath()
    	);
    	contextHandler.setParameter(
    			"docuDir",
    			FileAccessUtils.createFile(
    					FileNames.getWebAppBaseDir(),
    					new String[] { "docu" }
    			).getAbsolutePath()
    	);    	
    	// The parser receives the session wrapped in BasicInlineFunctionParserDatas together with
    	// the handler holding moduleDir and docuDir.
    	return InlineFunctionUtils.createInlineFunctionParser(
    			new ContextData(
    					new BasicInlineFunctionParserDatas(session),
    					contextHandler
    			)
    	);
    }
    
    public static List<String> getPlaceHolderList(AttributeDialogHelper dialogHelper)
    {
    	List<String> list = new ArrayList<String>();
    	// Placeholders are read from the attribute edited by the root dialog, so a call from any
    	// nested dialog sees the same "ref_placeholder" children.
    	AttributeDialogHelper rootParentDialog = dialogHelper.getRootParent();
    	Attribute rootParent = rootParentDialog.getEditAttribute();
    	Attribute placeHolder = BAO.Attribute().getAttributeByNameNoEx(rootParent, "ref_placeholder");
    	if(placeHolder != null)
    	{
    		Iterator<Attribute> iter = placeHolder.childsIterator();
    		while(iter.hasNext()){
    			
    			// Names are collected in child order and duplicates are kept. Without a
    			// "ref_placeholder" attribute, the list is empty.
    			String plcName = BAO.Attribute().getChildValueNoEx(iter.next(), "placeholder_name");
    			list.add(plcName);
    		}
    	}
    	
    	return list;
    }
    
    public static Map<String, String> getPlaceHolderMap(AttributeDialogHelper dialogHelper)
    {
    	Map<String, String> map = new HashMap<String, String>();
    	AttributeDialogHelper rootParentDialog = dialogHelper.getRootParent();
    	Attribute rootParent = rootParentDialog.getEditAttribute();
    	Attribute placeHolder = BAO.Attribute().getAttributeByNameNoEx(rootParent, "ref_placeholder");
    	if(placeHolder != null)
    	{
    		Iterator<Attribute> iter = placeHolder.childsIterator();
    		while(iter.hasNext()){
    			Attribute attr = iter.next();
    			// The map is keyed by placeholder_name with placeholder_type as the value. If two
    			// children share a name, the later child's type replaces the earlier one.
    			String plcName = BAO.Attribute().getChildValueNoEx(attr, "placeholder_name");
    			String plcType = BAO.Attribute().getChildValueNoEx(attr, "placeholder_type");
    			map.put(plcName, plcType);
    		}
    	}
    	
    	return map;
    }
    
    @RevisionInfo(revision="$Revision: 68070 $", name="$Name: 16.0.0.687_201612052302 $")
    private static class ZipArchiveNameEntryComparator implements Comparator<ZipArchiveNameEntry>
    {
        @Override
        public int compare(ZipArchiveNameEntry entry1, ZipArchiveNameEntry entry2)
        {
            // Returns -1 when entry1 has the earlier date, 1 when it has the later date, and 0
            // otherwise. The long dates are compared directly instead of being subtracted.
            int result = 0;
            if (entry1.getDate() < entry2.getDate())
            {
                result = -1;
            }
            else if (entry1.getDate() > entry2.getDate())
            {
                result = 1;
            }
            return result;
        }
    }
}
