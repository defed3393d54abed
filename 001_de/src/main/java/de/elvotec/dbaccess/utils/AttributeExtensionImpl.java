/*
 * Carries out attribute operations that do not belong to the plain data object: switching an
 * attribute and its paired attributes between encrypted and unencrypted storage, rendering an
 * attribute tree as rde-rd display XML, loading values from an XML template file through
 * DBXmlImEx, and looking up import/export info by bind name. State is static: config stores the
 * cipher manager and the display length, while reconfig re-reads only the length.
 * changeEncryptionState calls cipherManager when a new value has to be decrypted, so config has to
 * have run before that. The display code uses the configured length when it turns values into a
 * single string.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeExtension;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfo;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfoBao;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.manager.AttributeImexInfoManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.xmaps.content.StandardContentBao;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@RevisionInfo(revision = "$Revision: 67598 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeExtensionImpl implements AttributeExtension
{
	private static final Logger logLogger = LoggerFactory.getLogger(new LoggerId("log"));

	// max number of characters used for attribute display
	private static int attributeOutputMaxchars = 0;
	/**
	 * Set only in config and left untouched by reconfig.
	 */
	private static CipherManager cipherManager;

	public static void config(ServiceConfigContext context)
	{
		CipherManagerService cipherManagerService =
				context.getService(CipherManagerService.class);
		cipherManager = cipherManagerService.getCipherManager();
		internConfig(context);
	}

	private static void internConfig(ServiceConfiguration context)
	{
		// Falls back to 0 when the setting is missing.
		attributeOutputMaxchars = context.getInt("reddot.target.attribute.value.display.length", 0);
	}

	public static void reconfig(ServiceConfiguration context)
	{
		internConfig(context);
	}

	/**
	 * Mode 1 re-stores the values of all paired attributes under key id 0, and mode 2 under -1.
	 * Both branches reset the DAO's encryption mode to 0. Any other mode changes nothing, not even
	 * the mode.
	 */
	public void changeEncryptionState(Attribute dao, int encryptionMode,
									  AttributeValue newValue)
	{
		int daoSystemKeyId = dao.getEncryption();
		// Target key id for mode 1; it is always 0.
		int currentSystemKeyId = 0;

		switch (encryptionMode)
		{
		case 1 : // encrypt
		{
			// If the DAO already uses key id 0, nothing is re-stored and only the mode is reset
			// below.
			if (currentSystemKeyId != daoSystemKeyId)
			{
				Map<Attribute, String[]> attrmap = new HashMap<>();
				Iterator<Attribute> iter = BAO.Attribute().collectPairs(dao);
				while (iter.hasNext())
				{
					Attribute attr = iter.next();
					String[] stringValues;
					// Decrypt
					if (daoSystemKeyId != -1)
					{
						stringValues = BAO.Attribute().getValuesDecrypted(attr);
					}
					else
					{
						stringValues = BAO.Attribute().getValues(attr);
					}

					// Values must be read before valuesClear. An attribute without values is
					// recorded with null, so it still gets the new key id but has nothing
					// re-added.
					if (attr.hasValues())
					{
						attr.valuesClear();
						attrmap.put(attr, stringValues);
					}
					else
					{
						attrmap.put(attr, null);
					}
				}

				if (newValue != null)
				{
					// Decrypt
					try
					{
						// The new value is decrypted only when the old key id was not -1, and it
						// is then tagged with id 0 either way.
						if (daoSystemKeyId != -1)
						{
							newValue.setStringValue(cipherManager.decrypt(newValue.getStringValue()));
						}
						newValue.setEncrypted(currentSystemKeyId);
					}
					catch (CipherException e)
					{
						// After a decrypt failure the new value is left null and the error is only
						// logged, so the method still goes on to re-store the other values.
						newValue.setStringValue(null);
						AttributeException ae =
								new AttributeException("", //$NON-NLS-1$
										"Can not change encryption state. ", e);
						logLogger.info("", ae);
					}
				}

				// Encrypt
				for (Map.Entry<Attribute, String[]> entry : attrmap.entrySet())
				{
					// The key id is set before the values are re-added, the same order the decrypt
					// branch uses so that values are stored under the new id.
					Attribute current = entry.getKey();
					current.setEncryption(currentSystemKeyId);
					String[] values = entry.getValue();
					if (values != null)
					{
						for (String value : values)
						{
							current.addValue(value);
						}
					}
				}
			}

			// Reset on both paths, including when the key id was already 0.
			dao.setEncryptionMode(0);
			break;
		}

		case 2 : // decrypt
		{
			// A DAO already at -1 is left as it is; only its mode is reset.
			if (daoSystemKeyId != -1)
			{
				Iterator<Attribute> iter = BAO.Attribute().collectPairs(dao);
				while (iter.hasNext())
				{
					// Each paired attribute has its values read as plaintext and cleared. They are
					// re-added after its key id is set to -1, so they are stored unencrypted.
					Attribute attr = iter.next();
					String[] stringValues = attr.hasValues() ? BAO.Attribute().getValuesDecrypted(attr) : null;
					attr.valuesClear();
					attr.setEncryption(-1);
					if (stringValues != null)
					{
						for (String value : stringValues)
						{
							attr.addValue(value);
						}
					}
				}
				// The DAO itself is also set to -1.
				dao.setEncryption(-1);

				if (newValue != null)
				{
					// Decrypt
					try
					{
						// No -1 check is needed here, since this branch only runs when the old key
						// id was not -1.
						newValue.setStringValue(cipherManager.decrypt(newValue.getStringValue()));
					}
					catch (CipherException e)
					{
						// A failed decrypt leaves an empty string here, while mode 1 leaves null.
						newValue.setStringValue(""); //$NON-NLS-1$
						AttributeException ae =
								new AttributeException("", //$NON-NLS-1$
										"Can not change encryption state. ", e);
						logLogger.info("", ae);
					}
				}
			}

			dao.setEncryptionMode(0);
			break;
		}
		}
	}

	/**
	 * Chooses how values are rendered. Without a locale, owner or owner content it uses the plain
	 * BAO string; otherwise it uses the locale-aware content variant. Both are limited by
	 * attributeOutputMaxchars, and the result is appended as one rde-rd:value child.
	 * toDisplayXmlNode always passes a null locale.
	 */
	private static Element addSpecificInformationToDisplayXmlNode(Attribute dao,
																  Element elem, Locale locale)
	{
		String values;
		if (locale == null || dao.getOwner() == null || dao.getOwner().getContent() == null)
		{
			values = BAO.Attribute().getValuesAsString(dao, attributeOutputMaxchars);
		}
		else
		{
			values = StandardContentBao.getValuesAsString(dao, locale, attributeOutputMaxchars, false);
		}

		elem.appendChild(DOMHelper.createElementWithTextNodeNS(NullHandlerDocumentWrapper.decorateNullHandler(
				elem.getOwnerDocument()), "http://www.elvotec.de/2000/rde/rd", "rde-rd:value", values));
		return elem;
	}

	/**
	 * Get the additional attribute information from the database
	 *
	 * @param dao
	 *            The DAO object
	 * @param dbIdent
	 *            The database
	 * @param parentHandler 
	 * @return The AttributeImexInfo object or null, if an exception occured
	 */
	public AttributeImexInfo getAttributeImexInfo(Attribute dao, DBIdent dbIdent, TransactionHandler parentHandler)
	{
		AttributeImexInfoManager aManager;
		AttributeImexInfo aii;
		aManager = ManagerService.getAttributeImexInfoManager();
		try
		{
			String path = BAO.Attribute().getPath(dao);
			// The bind name is derived from the attribute's path.
			String aiiid = AttributeImexInfoBao.getBindName(path);
			aii = aManager.selectByBindName(dbIdent, parentHandler, aiiid);
		}
		catch (Exception ex)
		{
			logLogger.info("", ex);
			// Any lookup failure is logged and turned into null instead of being thrown.
			aii = null;
		}
		return aii;
	}

	/**
	 * Set the values of a DAO to the values specified in a template
	 *
	 * @param dao
	 *            The DAO object
	 * @param templateFile
	 *            The template
	 * @param encryptAttributeValues
	 *
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void fromFile(Attribute dao, File templateFile, boolean encryptAttributeValues)
			throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory docBuilderFactory =
			DOMHelper.getBuilderFactory().newInstance(false, false);

		// Namespace awareness keeps prefixed element names tied to their namespace URIs for the
		// importer.
		docBuilderFactory.setNamespaceAware(true);
		// do not resolve external entities of the template
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// XInclude processing and entity-reference expansion are also switched off for the
		// template.
		docBuilderFactory.setXIncludeAware(false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document parsedDoc = docBuilder.parse(templateFile);

		// once again use xml importer for saving data into dao object
		DBXmlImEx dbXmlImEx = new DBXmlImEx();
		
		// The flag is set before fromXml so the import applies it to the values it writes.
		dbXmlImEx.setEncryptAttributeValues(encryptAttributeValues);
	
		dbXmlImEx.fromXml(dao, parsedDoc.getDocumentElement());
	}

	/**
	 * Builds an rde-rd:attribute element carrying name and passwordFlag. With a null parent it
	 * becomes the root of a new document; otherwise it is appended to the parent. Mode null or
	 * "text" adds one value element, "xml" adds one item per value, and any other mode adds no
	 * values. With recursive set, child attributes are nested beneath it. Returns this attribute's
	 * element.
	 */
	public Element toDisplayXmlNode(Attribute dao, Element element, boolean recursive, String mode)
	{
		Element result;
		// Calculate the result node first; add this to parent node (but NOT for root call)
		if (element == null)
		{
			Document ownerDocument = DOMHelper.newDocumentNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:attribute");
			result = ownerDocument.getDocumentElement();
		}
		else
		{
			Element child = NullHandlerDocumentWrapper.decorateNullHandler(element.getOwnerDocument()).createElementNS(
					"http://www.elvotec.de/2000/rde/rd", "rde-rd:attribute");
			element.appendChild(child);
			result = child;
		}

		// Add the name and passwordFlag as additional information
		result.setAttribute("name", BAO.Attribute().getName(dao));
		result.setAttribute("passwordFlag", String.valueOf(dao.getPasswordFlag()));

		// Add values
		if (mode == null || "text".equalsIgnoreCase(mode))
		{
			result = addSpecificInformationToDisplayXmlNode(dao, result, null);
		}
		else if ("xml".equalsIgnoreCase(mode))
		{
			org.w3c.dom.Document document = NullHandlerDocumentWrapper.decorateNullHandler(result.getOwnerDocument());
			Iterator<String> iter = BAO.Attribute().getValueIterator(dao);
			while (iter.hasNext())
			{
				// Item elements are created without a namespace, unlike the rde-rd elements.
				Element item = document.createElement("item");
				item.appendChild(document.createTextNode(iter.next()));
				result.appendChild(item);
			}
		}

		// Add children
		if (recursive)
		{
			Iterator<Attribute> iter = dao.childsIterator();
			while (iter.hasNext())
			{
				Attribute child = iter.next();
				// The return value is ignored, because the child element has already been appended
				// to result.
				toDisplayXmlNode(child, result, true, mode);
			}
		}

		// Return result
		return result;
	}
}
