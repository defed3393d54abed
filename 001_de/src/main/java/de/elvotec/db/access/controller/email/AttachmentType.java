package de.elvotec.db.access.controller.email;

/**
 * The kinds of email attachments, with their stored number and name.
 */
public enum AttachmentType {
	/**
	 * The numbers and names are stored values; changing them changes how stored attachments are
	 * read.
	 */
	NAMED(0, "named"),
	EMBEDDED(1, "embedded"),
	CONTENT(2, "content");

	private final Integer typeInt;
	private final String typeString;

	AttachmentType(int typeInt, String typeString) {
		this.typeInt = Integer.valueOf(typeInt);
		this.typeString = typeString;
	}

	public Integer getTypeInt() {
		return typeInt;
	}

	public String getTypeString() {
		return typeString;
	}

	/**
	 * @return the number of the named kind, the one of NAMED for an unknown name
	 */
	public static int getTypeInt(String typeString) {
		for (AttachmentType type : values()) {
			// Case is ignored; a null or unknown name gives the number of NAMED.
			if (type.typeString.equalsIgnoreCase(typeString)) {
				return type.typeInt.intValue();
			}
		}
		return NAMED.typeInt.intValue();
	}

	/**
	 * @return the name of the numbered kind, the one of NAMED for an unknown number
	 */
	public static String getTypeString(Integer typeInt) {
		for (AttachmentType type : values()) {
			// A null or unknown number gives the name of NAMED.
			if (type.typeInt.equals(typeInt)) {
				return type.typeString;
			}
		}
		return NAMED.typeString;
	}
}
