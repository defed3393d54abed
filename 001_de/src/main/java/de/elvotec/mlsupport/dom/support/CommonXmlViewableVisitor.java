package de.elvotec.mlsupport.dom.support;

import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsHolder;

/**
 * The visit methods shared by the XML visitors ({@link XmlViewableVisitor}) and the database XML
 * externaliser.
 */
public interface CommonXmlViewableVisitor extends Visitor {

    Object visitConstraintsHolder(ConstraintsHolder constraintsHolder);

    Object visitObjectFieldAttribute(ObjectFieldAttribute attribute);
}
