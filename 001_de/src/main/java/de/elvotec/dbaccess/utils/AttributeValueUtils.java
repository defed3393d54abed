package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.blob.Blob;
import de.elvotec.db.blob.StringBlobData;
import de.elvotec.dbaccess.fattr.FAttrOwnerImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValueImpl;

/**
 * {@link AttributeValue} utilities
 *
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class AttributeValueUtils {
    /**
     * DB stringvalue column max size
     */
    private static final int STRING_VALUE_SIZE = 2048;

    /**
     * Order matters: the logic layer is wrapped first, then encryption on top, so encryption sees
     * calls before the size and long-value handling runs.
     */
    public static DAOBase.InterceptorImpl addInterceptor(AttributeValueImpl root, DAOBase.InterceptorImpl interceptorChain) {
        DAOBase.InterceptorImpl result = interceptorChain;
        result = new LogicEnhancement(root, result, 3);
        result = new EncryptionEnhancement(root, result, 5);
        return result;
    }

    /**
     * Dao Interceptor catches invocations of attributevalue setStringValue
     * and encrypts the value before handing
     * it to the real database attributevalue node.
     * For encrypted attributes getStringValue returns a placeholder
     * instead of the stored value.
     *
     */
    @RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
    )
    private static class EncryptionEnhancement extends AttributeValueImpl.Wrapper {
        public EncryptionEnhancement(AttributeValueImpl root, DAOBase.InterceptorImpl next, int layerId) {
            super (root, next, layerId);
        }

        @Override
        public String getStringValue() {
            // Encrypted values are never exposed through getStringValue; only attributes with
            // encryption -1 or no attribute return the stored text.
            String result = "#encrypted#";
            if (getAttribute() == null || getAttribute().getEncryption() == -1) {
                result = super.getStringValue();
            }
            return (result);
        }

        @Override
        public void setStringValue(String newValue) {
            // Encryption values of -1 or below are stored as plain text; anything higher is
            // checked and encrypted before passing down the chain.
            if (getAttribute() == null || getAttribute().getEncryption() <= -1) {
                super.setStringValue(newValue);
            } else {
                BAO.AttributeValue().checkAttributeValue(newValue);
                String result = BAO.AttributeValue().redirectSetEncryptedStringValue((AttributeValue)getRoot(), newValue, getAttribute().getEncryption());
                super.setStringValue(result);
            }
        }
    }

    /**
     * Dao Interceptor.
     * <p>
     * Keeps {@link AttributeValue} fields consitent redirecting invocation to other fields if needed.
     * This includes redirecting setStringValue() and getStringValue() with attribute values bigger
     * than {@link AttributeValueUtils#STRING_VALUE_SIZE} to largeStringValue.
     * <p>
     * It also takes care of attributevalue to whom fattrowner should be, which
     * results in fattrowner becoming attribute.getOwner() through this interceptor.
     *
     */
    @RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
    )
    private static class LogicEnhancement extends AttributeValueImpl.Wrapper {
        public LogicEnhancement(AttributeValueImpl root, DAOBase.InterceptorImpl next, int layerId) {
            super (root, next, layerId);
        }

        @Override
        public String getStringValue() {
            String result;
            // Large values are read from the cached large string first, then from the blob, whose
            // text is cached for later calls.
            if (getLargeStringValue() != null) {
                result = getLargeStringValue();
            } else if (getStringValueBlob() != null) {
                Blob blob = getStringValueBlob();
                result = StringBlobData.toString(blob);
                setLargeStringValue(result);
            } else {
                result = super.getStringValue();
            }
            return (result);
        }

        @Override
        public void setStringValue(String newValue) {
            // The long value mirrors the string parsed as int, defaulting to 0 when it is not
            // numeric.
            super.setStringValue(newValue);
            setLongValue(StringUtils.toInt(newValue, 0));
            // Values over 2048 characters keep only the first 2048 in the string column; the full
            // text goes to the large string and the blob. For example, a 3000-character value
            // stores 2048 characters plus a 3000-character blob.
            if (newValue != null && newValue.length() > STRING_VALUE_SIZE) {
                super.setStringValue(newValue.substring(0, STRING_VALUE_SIZE));
                setLargeStringValue(newValue);
                Blob blob = getStringValueBlob();
                if (blob == null) {
                    blob = new Blob();
                    setStringValueBlob(blob);
                }

                blob.setBlobData(new StringBlobData(newValue));

            } else {
                // Short or null values clear the large string and blob so stale long text is not
                // returned by getStringValue.
                this.setLargeStringValue(null);
                this.setStringValueBlob(null);
            }
        }

        @Override
        public void setAttribute(AttributeImpl.Interceptor newValue) {
            super.setAttribute(newValue);
            // The owner always follows the attribute's owner, and becomes null when the attribute
            // is null.
            FAttrOwnerImpl.Interceptor newFo = newValue == null ? null : newValue.getOwner();
            this.setOwner(newFo);
        }
    }
}
