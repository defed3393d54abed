package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link AttributeValue}: creation and the encryption of stored values, done by
 * the registered {@link AttributeValueExtension}.
 */
public class AttributeValueBao extends BAOBase
{
	private AttributeValueExtension extension;

	public void setExtension(AttributeValueExtension extension)
	{
		this.extension = extension;
	}

	public AttributeValueExtension getExtension()
	{
		return extension;
	}

	public AttributeValue newAttributeValue()
	{
		return new AttributeValueImpl();
	}

	/**
	 * @param encrypted key id the value is encrypted with, -1 for none
	 */
	public AttributeValue newAttributeValue(String value, int encrypted)
	{
		AttributeValue result = newAttributeValue();
		result.setEncrypted(encrypted);
		result.setStringValue(value);
		return result;
	}

	/**
	 * Checks that a value can be encrypted: an extension must be registered.
	 */
	public void checkAttributeValue(String value)
	{
		// A null value needs no encryption, so it passes even when no extension is registered.
		if (value != null && extension == null)
		{
			throw new IllegalStateException("No attribute value extension registered, can not encrypt attribute values");
		}
	}

	/**
	 * @return the value to store for an attribute encrypted with the given key id: the encrypted
	 *         form of newValue (null stays null)
	 */
	public String redirectSetEncryptedStringValue(AttributeValue dao, String newValue, int keyId)
	{
		// The key id is recorded even for a null value. The caller stores the returned string; the
		// dao's value is not set here.
		dao.setEncrypted(keyId);
		// Needs a registered extension; checkAttributeValue can be called first to check for one.
		return newValue == null ? null : extension.encrypt(newValue);
	}

	public String decrypt(String value)
	{
		// Null is returned as is and never reaches the extension.
		return value == null ? null : extension.decrypt(value);
	}

	public String encrypt(String value)
	{
		return value == null ? null : extension.encrypt(value);
	}
}
