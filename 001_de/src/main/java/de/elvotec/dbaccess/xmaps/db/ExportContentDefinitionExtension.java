package de.elvotec.dbaccess.xmaps.db;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Hooks the persistence layer calls back into for export content definitions. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface ExportContentDefinitionExtension
{
	/**
	 * The BAO passes its own arguments here unchanged and returns the result as is.
	 */
	Node filterXmlNode(ExportContentDefinition dao, Document document);
}
