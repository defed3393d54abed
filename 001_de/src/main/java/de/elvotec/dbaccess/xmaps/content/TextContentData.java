package de.elvotec.dbaccess.xmaps.content;

/**
 * Text (HTML/plain) content data.
 */
public interface TextContentData extends TextData
{
}
