package de.elvotec.idea.lsrepository;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;

import java.io.Serializable;

/**
 * A database instance (schema) of a {@link LsRepository}: the project, archive or system database
 * that one database ident uses.
 */
public class LsdbInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the repository the instance belongs to */
	public LsRepository con;

	/** the name of the instance (the schema or database name) */
	public String name;

	/** the type of the instance, see {@link CommonLsRepositoryConstants} */
	public String type;

	/** true while a database ident uses the instance */
	public boolean inUse;

	/** true to test the connection when the database is opened */
	public boolean forceOpenTest;

	/** the name of the project (or default database) that uses the instance, null if none */
	public String usage;

	/** the description shown in the administration */
	public String description;

	public LsdbInstance() {
		// fields are set by the repository
	}

	/**
	 * @return a parameter handler over a new configuration node of the instance (named like the
	 * instance, with its type, description, usage and in-use state)
	 */
	public AttributeParameterHandler toParameterHandler() {
		Attribute attr = BAO.Attribute().newAttribute(name);
		// The node is new, so the parameter handler reflects only the fields that writeTo sets.
		writeTo(attr);
		return new AttributeParameterHandler(attr, AttributeConstants.Source.REGISTRY);
	}

	/**
	 * Writes the settings of the instance as children of its configuration node.
	 */
	void writeTo(Attribute attr) {
		// Type and description are always written, as "" when null. Usage is written only when
		// set, so an existing "usage" child of the node stays as it is when usage is null.
		BAO.Attribute().setAttrValue(attr, "type", type == null ? "" : type);
		BAO.Attribute().setAttrValue(attr, "description", description == null ? "" : description);
		if (usage != null) {
			BAO.Attribute().setAttrValue(attr, "usage", usage);
		}
		// forceOpenTest is not written, and fromAttribute reads only type, usage and description
		// back.
		BAO.Attribute().setAttrValue(attr, "inuse", Boolean.toString(inUse));
	}

	@Override
	public String toString() {
		// Without a repository this gives "null.<name>".
		return "LsdbInstance[" + (con != null ? con.name : null) + '.' + name + "]";
	}
}
