/*
 * Wraps a stored Attribute together with the StandardContent of its owner, so the attribute's
 * value can be fetched for a given language tag and locale policy through BAO.StandardContent().
 * Child attributes are exposed as further LocalizedAttribute wrappers, created one by one as the
 * iterator advances.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.locale.LocalePolicy;

import java.util.Iterator;

/**
 * Represents a IDeAA language dependent attribute.
 * 
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class LocalizedAttribute {

	private final StandardContent content;

	private final Attribute attribute;

	/**
	 * Create a new instance of a locale attribute.
	 * 
	 * @param attribute
	 *            attribute that provides data
	 */
	public LocalizedAttribute(Attribute attribute) {
		super();
		this.attribute = attribute;
		// The owner's content is captured once here; getValue and getValues look up the attribute
		// by its path within this content.
		this.content = attribute.getOwner().getContent();
	}
	
	public String getValue(String languageTag, LocalePolicy localePolicy) {
		return BAO.StandardContent().getAttributeValue(this.content, this.attribute.getPath(), languageTag, localePolicy);
	}
	
	public String[] getValues(String languageTag, LocalePolicy localePolicy) {
		return BAO.StandardContent().getAttributeValues(this.content, this.attribute.getPath(), languageTag, localePolicy);
	}

	/**
	 * Wraps attribute.childsIterator() and converts each child on next(); removal is not
	 * supported.
	 */
	public Iterator childrenIterator() {
		return new Iterator() {
			private Iterator iter = attribute.childsIterator();
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}
			@Override
			public Object next() {
				Attribute attr = (Attribute) iter.next();
				return new LocalizedAttribute(attr);
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
