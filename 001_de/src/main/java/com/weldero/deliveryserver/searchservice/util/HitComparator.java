/*
 * Orders search hits by descending score, so sorting with it puts the highest-scoring hit first;
 * equal scores compare as equal.
 */
package com.weldero.deliveryserver.searchservice.util;

import com.weldero.deliveryserver.searchservice.api.query.Hit;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Comparator;

/**
 * Compares by relevance, e.g. Score
 * 
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HitComparator implements Comparator<Hit>
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Hit leftHit, Hit rightHit)
	{
		int result = 0;
		// A lower left score yields 1, so scores 0.2 against 0.8 place the left hit after the
		// right.
		if (leftHit.getScore() < rightHit.getScore())
		{
			result = 1;
		}
		else if (leftHit.getScore() > rightHit.getScore())
		{
			result = -1;
		}
		return result;
	}
}
