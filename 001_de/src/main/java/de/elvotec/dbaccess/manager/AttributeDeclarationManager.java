package de.elvotec.dbaccess.manager;

/**
 * The standard attribute declaration and the named attribute trees of a database.
 */
public class AttributeDeclarationManager extends AttributeTreeManager {
}
