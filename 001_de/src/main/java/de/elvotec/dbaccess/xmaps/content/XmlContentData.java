package de.elvotec.dbaccess.xmaps.content;

/**
 * XML content data.
 */
public interface XmlContentData extends TextData
{
}
