package de.elvotec.dbaccess.idea.bb.attr;

/**
 * Hooks the persistence layer calls back into for attribute values. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface AttributeValueExtension
{
	/**
	 * The BAO never passes null to either method.
	 */
	String decrypt(String value);

	String encrypt(String newValue);
}
