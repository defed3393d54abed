package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import java.io.File;
import java.io.IOException;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Hooks the persistence layer calls back into for attributes. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface AttributeExtension
{
	/**
	 * Callers must handle the XML parser and I/O exceptions this method declares; they are not
	 * wrapped.
	 */
	void changeEncryptionState(Attribute dao, int encryptionMode, AttributeValue newValue);

	AttributeImexInfo getAttributeImexInfo(Attribute dao, DBIdent dbIdent, TransactionHandler parentHandler);

	void fromFile(Attribute dao, File templateFile, boolean encryptAttributeValues) throws ParserConfigurationException, SAXException, IOException;

	/**
	 * Returns an Element. Whether that is the given element or a new one is left to the
	 * implementation.
	 */
	Element toDisplayXmlNode(Attribute dao, Element element, boolean recursive, String mode);
}
