package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.AttributesURN;
import de.elvotec.dbaccess.manager.IdManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.security.crypto.CipherException;
import de.elvotec.liveserver.security.crypto.CipherManager;
import de.elvotec.liveserver.security.crypto.CipherManagerFactory;
import de.elvotec.liveserver.security.crypto.KeySpec;
import de.elvotec.liveserver.security.crypto.KeySpecContext;
import de.elvotec.liveserver.security.crypto.KeyStore;
import de.elvotec.liveserver.security.crypto.KeyStoreException;
import de.elvotec.liveserver.security.crypto.SystemDigest;
import de.elvotec.liveserver.security.crypto.SystemKey;
import de.elvotec.liveserver.security.crypto.impl.SystemDigestImpl;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Database backed implementation of a {@link de.elvotec.liveserver.security.crypto.KeyStore}.
 * <p/>
 * Locking is done using the lock property of the {@link de.elvotec.dbaccess.helper.TransactionHandler}.
 * <p/>
 * Following concurrent insertions of system keys with the same ID can occur if locking is not done by an outside
 * mechanism, in example the master can be elected that is the only one to deliver system keys to this store or the keys
 * are delivered sequentially.
 */
@RevisionInfo(revision = "$Revision: 1.19 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class DatabaseKeyStore extends DefaultService implements KeyStore
{

    private final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);

    /**
     * System key attribute name.
     */
    protected static String KEY_ATTRIBUTE_NAME = "key";

    /**
     * System digest attribute name.
     */
    protected static String DIGEST_ATTRIBUTE_NAME = "digest";

    /**
     * Label of this key store.
     */
    protected static String ROOT_ATTRIBUTE_NAME = "LSKEYSTORE";

    /**
     * Used lock.
     */
    protected static AttributesURN LOCK_NAME = new AttributesURN("LSKEYSTORE.lock");

    /**
     * Singleton instance.
     */
    private static DatabaseKeyStore instance;

    public DatabaseKeyStore()
    {
        super();
    }

    /**
     * Returns the next free key for system keys.
     *
     * @return The next free system key identifier.
     */
    public int getNextId()
    {
        int id = -1;
        IdManager manager = ManagerService.getIdManager();
        id = (int) manager.getNextId(DBIdent.RDEMASTER, "key_sequence");
        return id;
    }

    /**
     * Checks if a {@link de.elvotec.liveserver.security.crypto.SystemDigest} in this KeyStore exists. Works also with
     * unknown system digests.
     *
     * @param id         SystemDigest ID, not null.
     * @param properties optional arguments, may be null.
     * @return true if a system digest with the id exists, false otherwise.
     */
    public boolean existsDigest(final int id, final Map properties) throws KeyStoreException
    {
        // Conversion errors are logged at debug level and reported as "not found".
        // KeyStoreException from the lookup is passed on to the caller.
        boolean exists = false;
        try
        {
            Attribute attribute = loadSystemDigestAttribute(id);
            exists = attribute != null;
        }
        catch (AttributeException e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("DatabaseKeyStore:existsDigest", e);
            }
        }
        return exists;
    }

    /**
     * Checks if a {@link de.elvotec.liveserver.security.crypto.SystemKey} in this KeyStore exists. Works also with
     * unknown system keys.
     *
     * @param id         SystemKey ID, not null.
     * @param properties optional arguments, may be null.
     * @return true if a system key with this id exists, false otherwise.
     * @throws KeyStoreException Error occured while checking if KeyStore contains system key.
     */
    public boolean existsKey(final int id, final Map properties) throws KeyStoreException
    {
        // Same behaviour as existsDigest: an AttributeException means false, and KeyStoreException
        // propagates.
        boolean exists = false;
        try
        {
            Attribute attribute = loadSystemKeyAttribute(id);
            exists = attribute != null;
        }
        catch (AttributeException e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("DatabaseKeyStore:existsKey", e);
            }
        }
        return exists;
    }

    /**
     * Loads an existing {@link de.elvotec.liveserver.security.crypto.SystemDigest} from the KeyStore. May return null if
     * SystemDigest was not found.
     *
     * @param id         ID of an existing SystemDigest, not null.
     * @param properties optional arguments, may be null.
     * @return Existing system digest or null if does not exit.
     * @throws KeyStoreException error occured during load operation.
     */
    public SystemDigest loadDigest(final int id, final Map properties) throws KeyStoreException
    {

        SystemDigest digest = null;
        // A stored digest that cannot be converted is logged and returned as null, the same result
        // as a missing digest.
        Attribute attribute = loadSystemDigestAttribute(id);
        if (attribute != null)
        {
            try
            {
                digest = getSystemDigestFromAttribute(attribute);
            }
            catch (AttributeException e)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Can not load system digest from attribute: " + attribute.getName(), e);
                }
            }
        }

        return digest;
    }

    /**
     * Loads an existing {@link de.elvotec.liveserver.security.crypto.SystemKey} from the KeyStore. May return null if
     * SystemKey coulg not be found.
     *
     * @param id         ID of and existing SystemKey, not null.
     * @param properties optional arguments, may be null.
     * @return Existing SystemKey or null if does not exist.
     * @throws KeyStoreException error occured during load operation.
     */
    public SystemKey loadKey(final int id, final Map properties) throws KeyStoreException
    {

        SystemKey key = null;
        // A stored key that cannot be converted is logged and returned as null, so callers cannot
        // tell a corrupt entry from a missing one.
        Attribute attribute = loadSystemKeyAttribute(id);
        if (attribute != null)
        {
            try
            {
                key = getSystemKeyFromAttribute(attribute);
            }
            catch (AttributeException e)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Can not load system key from attribute: " + attribute.getName(), e);
                }
            }
        }

        return key;
    }

    /**
     * Removes existing {@link de.elvotec.liveserver.security.crypto.SystemDigest} from in the KeyStore. If not exist
     * nothing happens.
     *
     * @param id         ID of an existing SystemDigest, not null.
     * @param properties optional arguments, may be null.
     * @throws KeyStoreException error occured during remove operation.
     */
    public void removeDigest(int id, final Map properties) throws KeyStoreException
    {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        try
        {
            tha.lock(LOCK_NAME);
            tha.beginIfFirst();
            // The lookup runs inside the locked transaction so that the removal acts on the
            // current state.
            Attribute attribute = loadSystemDigestAttribute(id, tha);
            if (attribute != null)
            {
                Attribute systemDigestAttribute = getSystemDigestAttribute(tha);
                systemDigestAttribute.childsRemove(attribute);
                database.makePersistent(tha, systemDigestAttribute, 0);
            }

        }
        finally
        {
            // Cleanup runs on every exit path and releases the handler and its lock.
            tha.cleanup(true);
        }
    }

    /**
     * Removes an existing {@link de.elvotec.liveserver.security.crypto.SystemKey} from the KeyStore. If not exist nothing
     * happens.
     *
     * @param id         ID of an existing SystemKey, not null.
     * @param properties optional arguments, may be null.
     * @throws KeyStoreException error occured during remove operation.
     */
    public void removeKey(int id, final Map properties) throws KeyStoreException
    {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        try
        {
            tha.lock(LOCK_NAME);
            tha.beginIfFirst();
            // An id that is absent leaves the store unchanged and is not an error.
            Attribute attribute = loadSystemKeyAttribute(id, tha);
            if (attribute != null)
            {
                Attribute systemKeyAttribute = getSystemKeyAttribute(tha);
                systemKeyAttribute.childsRemove(attribute);
                database.makePersistent(tha, systemKeyAttribute, 0);
            }
        }
        finally
        {
            tha.cleanup(true);
        }
    }

    /**
     * Stores a {@link de.elvotec.liveserver.security.crypto.SystemDigest} in the KeyStore. Replaces all digests stored
     * so far with the given one.
     *
     * @param digest     SystemDigest to be stored, not null.
     * @param properties optional arguments, may be null.
     * @throws KeyStoreException error occured during store operation.
     */
    public void storeDigest(final SystemDigest digest, final Map properties) throws KeyStoreException
    {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        // Every write takes LOCK_NAME before beginning, so writers that share this lock run one
        // after another.
        try
        {
            tha.lock(LOCK_NAME);
            tha.beginIfFirst();
            Attribute attribute = getAttributeFromSystemDigest(digest);
            Attribute systemDigestAttribute = getSystemDigestAttribute(tha);
            // Clearing the children first means at most one digest is stored at any time.
            systemDigestAttribute.childsClear();
            systemDigestAttribute.childsAdd(attribute);
            database.makePersistent(tha, systemDigestAttribute, 0);
        }
        finally
        {
            tha.cleanup(true);
        }
    }

    /**
     * Stores a {@link de.elvotec.liveserver.security.crypto.SystemKey} in the KeyStore. Fails if SystemKey with same ID
     * exists and the property <tt>force.overwrite</tt> is not <tt>true</tt>.
     *
     * @param data       SystemKey to be stored, not null.
     * @param properties optional arguments, properties may influence the behaviour. In example with property
     *                   <p/>
     *                   <tt>force.overwrite</tt> <tt>true</tt> a system key is being overwritten if the ID already
     *                   exists.
     * @throws KeyStoreException error occured during store operation.
     */
    public void storeKey(final SystemKey data, final Map properties) throws KeyStoreException
    {

        // Only the exact string "true" under "force.overwrite" enables overwriting. Any other
        // value, or no value, counts as false.
        boolean overwrite = false;
        String overwriteValue = properties != null ? (String) properties.get("force.overwrite") : null;
        if (overwriteValue != null && "true".equals(overwriteValue))
        {
            overwrite = true;
        }

        // The existence check runs before the lock is taken, so two concurrent inserts with the
        // same id can both pass it, as the class comment notes.
        boolean exists = existsKey(data.getId(), properties);
        if (exists && !overwrite)
        {
            throw new KeyStoreException("Can not replace existing system key " + data.getId());
        }
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        try
        {
            tha.lock(LOCK_NAME);
            tha.beginIfFirst();
            Attribute attribute = getAttributeFromSystemKey(data);
            if (exists && overwrite)
            {
                // Reloads the old attribute outside the handler and deletes it within the
                // transaction before the new one is added, so only one child with this id remains.
                Attribute oldAttribute = loadSystemKeyAttribute(data.getId());
                database.delete(tha, oldAttribute, 0);
            }
            Attribute systemKeyAttribute = getSystemKeyAttribute(tha);
            systemKeyAttribute.childsAdd(attribute);
            database.makePersistent(tha, systemKeyAttribute, 0);
        }
        finally
        {
            tha.cleanup(true);
        }
    }

    /**
     * Replaces an existing System Key with a new one. If not existing the system key is stored.
     *
     * @param data       SystemKey to be stored, not null.
     * @param properties optional arguments, may be null.
     * @throws KeyStoreException current KeyStore failed to replace the system key.
     */
    public void replaceKey(final SystemKey data, Map properties) throws KeyStoreException
    {
        // Removing first lets storeKey succeed without "force.overwrite". The check and the two
        // calls each run in their own transaction.
        if (existsKey(data.getId(), properties))
        {
            removeKey(data.getId(), properties);
        }
        storeKey(data, properties);
    }

    /**
     * Updates the state and the error count of a system key.
     *
     * @param id         ID of an existing system key, not null.
     * @param state      on of the states defined in {@link de.elvotec.liveserver.security.crypto.KeySpecContext}.
     * @param errors     the amount of decryption errors that occured. Must be greater or equal to 0 to be set.
     * @param properties optional arguments, may be null.
     * @throws KeyStoreException if update of the system key failed.
     */
    public void updateKeyState(final int id, final int state, final int errors, final Map properties)
            throws KeyStoreException
    {
        saveSystemKeyState(id, state, errors);
    }

    /**
     * Returns a Set with all {@link de.elvotec.liveserver.security.crypto.SystemKey} stored in this KeyStore.
     *
     * @param properties optional arguments, may be null.
     * @return Set of {@link de.elvotec.liveserver.security.crypto.SystemKey}.
     * @throws KeyStoreException current KeyStore failed to supply all handled system keys.
     */
    public Set getAllKeys(final Map properties) throws KeyStoreException
    {
        // Reads outside any transaction. The TreeSet orders keys by their natural ordering, and
        // one unreadable entry makes the whole call fail.
        Set set = getSystemKeys(null);
        return set;
    }

    /**
     * Returns a Set with all {@link de.elvotec.liveserver.security.crypto.SystemDigest} stored in this KeyStore.
     *
     * @param properties optional arguments, may be null.
     * @return Set of {@link de.elvotec.liveserver.security.crypto.SystemDigest}.
     * @throws KeyStoreException current KeyStore failed to supply all handled system digests.
     */
    public Set getAllDigests(final Map properties) throws KeyStoreException
    {
        Set set = getSystemDigests(null);
        return set;
    }

    /**
     * Returns Singleton instance of this KeyStore.
     *
     * @return Instance of <tt>DatabaseKeyStore</tt>.
     */
    public static DatabaseKeyStore getInstance()
    {
        return instance;
    }

    // *****************************************************
    // Service implementation
    //*****************************************************

    @Override
    public void config(final ServiceConfigContext context)
    {
        super.config(context);
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseKeyStore configured.");
        }
    }

    @Override
    public void destroy()
    {
        super.destroy();
        instance = null;
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseKeyStore destroyed.");
        }
    }

    @Override
    public void init(final ServiceInitContext context)
    {
        super.init(context);
        instance = this;
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseKeyStore initialised.");
        }
    }

    @Override
    public void start()
    {
        super.start();
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseKeyStore started.");
        }
    }

    @Override
    public void stop()
    {
        super.stop();
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseKeyStore stopped.");
        }
    }

    //*****************************************************
    // Internals
    //*****************************************************

    protected Attribute loadSystemKeyAttribute(final int id) throws KeyStoreException
    {
        return loadSystemKeyAttribute(id, null);
    }

    /**
     * Looks up the system key child whose name is the decimal id; for example, id 7 is stored
     * under the name "7". A null handler reads outside any transaction.
     */
    protected Attribute loadSystemKeyAttribute(final int id, final TransactionHandler th) throws KeyStoreException
    {
        Attribute systemKeyAttribute = getSystemKeyAttribute(th);

        Attribute attribute = BAO.Attribute().getAttributeByName(systemKeyAttribute, Integer.toString(id));

        return attribute;
    }

    protected Attribute loadSystemDigestAttribute(final int id) throws KeyStoreException
    {
        return loadSystemDigestAttribute(id, null);
    }

    /**
     * Digest counterpart of loadSystemKeyAttribute, using the same naming by decimal id.
     */
    protected Attribute loadSystemDigestAttribute(final int id, final TransactionHandler th) throws KeyStoreException
    {
        Attribute systemDigestAttribute = getSystemDigestAttribute(th);

        Attribute attribute = BAO.Attribute().getAttributeByName(systemDigestAttribute, Integer.toString(id));

        return attribute;
    }

    /**
     * An empty key list returns an immutable empty set. Otherwise the result is a sorted TreeSet,
     * and any entry that cannot be converted aborts the call with KeyStoreException.
     */
    protected Set<SystemKey> getSystemKeys(final TransactionHandler th) throws KeyStoreException
    {

        Set<SystemKey> systemkeys = null;
        Attribute systemKeyAttribute = getSystemKeyAttribute(th);
        if (systemKeyAttribute.childsIsEmpty())
        {
            systemkeys = Collections.emptySet();
        }
        else
        {
            systemkeys = new TreeSet<SystemKey>();
            Iterator iterator = systemKeyAttribute.childsIterator();
            while (iterator.hasNext())
            {
                Attribute child = (Attribute) iterator.next();
                try
                {
                    SystemKey key = getSystemKeyFromAttribute(child);
                    systemkeys.add(key);
                }
                catch (AttributeException e)
                {
                    String message = ("Can not load system key from attribute: " + child.getName() + " Reason: " +
                                      e.getMessage());

                    if (logger.isWarnEnabled())
                    {
                        logger.warn(message, e);
                    }

                    throw new KeyStoreException(message, e);
                }
            }
        }
        return systemkeys;
    }

    /**
     * Returns the "key" child of the root. If it is absent it is added in memory only; it reaches
     * the database when a caller persists it within a transaction.
     */
    protected Attribute getSystemKeyAttribute(final TransactionHandler th) throws KeyStoreException
    {
        Attributes attributes = getKeyStoreAttributes(th);
        Attribute systemKeyAttribute = BAO.Attributes().getAttributeByNameNoEx(attributes, KEY_ATTRIBUTE_NAME);
        if (systemKeyAttribute == null)
        {
            systemKeyAttribute = BAO.Attribute().newAttribute(KEY_ATTRIBUTE_NAME);
            attributes.attributesAdd(systemKeyAttribute);
        }
        return systemKeyAttribute;
    }

    /**
     * Digest counterpart of getSystemKeys, with the same behaviour for empty lists and bad
     * entries.
     */
    protected Set<SystemDigest> getSystemDigests(final TransactionHandler th) throws KeyStoreException
    {

        Set<SystemDigest> systemDigests = null;
        Attribute systemDigestAttribute = getSystemDigestAttribute(th);
        if (systemDigestAttribute.childsIsEmpty())
        {
            systemDigests = Collections.emptySet();
        }
        else
        {
            systemDigests = new TreeSet<SystemDigest>();
            Iterator iterator = systemDigestAttribute.childsIterator();
            while (iterator.hasNext())
            {
                Attribute child = (Attribute) iterator.next();
                try
                {
                    SystemDigest digest = getSystemDigestFromAttribute(child);
                    systemDigests.add(digest);
                }
                catch (AttributeException e)
                {
                    String message =
                            ("Can not load system digest from attribute: " + child.getName() + " Reason: " +
                             e.getMessage());

                    if (logger.isWarnEnabled())
                    {
                        logger.warn(message, e);
                    }

                    throw new KeyStoreException(message, e);
                }
            }
        }

        return systemDigests;
    }

    /**
     * Removes both the key and digest children of the root in one locked transaction.
     * KeyStoreException is only logged, so callers receive no failure signal.
     */
    public void clearStore()
    {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = database.newTransactionHandler();
        try
        {
            tha.lock(LOCK_NAME);
            tha.beginIfFirst();

            Attributes attributes = getKeyStoreAttributes(tha);
            if (attributes != null)
            {
                // getSystemKeyAttribute never returns null, so this always removes the child,
                // including one it has just added in memory.
                Attribute keys = getSystemKeyAttribute(tha);
                if (keys != null)
                {
                    BAO.Attributes().attributesRemove(attributes, keys);
                }
                Attribute digests = getSystemDigestAttribute(tha);
                if (digests != null)
                {
                    BAO.Attributes().attributesRemove(attributes, digests);
                }

                database.makePersistent(tha, attributes, 0);
            }
        }
        catch (KeyStoreException e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Cleaning of KeyStore failed. Reason: " + e.getMessage(), e);
            }
        }
        finally
        {
            tha.cleanup(true);
        }
    }

    /**
     * Same lookup as getSystemKeyAttribute, but for the "digest" child. A missing child is added
     * in memory and stored only when a caller persists it.
     */
    protected Attribute getSystemDigestAttribute(final TransactionHandler th) throws KeyStoreException
    {
        Attributes attributes = getKeyStoreAttributes(th);

        Attribute systemDigestAttribute = BAO.Attributes().getAttributeByNameNoEx(attributes, DIGEST_ATTRIBUTE_NAME);
        if (systemDigestAttribute == null)
        {
            systemDigestAttribute = BAO.Attribute().newAttribute(DIGEST_ATTRIBUTE_NAME);

            attributes.attributesAdd(systemDigestAttribute);
        }
        return systemDigestAttribute;
    }

    /**
     * Returns the root attribute set labelled ROOT_ATTRIBUTE_NAME and creates it on first use,
     * with empty "key" and "digest" children, so callers never receive null from a successful
     * call.
     */
    protected Attributes getKeyStoreAttributes(final TransactionHandler th) throws KeyStoreException
    {
        Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        Query query = database.newDaoQuery(45);

        // look up the attributes whose description is the key store label
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));

        Attributes keyStoreAttributes = null;
        try
        {
            keyStoreAttributes =
                    (Attributes) database.getFirst(th, query, ROOT_ATTRIBUTE_NAME, 0);
        }
        catch (DatabaseException e)
        {
            String message = "Unexpected Database Exception: " + e.getMessage();
            if (logger.isWarnEnabled())
            {
                logger.warn(message, e);
            }
            throw new KeyStoreException(message, e);
        }

        // The root is created in a transaction of its own, not the caller's, and then read back
        // through the caller's handler so the caller gets the stored instance.
        if (keyStoreAttributes == null)
        {
            TransactionHandler tha = database.newTransactionHandler();
            try
            {
                tha.beginIfFirst();
                keyStoreAttributes = BAO.Attributes().newAttributes();

                Attribute systemKey = BAO.Attribute().newAttribute();
                systemKey.setName(KEY_ATTRIBUTE_NAME);
                keyStoreAttributes.attributesAdd(systemKey);

                Attribute systemDigest = BAO.Attribute().newAttribute();
                systemDigest.setName(DIGEST_ATTRIBUTE_NAME);
                keyStoreAttributes.attributesAdd(systemDigest);

                keyStoreAttributes.setDescription(ROOT_ATTRIBUTE_NAME);

                database.makePersistent(tha, keyStoreAttributes, 0);
            }
            finally
            {
                TransactionHandlerUtils.cleanup(tha, true);
            }

            // Rethrows any failure recorded on the creating handler after cleanup, so the lookup
            // below runs only after a successful commit.
            CommonTransactionHandlerUtils.throwException(tha);

            // Runs the same query again; this time it finds the set persisted above.
            keyStoreAttributes =
                    (Attributes) database.getFirst(th, query, ROOT_ATTRIBUTE_NAME, 0);
        }
        return keyStoreAttributes;
    }

    /**
     * A key is stored as one attribute named after its id. The first value is the hex-encoded key
     * bytes, and an optional second value holds the hex-encoded ASN parameters. Each context
     * property becomes a child attribute. For example, key bytes {0x0A, 0xFF} are stored as
     * "0aff".
     */
    protected Attribute getAttributeFromSystemKey(final SystemKey systemKey)
    {
        String[] values = null;
        byte[] encodedKey = new Hex().encode(systemKey.getKey());
        if (systemKey.getAsnParameters() != null)
        {
            byte[] encodedAsnParameters = new Hex().encode(systemKey.getAsnParameters());
            values = new String[]{new String(encodedKey),
                                  new String(encodedAsnParameters)};
        }
        else
        {
            values = new String[]{new String(encodedKey)};
        }
        Attribute systemKeyAttribute = BAO.Attribute().newAttribute();
        systemKeyAttribute.setName(Integer.toString(systemKey.getId()));
        systemKeyAttribute.setValues(values);

        storeProperties(systemKeyAttribute, systemKey.getContext().getProperties());

        return systemKeyAttribute;
    }

    /**
     * Reverses getAttributeFromSystemKey. ASN parameters are read only when exactly two values are
     * present. Decoding, instantiation and cipher errors are all turned into AttributeException.
     */
    protected SystemKey getSystemKeyFromAttribute(final Attribute systemKeyAttribute) throws AttributeException
    {
        SystemKey systemKey = null;
        String[] values = systemKeyAttribute.getValues();
        if (values != null && values.length >= 1)
        {
            try
            {
                byte[] key = new Hex().decode(values[0].getBytes());
                byte[] asnParameters = null;
                if (values.length == 2)
                {
                    asnParameters = new Hex().decode(values[1].getBytes());
                }

                Properties props = loadProperties(systemKeyAttribute);

                CipherManager manager = CipherManagerFactory.getCipherManager();
                KeySpec keySpec = manager.convertKey(key, asnParameters, props);
                // The cipher manager may return a KeySpec that is not a SystemKey; that case is
                // treated as a conversion failure rather than a cast error.
                if (keySpec instanceof SystemKey)
                {
                    systemKey = (SystemKey) keySpec;
                }
                else
                {
                    throw new AttributeException(
                            "Can not convert attribute to system key. Unexpected key spec recieved.");
                }

            }
            catch (DecoderException e)
            {
                throw new AttributeException("Can not convert attribute to system key. Invalid system key encoding.");
            }
            catch (InstantiationException e)
            {
                String message = "Unexpected Error occured in KeyStore. Reason: " + e.getMessage();
                throw new AttributeException("", message, e);
            }
            catch (CipherException e)
            {
                String message = "Unexpected Error occured in KeyStore. Reason: " + e.getMessage();
                throw new AttributeException("", message, e);
            }
        }
        else
        {
            throw new AttributeException("Can not convert attribute to system key. Attribute contains no key.");
        }
        return systemKey;
    }

    /**
     * Each property becomes a named child of the key attribute. State and error children written
     * by saveSystemKeyState live in the same child list, so loadProperties returns them as well.
     */
    protected Attribute storeProperties(final Attribute systemKeyAttribute, final Properties props)
    {
        for (Enumeration keys = props.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            String value = props.getProperty(key);

            Attribute attribute = BAO.Attribute().newAttribute();
            attribute.setName(key);
            attribute.setValue(value);
            systemKeyAttribute.childsAdd(attribute);
        }
        return systemKeyAttribute;
    }

    /**
     * Collects every child name and value into Properties; a key with no children yields an empty
     * Properties object.
     */
    protected Properties loadProperties(final Attribute systemKeyAttribute)
    {
        Properties props = new Properties();
        if (!systemKeyAttribute.childsIsEmpty())
        {
            Iterator iterator = systemKeyAttribute.childsIterator();
            while (iterator.hasNext())
            {
                Attribute child = (Attribute) iterator.next();

                props.put(child.getName(), child.getValue());
            }
        }
        return props;
    }

    /**
     * A digest is stored as one attribute named after its id, with the hex-encoded digest bytes as
     * its single value.
     */
    protected Attribute getAttributeFromSystemDigest(final SystemDigest systemDigest)
    {

        byte[] encodedDigest = new Hex().encode(systemDigest.getBytes());
        Attribute systemDigestAttribute = BAO.Attribute().newAttribute();
        systemDigestAttribute.setName(Integer.toString(systemDigest.getId()));
        systemDigestAttribute.setValue(new String(encodedDigest));
        return systemDigestAttribute;
    }

    /**
     * The digest id comes from the attribute name, so any name that is not numeric is rejected
     * with a KeyStoreException.
     */
    protected SystemDigest getSystemDigestFromAttribute(final Attribute systemDigestAttribute) throws KeyStoreException
    {
        SystemDigest digest = null;
        String name = systemDigestAttribute.getName();
        String value = systemDigestAttribute.getValue();

        try
        {
            int id = Integer.parseInt(name);
            byte[] bytes = new Hex().decode(value.getBytes());
            digest = new SystemDigestImpl(id, bytes);
        }
        catch (DecoderException e)
        {
            throw new KeyStoreException("Can not convert attribute to system digest. Invalid system digest encoding.");
        }
        catch (NumberFormatException e)
        {
            throw new KeyStoreException(
                    "Can not convert attribute to system digest. Invalid system digest id: " + name);
        }

        return digest;

    }

    /**
     * Runs in its own transaction and does not take LOCK_NAME. Any existing state is always
     * overwritten. The error count is overwritten only when it is 0 or more, but a missing error
     * child is created even with a negative value.
     */
    protected void saveSystemKeyState(final int systemKeyId, final int status, final int errors)
            throws KeyStoreException
    {
        final Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
        TransactionHandler tha = null;
        try
        {
            tha = database.newTransactionHandler();
            tha.beginIfFirst();

            Attribute attribute = loadSystemKeyAttribute(systemKeyId, tha);

            Attribute statusAttribute =
                    BAO.Attribute().getChildByNameNoEx(attribute, KeySpecContext.PROP_KEY_STATE);

            if (statusAttribute == null)
            {
                statusAttribute =
                        BAO.Attribute().newAttribute(KeySpecContext.PROP_KEY_STATE, Integer.toString(status));
                BAO.Attribute().appendChild(attribute, statusAttribute);
            }
            else
            {
                statusAttribute.setValue(Integer.toString(status));
            }

            Attribute errorAttribute =
                    BAO.Attribute().getChildByNameNoEx(attribute, KeySpecContext.PROP_KEY_ERRORS);

            if (errorAttribute == null)
            {
                errorAttribute =
                        BAO.Attribute().newAttribute(KeySpecContext.PROP_KEY_ERRORS, Integer.toString(errors));
                BAO.Attribute().appendChild(attribute, errorAttribute);
            }
            else if (errors > -1)
            {
                errorAttribute.setValue(Integer.toString(errors));
            }

            database.makePersistent(tha, attribute, 0);
            // Without this call, cleanup would not commit the changes made above.
            tha.commitOnCleanup();
        }
        catch (RuntimeException e)
        {
            String message = "Unexpeced error while saving system key state. Reason: " + e.getMessage();

            if (logger.isWarnEnabled())
            {
                logger.warn(message, e);
            }

            throw new KeyStoreException(message, e);
        }
        finally
        {
            TransactionHandlerUtils.cleanup(tha, true);
        }
    }
}
