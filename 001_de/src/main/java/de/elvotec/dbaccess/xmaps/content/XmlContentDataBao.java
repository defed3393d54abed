package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;

import org.w3c.dom.Document;

/**
 * Business logic of {@link XmlContentData}: the XML text and its parsed document.
 */
public class XmlContentDataBao extends BAOBase
{
	/**
	 * Registered from outside. newXmlContentData(text), get and set dereference it, so it must be
	 * set before they are called.
	 */
	private XmlContentDataExtension extension;

	public void setExtension(XmlContentDataExtension extension)
	{
		this.extension = extension;
	}

	public XmlContentDataExtension getExtension()
	{
		return extension;
	}

	public XmlContentData newXmlContentData()
	{
		XmlContentData result = new XmlContentDataImpl();
		// One timestamp, so a new object has equal creation and update times.
		long now = System.currentTimeMillis();
		result.setCreationTime(now);
		result.setLastUpdateTime(now);
		return result;
	}

	/**
	 * @param text the XML text, checked (and pretty printed when asked) before it is set; null for
	 *            none
	 */
	public XmlContentData newXmlContentData(String text, boolean prettyPrint)
	{
		XmlContentData result = newXmlContentData();
		if (text != null)
		{
			// The stored text is what checkXml returns, not the argument itself.
			result.setText(extension.checkXml(text, prettyPrint));
		}
		return result;
	}

	/**
	 * @param text the XML text, checked before it is set (not pretty printed); null for none
	 */
	public XmlContentData newXmlContentData(String text)
	{
		return newXmlContentData(text, false);
	}

	public String getText(TextData dao)
	{
		return dao.getText();
	}

	public void setText(XmlContentData dao, String text)
	{
		BAO.TextData().setText(dao, text);
	}

	/**
	 * @return the parsed document of the XML text (kept until the text changes)
	 */
	public Document get(XmlContentData dao)
	{
		Document result = dao.getDocDOM();
		// Parsing happens only when nothing is cached and there is text. Null text gives null, and
		// nothing is cached.
		if (result == null && dao.getText() != null)
		{
			result = extension.toDom(dao.getText());
			dao.setDocDOM(result);
		}
		return result;
	}

	public void set(XmlContentData dao, Document document)
	{
		// The text is set first and the given document is kept as the cache, so get returns this
		// same instance without parsing. A null document clears both.
		setText(dao, document == null ? null : extension.dom2String(document));
		dao.setDocDOM(document);
	}
}
