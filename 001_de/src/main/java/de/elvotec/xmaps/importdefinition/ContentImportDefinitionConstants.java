package de.elvotec.xmaps.importdefinition;

/**
 * Constants of the content import definitions, shared with the content import.
 */
public interface ContentImportDefinitionConstants {
}
