package de.elvotec.idea.bb.attr;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Constants of attributes: their sources and the operators that read, compare and write them.
 */
public interface AttributeConstants {

	/**
	 * Where an attribute lives. The index of the first sources is the position of their
	 * declaration object class in the attribute declarations (see DeclarationHelper).
	 */
	enum Source {
		/**
		 * UNSPECIFIED holds -1 so that valueOf can answer it for every index no other source has.
		 */
		UNSPECIFIED(-1),
		USER(0),
		SESSION(1),
		REQUEST(2),
		CONTENT(3),
		COOKIE(4),
		SYSTEM(5),
		PARAM(6),
		CONTEXT(7),
		GROUP(8),
		INTERN(9),
		RDE_ID(10),
		REGISTRY(11),
		RESPONSE(12),
		SERVICE(13),
		XPATH(14),
		CONFIG(15),
		PORTALINSTANCE(16),
		/** a header of the request (e.g. the one a weblet takes its session id from) */
		REQUESTHEADER(17);

		/**
		 * The index is set per constant and does not depend on ordinal(), so reordering the
		 * declarations keeps the indices.
		 */
		private final int index;

		Source(int index) {
			this.index = index;
		}

		/**
		 * @return the index of the source, -1 for UNSPECIFIED
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @return the name of the source as written in attribute names, e.g. "user"
		 */
		public String getName() {
			// The lower-case enum name, e.g. RDE_ID gives "rde_id"; toLowerCase() uses the default
			// locale of the JVM.
			return name().toLowerCase();
		}

		/**
		 * @param index an index as returned by {@link #getIndex()}
		 * @return the source with this index, UNSPECIFIED if there is none
		 */
		public static Source valueOf(int index) {
			// Linear search over the 19 sources; an unknown index such as 18, and -1 itself, give
			// UNSPECIFIED.
			for (Source source : values()) {
				if (source.index == index) {
					return source;
				}
			}
			return UNSPECIFIED;
		}
	}

	/**
	 * These follow getName, e.g. SOURCE_USER is "user"; renaming an enum constant changes them.
	 */
	String SOURCE_USER = Source.USER.getName();
	String SOURCE_SESSION = Source.SESSION.getName();
	String SOURCE_REQUEST = Source.REQUEST.getName();
	String SOURCE_CONTENT = Source.CONTENT.getName();
	String SOURCE_PARAM = Source.PARAM.getName();

	/** The sources a dynament may write to. */
	Set<Source> WRITABLE_SOURCE_SET = Collections.unmodifiableSet(EnumSet.of(Source.USER, Source.SESSION,
			Source.REQUEST, Source.CONTENT, Source.COOKIE, Source.CONTEXT, Source.RESPONSE));

	/** Separator of several values held in one string. */
	String MULTIVALUE_SEPARATOR_TRIM = ";";

	/**
	 * These strings are also entries of OPERATOR_LIST (indices 1, 18 and 23) and of the operation
	 * sets, so changing one changes all of them.
	 */
	String OP_EQ = "eq";
	String OP_SET = "set";
	String OP_REMOVE = "remove";

	/**
	 * The operators; the position of an operator in this list is its operator index. 0-15 compare,
	 * 16-29 write (see ParameterHandlerHelper.write and AttributeConstraintUtils.getLabelFromOp);
	 * unused indices hold null.
	 */
	List<String> OPERATOR_LIST = Collections.unmodifiableList(Arrays.asList(
			"contains",         // 0
			OP_EQ,              // 1
			"eqmulti",          // 2
			"ne",               // 3
			"gt",               // 4
			"ge",               // 5
			"lt",               // 6
			"le",               // 7
			"containsany",      // 8
			"containsall",      // 9
			"existsinany",      // 10
			"existsinall",      // 11
			"notcontainsany",   // 12
			"notcontainsall",   // 13
			"notexistsinany",   // 14
			"notexistsinall",   // 15
			"add",              // 16
			"addlist",          // 17
			OP_SET,             // 18
			"concat",           // 19
			"cleanup",          // 20
			"increase",         // 21
			"decrease",         // 22
			OP_REMOVE,          // 23
			null,               // 24
			null,               // 25
			null,               // 26
			"removeattribute",  // 27
			"length",           // 28
			"truncate"));       // 29

	/** The operators that write an attribute. */
	Set<String> ATTRIBUTE_WRITE_OPERATION_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"add", "addlist", OP_SET, "concat", "increase", "decrease", "length", "truncate")));

	/** The operators that delete an attribute or its values. */
	Set<String> ATTRIBUTE_DELETE_OPERATION_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			OP_REMOVE, "cleanup", "removeattribute")));
}
