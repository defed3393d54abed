package de.elvotec.idea.bb.attr;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parameter handler over an attribute set (e.g. the attributes of a user or the registry): a
 * key is the path of an attribute in the set ("a.b.c").
 */
public class AttributesParameterHandler extends AttributeParameterHandler {

	private static final long serialVersionUID = 1L;

	private Attributes attributes;

	public AttributesParameterHandler(Attributes attributes, AttributeConstants.Source source) {
		// The tree root is null; all lookups go through the attribute set via the overridden
		// getAttribute and forceAttributePath.
		super(null, source);
		this.attributes = attributes;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	@Override
	public Attribute getAttribute(String path) {
		Attributes attrs = getAttributes();
		return attrs == null ? null : BAO.Attributes().getAttributeByNameNoEx(attrs, path);
	}

	/**
	 * @return the names of the top attributes of the set for "" (the root), else the names of the
	 *         child attributes of the attribute with the path
	 */
	@Override
	public List<String> getChildren(String name) {
		// Only a non-empty path names a child attribute; null or "" lists the top keys of the set.
		if (name != null && name.length() > 0) {
			return super.getChildren(name);
		}
		List<String> result = new ArrayList<String>();
		Attributes attrs = getAttributes();
		if (attrs != null) {
			for (Iterator<String> iter = attrs.attributesKeyIterator(); iter.hasNext();) {
				String key = iter.next();
				// Null and empty keys are left out.
				if (key != null && key.length() > 0) {
					result.add(key);
				}
			}
		}
		return result;
	}

	@Override
	protected Attribute forceAttributePath(String path) {
		Attributes attrs = getAttributes();
		return attrs == null ? null : BAO.Attributes().forceAttributePath(attrs, path);
	}

	@Override
	public String[] removeParameter(String key) {
		String[] result = getParameterValues(key);
		Attributes attrs = getAttributes();
		// The set is changed only when the key was found; a missing key returns null and removes
		// nothing.
		if (result != null && attrs != null) {
			BAO.Attributes().remove(attrs, key);
		}
		return result;
	}
}
