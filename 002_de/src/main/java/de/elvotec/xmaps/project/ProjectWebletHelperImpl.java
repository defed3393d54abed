/*
 * Builds the weblet form rows for choosing a repository and database instance for a project and
 * its optional archive, and checks those choices before a project is created or imported.
 * Repository lists, repository configurations and instance connection checks all come from iolet
 * requests sent through the session. checkLsdbInstance gathers the names, runs the name and
 * instance checks, and shows a message whose buttons may point to the create-instance or
 * create-tables actions, which doExecCreateInstance and doExecCreateTables turn into progress
 * pages. For transport packages, updateProjectPropertiesMap resolves a repository and a free
 * instance name for every project that is to be created. config must run before
 * checkDBInstanceName, because it sets the naming pattern that the check compiles.
 */
package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.DeclarationAction;
import com.weldero.deliveryserver.clustercommunication.model.EventDeclarationAction;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeBao;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.dialog.LsRepositoryOajdo;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.AttributeDialogData;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelectOption;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.lsrepository.LsRepository;
import de.elvotec.idea.lsrepository.LsRepositoryHelper;
import de.elvotec.idea.lsrepository.LsdbInstance;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.api.CipherContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.transport.ImportResult;
import de.elvotec.xmaps.transport.TransportPackageController;
import de.elvotec.xmaps.transport.itemimpl.ProjectDBProperties;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Helper for weblets and projecthandler. This class contains weblet specific
 * and database specific code.
 */

@RevisionInfo(revision = "$Revision: 68412 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectWebletHelperImpl implements ProjectConstants, ProjectWebletHelper {

    /** Member holding a logger for this instance. */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** Member holding the suffix to mark an archive instance. */
    private static final String ARCHIVEINSTANCE_SUFFIX = "_archv";

    /** Member holding the default value for project database names. */
    private static final String NAME_REGEX = "[a-zA-Z0-9_]{1,2048}";

    /** Member holding a key for the new project status. */
    private static final String OPT_NEW_PROJECT = "optNewProject";

    /** Member holding a key for an import status. */
    private static final String OPT_IMPORT_PROJECT = "optImportProject";

    /** Error code that offers creating the instance. */
    private static final String XP_R0035E = "XPR0035E";

    /** Error code that offers creating the tables. */
    private static final String XP_R0034E = "XPR0034E";

    /** Parameter prefix for create instance tasks. */
    private static final String CREATE_PREFIX = "create.";

    /** Member holding a pattern for database instance names. */
    private String dbNamePattern;

    /**
     * Passes the check straight to the database service and returns its answer unchanged.
     */
    public boolean databaseExists(DBIdent dbIdent) throws Exception {
        boolean result = DatabaseServiceImpl.databaseExists(dbIdent);
        return result;
    }

    /**
     * Builds the repository drop-down from the names the repository iolet returns; the four flags
     * ask it to leave out inactive repositories and JNDI datasources already in use, and to add
     * and mark unused ones.
     */
    public WebFormSelect getRepositorySelectBox(boolean archive, WebletSession session, String paramName,
            Map<String, String[]> param) throws Exception {
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetRepositoryNames", null);
        request.setParameter("filter-inactive", "true");
        // Filter already used JNDI datasources
        request.setParameter("filter-used-jndi", "true");
        // append also unused JNDI datasources to JNDI repositories
        request.setParameter("add-jndi-datasources", "true");
        request.setParameter("mark-jndi", "true");
        // the default value from repository and/or instance come
        // from engine property or from existing repositories
        IoletResponse response = session.handleRequest(request);
        // build parameter for project from archive don't display a default
        // repository
        String defaultRepositoryName;
        // An archive list starts on the "--" entry so that no archive repository is preselected; a
        // project list takes the default name from the iolet response.
        if (archive) {
            defaultRepositoryName = "--";
        } else {
            defaultRepositoryName = (String) response.getParameter("defaultRepositoryName");
        }
        // build new webform element
        WebFormSelect connectorBox = new WebFormSelect(session, paramName, defaultRepositoryName, param);
        if (archive) {
            connectorBox.addOption("--", "--");
        }

        // The response value is cast unchecked to a list of names, so the iolet must return a List
        // of String here.
        List<String> repositoryNames = (List<String>) response.getValue();
        for (String repositoryName : repositoryNames) {
            // A marked JNDI entry keeps its label but gets a value prefixed with jndi_, e.g. "X
            // (JNDI datasource)" posts as "jndi_X (JNDI datasource)"; appendRepositorySelectRows
            // tests that prefix and getJNDIrepository strips it again.
            if (repositoryName.endsWith(" (JNDI datasource)")) {
                connectorBox.addOption("jndi_" + repositoryName, repositoryName);
            } else {
                connectorBox.addOption(repositoryName, repositoryName);
            }
        }

        // Any change of the selection submits the form with the btRefresh argument, so the
        // dependent rows, such as the instance prefix, are built again for the new repository.
        connectorBox.setEventHandler("onChange", "localSubmit", new String[] { "'btRefresh'", "''" });

        return connectorBox;
    }

    /**
     * Same as the three-argument form with jndiPrefix false, so JNDI entries keep their plain name
     * as value.
     */
    public String[][] getRepositorySelectBoxValues(boolean archive, WebletSession session) {
        return getRepositorySelectBoxValues(archive, session, false);
    }

    /**
     * Returns {value, label} pairs in the same order as the select box; if the iolet request
     * fails, the error is only logged and the pairs gathered so far are returned, which is just
     * {"--","--"} for an archive list and empty otherwise.
     */
    public String[][] getRepositorySelectBoxValues(boolean archive, WebletSession session, boolean jndiPrefix) {
        List<String[]> result = new ArrayList<String[]>();
        if (archive) {
            result.add(new String[] { "--", "--" });
        }

        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetRepositoryNames", null);
        request.setParameter("filter-inactive", "true");
        // Filter already used JNDI datasources
        request.setParameter("filter-used-jndi", "true");
        // append also unused JNDI datasources to JNDI repositories
        request.setParameter("add-jndi-datasources", "true");
        request.setParameter("mark-jndi", "true");

        // the default value from repository and/or instance come
        // from engine property or from existing repositories
        try {
            IoletResponse response = session.handleRequest(request);
            List<String> repositoryNames = (List<String>) response.getValue();
            for (String repositoryName : repositoryNames) {
                if (jndiPrefix && repositoryName.endsWith(" (JNDI datasource)")) {
                    result.add(new String[] { "jndi_" + repositoryName, repositoryName });
                } else {
                    result.add(new String[] { repositoryName, repositoryName });
                }
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
        }

        // The second dimension given here is only a size hint; the rows are the two-element arrays
        // added above.
        return result.toArray(new String[result.size()][2]);
    }

    public void appendRepositorySelectRows(CisResourceBundle rsrc, WebletSession session, WebFormTable createTable,
            Map<String, String[]> param, String css, boolean archive, boolean instanceOnly) throws Exception {
        appendRepositorySelectRows(rsrc, session, createTable, param, css, archive, instanceOnly, true);
    }

    /**
     * Appends label and field rows for the project repository, its instance prefix, the instance
     * name and, when archive is set, the archive checkbox, archive repository, archive prefix and
     * archive instance; instanceOnly leaves out the repository and prefix rows.
     */
    public void appendRepositorySelectRows(CisResourceBundle rsrc, WebletSession session, WebFormTable createTable,
            Map<String, String[]> param, String css, boolean archive, boolean instanceOnly,
            boolean isArchiveFastObjectsEmbedded) throws Exception {

        boolean jndirepo = false;
        boolean jndirepoarchive = false;

        // A null param map means nothing has been posted yet, so both JNDI flags stay false unless
        // the single-option check below sets the project one.
        if (param != null) {
            String[] selectedrepos = param.get(".lsrepository");
            if (selectedrepos != null && selectedrepos.length >= 1) {
                String selectedrepo = selectedrepos[0];
                if (selectedrepo.startsWith("jndi_")) {
                    jndirepo = true;
                }
            }
            String[] selectedrepoarchives = param.get(".lsarchiverepository");
            if (selectedrepoarchives != null && selectedrepoarchives.length >= 1) {
                String selectedrepoarchive = selectedrepoarchives[0];
                if (selectedrepoarchive.startsWith("jndi_")) {
                    jndirepoarchive = true;
                }
            }
        }

        // append project repository label
        if (!instanceOnly) {
            createTable.createAndAppendCell(rsrc.get("hfl_prj_lsrepository"), css);

            WebFormSelect selectbox = getRepositorySelectBox(false, session, ".lsrepository", param);
            // When the list has only one option, the browser will always post that option, so a
            // JNDI value there counts as selected even before the first submit.
            if (selectbox.getChildsSize() == 1) {
                Iterator<WebFormElement> iter = selectbox.childIterator();
                WebFormSelectOption option = (WebFormSelectOption) iter.next();
                String optionval = option.getValue();
                if (!BasicStringTool.isEmptyString(optionval) && optionval.startsWith("jndi_")) {
                    jndirepo = true;
                }
            }

            createTable.createAndAppendCell(selectbox);
            createTable.appendRow();

            // append instance prefix
            createTable.createAndAppendCell(rsrc.get("hfl_prj_instancePrefix"), css);

            // With nothing posted, the first option stands in for the selection, because that is
            // what the browser shows as chosen.
            String repo = getParameterValue(param, ".lsrepository");
            if (BasicStringTool.isEmptyString(repo)) {
                WebFormSelectOption firstOption = selectbox.getFirstOption();
                if (firstOption != null) {
                    repo = firstOption.getValue();
                }
            }
            // A missing prefix is shown as an empty cell, so the row layout stays the same.
            String instPrefix = getInstancePrefix(repo);
            if (instPrefix == null) {
                instPrefix = "";
            }
            createTable.createAndAppendCell(instPrefix);
            createTable.appendRow();

        }
        // A selected JNDI repository gets no instance name row.
        if (!jndirepo) {
            // append repository instance label
            createTable.createAndAppendCell(rsrc.get("hfl_prj_lsdbinstance"), css);
            createTable.createAndAppendCell(new WebFormInput(".lsdbinstance", 30, 60, "", param));
            createTable.appendRow();
        }
        if (archive) {
            // append project archive active label
            createTable.createAndAppendCell(rsrc.get("hfl_prj_lsarchiveactive"), css);

            // The archive checkbox also submits on change, so the archive repository select and
            // instance field are rebuilt enabled or disabled.
            WebFormCheckbox webFormCheckbox = new WebFormCheckbox(".lsarchiveactive", "true", "", param);
            createTable.createAndAppendCell(webFormCheckbox);

            webFormCheckbox.setEventHandler("onChange", "localSubmit", new String[] { "'btRefresh'", "''" });

            MapParameterHandler mapParameterHandler = new MapParameterHandler(param);
            // Without posted parameters the archive counts as inactive, so on first display the
            // archive select comes up disabled.
            boolean archivActive = param != null && BasicStringTool.isPositive(mapParameterHandler
                    .getParameter(".lsarchiveactive"));

            createTable.appendRow();

            if (!instanceOnly) {
                // append project archive database label
                createTable.createAndAppendCell(rsrc.get("hfl_prj_lsarchiverepository"), css);

                WebFormSelect selectboxA = getRepositorySelectBox(true, session, ".lsarchiverepository", param);
                if (!archivActive) {
                    selectboxA.setDisable();
                }
                createTable.createAndAppendCell(selectboxA);
                createTable.appendRow();

                // append instance prefix
                createTable.createAndAppendCell(rsrc.get("hfl_prj_instancePrefix_archive"), css);

                String repoA = getParameterValue(param, ".lsarchiverepository");
                if (BasicStringTool.isEmptyString(repoA)) {
                    WebFormSelectOption firstOptionA = selectboxA.getFirstOption();
                    if (firstOptionA != null) {
                        repoA = firstOptionA.getValue();
                    }
                }
                // Same prefix lookup as for the project repository; "--" or an empty value gives
                // no prefix and an empty cell.
                String instPrefixA = getInstancePrefix(repoA);
                if (instPrefixA == null) {
                    instPrefixA = "";
                }
                createTable.createAndAppendCell(instPrefixA);
                createTable.appendRow();
            }

            // The archive instance row is shown only when the embedded flag is set and the chosen
            // archive repository is not a JNDI one; the field is given the inverse of the checkbox
            // state.
            if (isArchiveFastObjectsEmbedded) {
                if (!jndirepoarchive) {
                    // append project archive instance label
                    createTable.createAndAppendCell(rsrc.get("hfl_prj_lsdbarchiveinstance"), css);
                    createTable.createAndAppendCell(new WebFormInput(".lsdbarchiveinstance", 30, 60, !archivActive,
                            "", param));
                    createTable.appendRow();
                }
            }

        }
    }

    /**
     * Starts from isArchiveActive; when a real archive repository (not null and not "--") is
     * stored, the result also requires non-empty repository and archive instance names. With no
     * repository or "--" stored, an active archive still counts as set.
     */
    public boolean isArchiveSet(Attribute currentItem) {
        boolean isArchiveSet = isArchiveActive(currentItem);
        if (isArchiveSet) {
            ParameterHandler handler = new AttributeParameterHandler(currentItem, AttributeConstants.Source.REGISTRY);
            String archiveRepositoryName = handler.getParameter("lsarchiverepository");

            if ((archiveRepositoryName != null) && !("--".equals(archiveRepositoryName))) {
                String archiveInstanceName = handler.getParameter("lsdbarchiveinstance");
                isArchiveSet = (archiveInstanceName != null) && (archiveRepositoryName.length() != 0)
                        && (archiveInstanceName.length() != 0);
            }

        }

        return isArchiveSet;
    }

    /**
     * Reads lsarchiveactive from the item's registry values; any value that BasicStringTool does
     * not treat as negative makes the archive active.
     */
    public boolean isArchiveActive(Attribute currentItem) {
        ParameterHandler handler = new AttributeParameterHandler(currentItem, AttributeConstants.Source.REGISTRY);
        boolean result = !BasicStringTool.isNegative(handler.getParameter("lsarchiveactive"));
        return result;
    }

    /**
     * Returns true when all checks pass; otherwise it shows a message for the first failing check
     * and returns false. Names come from the edited attribute when a dialog helper is given
     * (existing project) or from request parameters under paramPrefix (new project). The checks
     * run in this order: project and archive pair must differ, instance names must be valid
     * attribute names, then checkInstance for the project and for an active archive.
     */
    public boolean checkLsdbInstance(WebletInterface weblet, WebletSession session, DSWebletRequest req,
            DSWebletResponse resp, String cancelAction, String cancelButton, String redoButton,
            AttributeDialogHelper attrDiagHelper, Map<String, Serializable> internalUrlParam, String paramPrefix,
            String webletAlias) throws Exception {
        // get item parameters
        String prjName;
        String lsRepositoryName;
        boolean lsArchiveRepositoryActive;
        String lsdbInstanceName;
        String lsArchiveRepositoryName;
        // Stays null whenever the archive repository is "--", so no archive instance is read or
        // checked in that case.
        String lsdbArchiveInstanceName = null;

        if (attrDiagHelper != null) {
            // get data from project property
            AttributeDialogData data = attrDiagHelper.getDialogData();
            Attribute editAttr = data.getEditEntry();
            prjName = editAttr.getName();
            lsRepositoryName = BAO.Attribute().getChildValueNoEx(editAttr, "lsrepository");
            String path = BAO.Attribute().getPath(editAttr);

            // A selected JNDI datasource arrives with its marker suffix, e.g. "Repo (JNDI
            // datasource)" becomes "Repo"; the stripped name is written back to the attribute and
            // to the request parameter, and a repository attribute is forced from that datasource.
            if (!BasicStringTool.isEmptyString(lsRepositoryName) && lsRepositoryName.endsWith(" (JNDI datasource)")) {
                lsRepositoryName = lsRepositoryName.substring(0, lsRepositoryName.length()
                        - " (JNDI datasource)".length());
                Attribute repoattr = BAO.Attribute().getChildByNameNoEx(editAttr, "lsrepository");
                repoattr.setValue(lsRepositoryName);
                // The request parameter uses the attribute path as key, so later code that reads
                // the request sees the same stripped name.
                req.setParameter(path + '.' + "lsrepository", lsRepositoryName);
                LsRepositoryHelper.forceRepositoryAttributeFromJNDIDatasource(session, lsRepositoryName);
            }

            lsArchiveRepositoryActive = BasicStringTool.isPositive(BAO.Attribute().getChildValueNoEx(editAttr,
                    "lsarchiveactive"));
            lsdbInstanceName = BAO.Attribute().getChildValueNoEx(editAttr, "lsdbinstance");
            lsArchiveRepositoryName = BAO.Attribute().getChildValueNoEx(editAttr, "lsarchiverepository");

            if (!BasicStringTool.isEmptyString(lsArchiveRepositoryName)
                    && lsArchiveRepositoryName.endsWith(" (JNDI datasource)")) {
                lsArchiveRepositoryName = lsArchiveRepositoryName.substring(0, lsArchiveRepositoryName.length()
                        - " (JNDI datasource)".length());
                Attribute archiverepoattr = BAO.Attribute().getChildByNameNoEx(editAttr, "lsarchiverepository");
                archiverepoattr.setValue(lsArchiveRepositoryName);
                req.setParameter(path + '.' + "lsarchiverepository", lsArchiveRepositoryName);
                // The extra true asks the helper to build the repository attribute from the
                // archive datasource.
                LsRepositoryHelper.forceRepositoryAttributeFromJNDIDatasource(session, lsArchiveRepositoryName, true);
            }

            if (!"--".equals(lsArchiveRepositoryName)) {
                lsdbArchiveInstanceName = BAO.Attribute().getChildValueNoEx(editAttr, "lsdbarchiveinstance");
            }
        } else {
            // get data from parameter (new project)
            prjName = req.getParameter("txNewAttrTitle");
            if (prjName == null) {
                // fall back to the project name parameter
                prjName = req.getParameter("xmaps.project.name");
            }
            lsRepositoryName = req.getParameter(paramPrefix + "lsrepository");
            // No posted selection means the form showed a single option; the first value with the
            // jndi_ prefix is taken, matching what the select box would have posted.
            if (lsRepositoryName == null) {
                // no selection posted, use the first option as the form does
                String[][] repositories = getRepositorySelectBoxValues(false, session, true);
                if (repositories.length > 0) {
                    lsRepositoryName = repositories[0][0];
                }
            }
            lsdbInstanceName = req.getParameter(paramPrefix + "lsdbinstance");
            lsArchiveRepositoryActive = BasicStringTool
                    .isPositive(req.getParameter(paramPrefix + "lsarchiveactive"));
            lsArchiveRepositoryName = req.getParameter(paramPrefix + "lsarchiverepository");

            if (!"--".equals(lsArchiveRepositoryName)) {
                lsdbArchiveInstanceName = req.getParameter(paramPrefix + "lsdbarchiveinstance");
            }

        }

        // Holds {Message, Integer type, positive URL or null} from the first failing check; it
        // stays null while all checks pass, and each later check runs only while it is null.
        Object response[] = null;

        // project and archive instance must differ
        if (StringUtils.equals(lsRepositoryName, lsArchiveRepositoryName)
                && StringUtils.equals(lsdbInstanceName, lsdbArchiveInstanceName)) {
            // database names equals
            CisResourceBundle rsrc = session.getResourceBundle();
            // Type 0 and no positive URL, so the message's positive button leads back to the
            // cancel action.
            response = new Object[] { new Message(0, 0, "XPR0023I", rsrc.get("strLsdbInstancenamesEquals")),
                    0, null };
        }

        if (response == null && lsdbInstanceName != null) {
            // Creating a throwaway attribute from the name checks it against the attribute naming
            // rules; the AttributeException code serves as both message code and resource key.
            try {
                // check instance name
                BAO.Attribute().newAttribute(lsdbInstanceName);
            } catch (AttributeException ex) {
                CisResourceBundle rsrc = session.getResourceBundle();
                response = new Object[] { new Message(0, 0, ex.getCode(), rsrc.get(ex.getCode())), 0, null };
            }
        }

        // The archive instance name is checked only for an active archive with a real archive
        // repository, since otherwise its name stays null.
        if (lsArchiveRepositoryActive && response == null && lsdbArchiveInstanceName != null) {
            try {
                // check instance name
                BAO.Attribute().newAttribute(lsdbArchiveInstanceName);
            } catch (AttributeException ex) {
                CisResourceBundle rsrc = session.getResourceBundle();
                response = new Object[] { new Message(0, 0, ex.getCode(), rsrc.get(ex.getCode())), 0, null };
            }
        }

        // check project database
        if (response == null) {
            response = checkInstance(session, req, internalUrlParam, prjName, lsRepositoryName, lsdbInstanceName,
                    "project", redoButton, webletAlias);
        }

        // check archive database
        if (response == null && lsArchiveRepositoryActive && lsArchiveRepositoryName != null
                && lsArchiveRepositoryName.length() > 0 && !"--".equals(lsArchiveRepositoryName)) {
            // The archive is checked only when it is active and has a repository other than empty
            // or "--".
            response = checkInstance(session, req, internalUrlParam, prjName, lsArchiveRepositoryName,
                    lsdbArchiveInstanceName, "archive", redoButton, webletAlias);
        }

        // show message
        if (response != null) {
            Message message = (Message) response[0];
            int type = (Integer) response[1];
            String positiveURL = (String) response[2];
            MessageWebletParam msgParam = new MessageWebletParam(type, message, 0);
            // Without a URL from checkInstance, the positive button does the same as the negative
            // one: it returns to cancelAction, carrying cancelButton when one is given.
            if (positiveURL == null) {
                if (cancelButton != null) {
                    internalUrlParam.put("button", cancelButton);
                }
                positiveURL = WebletSessionUtils.buildUrl(session, webletAlias, cancelAction, internalUrlParam);
            }

            msgParam.setPositiveUrl(positiveURL);
            // internalUrlParam is the caller's map and is changed here, so the negative URL below
            // also carries the cancel button.
            if (cancelButton != null) {
                internalUrlParam.put("button", cancelButton);
            }

            String returnURL = req.getParameter("txReturnURL");

            // A posted txReturnURL marks an import; without it the status text shows a new
            // project.
            String statusKey = OPT_IMPORT_PROJECT;
            if (returnURL == null) {
                statusKey = OPT_NEW_PROJECT;
            }

            CisResourceBundle rsrc = session.getResourceBundle();
            msgParam.setStatusProject(rsrc.get(statusKey));

            msgParam.setNegativeUrl(WebletSessionUtils.buildUrl(session, webletAlias, cancelAction, internalUrlParam));

            WebletResponseUtils.showMessage(session, req, resp, weblet.getWebletType(), msgParam);
        }

        return response == null;
    }

    /**
     * Sends the same cluster notification as a delete.
     */
    public void invokeAfterImportOperations(String project) {
        invokeAfterDeleteOperations(project);
    }

    /**
     * Bundles an event declaration action and a declaration action for the project into one
     * notification and dispatches it to the cluster.
     */
    public void invokeAfterDeleteOperations(String project) {
        ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
        actionNotification.add(new EventDeclarationAction());
        actionNotification.add(new DeclarationAction(project));
        ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
    }

    /**
     * Member checks a pair of repository, instance and type.
     * 
     * @param session
     *            active session
     * @param req
     *            actual request
     * @param urlParam
     *            holding url parameter
     * @param prjName
     *            name of the project
     * @param lsRepositoryName
     *            name of the database
     * @param lsdbInstanceName
     *            name of the instance
     * @param instanceType
     *            type of the instance
     * @param redoButton
     *            name of redo button
     * @param webletAlias
     *            the actual weblet alias
     * @return return an array with arguments for show messages
     * @throws Exception
     *             exception check instance connection
     */
    private Object[] checkInstance(WebletSession session, DSWebletRequest req, Map<String, Serializable> urlParam,
            String prjName, String lsRepositoryName, String lsdbInstanceName, String instanceType, String redoButton,
            String webletAlias) throws Exception {
        CisResourceBundle rsrc = session.getResourceBundle();
        Message message = null;
        String positiveURL = null;
        int type = 0;

        LsRepository repository = getLsRepository(session, lsRepositoryName);
        // An unknown repository gives XPR0030F with its {repository} placeholder filled; type
        // stays 0 and no URL is set.
        if (repository == null) {
            StringTool st = new StringTool(rsrc.get("XPR0030F"));
            st.replace("{repository}", lsRepositoryName);
            message = new Message(2, 2, "XPR0030F", st.toString());
        } else {
            LsdbInstance instance = repository.instances.get(lsdbInstanceName);

            // An existing instance of another type is refused; both type names are read from the
            // hfl_lsrepo_instances.type.<type> resource keys. An instance whose usage equals this
            // project passes with no message.
            if (instance != null && !instanceType.equals(instance.type)) {
                StringTool st = new StringTool(rsrc.get("XPR0032F"));
                st.replace("{instance}", lsdbInstanceName);
                st.replace("{type}", rsrc.get("hfl_lsrepo_instances.type." + instance.type));
                st.replace("{type2}", rsrc.get("hfl_lsrepo_instances.type." + instanceType));
                message = new Message(2, 2, "XPR0032F", st.toString());
            } else if (instance != null && prjName.equals(instance.usage)) {
                // everything is ok
            } else if (instance != null && instance.usage != null && instance.usage.length() > 0) {
                // instance used
                StringTool st = new StringTool(rsrc.get("XPR0031F"));
                st.replace("{instance}", lsdbInstanceName);
                st.replace("{repository}", lsRepositoryName);
                st.replace("{project}", instance.usage);
                message = new Message(2, 2, "XPR0031F", st.toString());
            } else {
                // An instance that is not known yet or has no usage is checked through the iolet;
                // a null message means the connection check passed.
                message = checkInstanceConnection(session, repository, lsdbInstanceName, instanceType);
                // Some additional messages for more detailed information for
                // admin
                if (message != null) {
                    // These two codes offer to create the missing instance or tables: the create.*
                    // parameters and a copy of the posted parameters under createinstanceparams in
                    // the session are prepared, and type becomes 2.
                    if (message.getCode().equals(XP_R0035E) || message.getCode().equals(XP_R0034E)) {
                        // A copy is made so that the caller's URL parameter map does not get the
                        // create.* entries.
                        Map<String, Serializable> param = new HashMap<String, Serializable>(urlParam);
                        param.put(CREATE_PREFIX + "lsrepository", lsRepositoryName);
                        param.put(CREATE_PREFIX + "lsdbinstance", lsdbInstanceName);
                        param.put(CREATE_PREFIX + "type", instanceType);
                        param.put(CREATE_PREFIX + "redobutton", redoButton);
                        session.putValue("createinstanceparams", new HashMap<String, String[]>(req.getParameterTable()));
                        type = 2;

                        // Creating tables needs ADMIN or ALTER permission, while creating the
                        // instance itself needs ADMIN; with that permission the message asks
                        // XPR0032Q and the positive button leads to the matching create action.
                        if (message.getCode().equals(XP_R0034E)
                                && (repository.getPermission() == LsRepository.Permission.ADMIN
                                        || repository.getPermission() == LsRepository.Permission.ALTER)) {
                            // add confirmation message
                            message.setText(message.getText() + "\n\n" + rsrc.get("XPR0032Q"));
                            positiveURL = WebletSessionUtils.buildUrl(session, webletAlias, "create tables", param);
                        } else if (message.getCode().equals(XP_R0035E)
                                && repository.getPermission() == LsRepository.Permission.ADMIN) {
                            // add confirmation message
                            message.setText(message.getText() + "\n\n" + rsrc.get("XPR0032Q"));
                            positiveURL = WebletSessionUtils.buildUrl(session, webletAlias, "create instance", param);
                        } else {
                            // Without the needed permission, the project DDL script is filled in
                            // for this instance and written to a file, and its absolute path is
                            // added to the message; type goes back to 0 and no positive URL is
                            // set, so the user can only cancel.
                            String script = repository.getScript("project");
                            LsdbInstance lsdbInstance = repository.newLsdbInstance(lsdbInstanceName, "project");
                            // fill the placeholders of the DDL script
                            script = DatabaseFactoryUtils.replacePlaceholders(script, lsdbInstance, true);
                            File ddlScript = DatabaseFactoryUtils.writeDdlScript("project." + lsdbInstanceName, script);
                            message.setText(message.getText() + "\n\n"
                                    + rsrc.get("SendDdlScript").replace("{ddlscript}", ddlScript.getAbsolutePath()));
                            type = 0;
                            positiveURL = null;
                        }
                    } else if (!message.getCode().equals(XP_R0034E)) {
                        message.setText(message.getText() + "\n\n" + rsrc.get("XPR0033I"));
                    }
                }
            }
        }

        // A null result tells checkLsdbInstance that this instance passed.
        Object[] result = (message == null) ? null : new Object[] { message, type, positiveURL };

        return result;
    }

    public LsRepository.Permission getRepositioryPermission(WebletSession session, String lsRepositoryName)
            throws Exception {
        // The repository is cast to the LsRepositoryOajdo implementation and must be found for its
        // permission to be read.
        LsRepositoryOajdo repository = (LsRepositoryOajdo) getLsRepository(session, lsRepositoryName);
        return repository.getPermission();
    }

    /**
     * Shows a progress message whose action URL calls the "ddl" action with the given button and a
     * fresh process key; its cancel URL calls the same action with btCancel.
     */
    public void doExecCreateInstance(WebletInterface weblet, WebletSession session, DSWebletRequest req,
            DSWebletResponse resp, String webletAlias, String button) throws IOException {
        // show a progress message that triggers the DDL action
        CisResourceBundle rsrc = session.getResourceBundle();

        // The request's own parameter table is changed here and serves to build both URLs.
        Map<String, String[]> parameters = req.getParameterTable();

        Message message = new Message(4, 0, "LRP0009I", rsrc.get("lblWaitCreateInstance"));
        MessageWebletParam msgParam = new MessageWebletParam(5, message);

        // The current time in milliseconds serves as the process key for this run.
        parameters.put("cps.process.key", new String[] { Long.toString(System.currentTimeMillis()) });
        parameters.put("button", new String[] { button });
        msgParam.setActionUrl(WebletSessionUtils.buildUrl(session, webletAlias, "ddl", parameters));

        // The button is overwritten only after the action URL is built, so the two URLs differ
        // only in their button value.
        parameters.put("button", new String[] { "btCancel" });
        msgParam.setCancelUrl(WebletSessionUtils.buildUrl(session, webletAlias, "ddl", parameters));

        // determine, if an import or a new creation of a project is underway
        String returnURL = req.getParameter("txReturnURL");

        String statusKey = OPT_IMPORT_PROJECT;

        if (returnURL == null) {
            statusKey = OPT_NEW_PROJECT;
        }

        msgParam.setStatusProject(rsrc.get(statusKey));

        WebletResponseUtils.showMessage(session, req, resp, weblet.getWebletType(), msgParam);
    }

    /**
     * Works like doExecCreateInstance, except that both URLs call the "tables" action and the wait
     * text is the one for creating tables.
     */
    public void doExecCreateTables(WebletInterface weblet, WebletSession session, DSWebletRequest req,
            DSWebletResponse resp, String webletAlias, String button) throws IOException {
        // show a progress message that triggers the tables action
        CisResourceBundle rsrc = session.getResourceBundle();

        Map<String, String[]> parameters = req.getParameterTable();

        Message message = new Message(4, 0, "LRP0009I", rsrc.get("lblWaitCreateTables"));
        MessageWebletParam msgParam = new MessageWebletParam(5, message);

        parameters.put("cps.process.key", new String[] { Long.toString(System.currentTimeMillis()) });
        parameters.put("button", new String[] { button });
        msgParam.setActionUrl(WebletSessionUtils.buildUrl(session, webletAlias, "tables", parameters));

        parameters.put("button", new String[] { "btCancel" });
        msgParam.setCancelUrl(WebletSessionUtils.buildUrl(session, webletAlias, "tables", parameters));

        // determine, if an import or a new creation of a project is underway
        String returnURL = req.getParameter("txReturnURL");

        String statusKey = OPT_IMPORT_PROJECT;

        if (returnURL == null) {
            statusKey = OPT_NEW_PROJECT;
        }

        msgParam.setStatusProject(rsrc.get(statusKey));

        WebletResponseUtils.showMessage(session, req, resp, weblet.getWebletType(), msgParam);
    }

    /**
     * Member handles check instance request.
     * 
     * @param session
     *            active session
     * @param repository
     *            LsRepository configuration
     * @param lsdbInstanceName
     *            name of the instance
     * @param instanceType
     *            type of the instance
     * @return message or null
     * @throws Exception
     *             Exception thrown
     */
    private Message checkInstanceConnection(WebletSession session, LsRepository repository, String lsdbInstanceName,
            String instanceType) throws Exception {
        // The instance name goes in as the request value, with the repository name and instance
        // type as parameters; the iolet answers with a Message, or null when the connection is
        // fine.
        IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "CheckInstanceConnection",
                lsdbInstanceName);
        iReq.setParameter("lsrepository", repository.name);
        iReq.setParameter("type", instanceType);

        IoletResponse iresp = session.handleRequest(iReq);
        return (Message) iresp.getValue();
    }

    /**
     * Reuses the repository stored in the session under lsrepository when its name matches;
     * otherwise it asks the iolet and converts the returned attribute. The fetched repository is
     * not put into the session, and null is returned when the iolet finds none.
     */
    public LsRepository getLsRepository(WebletSession session, String lsRepositoryName) throws Exception {
        LsRepository repository = (LsRepository) session.getValue("lsrepository");
        if (repository != null && !lsRepositoryName.equals(repository.name)) {
            repository = null;
        }

        if (repository == null) {
            IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetLsRepository",
                    lsRepositoryName);
            IoletResponse iresp = session.handleRequest(iReq);
            Attribute repositoryAttr = (Attribute) iresp.getValue();
            if (repositoryAttr != null) {
                repository = LsRepositoryHelper.repositoryFromAttribute(repositoryAttr);
            }
        }
        return repository;
    }

    /**
     * Undoes the value form made by the select boxes: "jndi_X (JNDI datasource)" gives "X",
     * "jndi_X" gives "X", and any value without the jndi_ prefix gives null.
     */
    public String getJNDIrepository(String repository) {
        String result = null;
        if (!BasicStringTool.isEmptyString(repository) && repository.startsWith("jndi_")) {
            String jndiname = repository.substring("jndi_".length());
            if (jndiname.endsWith(" (JNDI datasource)")) {
                jndiname = jndiname.substring(0, jndiname.length() - " (JNDI datasource)".length());
            }
            result = jndiname;
        }

        return result;
    }

    /**
     * Returns only the first posted value, or null when the map, the name or the entry is missing.
     */
    private String getParameterValue(Map<String, String[]> param, String name) {
        String result = null;
        if (param != null && name != null) {
            String[] values = param.get(name);
            if (values != null) {
                result = values[0];
            }
        }
        return result;
    }

    /**
     * Empty names and the "--" no-archive entry have no prefix and give null.
     */
    public String getInstancePrefix(String db) {
        String result = null;
        if (!BasicStringTool.isEmptyString(db) && !"--".equals(db)) {
            result = LsRepositoryHelper.getInstancePrefix(db);
        }
        return result;
    }

    /**
     * The controller reads the package contents into three maps, and only the project map is used.
     * Its entries then go through updateProjectPropertiesMap without a process report, so the
     * returned keys take the form name_counter and the map is empty when the package holds no
     * project.
     */
    public Map<String, ProjectDBProperties> getProjectMetaData(IoletSession session, String zipArchiveName,
            CipherContext cryptoContext) throws Exception {

        Map<String, String> path2ItemId = new HashMap<String, String>();
        Map<String, String> itemsWithoutDialogData = new HashMap<String, String>();
        Map<String, ProjectDBProperties> projectMetaData = new HashMap<String, ProjectDBProperties>();

        TransportPackageController trpackageController = new TransportPackageController();

        trpackageController.getTransportPackageContentInfo(session, path2ItemId, itemsWithoutDialogData,
                projectMetaData, zipArchiveName, cryptoContext);

        List<ProjectDBProperties> projectList = null;
        if (!projectMetaData.isEmpty()) {
            projectList = new ArrayList<ProjectDBProperties>(projectMetaData.values());
        }
        projectMetaData = updateProjectPropertiesMap(session.getResourceBundle(), projectList, null);

        return projectMetaData;
    }

    public void importTransportItems(IoletSession session, String zipArchiveName,
            Map<String, ProjectDBProperties> projectMap, CipherContext cryptoContext) throws Exception {

        TransportPackageController trpackageController = new TransportPackageController();
        // The external-import mode is set before the archive is prepared.
        trpackageController.setExternImport();
        // The current time in milliseconds keys this import's progress information.
        String processInfoKey = Long.toString(System.currentTimeMillis());

        trpackageController.prepareZipArchiveImport(session, zipArchiveName, false, processInfoKey, false, null,
                cryptoContext);

        // The project property mapping goes into the controller's context only when the caller
        // gives one; otherwise the import runs without it.
        if (projectMap != null) {
            trpackageController.setInContext("rde.trpackage.mapProjectProp", projectMap);
        }

        importItems(session, trpackageController);
    }

    /**
     * A null controller does nothing; the import is finished only when importTransportItems
     * reports status 1 or 2.
     */
    public void importItems(IoletSession session, TransportPackageController trpackageController) throws Exception {

        if (trpackageController != null) {
            ImportResult result = trpackageController.importTransportItems(session, null, null, null, null);
            if (result.getStatus() == 1 || result.getStatus() == 2) {
                trpackageController.finishZipArchiveImport(session);
            }
        }

    }

    /**
     * Builds the map of projects to import, keyed as project name, underscore and position, so
     * that duplicate names stay apart, e.g. two entries for "P" become "P_0" and "P_1". Existing
     * projects keep their stored database names and only get warnings or the archive flag.
     * Projects that are new, or whose import type is project_property, get a repository and a free
     * instance name, are marked for creation, and are marked for archive creation when their
     * archive is imported.
     */
    public Map<String, ProjectDBProperties> updateProjectPropertiesMap(CisResourceBundle rsrc,
            List<ProjectDBProperties> projectList, ProcessInfo processInfo) throws Exception {

        Map<String, ProjectDBProperties> result = new HashMap<String, ProjectDBProperties>();

        if (projectList != null && !projectList.isEmpty()) {

            int counter = 0;
            for (ProjectDBProperties dbProp : projectList) {

                String prjID = dbProp.getProjectName();
                boolean importArchive = dbProp.importArchive();

                // checkProjectExistence returns a bit mask, so any non-zero value means the
                // project already exists.
                if ((0 != checkProjectExistence(prjID)) && !"project_property".equals(dbProp.getImportType())) {
                    // project already exists, leave them unchanged and list
                    // them
                    boolean isUniqueNames = !BasicStringTool.isPositive(dbProp.getUniqueNames());
                    if (ProjectPropertyUtils.getProjectUniquess(prjID) != isUniqueNames) {
                        dbProp.setMessageKey("pmtUniqueWarning2");
                    }

                    // An existing project that does not archive yet is marked for archive creation
                    // when the package brings an archive.
                    if (importArchive && !ProjectPropertyUtils.getDoArchive(DBIdent.getProject(prjID))) {
                        dbProp.setCreateArchive(true);
                    }
                    result.put(prjID + "_" + counter, dbProp);
                } else {

                    // project does not exist or only the property
                    // is imported
                    String lsrepository = dbProp.getPrjRepository();
                    String lsrepository_type = dbProp.getPrjRepositoryType();
                    String lsdbinstance = dbProp.getPrjInstance();
                    String lsarchiverepository = dbProp.getArchvRepository();
                    String lsarchiverepository_type = dbProp.getArchvRepository_Type();
                    String lsdbarchiveinstance = dbProp.getArchvInstance();

                    // The project repository always falls back to the default repository; the
                    // archive repository falls back only when the archive is imported.
                    dbProp.setPrjRepository(getRepositoryName(lsrepository, lsrepository_type, true));
                    // With isArchive false, a missing project instance name becomes the project
                    // name before the free-name search.
                    dbProp.setPrjInstance(getInstanceName(rsrc, lsrepository, prjID, lsdbinstance, false, processInfo));

                    dbProp.setArchvRepository(getRepositoryName(lsarchiverepository, lsarchiverepository_type,
                            importArchive));
                    dbProp.setArchvInstance(getInstanceName(rsrc, lsarchiverepository, prjID, lsdbarchiveinstance,
                            importArchive, processInfo));
                    dbProp.setCreateProject(true);
                    if (importArchive) {
                        dbProp.setCreateArchive(true);
                    }

                    result.put(prjID + "_" + counter, dbProp);
                }
                counter++;
            }
        }

        return result;
    }

    /**
     * Returns 0 for a null name or an unknown project, and sets bit 0x01 when the project exists.
     */
    public int checkProjectExistence(String projectName) throws Exception {

        int result = 0;
        if (projectName == null) {
            return result;
        }

        // check project
        if (ProjectPropertyUtils.projectExists(projectName)) {
            result |= 0x01;
        }

        return result;
    }

    /**
     * Keeps a known repository name; otherwise it takes the first repository of the same type in
     * the set's iteration order. When nothing is found and isRep is true, the default repository
     * is used, e.g. an unknown "R" of a type with no repositories gives the default name.
     */
    public String getRepositoryName(String lsrepository, String lsrepository_type, boolean isRep) {
        String result = null;
        if (!BasicStringTool.isEmptyString(lsrepository)) {
            Map<String, String> repositoryNames = LsRepositoryHelper.getProjectRepositoryNames();
            if (repositoryNames.containsKey(lsrepository)) {
                result = lsrepository;
            } else {
                Map<String, Set<String>> repositoryTypes = LsRepositoryHelper.getProjectRepositoryTypes();
                if (repositoryTypes.containsKey(lsrepository_type)) {
                    Set<String> set = repositoryTypes.get(lsrepository_type);
                    if (!set.isEmpty()) {
                        Iterator<String> iter = set.iterator();
                        if (iter.hasNext()) {
                            result = iter.next();
                        }
                    }
                }
            }
        }

        if (BasicStringTool.isEmptyString(result) && isRep) {
            result = LsRepositoryHelper.getDefaultRepositoryName();
        }

        return result;
    }

    /**
     * Picks the instance name for an imported project or archive and returns the first free
     * variant of it, or null when no name applies.
     */
    public String getInstanceName(CisResourceBundle rsrc, String lsrepository, String projectName, String lsdbinstance,
            boolean isArchive, ProcessInfo processInfo) {

        String result = null;

        if (!BasicStringTool.isEmptyString(lsdbinstance)) {
            result = lsdbinstance;
            // A name that breaks the URL or attribute name rules is dropped, and the report, when
            // there is one, gets the illegal-name text with {url.max.length} set to 127; a dropped
            // project name then stays null, while a dropped archive name falls back to the _archv
            // name below.
            if (!StringTool.checkURLNameConstraints(result)
                    || AttributeBao.checkNameConstraint(result) != AttributeBao.NameCheckResult.OK) {
                result = null;
                String illegalName = rsrc.get("pmtIllegalInstanceName");
                illegalName = StringTool.replace(illegalName, "{url.max.length}", Integer.toString(127));
                if (processInfo != null) {
                    processInfo.addToReport(illegalName);
                }
            }
        } else if (!isArchive) {
            result = projectName;
        }
        // An archive with a repository but no usable name gets the project name plus _archv, e.g.
        // "P" gives "P_archv".
        if ((result == null) && (isArchive) && !BasicStringTool.isEmptyString(lsrepository)) {
            result = projectName + ARCHIVEINSTANCE_SUFFIX;
        }

        if (result != null) {
            int count = 1;
            String instanceName = result;
            // append a counter until the instance name is free
            while (LsRepositoryHelper.checkInstanceName(lsrepository, instanceName)) {
                instanceName = result + count;
                count++;
            }
            result = instanceName;
        }

        return result;
    }

    /**
     * Reads the naming policy from the service configuration; without that property, names of 1 to
     * 2048 letters, digits and underscores are allowed.
     */
    public void config(ServiceConfigContext context) {
        dbNamePattern = context.getProperty("opentext.databaseinstance.naming.policy", NAME_REGEX);
    }

    /**
     * Returns null when the name is valid, otherwise an XPR0010I message. The repository's
     * instance prefix is trimmed and put in front before the whole name must match the configured
     * pattern, e.g. prefix "ab_" and name "x" are tested as "ab_x". An empty name gets the
     * strNoLsdbInstance text instead.
     */
    public Message checkDBInstanceName(Session session, String instName, String repository) {
        Message message = null;
        if (!BasicStringTool.isEmptyString(instName)) {

            String prefix = getInstancePrefix(repository);
            instName = StringUtils.defaultIfEmpty(prefix, "").trim() + instName;

            // The pattern is compiled again on every call from the value config stored, so config
            // must have run first.
            Pattern pattern = Pattern.compile(dbNamePattern);
            Matcher matcher = pattern.matcher(instName);
            if (!matcher.matches()) {
                CisResourceBundle rsrc = session.getResourceBundle();
                StringTool msgStr = new StringTool(rsrc.get("pmtDBInstace"));
                msgStr.replace("{pattern}", dbNamePattern);

                message = new Message(0, 0, "XPR0010I", msgStr.toString());
            }
        } else {
            CisResourceBundle rsrc = session.getResourceBundle();
            message = new Message(0, 0, "XPR0010I", rsrc.get("strNoLsdbInstance"));
        }
        return message;
    }

    /**
     * Passes the database identifier to the database service, which destroys the database.
     */
    public void dropDatabase(DBIdent archive) {
        DatabaseServiceImpl.destroyDatabase(archive);
    }
}
