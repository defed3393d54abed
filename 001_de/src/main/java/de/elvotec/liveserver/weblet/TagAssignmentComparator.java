/*
 * Orders TagAssignment objects by one of three string keys (target GUID, target variant or tag
 * name), compared with a locale-aware Collator and optionally in reverse order.
 */
package de.elvotec.liveserver.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TagAssignmentComparator implements Comparator<TagAssignment>{
	public static final int BY_SNIPED = 0;
	public static final int BY_LANGUAGE = 1;
	public static final int BY_TAG = 2;
	
	private int sortAttribute;
	private boolean reverse;
	private Locale locale;
	private Collator collator;
	
	public TagAssignmentComparator(int sortBy, boolean sortReversed, Locale sortLocale) {
		// Out-of-range sort codes are clamped instead of rejected, e.g. -1 becomes BY_SNIPED and 7
		// becomes BY_TAG.
		if (sortBy < 0) {
			this.sortAttribute = BY_SNIPED;
		} else if (sortBy > BY_TAG) {
			this.sortAttribute = BY_TAG;
		} else {
			this.sortAttribute = sortBy;
		}
		this.reverse = sortReversed;
		// A null locale falls back to the LocaleHelper default, so the collator always gets a
		// locale.
		if (sortLocale == null) {
			this.locale = LocaleHelper.getInstance().getDefaultLocale();
		} else {
			this.locale = sortLocale;
		}
		this.collator = Collator.getInstance(this.locale);
	}

	

	@Override
	public int compare(TagAssignment firstObject, TagAssignment secondObject) throws ClassCastException {
		int result;
		
		String first = null;
		String second = null;
		
		if (this.sortAttribute == BY_SNIPED) {
			first = firstObject.getTagTarget().getGuid();
            second = secondObject.getTagTarget().getGuid();
            // Only the GUID branch maps null to the empty string before collating; the variant and
            // tag-name branches pass their values through unchanged.
            if (first == null) {
                first = "";
            }
            if (second == null) {
                second = "";
            }
 
		} else if (this.sortAttribute == BY_LANGUAGE) {
		    first = firstObject.getTagTarget().getVariant();
			second = secondObject.getTagTarget().getVariant();
		} else if (this.sortAttribute == BY_TAG) {
			first = firstObject.getTag().getName();
			second = secondObject.getTag().getName();
		}
		
		// Reversing swaps the arguments, so one comparator serves both ascending and descending
		// order.
		if (this.reverse) {
			result = this.collator.compare(second, first);
		} else {
			result = this.collator.compare(first, second);
		}
		
		return result;
	}
}
