/*
 * Holds the names shared by import and export code: qualified element names with the rde-idea
 * prefix for metadata, messages and the object and attribute containers, one unqualified attribute
 * name, the name of the metadata file and a default name value. Members of an interface are
 * implicitly public, static and final, so a class may implement it to use the names unqualified.
 */
package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Konstanten rund um den Im-/Export.
 */
@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public interface XmlConvertableConstants {
    // Elementenames
    static final String XML_MODE = "rde-idea:mode";
    // Meta-Information
    static final String XML_NAME = "rde-idea:name";
    static final String XML_DESCRIPTION = "rde-idea:description";
    static final String XML_FROM_TIME = "rde-idea:from-time";
    static final String XML_TO_TIME = "rde-idea:to-time";
    static final String XML_USER = "rde-idea:user";
    static final String XML_PRJID = "rde-idea:project";
    static final String XML_EXPORT_DEFINITION_NAME = "rde-idea:export-definition-name";
    static final String XML_START_TIME = "rde-idea:start-time";
    static final String XML_ERRORS = "rde-idea:errors";
    static final String XML_WARNINGS = "rde-idea:warnings";
    // enthält XML_MODE und die Objekte
    static final String XML_OBJECTS = "rde-idea:objects";
    static final String XML_ATTRIBUTES = "rde-idea:attributes";



    // Attributenames
    static final String ATTR_DESC = "desc";

    // Sonstiges
    static final String METAFILE = "meta.xml";

    static final String DEFAULT_NAME = "imex meta name";
}
