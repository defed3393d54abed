package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.portlet.listener.PortalStartupListenerWrapper;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.UnmodifiableMap;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 68943 $")
public final class WebletCache {

    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static LetFactory<? extends WebletInterface> factory;
    private static ServerInfo serverInfo;
    private static Set<String> PortletWeblets;

    private WebletCache() {
    }


    /**
     * Aliase der Reddot-Weblets. Die meisten entsprechen dem Namen der Implementierungsklasse, sind aber die historisch
     * Bezeichnungen aus dem kompilierten Reddot.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static enum WebletAlias {
        /**
         * Holds an empty class name and is left out of the factory mapping in config, so it never
         * resolves to a weblet.
         */
        UNSPEZIFIED(""),
        /**
         * Allgemeine Attributmanagement-Aktion (Attributeditor)
         */
        IAII("de.elvotec.idea.bb.attr.AttributeImexInfoWeblet"),
        /**
         * Administratormenue, Menueformular Web: /weblet/iam/ein/general.html
         */
        IAM("de.elvotec.idea.bb.weblet.AdministratorMenuWeblet"),
        /**
         * Attributeditor mit beliebiger Web: /weblet/iattr/ein/general.html
         */
        IATTR("de.elvotec.idea.bb.attr.AttributesWeblet"),
        /**
         * Editor der Attribut-Mapping-Rules im Content ("Beschreibungen" im Content) Web:
         * /weblet/iattributes/ein/general.html
         */
        IATTRIBUTES("de.elvotec.idea.bb.attrdecl.AttributeMappingRulesWeblet"),
        /**
         * Passwortgeneratorseite, die die Administratoren ueber eine Searchengine lassen. Web:
         * /weblet/ifcpass/ein/index.html
         */
        IFCPASS("de.elvotec.idea.bb.user.authentication.ChangedPasswordWeblet"),
        /**
         * Verzichnis der Attribut-Aufbereitungen, im Administrator-Menue als "Attribut-Formate" Web:
         * /weblet/iarules/ein/general.html
         */
        IARULES("de.elvotec.idea.bb.attrdecl.AttributeFormatRulesWeblet"),
        /**
         * Erstellen/editieren einer Pipeoperation Web: /weblet/ipipeop/ein/general.html
         */
        IPIPEOP("de.elvotec.idea.bb.operations.PipeOperationWeblet"),
        /**
         * Uebersicht aller Pipeoperation Web: /weblet/ioplist/ein/general.html
         */
        IOPLIST("de.elvotec.idea.bb.operations.PipeOperationListWeblet"),
        /**
         * Der Menuepunkt "System-Analyse" Web: /weblet/ianalysis/ein/general.html
         */
        IANALYSIS("de.elvotec.idea.sis.SystemAnalysisWeblet"),
        /**
         * Super-Weblet zum einbinden von Authentication-Weblets Web: /weblet/iauth/ein/general.html
         */
        IAUTH("de.elvotec.idea.bb.user.authentication.AuthenticationWeblet"),
        /**
         * Kalender-Ansicht ueber Zeitraeume Web: /weblet/icalendar/ein/general.html
         */
        ICALENDAR("de.elvotec.idea.calendar.CalendarWeblet"),
        /**
         * Passworteditorweblet Web: /weblet/ichpass/ein/changepassword.html
         */
        ICHPASS("de.elvotec.idea.bb.user.authentication.PasswordWeblet"),
        /**
         * Attributverwaltung im Content ("eigene Werte" im Content) Web: /weblet/icntattr/ein/general.html
         */
        ICNTATTR("de.elvotec.idea.bb.attr.ContentAttributesWeblet"),
        /**
         * Auswahl der Konfiguartionsseite -> "Konfiguration" im Admin-Menu Web: /weblet/iconfig/ein/general.html
         */
        ICONFIG("de.elvotec.idea.bb.config.ConfigurationWeblet"),
        /**
         * Grundkonfigurationsseite, auf der die wichtigsten Startparameter eingegeben werden. Auf dieser Seite kann auch
         * die aktuelle Konfiguration in das Archiv oder in eine eigene Datei gesichert werden. Web:
         * /weblet/ilsconf/ain/lsconfig.html
         */
        ILSCONF("de.elvotec.config.LsConfigurationWeblet"),
        /**
         * Pfad-Eigenschaften-Uebergabeformular (einige geheime Konfigurationseinstellungen) Web:
         * /weblet/ipathprop/ein/general.html
         */
        IPATHPROP("de.elvotec.idea.bb.config.PathPropertyWeblet"),
        /**
         * CMS-Platzhalter-Verwaltung Web: /weblet/icmsplh/ein/general.html
         */
        ICMSPLH("de.elvotec.idea.bb.config.CMSplaceholderWeblet"),
        /**
         * Da-/Abschalten empfindlicher Export-Attribute Web: /weblet/iiei/ein/general.html
         */
        IIEI("de.elvotec.idea.staging.ImexInfoWeblet"),
        /**
         * Verwaltung von Lizenzen dieser Instanz Web: /weblet/ilicw/ein/index.html
         */
        ILICW("de.elvotec.idea.license.LicenseWeblet"),
        /**
         * Die Verwaltung der Schutzeinstellungen fuer Verzeichnisse (Admin-Menue / Weblock Web: /weblet/ilock/ein/ilock
         * (content-)
         */
        ILOCK("de.elvotec.idea.locking.LockWeblet"),
        /**
         * Seite zur Anzeige/pflege von Sprachinformationen ("Verwaltung der Sprachinformation" im Admin-Menu) Web:
         * /weblet/ilocale/ein/general.html
         */
        ILOCALE("de.elvotec.idea.locale.LocaleWeblet"),
        /**
         * Editor fuer die serverseitigen Loggingeinstellungen Web: /weblet/ilog/ein/general.html
         */
        ILOG("de.elvotec.idea.log.LogWeblet"),
        /**
         * Anzeige und Downloadmoeglichkeit eines Logfiles Web: /weblet/ilogreader/ein/reader.html
         */
        ILOGREADER("de.elvotec.idea.log.reader.LogFileReaderWeblet"),
        /**
         * Anmeldung fuer Jedermann Verfuegbare Loggers Web: /weblet/itopiclog/ein/general.html
         */
        ITOPICLOG("de.elvotec.idea.log.LogTopicWeblet"),
        /**
         * Anzeige fuer Import-Tasks, mit denen sigleXML importiert wird Web: /weblet/imptask/ein/general.html
         */
        IMPTASK("de.elvotec.idea.importcis.ImportTaskWeblet"),
        /**
         * Editor fuer Beschreibungen zum singleXML-Import Web: /weblet/impdefinition/ein/general.html
         */
        IMPDEFINITION("de.elvotec.idea.importcis.ImportDefinitionWeblet"),
        /**
         * Taskverwaltung fuer das Versenden von Nachrichten Web: /weblet/imsg/ein/general.html
         */
        IMSG("de.elvotec.idea.message.MessageWeblet"),
        /**
         * Taskverwaltung fuer das Versenden von Nachrichten Web: /weblet/xmsg/ein/general.html
         */
        XMSG("de.elvotec.idea.message.XmapsMessageWeblet"),
        /**
         * ContentSyndikations-Konfigurationseditor Web: /weblet/indscon/ein/general.html
         */
        INDSCON("de.elvotec.idea.nds.NdsConnectorWeblet"),
        /**
         * Zeigt den Fortschritt eines CNS-Imports an Web: /weblet/indsimp/ein/general.html
         */
        INDSIMP("de.elvotec.idea.nds.NdsImportWeblet"),
        /**
         * Auswahlmenue des Informationssystems Web: /weblet/infosys/ein/general.html
         */
        INFOSYS("de.elvotec.idea.sis.InfoSysWeblet"),
        /**
         * Ausgabe der Info-Seite eines Reports Web: /weblet/ionlinereport/ein/view.html
         */
        IONLINEREPORT("de.elvotec.idea.sis.OnlineReportWeblet"),
        /**
         * Fuer Weblets, die eine Zeitraumeinschraenkung einbauen Web: /weblet/iperiod/ein/period.html
         */
        IPERIOD("de.elvotec.idea.calendar.PeriodWeblet"),
        /**
         * Editor fuer die Konfiguration einer Datenbank (Admin-Menu)<br> Web: /weblet/irdb/ein/general.html
         */
        IRDB("de.elvotec.idea.rdb.RdbWeblet"),
        /**
         * Bearbeiten einer Datenbankverbindung ueber JNDI Web: /weblet/irjdb/ein/general.html
         */
        IRJDB("de.elvotec.idea.rdb.RdbJNDIWeblet"),
        /**
         * Administrationsseite fuer Redakteure<br> Web: /weblet/irepository/ein/general.html
         */
        IREPOSITORY("de.elvotec.idea.repository.RepositoryWeblet"),
        /**
         * Seite zur Editierung von Rollen<br> Web: /weblet/irole/ein/general.html
         */
        IROLE("com.weldero.deliveryserver.roles.RolesWeblet"),
        /**
         * Seite zur Messung der Weblet- oder Pipeoperationantwortzeit Web: /weblet/irtm/ein/general.html
         */
        IRTM("de.elvotec.idea.timing.ResponseTimeWeblet"),
        /**
         * Konfigurationseditor des SAP-Konnektors fuer Loginticketauthentifizierung Web: /weblet/isapltcon/ein/general.html
         */
        ISAPLTCON("de.elvotec.idea.sap.logonticket.SapLtConnectorWeblet"),
        /**
         * Auswahldialog fuer User und -gruppen
         */
        ISELUSER("de.elvotec.idea.bb.user.SelectUsersWeblet"),
        /**
         * Import von User-Eigenschaften aus mehreren Daten-Quellen Web: /weblet/iupdateusers/ein/table.html
         */
        IUPDATEUSERS("de.elvotec.idea.bb.user.UsersUpdateWeblet"),
        /**
         * Editor fuer den SMTP Konnektoren<br> Web: /weblet/ismtpcon/ein/general.html
         */
        ISMTPCON("de.elvotec.idea.message.connector.SmtpConnectorWeblet"),
        /**
         * Eemail-Monitoring-Einstellungsweblet Web: /weblet/imsgmon/ein/general.html
         */
        IMSGMON("de.elvotec.idea.message.connector.MessageMonitorWeblet"),
        /**
         * User-Verwaltung Web: /weblet/iuser/ein/general.html
         */
        IUSER("de.elvotec.idea.bb.user.UserWeblet"),
        /**
         * Editieren von UserProperties Web: /weblet/iuserprop/ein/general.html
         */
        IUSERPROP("de.elvotec.idea.bb.user.UserPropertyWeblet"),
        /**
         * Editor zur Darstellung der Requesteigenschaften Web: /weblet/irequestprop/ein/general.html
         */
        IREQUESTPROP("de.elvotec.idea.bb.config.RequestPropertyWeblet"),
        /**
         * Usergruppeneditor Web: /weblet/iusrgrp/ein/general.html
         */
        IUSRGRP("de.elvotec.idea.bb.user.usergroups.UserGroupWeblet"),
        /**
         * Usergruppeneditor Web: /weblet/xusrgrp/ein/general.html
         */
        XUSRGRP("de.elvotec.idea.bb.user.usergroups.XmapsUserGroupWeblet"),
        /**
         * Content-Directory-weiter Usergruppeneditor<br> Web: /weblet/iusrgrpadm/ein/general.html
         */
        IUSRGRPADM("de.elvotec.idea.bb.user.usergroups.AdministratorUserGroupWeblet"),
        /**
         * ONS-Weblet Web: /weblet/ions/ein/ons.html
         */
        IONS("de.elvotec.idea.bb.cache.ons.ONSWeblet"),
        /**
         * Konnector zum Exportieren von Benutzerdaten Web: /weblet/iuserexconn/ein/general.html
         */
        IUSEREXCONN("de.elvotec.idea.bb.user.imex.ExportConnectorWeblet"),
        /**
         * Konnector fuer den Standard-Import von Benutzerdaten Web: /weblet/iuserstdimconn/ein/general.html
         */
        IUSERSTDIMCONN("de.elvotec.idea.bb.user.imex.StandardImportConnectorWeblet"),
        /**
         * Editor fuer asynchrone Aufgaben Web: /weblet/iasynch/ein/general.html
         */
        IASYNCH("de.elvotec.idea.asynch.AsynchronousTaskWeblet"),
        /**
         * Editor fuer regelmaessig wiederkehrende asynchrone Erzeugunsaufgaben fuer Nachrichten
         * Web: /weblet/iplanned/ein/general.html
         */
        IPLANNED("de.elvotec.idea.asynch.PlannedTaskWeblet"),
        /**
         * Anzeige der Inhalte der Queue und Konfiguration der Synchronisationsfrequenz
         * Web: /weblet/iqsynch/ein/general.html
         */
        IQSYNCH("de.elvotec.idea.asynch.QueueSynchronisationWeblet"),
        /**
         * Editor fuer Zeitplaene Web: /weblet/itimeplan/ein/general.html
         */
        ITIMEPLAN("de.elvotec.idea.asynch.TimePlanWeblet"),
        /**
         * Editor fuer die Attribut-Export-Zeit des Content Web: /weblet/icachetime/ein/general.html
         */
        ICACHETIME("de.elvotec.idea.asynch.CacheTimeWeblet"),
        /**
         * Editor fuer Produktdaten-Beschreibungen Web: /weblet/iattrimex/ein/general.html
         */
        IATTRIMEX("de.elvotec.idea.bb.attr.AttributeImExportWeblet"),
        /**
         * Import von User aus einer CSV-Datei Web: /weblet/iusercsvimp/ein/general.html
         */
        IUSERCSVIMP("de.elvotec.idea.bb.user.imex.UserCSVImportWeblet"),
        /**
         * Spaltendefinitionen fuer CSV-Daten Web: /weblet/icsvcoldef/ein/general.html
         */
        ICSVCOLDEF("de.elvotec.idea.bb.user.imex.ColumnDefinitionWeblet"),
        /**
         * Patch-Verwaltung Web: /weblet/ipatch/ein/general.html
         */
        IPATCH("de.elvotec.idea.patch.PatchMngmtWeblet"),
        /**
         * Funktionen zur Bereinigung der UserDirectory Web: /weblet/iudanalysis/ein/general.html
         */
        IUDANALYSIS("de.elvotec.idea.bb.user.UserDirectoryWeblet"),
        /**
         * Seite zur Analyse der ContentDirectory Web: /weblet/icdanalysis/ein/general.html
         */
        ICDANALYSIS("de.elvotec.xmaps.content.ContentDirectoryAnalyseWeblet"),
        /**
         * Webservice-Konnektors Konfiguration im serviceDir Web: /weblet/iwscon/ein/xmapsconfig.html
         */
        IWSCON("de.elvotec.idea.ws.WebServiceConnectorWeblet"),
        /**
         * Webservice Wizard Web: /weblet/iwswiz/ein/wswiz.html
         */
        IWSWIZ("de.elvotec.idea.ws.WebServiceWizardWeblet"),
        /**
         * SOAP Envelope Dekorator Konfiguration im serviceDir Web: /weblet/iwsenv/ein/view.html
         */
        IWSENV("de.elvotec.idea.ws.WebServiceEnvelopeWeblet"),
        /**
         * Editor für die Prozessfilter der Coockie Domains Web: /weblet/icofi/ein/cofi.html
         */
        ICOFI("de.elvotec.xmaps.content.events.ContentEventRulesWeblet"),
        /**
         * Verwaltung für die Anlage von Events Web: /weblet/ievents/ein/events.html
         */
        IEVENTS("de.elvotec.idea.bb.event.EventsWeblet"),
        /**
         * Auszeichnung einer Datenbank
         */
        IDATABASES("de.elvotec.idea.bb.db.admin.DatabaseAdminWeblet"),
        /**
         * Weblet fuer den Systemimport
         */
        ISYSIMP("de.elvotec.idea.bb.db.admin.SystemImportWeblet"),
        /**
         * Weblet fuer die System-Information
         */
        IDECLARATION("de.elvotec.idea.bb.declaration.DeclarationWeblet"),
        /**
         * Weblet für die Methoden-Registrirung
         */
        IMETHODREG("de.elvotec.idea.bb.event.MethodRegistrationWeblet"),
        /**
         * Weblet für das Hot-Deployment
         */
        IHOTD("de.elvotec.idea.hotdeploy.HotDeployWeblet"),
        /**
         * Weblet für die Report-Konnektoren Verwaltung
         */
        IREPCON("de.elvotec.idea.report.ReportConnectorWeblet"),
        /**
         * Weblet für Report-Daten Anzeige
         */
        IREPDATA("de.elvotec.idea.report.ReportDataWeblet"),


        ILSREPO("de.elvotec.idea.lsrepository.LsRepositoryWeblet"),
        ILSDBI("de.elvotec.idea.lsrepository.LsdbInstanceWeblet"),
        IDDLEDT("de.elvotec.idea.lsrepository.DDLEditorWeblet"),

        /**
         * Die Einstellungsseite fuer CMS-seitiges SSO
         */
        ICMSSSO("de.elvotec.idea.bb.user.authentication.sso.CmsSSOEditorWeblet"),

        XFW("de.elvotec.idea.bb.weblet.XForwardWeblet"),
        XFW2("de.elvotec.idea.bb.weblet.XForward2Weblet"),
        XFW3("de.elvotec.idea.bb.weblet.XForward3Weblet"),


        // Web: /weblet/itree/ein/tree.html
        ITREE("de.elvotec.idea.bb.weblet.support.mvc.tree.TreeWeblet"),

        // Web: /weblet/xtree/ein/tree.html
        XTREE("de.elvotec.idea.bb.weblet.support.mvc.tree.XmapsTreeWeblet"),
        ILISTCOMP("de.elvotec.xmaps.transport.gui.ListComponentWeblet"),
        ISELECT("de.elvotec.xmaps.weblet.weblets.GenericSelectionWeblet"),
        LSWS("de.elvotec.liveserver.ws.weblet.WebserviceWeblet"),

        /**
         * IPCW, IPAW and XPAW are put into PortletWeblets in config and stay unavailable until
         * portal initialization succeeds.
         */
        IPCW("de.elvotec.liveserver.portlet.connector.PortletConnectorWeblet"),
        IPAW("de.elvotec.liveserver.portlet.IdeaPortletActionWeblet"),
        XPAW("de.elvotec.liveserver.portlet.XmapsPortletActionWeblet"),

        IGSEW("de.elvotec.xmaps.ui.GenericSearchEngineWeblet"),
        IGRW("de.elvotec.xmaps.ui.GenericRepositoryWeblet"),
        ISECW("de.elvotec.xmaps.ui.SearchEngineCollectionsWeblet"),

        IURLMAP("com.weldero.deliveryserver.urlmapping.IdeaUrlMappingConfigWeblet"),
        XURLMAP("com.weldero.deliveryserver.urlmapping.XmapsUrlMappingConfigWeblet"),

        XATTRCONSTRAINT("de.elvotec.xmaps.constraints.AttributeConstraintWeblet"),

        XSAPPORTAL("de.elvotec.sapportal.SapCatalogWeblet"),

        // Web: /weblet/xexpressionconstraint/ein/expression.html
        XEXPRESSIONCONSTRAINT("de.elvotec.xmaps.constraints.XmapsExpressionConstraintWeblet"),

        // Web: /weblet/iexpressionconstraint/ein/expression.html
        IEXPRESSIONCONSTRAINT("de.elvotec.xmaps.constraints.IdeaExpressionConstraintWeblet"),


        XUSERCONSTRAINT("de.elvotec.xmaps.constraints.UserConstraintWeblet"),
        IUSERCONSTRAINT("de.elvotec.xmaps.constraints.IdeaUserConstraintWeblet"), // Web:  /weblet/iuserconstraint/ein/user.html

        // Web: /weblet/xwcconstraint/ein/expression.html
        XWCCONSTRAINT("de.elvotec.xmaps.constraints.WCExpressionConstraintWeblet"),


        /**
         * Authentifizierung<br>
         * Web: /weblet/xauth/ein/authentication.html
         */
        XAUTH("de.elvotec.xmaps.weblet.weblets.AuthenticationWeblet"),

        // Web: /weblet/xbcr/ein/bcr.html
        XBCR("de.elvotec.xmaps.content.BlobContentWeblet"),
        // Weblet for Session Blob Content Repository Web: /weblet/ibcr/ein/bcr.html
        IBCR("de.elvotec.idea.blob.SessionBlobWeblet"),

        // Web: /weblet/xbe/ein/bcr.html
        XBE("de.elvotec.xmaps.weblet.weblets.BlobEditorWeblet"),

        // Web: /weblet/xchg/xml.xml?cid=557143&saveRToken=1
        XCHG("de.elvotec.xmaps.rendering.XmlExchangeWeblet"),


        // Web: /weblet/xconstraints/ein/expression.html
        XCONSTRAINTS("de.elvotec.xmaps.constraints.ConstraintsWeblet"),


        // Web: /weblet/xsecurity/ein/security.html
        XSECURITY("de.elvotec.xmaps.dynament.security.DynamentSecurityWeblet"),

        // Web: /weblet/xdynt/ein/dynt.html?cid=1951
        XDYNT("de.elvotec.xmaps.dynament.test.DynamentTestWeblet"),

        // Web: /weblet/xcontattr/ein/contentattribute.html
        XCONTATTR("de.elvotec.xmaps.content.ContentAttributeWeblet"),

        // Web: /weblet/xcontent/ein/content.html
        XCONTENT("de.elvotec.xmaps.content.ContentWeblet"),

        // Web: /weblet/xstatuscnt/ein/statusmessage.html
        XSTATUSCNT("de.elvotec.xmaps.content.StatusContentWeblet"),

        XVERSION("de.elvotec.xmaps.content.ContentVersionWeblet"),
        XSPS("de.elvotec.xmaps.content.group.SwapPathSelectionWeblet"),

        XCONTENTGRP("de.elvotec.xmaps.content.group.ContentGroupWeblet"),


        // zeige Cms-Verzeichnis ("Repository") Web: /weblet/xcntdir/ein/directory.html
        XCNTDIR("de.elvotec.xmaps.content.ContentDirectoryWeblet"),


        // Web: /weblet/xportalcnt/ein/content.html
        XPORTALCNT("de.elvotec.xmaps.content.portalmanager.PortalContentWeblet"),

        // Web: /weblet/xexe/ein/exe.html
        XEXE("de.elvotec.xmaps.weblet.weblets.EasyXmlEditorWeblet"),


        // Web: /weblet/xexp/ein/export.html
        XEXP("de.elvotec.xmaps.db.ExportWeblet"),

        // Web: /weblet/xhtml/ein/html.html
        XHTML("de.elvotec.xmaps.weblet.weblets.HtmlEditorWeblet"),

        XIMP("de.elvotec.xmaps.db.ImportWeblet"),

        XIMPORT("de.elvotec.xmaps.content.ImportContentWeblet"),
        // Web: /weblet/xinsertcont/ein/insertbuttoncontentdir_frameset.html
        XINSERTCONT("de.elvotec.xmaps.content.InsertContentWeblet"),
        XPROJECT("de.elvotec.xmaps.project.ProjectWeblet"),

        XPRJPROPTRANS("de.elvotec.xmaps.project.ProjectPropertyTransportWeblet"),

        // Web: /weblet/xprojectprop/ein/projectprop_overview.html
        XPROJECTPROP("de.elvotec.xmaps.project.ProjectPropertyWeblet"),

        /**
         * Web: /weblet/xreac/ein/reac.html
         */
        XREAC("de.elvotec.xmaps.contentreactivation.ReactivateWeblet"),
        /**
         * XMPS-seitige red.dot Ansteuerung
         */
        XREDDOT("de.elvotec.xmaps.reddotmode.XmapsRedDotWeblet"),
        /**
         * IDEA-seitige red.dot Ansteuerung
         */
        IREDDOT("de.elvotec.xmaps.reddotmode.IdeaRedDotWeblet"),


        // Web: /weblet/xscript/ein/script.html
        XSCRIPT("de.elvotec.xmaps.weblet.weblets.ScriptEditorWeblet"),
        XSELCONT("de.elvotec.xmaps.content.SelectContentWeblet"),

        // Webmastermenue Web:  /weblet/xwm/ein/wm.html
        XWM("de.elvotec.xmaps.weblet.weblets.WebmasterMenuWeblet"),
        // Web: "/weblet/xsearchengine/ein/searchengine.html"
        XSEARCHENGINE("de.elvotec.xmaps.searchengine.SearchEngineWeblet"),
        // Web:   "/weblet/xseprop/ein/sepropertys.html"
        XSEPROP("de.elvotec.xmaps.searchengine.SearchEnginePropertyWeblet"),

        XSEINDEXCON("de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectorWeblet"),

        XWEBCOMP("de.elvotec.xmaps.content.webcomponent.WebComponentWeblet"),
        XCONFIRM("de.elvotec.xmaps.searchengine.indexingconnector.confirmation.ConfirmationRequestDispatcher"),

        /**
         * erzeugt aus den bein importcis gewonnenen AttributeData ein Transportpaket Web: "/weblet/xtrpackage/ein/contentpackage.html"
         */
        XTRPACKAGE("de.elvotec.xmaps.transport.gui.TransportPackageWeblet"),

        // Webcomponent Plugin Weblet
        XWEBCOMPPLUGIN("de.elvotec.xmaps.content.webcomponent.plugin.WebComponentPluginWeblet"),

        // Tag Voting Weblet (syndikation)  /weblet/xtagvot/ein/tags.html?voting=true&cid=6571
        XTAGVOT("de.elvotec.liveserver.weblet.TaggingVotingWeblet"),


        /**
         * der Tag Administrations Viewer.
         * Web: "/weblet/itagsadmin/ein/tagsadmin.html"
         */
        ITAGSADMIN("de.elvotec.liveserver.weblet.IdeaTagsAdminWeblet"),


        /**
         * der Tag Administrations Viewer.
         * Web: "/weblet/xtagsadmin/ein/tagsadmin.html"
         */
        XTAGSADMIN("de.elvotec.liveserver.weblet.XmapsTagsAdminWeblet"),

        /**
         * die Tag Aggregation. Web:
         * "/weblet/xtagaggregation/ein/tagaggrmap.html" hinter cid50 wird eine Repostiory ID erwartet
         */
        XTAGAGGREGATION("de.elvotec.liveserver.weblet.TagAggregationWeblet"),

        /**
         * der Einstelldialog (Verwaltung der Abbreviations) "URL Mapping"
         */
        XABBR("com.weldero.deliveryserver.urlmapping.UrlMappingWeblet"),

        /**
         * testet das FeedGenerating
         */
        XFEED("com.weldero.deliveryserver.syndication.ContentSyndicationWeblet"),

        /**
         * Weblet zur Diagnose des Cluster-Filetransfer
         */
        XCLUSTER("com.weldero.deliveryserver.clustercommunication.impl.ClusterFileTransferWeblet"),


        /**
         * The Weblet for the Connector for Portalapplications.
         */
        PAPPCON("de.elvotec.portal.app.PortalApplicationConnectorWeblet"),

        /**
         * to manage the Portal-Applications
         */
        PAPP("de.elvotec.portal.app.PortalApplicationWeblet"),

        /**
         * A page to forward portlet requests
         */
        XPRD("de.elvotec.portlet.jsr.weblet.PortletRequestDispatcher"),


        /**
         * helper page for portlets
         */
        XPH("de.elvotec.portlet.jsr.weblet.PortletUtilsWeblet"),


        /**
         * A page to call arbitrary Java Iolet via the standard Weblet call mechanism.<br>
         * The Iolet must use a WebletContextProvider to access the context of the weblet call.
         */
        WSIOLETCALL("de.elvotec.webservice.WSIoletCallWeblet"),

        XCONTROLLER("de.elvotec.jaf.simple.weblet.ControllerWeblet"),

        // rest based handler
        XCHTTP("com.weldero.deliveryserver.http.service.impl.HttpServiceConnectorWeblet"),

        // Web: /weblet/xscmedia81/ein/socialmedia.html
        XSCMEDIA81("com.weldero.deliveryserver.socialmedia81.SocialMediaWeblet"),

        // Web: /weblet/otsc/ein/socialmedia.html
        OTSC("com.weldero.deliveryserver.socialmedia.OtscWeblet"),

        // Web: /weblet/xupsc/ein/socialmedia.html
        XUPSC("com.weldero.deliveryserver.socialmedia.UrlPageMappingWeblet"),


        /**
         * a jsp exchange weblet
         */
        JCHG("com.weldero.deliveryserver.exchange.jsp.impl.JspExchangeWeblet"),

        // Task Queue Admin Web: /weblet/xtqa/ein/taskqueueadmin.html
        XTQA("com.weldero.deliveryserver.taskqueue.impl.TaskQueueAdminWeblet"),

        IVPDPW81("com.weldero.deliveryserver.socialmedia81.vignette.IdeaVignettePortletDynamentProcessorWeblet"),
        XVPDPW("com.weldero.deliveryserver.socialmedia.vignette.XmapsVignettePortletDynamentProcessorWeblet"),

        XSOLO("com.weldero.deliveryserver.socialmedia.SoloWeblet"),

        IRTOADMIN81("com.weldero.deliveryserver.socialmedia81.vignette.IdeaRemoteObjectAdminWeblet"),

        ISDV81("com.weldero.deliveryserver.socialmedia81.vignette.SocialDomainWeblet"),

        //verwaltung externer Authentifizierung
        IEXAU("com.weldero.deliveryserver.authentication.external.ExternalAuthenticationConfigurationWeblet"),

        //verwaltung externer Authentifizierung
        IOTDSAU("com.weldero.deliveryserver.authentication.OtdsAuthenticationConfigurationWeblet"),

        //ntlm single sign-on
        SSO("de.reddotservice.sso.ntlm.RdAuthWeblet"),

        // dumps rendering as text/plain
        XDUMP("de.elvotec.idea.bb.client.DumperWeblet"),

        //Document Fragment Processor
        XDFP("com.weldero.deliveryserver.exchange.dfp.DocumentFragmentProcessorWeblet"),

        // Social Authentificator weblet
        XSOAUTH("com.weldero.deliveryserver.authentication.socialauth.SocialAuthRDEWeblet"),

        SWITCHLOCK("com.weldero.deliveryserver.clustercommunication.impl.SwitchLockServerWeblet"),

        // Social Authentificator weblet
        ISOAUTH("com.weldero.deliveryserver.authentication.socialauth.SocialAuthWeblet"),

        // blog image information weblet
        XBLOGIMAGE("de.elvotec.xmaps.content.CollabBlogImageWeblet"),

        /**
         * Weblet serves the purpose to provide information about the user via SOAP
         */
        WSAUTH("de.elvotec.webservice.authenticate.WsAuthWeblet"),

        // CLUSTER-ALL-NODES-REST bzw HELPER-REST                      Web: /weblet/rest/ein/rest.html
        REST("com.weldero.deliveryserver.rest.XRestWeblet"),

        // HELPER-REST
        // Web: /weblet/xrcw/ein/rest.html
        XRCW("com.weldero.deliveryserver.rest.XRestCommentWeblet"),

        // Browser Properties Weblet
        ABPW("de.elvotec.xmaps.rendering.AdvancedBrowserPropertiesWeblet"),

        /**
         * Partial blob content repository. Fetch repository object by XPATH.
         */
        PBCW("de.elvotec.xmaps.content.PartialBlobContentWeblet")

        ;

        /**
         * Fully qualified class name; config registers it under the lower-cased constant name, so
         * renaming a constant changes its URL alias.
         */
        private final String className;

        private WebletAlias(String className) {
            this.className = className;
        }

        public String getClassName() {
            return className;
        }
    }

    /**
     * Ueberprueft, ob der Weblet mit dem angegebenen Alias im Server vorhanden ist.
     *
     * @param webletAlias der Alias
     * @return ob das Weblet existiert. Also, das Weblet ist beim Aufruf von new(alias) nicht null!!
     */
    public static boolean existWeblet(String webletAlias) {
        // Stays false when a portlet alias is asked for before portal initialization has
        // succeeded, so the factory is not consulted for it at all.
        boolean result = false;
        // Lookup keys are the lower-cased enum names (see config), so the alias is folded the same
        // way before it is tested against the factory and the portlet set.
        webletAlias = StringUtils.toLowerCase(webletAlias);
        // Portlet weblets (ipcw, ipaw, xpaw) count as existing only after portal startup
        // succeeded; every other alias goes straight to the factory. Needs config to have run
        // first, otherwise PortletWeblets and factory are null.
        if (PortalStartupListenerWrapper.isInitializationSuccess() || !PortletWeblets.contains(webletAlias)) {
            // This checks presence only; unlike getWeblet it does not check the license, so true
            // here does not promise a non-null result from getWeblet.
            result = factory.exists(webletAlias);
        }
        return result;
    }

    /**
     * Ermittelt, welcher Typ das Weblet mit diesem Namen ist
     *
     * @param webletAlias der Name
     * @return der Typ
     */
    public static WebletInterface.WebletType getWebletType(String webletAlias) {
        // Falls back to IDEA when no instance can be obtained, whether the alias is unknown, a
        // portlet before startup, or blocked by the license.
        WebletInterface.WebletType result = WebletInterface.WebletType.IDEA;
        // Builds a full instance just to read its type; license trouble is logged here as well,
        // because logLicenseTrouble is passed as true.
        WebletInterface webletInterface = getWeblet(webletAlias, true);
        if (webletInterface != null) {
            result = webletInterface.getWebletType();
        }
        return result;
    }

    /**
     * Erzeugt ein Weblet zum angegebenen Alias
     *
     * @param webletAlias der Alias
     * @return die erzeugte Instanz oder null, wenn nicht vorhanden oder die Lizenz nicht passt. Lizenzprobleme werden geloggt, wenn logLicenseTrouble gesetzt ist
     */
    public static <T extends WebletInterface> T getWeblet(String webletAlias, boolean logLicenseTrouble) {
    	// The alias is lower-cased before use, so the alias later stored on the weblet is the
    	// lower-case form, e.g. "IUSER" becomes "iuser".
    	webletAlias = StringUtils.toLowerCase(webletAlias);
        T result = null;
        // Same portal gate as existWeblet: a portlet alias asked for before initialization yields
        // null without creating anything.
        if (PortalStartupListenerWrapper.isInitializationSuccess() || !PortletWeblets.contains(webletAlias)) {
            // Each call asks the factory for an instance by alias; the cast is unchecked, so the
            // caller's T must match the class mapped to that alias.
            result = ReflectionHelper.cast(factory.create(webletAlias));
            if (result != null) {
            	// External weblets are passed to the license check with their own flag, so they
            	// can be licensed differently from built-in ones.
            	boolean webletIsExternal = result.getWebletType() == WebletInterface.WebletType.EXTERNAL;
                // When the license check fails, the instance is dropped and null is returned,
                // exactly as for an unknown alias.
                if (!LicenseChecker.checkLicense(result, webletIsExternal)) {
                    if (logLicenseTrouble) {
                        // Logged at info level and also echoed to the console, both times with the
                        // server IP taken from serverInfo; this needs config to have set
                        // serverInfo.
                        logger.info("license-problem with getting Weblet {} IP={}", result.getClass().getName(), serverInfo.getServerIpAddress());
                        Console.out.println("License-problem with getting Weblet: " + result.getClass().getName() + " IP=" + serverInfo.getServerIpAddress());
                    }
                    result = null;
                } else {
                    // The alias is set before init() so that init can already read it.
                    result.setAlias(webletAlias);
                    // init() runs only for aliases that are constants of WebletAlias; weblets the
                    // factory resolves under other names get their alias but no init() call here.
                    // The lookup uses the lower-cased alias, so it depends on how
                    // EnumHelper.valueOf matches names.
                    if (EnumHelper.valueOf(WebletAlias.class, webletAlias, null) != null) {
                        result.init();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gibt eine Map<String alias, String classname> aller vorhandenen Weblets zurueck
     *
     * @return die Map
     */
    public static Map<String, String> getMapping() {
        // Returns whatever mapping the factory holds; after config that is the unmodifiable
        // built-in alias map.
        return factory.getMapping();
    }


    /**
     * Must run before any other method here: it sets factory, serverInfo and PortletWeblets, which
     * every lookup reads without a null check.
     */
    @SuppressWarnings({"deprecation"})
    public static void config(ServiceConfigContext context) {
        serverInfo = context.getService(ServerInfo.class);
        Map<String, String> mapping = new HashMap<String, String>();
        // Every enum constant except UNSPEZIFIED becomes a lower-cased key mapped to its class
        // name, e.g. XCONTENT gives "xcontent" -> "de.elvotec.xmaps.content.ContentWeblet". The
        // empty class name of UNSPEZIFIED is never registered.
        for (WebletAlias webletAlias : WebletAlias.values()) {
            if (webletAlias != WebletAlias.UNSPEZIFIED) {
                mapping.put(StringUtils.toLowerCase(webletAlias.name()), webletAlias.getClassName());
            }
        }
        // A fresh factory replaces any earlier one, so calling config again resets the mapping to
        // the enum contents.
        factory = new LetFactory<WebletInterface>(context, HotDeployConstants.ObjectType.WEBLET);
        // The mapping is wrapped as unmodifiable, so callers of getMapping cannot change the alias
        // table.
        factory.setMapping(UnmodifiableMap.decorate(mapping));

        // The aliases that stay unavailable until portal initialization succeeds; they are
        // lower-cased to match the incoming aliases.
        PortletWeblets = new HashSet<String>();
        PortletWeblets.add(StringUtils.toLowerCase(WebletAlias.IPCW.name()));
        PortletWeblets.add(StringUtils.toLowerCase(WebletAlias.IPAW.name()));
        PortletWeblets.add(StringUtils.toLowerCase(WebletAlias.XPAW.name()));
    }
}
