package de.elvotec.dbaccess.helper;

import de.elvotec.db.access.manager.ObjectIdentity;
import de.elvotec.mlsupport.dom.support.XmlViewable;

import java.io.Serializable;

/**
 * A persistent data access object. Its state is kept in plain fields of the implementing class
 * (see {@link DAOBase}); a DAO is stored in the database named by its {@link DBIdent}.
 */
public interface DAO extends Serializable, XmlViewable {

	/**
	 * @return the fixed id of the persistent class (the same for all instances of a class)
	 */
	int getDAOClassId();

	/**
	 * @return the database id of a stored object (a Long), null for an object never stored
	 */
	Object getDatabaseId();

	/**
	 * @return true if the object is not managed by a database transaction (new or detached)
	 */
	boolean isLocal();

	/**
	 * @return true if both objects stand for the same stored object
	 */
	boolean dbEquals(DAO dao);

	/**
	 * @return true if the object was never stored
	 */
	boolean isNew();

	/**
	 * May be null; DAOBase.dbEquals and toString both accept a missing ident.
	 */
	DBIdent getDbIdent();

	void setDbIdent(DBIdent dbIdent);

	void setObjectIdentity(ObjectIdentity oid);

	/**
	 * DAOBase keeps this in a transient field, so it is null again after deserialization.
	 */
	ObjectIdentity getObjectIdentity();

	/**
	 * @return the top interceptor of the object's interceptor chain
	 */
	CommonInterceptor getInterceptor();

	/**
	 * @return the interceptor of the chain with the highest layer id not above the given one
	 */
	CommonInterceptor getInterceptor(int level);

	/**
	 * @return the name the object is bound to, or null
	 */
	String getBindName();

	/**
	 * DAOBase accepts only a DAOVisitor and throws a DatabaseException for any other visitor.
	 */
	Object acceptVisitor(Visitor visitor);
}
