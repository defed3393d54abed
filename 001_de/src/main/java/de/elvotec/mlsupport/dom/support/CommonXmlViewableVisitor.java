package de.elvotec.mlsupport.dom.support;

import de.elvotec.dbaccess.helper.DAOVisitor;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsHolder;

/**
 * The visit methods shared by the XML visitors ({@link XmlViewableVisitor}) and the database XML
 * externaliser: those of the database objects and of two kinds of objects that are no DAOs.
 */
public interface CommonXmlViewableVisitor extends DAOVisitor {

    /**
     * For the two types that are no DAOs, so the database visit methods and these sit behind one
     * type.
     */
    Object visitConstraintsHolder(ConstraintsHolder constraintsHolder);

    Object visitObjectFieldAttribute(ObjectFieldAttribute attribute);
}
