package de.elvotec.idea.lsrepository;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbsupport.oajdo.helper.JdoProperties;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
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
		/**
		 * The constants are written in lower case by toAttribute and toPlaceholderProperties, and
		 * fromAttribute reads them back regardless of case. Renaming a constant makes stored
		 * configurations that hold the old name fail in fromAttribute.
		 */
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

	/**
	 * Never null, because setPermission turns null into NONE. This lets toAttribute and
	 * toPlaceholderProperties call name() without a check.
	 */
	private Permission permission = Permission.NONE;

	public LsRepository() {
		// fields are set by fromAttribute or by the caller
	}

	public Permission getPermission() {
		return permission;
	}

	public void setPermission(Permission permission) {
		// Null stands for NONE, so fromAttribute can pass null when the "permission" node has no
		// value.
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
		// The back reference to the repository is skipped by isBeanField, so it is never read or
		// written as a group of settings.
		result.con = this;
		result.name = instanceName;
		result.type = instanceType;
		// An instance of the same name is replaced but keeps its place in the LinkedHashMap.
		// toAttribute writes the instances in this insertion order.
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
				// The "instances" node replaces all instances instead of merging with them.
				// Instances added earlier through newLsdbInstance are dropped.
				instances.clear();
				for (Iterator<Attribute> instanceIt = child.childsIterator(); instanceIt.hasNext();) {
					Attribute instanceAttr = instanceIt.next();
					Attribute typeAttr = findChild(instanceAttr, "type");
					LsdbInstance instance = newLsdbInstance(instanceAttr.getName(), typeAttr != null ? typeAttr.getValue() : null);
					Attribute usageAttr = findChild(instanceAttr, "usage");
					instance.usage = usageAttr != null ? usageAttr.getValue() : null;
					Attribute descriptionAttr = findChild(instanceAttr, "description");
					instance.description = descriptionAttr != null ? descriptionAttr.getValue() : null;
				}
			} else if ("permission".equals(key)) {
				// An unknown value such as "read" makes valueOf throw IllegalArgumentException and
				// ends the read. ENGLISH keeps the upper-casing of "admin" independent of the
				// default locale, and trim accepts " alter ".
				setPermission(child.getValue() == null ? null : Permission.valueOf(child.getValue().trim().toUpperCase(Locale.ENGLISH)));
			} else if (!setBeanField(key, child)) {
				setField(key, child.getValue());
			}
		}
		// A "name" child wins over the name of the node.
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
			// getClass() with getField also finds public fields of subclasses, so a subclass adds
			// settings just by declaring them.
			Field field = getClass().getField(fieldName);
			if (Modifier.isStatic(field.getModifiers())) {
				return;
			}
			if (field.getType() == String.class) {
				field.set(this, value);
			} else if (field.getType() == boolean.class) {
				// Any value other than "true" or "yes" (any case), null included, sets false.
				// Fields of other types, such as instances, are left untouched.
				field.setBoolean(this, "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
			}
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			// a node of the configuration that is no field of this repository class
		}
	}

	/**
	 * Reads the children of a node into a public field holding a group of settings (such as the
	 * DDL scripts): each child whose name is a String or boolean field of the group sets it.
	 *
	 * @return true if the key names such a field
	 */
	private boolean setBeanField(String fieldName, Attribute attr) {
		Object bean = getBean(fieldName);
		if (bean == null) {
			return false;
		}
		for (Iterator<Attribute> it = attr.childsIterator(); it.hasNext();) {
			Attribute child = it.next();
			setField(bean, child.getName(), child.getValue());
		}
		return true;
	}

	/**
	 * @return the value of the public field of the name if it holds a group of settings, else null
	 */
	private Object getBean(String fieldName) {
		try {
			Field field = getClass().getField(fieldName);
			// A group field that is null gives null. The node then falls through to setField,
			// which ignores it because it is not a String or boolean field.
			return isBeanField(field) ? field.get(this) : null;
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			return null;
		}
	}

	/**
	 * A group of settings is a public field of an own serializable type, other than the simple
	 * values, the collections and the back references to repositories and instances.
	 */
	private static boolean isBeanField(Field field) {
		Class<?> type = field.getType();
		// Back references are excluded because LsdbInstance.con points back to a repository and
		// would be taken as a group.
		return !Modifier.isStatic(field.getModifiers()) && !type.isPrimitive() && !type.isEnum() && !type.isArray()
				&& type != String.class && !Map.class.isAssignableFrom(type) && !Collection.class.isAssignableFrom(type)
				&& !LsRepository.class.isAssignableFrom(type) && !LsdbInstance.class.isAssignableFrom(type)
				&& Serializable.class.isAssignableFrom(type) && !type.getName().startsWith("java.");
	}

	private static void setField(Object target, String fieldName, String value) {
		try {
			Field field = target.getClass().getField(fieldName);
			if (Modifier.isStatic(field.getModifiers())) {
				return;
			}
			if (field.getType() == String.class) {
				field.set(target, value);
			} else if (field.getType() == boolean.class) {
				field.setBoolean(target, "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
			}
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			// a node that is no field of the group
		}
	}

	/**
	 * Collects the simple settings (public String and boolean fields) of an object by name.
	 */
	private static Map<String, String> getSimpleFields(Object target) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Field field : target.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				if (field.getType() == String.class) {
					// A null String is kept as null. toAttribute writes it as "", and
					// toPlaceholderProperties leaves it out.
					result.put(field.getName(), (String) field.get(target));
				} else if (field.getType() == boolean.class) {
					result.put(field.getName(), Boolean.toString(field.getBoolean(target)));
				}
			} catch (IllegalAccessException ex) {
				// not readable: left out
			}
		}
		return result;
	}

	/**
	 * Writes the repository into its configuration node, the counterpart of
	 * {@link #fromAttribute(Attribute)}: the simple settings, the groups of settings, the permission
	 * and the instances (added to or updated in the node "instances", which always exists
	 * afterwards). Other children of the node are kept.
	 *
	 * @param attr the node to write to, null for a new node named like the repository
	 * @return the node
	 */
	public Attribute toAttribute(Attribute attr) {
		Attribute result = attr != null ? attr : BAO.Attribute().newAttribute(name);
		for (Map.Entry<String, String> entry : getSimpleFields(this).entrySet()) {
			// Null is written as "", so reading the node back gives "" and not null.
			BAO.Attribute().setAttrValue(result, entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		for (Field field : getClass().getFields()) {
			if (isBeanField(field)) {
				Object bean = getBean(field.getName());
				if (bean != null) {
					Attribute beanAttr = BAO.Attribute().forceAttributePath(result, field.getName());
					for (Map.Entry<String, String> entry : getSimpleFields(bean).entrySet()) {
						BAO.Attribute().setAttrValue(beanAttr, entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
					}
				}
			}
		}
		BAO.Attribute().setAttrValue(result, "permission", permission.name().toLowerCase(Locale.ENGLISH));
		Attribute instancesAttr = BAO.Attribute().forceAttributePath(result, "instances");
		for (LsdbInstance instance : instances.values()) {
			// Existing instance nodes are updated in place. Nodes of instances no longer in the
			// map stay in the configuration.
			Attribute instanceAttr = BAO.Attribute().forceAttributePath(instancesAttr, instance.name, false);
			instance.writeTo(instanceAttr);
		}
		return result;
	}

	/**
	 * Adds the settings of the repository as placeholder values of the DDL scripts: every simple
	 * setting under the prefix followed by its name (the DDL scripts themselves are left out).
	 *
	 * @param prefix         prefix of the placeholder names, e.g. "" or "repository."
	 * @param result         properties to add to
	 * @param withInstances  true to add the type of each instance as "instances.[name].type" too
	 * @return the given properties
	 */
	public JdoProperties toPlaceholderProperties(String prefix, JdoProperties result, boolean withInstances) {
		String p = prefix == null ? "" : prefix;
		for (Map.Entry<String, String> entry : getSimpleFields(this).entrySet()) {
			if (entry.getValue() != null) {
				result.setProperty(p + entry.getKey(), entry.getValue());
			}
		}
		result.setProperty(p + "permission", permission.name().toLowerCase(Locale.ENGLISH));
		if (withInstances) {
			for (LsdbInstance instance : instances.values()) {
				if (instance.type != null) {
					result.setProperty(p + "instances." + instance.name + ".type", instance.type);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the DDL script of the kind ("project", "archive", "RDEMASTER", "RDEUSER",
	 * "dropdb") as kept with the repository.
	 *
	 * @return the script, an empty string if the repository has none of that kind
	 */
	public String getScript(String scriptName) {
		String result = null;
		if (scriptName != null) {
			Object ddl = getBean("ddl");
			if (ddl != null) {
				// The script name is lower-cased before the lookup, so "RDEMASTER" finds the field
				// "rdemaster". The fields of the ddl group must be in lower case to be found.
				result = getSimpleFields(ddl).get(scriptName.toLowerCase(Locale.ENGLISH));
			}
		}
		return result == null ? "" : result;
	}

	/**
	 * Compares the settings that the connections of a repository in use are made with: the simple
	 * settings except description and active state, and the permission. Instances and DDL scripts
	 * are not compared.
	 *
	 * @return true if a repository in use can take over the settings of the other one without a
	 * restart
	 */
	public boolean configEquals(LsRepository other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		Map<String, String> mine = getSimpleFields(this);
		Map<String, String> others = getSimpleFields(other);
		// Description and active state are taken out of both maps, so they never make two
		// repositories unequal. The name is still compared.
		mine.remove("description");
		others.remove("description");
		mine.remove("active");
		others.remove("active");
		// The class check keeps a subclass with further fields from comparing equal to a base
		// instance.
		return getClass() == other.getClass() && mine.equals(others) && permission == other.permission;
	}

	@Override
	public String toString() {
		return "LsRepository[" + name + ", active=" + active + ", instances=" + instances.keySet() + "]";
	}
}
