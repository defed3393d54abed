/*
 * Manages the database configuration kept in config.xml and in the registry, together with a cache
 * of the database instances currently in use. Loading parses config.xml and decrypts the stored
 * connection and admin passwords with the key in dbsettings.ksf; when that key is absent, loading
 * creates it and rewrites the file encrypted. staticInit then resolves the RDEMASTER and RDEUSER
 * instances into the in-use map. Storing encrypts the passwords, backs up the old file, exports
 * the new one, checks that it parses and restores the backup if it does not. Other methods read or
 * edit the registry's repository tree, marking which instances and repositories are in use and
 * whether a running repository still matches its configuration.
 */
package de.elvotec.idea.lsrepository;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.exceptions.DatabaseExceptionHelper;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.JdoProperties;
import de.elvotec.dbsupport.oajdo.helper.dialog.LsRepositoryOajdo;
import de.elvotec.dbsupport.oajdo.helper.dialog.OajdoLsdbInstance;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attr.AttributeImExportHelper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.idea.util.i18n.CisResourceBundleImpl;
import de.elvotec.jndi.JNDIHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.api.AlgorithmSpec;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;
import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.security.crypto.api.KeyStoreException;
import de.elvotec.liveserver.security.crypto.api.Passphrase;
import de.elvotec.liveserver.security.crypto.ext.CipherManagerUtils;
import de.elvotec.liveserver.security.crypto.impl.FileSystemKeyStore;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

/**
 * Helper methods for retrieving LsRepository and LsdbInstance instances to be used for project internal and RDContent
 * databases.
 * <p>
 * Although retrieval is complex, the actual state of the database is cached. The cache is used for retrieving
 * information if a database instance is used.
 * <p>
 *
 * @see CommonLsRepositoryHelper
 * @see DBIdent
 * @see LsRepository
 * @see LsdbInstance
 * @see LsRepositoryOajdo
 * @see OajdoLsdbInstance
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LsRepositoryHelper extends CommonLsRepositoryHelper implements CommonLsRepositoryConstants {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DATABASE);
    /**
     * Cache of the instance in use for each database, filled by staticInit and
     * addLsdbInstanceInUse and pruned by removeLsdbInstanceInUse and setInUseAndValid. Besides
     * guarding its own HashMap, it is the monitor both storeConfiguration methods hold, so a
     * config.xml rewrite never overlaps another rewrite or a synchronized cache read.
     */
    private static final Map<DBIdent, LsdbInstance> lsdbInstancesInUseByDbIdent = new HashMap<>();
    /**
     * Number of config_*.xml.bak files that cleanBackups keeps; with 13 backups present, the three
     * with the smallest timestamps are deleted.
     */
    private static final int MAX_CONFIG_BACKUPS = 10;

    /**
     * Initialize during startup
     */
    public static void staticInit() {
        // Reads the default config.xml, decrypting its passwords, and registers RDEMASTER and
        // RDEUSER; a missing or unparsable file ends this call with the DatabaseException thrown
        // by loadConfigXml.
        staticInit(loadConfigXml());
    }

    private static File getConfigurationFile() {
        return FileAccessUtils.createFile(getDatabaseConfigurationDirectory(), "config.xml" );
    }

    private static File getConfigurationTemplateFile(String driver) {
        // The driver name chosen by the caller selects the template, so a driver named d maps to
        // config-template-datasource-d.xml in the same directory as config.xml.
        return FileAccessUtils.createFile( getDatabaseConfigurationDirectory(), "config-template-datasource-" + driver + ".xml");
    }

    
    // ---------------------------------------------------------------
    // STORE INFORMATION
    // ---------------------------------------------------------------

    /**
     * Stores an configuration file.
     *
     * @param rsrc
     * @param newconfiguration
     */
    public static Message storeConfiguration(final CisResourceBundle rsrc, final File newconfiguration) {
        // Returns null on success; each failure is reported through a type 2 Message rather than
        // an exception, with code LSRSC0001 for a failed copy and LSRSC0002 for an invalid or
        // unreadable file.
        Message errormsg = null;
        synchronized (lsdbInstancesInUseByDbIdent) {
            try {
                // The candidate is parsed and decrypted through loadConfigXml first, so a file
                // that fails there never replaces config.xml; when the candidate's directory has
                // no dbsettings.ksf, loadConfigXml also writes a key and an encrypted config.xml
                // into that directory.
                Attribute repo = loadConfigXml(newconfiguration);

                if (repo != null) {
                    File configfile = getConfigurationFile();
                    try {
                        // The file is copied byte for byte, so config.xml receives the candidate's
                        // own content, not the decrypted attribute tree read above.
                        FileUtils.copyFile(newconfiguration, configfile);
                    } catch (IOException ioe) {
                        errormsg = new Message(rsrc.get("hflCannotSaveConfigurationFile"));
                        errormsg.setCode("LSRSC0001");
                        errormsg.setType(2);
                        logger.trace("cannot save configuration file: {}", ioe, newconfiguration.getAbsolutePath());
                    }
                } else {
                    errormsg = new Message(rsrc.get("hflCorruptConfigurationFile"));
                    errormsg.setCode("LSRSC0002");
                    errormsg.setType(2);
                    logger.trace("illegal configuration file: {}", newconfiguration.getAbsolutePath());
                }
            } catch (DatabaseException e) {
                errormsg = new Message(rsrc.get("hflCorruptConfigurationFile"));
                errormsg.setCode("LSRSC0002");
                errormsg.setType(2);
                logger.trace("illegal configuration file: {}", newconfiguration.getAbsolutePath());
                logger.info("", e);
            }
        }
        return errormsg;
    }

    /*
     * write the repository configuration to config.xml
     */
    public static Message storeConfiguration(CisResourceBundle rsrc, Attribute lsrepo) throws Exception {

        // Returns the Message from the attribute export, or null when the replication yields null;
        // throws DatabaseException -106 unless config.xml already exists, so there is always an
        // old file to back up and roll back to.
        Message message = null;
        synchronized (lsdbInstancesInUseByDbIdent) {
            File defaultLsdbConFile;
            defaultLsdbConFile = getConfigurationFile();
            if (defaultLsdbConFile.isFile() && defaultLsdbConFile.exists()) {
                // From here on the replicated tree, not the caller's argument, is encrypted and
                // exported.
                lsrepo = DBReplicationVisitor.defaultReplicate(lsrepo);
                if (lsrepo != null) {
                    final Map<String, String> exportParams = new HashMap<>();
                    final String dbconfigpath = getDatabaseConfigurationDirectory().getAbsolutePath();
                    // These parameters make AttributeImExportHelper write the tree as config.xml
                    // in the configuration directory under the attribute path given below;
                    // writeDate false is passed here but not by the export inside loadConfigXml.
                    exportParams.put("export.path", dbconfigpath + File.separator);
                    exportParams.put("export.filename", "config.xml");
                    exportParams.put("attribute.export.attribute.path", "reddot.idea.lsrepo");
                    exportParams.put("txName", "lsrepo");
                    exportParams.put("writeDate", "false");
                    // Encryption runs before the export and creates dbsettings.ksf if it cannot be
                    // read, so the exported connection and admin passwords are ciphertext.
                    encryptRepoAttr(getDatabaseConfigurationDirectory(), lsrepo);

                    // The backup must be taken before the export overwrites config.xml;
                    // checkConfigXml then drops it when nothing changed or restores it when the
                    // new file is broken, and cleanBackups prunes what remains.
                    File backupFile = backupOldConfigXml();
                    message = AttributeImExportHelper.doExportAttributes(rsrc, exportParams, lsrepo, true);
                    File newFile = FileAccessUtils.createFile(getDatabaseConfigurationDirectory(), "config.xml" );
                    checkConfigXml(backupFile, newFile);
                    cleanBackups();
                }
            } else {
                throw new DatabaseException(-106,
                        DatabaseExceptionHelper.makeParams("file", getConfigurationFile()
                                .getAbsolutePath()));
            }

        }

        return message;
    }

    /**
     * Validates the freshly written file: it passes only if it exists, is non-empty and parses as
     * an attribute tree. A valid file identical to its backup makes the backup redundant, so the
     * backup is deleted; an invalid file is deleted and the backup is moved back under its name.
     * I/O failures in either step are only logged.
     */
    private static void checkConfigXml(File backupFile, File newFile) {
        try {
            boolean newFileOk = false;
            if (newFile.exists() && newFile.length() > 0) {
                Attribute exportAttr = BAO.Attribute().newAttribute();
                try {
                    // The parsed tree is discarded, because this check only needs the parse to
                    // succeed; the last argument is true here, while loadConfigXml passes false.
                    BAO.Attribute().fromFile(exportAttr, newFile, true);
                    newFileOk = true;
                } catch (ParserConfigurationException | SAXException e) {
                    logger.error("LsRepositoryHelper.checkConfigXml - failed - can not parse file", e);
                } catch (IOException e) {
                    logger.error("LsRepositoryHelper.checkConfigXml - failed", e);
                }
            }
            if (newFileOk) {
                if (org.apache.commons.io.FileUtils.contentEquals(backupFile, newFile)) {
                    logger.debug("LsRepositoryHelper.checkConfigXml - no backup required (not changed) - delete backup", new Object[]{});
                    FileUtils.forceDelete(backupFile);
                }
            } else {
                logger.error("LsRepositoryHelper.checkConfigXml - failed - rollback changes to backup '{}' / '{}'", newFile, backupFile);
                FileUtils.forceDelete(newFile);
                FileUtils.moveFile(backupFile, newFile);
            }
        } catch (IOException ex) {
            logger.error("LsRepositoryHelper.checkConfigXml - failed", ex);
        }
    }

    /**
     * Only names starting with config_ and ending with .xml.bak count, so other files in the
     * configuration directory are never touched.
     */
    private static void cleanBackups() {
        File backupDir = getDatabaseConfigurationDirectory();
        final Collection<File> files = FileHelper.listFiles(backupDir, null, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith("config_") && pathname.getName().endsWith(".xml.bak");
            }
        }, null);
        if (files.size() > MAX_CONFIG_BACKUPS) {
            File[] filesArray = files.toArray(new File[files.size()]);
            // Each name carries a fixed-width yyyyMMddHHmmss stamp, so descending string order is
            // newest first and everything from index MAX_CONFIG_BACKUPS onward is the oldest
            // surplus.
            Arrays.sort(filesArray, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    int result = o2.getName().compareTo(o1.getName());
                    return result; // newest first
                }
            });
            for (int i = MAX_CONFIG_BACKUPS; i < filesArray.length; i++) {
                // The boolean result of delete is ignored; a file that cannot be deleted stays and
                // is counted again on the next run.
                filesArray[i].delete();
            }
        }
    }

    /**
     * Copies config.xml to config_<timestamp>.xml.bak with a stamp of one-second resolution. The
     * backup File is returned even when the copy fails, in which case only an error is logged.
     */
    private static File backupOldConfigXml() {
        File file = FileAccessUtils.createFile( getDatabaseConfigurationDirectory(),  "config.xml" );
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String ts = sdf.format(new Date());
        File fileBak = FileAccessUtils.createFile( getDatabaseConfigurationDirectory(), "config_" + ts + ".xml.bak");
        try {
            FileUtils.copyFile(file, fileBak);
        } catch (IOException ex) {
            logger.error("could not create backup of config.xml - {}", ex, fileBak.getAbsolutePath());
        }
        return fileBak;
    }

    // ---------------------------------------------------------------
    // static initalizing
    // ---------------------------------------------------------------
    /**
     * This method reads and parses the configured repositories xml file and returns the export attribute.
     *
     * @param defaultLsdbConFile The file with the configuration.
     * @return attribute The repositories instance.
     */
    public static Attribute loadConfigXml(final File defaultLsdbConFile) {
        // Anything other than an existing regular file ends at the -106 exception at the bottom,
        // which is thrown outside the try and so is not rewrapped as a parse error.
        if (defaultLsdbConFile.isFile() && defaultLsdbConFile.exists()) {
            Attribute exportAttr;
            exportAttr = BAO.Attribute().newAttribute();
            try {
                // The whole file is parsed, then narrowed to its export.lsrepo child, which is the
                // object this method returns.
                BAO.Attribute().fromFile(exportAttr, defaultLsdbConFile, false);

                exportAttr = BAO.Attribute().getAttributeByNameNoEx(exportAttr, "export.lsrepo");
                // the rows below required to have decrypted password to be used directly
                // correctness of password(s) will be ensured by decryption itself
                // the key spec file is required to decrypt the password if we have old config.xml we need to create dbsettings.ksf file and encrypt related attribute from config.xml
                File keySpecFile = new File(defaultLsdbConFile.getParentFile(), "dbsettings.ksf");
                // No key file means the passwords are still stored as read. A replicated tree is
                // then encrypted, creating dbsettings.ksf, and written back as config.xml in the
                // same directory, while exportAttr, with the passwords as read, is returned for
                // immediate use.
                if (!keySpecFile.exists()) {
                    Attribute lsrepo = DBReplicationVisitor.defaultReplicate(exportAttr);
                    final String dbconfigpath = defaultLsdbConFile.getParentFile().getAbsolutePath();
                    // Here we are calling encryption method and store the config.xml file with same name but encrypted password
                    Map<String, String> exportParams = new HashMap<>();
                    exportParams.put("export.path", dbconfigpath + File.separator);
                    exportParams.put("export.filename", "config.xml");
                    exportParams.put("attribute.export.attribute.path", "reddot.idea.lsrepo");
                    exportParams.put("txName", "lsrepo");
                    encryptRepoAttr(defaultLsdbConFile.getParentFile(), lsrepo);
                    // The export uses an English resource bundle and its returned Message is
                    // ignored.
                    AttributeImExportHelper.doExportAttributes(CisResourceBundleImpl.getBundle(Locale.ENGLISH), exportParams, lsrepo, true);
                } else {
                    // With a key present the passwords are decrypted in place, so callers receive
                    // plain values.
                    decryptRepoAttr(defaultLsdbConFile.getParentFile(), exportAttr);
                }
                return exportAttr;
            } catch (Exception ex) {
                logger.info("", ex);
                throw new DatabaseException(-113, ex, DatabaseExceptionHelper.makeParams(
                        new String[][]{{"error", "parsing xml failed"},
                                {"file", defaultLsdbConFile.getAbsolutePath()}}));
            }
        }
        throw new DatabaseException(-106,
                DatabaseExceptionHelper.makeParams("file", defaultLsdbConFile.getAbsolutePath()));
    }

    /*
    	 * decryp the repo attr
    	 * */
    private static void decryptRepoAttr(File dbconfigpath, Attribute lsrepoattr) throws Exception {

        // Without a readable dbsettings.ksf this only warns and leaves every value as stored. The
        // Passphrase is built with the same arguments as in encryptRepoAttr, which generates the
        // key under it.
        CipherManager manager = CipherManagerFactory.getCipherManager();
        FileSystemKeyStore keystore = new FileSystemKeyStore();

        try {

            KeySpec keyspec = keystore.importKeySpecFromFile(new File(dbconfigpath, "dbsettings.ksf"));
            Passphrase secret = new Passphrase("<passphrase>", "<salt>", 10);
            Attribute reposAttr = BAO.Attribute().getAttributeByNameNoEx(lsrepoattr, "repositories");
            if (reposAttr != null && !reposAttr.childsIsEmpty()) {
                try {
                    // A CipherException aborts the loop at the failing value, so later passwords
                    // keep their stored form; the exception is logged and loading continues.
                    decryptPasswordAttributes(reposAttr, manager, keyspec, secret);
                } catch (CipherException ce) {
                    logger.error("", ce);
                }
            }
        } catch (KeyStoreException kse) {
            // no key store found
            logger.warn("Can't find a KeyStore for decrypting password.", kse);
        }

    }

    /**
     * @param repositoryAttr
     * @param manager
     * @param keyspec
     * @param secret
     * @throws CipherException
     */
    private static void decryptPasswordAttributes(final Attribute repositoryAttr, final CipherManager manager, final KeySpec keyspec, final Passphrase secret)
            throws CipherException {
        // Each child of repositories is one repository; only its connection.password and
        // admincon.password entries are touched, and either may be absent.
        Iterator<Attribute> iter = repositoryAttr.childsIterator();

        while (iter.hasNext()) {
            Attribute repoAttr = iter.next();
            // connection password
            Attribute passwordAttr = BAO.Attribute().getAttributeByNameNoEx(repoAttr, "connection.password");
            if (passwordAttr != null) {
                decryptEncryptedAttribute(passwordAttr, manager, keyspec, secret);
            }
            // admin password
            Attribute adminpassAttr = BAO.Attribute().getAttributeByNameNoEx(repoAttr, "admincon.password");
            if (adminpassAttr != null) {
                decryptEncryptedAttribute(adminpassAttr, manager, keyspec, secret);
            }
        }
    }

    /**
     * @param encryptedAttribute
     * @param manager
     * @param keyspec
     * @param secret
     * @throws CipherException
     */
    private static void decryptEncryptedAttribute(final Attribute encryptedAttribute, final CipherManager manager, final KeySpec keyspec, final Passphrase secret)
            throws CipherException {
        // Hex decoding serves only as a test of whether the value is ciphertext. A value that is
        // not an even-length run of hex digits, for example one of odd length, is taken as plain
        // text and left unchanged.
        String encryptedpassword = encryptedAttribute.getValue();
        try {
            new Hex().decode(encryptedpassword.getBytes());
        } catch (DecoderException e) {
            logger.trace("", e);
            // password is not encrypted - do nothing
            return;
        }
        // replace the encrypted value with the plain password
        String decryptedpassword = BasicStringTool.null2EmptyString(manager.decrypt(encryptedpassword, keyspec, secret));
        encryptedAttribute.setValue(decryptedpassword);

    }

    /**
     * encrypt the password if the lsrepository location or setting is upgraded one of following use cases will be arised. 1. Read xml files keyspec if not available xml
     * file might have passwords in plain text so create keyspec and encrypt the passwords 2. exception like xpath not found and cipher manager cannot decrypt.
     *
     * @param dbconfigpath directory containing the key spec file
     * @param lsrepoattr   the repository configuration whose passwords are encrypted
     */
    private static void encryptRepoAttr(File dbconfigpath, final Attribute lsrepoattr) throws Exception {

        // Any KeyStoreException while importing dbsettings.ksf, not only an absent file, leads to
        // a new AES key being generated under the passphrase and written to that path.
        CipherManager manager = CipherManagerFactory.getCipherManager();
        FileSystemKeyStore keystore = new FileSystemKeyStore();
        boolean ok = true;
        KeySpec keyspec = null;
        File keyname = new File(dbconfigpath, "dbsettings.ksf");
        try {
            keyspec = keystore.importKeySpecFromFile(keyname);

        } catch (KeyStoreException kse) {
            // no key store found
            logger.trace("", kse);
            ok = false;
        }

        Passphrase secret = new Passphrase("<passphrase>", "<salt>", 10);
        if (!ok) {
            logger.debug("Creating new keystore ", new Object[0]);
            // no KeySpec
            AlgorithmSpec alg = CipherManagerUtils.getAlgorithmSpec("reddot.security.algorithm.aes");
            keyspec = manager.generateEncryptedKey(alg, secret);
            keystore.exportKeySpecToFile(keyspec, keyname);
        }

        // With no repositories node, or an empty one, the key may still have been created, but
        // nothing is encrypted.
        Attribute reposAttr = BAO.Attribute().getAttributeByNameNoEx(lsrepoattr, "repositories");
        if (reposAttr != null && !reposAttr.childsIsEmpty()) {
            Iterator<Attribute> iter = reposAttr.childsIterator();
            while (iter.hasNext()) {
                Attribute repoAttr = iter.next();
                // connection password
                Attribute passwordAttr = BAO.Attribute().getAttributeByNameNoEx(repoAttr, "connection.password");
                encrypt(passwordAttr, manager, keyspec, secret);
                // admin password
                Attribute adminpassAttr = BAO.Attribute().getAttributeByNameNoEx(repoAttr, "admincon.password");
                encrypt(adminpassAttr, manager, keyspec, secret);
            }
        }
    }

    /**
     * @param passwordAttr
     * @param manager
     * @param keyspec
     * @param secret
     * @throws CipherException
     */
    private static void encrypt(Attribute passwordAttr, final CipherManager manager, final KeySpec keyspec, final Passphrase secret)
            throws CipherException {
        // A null attribute, meaning the repository lacks that entry, is skipped.
        if (passwordAttr != null) {
            String decryptedpassword;
            // The plain value depends on the attribute's own encryption setting: a value the
            // attribute stores encrypted is read through getValueDecrypted before the cipher
            // manager encrypts it.
            if (!passwordAttr.isEncrypted()) {
                decryptedpassword = BAO.Attribute().getValue(passwordAttr);
            } else {
                decryptedpassword = BAO.Attribute().getValueDecrypted(passwordAttr);
            }
            // A null password becomes an empty string, so an empty password is encrypted as well.
            decryptedpassword = BasicStringTool.null2EmptyString(decryptedpassword);
            // store as plain attribute, the value itself is encrypted below
            passwordAttr.setPasswordFlag(false);
            passwordAttr.setEncryption(-1);
            String encryptedpassword = manager.encrypt(decryptedpassword, keyspec, secret);
            // set the encrypted password as value

            passwordAttr.setValue(encryptedpassword);
        }

    }

    /**
     * This method reads and parses the configured repositories xml file and returns the export attribute.
     *
     * @return attribute The repositories instance.
     */
    public static Attribute loadConfigXml() {
        // Resolves config.xml in the configuration directory and delegates, with the same
        // exceptions and key handling.
        File fileName = getConfigurationFile();
        return loadConfigXml(fileName);
    }

    /**
     * This method initializes the connections.
     *
     * @param exportAttr The attribute with the connection configuration.
     */
    public static void staticInit(final Attribute exportAttr) {
        // RDEMASTER is resolved first so its repository object can be handed to RDEUSER. Unless
        // RDEUSER's configured repository names a datasource, getInstance reuses that object, so
        // both instances then share one LsRepository.
        final LsdbInstance rdemInst = staticInit(exportAttr, DBIdent.RDEMASTER);
        final LsRepository rdemRepo = rdemInst.con;
        final LsdbInstance rdeuInst = staticInit(exportAttr, DBIdent.RDEUSER, rdemRepo);
        final LsRepository rdeuRepo = rdeuInst.con;
        // Both maps are cleared before either entry is added, because when the two repositories
        // are the same object, clearing the second after putting the first would lose RDEMASTER.
        // Afterwards each repository's instances map holds only the in-use instance, keyed by its
        // DBIdent alias instead of the configured instance name.
        rdemRepo.instances.clear();
        rdeuRepo.instances.clear();
        rdemRepo.instances.put(DBIdent.RDEMASTER.toAlias(), rdemInst);
        rdeuRepo.instances.put(DBIdent.RDEUSER.toAlias(), rdeuInst);
    }

    /**
     * Reads the instance for the given database from the configuration and registers it as in use.
     *
     * @param exportAttr
     * @param dbIdent
     */
    public static LsdbInstance staticInit(final Attribute exportAttr, final DBIdent dbIdent) {
        // Registers the resolved instance in the in-use map, replacing any earlier entry for that
        // DBIdent; no master repository is shared.
        return staticInit(exportAttr, dbIdent, null);
    }

    private static LsdbInstance staticInit(final Attribute exportAttr, final DBIdent dbIdent, LsRepository rdemasterRepo) {
        final LsdbInstance result = getInstance(exportAttr, dbIdent, rdemasterRepo);
        lsdbInstancesInUseByDbIdent.put(dbIdent, result);
        return result;
    }

    /**
     * This method returns a LsdbInstance from the <code>exportAttr</code>.
     *
     * @param exportAttr
     * @param dbIdent
     * @param rdemasterRepo
     * @return LsdbInstance
     */
    public static LsdbInstance getInstance(final Attribute exportAttr, final DBIdent dbIdent,
                                           final LsRepository rdemasterRepo) {
        // Reads <alias>.lsrepository and <alias>.lsdbinstance directly below exportAttr; for an
        // alias A their values name a child of repositories and an instance inside that
        // repository. If either node is missing, DatabaseException -113 is thrown with the
        // config.xml path.
        Attribute dbRepositoryAttr = BAO.Attribute().getAttributeByNameNoEx(exportAttr,
                dbIdent.toAlias() + '.' + "lsrepository");
        final Attribute dbInstanceAttr = BAO.Attribute().getAttributeByNameNoEx(exportAttr,
                dbIdent.toAlias() + '.' + "lsdbinstance");
        if (dbRepositoryAttr == null || dbInstanceAttr == null) {
            String error =
                    "missing or empty attribute " + dbIdent.toAlias() + '.' + "lsrepository"
                            + " or " + dbIdent.toAlias() + '.' + "lsdbinstance";
            throw new DatabaseException(-113, DatabaseExceptionHelper.makeParams(
                    new String[][]{{"error", error},
                            {"file", getConfigurationFile().getAbsolutePath()}}));
        }
        final String dbRepositoryName = BAO.Attribute().getValue(dbRepositoryAttr);
        Attribute repoAttr = BAO.Attribute().getAttributeByNameNoEx(exportAttr, "repositories." + dbRepositoryName);
        // A non-empty connection.datasource marks a JNDI repository. isusedjndi and isjndi are
        // then forced to true below the alias's lsrepository node, and the repository is built
        // from its own entry further down.
        String datasource = BAO.Attribute().getChildValueNoEx(repoAttr, "connection.datasource");
        boolean isDatasource = false;
        if (!BasicStringTool.isEmptyString(datasource)) {
            isDatasource = true;
            // mark the repository as a used JNDI datasource
            Attribute isusedjndi = BAO.Attribute().forceAttributePath(dbRepositoryAttr, "isusedjndi");
            isusedjndi.setValue(Boolean.toString(true));
            // we separate by this attribute jndi repositories from ordinary database repositories
            Attribute jndiflag = BAO.Attribute().forceAttributePath(dbRepositoryAttr, "isjndi");
            jndiflag.setValue(Boolean.toString(true));
        }
        final String dbInstanceName = BAO.Attribute().getValue(dbInstanceAttr);
        if (dbRepositoryName == null || dbInstanceName == null) {
            String error = "missing or empty attribute " + dbRepositoryAttr + " or " + dbInstanceAttr;
            throw new DatabaseException(-113, DatabaseExceptionHelper.makeParams(
                    new String[][]{{"error", error},
                            {"file", getConfigurationFile().getAbsolutePath()}}));
        }
        LsRepository dbRepository;
        // Without a datasource, a given rdemasterRepo is reused as it is and the instance is
        // looked up in it, so the configured repository name then serves only the datasource
        // check. Otherwise the repository is parsed from repositories.<name>, and -113 is thrown
        // if that entry is absent.
        if (isDatasource == false && rdemasterRepo != null) {
            dbRepository = rdemasterRepo;
        } else {
            dbRepositoryAttr = BAO.Attribute().getAttributeByNameNoEx(exportAttr, "repositories." + dbRepositoryName);
            if (dbRepositoryAttr == null) {
                throw new DatabaseException(-113, DatabaseExceptionHelper.makeParams(
                        new String[][]{{"error", dbIdent.toAlias() + " repository not configured"},
                                {"file",
                                        getConfigurationFile().getAbsolutePath()}}));
            }
            dbRepository = repositoryFromAttribute(dbRepositoryAttr);
        }
        // The repository is marked active whichever branch produced it.
        dbRepository.active = true;
        // Instances are keyed by their configured name here; if none matches, -113 is thrown.
        final LsdbInstance dbInstance = dbRepository.instances.get(dbInstanceName);
        if (dbInstance == null) {
            throw new DatabaseException(-113, DatabaseExceptionHelper.makeParams(
                    new String[][]{{"error", dbIdent.toAlias() + " database instance not configured"},
                            {"file", getConfigurationFile().getAbsolutePath()}}));
        }
        return dbInstance;
    }

    /**
     * Returns the instance in use for the given database.
     *
     * @param dbIdent
     * @param exceptionIfNull
     * @return LsdbInstance
     */
    public static LsdbInstance getLsdbInstance(final DBIdent dbIdent, final boolean exceptionIfNull) {
        // Passes refreshNonProjectDb false, so only project databases are looked up in the
        // configuration when they are not cached.
        return getLsdbInstance(dbIdent, false, exceptionIfNull);
    }

    /**
     * Returns the instance in use for the given database; if none is registered, project databases (or all databases
     * if <code>refreshNonProjectDb</code> is set) are looked up in the configuration.
     *
     * @param dbIdent
     * @param refreshNonProjectDb
     * @param exceptionIfNull
     * @return LsdbInstance
     */
    public static LsdbInstance getLsdbInstance(final DBIdent dbIdent, final boolean refreshNonProjectDb,
                                               final boolean exceptionIfNull) {
        // The cache is read under the lock, but the configuration fallback runs outside it and its
        // result is returned without being added to the cache. Non-project databases fall back
        // only when refreshNonProjectDb is set.
        LsdbInstance lsdbInstance;
        synchronized (lsdbInstancesInUseByDbIdent) {
            lsdbInstance = lsdbInstancesInUseByDbIdent.get(dbIdent);
        }
        if (lsdbInstance == null && (refreshNonProjectDb || dbIdent.isProjectDb())) {
            lsdbInstance = getLsdbInstanceFromConfiguration(dbIdent, exceptionIfNull);
        }
        return lsdbInstance;
    }

    private static LsdbInstance getLsdbInstanceFromConfiguration(final DBIdent dbIdent, final boolean exceptionIfNull) {
        // Reads the registry without replication, since this lookup only reads.
        final Attributes sysConfig = getRepositoryConfiguration(exceptionIfNull, false, false);
        return getLsdbInstanceFromConfiguration(sysConfig, dbIdent, exceptionIfNull);
    }

    /**
     * Takes the repository name from the database's node, using lsarchiverepository for archive
     * idents and lsrepository otherwise, and resolves a non-empty name other than -- to its entry
     * under repositories. With exceptionIfNull, an unknown repository name throws -119 and a
     * missing name node throws -120; without it, both cases return null.
     */
    private static Attribute getRepositoryAttribute(final Attributes sysConfig, final DBIdent dbIdent,
                                                    boolean exceptionIfNull) {
        String path = getAttributePath(dbIdent);
        Attribute lsRepositoryAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                path + '.' + (dbIdent.getIsArchive() ? "lsarchiverepository" : "lsrepository"));
        if (lsRepositoryAttr != null) {
            final String lsRepositoryName = BAO.Attribute().getValue(lsRepositoryAttr);
            if (lsRepositoryName != null && lsRepositoryName.length() > 0 && !"--".equals(lsRepositoryName)) {
                lsRepositoryAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                        "reddot.idea.lsrepo.repositories." + lsRepositoryName);
                if (lsRepositoryAttr == null && exceptionIfNull) {
                    throw new DatabaseException(-119, null,
                            DatabaseExceptionHelper.makeParams("repository", lsRepositoryName));
                }
            }
        } else if (exceptionIfNull) {
            throw new DatabaseException(-120, null,
                    DatabaseExceptionHelper.makeParams("project", dbIdent.toAlias()));
        }
        return lsRepositoryAttr;
    }

    /**
     * Looks up the instance for the given database in the configuration.
     *
     * @param sysConfig
     * @param dbIdent
     * @param exceptionIfNull
     * @return LsdbInstance
     */
    private static LsdbInstance getLsdbInstanceFromConfiguration(final Attributes sysConfig, final DBIdent dbIdent,
                                                                 final boolean exceptionIfNull) {
        // A project database must have its project node, otherwise -136 is thrown or null
        // returned. For example, an archive ident of project 42 reads 42.lsarchiverepository to
        // pick the repository and 42.lsdbarchiveinstance to pick the instance within it. When
        // exceptionIfNull is set, a missing instance node throws -117 and an unknown instance name
        // throws -121.
        LsdbInstance lsdbInstance = null;
        LsRepository repository = null;
        String path = getAttributePath(dbIdent);
        if (dbIdent.isProjectDb() && !checkPathExists(sysConfig, path)) {
            if (exceptionIfNull) {
                throw new DatabaseException(-136, null,
                        DatabaseExceptionHelper.makeParams("project", dbIdent.toAlias()));
            }
        } else {
            Attribute lsRepositoryAttr = getRepositoryAttribute(sysConfig, dbIdent, exceptionIfNull);
            if (lsRepositoryAttr != null) {
                // The repository is rebuilt from the configuration on each call, so the instance
                // returned belongs to a newly built repository object, not to any cached one.
                repository = repositoryFromAttribute(lsRepositoryAttr);
            }

            if (repository != null) {
                final Attribute lsdbInstanceAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                        path + '.' + (dbIdent.getIsArchive() ? "lsdbarchiveinstance" : "lsdbinstance"));
                if (lsdbInstanceAttr != null) {
                    final String lsdbInstanceName = BAO.Attribute().getValue(lsdbInstanceAttr);
                    lsdbInstance = repository.instances.get(lsdbInstanceName);
                    if (exceptionIfNull && lsdbInstance == null) {
                        throw new DatabaseException(-121, null,
                                DatabaseExceptionHelper.makeParams(new String[][]{
                                        {"project", dbIdent.toAlias()},
                                        {"repository", repository.name},
                                        {"instance", lsdbInstanceName}}));
                    }
                } else if (exceptionIfNull) {
                    throw new DatabaseException(-117, null,
                            DatabaseExceptionHelper.makeParams("project", dbIdent.toAlias()));
                }
            }
        }
        return lsdbInstance;
    }

    private static boolean checkPathExists(final Attributes sysConfig, final String path) {
        final Attribute attr = BAO.Attributes().getNamedAttribute(sysConfig, path);
        return attr != null;
    }

    /**
     * Project databases live under the projects node keyed by project id, so project 42 gives
     * ...projects.42. RDEMASTER and RDEUSER map to fixed nodes under lsrepo. Each archive ident
     * shares its base database's node, and the archive distinction comes from the suffix the
     * caller appends.
     */
    private static String getAttributePath(final DBIdent dbIdent) {
        String attributePath;
        if (dbIdent.isProjectDb()) {
            attributePath = "reddot.xmaps.projects" + '.' + dbIdent.getProjectId();
        } else {
            String attributeName = null;
            if (dbIdent == DBIdent.RDEMASTER || dbIdent == DBIdent.RDEMASTERARCHIVE) {
                attributeName = "RDEMASTER";
            } else if (dbIdent == DBIdent.RDEUSER || dbIdent == DBIdent.RDEUSERARCHIVE) {
                attributeName = "RDEUSER";
            }
            attributePath = "reddot.idea.lsrepo" + '.' + attributeName;
        }
        return attributePath;
    }

    /**
     * @param excpetionIfError ignored
     * @param storeConfig      store repository configuration, ignored
     * @return Attributes
     * @see #getRepositoryConfiguration(boolean,boolean,boolean)
     */
    public static Attributes getRepositoryConfiguration(final boolean excpetionIfError, final boolean storeConfig) {
        // The two-argument form always replicates; the methods that edit the returned tree before
        // sending it on use this form.
        return getRepositoryConfiguration(excpetionIfError, storeConfig, true);
    }

    /**
     * Get repository configuration from system configuration.
     *
     * @param excpetionIfError ignored
     * @param storeConfig      store repository configuration, ignored
     * @param replicate        replicate returned value
     * @return Attributes
     */
    public static Attributes getRepositoryConfiguration(final boolean excpetionIfError, final boolean storeConfig,
                                                        final boolean replicate) {
        // Both boolean flags are ignored, and the tree always comes from
        // RegistryUtils.getAttributes. Callers that only read pass replicate false and receive the
        // registry's object unchanged.
        final Attributes orgSysConfig = RegistryUtils.getAttributes();

        final Attributes sysConfig;
        if (replicate) {
            sysConfig = DBReplicationVisitor.defaultReplicate(orgSysConfig);
        } else {
            sysConfig = orgSysConfig;
        }

        return sysConfig;
    }

    /**
     * Order matters. Default repositories are added first, so the RDEMASTER and RDEUSER mappings
     * and usages can point at them. Each mark is cleared before it is recomputed, so projects or
     * instances that disappeared leave no stale usage or in-use flag, and setInUseAndValid relies
     * on the earlier reset for instances it does not touch.
     */
    public static void updateRepositoryConfiguration(final Attributes sysConfig) {
        addDefaultRepositoryIfMissing(sysConfig);
        addDefaultRepositoryInstanceMappings(sysConfig);
        removeUsage(sysConfig);
        setUsage(sysConfig);
        removeInUseAndValid(sysConfig);
        setInUseAndValid(sysConfig);
    }

    /**
     * Resets every repository to inuse false with validity immediate, and every instance to inuse
     * false, forcing the attributes where needed.
     */
    private static void removeInUseAndValid(final Attributes sysConfig) {
        final Attribute repositoriesAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                "reddot.idea.lsrepo.repositories");
        for (final Attribute repositoryAttr : BAO.Attribute().getChildIterator(repositoriesAttr)) {
            final Attribute inUseAttr = BAO.Attribute().forceAttributePath(repositoryAttr,
                    "inuse");
            BAO.Attribute().setValue(inUseAttr, "false");

            final Attribute validityAttr = BAO.Attribute().forceAttributePath(repositoryAttr,
                    "validity");
            BAO.Attribute().setValue(validityAttr, "immediate");

            final Attribute instances = BAO.Attribute().getAttributeByNameNoEx(repositoryAttr,
                    "instances");
            if (instances != null) {
                for (Attribute instance : BAO.Attribute().getChildIterator(instances)) {
                    BAO.Attribute().setAttrValue(instance, "inuse", "false");
                }
            }
        }
    }

    /**
     * Drops the usage child of each instance; a missing repositories node is tolerated.
     */
    private static void removeUsage(final Attributes sysConfig) {
        final Attribute repositoriesAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                "reddot.idea.lsrepo.repositories");
        if (repositoriesAttr != null) {
            for (final Attribute repositoryAttr : BAO.Attribute().getChildIterator(repositoriesAttr)) {
                final Attribute instancesAttr = BAO.Attribute().getAttributeByNameNoEx(repositoryAttr,
                        "instances");
                if (instancesAttr != null) {
                    for (Attribute instanceAttr : BAO.Attribute().getChildIterator(instancesAttr)) {
                        final Attribute usageAttr = BAO.Attribute().getChildByNameNoEx(instanceAttr,
                                "usage");
                        if (usageAttr != null) {
                            BAO.Attribute().removeChild(instanceAttr, usageAttr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each project child is handled twice, for its live and its archive database; a
     * NullPointerException from one project is logged at trace level and the loop continues with
     * the next.
     */
    private static void setUsage(final Attributes sysConfig) {
        final Attribute attrs = BAO.Attributes().getNamedAttribute(sysConfig,
                "reddot.xmaps.projects");
        if (attrs != null) {
            for (final Attribute attr : BAO.Attribute().getChildIterator(attrs)) {
                try {
                    setUsage(sysConfig, attr, "lsrepository", "lsdbinstance", "project");
                    setUsage(sysConfig, attr, "lsarchiverepository", "lsdbarchiveinstance", "archive");
                } catch (NullPointerException ex) {
                    logger.trace("", ex);
                }
            }
        }
        // The RDEMASTER and RDEUSER nodes use their own names as the instance type; a missing node
        // is skipped by the null check in the overload.
        Attribute attr = BAO.Attributes().getNamedAttribute(sysConfig, "reddot.idea.lsrepo.RDEMASTER");
        setUsage(sysConfig, attr, "lsrepository", "lsdbinstance", "RDEMASTER");
        attr = BAO.Attributes().getNamedAttribute(sysConfig, "reddot.idea.lsrepo.RDEUSER");
        setUsage(sysConfig, attr, "lsrepository", "lsdbinstance", "RDEUSER");
    }

    private static void setUsage(final Attributes sysConfig, final Attribute attr,
                                 final String valueLsrepository, final String valueLsdbinstance, final String type) {
        if (attr == null) {
            return;
        }
        final Attribute repositoryNameAttr = BAO.Attribute().getAttributeByNameNoEx(attr, valueLsrepository);
        final Attribute lsdbInstanceNameAttr = BAO.Attribute().getAttributeByNameNoEx(attr, valueLsdbinstance);
        if (repositoryNameAttr == null || lsdbInstanceNameAttr == null) {
            return;
        }
        final String repositoryName = BAO.Attribute().getValue(repositoryNameAttr);
        final String lsdbInstanceName = BAO.Attribute().getValue(lsdbInstanceNameAttr);
        if (repositoryName == null || repositoryName.length() == 0 || "--".equals(repositoryName)
                || lsdbInstanceName == null || lsdbInstanceName.length() == 0) {
            return;
        }
        Attribute isJndiRepoAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                "reddot.idea.lsrepo.repositories." + repositoryName + '.' + "isjndi");
        // A JNDI repository referenced here is flagged isusedjndi, which getReposityNames reads to
        // hide used JNDI repositories.
        if (isJndiRepoAttr != null && BasicStringTool.isPositive(isJndiRepoAttr.getValue())) {
            Attribute isused = BAO.Attributes().forceAttributePath(sysConfig,
                    "reddot.idea.lsrepo.repositories." + repositoryName + '.' + "isusedjndi");
            isused.setValue(Boolean.toString(true));
        }

        Attribute instanceAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                "reddot.idea.lsrepo.repositories." + repositoryName + '.' + "instances" + '.'
                        + lsdbInstanceName);
        if (instanceAttr == null) {
            instanceAttr = BAO.Attributes().setAttrValue(sysConfig,
                    "reddot.idea.lsrepo.repositories." + repositoryName + '.' + "instances" + '.'
                            + lsdbInstanceName, "");

            BAO.Attributes().setAttrValue(sysConfig, "reddot.idea.lsrepo.repositories." + repositoryName
                    + '.' + "instances" + '.' + lsdbInstanceName
                    + '.' + "type", type);
            BAO.Attributes().setAttrValue(sysConfig, "reddot.idea.lsrepo.repositories." + repositoryName
                    + '.' + "instances" + '.' + lsdbInstanceName
                    + '.' + "description", "");
            BAO.Attributes().setAttrValue(sysConfig, "reddot.idea.lsrepo.repositories." + repositoryName
                    + '.' + "instances" + '.' + lsdbInstanceName
                    + '.' + "properties", "");
        }
        if (instanceAttr != null) {
            final Attribute usageAttr = BAO.Attributes().forceUserAttribute(sysConfig,
                    "reddot.idea.lsrepo.repositories." + repositoryName + '.' + "instances"
                            + '.' + lsdbInstanceName + '.' + "usage", attr.getName());
            BAO.Attribute().setValue(usageAttr, attr.getName());
        }
    }

    /**
     * Works on a snapshot of the cache, so the lock is not held while the configuration is edited.
     */
    private static void setInUseAndValid(final Attributes sysConfig) {
        final Map<String, LsRepository> repositoriesByName = new HashMap<String, LsRepository>();
        final List<LsdbInstance> instancesInUse;

        synchronized (lsdbInstancesInUseByDbIdent) {
            instancesInUse = new ArrayList<LsdbInstance>(lsdbInstancesInUseByDbIdent.values());
        }
        for (final Iterator<LsdbInstance> iterator = instancesInUse.iterator(); iterator.hasNext(); ) {
            final LsdbInstance instance = iterator.next();
            final String instanceName = instance.name;
            final String repositoryName = instance.con.name;
            // An instance whose inuse attribute exists in the configuration gets its live inUse
            // flag written and its repository recorded by name, and is removed from the snapshot.
            // When two instances share a repository name, the later instance's repository object
            // is kept.
            final Attribute uattr = BAO.Attributes().getNamedAttribute(sysConfig,
                    "reddot.idea.lsrepo.repositories." + repositoryName + '.' + "instances"
                            + '.' + instanceName + '.' + "inuse");
            if (uattr != null) {
                BAO.Attribute().setValue(uattr, instance.inUse ? "true" : "false");
                repositoriesByName.put(instance.con.name, instance.con);
                iterator.remove();
            }
        }

        // instances no longer present in the configuration are dropped
        synchronized (lsdbInstancesInUseByDbIdent) {
            // What remains in the snapshot has no entry in the configuration, so it is removed
            // from the cache; removal goes through values(), so every key mapped to such an
            // instance is dropped.
            lsdbInstancesInUseByDbIdent.values().removeAll(instancesInUse);
        }

        final Attribute attrs = BAO.Attributes().getNamedAttribute(sysConfig,
                "reddot.idea.lsrepo.repositories");
        // A repository counts as in use when some cached instance belongs to it. Its validity is
        // then immediate unless configEquals finds that the running repository differs from its
        // current configuration, in which case it becomes restart. Repositories not in use stay
        // valid.
        for (final Attribute attr : BAO.Attribute().getChildIterator(attrs)) {
            boolean inUse = false;
            boolean valid = true;
            final String repositoryName = attr.getName();
            final LsRepository repositoryInUse = repositoriesByName.get(repositoryName);
            if (repositoryInUse != null) {
                final LsRepository repositoryAsConfigured = repositoryFromAttribute(attr);
                inUse = true;
                valid = configEquals(repositoryInUse, repositoryAsConfigured);
            }
            Attribute uattr = BAO.Attributes().forceUserAttribute(sysConfig,
                    "reddot.idea.lsrepo.repositories." + repositoryName + '.'
                            + "inuse", inUse ? "true" : "false");
            BAO.Attribute().setValue(uattr, inUse ? "true" : "false");
            uattr = BAO.Attributes().forceUserAttribute(sysConfig,
                    "reddot.idea.lsrepo.repositories." + repositoryName + '.'
                            + "validity",
                    valid ? LSREPO_VALIDITY_IMMEDIATE : LSREPO_VALIDITY_RESTART);
            BAO.Attribute().setValue(uattr, valid ? LSREPO_VALIDITY_IMMEDIATE : LSREPO_VALIDITY_RESTART);
        }

    }

    /**
     * Marks the instance of the given database as no longer in use; instances other than RDEMASTER and RDEUSER are
     * removed from the cache.
     *
     * @param dbIdent
     */
    public static void removeLsdbInstanceInUse(final DBIdent dbIdent) {
        // RDEMASTER and RDEUSER stay in the cache with inUse false, so the lookups of the default
        // repository keep finding them; every other ident is removed outright.
        synchronized (lsdbInstancesInUseByDbIdent) {
            if (dbIdent == DBIdent.RDEMASTER || dbIdent == DBIdent.RDEUSER) {
                final LsdbInstance instance = lsdbInstancesInUseByDbIdent.get(dbIdent);
                if (instance != null) {
                    instance.inUse = false;
                }
            } else {
                lsdbInstancesInUseByDbIdent.remove(dbIdent);
            }
        }
    }

    /**
     * Registers the instance as in use for the given database.
     *
     * @param dbIdent
     * @param dbInstance
     */
    public static void addLsdbInstanceInUse(final DBIdent dbIdent, final LsdbInstance dbInstance) {
        synchronized (lsdbInstancesInUseByDbIdent) {
            // Sets inUse before registering and replaces any previous instance for the ident; the
            // flag is written to the inuse attribute on the next updateRepositoryConfiguration.
            dbInstance.inUse = true;
            lsdbInstancesInUseByDbIdent.put(dbIdent, dbInstance);
        }
    }

    public static Map<String, LsRepository> getRepositoriesInUse() {
        final Map<String, LsRepository> repositoriesByName = new HashMap<String, LsRepository>();
        getRepositoriesInUse(repositoriesByName, null);
        return (repositoriesByName);
    }

    /**
     * One pass over the cache under the lock serves both callers. With a map and no name it
     * collects every repository by name; with a name it stops at the first instance whose
     * repository has that name and returns true.
     */
    private static boolean getRepositoriesInUse(final Map<String, LsRepository> repositoriesByName,
                                                final String searchForRepositoryName) {
        boolean repositoryFound = false;
        synchronized (lsdbInstancesInUseByDbIdent) {
            for (final Iterator<LsdbInstance> instanceIter = lsdbInstancesInUseByDbIdent.values().iterator(); !repositoryFound
                    && instanceIter.hasNext(); ) {
                final LsdbInstance instance = instanceIter.next();
                if (repositoriesByName != null) {
                    repositoriesByName.put(instance.con.name, instance.con);
                }
                repositoryFound = searchForRepositoryName != null
                        && searchForRepositoryName.equals(instance.con.name);
            }
        }
        return (repositoryFound);
    }

    /**
     * Returns the name of the repository used by RDEMASTER.
     *
     * @return String
     */
    public static String getDefaultRepositoryName() {
        final String name;
        synchronized (lsdbInstancesInUseByDbIdent) {
            // Requires RDEMASTER to be registered, as it is after staticInit.
            final LsdbInstance defaultInstance = lsdbInstancesInUseByDbIdent.get(DBIdent.RDEMASTER);
            name = defaultInstance.con.name;
        }
        return name;
    }

    /**
     * Creates a project instance in the configuration and sends the updated configuration.
     *
     * @param session
     * @param lsRepositoryName
     * @param lsdbInstanceName
     * @param archive
     */
    public static void createProjectLsdbInstance(final IoletSession session, final String lsRepositoryName,
                                                 final String lsdbInstanceName, final boolean archive) {
        // The change is made in a replicated tree and sent as UpdateConfiguration to the
        // configuration iolet; a failure there is only logged, so the caller gets no sign of it.
        final Attributes sysConfig = getRepositoryConfiguration(false, false);
        createProjectLsdbInstance(sysConfig, lsRepositoryName, lsdbInstanceName, archive);
        try {
            final IoletRequest configRequest = new IoletRequestImpl(IoletCache.IoletAlias.ICONFIG, "UpdateConfiguration", sysConfig);
            session.handleRequest(configRequest);
        } catch (Exception ignore) {
            logger.info("", ignore);
        }
    }

    /**
     * Creates a project or archive instance in the given repository configuration.
     *
     * @param sysConfig
     * @param lsRepositoryName
     * @param lsdbInstanceName
     * @param archive
     * @return LsdbInstance
     */
    public static LsdbInstance createProjectLsdbInstance(final Attributes sysConfig, final String lsRepositoryName,
                                                         final String lsdbInstanceName, final boolean archive) {
        final Attribute repositoryAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                "reddot.idea.lsrepo.repositories." + lsRepositoryName);
        // repositoryFromAttribute always yields an LsRepositoryOajdo, so only a non-empty
        // datasource decides the branch. For a JNDI repository nothing is added to the
        // configuration, and an empty OajdoLsdbInstance is returned.
        LsRepository repository = repositoryFromAttribute(repositoryAttr);
        boolean jndi = false;
        if (repository instanceof LsRepositoryOajdo) {
            LsRepositoryOajdo oajdo = (LsRepositoryOajdo) repository;
            jndi = !BasicStringTool.isEmptyString(oajdo.datasource);
        }
        LsdbInstance result;
        if (!jndi) {
            // A regular repository creates the instance with type archive or project and places
            // its attribute under repositories.<name>.instances in sysConfig, not in the registry
            // itself.
            result = repository.newLsdbInstance(lsdbInstanceName,
                    archive ? LSREPO_INSTANCE_TYPE_ARCHIVE : LSREPO_INSTANCE_TYPE_PROJECT);
            final Attribute instanceAttr = result.toParameterHandler().getAttribute();
            BAO.Attributes().forceAttribute(sysConfig, "reddot.idea.lsrepo.repositories."
                            + lsRepositoryName + '.' + "instances",
                    instanceAttr);
        } else {
            result = new OajdoLsdbInstance();
        }
        return result;
    }

    /**
     * Checks whether an instance of the given repository is in use.
     *
     * @param repositoryName
     * @return boolean
     */
    public static boolean isRepositoryInUse(final String repositoryName) {
        // Passes no map, so the search stops at the first matching instance.
        return (getRepositoriesInUse(null, repositoryName));
    }

    /**
     * Creates the DDL scripts with the given names for a repository attribute.
     *
     * @return Return the new filled HashMap.
     * @throws DatabaseException Something went wrong
     */
    public static Map<String, String> createAllDDLScripts(final Attribute repositoryAttribute, final Collection<String> scriptNames,
                                                          Map<String, String> results) {
        // Starts from the placeholders stored in ddl.placeholders, or from an empty set. Each
        // named script is generated from the repository attribute, passed to fillInNewPlaceholders
        // with the placeholder set, and stored under its name in results. A DatabaseException gets
        // the repository name as a detail and is rethrown, leaving the scripts already generated
        // in results.
        Attribute placeholderAttr = BAO.Attribute().getAttributeByNameNoEx(repositoryAttribute, "ddl.placeholders");
        final Properties placeholders;
        if (placeholderAttr != null) {
            String placeholdersString = BAO.Attribute().getValue(placeholderAttr);
            placeholders = toProperties(placeholdersString);
        } else {
            placeholders = new Properties();
        }
        for (String scriptName : scriptNames) {
            try {
                String script = DatabaseServiceImpl.createDDL(repositoryAttribute, scriptName);
                fillInNewPlaceholders(placeholders, script);
                results.put(scriptName, script);
            } catch (DatabaseException ex) {
                ex.setMessageDetail("repository", repositoryAttribute.getName());
                throw ex;
            }
        }
        if (placeholders != null) {
            if (repositoryAttribute != null) {
                //collect all defined values from repository; don't use them anymore in properties
                LsRepository repository = repositoryFromAttribute(repositoryAttribute);
                JdoProperties pFromRepo = repository.toPlaceholderProperties("", new JdoProperties(), false);
                placeholders.keySet().removeAll(pFromRepo.keySet());
            }
            placeholders.remove("instance.name");
            String placeholdersString = toString(placeholders);
            results.put("placeholdersString", placeholdersString);
        }

        return (results);
    }

    /**
     * Writes the repository and instance names of RDEMASTER and RDEUSER into the configuration.
     *
     * @param sysConfig
     */
    public static void addDefaultRepositoryInstanceMappings(final Attributes sysConfig) {
        // Requires both RDEMASTER and RDEUSER to be cached; the names of their running
        // repositories and instances overwrite whatever the configuration held.
        LsdbInstance rdemInstance;
        LsdbInstance rdeuInstance;
        synchronized (lsdbInstancesInUseByDbIdent) {
            rdemInstance = lsdbInstancesInUseByDbIdent.get(DBIdent.RDEMASTER);
            rdeuInstance = lsdbInstancesInUseByDbIdent.get(DBIdent.RDEUSER);
        }
        Attribute ua = BAO.Attributes().forceUserAttribute(sysConfig,
                "reddot.idea.lsrepo.RDEMASTER.lsrepository", rdemInstance.con.name);
        BAO.Attribute().setValue(ua, rdemInstance.con.name);
        ua = BAO.Attributes().forceUserAttribute(sysConfig,
                "reddot.idea.lsrepo.RDEMASTER.lsdbinstance", rdemInstance.name);
        BAO.Attribute().setValue(ua, rdemInstance.name);
        ua = BAO.Attributes().forceUserAttribute(sysConfig,
                "reddot.idea.lsrepo.RDEUSER.lsrepository", rdeuInstance.con.name);
        BAO.Attribute().setValue(ua, rdeuInstance.con.name);
        ua = BAO.Attributes().forceUserAttribute(sysConfig,
                "reddot.idea.lsrepo.RDEUSER.lsdbinstance", rdeuInstance.name);
        BAO.Attribute().setValue(ua, rdeuInstance.name);
    }

    /**
     * Recreates a repository entry from the running repository object when the configuration lacks
     * it. RDEUSER is skipped when its cached instance equals the RDEMASTER instance. The result
     * tells whether anything was added, but updateRepositoryConfiguration ignores it.
     */
    private static boolean addDefaultRepositoryIfMissing(final Attributes sysConfig) {
        boolean modified = false;
        LsdbInstance rdemasterInstance;
        LsdbInstance rdeuserInstance;
        synchronized (lsdbInstancesInUseByDbIdent) {
            rdemasterInstance = lsdbInstancesInUseByDbIdent.get(DBIdent.RDEMASTER);
            rdeuserInstance = lsdbInstancesInUseByDbIdent.get(DBIdent.RDEUSER);
        }
        if (rdemasterInstance != null) {
            final String defaultRepositoryName = rdemasterInstance.con.name;
            Attribute attr = BAO.Attributes().getNamedAttribute(sysConfig, "reddot.idea.lsrepo.repositories."
                    + defaultRepositoryName);
            if (attr == null) {
                final LsRepository defaultRepository = rdemasterInstance.con;
                final Attribute defaultRepositoryAttr = defaultRepository.toAttribute(null);
                BAO.Attributes().forceAttribute(sysConfig, "reddot.idea.lsrepo.repositories",
                        defaultRepositoryAttr);
                modified = true;
            }
        }
        if (rdeuserInstance != null && !rdemasterInstance.equals(rdeuserInstance)) {
            final String defaultRepositoryName = rdeuserInstance.con.name;
            Attribute attr = BAO.Attributes().getNamedAttribute(sysConfig, "reddot.idea.lsrepo.repositories."
                    + defaultRepositoryName);
            if (attr == null) {
                final LsRepository defaultRepository = rdeuserInstance.con;
                final Attribute defaultRepositoryAttr = defaultRepository.toAttribute(null);
                BAO.Attributes().forceAttribute(sysConfig, "reddot.idea.lsrepo.repositories",
                        defaultRepositoryAttr);
                modified = true;
            }
        }
        return (modified);
    }

    /**
     * Removes the instance of the given database from the configuration and from the instances in use.
     *
     * @param session
     * @param dbIdent
     */
    public static void deleteLsdbInstance(final IoletSession session, final DBIdent dbIdent) {
        // The instance entry is removed from a replicated tree and sent as UpdateConfiguration;
        // the cache entry is dropped even when no entry was found in the configuration.
        final Attributes sysConfig = getRepositoryConfiguration(false, false);
        final Attribute instanceAttr = getInstanceAttribute(sysConfig, dbIdent);
        if (instanceAttr != null) {
            // Removal needs the parent instances node; without one, nothing is sent.
            Attribute instancesAttr = instanceAttr.getParent();
            if (instancesAttr != null) {
                BAO.Attribute().removeChild(instancesAttr, instanceAttr);
                try {
                    final IoletRequest configRequest = new IoletRequestImpl(IoletCache.IoletAlias.ICONFIG, "UpdateConfiguration", sysConfig);
                    session.handleRequest(configRequest);
                } catch (Exception ignore) {
                    logger.info("", ignore);
                }
            }
        }
        removeLsdbInstanceInUse(dbIdent);
    }

    /**
     * Resolves the instance name and repository the same way as getLsdbInstanceFromConfiguration,
     * with exceptions disabled; an empty name or a missing name node yields null.
     */
    private static Attribute getInstanceAttribute(final Attributes sysConfig, final DBIdent dbIdent) {
        Attribute instanceAttr = null;
        String path = getAttributePath(dbIdent);
        final Attribute instanceNameAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                path + '.' + (dbIdent.getIsArchive() ? "lsdbarchiveinstance" : "lsdbinstance"));
        if (instanceNameAttr != null) {
            final String instanceName = BAO.Attribute().getValue(instanceNameAttr);
            if (instanceName != null && instanceName.length() > 0) {
                final Attribute repositoryAttr = getRepositoryAttribute(sysConfig, dbIdent, false);
                instanceAttr = BAO.Attribute().getAttributeByNameNoEx(repositoryAttr, "instances." + instanceName);
            }
        }
        return (instanceAttr);
    }

    public static Attribute getDefaultRepositoryAttribute() {
        final Attribute attribute;

        synchronized (lsdbInstancesInUseByDbIdent) {
            // Serializes the running RDEMASTER repository, so the result reflects the cached
            // object rather than the registry; RDEMASTER must be registered.
            final LsdbInstance defaultInstance = lsdbInstancesInUseByDbIdent.get(DBIdent.RDEMASTER);
            attribute = defaultInstance.con.toAttribute(null);
        }

        return (attribute);
    }

    /**
     * Force-create a LSrepository Attribute based on a JNDI datasource.
     *
     * @param repositories
     * @param session
     * @param jndidsname
     * @param isarchive
     * @return Attribute
     */
    public static Attribute forceRepositoryAttributeFromJNDIDatasource(final Attribute repositories,
                                                                       final Session session, final String jndidsname, final boolean isarchive) {
        // An existing child named after the datasource is returned unchanged; only otherwise is a
        // repository built from the template that matches the datasource's driver.
        Attribute repoattr = BAO.Attribute().getChildByNameNoEx(repositories, jndidsname);
        if (repoattr == null) {
            Attribute templateattr = loadConfigXml(getConfigurationTemplateFile(JNDIHelper.getDriverNameForDataSource(jndidsname)));

            Attribute exportrepositories = BAO.Attribute().getAttributeByNameNoEx(templateattr, "repositories");
            // The first repository of the template supplies every setting except the datasource,
            // description, name, permission and active flag, which are set below.
            Attribute newrepoattr = exportrepositories.childsGet(0);

            // create the repository element below the repositories
            repoattr = BAO.Attribute().forceAttributePath(repositories, jndidsname);

            LsRepositoryOajdo newrepo = new LsRepositoryOajdo();

            newrepo.fromAttribute(newrepoattr);
            newrepo.active = true;
            newrepo.setPermission(LsRepository.Permission.ADMIN);
            // Replace the dynamic value datasource.
            newrepo.datasource = JNDIHelper.getBindnameForDataSource(jndidsname);
            // Replace the dynamic value description.
            newrepo.description = session.getResourceBundle().get("hflJndiRepoDescription");
            newrepo.name = jndidsname;

            // The repository is written once so createDDL can read the new datasource and name
            // from the attribute, then written again so the generated scripts are stored. The
            // instances taken from the template are cleared before the second write, and their
            // attribute children after it.
            repoattr = newrepo.toAttribute(repoattr);
            newrepo.ddl.project = DatabaseServiceImpl.createDDL(repoattr, "project", false);
            newrepo.ddl.dropdb = DatabaseServiceImpl.createDDL(repoattr, "dropdb", false);
            newrepo.ddl.rdemaster = DatabaseServiceImpl.createDDL(repoattr, "RDEMASTER", false);
            newrepo.ddl.rdeuser = DatabaseServiceImpl.createDDL(repoattr, "RDEUSER", false);
            newrepo.ddl.archive = DatabaseServiceImpl.createDDL(repoattr, "archive", false);
            newrepo.instances.clear();

            repoattr = newrepo.toAttribute(repoattr);
            Attribute instances = BAO.Attribute().getChildByNameNoEx(repoattr, "instances");
            instances.childsClear();
            // isusedjndi false and isjndi true make the entry appear as an unused JNDI repository
            // in getReposityNames; its single instance is named jndi, with type archive or
            // project.
            Attribute isusedjndi = BAO.Attribute().forceAttributePath(repoattr, "isusedjndi");
            isusedjndi.setValue(Boolean.toString(false));
            // we separate by this attribute jndi repositories from ordinary database repositories
            Attribute jndiflag = BAO.Attribute().forceAttributePath(repoattr, "isjndi");
            jndiflag.setValue(Boolean.toString(true));
            // set the instance type
            Attribute typeattr = BAO.Attribute().forceAttributePath(repoattr, "instances.jndi.type");

            if (isarchive) {
                typeattr.setValue("archive");
            } else {
                typeattr.setValue("project");
            }
            try {
                // The whole repositories attribute is sent to the repository iolet as
                // UpdateConfiguration; failures are only logged.
                final IoletRequest configRequest = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "UpdateConfiguration", repositories);
                session.handleRequest(configRequest);
            } catch (Exception ignore) {
                logger.info("", ignore);
            }
        }
        Attribute result = repoattr;
        return result;
    }

    public static Attribute forceRepositoryAttributeFromJNDIDatasource(final Session session, final String jndidsname) {
        // Creates the entry with type project rather than archive.
        return forceRepositoryAttributeFromJNDIDatasource(session, jndidsname, false);
    }

    public static Attribute forceRepositoryAttributeFromJNDIDatasource(final Session session, final String jndidsname,
                                                                       final boolean isarchive) {
        // Edits the attribute returned by RegistryUtils.getAttribute, without the replication step
        // used by getRepositoryConfiguration.
        final Attribute repositories = RegistryUtils.getAttribute("reddot.idea.lsrepo.repositories");
        return forceRepositoryAttributeFromJNDIDatasource(repositories, session, jndidsname, isarchive);
    }

    /**
     * @return Map&lt;&lt;String, String&gt; - name of the repository and type: "project"/"archive"
     */
    public static Map<String, String> getProjectRepositoryNames() {

        // Maps each configured repository name to the value of its type child.
        final Map<String, String> map = new HashMap<String, String>();
        final Attributes attrs = getRepositoryConfiguration(false, false);
        if (attrs != null) {
            final Attribute repoAttr = BAO.Attributes().getNamedAttribute(attrs,
                    "reddot.idea.lsrepo.repositories");
            if (repoAttr != null) {
                final Iterator<Attribute> iter = repoAttr.childsIterator();
                while (iter.hasNext()) {
                    Attribute child = iter.next();
                    map.put(child.getName(), BAO.Attribute().getChildValueNoEx(child, "type"));
                }
            }
        }
        return map;
    }

    /**
     * @return Map&lt;&lt;String, Set&lt;String&gt;&gt; - type and set of associated repository names: "project" and list of project repositories
     */
    public static Map<String, Set<String>> getProjectRepositoryTypes() {
        // Inverts that mapping: for repositories A and C of type project and B of type archive,
        // the result maps project to {A, C} and archive to {B}.
        final Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        final Attributes attrs = getRepositoryConfiguration(false, false);
        if (attrs != null) {
            final Attribute repoAttr = BAO.Attributes().getNamedAttribute(attrs,
                    "reddot.idea.lsrepo.repositories");
            if (repoAttr != null) {
                final Iterator<Attribute> iter = repoAttr.childsIterator();
                while (iter.hasNext()) {
                    Attribute child = iter.next();
                    String repositoryName = child.getName();
                    String type = BAO.Attribute().getChildValueNoEx(child, "type");
                    if (map.containsKey(type)) {
                        Set<String> set = map.get(type);
                        set.add(repositoryName);
                    } else {
                        Set<String> set = new HashSet<String>();
                        set.add(repositoryName);
                        map.put(type, set);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Checks if the instance with the given name is in use by some project.
     */
    public static boolean checkInstanceName(final String repositoryName, final String instanceName) {
        // True only when the repository is configured and the named instance, rebuilt from that
        // configuration, carries a non-null usage.
        boolean result = false;
        Attributes attrs = getRepositoryConfiguration(false, false);
        Attribute repositoryAttr = BAO.Attributes().getNamedAttribute(attrs,
                "reddot.idea.lsrepo.repositories." + repositoryName);
        if (repositoryAttr != null) {
            LsRepository repository = repositoryFromAttribute(repositoryAttr);
            if (repository != null) {
                LsdbInstance instance = repository.instances.get(instanceName);
                if (instance != null && instance.usage != null) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Get only the repository names. It is used to create the first step of the project wizard: "create repository" or
     * "create instance".
     *
     * @param session
     * @return
     */
    public static List<String> getReposityNames(final Session session, final boolean onlyUnusedJNDIRepositories,
                                                final boolean noJNDIRepositories, final boolean markJNDIRepositories, final boolean onlyActiveRepositories,
                                                final boolean addJNDIDataSources, final boolean onlyJNDIRepositories) {
        // Filters the configured repositories by the flags and can append JNDI datasources. A JNDI
        // repository is dropped when noJNDIRepositories is set, or when onlyUnusedJNDIRepositories
        // is set and its isusedjndi is positive. Under onlyActiveRepositories any repository whose
        // active value is negative is dropped, and under onlyJNDIRepositories every non-JNDI one.
        final List<String> names = new LinkedList<String>();
        // get the list of database server objects from JNDI
        final Map<String, String> datasources = JNDIHelper.getDataSourcesMap();
        final Attributes attrs = LsRepositoryHelper.getRepositoryConfiguration(false, false, false);
        if (attrs != null) {
            Attribute attr = BAO.Attributes().getAttributeByName(attrs, "reddot.idea.lsrepo.repositories");
            if (attr != null) {
                for (final Attribute child : BAO.Attribute().getChildIterator(attr)) {
                    boolean add = true;
                    String isjnditype = BAO.Attribute().getChildValueNoEx(child, "isjndi");
                    boolean isjndi = BasicStringTool.isPositive(isjnditype);
                    if (isjndi) {
                        if (onlyUnusedJNDIRepositories) {
                            final String usedjndi = BAO.Attribute().getChildValueNoEx(child, "isusedjndi");
                            if (BasicStringTool.isPositive(usedjndi)) {
                                // if the used flag is set, we don't display this repository
                                add = false;
                            }
                        }
                        if (noJNDIRepositories) {
                            // just filter them out
                            add = false;
                        }
                    }
                    if (onlyActiveRepositories) {
                        final String active = BAO.Attribute().getChildValueNoEx(child, "active");
                        if (BasicStringTool.isNegative(active)) {
                            // it is not active, don't display it
                            add = false;
                        }
                    }
                    String reponame = child.getName();
                    // A configured JNDI repository leaves the datasource map even when it was
                    // filtered out above, so the list at the end cannot add it back. The map's
                    // keys are matched against repository names, while its values are what gets
                    // listed.
                    if (isjndi && addJNDIDataSources) {
                        // we already processed JNDI datasources and added them to list of available repositories
                        datasources.remove(reponame);
                    }
                    if (!isjndi && onlyJNDIRepositories) {
                        add = false;
                    }
                    if (add) {
                        if (isjndi && markJNDIRepositories) {
                            // With markJNDIRepositories a repository X is listed as X (JNDI
                            // datasource), and appended datasources get the same suffix.
                            reponame = reponame + " (JNDI datasource)";
                        }
                        names.add(reponame);
                    }
                }
            }
        }
        // Appended datasources pass none of the filters above, not even onlyJNDIRepositories or
        // onlyActiveRepositories.
        if (addJNDIDataSources) {
            // add the JNDI datasources not yet configured as repository
            final Collection<String> dscoll = datasources.values();
            for (String dsname : dscoll) {
                if (markJNDIRepositories) {
                    dsname = dsname + " (JNDI datasource)";
                }
                names.add(dsname);
            }
        }
        return names;
    }

    /**
     * Initialize the database.
     *
     * @return
     */
    public static String createDataBase(Session session, final String repository, final String instanceName,
                                        final String instanceType, ProcessInfo procInfo) {
        // get a hffl resource bundle
        CisResourceBundle rsrc = session.getResourceBundle();
        // Returns null on success, otherwise a message for the user or the text of an exception.
        // The repository entry comes from a replicated tree, and the new instance is added and
        // written back into that entry before anything is created.
        String msg = null;
        final Attributes attrs = getRepositoryConfiguration(false, false);
        Attribute repositoryAttr = BAO.Attributes().getNamedAttribute(attrs, "reddot.idea.lsrepo.repositories."
                + repository);
        if (repositoryAttr != null) {
            repositoryAttr = DBReplicationVisitor.defaultReplicate(repositoryAttr);
            LsRepository lsRepository = repositoryFromAttribute(repositoryAttr);
            lsRepository.newLsdbInstance(instanceName, instanceType);
            lsRepository.toAttribute(repositoryAttr);
            try {
                // The repository's permission decides the work. ALTER updates the schema of the
                // new instance, and ADMIN creates the instance. Any other permission only returns
                // the manual configuration hint, which also keeps the registry unchanged.
                switch (lsRepository.getPermission()) {
                    case ALTER: {
                        StringWriter errorReport = new StringWriter();
                        LsdbInstance instance1 = lsRepository.instances.get(instanceName);
                        DatabaseFactoryUtils.tryUpdateSchema(instance1, errorReport, true);
                        break;
                    }

                    case ADMIN:
                        DatabaseServiceImpl.createInstance(lsRepository, instanceName, instanceType, procInfo);
                        break;

                    default:
                        msg = rsrc.get("pmtDBAutomaticConfiguration");
                }
            } catch (Exception ex) {
                logger.info("", ex);
                msg = ex.toString();
                // A failure counts as one error on the optional ProcessInfo and suppresses the
                // registry update below.
                if (procInfo != null) {
                    procInfo.addToReport(msg);
                    procInfo.setErrors(procInfo.getErrors() + 1);
                }
            }
            if (msg == null) {
                try {
                    // propagate new database repositoryAttr into global system registry
                    final RegistryService registryService = Startup.getDiscoverSingleton().get(
                            RegistryService.class);
                    // Only after success is the updated repository entry handed to the
                    // RegistryService under the repositories path; a failure there becomes the
                    // returned message.
                    registryService.setAttribute("reddot.idea.lsrepo.repositories", repositoryAttr);
                } catch (Exception ignore) {
                    msg = ignore.toString();
                    logger.info("", ignore);
                }
            }
        }
        return msg;
    }

    /**
     * Returns the instance prefix configured for the repository with the given name.
     *
     * @param db
     * @return
     */
    public static String getInstancePrefix(final String db) {
        // Reads the instancePrefix child of repositories.<db> from the unreplicated registry tree;
        // the result is null when the tree or the entry is absent.
        String result = null;

        final Attributes attrs = getRepositoryConfiguration(false, false, false);
        if (attrs != null) {
            final Attribute attr = BAO.Attributes().getNamedAttribute(attrs,
                    "reddot.idea.lsrepo.repositories." + db);
            if (attr != null) {
                result = BAO.Attribute().getChildValueNoEx(attr, "instancePrefix");
            }
        }
        return result;
    }

    /**
     * get the map of repositories and prefixes
     *
     * @return key - the repository name, value - the prefix
     */
    public static Map<String, String> getRepositoryMap() {
        // Lists every configured repository with its instancePrefix value, read without
        // replication.
        Map<String, String> map = new HashMap<String, String>();

        final Attributes attrs = getRepositoryConfiguration(false, false, false);
        if (attrs != null) {
            final Attribute repositories = BAO.Attributes().getNamedAttribute(attrs,
                    "reddot.idea.lsrepo.repositories");
            if (repositories != null) {
                for (final Attribute attr : BAO.Attribute().getChildIterator(repositories)) {
                    final String repositoryName = attr.getName();
                    final String prefix = BAO.Attribute().getChildValueNoEx(attr, "instancePrefix");
                    map.put(repositoryName, prefix);
                }
            }
        }
        return map;
    }

    /**
     * Construct a repository from database export attribute.
     * <p>
     * Always creates a {@link LsRepositoryOajdo} instance.
     *
     * @param attr database repository configuration attribute
     * @return database repository instance
     */
    public static LsRepository repositoryFromAttribute(Attribute attr) {
        // Builds a new object on each call, so changes made to it reach the configuration only
        // when written back with toAttribute.
        LsRepository repository;
        repository = new LsRepositoryOajdo();
        repository.fromAttribute(attr);
        return repository;
    }


}
