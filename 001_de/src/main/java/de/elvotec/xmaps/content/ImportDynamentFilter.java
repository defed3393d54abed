/*
 * Imports content into a project, either a single item or a batch of dynament actions, once init
 * has supplied the processing context, task, import definition, target group and source file. For
 * text data, process prepends the definition's metadata string and parses the text with a
 * Processor. It then handles remote-object actions first, then content actions, and sends all
 * process actions to a connector service in one request. For other data, handleContent copies the
 * source blob straight into the target content. Each content path locks the content by URN, loads
 * or creates it, applies keywords, properties and constraints, and saves it through
 * saveCoaContent, which fires events, assigns the group, sets the status, releases the content and
 * notifies the cluster. Instance fields such as coaContent, previousContent, update and destGroup
 * carry state from step to step, and most failures end up in the import definition's error report
 * rather than propagating.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.api.common.connector.DynamentRequest;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.api.common.content.CoaContentGroupController;
import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.blob.BLOBImpl;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.ContentChangeInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.StandardContentImpl;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.dbsupport.jdo.helper.BlobData;
import de.elvotec.dbsupport.jdo.helper.DbBlob;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorService;
import de.elvotec.idea.apiutil.common.connector.DynamentRequestImpl;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.ContentAttributeEventConstants;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ContentTextFilterImpl;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.importdynament.ImportDynamentConstants;
import de.elvotec.liveserver.importdynament.Processor;
import de.elvotec.liveserver.importdynament.ProcessorFactory;
import de.elvotec.liveserver.importdynament.action.AppearanceAction;
import de.elvotec.liveserver.importdynament.action.CachePolicyAction;
import de.elvotec.liveserver.importdynament.action.ConstraintAction;
import de.elvotec.liveserver.importdynament.action.ContentAction;
import de.elvotec.liveserver.importdynament.action.ExpressionConstraintAction;
import de.elvotec.liveserver.importdynament.action.ImportAction;
import de.elvotec.liveserver.importdynament.action.KeywordAction;
import de.elvotec.liveserver.importdynament.action.ProcessAction;
import de.elvotec.liveserver.importdynament.action.PropertyAction;
import de.elvotec.liveserver.importdynament.action.ReferenceContentAction;
import de.elvotec.liveserver.importdynament.action.RemoteObjectAction;
import de.elvotec.liveserver.importdynament.action.UrlMappingAction;
import de.elvotec.liveserver.importdynament.action.UserPermissionConstraintAction;
import de.elvotec.liveserver.importdynament.impl.ContentActionImpl;
import de.elvotec.liveserver.importdynament.impl.RemoteObjectActionImpl;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.tagging.api.TaggingMode;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlParsingException;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;
import de.elvotec.xmaps.apiutil.common.content.CoaContentDataImpl;
import de.elvotec.xmaps.apiutil.common.content.CoaContentGroupImpl;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Per-import state lives in mutable fields. Callers configure an instance with init and optional
 * setters, then call process; the private steps read and overwrite the same fields, so the order
 * in which they run matters.
 */
@RevisionInfo(revision = "$Revision: 67531 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImportDynamentFilter {

    /**
     * The same logger is passed to ProcessorFactory.create, so parser messages appear in the
     * import logging category alongside this class's own messages.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.IMPORTCONTENT);

    /**
     * isTextData tests this type to decide whether process parses the data as actions. Reference
     * actions overwrite it in handleContent. A null value makes loadOrCreateContent fall back to
     * the import definition's content type.
     */
    private ImportDynamentConstants.ContentType contentType;
    private String contentName;
    /**
     * The source data from the import context: text to be parsed into actions, or a blob whose
     * bytes are copied into the target content by the non-text path.
     */
    private ContentData contentData;

    private IoletSession session;
    private String project;
    private Locale locale;
    private String localePolicy;
    private String textEncoding;
    /**
     * Taken from the definition's update-content setting in init. When it is false, loading
     * existing content throws ContentExistsException through assertNoOverwrite. It is also passed
     * to insertCoaContent.
     */
    private boolean allowOverwriteContent;
    private boolean allowGroupChange;
    private boolean currentUseAttributeProxy;
    private boolean isPreviewImport;
    private boolean fireImportTaskEvents;
    /**
     * When true, deleting one locale of a reference keeps the content even if no content data is
     * left. When false, such content is deleted as a whole.
     */
    private boolean keepemptycontent;

    private ImportProcessingContext importContext;
    private CoaContentGroup coaContentGroup;
    private ImportTask task;
    private ContentImportDefinition importDefinition;
    private CisResourceBundle rsrc;
    private File file;
    private ProcessInfo processInfo;

    private CoaContentController controller;
    /**
     * Target group path. It starts empty, init sets it to the init group's path, a GROUPPROPERTY
     * action may replace it, and reference actions swap it temporarily. An empty value skips both
     * the group-change check and the transfer of group attributes in handleGroup.
     */
    private String destGroup = "";

    /**
     * The content currently being worked on. Each loadOrCreateContent call replaces it, and
     * getStandardContent unwraps it for most helpers, so it must be set before they run.
     */
    private CoaContent coaContent;
    /**
     * Snapshot of the stored content taken before this import changes it. It is reset to null on
     * each load and stays null for new content. On update, saveCoaContent uses it as the before
     * state when building the attribute excerpt.
     */
    private CoaContent previousContent;

    /**
     * True after existing content was loaded and false after content was created. It selects
     * update versus insert in saveCoaContent and lets handleGroup and assertNoGroupChange treat
     * group moves of existing content differently.
     */
    private boolean update;
    /**
     * When set, saveCoaContent uses status -1 instead of -2, and releaseAfterImport skips its
     * explicit release entirely.
     */
    private boolean forceRelease;
    private boolean releaseAfterImport;
    /**
     * FULL releases the whole content by path. LANGUAGE releases only the parts for the import
     * definition's locale.
     */
    private ReleaseType releaseType = ReleaseType.FULL;
    private LockService lockService;
    private ContentTextFilterImpl contextTextFilter;

    /**
     * The instance has no session, controller or lock service until init runs, so process must not
     * be called before init.
     */
    public ImportDynamentFilter() {
    }

    /**
     * The TimerBlock in try-with-resources closes even when handling throws, so the timing entry
     * for this call always ends. Content-level failures are already caught inside handleContent,
     * so one bad action does not stop the remaining actions in the loops below.
     */
    public void process() {
        try( TimerLogger.TimerBlock tb = TimerLogger.enterInfo( logger
                , "ImportDynamentFilter.process", "contentType={}", contentType ) ) {
            ThreadInfo ti = ThreadCenter.getThreadInfo();
            // This disables content attribute events for the thread while the import runs. The
            // finally block resets the parameter to null, so a pooled thread reused afterwards
            // does not keep events switched off.
            ti.setParameter( ThreadInfo.ParameterType.EVENTDECLARATIONHELPER_FIRECONTENTATTRIBUTEEVENTS_DISABLED, "true" );
            try {
                if ( isTextData() ) {
                    // This runs before parsing and sets coaContent to a freshly created object
                    // that the event or script can see. handleContent later replaces that object
                    // through loadOrCreateContent.
                    handleBeforeImportContentSaveEvent();

                    String contentText = BAO.TextData().getText( (TextData) contentData );
                    // The definition's metadata string is placed in front of the text, so its
                    // actions are parsed together with the document's own actions. An empty
                    // metadata string leaves the text unchanged.
                    if ( !BasicStringTool.isEmptyString( importDefinition.getMetaDataString() ) ) {
                        contentText = importDefinition.getMetaDataString() + contentText;
                    }
                    Processor processor = ProcessorFactory.create( logger );
                    processor.process( contentName, contentText );

                    // Remote-object actions are handled before content actions, so any objects
                    // they set up already exist when the contents are saved.
                    RemoteObjectHandler remoteObjectHandler = new RemoteObjectHandler( session, project
                            , contentName, importDefinition.getLocaleString() );
                    for ( RemoteObjectAction remoteObjectAction : processor.remoteObjectActions() ) {
                        remoteObjectHandler.handleRemoteObjectAction( (RemoteObjectActionImpl) remoteObjectAction );
                    }
                    for ( ContentAction contentAction : processor.contentActions() ) {
                        handleContent( (ContentActionImpl) contentAction );
                    }

                    // When there are process actions, the children of each action node are merged
                    // under a single element named "root" in a new document. That document is sent
                    // in one connector request, and the pretty-printed result is appended to the
                    // success report.
                    if ( processor.processActions().iterator().hasNext() ) {
                        Document actionDocument = DOMHelper.newDocument();
                        Element rootNode = actionDocument.createElement( "root" );
                        Element actionDocumentElement = actionDocument.appendChild( rootNode ).getOwnerDocument().getDocumentElement();
                        for ( ProcessAction action : processor.processActions() ) {
                            DOMHelper.appendChildren( actionDocumentElement, DOMHelper.decorate( action.getNode().getChildNodes() ), true );
                        }
                        DynamentConnectorService dynamentConnector = (DynamentConnectorService) ConnectorFactory.createService( session
                                , 3, "import" );

                        DynamentRequest dynamentRequest = new DynamentRequestImpl( session );
                        dynamentRequest.setContent( DOMHelper.prettyPrint( actionDocument.getDocumentElement() ) );
                        DynamentResult dynamentResult = dynamentConnector.execute( dynamentRequest );
                        BAO.ContentImportDefinition().addToSuccessReport( importDefinition, "import dynament mode=process result:" 
                                + DOMHelper.prettyPrint( dynamentResult.getXmlDocument() ) );
                    }
                } else {
                    // Non-text data has no actions to parse. A null action sends handleContent
                    // into the blob-copy branch.
                    handleContent( null );
                }
            } finally {
                ti.setParameter( ThreadInfo.ParameterType.EVENTDECLARATIONHELPER_FIRECONTENTATTRIBUTEEVENTS_DISABLED, null );
            }    
        } 
    }

    /**
     * Unwraps the group set by init. It returns null only if coaContentGroup was never set; after
     * init it always holds a group, possibly an empty one.
     */
    private ContentGroup getContentGroup () {
        ContentGroup contentGroup = null;
        if ( this.coaContentGroup != null ) {
            contentGroup = ((CoaContentGroupImpl) this.coaContentGroup).getContentGroup();
        }
        return contentGroup;
    }

    /**
     * Unwraps the working content into its StandardContent. It returns null while coaContent is
     * null, and callers such as handleTagDefinitions and addToErrorReport rely on coaContent
     * having been loaded first.
     */
    private StandardContent getStandardContent () {
        StandardContent stdCnt = null;
        if ( this.coaContent != null ) {
            stdCnt = ((InternalCoaContent) this.coaContent).getRealContent();
        }
        return stdCnt;
    }

    /**
     * Runs at most one hook before parsing. A non-empty before-save event name wins over the
     * after-import script. Either way, a new content object is created first so that the hook has
     * one. An AccessNotGrantedException from creation is reported and logged rather than thrown.
     */
    private void handleBeforeImportContentSaveEvent () {

        String eventDeclName = this.importDefinition.getBeforeImportContentSaveEvent();
        if ( eventDeclName != null && eventDeclName.length() > 0 ) {
            try {
                this.coaContent = this.controller.createCoaContent( session, project, contentName
                        , this.contentType.getType() );    
                fireImportDefinitionEvent( session
                        , "de.elvotec.idea.bb.event.BeforeImportContentSaveEvent"
                        , this.getStandardContent()
                        , this.contentData
                        , eventDeclName
                        , this.importDefinition
                        , this.getContentGroup()
                );
            } catch ( AccessNotGrantedException ex ) {
                this.addToErrorReport( ex, null );
                logger.info( "fireEvent={}", ex, eventDeclName );
            }
        } else {
            String actionOnImportScript = this.importDefinition.getScriptAfterImp();
            if ( actionOnImportScript != null && actionOnImportScript.length() > 0 ) {
                try {
                    this.coaContent = this.controller.createCoaContent( session, project, contentName
                            , this.contentType.getType() );
                    // The script runs with the import definition's locale and the init group,
                    // through a request context built on the processing context's session and
                    // project.
                    final Locale localeImp = LocaleUtils.toLocale( this.importDefinition.getLocaleString() );
                    final DocumentRequestContext reqContext = new DocumentRequestContext(
                            this.importContext.getSession()
                            , this.getStandardContent()
                            , this.importContext.getPrjID()
                    );
                    reqContext.setGroup( this.getContentGroup() );
                    reqContext.setLocale( localeImp );
                    reqContext.applyScript( this.contentData, actionOnImportScript
                            , 2, null, null );
                } catch ( AccessNotGrantedException ex ) {
                    this.addToErrorReport( ex, null );
                    logger.info( "fireEvent={}", ex, eventDeclName );
                }
            }
        }
    }

    /**
     * Tag definitions are applied at most once per processing context, and only when this action
     * carries some. Each definition element is cloned with mode set to "set", so the parsed action
     * document itself is not modified. The clones are processed against the current content's
     * project and name.
     */
    private void handleTagDefinitions( ImportProcessingContext importContext, ContentActionImpl contentAction ) {
        if ( !importContext.isTagDefinitionDefined() && !contentAction.getTagDefinitionActions().isEmpty() ) {
            try {
                final Document doc = NullHandlerDocumentWrapper
                        .decorateNullHandler( contentAction.getTagDefinitionActions().get( 0 ).getOwnerDocument() );
                final Element root = doc.createElement( "root" );

                final List<Node> tagDefinitionList = new ArrayList<Node>();
                for ( final Element element : contentAction.getTagDefinitionActions() ) {
                    final Element node = (Element) element.cloneNode( true );
                    node.setAttribute( "mode", "set" );
                    tagDefinitionList.add( node );
                }
                DOMHelper.appendChildren( root, tagDefinitionList, false );

                final ImportTaggingProcessor importTaggingProcessor = new ImportTaggingProcessor( importContext.getSession(), importContext );
                importTaggingProcessor.process( TaggingMode.DEFINETAGS, root
                        , this.getStandardContent().getDbIdent().getProjectId(), this.getStandardContent().getName(), null );
            } catch ( Exception e ) {
                this.addToErrorReport( e, null );
                logger.critical( "", e );
            }
            // The flag is set after the catch block as well, so a failed definition is not retried
            // by later actions in the same context.
            importContext.setTagDefinitionDefined( true );
        }
    }

    /**
     * True only for types listed in TEXTCONTENTTYPES. Those are parsed as actions in process;
     * every other type takes the blob-copy path.
     */
    private boolean isTextData() {
        boolean result = ImportDynamentConstants.TEXTCONTENTTYPES.contains( contentType );
        return result;
    }

    /**
     * Dispatches one parsed action, or handles the raw blob when contentAction is null. Every
     * exception is caught at the end and logged, and all types except ContentExistsException are
     * also added to the error report, so the caller's loop continues with the next action. Locks
     * taken here are released in finally blocks before the catch clauses run.
     */
    private void handleContent( final ContentActionImpl contentAction ) {
        logger.debug( "ImportDynamentFilter.handleContent contentAction={}", contentAction );
        try {
            if ( contentAction != null ) {
                this.importContext.addToReport( contentAction.getName() );
                switch ( contentAction.getType() ) {
                    case CONTENT:
                        // A CONTENT action with empty content text carries metadata only, so no
                        // data is written and no lock is taken on this branch.
                        if ( BasicStringTool.isEmptyString( contentAction.getContent() ) ) {
                            this.coaContent = loadOrCreateContent( contentName, contentType, true );
                            // With basic actions and metadata enabled, the metadata is applied and
                            // saved. saveCoaContent calls handleSpecialActions only when not
                            // previewing, so preview calls it here instead. Without metadata to
                            // apply, only the special actions run and nothing is saved.
                            if ( contentAction.hasBasicImportActions() && !this.importDefinition.getIgnore_metaData() ) {
                                handleKeywords( contentAction );
                                handleProperties( contentAction );
                                handleConstraints( contentAction );
                                saveCoaContent( contentAction, true );
                                if ( this.isPreviewImport ) {
                                    handleSpecialActions( contentAction );
                                }
                            } else {
                                handleSpecialActions( contentAction );
                            }
                        } else {
                            // The write lock covers loading, setting the text and saving, and the
                            // finally block releases it even when saving throws.
                            URN urn = lockContent( contentName );
                            try {
                                this.coaContent = loadOrCreateContent( contentName, contentType, true );
                                boolean modifyBlobData = true;
                                // do not modify, if ContentData is TextData and there is no content
                                if ( this.contentData instanceof TextData ) {
                                    final TextData textData = (TextData) this.contentData;
                                    final String text = BAO.TextData().getText( textData );
                                    if ( BasicStringTool.isEmptyString( text ) ) {
                                        modifyBlobData = false;
                                    }
                                }
                                if ( modifyBlobData ) {
                                    final CoaContentData coaContentData = this.coaContent.getCoaContentData( this.locale, this.localePolicy, true );
                                    
                                    logger.trace( "ImportDynamentFilter.handleContent: setText locale={}, localepolicy={}"
                                            , this.locale, this.localePolicy );
                                    // For content types 0 and 1 the text is parsed as an XML
                                    // document and the result is discarded. A parse failure throws
                                    // XmlParsingException before setText, so invalid text is
                                    // reported and not stored.
                                    if ( this.coaContent.getContentType() == 0 || this.coaContent.getContentType() == 1 ) {
                                        XmlDocumentStringHandler.createDocument( contentAction.getContent(), false );
                                    }
                                    coaContentData.setText( contentAction.getContent() );

                                    // Search text is computed only when the definition's
                                    // search-text mode is greater than 0, and only when the real
                                    // data behind the locale entry is TextData.
                                    if ( BAO.ContentImportDefinition().getPrepareSearchTextMode( this.importDefinition ) > 0 ) {
                                        final ContentData realContentData = ((CoaContentDataImpl) coaContentData).getRealContentData();
                                        if ( realContentData instanceof TextData ) {
                                            final TextData realTextData = (TextData) realContentData;
                                            BAO.TextData().computeSearchTextString( realTextData
                                                    , BAO.ContentImportDefinition().getPrepareSearchTextMode( this.importDefinition )
                                                            , this.importContext.forceContentTextFilter()
                                                            , this.importDefinition.getContextTags() );
                                        }
                                    }
                                }

                                // The full-text flag is applied even when metadata is ignored.
                                // Saving passes true for changed data even if modifyBlobData was
                                // false, so the update event can still fire.
                                this.coaContent.setFullTextSearch( this.importDefinition.getFull_text() );
                                if ( !this.importDefinition.getIgnore_metaData() ) {
                                    handleKeywords( contentAction );
                                    handleProperties( contentAction );
                                    handleConstraints( contentAction );
                                }
                                saveCoaContent( contentAction, true );
                            } finally {
                                lockService.unlock( urn );
                            }
                        }
                        break;
                        
                    // Reference actions point at another content. UNKNOWN is rejected, DELETE
                    // removes data, actions with import content load and fill the referenced
                    // content, and a bare reference only triggers a release.
                    case CONTENTREFERENCE:
                        logger.trace( "ImportDynamentFilter.handleContent: CONTENTREFERENCE - ignore metadata {}"
                                        , Boolean.valueOf( this.importDefinition.getIgnore_metaData()) );
                        
                        if ( !this.importDefinition.getIgnore_metaData() ) {
                            final ReferenceContentAction referenceContentAction = (ReferenceContentAction) contentAction;
                            logger.trace( "ImportDynamentFilter.handleContent: CONTENTREFERENCE - type {}"
                                    , referenceContentAction.getReferenceType() );
                            
                            // The IllegalArgumentException is caught by the matching clause at the
                            // end of this method and written to the error report.
                            if ( referenceContentAction.getReferenceType() == ImportDynamentConstants.ReferenceType.UNKNOWN ) {
                                logger.error( "ImportDynamentFilter.handleContent: unknown referencetype in contentreference" );
                                throw new IllegalArgumentException( "unknown referencetype in contentreference" );
                            }
                            
                            // With a locale, only that locale's data and attribute values are
                            // removed. For example, if the content has de and en data and de is
                            // deleted, the en data remains and the content is updated; if de was
                            // the only locale, the content is deleted unless keepemptycontent is
                            // set. Without a locale, the whole content is deleted and no lock is
                            // taken.
                            if ( referenceContentAction.getReferenceType() == ImportDynamentConstants.ReferenceType.DELETE ) {
                                final Locale referenceLocale = LocaleUtils.toLocale( referenceContentAction.getLocale(), null );
                                final String cName = this.computeEffectiveContentReferenceName( referenceContentAction );
                                if ( referenceLocale != null ) {
                                    URN urn = lockContent( cName );
                                    try {
                                        this.coaContent = this.controller.readCoaContent( session, project, cName, 4 );
                                        // A missing content is skipped silently, so deleting an
                                        // absent reference is not an error.
                                        if ( this.coaContent != null ) {
                                            coaContent.deleteCoaContentData( referenceLocale );
                                            // Every attribute path from the root is visited,
                                            // recursively, and its values for the deleted locale
                                            // are removed.
                                            for ( Iterator<String> pathIter = coaContent.getAttributePaths( "", true ); pathIter.hasNext(); ) {
                                                coaContent.deleteAttributeValues( pathIter.next(), referenceLocale );
                                            }
                                            if ( this.keepemptycontent ) {
                                                this.controller.updateCoaContent( session, this.coaContent );
                                            } else if ( this.coaContent.getCoaContentDatas().hasNext() ) {
                                                this.controller.updateCoaContent( session, this.coaContent );
                                            } else {
                                                this.controller.deleteCoaContent( session, project, cName );
                                            }
                                        }
                                    } finally {
                                        lockService.unlock( urn );
                                    }
                                } else {
                                    this.controller.deleteCoaContent( session, project, cName );
                                }
                            } else if ( contentAction.hasImportActions() ) {
                                logger.trace( "ImportDynamentFilter.handleContent: reference content action group '{}' name '{}'", referenceContentAction.getGroup(), referenceContentAction.getName() );
                                // The reference's group becomes the target group only while this
                                // reference is handled. The finally block restores the previous
                                // value, so later actions keep the original destination.
                                final String oldDestGroup = this.destGroup;
                                this.destGroup = referenceContentAction.getGroup();
                                URN urn;
                                File fileToRemove = null;
                                File fileToImport = null;
                                urn = this.lockContent( referenceContentAction.getName() );
                                try {
                                    this.contentName = referenceContentAction.getName();
                                    this.contentType = referenceContentAction.getContentType();
                                    boolean isContentDataChanged = false;
                                    switch ( referenceContentAction.getReferenceType() ) {
                                        case EXTERNAL: {
                                            this.coaContent = this.loadOrCreateContent( referenceContentAction.getName()
                                                    , referenceContentAction.getContentType(), true );
                                            
                                            // data files are only looked up for requests not coming in via web service
                                            if ( ThreadCenter.getThreadInfo().getRequestor().getRequestorType() != Requestor.RequestorType.WS ) {
                                                // Up to three directories are tried in order: the
                                                // task's base directory, the directory of the import
                                                // file, and the definition's subdirectory when one
                                                // is set. A later readable match overwrites an
                                                // earlier one, so a file in the subdirectory wins
                                                // over one in the base directory. Warning text
                                                // accumulates for every failing candidate but is
                                                // reported only when no candidate matched.
                                                final File basePath = new File( this.task.getBasisDirectory() );
                                                final StringBuilder noExternalFileWarning = new StringBuilder();
                                                final List<File> pathset = new ArrayList<File>();
                                                pathset.add( basePath );
                                                pathset.add( this.file.getParentFile() );
                                                if ( !BasicStringTool.isEmptyString( importDefinition.getSubDirectory() ) ) {
                                                    pathset.add( new File( basePath, importDefinition.getSubDirectory() ) );
                                                }
                                                for ( final File path : pathset ) {
                                                    final File dataFile = new File( path, referenceContentAction.getName() );
                                                    // isInsideDirectory compares canonical paths, so a
                                                    // name such as "../x" that resolves outside the
                                                    // candidate directory is refused instead of read.
                                                    if ( !isInsideDirectory( path, dataFile ) ) {
                                                        noExternalFileWarning.append( "ImportDynamentFilter.handleContent: can not access file (outside of import directory) " ).append( dataFile );
                                                    } else if ( dataFile.exists() ) {
                                                        if ( dataFile.canRead() ) {
                                                            fileToImport = dataFile;
                                                        } else {
                                                            noExternalFileWarning.append( "ImportDynamentFilter.handleContent: can not access file (can not read file) " ).append( dataFile );
                                                        }
                                                    } else {
                                                        noExternalFileWarning.append( "ImportDynamentFilter.handleContent: can not access file (file does not exist)" ).append( dataFile );
                                                    }
                                                }
                                                if ( fileToImport != null ) {
                                                    logger.trace( "ImportDynamentFilter.handleContent: open stream for externalFile {}"
                                                            , fileToImport );
                                                    final CoaContentData coaContentData = this.coaContent.getCoaContentData( this.locale, this.localePolicy, true );
                                                    // With trace logging enabled, the stream is wrapped
                                                    // so that its reads are logged under the file's
                                                    // absolute path.
                                                    InputStream in = DSIOMonitorUtils.newInputStream( fileToImport );
                                                    if ( logger.isTraceEnabled() ) {
                                                        in = new InputStreamLogger( logger, fileToImport.getAbsolutePath(), in );
                                                    }
                                                    // The stream is handed over with the file length and
                                                    // textEncoding, which init sets to "UTF-8" unless a
                                                    // setter changed it. Only this branch marks the
                                                    // content data as changed.
                                                    coaContentData.setStream( in, (int) fileToImport.length(), this.textEncoding );
                                                    isContentDataChanged = true;
                                                } else {
                                                    // Without a usable file, the content is still saved
                                                    // with its metadata. The reason goes into the error
                                                    // report, prefixed with the reference name.
                                                    BAO.ContentImportDefinition().addToErrorReport( this.importDefinition, "<" + referenceContentAction.getName() + "> " + noExternalFileWarning.toString() + " - content will be imported without data\n" );
                                                    logger.warn( "ImportDynamentFilter.handleContent: can not access file {} - content will be imported with metadata but without data"
                                                            , noExternalFileWarning );
                                                }
                                            }
                                            break;
                                        }
                                        
                                        case INTERNAL: {
                                            // INTERNAL references use the name computed by
                                            // computeEffectiveContentReferenceName, which can
                                            // differ from the raw reference name through the
                                            // group-path and prefix rules.
                                            final String actualContentName = this.computeEffectiveContentReferenceName( referenceContentAction );
                                            this.coaContent = this.loadOrCreateContent( actualContentName
                                                    , referenceContentAction.getContentType(), true );
                                            break;
                                        }
                                        
                                        default: {
                                            break;
                                        }
                                    }
                                    // isContentDataChanged is true only when an external file was
                                    // streamed, so saveCoaContent fires its update event only for
                                    // new data or a status change.
                                    if ( coaContent != null ) {
                                        this.coaContent.setFullTextSearch( this.importDefinition.getFull_text());
                                        handleKeywords( contentAction );
                                        handleProperties( contentAction );
                                        handleConstraints( contentAction );
                                        saveCoaContent( contentAction, isContentDataChanged );
                                    }
                                    // This assignment is reached only if saving did not throw, so
                                    // a failed import keeps its source file. The finally block
                                    // deletes the file after unlocking and restoring the group.
                                    if ( BAO.ContentImportDefinition().getAfterImpDel( this.importDefinition ) ) {
                                        fileToRemove = fileToImport;
                                    }
                                } finally {
                                    lockService.unlock( urn );
                                    this.destGroup = oldDestGroup;
                                    removeFile( fileToRemove );
                                }
                            } else {
                                // A reference with no import actions is loaded without creating it
                                // and without the overwrite and type checks. Unknown content is
                                // reported; existing content may be released and announced to the
                                // cluster as final.
                                logger.trace( "ImportDynamentFilter.handleContent: no actions -> release content" );
                                URN urn;
                                urn = lockContent( referenceContentAction.getName() );
                                try {
                                    this.coaContent = this.loadOrCreateContent( referenceContentAction.getName(), referenceContentAction.getContentType(), false, false );
                                    if ( this.coaContent == null ) {
                                        BAO.ContentImportDefinition().addToErrorReport( this.importDefinition, "<" + referenceContentAction.getName() + "> unknown content\n" );
                                    } else {
                                        if ( releaseAfterImport() ) {
                                            final com.weldero.deliveryserver.clustercommunication.model.ContentAction contentNotificationAction = ImportDynaMentHelper.buildContentAction( this.project, this.getStandardContent() );
                                            contentNotificationAction.setFinalContent( true );
                                            ClusterCommunicationUtils.sendStandardActionNotification( contentNotificationAction );
                                        }
                                    }
                                } finally {
                                    lockService.unlock( urn );
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Blob path for non-text data: the source blob's bytes and MIME type are copied
                // into the target locale's data under a write lock.
                URN urn = lockContent( contentName );
                try {
                    this.coaContent = this.loadOrCreateContent( contentName, contentType, true );
                    final ContentData srcContentData = this.contentData;
                    final CoaContentData destCoaContentData = this.coaContent.getCoaContentData( locale, localePolicy, true );
                    BLOB destBlob = ((CoaContentDataImpl) destCoaContentData).getRealContentData().getBlob();
                    // New or empty content data may have no blob yet, so one is created and
                    // attached before data is copied into it.
                    if ( destBlob == null ) {
                        destBlob = BAO.BLOB().newBLOB();
                        ((CoaContentDataImpl) destCoaContentData).getRealContentData().setBlob( destBlob );
                    }
                    final DbBlob srcDbBlob = ((BLOBImpl) srcContentData.getBlob()).getBlobData();
                    final BlobData srcBlobData = srcDbBlob.getBlobData();
                    logger.debug( "ImportDynamentFilter.handleContent handleBlob: contentName={}, contentType={}, locale={}, localePolicy={}, mimeType={}, textEncoding={}"
                            , this.contentName, this.contentType, this.locale, this.localePolicy, this.contentData.getBlob().getMimeType(), this.textEncoding
                    );
                    BAO.BLOB().setData( destBlob, srcBlobData );
                    destBlob.setMimeType( this.contentData.getBlob().getMimeType() );
                    this.coaContent.setFullTextSearch( this.importDefinition.getFull_text() );
                    
                    if ( !this.importDefinition.getIgnore_metaData() ) {
                        // Non-text data has no embedded metadata, so the definition's metadata
                        // string is parsed on its own. Only the first parsed content action is
                        // applied, and only when it is of type CONTENT.
                        if ( !BasicStringTool.isEmptyString( this.importDefinition.getMetaDataString() ) ) {
                            final Processor processor = ProcessorFactory.create( logger );
                            processor.process( this.contentName, this.importDefinition.getMetaDataString() );

                            final Iterable<ContentAction> actions = processor.contentActions();
                            if ( actions.iterator().hasNext() ) {
                                final ContentAction action = actions.iterator().next();
                                if ( action.getType() == ImportDynamentConstants.ActionType.CONTENT ) {
                                    handleKeywords( action );
                                    handleProperties( action );
                                    handleConstraints( action );
                                }
                            }
                        }
                    }

                    // Saving with a null action skips tag definitions, the reference group
                    // override and special actions, but still fires events, sets the group and
                    // status, and releases the content.
                    saveCoaContent( null, true );
                } finally {
                    lockService.unlock( urn );
                }
            }

        } catch ( XmlParsingException | AccessNotGrantedException | FileNotFoundException
                | ObjectExistsException | ObjectNotFoundException
                | InvalidContentTypeException e ) {

            // These failures come from loading, parsing, type checks or the controller. They are
            // logged at warn level and counted through addToErrorReport.
            logger.warn( "contentAction={}", e, contentAction );
            this.addToErrorReport( e, null );

        } catch ( final ContentExistsException e ) {
            // assertNoOverwrite has already written the report entries before throwing, so this
            // case is only logged here.
            logger.info( "contentAction={}", e, contentAction );

        } catch ( LockNotGrantedException e ) {
            logger.warn( "contentAction={}", e, contentAction );

            // Both lock exception types produce the localized locked-content message. When an
            // import file is known, it is also added to the definition's error file.
            Message message = TransactionHandlerUtils.getLockedMessage( this.getStandardContent(), "CNT0001E", this.session );
            this.addToErrorReport( e, message.getText() );
            if ( file!= null ) {
                BAO.ContentImportDefinition().addToErrorFile( importDefinition, file );
            }
        } catch ( de.elvotec.api.exception.LockNotGrantedException e ) {
            logger.info( "contentAction={}", e, contentAction );

            final Message message = TransactionHandlerUtils.getLockedMessage( this.getStandardContent(), "CNT0001E", this.session );
            this.addToErrorReport( e, message.getText() );
            if ( file!= null ) {
                BAO.ContentImportDefinition().addToErrorFile( importDefinition, file );
            }
        } catch ( GroupChangedException e ) {
            logger.info( "contentAction={}", e, contentAction );
            // A refused group move is reported with the localized resource text instead of the
            // exception text.
            this.addToErrorReport( e, this.rsrc.get( "pmtNoAccessGroup" ) );
        } catch ( UnsupportedEncodingException e ) {
            logger.critical( "contentAction={}", e, contentAction );
            this.addToErrorReport( e, null );

        } catch ( IllegalArgumentException e ) {
            logger.critical( "contentAction={}", e, contentAction );
            this.addToErrorReport( e, null );

        } catch ( Exception e ) {
            logger.critical( "contentAction={}", e, contentAction );
            this.addToErrorReport( e, null );
        }
    }

    /**
     * Builds the effective name when reference adjustment is enabled. For example, with group name
     * "root/", group prefixing on, target group "root/a/b", prefix "p" and reference "x": the root
     * becomes "root", the relative part "/a/b" becomes "a-b", the name becomes "a-b-x" and then
     * "p-a-b-x". When the subdirectory mode is 2 and the project is not unique, the result is
     * "root/a/b/p-a-b-x".
     */
    private String computeEffectiveContentReferenceName( final ReferenceContentAction referenceContentAction ) {
        String contentReferenceName = referenceContentAction.getName();

        if ( ContentUtilities.isImportDynamentReferenceAdjustmentEnabled() ) {
            if ( this.importDefinition == null ) {
                logger.warn( " no ImportDefinition available for reference (type=\"internal\"): prj={} / cnt={}", this.project, contentReferenceName );
            } else {
                final String pathSep = Character.toString( '/' );
                if ( this.importDefinition.getDir_prefix() == true ) {
                    String rootGroupName = ( this.importDefinition.getGroupName() == null ) ? "" : this.importDefinition.getGroupName().trim();
                    while ( rootGroupName.endsWith( pathSep ) ) {
                        rootGroupName = rootGroupName.substring( 0, rootGroupName.length() - 1 );
                    }
                    final String destinationGroupPath = this.coaContentGroup.getPath();
                    // If the target group path does not start with the configured root group, the
                    // reference is refused with a warning and an empty name is returned.
                    if ( !destinationGroupPath.startsWith( rootGroupName ) ) {
                        logger.warn( "Cannot process reference (type=\"internal\"): prj={} / cnt={} as given path for \"Content group\" seems faulty, target path '{}' does not start with '{}'"
                                , this.project, contentReferenceName, destinationGroupPath, rootGroupName );
                        return "";
                    }

                    String relativeSubdir = destinationGroupPath.substring( rootGroupName.length() );
                    if ( relativeSubdir.length() > 0 ) {
                        while ( relativeSubdir.startsWith( pathSep ) ) {
                            relativeSubdir = relativeSubdir.substring( 1 );
                        }
                        // replaceAll takes a regular expression, and "/" has no special meaning
                        // there, so each slash is turned into a hyphen.
                        relativeSubdir = relativeSubdir.replaceAll( pathSep, "-" );
                        contentReferenceName = relativeSubdir + "-" + contentReferenceName;
                    }
                }
                final String staticContentPrefix = ( this.importDefinition.getPrefix() == null ) ? "" : this.importDefinition.getPrefix().trim();
                if ( staticContentPrefix.length() > 0 ) {
                    contentReferenceName = staticContentPrefix + "-" + contentReferenceName;
                }
                if ( this.importDefinition.getImp_subDir() == 2 && !ProjectPropertyUtils.getProjectUniquess( DBIdent.getProject( this.project ) ) ) {
                    contentReferenceName = this.coaContentGroup.getPath() + '/' + contentReferenceName;
                }
            }
        }

        return contentReferenceName;
    }

    /**
     * Convenience overload that always runs the overwrite and content-type checks on existing
     * content.
     */
    private CoaContent loadOrCreateContent( final String contentNameNew, final ImportDynamentConstants.ContentType contentType
            , final boolean create )
            throws AccessNotGrantedException, ContentExistsException, InvalidContentTypeException {
        final CoaContent result = this.loadOrCreateContent( contentNameNew, contentType, create, true );
        return result;
    }

    /**
     * Resolves the working content and records the state that saving depends on. Preview imports
     * use preview content and leave update and the checks untouched. Otherwise, missing content is
     * created when create is true (update becomes false) or left null, and existing content gets a
     * previousContent snapshot, optional checks, and update set to true. The result is also stored
     * in coaContent.
     */
    private CoaContent loadOrCreateContent( final String contentNameNew, ImportDynamentConstants.ContentType contentType
            , final boolean create, boolean doAsserts )
            throws AccessNotGrantedException, ContentExistsException, InvalidContentTypeException {
        logger.debug( "contentName={}, contentType={}", contentNameNew, contentType );
        if ( contentType == null ) {
            // A null type falls back to the definition's type name through EnumHelper, with DUMMY
            // as the default when the name matches no constant.
            contentType = (ImportDynamentConstants.ContentType) EnumHelper.valueOf( ImportDynamentConstants.ContentType.class
                , this.importDefinition.getContentType(), ImportDynamentConstants.ContentType.DUMMY );
        }
        this.previousContent = null;
        if ( this.isPreviewImport ) {
            // A temporary content is built only to compute the identity under which the preview
            // content is fetched.
            final StandardContent importContent = BAO.StandardContent().newStandardContent(
                    (short) contentType.getType(), contentNameNew, "", this.project );
            final String cntID = BAO.StandardContent().getIdentity( importContent );
            StandardContent standardContent = ImportContentHelper.fetchPreviewContent( this.session, this.project, cntID, importContent );

            this.coaContent = new CoaContentImpl( standardContent, session );
            this.coaContent.setCoaContentGroup( this.coaContentGroup );
        } else {
            this.coaContent = this.controller.readCoaContent( session, this.project, contentNameNew, 4 );
            if ( this.coaContent == null ) {
                if ( create ) {
                    final String contentPath = contentNameNew;
                    logger.trace( "createCoaContent: contentPath={}, contentType={}", contentPath, contentType );
                    this.coaContent = this.controller.createCoaContent( session, this.project, contentPath, contentType.getType() );
                    this.update = false;
                }
            } else {
                // previousContent is built from a replica of the loaded content, with attribute
                // owners and the validity period transferred too. It serves as the before state
                // when the attribute excerpt is computed.
                final StandardContent replContent = (StandardContent) DBReplicationVisitor.defaultReplicate( this.getStandardContent() );

                BAO.StandardContent().transferFAttrOwner( this.getStandardContent(), (StandardContent) replContent, true );

                if ( this.getStandardContent().getAppearance() != null ) {
                    final Period toReplicate = this.getStandardContent().getAppearance();
                    BAO.StandardContent().setValidityPeriod( (StandardContent) replContent, (Period) DBReplicationVisitor.defaultReplicate( toReplicate ) );
                }

                this.previousContent = new CoaContentImpl( (StandardContent) replContent, session );
                if ( doAsserts ) {
                    this.assertNoOverwrite();
                    this.assertContentType( contentType );
                }
                this.update = true;
            }
        }
        logger.debug( "return {}", this.coaContent );
        return this.coaContent;
    }

    /**
     * UNKNOWN skips the check. Otherwise a stored type that differs from the imported type is
     * written to both reports with the XIC0005E text and aborts this content with
     * InvalidContentTypeException.
     */
    private void assertContentType( final ImportDynamentConstants.ContentType contentType ) throws InvalidContentTypeException {
        if ( ( contentType != ImportDynamentConstants.ContentType.UNKNOWN ) && ( this.coaContent.getContentType() != contentType.getType() ) ) {
            BAO.ContentImportDefinition().addToErrorReport( this.importDefinition, "<" + this.getStandardContent() + "> " + this.rsrc.get( "XIC0005E" ) + "\n" );
            this.importContext.addToReport( "<" + BAO.StandardContent().getIdentity( this.getStandardContent() ) + "> " + this.rsrc.get( "XIC0005E" ) );
            throw new InvalidContentTypeException();
        }
    }

    /**
     * Runs the same hook choice as handleBeforeImportContentSaveEvent, with the event preferred
     * over the script, but against the loaded content and the init group. For text data the event
     * or script therefore runs once before parsing and again here before saving.
     */
    private void fireEvents() {
        final String eventDeclName = this.importDefinition.getBeforeImportContentSaveEvent();
        if ( !BasicStringTool.isEmptyString( eventDeclName ) ) {
            fireBeforeImportContentSaveEvent( this.session, this.getStandardContent(), this.contentData, eventDeclName, this.importDefinition, ((CoaContentGroupImpl) this.coaContentGroup).getContentGroup() );
        } else {
            final String actionOnImportScript = this.importDefinition.getScriptAfterImp();
            if ( !BasicStringTool.isEmptyString( actionOnImportScript ) ) {
                final Locale importDefinitionLocale = LocaleUtils.toLocale( importDefinition.getLocaleString() );
                final DocumentRequestContext reqContext = new DocumentRequestContext( this.session, this.getStandardContent(), this.project );
                reqContext.setGroup( ((CoaContentGroupImpl) this.coaContentGroup).getContentGroup() );
                reqContext.setLocale( importDefinitionLocale );
                logger.trace( "applyScript srcipt={}", actionOnImportScript );
                reqContext.applyScript( this.contentData, actionOnImportScript, 2, null, null );
            }
        }
    }

    /**
     * Called only for existing content. When overwriting is off, the XIC0004E text is written to
     * both reports and ContentExistsException stops this content.
     */
    private void assertNoOverwrite() throws ContentExistsException {
        if ( !( this.allowOverwriteContent ) ) {
            BAO.ContentImportDefinition().addToErrorReport( this.importDefinition, "<" + BAO.StandardContent().getIdentity( this.getStandardContent() ) + "> " + this.rsrc.get( "XIC0004E" ) + "\n" );
            this.importContext.addToReport( "<" + BAO.StandardContent().getIdentity( this.getStandardContent() ) + "> " + this.rsrc.get( "XIC0004E" ) );
            throw new ContentExistsException();
        }
    }

    /**
     * Content of type 2 does not receive the before-save event; every other type does.
     */
    private void fireBeforeImportContentSaveEvent( Session session
            , StandardContent content
            , ContentData contentData
            , String eventDeclName
            , ContentImportDefinition importDefinition
            , ContentGroup contentGroup ) {
        if ( content.getType() != 2 ) {
            fireImportDefinitionEvent( session
                    , "de.elvotec.idea.bb.event.BeforeImportContentSaveEvent"
                    , content
                    , contentData
                    , eventDeclName
                    , importDefinition
                    , contentGroup );
        }
    }

    /**
     * Existing content supplies its own event context, with the project id taken from its DbIdent;
     * without content, a fresh context receives this filter's project. Data, declaration name,
     * definition and the optional group are added before the event fires, and the filled context
     * is returned.
     */
    private EventContext fireImportDefinitionEvent( Session session, String eventName, StandardContent content, ContentData contentData, String eventDeclName, ContentImportDefinition importDefinition, ContentGroup contentGroup ) {
        EventContext eventCtx;
        if ( content == null ) {
            eventCtx = EventContextFactory.newInstance();
            eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", this.project );
        } else {
            eventCtx = content.getEventContext();
            eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", content.getDbIdent().getProjectId() );
        }
        eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.TextData", contentData );

        eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventDeclarationName", eventDeclName );
        eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.ContentImportDefinition", importDefinition );

        if ( contentGroup != null ) {
            eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.ContentGroup", contentGroup );
        }

        logger.trace( "eventName={}, eventContext={}", eventName, eventCtx );
        FireEventUtils.fireEvent( session, eventName, eventCtx );
        return eventCtx;
    }

    /**
     * Applies property actions in order. PROPERTY values are trimmed and a leading "rde-rd:" is
     * dropped from the field, so "rde-rd:title" is set as "title". GROUPPROPERTY only changes
     * destGroup, which handleGroup reads during saving. APPEARANCE sets each bound only when it is
     * given.
     */
    private void handleProperties( final ContentAction contentAction )
            throws AccessNotGrantedException, IllegalArgumentException {
        for ( final ImportAction action : contentAction.properties() ) {
            switch ( action.getType() ) {
                case PROPERTY:
                    final PropertyAction propertyAction = (PropertyAction) action;
                    String field = propertyAction.getField();
                    if ( field.startsWith( "rde-rd:" ) ) {
                        field = field.substring( "rde-rd:".length() );
                    }
                    this.coaContent.setProperty( field, propertyAction.getValue().trim() );
                    break;

                case GROUPPROPERTY:
                    final PropertyAction groupPropertyAction = (PropertyAction) action;
                    this.setDestGroup( groupPropertyAction.getGroupPath() );
                    break;

                case APPEARANCE:
                    final AppearanceAction appearanceAction = (AppearanceAction) action;
                    if ( appearanceAction.getFrom() != null ) {
                        this.coaContent.setValidFrom( appearanceAction.getFrom().getTime() );
                    }
                    if ( appearanceAction.getTo() != null ) {
                        this.coaContent.setValidTo( appearanceAction.getTo().getTime() );
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Adds or clears constraints in action order. Because DELETECONSTRAINT removes every
     * constraint present at that point, constraints added by earlier actions in the same list are
     * removed as well. An unknown action or constraint mode throws IllegalArgumentException, which
     * handleContent reports.
     */
    private void handleConstraints( final ContentAction contentAction )
            throws IllegalArgumentException {
        for ( final ImportAction action : contentAction.constraints() ) {
            switch ( action.getType() ) {
                case EXPRESSIONCONSTRAINT: {
                    final ExpressionConstraintAction expressionConstraintAction = (ExpressionConstraintAction) action;
                    final CoaExpressionConstraint expressionConstraint = this.coaContent.createCoaExpressionConstraint();
                    expressionConstraint.setDescription( expressionConstraintAction.getDescription() );
                    try {
                        if ( !BasicStringTool.isEmptyString( expressionConstraintAction.getExpression() ) ) {
                            expressionConstraint.setExpression( expressionConstraintAction.getExpression() );
                        }
                    } catch ( IllegalArgumentException illegalArgumentException ) {
                        this.addToErrorReport( illegalArgumentException, null );
                        expressionConstraint.setExpression( "'true' eq 'false'" );
                        logger.warn( "change expression to 'true' eq 'false' action={}", illegalArgumentException, action );
                    }

                    this.coaContent.addCoaContentConstraint( expressionConstraint );
                    break;
                }
                case CONSTRAINT: {
                    final ConstraintAction constraintAction = (ConstraintAction) action;
                    switch ( constraintAction.getMode() ) {
                        case CONDITION: {
                            final CoaAttributeConstraint attributeConstraint = this.coaContent.createCoaAttributeConstraint();
                            attributeConstraint.setAttributePath( constraintAction.getAttribute() );
                            attributeConstraint.setDescription( constraintAction.getDescription() );
                            attributeConstraint.setOperator( constraintAction.getOperation() );
                            attributeConstraint.setValue( constraintAction.getValue() );

                            this.coaContent.addCoaContentConstraint( attributeConstraint );
                            break;
                        }
                        case WRITE: {
                            final CoaWritableAttributeConstraint writableAttributeConstraint = this.coaContent.createCoaWritableAttributeConstraint();
                            writableAttributeConstraint.setAttributePath( constraintAction.getAttribute() );
                            writableAttributeConstraint.setDescription( constraintAction.getDescription() );
                            writableAttributeConstraint.setOperator( constraintAction.getOperation() );
                            writableAttributeConstraint.setValue( constraintAction.getValue() );

                            this.coaContent.addCoaContentConstraint( writableAttributeConstraint );
                            break;
                        }
                        default: {
                            throw new IllegalArgumentException( "unknown constraint type" );
                        }
                    }
                    break;
                }
                case PERMISSIONCONSTRAINT: {
                    final UserPermissionConstraintAction constraintAction = (UserPermissionConstraintAction) action;
                    this.coaContent.setPermissions( constraintAction.getPermission() );
                    break;
                }
                case DELETECONSTRAINT: {
                    final Iterator<CoaContentConstraint> coaContentConstraints = this.coaContent.getCoaContentConstraints();
                    while ( coaContentConstraints.hasNext() ) {
                        this.coaContent.deleteCoaContentConstraint( coaContentConstraints.next() );
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException( "unknown constraint action" );
                }
            }
        }
    }

    /**
     * Policy 0 yields the import locale followed by all project locales, or the content's default
     * locale when the project has none; for example, en with project locales de and en gives [en,
     * de, en]. Policy 1 yields only the first project locale, or the default. Any other value
     * yields the import locale alone.
     */
    private List<Locale> getLocales( int localePolicy ) {
        List<Locale> result;

        result = new ArrayList<Locale>();
        final Project projectObject = ProjectPropertyUtils.getProject( this.importContext.getPrjID() );
        switch ( localePolicy ) {
            case 0: {
                result.add( this.locale );
                final Locale[] projectLocales = projectObject.getLocales();
                if ( projectLocales != null && projectLocales.length > 0 ) {
                    result.addAll( Arrays.asList( projectLocales ) );
                } else {
                    result.add( BAO.StandardContent().getDefaultLocale( this.getStandardContent() ) );
                }
                break;
            }
            case 1: {
                final Locale[] projectLocales = projectObject.getLocales();
                if ( projectLocales != null && projectLocales.length > 0 ) {
                    result.add( projectLocales[0] );
                } else {
                    result.add( BAO.StandardContent().getDefaultLocale( this.getStandardContent() ) );
                }
                break;
            }
            default: {
                result.add( this.locale );
                break;
            }
        }

        return result;
    }

    /**
     * An explicit locale must be one of the project's locales, otherwise the action throws.
     * Without one, the keyword's locale policy chooses the locales. KEYWORD mode 0 replaces the
     * values, mode 1 appends the value only if it is absent, and mode 2 always appends, so ["a"]
     * plus "a" stays ["a"] in mode 1 but becomes ["a","a"] in mode 2. DELETEKEYWORD mode 3 removes
     * the listed attributes and mode 4 removes all the others.
     */
    private void handleKeywords( final ContentAction contentAction ) {
        for ( final ImportAction action : contentAction.keywords() ) {
            final KeywordAction keywordAction = (KeywordAction) action;
            final String expliciteLocale = keywordAction.getLocale();
            List<Locale> locales = new ArrayList<Locale>();
            if ( !BasicStringTool.isEmptyString( expliciteLocale ) ) {
                if ( ProjectPropertyUtils.isProjectLocale( this.project, expliciteLocale ) ) {
                    locales.add( LocaleUtils.toLocale( expliciteLocale ) );
                } else {
                    throw new IllegalArgumentException( "not supported locale='" + expliciteLocale + "' project locales=" + ProjectPropertyUtils.getProjectLocaleSet( this.project ) );
                }
            } else {
                locales = getLocales( keywordAction.getLocalePolicy() );
            }
            switch ( action.getType() ) {
                case KEYWORD: {
                    for ( Locale localeFor : locales ) {
                        String value = keywordAction.getValue();
                        if ( keywordAction.isResolveEntities() ) {
                            // Entity resolution uses the filter's own ContentTextFilterImpl and
                            // runs once for each locale, before the mode is applied.
                            value = contextTextFilter.replaceEntities( value, true, true );
                        }
                        switch ( keywordAction.getMode() ) {
                            case 0:
                                this.coaContent.setAttribute( keywordAction.getAttributeName(), localeFor, value );
                                break;

                            case 1: {
                                final String[] values = this.coaContent.getAttributeValues( keywordAction.getAttributeName(), localeFor );
                                if ( values == null ) {
                                    this.coaContent.setAttribute( keywordAction.getAttributeName(), localeFor, value );
                                } else {
                                    final List<String> newValues = new ArrayList<String>( Arrays.asList( values ) );
                                    if ( !newValues.contains( value ) ) {
                                        newValues.add( value );
                                        this.coaContent.setAttribute( keywordAction.getAttributeName(), localeFor
                                                , newValues.toArray( new String[newValues.size()] ) );
                                    }
                                }
                                break;
                            }

                            case 2: {
                                final String[] values = this.coaContent.getAttributeValues( keywordAction.getAttributeName(), localeFor );
                                if ( values == null ) {
                                    this.coaContent.setAttribute( keywordAction.getAttributeName(), localeFor, value );
                                } else {
                                    final List<String> newValues = new ArrayList<String>( Arrays.asList( values ) );
                                    newValues.add( value );
                                    this.coaContent.setAttribute( keywordAction.getAttributeName(), localeFor
                                            , newValues.toArray( new String[newValues.size()] ) );
                                }
                                break;
                            }

                            default: {
                                throw new IllegalArgumentException( "unknown mode for keyword action" );
                            }
                        }
                    }
                    break;
                }
                case DELETEKEYWORD:

                    for ( final Locale localeFor : locales ) {
                        switch ( keywordAction.getMode() ) {
                            case 3: {
                                // The TreeSet with the depth comparator drops entries the
                                // comparator treats as equal and fixes the order in which
                                // removeAttributes handles the paths.
                                final Set<String> toRemove = new TreeSet<String>( new AttributePathComparatorByDepth() );
                                CollectionUtils.addAll( toRemove, keywordAction.getAttributeNames().iterator() );
                                this.removeAttributes( toRemove, localeFor );
                                break;
                            }
                            case 4: {
                                final Set<String> toRemove = new TreeSet<String>( new AttributePathComparatorByDepth() );
                                final Iterator<String> attributeNames = this.coaContent.getAttributePaths( "", true );
                                CollectionUtils.addAll( toRemove, attributeNames );
                                toRemove.removeAll( keywordAction.getAttributeNames() );
                                this.removeAttributes( toRemove, localeFor );
                                break;
                            }
                            default: {
                                throw new IllegalArgumentException( "unknown mode for delete keyword action" );
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException( "unknown action" );
            }
        }
        // Flags are applied in a second pass, after all values and deletions, so each KEYWORD flag
        // targets an attribute that exists after the first pass.
        for ( final ImportAction action : contentAction.keywords() ) {
            final KeywordAction keywordAction = (KeywordAction) action;
            switch ( action.getType() ) {
                case KEYWORD:
                    handleAttributeFlag( this.coaContent, keywordAction );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only flags that are given are changed; a null flag leaves the stored one as it is. The
     * non-persistent flag is inverted, because the stored flag is "isPersistent".
     */
    private void handleAttributeFlag( CoaContent coaContent, KeywordAction keywordAction ) {
        if ( keywordAction.getNonpersistentFlag() != null ) {
            coaContent.setAttributeFlag( keywordAction.getAttributeName(), "isPersistent", !keywordAction.getNonpersistentFlag() );
        }
        if ( keywordAction.getReadonlyFlag() != null ) {
            coaContent.setAttributeFlag( keywordAction.getAttributeName(), "readOnly", keywordAction.getReadonlyFlag() );
        }
        if ( keywordAction.getPasswordFlag() != null ) {
            coaContent.setAttributeFlag( keywordAction.getAttributeName(), "password", keywordAction.getPasswordFlag() );
        }
    }

    /**
     * After removing one locale's values, the attribute itself is deleted only when it has no
     * child paths left and the "any" lookup finds no remaining values, so attributes still used in
     * other locales or as parents are kept.
     */
    private void removeAttributes( final Iterable<String> attributeNames, Locale locale ) {
        for ( final String attributeName : attributeNames ) {
            this.coaContent.deleteAttributeValues( attributeName, locale );
            if ( !this.coaContent.getAttributePaths( attributeName, false ).hasNext() ) {
                final String[] values = this.coaContent.getAttributeValues( attributeName, locale, "any" );
                if ( values == null || values.length == 0 ) {
                    this.coaContent.deleteAttribute( attributeName );
                }
            }
        }
    }

    /**
     * Steps run in a fixed order: tag definitions, the before-save hook, then either preview
     * binding or a real save. The real save assigns the group, adds the comment, removes working
     * attributes, sets the status and leasing time, updates or inserts, releases, fires events,
     * handles special actions and notifies the cluster. Anything thrown before the notification
     * skips every later step.
     */
    private void saveCoaContent( final ContentActionImpl contentAction, final boolean isContentDataChanged ) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException,
            de.elvotec.api.exception.LockNotGrantedException, GroupChangedException {
        if ( contentAction != null ) {
            handleTagDefinitions( this.importContext, contentAction );
        }
        this.fireEvents();
        if ( isPreviewImport ) {
            final StandardContent content = this.getStandardContent();
            logger.trace( "project={} contentName={} groupName={}", this.project, BAO.StandardContent().getIdentity( content )
                    , this.coaContentGroup );
            final String localeString = importDefinition.getLocaleString();
            final Locale importDefinitionLocale = LocaleUtils.toLocale( localeString );
            final StandardContent fetchedContent = ImportContentHelper.fetchPreviewContent( this.session, this.project
                    , this.contentName, null );
            // When preview content already exists, only the data for the definition's locale is
            // added to it; when there is no such data, the local content is bound instead.
            if ( fetchedContent != null ) {
                final ContentData data = BAO.StandardContent().get( content, importDefinitionLocale );
                if ( data != null ) {
                    BAO.StandardContent().add( fetchedContent, data );
                } else {
                    ImportContentHelper.bindPreviewContent( this.session, this.project, content );
                }
            } else {
                // New preview content takes the imported type when its type name differs, unless
                // that type's value is -1, and is marked final before binding.
                if ( !BAO.StandardContent().getTypeName( content ).equalsIgnoreCase( this.contentType.name() ) ) {
                    final int value = this.contentType.getType();
                    if ( value != -1 ) {
                        content.setType( (short) value );
                    }
                }
                content.setFinalStatus( true );
                ImportContentHelper.bindPreviewContent( this.session, this.project, content );
            }
        } else {
            final ContentExcerpt contentExcerpt = new ContentExcerpt();
            this.handleGroup( contentAction );
            this.setAutoComment();
            this.cleanup();
            //compute status
            final int status = this.forceRelease ? -1 : -2;
            final int previousStatus = this.coaContent.getStatus();
            this.coaContent.setStatus( status );
            // handleGroup runs first and may have copied the group's leasing time, so a positive
            // definition value overrides it.
            if ( this.importDefinition.getDefaultLeasingTime() > 0 ) {
                this.getStandardContent().setLeasingTime( importDefinition.getDefaultLeasingTime() );
            }
            logger.trace( "setStatus={}", status );

            //save or update
            if ( this.update ) {
                // On update, the excerpt compares previousContent with the modified content; on
                // insert, there is no before state. fireContentAttributeEvents uses the excerpt
                // once the store call returns.
                EventDeclarationHelper.getContentExcerpt( contentExcerpt, session, ((InternalCoaContent) this.previousContent).getRealContent() , this.getStandardContent()
                        , ContentAttributeEventConstants.EXCLUDED_EVENT_CONSTRAINT_PARAMS );
                logger.trace( "updateCoaContent={}", this.coaContent );
                this.controller.updateCoaContent( this.session, this.coaContent );
            } else {
                EventDeclarationHelper.getContentExcerpt( contentExcerpt, session, null , this.getStandardContent()
                        , ContentAttributeEventConstants.EXCLUDED_EVENT_CONSTRAINT_PARAMS );
                logger.trace( "insertCoaContent project={}, coaContent={}", this.project, this.coaContent );
                this.controller.insertCoaContent( this.session, this.project, this.coaContent, this.allowOverwriteContent, true );
            }
            final com.weldero.deliveryserver.clustercommunication.model.ContentAction contentNotificationAction = ImportDynaMentHelper.buildContentAction( this.project, this.getStandardContent() );
            BAO.ContentImportDefinition().addToSuccessReport( this.importDefinition, "< " + this.contentName + " > import OK\n" );

            // releaseAfterImport runs after the store call, so the released state includes this
            // import's changes; on success, the notification is marked final.
            if ( this.releaseAfterImport() ) {
                contentNotificationAction.setFinalContent( true );
            }

            // The update event fires for new data or a new status. For example, with forceRelease
            // off, a previous status of -2 and no streamed file, no event fires.
            if ( isContentDataChanged || ( status != previousStatus ) ) {
                FireEventUtils.fireEvent( session, "de.elvotec.idea.bb.event.OnContentUpdateEvent", this.getStandardContent() );
            }

            EventDeclarationHelper.fireContentAttributeEvents( session, contentExcerpt, true );
            handleSpecialActions( contentAction );
            // With the attribute proxy in use, the notification reports attributes as unchanged.
            if ( this.importContext.isCurrentUseAttributeProxy() ) {
                contentNotificationAction.setAttributeChanged( false );
            }
            ClusterCommunicationUtils.sendStandardActionNotification( contentNotificationAction );
        }
    }

    /**
     * Tag assignments always run for a non-null action. URL mapping and cache policy run only when
     * present, and their failures are reported and logged without stopping the import. Without a
     * loaded content, a placeholder of type -1 supplies the project and name.
     */
    private void handleSpecialActions( ContentActionImpl contentAction ) {
        if ( contentAction != null ) {
            final StandardContent content;
            if ( this.coaContent != null ) {
                content = this.getStandardContent();
            } else {
                content = BAO.StandardContent().newStandardContent( (short) -1, contentAction.getContent(), "", this.getProject() );
            }
            final List<Element> tagAssignments = contentAction.getTagAssignmentActions();
            ImportContentHelper.handleTagAssignments( this.importContext, tagAssignments
                    , content.getDbIdent().getProjectId(), content.getName(), this.importDefinition, this.importContext.getSession() );
            final UrlMappingAction urlMappingAction = contentAction.urlMapping();
            if ( urlMappingAction != null ) {
                try {
                    final UrlMappingProcessor urlMappingProcessor = new UrlMappingProcessor( this.importContext, content.getContentGroup() );
                    urlMappingProcessor.process( urlMappingAction );
                } catch ( Exception e ) {
                    this.addToErrorReport( e, null );
                    logger.critical( "", e );
                }
            }
            final CachePolicyAction cachePolicyAction = contentAction.cachePolicy();
            if ( cachePolicyAction != null ) {
                try {
                    final CachePolicyProcessor cachePolicyProcessor = new CachePolicyProcessor( this.importContext, BAO.StandardContent().getIdentity( content ) );
                    cachePolicyProcessor.process( cachePolicyAction );
                } catch ( Exception e ) {
                    this.addToErrorReport( e, null );
                    logger.critical( "", e );
                }
            }
        }
    }

    /**
     * Returns true only when forceRelease is off and the definition asks for release. The archive
     * setting selects the versioned or non-versioned controller. LANGUAGE releases the metadata,
     * events, constraints, attributes and data of the definition's locale; FULL releases the
     * content by path and treats a missing object as nothing to release, still reporting success.
     */
    private boolean releaseAfterImport() {
        boolean result = false;
        if ( !this.forceRelease && this.releaseAfterImport ) {
            SessionHelper sessionHelper = (SessionHelper) DSHelperProvider.get( SessionHelper.class );
            DBIdent dbIdent = DBIdent.getProject( this.project );

            final ContentController cc;
            if ( this.importDefinition.getArchive() ) {
                cc = ControllerFactory.getContentController( dbIdent );
            } else {
                cc = ControllerFactory.getContentControllerNoVersion( dbIdent );
            }

            if ( this.releaseType == ReleaseType.LANGUAGE ) {
                final ContentChangeInfo cci = BAO.ContentChangeInfo().newContentChangeInfo();
                final Locale importDefinitoinLocale = LocaleUtils.toLocale( this.importDefinition.getLocaleString() );
                cci.setChangedMetadata( true );
                cci.setChangedEvents( true );
                cci.setChangedConstraints( true );
                cci.changedAttributeLocalesAdd( importDefinitoinLocale );
                cci.changedContentDataLocalesAdd( importDefinitoinLocale );

                logger.trace( "locale={}, ContentController={}", importDefinitoinLocale, cc );
                cc.releaseContentParts( sessionHelper.getRealSession( this.session )
                        , ContentIdentity.newInstance( this.getStandardContent() )
                        , cci, this.currentUseAttributeProxy );
            } else {
                try {
                    cc.releaseContent( sessionHelper.getRealSession( this.session ), this.coaContent.getPath() );
                } catch ( NoSuchObjectException e ) {
                    logger.trace( "no such object. forceRelease={}, releaseAfterImport={}", e, this.forceRelease, this.releaseAfterImport );
                }
            }
            BAO.ContentImportDefinition().addToSuccessReport( this.importDefinition, "< " + this.coaContent.getName() + " > " + this.rsrc.get( "progressReleaseCnt" ) + ": " + this.rsrc.get( "CNT0001I" ) + "\n" );
            result = true;
        } else {
            logger.trace( "forceRelease={}, releaseAfterImport={}", this.forceRelease, this.releaseAfterImport );
        }
        return result;
    }

    /**
     * Removes the "rde-fields" attribute from the content before it is stored.
     */
    private void cleanup() {
        this.coaContent.deleteAttribute( "rde-fields" );
    }

    /**
     * Without a task version comment, the comment is built from the task and definition ids; for
     * task 7 and definition 3, it reads "#vcImportTask#7/3#".
     */
    private void setAutoComment() {
        String autoComment = this.task.getVersionComment();
        if ( autoComment == null ) {
            autoComment = "#vcImportTask#" + this.task.getTaskID() + "/" + this.importDefinition.getDefinitionID() + "#";
        }
        BAO.StandardContent().addActionComment( this.getStandardContent(), autoComment);
    }

    /**
     * assertNoGroupChange runs first, so a refused move throws before anything changes. A
     * non-empty group on a reference action overrides destGroup, and a missing group is created.
     * Existing content is moved only if group changes are allowed; new content is always placed.
     * Group attributes are copied only when destGroup is non-empty.
     */
    private void handleGroup( ContentAction contentAction ) throws AccessNotGrantedException, GroupChangedException {
        this.assertNoGroupChange();
        if ( this.destGroup != null ) {
            String contentGroupPath = this.destGroup;
            if ( contentAction != null ) {
                if ( contentAction.getType() == ImportDynamentConstants.ActionType.CONTENTREFERENCE ) {
                    final ReferenceContentAction referenceContentAction = (ReferenceContentAction) contentAction;
                    if ( !BasicStringTool.isEmptyString( referenceContentAction.getGroup() ) ) {
                        contentGroupPath = referenceContentAction.getGroup();
                    }
                }
            }
            final CoaContentGroupController groupController = CoaContentControllerFactoryInternal.getCoaContentGroupController();
            CoaContentGroup coaGroup = groupController.readCoaContentGroup( session, this.project, contentGroupPath );

            if ( coaGroup == null ) {
                logger.trace( "createGroup={}", contentGroupPath );
                coaGroup = groupController.createCoaContentGroup( session, this.project, contentGroupPath );
            }
            logger.trace( "setCoaContentGroup({})", contentGroupPath );
            if ( this.allowGroupChange || !this.update ) {
                this.coaContent.setCoaContentGroup( coaGroup );
            }
            if ( !BasicStringTool.isEmptyString( this.destGroup ) ) {
                final ContentGroup group = ((CoaContentGroupImpl) coaGroup).getContentGroup();
                transferGroupAttributes( group );
            }
        }
    }

    /**
     * The swap type is copied unconditionally. Each mask tests one bit of the first changed-fields
     * word, and a group value is taken over only when its bit is clear.
     */
    private void transferGroupAttributes( final ContentGroup group ) {
        StandardContentImpl content = (StandardContentImpl) ReflectionHelper.cast( this.getStandardContent());
        content.setSwapType( group.getSwapType() );
        long[] changedFields = content.getChangedFields();
        
        // group values are only taken over for fields not changed on the content itself
        if ( ( changedFields[0] & 0x8000L ) == 0 ) {
            logger.trace( "setArchiveDepth=", group.getArchiveDepth() );
            content.setArchiveDepth( group.getArchiveDepth() );
        }
        
        if ( ( changedFields[0] & 0x20000000000L ) == 0 ) {
            logger.trace( "setAppearance=", group.getValidityPeriod() );
        }
        if ( ( changedFields[0] & 0x4000L ) == 0 ) {
            logger.trace( "setLeasingTime=", group.getLeasingTime() );
            content.setLeasingTime( group.getLeasingTime() );
        }
        if ( ( changedFields[0] & 0x2000000L ) == 0 ) {
            logger.trace( "setFullText=", group.getFullText() );
            content.setFullText( group.getFullText() );
        }
    
    }

    /**
     * Compares the content's group path, or its group name when the project is unique, with
     * destGroup. It reports a change only for a non-empty destGroup that differs, and throws only
     * when updating existing content without permission to change groups.
     */
    private boolean assertNoGroupChange() throws GroupChangedException {
        String currentGroup = this.coaContent.getGroupPath();
        if ( ProjectPropertyUtils.getProjectUniquess( this.project ) ) {
            currentGroup = this.coaContent.getGroupName();
        }
        boolean result = !BasicStringTool.isEmptyString( this.destGroup ) && !currentGroup.equals(
                this.destGroup );

        if ( result && this.update && !allowGroupChange ) {
            throw new GroupChangedException();
        }
        return result;
    }

    /**
     * These checked exceptions carry no message; handleContent tells them apart by type and
     * reports each with its own text.
     */
    public static class IdfIllegalArgumentException extends IdfException {
        private static final long serialVersionUID = 5280787869967735005L;
    }

    public static class InvalidContentTypeException extends IdfException {
        private static final long serialVersionUID = 5280787869967735004L;
    }

    public static class GroupChangedException extends IdfException {
        private static final long serialVersionUID = 5280787869967735003L;
    }

    public static class ContentExistsException extends IdfException {
        private static final long serialVersionUID = 5280787869967735002L;
    }

    /**
     * Common base of the import exceptions; it extends Exception, so callers must declare or catch
     * it.
     */
    public static class IdfException extends Exception {
        private static final long serialVersionUID = 5280787869967735001L;
    }

    /**
     * Returns the IoletSession stored by init or setSession, typed as its Session view.
     */
    public Session getSession() {
        return this.session;
    }

    public void setSession( IoletSession session ) {
        this.session = session;
    }

    public String getContentName() {
        return this.contentName;
    }

    public void setContentName( String contentName ) {
        // The name is normalized through ContentDirectoryPathSeparator, so the value stored can
        // differ from the argument.
        this.contentName = ContentDirectoryPathSeparator.normalizePath( contentName );
    }

    public ContentData getContentData() {
        return this.contentData;
    }

    public void setContentData( ContentData contentData ) {
        this.contentData = contentData;
    }

    public ImportDynamentConstants.ContentType getContentType() {
        return this.contentType;
    }

    public void setContentType( ImportDynamentConstants.ContentType contentType ) {
        this.contentType = contentType;
    }

    public String getProject() {
        return this.project;
    }

    public void setProject( String project ) {
        this.project = project;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void setLocale( Locale locale ) {
        this.locale = locale;
    }

    public String getLocalePolicy() {
        return this.localePolicy;
    }

    public void setLocalePolicy( String localePolicy ) {
        this.localePolicy = localePolicy;
    }

    public String getTextEncoding() {
        return this.textEncoding;
    }

    public void setTextEncoding( String textEncoding ) {
        this.textEncoding = textEncoding;
    }

    public boolean isAllowOverwriteContent() {
        return this.allowOverwriteContent;
    }

    public void setAllowOverwriteContent( boolean allowOverwriteContent ) {
        this.allowOverwriteContent = allowOverwriteContent;
    }

    public boolean isAllowGroupChange() {
        return this.allowGroupChange;
    }

    public void setAllowGroupChange( boolean allowGroupChange ) {
        this.allowGroupChange = allowGroupChange;
    }

    public String getDestGroup() {
        return this.destGroup;
    }

    public void setDestGroup( String destGroup ) {
        // Normalized the same way as content names. handleGroup and assertNoGroupChange compare
        // this value with the content's group.
        this.destGroup = ContentDirectoryPathSeparator.normalizePath( destGroup );
    }

    public boolean isFireImportTaskEvents() {
        return this.fireImportTaskEvents;
    }

    public void setFireImportTaskEvents( boolean fireImportTaskEvents ) {
        this.fireImportTaskEvents = fireImportTaskEvents;
    }

    /**
     * Must run before process. It takes the name, data, session and project from the processing
     * context, sets the defaults for locale policy, encoding and event firing, and reads the
     * overwrite, group-change, release and archive settings from the definition. Setters called
     * afterwards override these defaults.
     */
    public void init( ImportDynamentConstants.ContentType type, ImportProcessingContext importContext, ImportTask task, ContentImportDefinition importDefinition, ContentGroup group, boolean isPreviewImport, File file ) {
        this.importContext = importContext;
        this.file = file;
        if ( group == null ) {
            // Without a group, an empty one is created, so coaContentGroup and destGroup are
            // always set afterwards.
            group = BAO.ContentGroup().newContentGroup( "", "" );
        }
        this.contentName = importContext.getContentName();
        // When the context asks for it, the content name is combined with the group path into a
        // full path.
        if ( importContext.isUseGroupPathForFullPath() ) {
            this.contentName = ContentDirectoryPathSeparator.getFullPath( group.getPath(), this.contentName );
        }
        this.contentType = type;
        this.contentData = importContext.getContentData();
        this.session = importContext.getSession();
        this.rsrc = this.session.getResourceBundle();
        this.project = importContext.getPrjID();
        this.locale = LocaleUtils.toLocale( importDefinition.getLocaleString() );
        this.currentUseAttributeProxy = importContext.isCurrentUseAttributeProxy();

        this.isPreviewImport = isPreviewImport;
        this.fireImportTaskEvents = true;
        this.localePolicy = "none";
        this.textEncoding = "UTF-8";
        this.allowOverwriteContent = BAO.ContentImportDefinition().getUpdateContent( importDefinition );
        this.allowGroupChange = BAO.ContentImportDefinition().getAssignGroup( importDefinition );
        this.coaContentGroup = new CoaContentGroupImpl( group );
        this.processInfo = importContext.getProcessInfo();
        this.setDestGroup( coaContentGroup.getPath() );
        logger.info( "contentType={}, contentName={}, contentData={}, project={}, locale={}, localePolicy={}, textEncoding={}", this.contentType, this.contentName, this.contentData, this.project,
                this.locale, this.localePolicy, this.textEncoding );

        this.task = task;
        this.importDefinition = importDefinition;
        this.releaseAfterImport = importDefinition.getContent_status();
        // The controller flag is the inverse of the archive setting, so the archive choice decides
        // which controller reads and writes the content.
        this.controller = CoaContentControllerFactoryInternal.getCoaContentController( !importDefinition.getArchive() );

        this.lockService = (LockService) Startup.getDiscoverSingleton().get( DSLockService.class );
        this.contextTextFilter = new ContentTextFilterImpl();
    }

    /**
     * Chosen through setReleaseType and read only by releaseAfterImport.
     */
    public static enum ReleaseType {

        LANGUAGE,
        FULL
    }

    public boolean isForceRelease() {
        return forceRelease;
    }

    public void setForceRelease( boolean forceRelease ) {
        this.forceRelease = forceRelease;
    }

    public ReleaseType getReleaseType() {
        return releaseType;
    }

    public void setReleaseType( ReleaseType releaseType ) {
        this.releaseType = releaseType;
    }

    /**
     * Takes a write lock on the draft URN of the named content in this project and returns the
     * URN. Every caller in this class releases it in a finally block.
     */
    private URN lockContent( String contentName ) {
        URN result;
        result = new StandardContentURN( project, contentName, ContentStatus.DRAFTONLY );

        lockService.lock( result, LockType.WRITE );
        return result;
    }

    /**
     * Falls back to the exception text when no message is given. The error is always added to the
     * context's error list, but counting, per-content report lines and the progress status need a
     * processInfo. The content id appears only when coaContent is set.
     */
    private void addToErrorReport( Exception ex, String msg ) {
        String message = msg;
        if ( message == null ) {
            message = ex.toString();
        }
        this.importContext.addError( ex );
        if ( this.processInfo != null ) {
            this.processInfo.incrErrors();
            if ( this.coaContent != null ) {
                final String contentID = BAO.StandardContent().getIdentity( this.getStandardContent() );
                this.importContext.addToErrorReport( "<" + contentID + "> " + message );
                BAO.ContentImportDefinition().addToErrorReport( this.importDefinition, "<" + contentID + "> " + message + "\n" );
            }
            this.processInfo.setProgressStatusLine( this.processInfo.getErrors() + "  " + this.rsrc.get( "progressProblemCnt" ) );
        }

    }

    /**
     * Compares canonical paths with a trailing separator. For base /imp, /imp/a is accepted, while
     * /imp/../x resolves to /x and /imp2/x does not match "/imp/", so both are refused. A null
     * directory stands for the current directory, and any IOException yields false.
     */
    private static boolean isInsideDirectory( File directory, File candidate ) {
        try {
            String base = ( directory == null ? new File( "" ) : directory ).getCanonicalPath();
            String target = candidate.getCanonicalPath();
            String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
            return target.startsWith( prefix );
        } catch ( IOException e ) {
            return false;
        }
    }

    /**
     * A successful delete adds the CNT0004I text to the success report and a failed one adds
     * XIC0002I to the error report. A SecurityException is reported, logged and not rethrown. A
     * null file does nothing.
     */
    private void removeFile( File file ) {
        if ( file != null ) {
            try {
                if ( file.delete() ) {
                    if ( this.importDefinition != null ) {
                        BAO.ContentImportDefinition().addToSuccessReport( this.importDefinition, "< " + file.getPath() + " > " + this.rsrc.get( "CNT0004I" ) + "\n" );
                    }
                } else {
                    if ( this.importDefinition != null ) {
                        BAO.ContentImportDefinition().addToErrorReport( this.importDefinition, "<" + file.getPath() + "> " + this.rsrc.get( "XIC0002I" ) + "\n" );
                    }
                }
            } catch ( SecurityException ex ) {
                this.addToErrorReport( ex, null );
                if ( this.importDefinition != null ) {
                    BAO.ContentImportDefinition().addToErrorReport( this.importDefinition, "<" + file.getPath() + "> " + this.rsrc.get( "XIC0002I" ) + "\n" );
                }
                logger.warn( "path{}", ex, file.getPath() );
            }
        }
    }

    /**
     * Read only when a reference deletes one locale; see keepemptycontent.
     */
    public void setKeepemptycontent( boolean keepemptycontent ) {
        this.keepemptycontent = keepemptycontent;
    }
}
