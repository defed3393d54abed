package com.weldero.deliveryserver.searchservice.util;

import com.weldero.deliveryserver.searchservice.api.query.Hit;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;

import java.util.Comparator;

/**
 * Compares if two hits are equal to each other. Mainly used to filter hits that are doubled by different
 * search actions
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HitEqualsComparator implements Comparator<Hit>
{

	private static final LocaleHelper localeHelper = LocaleHelper.getInstance();

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */ 
	public int compare(Hit left, Hit right)
	{	 		
		String leftPrj = left.getProject();
		String rightPrj = right.getProject();
		// Orders by project, then content name, then locale. A result of 0 marks the same content
		// in the same project and locale, which is how doubled hits from different searches are
		// found. A null project or name throws NullPointerException.
		int result = leftPrj.compareTo(rightPrj);
		if (result == 0)
		{
			String leftName = left.getContentName();
			String rightName = right.getContentName();
			result = leftName.compareTo(rightName);
			if (result == 0)
			{
				// Locales are compared by their string form from the locale helper, so two locales
				// with the same string count as equal.
				String leftLocale = localeHelper.toString(left.getLocale());
				String rightLocale = localeHelper.toString(right.getLocale());
				result = leftLocale.compareTo(rightLocale);
			}
		}
	    return result;
	}

}
