package de.elvotec.xmaps.content;

/**
 * Constants of the content types. A content type is stored as a number, the index into
 * {@link #CONTENT_TYPES}.
 */
public interface ContentConstants {

    /**
     * The names of the content types, by type number: 0 XML, 1 XSL, 2 BLOB (binary, e.g. images),
     * 4 TEXT and 7 HTML are the types of contents; 9 ALL stands for every type (e.g. in event
     * conditions).
     */
    String[] CONTENT_TYPES = { "XML", "XSL", "BLOB", "PYTHON", "TEXT", "CSS", "JAVASCRIPT", "HTML", "DTD", "ALL" };

    /** The content types that can be chosen for a new content, in the order they are offered. */
    short[] SELECTABLE_CONTENT_TYPES = { 0, 1, 7, 4, 2 };

    /** The resource keys of the names of the content types shown in dialogs, by type number. */
    String[] CONTENT_TYPE_DIALOG_KEYS = { "optContentTypeXML", "optContentTypeXSL", "optContentTypeBLOB",
            "optContentTypePYTHON", "optContentTypeTEXT", "optContentTypeCSS", "optContentTypeJAVASCRIPT",
            "optContentTypeHTML", "optContentTypeDTD", "optContentTypeALL" };
}
