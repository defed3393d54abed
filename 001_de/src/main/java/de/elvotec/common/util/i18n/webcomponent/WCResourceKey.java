package de.elvotec.common.util.i18n.webcomponent;

import de.elvotec.idea.util.BasicStringTool;

import java.util.BitSet;
import java.util.List;

/**
 * The key of a text of a web component: PREFIX.component.module.name with the prefix telling the
 * kind of text (WEBCOMP component description, MOD module description, PARM parameter
 * description, PARMN parameter name, ACT action description); the parts are hex-encoded.
 */
public class WCResourceKey {

	/**
	 * Handed to the hex encoder as reserved; '.' is the separator between the parts of the key.
	 */
	private static final BitSet RESERVED = new BitSet();

	static {
		RESERVED.set('.');
		RESERVED.set('%');
	}

	private final String type;
	private final String component;
	private final String module;
	private final String name;
	private final String classifier;

	/**
	 * @param type       "description", "parameter" or "action"
	 * @param classifier "name" for the name of a parameter, else null
	 */
	public WCResourceKey(String type, String component, String module, String name, String classifier) {
		this.type = type;
		this.component = component;
		this.module = module;
		this.name = name;
		this.classifier = classifier;
	}

	/**
	 * Parses a key made by {@link #getKey()}.
	 */
	public WCResourceKey(String key) {
		// Limit -1 keeps trailing empty parts, so "WEBCOMP.x.." still yields four parts. Missing
		// parts read as "".
		List<String> parts = java.util.Arrays.asList((key == null ? "" : key).split("\\.", -1));
		String prefix = part(parts, 0);
		// The component stays "" when empty, unlike module and name.
		this.component = BasicStringTool.decodeFromHexHex(part(parts, 1));
		// Empty becomes null, matching encode(null) giving "". A key without a module therefore
		// turns back into a WEBCOMP key.
		this.module = emptyToNull(BasicStringTool.decodeFromHexHex(part(parts, 2)));
		this.name = emptyToNull(BasicStringTool.decodeFromHexHex(part(parts, 3)));
		if ("WEBCOMP".equals(prefix) || "MOD".equals(prefix)) {
			this.type = "description";
			this.classifier = null;
		} else if ("ACT".equals(prefix)) {
			this.type = "action";
			this.classifier = null;
		} else {
			this.type = "parameter";
			this.classifier = "PARMN".equals(prefix) ? "name" : null;
		}
	}

	private static String part(List<String> parts, int index) {
		return index < parts.size() ? parts.get(index).trim() : "";
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	private static String encode(String part) {
		return part == null ? "" : BasicStringTool.encodeToHexHex(part, RESERVED);
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		String prefix;
		if ("action".equals(type)) {
			prefix = "ACT";
		} else if ("parameter".equals(type)) {
			prefix = "name".equals(classifier) ? "PARMN" : "PARM";
		} else {
			// A description with a module is MOD, without one WEBCOMP.
			prefix = module == null ? "WEBCOMP" : "MOD";
		}
		return prefix + "." + encode(component) + "." + encode(module) + "." + encode(name);
	}

	/**
	 * @return the name made usable as an id (characters other than letters, digits, '-' and '_'
	 *         become '_')
	 */
	public static String fixComponentName(String name) {
		// For example, "my comp.v2" becomes "my_comp_v2".
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	public String getType() {
		return type;
	}

	public String getComponent() {
		return component;
	}

	public String getModule() {
		return module;
	}

	public String getName() {
		return name;
	}

	public String getClassifier() {
		return classifier;
	}

	@Override
	public String toString() {
		return getKey();
	}
}
