package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the persistent classes and their members.
 * <p>
 * The classes are listed in the resource <code>dao-classes.properties</code> next to this class
 * (<code>classId=fully qualified implementation class</code>). The member ids of a class are the
 * indexes of its <code>public static final String[] DAO_MEMBER_NAMES</code>, whose entries name
 * the Java fields holding the members.
 */
public final class DAOHelper {
	private static final String RESOURCE = "dao-classes.properties";
	private static final String MEMBER_NAMES_FIELD = "DAO_MEMBER_NAMES";

	/**
	 * Filled once on first use and only read afterwards; concurrent first calls may each read the
	 * resources, with the same result.
	 */
	private static volatile Map<Integer, String> classNameById;
	private static final Map<String, Class<?>> classByName = new ConcurrentHashMap<String, Class<?>>();
	private static final Map<Class<?>, List<Field>> persistentFieldsByClass = new ConcurrentHashMap<Class<?>, List<Field>>();
	private static final Map<Class<?>, String[]> memberNamesByClass = new ConcurrentHashMap<Class<?>, String[]>();

	private DAOHelper() {
	}

	private static Map<Integer, String> getClassNames() {
		Map<Integer, String> result = classNameById;
		if (result == null) {
			// Sorted by id, so getDaoClassId and daoNameToId pick the lowest matching id.
			result = new TreeMap<Integer, String>();
			Properties props = new Properties();
			String name = DAOHelper.class.getPackage().getName().replace('.', '/') + "/" + RESOURCE;
			try {
				ClassLoader loader = DAOHelper.class.getClassLoader();
				// every resource of the name is read, so further class lists (e.g. of tests) add to the main one
				for (java.util.Enumeration<java.net.URL> urls = loader.getResources(name); urls.hasMoreElements();) {
					try (InputStream in = urls.nextElement().openStream()) {
						props.load(in);
					}
				}
			} catch (IOException ex) {
				throw new DatabaseException("can not read " + RESOURCE, ex);
			}
			for (String key : props.stringPropertyNames()) {
				// Keys must be integers; a non numeric key throws NumberFormatException. A later
				// resource overrides an earlier entry with the same id.
				result.put(Integer.valueOf(key.trim()), props.getProperty(key).trim());
			}
			// Assigned only when complete, so other threads never see a half-filled map.
			classNameById = Collections.unmodifiableMap(result);
		}
		return result;
	}

	/**
	 * @return all registered class ids
	 */
	public static Iterable<Integer> getDaoClassIds() {
		return getClassNames().keySet();
	}

	/**
	 * @return the implementation class of the given class id
	 * @throws DatabaseException if the id is not registered
	 */
	public static Class<?> getDaoClass(int daoClassId) {
		String name = getClassNames().get(Integer.valueOf(daoClassId));
		if (name == null) {
			throw new DatabaseException("unknown dao class id " + daoClassId);
		}
		return forName(name);
	}

	public static Class<?> forName(String className) {
		Class<?> result = classByName.get(className);
		if (result == null) {
			try {
				result = Class.forName(className);
			} catch (ClassNotFoundException ex) {
				throw new DatabaseException("persistent class not found: " + className, ex);
			}
			// A concurrent first lookup may load twice; Class.forName gives the same class, so the
			// cache stays consistent.
			classByName.put(className, result);
		}
		return result;
	}

	/**
	 * @return the registered class of the name, null if it is not part of this installation
	 */
	private static Class<?> forNameOrNull(String className) {
		try {
			return forName(className);
		} catch (DatabaseException ex) {
			return null;
		}
	}

	/**
	 * @return the names of all registered classes that are the given class or a subclass of it
	 */
	public static List<String> getAssignableClassNames(Class<?> candidate) {
		List<String> result = new ArrayList<String>();
		for (String name : getClassNames().values()) {
			Class<?> c = forNameOrNull(name);
			// The contains check drops a name listed under several ids.
			if (!result.contains(name) && c != null && candidate.isAssignableFrom(c)) {
				result.add(name);
			}
		}
		// The candidate itself is always in the result, even if it is not registered.
		if (!result.contains(candidate.getName())) {
			result.add(candidate.getName());
		}
		return result;
	}

	/**
	 * @return a new object of the given persistent class, made with its no-argument constructor
	 */
	public static <T> T newInstance(Class<T> clazz) {
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			// Allows classes with a non public no-argument constructor.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception ex) {
			throw new DatabaseException("can not create an object of " + clazz.getName(), ex);
		}
	}

	/**
	 * @return the class id of the registered class implementing the given type (the class itself,
	 * else the first implementing one)
	 * @throws DatabaseException if no registered class implements it
	 */
	public static int getDaoClassId(Class<?> type) {
		int result = -1;
		for (Map.Entry<Integer, String> entry : getClassNames().entrySet()) {
			Class<?> c = forNameOrNull(entry.getValue());
			if (c == null) {
				continue;
			}
			if (c == type) {
				return entry.getKey().intValue();
			}
			// Keeps the first (lowest id) assignable class, but goes on looking for the exact
			// class, which wins.
			if (result < 0 && type.isAssignableFrom(c)) {
				result = entry.getKey().intValue();
			}
		}
		if (result < 0) {
			throw new DatabaseException("no persistent class registered for " + type.getName());
		}
		return result;
	}

	/**
	 * @return a new object of the class with the given id
	 */
	public static DAO newDAO(int daoClassId) {
		return (DAO) newInstance(getDaoClass(daoClassId));
	}

	/**
	 * @param name the short class name, e.g. "Attribute" (an "Impl" suffix is accepted too)
	 * @return the class id, -1 if unknown
	 */
	public static int daoNameToId(String name) {
		if (name != null) {
			for (Map.Entry<Integer, String> entry : getClassNames().entrySet()) {
				String shortName = shortName(entry.getValue());
				// Both "Attribute" and "AttributeImpl" find AttributeImpl; the lowest id with a
				// matching short name wins.
				if (shortName.equals(name) || (shortName + "Impl").equals(name)) {
					return entry.getKey().intValue();
				}
			}
		}
		return -1;
	}

	/**
	 * @return the short class name ("Attribute" for the class AttributeImpl), null if unknown
	 */
	public static String idToShortDaoClassName(int daoClassId) {
		String name = getClassNames().get(Integer.valueOf(daoClassId));
		return name == null ? null : shortName(name);
	}

	/**
	 * @return the short class name, null if the id is unknown or no classes are registered
	 */
	public static String idToShortDaoClassNameOrNull(int daoClassId) {
		try {
			return idToShortDaoClassName(daoClassId);
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static String shortName(String className) {
		String result = className.substring(className.lastIndexOf('.') + 1);
		// e.g. "de.x.AttributeImpl" gives "Attribute".
		if (result.endsWith("Impl")) {
			result = result.substring(0, result.length() - 4);
		}
		return result;
	}

	/**
	 * @return the member names (index = member id) of a persistent class, empty if none declared
	 */
	public static String[] getMemberNames(Class<?> clazz) {
		String[] result = memberNamesByClass.get(clazz);
		if (result == null) {
			result = new String[0];
			// The nearest declaration wins, so a subclass may redeclare the member list.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				try {
					Field field = c.getDeclaredField(MEMBER_NAMES_FIELD);
					field.setAccessible(true);
					result = (String[]) field.get(null);
					break;
				} catch (NoSuchFieldException ex) {
					// look in the superclass
				} catch (IllegalAccessException ex) {
					throw new DatabaseException("can not read member names of " + clazz.getName(), ex);
				}
			}
			// A class without a list is cached with an empty array and is not searched again.
			memberNamesByClass.put(clazz, result);
		}
		return result;
	}

	/**
	 * @return the id of the named member, -1 if unknown
	 */
	public static int memberNameToId(int daoClassId, String name) {
		String[] names = getMemberNames(getDaoClass(daoClassId));
		for (int i = 0; i < names.length; i++) {
			// A null name throws NullPointerException.
			if (name.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the field name of a member, null if unknown
	 */
	public static String fieldName(int daoClassId, int memberId) {
		return fieldName(getDaoClass(daoClassId), memberId);
	}

	public static String fieldName(Class<?> clazz, int memberId) {
		String[] names = getMemberNames(clazz);
		// Ids out of range, negative ones included, give null instead of an exception.
		return memberId >= 0 && memberId < names.length ? names[memberId] : null;
	}

	/**
	 * @return the Java field of the given name in the class or its superclasses, null if none
	 */
	public static Field getField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			// getPersistentFields lists superclass fields first, so for a hidden name the
			// superclass field is found.
			for (Field field : getPersistentFields(c)) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * @return the value of a member of a persistent object
	 * @throws DatabaseException if the class declares no such member
	 */
	public static Object getMemberValue(Object dao, int memberId) {
		Object root = DAOBase.getRoot(dao);
		if (root == null) {
			throw new DatabaseException("not a persistent object: " + dao);
		}
		String name = fieldName(root.getClass(), memberId);
		// Only stored fields are found, so a member naming a transient or static field counts as
		// unknown.
		Field field = name == null ? null : getField(root.getClass(), name);
		if (field == null) {
			throw new DatabaseException("member " + memberId + " unknown in " + root.getClass().getName());
		}
		try {
			return field.get(root);
		} catch (IllegalAccessException ex) {
			throw new DatabaseException("can not read member " + name + " of " + root.getClass().getName(), ex);
		}
	}

	/**
	 * @return the stored fields of a persistent class: the non static, non transient fields
	 * declared by the class and its superclasses below {@link DAOBase}, without the changed-member
	 * bookkeeping (<code>changedFields</code>)
	 */
	public static List<Field> getPersistentFields(Class<?> clazz) {
		List<Field> result = persistentFieldsByClass.get(clazz);
		if (result == null) {
			result = new ArrayList<Field>();
			List<Class<?>> hierarchy = new ArrayList<Class<?>>();
			// Stops at DAOBase, so its bookkeeping fields are never stored.
			for (Class<?> c = clazz; c != null && c != DAOBase.class && c != Object.class; c = c.getSuperclass()) {
				// Topmost class first, so superclass fields come before subclass fields.
				hierarchy.add(0, c);
			}
			for (Class<?> c : hierarchy) {
				for (Field field : c.getDeclaredFields()) {
					int mod = field.getModifiers();
					if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()
							&& !"changedFields".equals(field.getName())) {
						// Made accessible once here; callers read and write private fields through
						// these cached instances.
						field.setAccessible(true);
						result.add(field);
					}
				}
			}
			result = Collections.unmodifiableList(result);
			persistentFieldsByClass.put(clazz, result);
		}
		return result;
	}

	/**
	 * @return field name to field, for decoding stored state
	 */
	public static Map<String, Field> getPersistentFieldMap(Class<?> clazz) {
		Map<String, Field> result = new HashMap<String, Field>();
		for (Field field : getPersistentFields(clazz)) {
			// a field of a subclass hides one of the same name in a superclass
			result.put(field.getName(), field);
		}
		return result;
	}
}
