package de.elvotec.liveserver.security.crypto.impl;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseService;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.liveserver.security.crypto.api.KeyStoreException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Keeps the system key of the server in the master database: an attribute set whose description is
 * {@link #ROOT_ATTRIBUTE_NAME}, with the hex encoded key as value of its attribute "key".
 */
public class DatabaseKeyStore {
    /** description of the attribute set of the key store */
    public static final String ROOT_ATTRIBUTE_NAME = "LSKEYSTORE";

    /** name of the attribute holding the system key */
    public static final String KEY_ATTRIBUTE_NAME = "key";

    /**
     * Selects attribute sets by one String parameter. Every caller binds it to
     * ROOT_ATTRIBUTE_NAME, so the key store is the attribute set with that description.
     */
    private static Query newQuery(Database database) {
        Query query = database.newDaoQuery(45);
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
        return query;
    }

    /**
     * @return the system key, or null if the key store holds none
     */
    public byte[] loadSystemKey() throws KeyStoreException {
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        try (TransactionHandler tha = database.newTransactionHandler()) {
            // Only the first match is read. A second attribute set with the same description is
            // never looked at.
            Attributes attributes = (Attributes) database.getFirst(tha, newQuery(database), ROOT_ATTRIBUTE_NAME, 0);
            if (attributes == null) {
                return null;
            }
            // A set without a "key" attribute, or with an empty value, counts as holding no key,
            // just like a missing set.
            Attribute keyAttribute = attributes.attributesGet(KEY_ATTRIBUTE_NAME);
            String value = keyAttribute != null ? BAO.Attribute().get(keyAttribute) : null;
            if (value == null || value.isEmpty()) {
                return null;
            }
            // Two hex digits per byte, so a 16-byte key is stored as 32 characters. An odd length
            // or a non-hex character raises DecoderException, which is reported as a damaged key.
            return Hex.decodeHex(value.toCharArray());
        } catch (DatabaseException e) {
            throw new KeyStoreException("can't read the key store: " + e.getMessage(), e);
        } catch (DecoderException e) {
            throw new KeyStoreException("damaged system key: " + e.getMessage(), e);
        }
    }

    /**
     * @return true if the key store exists
     */
    public boolean exists() throws KeyStoreException {
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        try (TransactionHandler tha = database.newTransactionHandler()) {
            return database.getFirst(tha, newQuery(database), ROOT_ATTRIBUTE_NAME, 0) != null;
        } catch (DatabaseException e) {
            throw new KeyStoreException("can't read the key store: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the key store with the given system key. An existing key store is left as it is.
     *
     * @return false if the key store already existed
     */
    public boolean create(byte[] systemKey) throws KeyStoreException {
        // This check runs in its own transaction, before the writing transaction is opened.
        if (exists()) {
            return false;
        }
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        try (TransactionHandler tha = database.newTransactionHandler()) {
            tha.beginIfFirst();
            Attributes attributes = BAO.Attributes().newAttributes();
            Attribute keyAttribute = BAO.Attribute().newAttribute();
            keyAttribute.setName(KEY_ATTRIBUTE_NAME);
            // systemKey must not be null. It is stored as lower-case hex, which loadSystemKey
            // decodes back to the same bytes.
            keyAttribute.setValue(Hex.encodeHexString(systemKey));
            attributes.attributesAdd(keyAttribute);
            attributes.setDescription(ROOT_ATTRIBUTE_NAME);
            database.makePersistent(tha, attributes, 0);
            // This is reached only after makePersistent has returned, so a failed write never gets
            // to this commit request.
            tha.commitOnCleanup();
        } catch (DatabaseException e) {
            throw new KeyStoreException("can't write the key store: " + e.getMessage(), e);
        }
        return true;
    }
}
