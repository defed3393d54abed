/*
 * Turns an iolet alias or class name into a new, license-checked and initialised BaseIolet
 * instance. Known aliases come from the IoletAlias enum. Any other name goes through a LetFactory,
 * whose mapping config builds from the enum's lowercased names and first class names, and which
 * falls back to its XLetFactory service. Both paths check the license, drop the instance on
 * failure and call init only on success. config must have run before existIolet, getIoletFromAlias
 * or getProperties, since they use the static factory that config sets; getIolet and
 * getIoletFromClassname do not need it.
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Creates iolet instances from aliases or class names.
 *
 */
@RevisionInfo(revision = "$Revision: 67796 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class IoletCache {
    /**
     * Static-only helper with no instances.
     */
    private IoletCache() {

    }

    /**
     * Logging object.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    /**
     * Aliases for Iolets, this values are used to get instance of this class.
     */
    public enum IoletAlias {
        /**
         * Returned as the fallback by the lookups in existIolet and getIoletFromAlias, which then
         * treat the name as unknown and ask the factory.
         */
        UNSPEZIFIED(""), // default for unknown aliases
        IAII("de.elvotec.idea.bb.attr.AttributeImexInfoIolet"),
        IAPPS("de.elvotec.idea.bb.iolet.iolets.ApplicationServerIolet"),
        IATTRDECL("de.elvotec.idea.bb.attrdecl.AttributeDeclarationIolet"),
        /**
         * Constants with a second class name also carry an Xmaps-specific class, but the lookups
         * in this class instantiate only the first one.
         */
        IARULES("de.elvotec.idea.bb.attrdecl.AttributeRuleIolet", "de.elvotec.idea.bb.attrdecl.XmapsAttributeRuleIolet"),
        IAUTH("de.elvotec.idea.bb.user.authentication.AuthenticationIolet",
                "de.elvotec.idea.bb.user.authentication.XmapsAuthenticationIolet"),
        IBLOB("de.elvotec.idea.bb.cache.blob.BlobCacheIolet"),
        ICONFIG("de.elvotec.idea.bb.config.ConfigurationIolet", "de.elvotec.idea.bb.config.XmapsConfigurationIolet"),
        ILSCONFIG("de.elvotec.config.LsConfigurationIolet"),
        IFTP("de.elvotec.idea.ftp.FtpIolet"),
        IID("de.elvotec.idea.bb.iolet.iolets.IdIolet"),
        IIEI("de.elvotec.idea.staging.ImexInfoIolet"),
        ILIC("de.elvotec.idea.license.LicenseIolet"),
        ILOCK("de.elvotec.idea.locking.LockIolet"),
        IMAINT("de.elvotec.idea.bb.db.MaintenanceIolet"),
        IMPTASK("de.elvotec.idea.importcis.ImportTaskIolet"),
        INDS("de.elvotec.idea.nds.NdsIolet"),
        IONLINEREPORT("de.elvotec.idea.sis.OnlineReportIolet"),
        IRDB("de.elvotec.idea.rdb.RdbIolet", "de.elvotec.idea.rdb.XmapsRdbIolet"),
        ISCRIPT("de.elvotec.idea.script.ScriptIolet"),
        IUSER("de.elvotec.idea.bb.user.UserIolet", "de.elvotec.idea.bb.user.XmapsUserIolet"),
        IUSEREXCONN("de.elvotec.idea.bb.user.imex.ExportConnectorIolet"),
        IUSERSTDIMCONN("de.elvotec.idea.bb.user.imex.StandardImportConnectorIolet"),
        IUSRGRP("de.elvotec.idea.bb.user.usergroups.UserGroupIolet"),
        IASYNCH("de.elvotec.idea.asynch.AsynchronousTaskIolet"),
        ISCHEDSUPP("de.elvotec.idea.asynch.SchedulerSupportIolet"),
        IATTRIMEX("de.elvotec.idea.bb.attr.AttributeImExportIolet"),
        ICSVSUPP("de.elvotec.idea.bb.user.imex.CSVImportSupportIolet"),
        IPATCH("de.elvotec.idea.patch.PatchMngmtIolet"),
        IUDANALYSIS("de.elvotec.idea.bb.user.UserDirectoryIolet"),
        ICDANALYSIS("de.elvotec.xmaps.content.ContentDirectoryAnalyseIolet"),
        IATTCONHLPR("de.elvotec.idea.bb.attr.AttributeConstantHelperIolet"),
        IUSERATTRDB("de.elvotec.idea.bb.event.UserAttributeDbIolet"),
        IDATABASES("de.elvotec.idea.bb.db.admin.DatabaseAdminIolet"),
        ICRC("de.elvotec.idea.repository.RepositoryIolet"),
        IHOTD("de.elvotec.idea.hotdeploy.HotDeployIolet"),
        IREP("de.elvotec.idea.report.ReportingIolet"),
        ILSREPO("de.elvotec.idea.lsrepository.LsRepositoryIolet"),
        LSWS("de.elvotec.liveserver.ws.iolet.WebserviceConfigurationIolet"),
        /**
         * Names the same class as ILSCONFIG, so both aliases yield an instance of one class.
         */
        LSCONFIG("de.elvotec.config.LsConfigurationIolet"),
        ITAGGING("de.elvotec.liveserver.tagging.impl.TaggingIolet"),
        SIT("com.weldero.deliveryserver.supportinformationtool.SupportInformationToolIolet"),
        XCONTENT("de.elvotec.xmaps.content.ContentIolet", "de.elvotec.xmaps.content.XmapsContentIolet"),
        XVERSION("de.elvotec.xmaps.content.ContentVersionIolet"),
        XCONTENTGRP("de.elvotec.xmaps.content.group.ContentGroupIolet",
                "de.elvotec.xmaps.content.group.XmapsContentGroupIolet"),
        XEXPCNTDEF("de.elvotec.xmaps.db.ExportContentDefinitionIolet"),
        XEXP("de.elvotec.xmaps.db.ExportIolet"),
        XIMP("de.elvotec.xmaps.db.ImportIolet"),
        XIMPCONTENT("de.elvotec.xmaps.content.ImportContentIolet"),
        XSECURITY("de.elvotec.xmaps.dynament.security.DynamentSecurityIolet"),
        XPROJECT("de.elvotec.xmaps.project.ProjectIolet"),
        XRDB("de.elvotec.xmaps.dynament.RdbDynaMentIolet", "de.elvotec.xmaps.dynament.XmapsRdbDynaMentIolet"),
        XSEARCHENGINE("de.elvotec.xmaps.searchengine.SearchEngineIolet",
                "de.elvotec.xmaps.searchengine.XmapsSearchEngineIolet"),
        XCOFI("de.elvotec.xmaps.content.events.ContentEventIolet"),
        XSEINDEXCON("de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectorIolet"),
        XWEBCOMP("de.elvotec.xmaps.content.webcomponent.WebComponentIolet"),
        XTRPACKAGE("de.elvotec.xmaps.transport.TransportPackageIolet"),
        PHI("de.elvotec.liveserver.parameterhandler.CacheIolet"),

        // SOCIAL MEDIA
        XSCMEDIA("com.weldero.deliveryserver.socialmedia.vignette.SocialMediaIolet"),

        // Connector Services (XMaps or CIS)
        CONNECTORDATA("de.elvotec.idea.apiutil.common.connector.ConnectorDataIolet",
                "de.elvotec.idea.apiutil.common.connector.XmapsConnectorDataIolet"),
        DYNAMENTCALL("de.elvotec.idea.apiutil.common.connector.DynamentCallIolet",
                "de.elvotec.idea.apiutil.common.connector.XmapsDynamentCallIolet"),

        // Webservices
        WS_INFOSERVICE("de.elvotec.webservice.infoservice.WSInfoServiceIolet"),
        WS_IMPORTCONTENT("de.elvotec.webservice.contentimport.WSImportContentIolet"),
        WS_AUTH("de.elvotec.webservice.authenticate.WSAuthenticationIolet",
                "de.elvotec.webservice.authenticate.XmapsWSAuthenticationIolet"),

        DEMOSTATISTICS("de.elvotec.samples.demo.iolet.DemoStatisticsIolet"),

        REGISTRATION("de.reddotservice.trails.iolets.UserRegistration"),

        // JAF
        CONTROLLER("de.reddotservice.trails.controller.Controller"),
        ICONTROLLER("de.elvotec.jaf.simple.iolet.ControllerIolet"),

        WS_INFORMATIONSERVICE("de.elvotec.liveserver.ws.iolet.InformationServiceIolet"),

        ISEC("de.elvotec.xmaps.searchengine.SearchEngineCollectionsIolet");

        private final String className;

        /**
         * Null for constants declared with a single class name.
         */
        private final String xmapsClassName;

        IoletAlias(final String aClassName) {
            className = aClassName;
            xmapsClassName = null;
        }

        IoletAlias(final String aClassName, final String aXmapsSpecificClassName) {
            className = aClassName;
            xmapsClassName = aXmapsSpecificClassName;
        }

        public String getClassName() {
            return className;
        }

        public String getXmapsClassName() {
            return xmapsClassName;
        }

        @Override
        public String toString() {
            // Example: IID prints as IID, then its class name, then null, joined by colons,
            // because it has no second class.
            return name() + ":" + className + ":" + xmapsClassName;
        }
    }

    /**
     * Aliases for which getIoletFromAlias skips the console trace: only IID, held in a fixed,
     * unmodifiable set.
     */
    private static final Collection<IoletAlias> NOMESSAGE =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(IoletAlias.IID)));

    /**
     * Returns an {@link BaseIolet} to the corresponding alias.
     *
     * @param ioletAlias An {@link IoletAlias} to select the iolet. Alias should be one of the value(s) declared in this class.
     * @return {@link BaseIolet} from the given alias
     */
    public static <T extends BaseIolet> T getIolet(final IoletAlias ioletAlias) {
        // Uses the first class name only and bypasses the factory, so it works before config;
        // returns null on a load or license failure.
        return getIoletFromClassname(ioletAlias.getClassName());
    }

    public static <T extends BaseIolet> T getIoletFromClassname(final String aClassname) {
        // Stays null when reflection fails or the license check rejects the instance.
        T p = null;
        try {
            Class<T> c = ReflectionHelper.forName("LetFactory.create", aClassname);
            p = c.newInstance();

            // Passes false as the second flag, where getIoletFromAlias passes the external bit of
            // the iolet type instead.
            if (!LicenseChecker.checkLicense(p, false)) {

                final ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
                logger.info("license-problem with getting Iolet {} IP={}", p.getClass().getName(),
                        serverInfo.getServerIpAddress());
                Console.out.println("License-problem with getting Iolet: " + p.getClass().getName() + " IP="
                        + serverInfo.getServerIpAddress());
                // A rejected instance is dropped before init, so callers get null rather than an
                // uninitialised iolet.
                p = null;
            } else {
                // init runs only on a licensed instance; exceptions it throws are not caught here
                // and reach the caller.
                p.init();
            }

        } catch (final InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            // Only these three reflective failures are caught; they are logged at info level and
            // null is returned.
            logger.info("IoletCache.getIolet: {}", ex, aClassname);
        }
        return p;
    }

    /**
     * IOLET exists
     *
     * @param aIolet IOLET alias name - no classname possible
     * @return exists
     */
    public static boolean existIolet(final String aIolet) {
        // Matches the name against the enum constants, with UNSPEZIFIED as the fallback.
        final IoletAlias ioletAlias =
                EnumHelper.valueOf(IoletAlias.class, aIolet, IoletAlias.UNSPEZIFIED);
        boolean result;
        if (ioletAlias == IoletAlias.UNSPEZIFIED) {
            // An unknown name is checked by actually creating an instance through the factory
            // under its lowercased form, which needs config to have run. A null name yields false
            // without touching the factory. Example: a name that is no constant still returns true
            // if the factory's XLetFactory service returns an instance for it.
            result = (aIolet != null) && (factory.create(StringUtils.toLowerCase(aIolet)) != null);
        } else {
            // Any enum match counts as existing without loading its class.
            result = true;
        }
        return result;
    }

    /**
     * Return Iolet instance for an iolet alias or iolet defaultname
     *
     * @param aIoletDefaultname Iolet alias or Iolet defaultname
     * @return Iolet Instance
     */
    public static <T extends BaseIolet> T getIoletFromAlias(final String aIoletDefaultname) {
        final IoletAlias ioletAlias = EnumHelper.valueOf(IoletAlias.class, aIoletDefaultname, IoletAlias.UNSPEZIFIED);
        T p;
        if (ioletAlias == IoletAlias.UNSPEZIFIED) {
            // A name matching no constant is resolved by the factory under its lowercased form. A
            // key in config's mapping is loaded by class name; anything else is asked of the
            // factory's XLetFactory service.
            p = ReflectionHelper.cast(factory.create(StringUtils.toLowerCase(aIoletDefaultname)));

            // license-check
            if (p != null) {
                // bit 1 of the iolet type marks an external iolet
                boolean ioletIsExternal = (p.getIoletType() & 1) != 0;
                // Example: an iolet type of 3 has the low bit set and is checked as external,
                // while a type of 2 is checked as internal.
                if (!LicenseChecker.checkLicense(p, ioletIsExternal)) {

                    final ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
                    logger.info("license-problem with getting Iolet {} IP={}", p.getClass().getName(),
                            serverInfo.getServerIpAddress());
                    Console.out.println("License-problem with getting Iolet: " + p.getClass().getName() + " IP="
                            + serverInfo.getServerIpAddress());
                    p = null;
                } else {
                    p.init();
                }
            } else {
                // A name no source can create is logged at error level, separately from the
                // license case, and null is returned.
                logger.error("No such Iolet defined {}", aIoletDefaultname);
            }
        } else {
            // Every enum-alias request except IID prints the alias and a stack trace of the call
            // site to the console before loading.
            if (!NOMESSAGE.contains(ioletAlias)) {
                Console.out.println("-->" + ioletAlias);
                new Exception().printStackTrace(Console.out);
            }
            // Enum aliases skip the factory and take the same path as getIolet, including its
            // license check with the external flag false.
            p = getIoletFromClassname(ioletAlias.getClassName());
        }
        return p;
    }

    public static Map<String, String> getProperties() {
        // Returns the unmodifiable alias-to-class map built by config, so config must have run.
        return factory.getMapping();
    }

    /**
     * Set only by config and null until then.
     */
    private static LetFactory<BaseIolet> factory;

    public static void config(final ServiceConfigContext context) {
        final Map<String, String> mapping = new HashMap<>();

        // create default mapping
        for (IoletAlias alias : IoletAlias.values()) {
            // Each key is a lowercased enum name mapped to the first class name; for example,
            // IARULES becomes iarules. UNSPEZIFIED also gets an entry, with an empty class name.
            mapping.put(StringUtils.toLowerCase(alias.name()), alias.getClassName());
        }

        // create LetFactory<BaseIolet> with ServiceConfigContext for BaseIolets
        IoletCache.factory = new LetFactory<>(context, HotDeployConstants.ObjectType.IOLET);
        // set mapping
        IoletCache.factory.setMapping(Collections.unmodifiableMap(mapping));
    }
}
