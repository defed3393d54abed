package de.elvotec.idea.lsrepository;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database server (repository) the program keeps its databases in, with its database
 * instances by name. Read from the repository's node of the system configuration.
 */
public class LsRepository implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * What the program may do in the repository: nothing (the instances are configured by hand),
	 * alter the schema of an instance, or create and drop instances.
	 */
	public enum Permission {
		NONE, ALTER, ADMIN
	}

	/** the name of the repository */
	public String name;

	/** false for a repository that is configured but not used */
	public boolean active;

	/** true when the program creates and drops the databases of the repository itself */
	public boolean autoCreateDrop;

	/** the description shown in the administration */
	public String description;

	/** the instances of the repository by name */
	public Map<String, LsdbInstance> instances = new LinkedHashMap<String, LsdbInstance>();

	private Permission permission = Permission.NONE;

	public LsRepository() {
		// fields are set by fromAttribute or by the caller
	}

	public Permission getPermission() {
		return permission;
	}

	public void setPermission(Permission permission) {
		this.permission = permission != null ? permission : Permission.NONE;
	}

	/**
	 * Adds a new instance of the name to the repository (replacing one of the same name).
	 *
	 * @param instanceType "project" or "archive", see {@link CommonLsRepositoryConstants}
	 * @return the new instance
	 */
	public LsdbInstance newLsdbInstance(String instanceName, String instanceType) {
		LsdbInstance result = new LsdbInstance();
		result.con = this;
		result.name = instanceName;
		result.type = instanceType;
		instances.put(instanceName, result);
		return result;
	}

	/**
	 * Reads the repository from its configuration node: each child whose name is a public field
	 * (String or boolean) sets that field, the child "permission" the permission, and each child of
	 * "instances" an instance of that name.
	 *
	 * @return this repository
	 */
	public LsRepository fromAttribute(Attribute attr) {
		for (Iterator<Attribute> it = attr.childsIterator(); it.hasNext();) {
			Attribute child = it.next();
			String key = child.getName();
			if ("instances".equals(key)) {
				instances.clear();
				for (Iterator<Attribute> instanceIt = child.childsIterator(); instanceIt.hasNext();) {
					Attribute instanceAttr = instanceIt.next();
					Attribute typeAttr = findChild(instanceAttr, "type");
					newLsdbInstance(instanceAttr.getName(), typeAttr != null ? typeAttr.getValue() : null);
				}
			} else if ("permission".equals(key)) {
				setPermission(child.getValue() == null ? null : Permission.valueOf(child.getValue().trim().toUpperCase()));
			} else {
				setField(key, child.getValue());
			}
		}
		if (name == null) {
			name = attr.getName();
		}
		return this;
	}

	private static Attribute findChild(Attribute attr, String childName) {
		for (Iterator<Attribute> it = attr.childsIterator(); it.hasNext();) {
			Attribute child = it.next();
			if (childName.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	private void setField(String fieldName, String value) {
		try {
			Field field = getClass().getField(fieldName);
			if (Modifier.isStatic(field.getModifiers())) {
				return;
			}
			if (field.getType() == String.class) {
				field.set(this, value);
			} else if (field.getType() == boolean.class) {
				field.setBoolean(this, "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
			}
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			// a node of the configuration that is no field of this repository class
		}
	}

	@Override
	public String toString() {
		return "LsRepository[" + name + ", active=" + active + ", instances=" + instances.keySet() + "]";
	}
}
