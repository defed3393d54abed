/*
 * Handles encryption and decryption of attribute values by passing each value to the cipher
 * manager that CipherManagerFactory returns, fetched again on every call. Any CipherException is
 * rethrown as an AttributeException.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValueExtension;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class AttributeValueExtensionImpl implements AttributeValueExtension {

    @Override
    public String decrypt(String value) {
        AttributeException ae;
        try {
            CipherManager manager = CipherManagerFactory.getCipherManager();
            String result;
            result = manager.decrypt(value);
            return (result);

        } catch (CipherException e) {
            // AttributeException is thrown from a method with no throws clause, so it is
            // unchecked. On failure the caller gets no result value, only this exception with the
            // cipher error as its cause.
            ae = new AttributeException("","Can not decrypt attribute value. ", e);
            throw ae;
        }

    }

    @Override
    public String encrypt(String newValue) {
        AttributeException ae;
        try {
            CipherManager manager = CipherManagerFactory.getCipherManager();
            newValue = manager.encrypt(newValue);
            String result = newValue;
            return (result);
        } catch (CipherException e) {
            // Failure is handled the same way as in decrypt, so no unencrypted value is returned
            // when encryption fails.
            ae = new AttributeException("","Can not encrypt attribute value. ", e);
            throw ae;
        }

    }
}
