package de.elvotec.idea.bb.attr;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.AbstractParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parameter handler over an attribute tree: a key is the path of an attribute below the given
 * attribute ("a.b.c"), its values are the values of that attribute.
 */
public class AttributeParameterHandler extends AbstractParameterHandler {

	private static final long serialVersionUID = 1L;

	private final Attribute attribute;
	private final AttributeConstants.Source source;

	/**
	 * @param attribute the root of the tree
	 * @param source the source the attributes belong to
	 */
	public AttributeParameterHandler(Attribute attribute, AttributeConstants.Source source) {
		this.attribute = attribute;
		this.source = source;
	}

	/**
	 * @return the root of the tree
	 */
	public Attribute getAttribute() {
		return attribute;
	}

	/**
	 * @return the attribute with the path, null if there is none
	 */
	public Attribute getAttribute(String path) {
		return BAO.Attribute().getAttributeByNameNoEx(attribute, path);
	}

	/**
	 * @return the attribute with the path, created if missing
	 */
	protected Attribute forceAttributePath(String path) {
		return BAO.Attribute().forceAttributePath(attribute, path);
	}

	public AttributeConstants.Source getSource() {
		return source;
	}

	@Override
	public String[] getParameterValues(String key) {
		Attribute attr = getAttribute(key);
		// A missing attribute gives null, not an empty array.
		return attr == null ? null : BAO.Attribute().getValues(attr);
	}

	/**
	 * @return the names of the child attributes of the attribute with the path ("" for the root)
	 */
	@Override
	public List<String> getChildren(String name) {
		List<String> result = new ArrayList<String>();
		// A null name reads the root through the empty path.
		Attribute parent = getAttribute(name == null ? "" : name);
		if (parent != null) {
			for (Iterator<Attribute> iter = parent.childsIterator(); iter.hasNext();) {
				result.add(iter.next().getName());
			}
		}
		return result;
	}

	@Override
	public String[] setParameter(String key, String[] values) {
		// The old values are read before the path is forced, so a new key returns null.
		String[] result = getParameterValues(key);
		Attribute attr = forceAttributePath(key);
		// forceAttributePath may answer null (the subclass does without an attribute set); then
		// nothing is stored.
		if (attr != null) {
			// Null values are stored as an empty array, so the attribute stays, with no values.
			BAO.Attribute().setValues(attr, values == null ? new String[0] : values);
		}
		return result;
	}

	@Override
	public String[] removeParameter(String key) {
		Attribute attr = getAttribute(key);
		String[] result = null;
		if (attr != null) {
			// The values are taken before the attribute is detached, so they can be returned.
			result = BAO.Attribute().getValues(attr);
			BAO.Attribute().removeFromParent(attr);
		}
		return result;
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		// A null source is mapped to UNSPECIFIED because a switch over a null enum throws
		// NullPointerException; only USER, SESSION and REGISTRY have a handler type of their own,
		// every other source is SIMPLE.
		switch (source == null ? AttributeConstants.Source.UNSPECIFIED : source) {
			case USER:
				return ParameterHandlerConstants.ParameterHandlerType.USER;
			case SESSION:
				return ParameterHandlerConstants.ParameterHandlerType.SESSION;
			case REGISTRY:
				return ParameterHandlerConstants.ParameterHandlerType.REGISTRY;
			default:
				return ParameterHandlerConstants.ParameterHandlerType.SIMPLE;
		}
	}
}
