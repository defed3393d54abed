package de.elvotec.samples.demo.iolet;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.app.io.IoletResponseFactory;
import de.elvotec.api.app.iolet.IoletAdapter;
import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.user.CoaUser;
import de.elvotec.idea.apiutil.common.user.CoaUserControllerImpl;
import de.elvotec.common.revision.RevisionInfo;

import java.util.HashSet;
import java.util.Set;

@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.5 $")
public class DemoStatisticsIolet extends IoletAdapter {
	/**
	 * These are the slot positions in the array returned by getAttributeValues; all four slots
	 * must stay distinct and within 0..3.
	 */
	public final static int INDEX_ATTRIBUTE_VALUE = 0;
	public final static int NEWS_ATTRIBUTE_VALUE = 1;
	public final static int MAGAZINE_ATTRIBUTE_VALUE = 2;
	public final static int SHOP_ATTRIBUTE_VALUE = 3;

	/**
	 * Reports the four counters of the session user only, as a report-data XML document.
	 */
	public IoletResponse doGetUserStatisticsXml(final CoaSession session, final IoletRequest request) {
		CoaUser sessionUser = session.getCoaUser();
		Integer[] attributeValues = getAttributeValues(sessionUser);

		// 1. Get counter values of the session user from the corresponding user attributes:
		int indexValue = attributeValues[INDEX_ATTRIBUTE_VALUE];
		int newsValue = attributeValues[NEWS_ATTRIBUTE_VALUE];
		int magazineValue = attributeValues[MAGAZINE_ATTRIBUTE_VALUE];
		int shopValue = attributeValues[SHOP_ATTRIBUTE_VALUE];

		// 2. Create the reporting xml:
		String reportingXml = buildStatisticsXml(indexValue, newsValue, magazineValue, shopValue);

		// 	3. Create a response and return it:			
		IoletResponse response = IoletResponseFactory.getIoletResponse(reportingXml);
		// Marks the response body as XML text rather than plain output.
		response.setParameter("RDE_XML_TEXT", Boolean.TRUE);
		return response;
	}

	/**
	 * Sums the counters of the four fixed users. The session user's counters come from the session
	 * object and all others are looked up by login, so each user is counted only once.
	 */
	public IoletResponse doGetTotalUserStatisticsXml(final CoaSession session, final IoletRequest request) {

		int sumIndexValue = 0;
		int sumNewsValue = 0;
		int sumMagazineValue = 0;
		int sumShopValue = 0;

		// Get current CoaUser
		CoaUser sessionUser = session.getCoaUser();

		// Create set with names of users of which statistics should be calculated.
		Set userSet = new HashSet();//NOSONAR
		userSet.add("expert");
		userSet.add("beginner");
		userSet.add("guest");
		userSet.add("admin");

		// If the current user is in that set, add its attribute values from the
		// session user and drop it from the set.
		if (userSet.remove(sessionUser.getLogin())) {
			Integer[] attributeValues = getAttributeValues(sessionUser);
			sumIndexValue += attributeValues[INDEX_ATTRIBUTE_VALUE];
			sumNewsValue += attributeValues[NEWS_ATTRIBUTE_VALUE];
			sumMagazineValue += attributeValues[MAGAZINE_ATTRIBUTE_VALUE];
			sumShopValue += attributeValues[SHOP_ATTRIBUTE_VALUE];
		}
		// The set no longer contains the session user, so the remaining
		// users can be looked up and added without further checks.
		String[] userSetNames = (String[])userSet.toArray(new String[userSet.size()]);//NOSONAR
		for(int nameIndex = 0; nameIndex < userSetNames.length; nameIndex++) {
			// Assumes every remaining login resolves to a user; getAttributeValues dereferences
			// the result without a check.
			CoaUser	otherUser = CoaUserControllerImpl.selectUser(userSetNames[nameIndex]);
			Integer[] attributeValues = getAttributeValues(otherUser);
			sumIndexValue += attributeValues[INDEX_ATTRIBUTE_VALUE];
			sumNewsValue += attributeValues[NEWS_ATTRIBUTE_VALUE];
			sumMagazineValue += attributeValues[MAGAZINE_ATTRIBUTE_VALUE];
			sumShopValue += attributeValues[SHOP_ATTRIBUTE_VALUE];
		}
		// 2. Create the reporting xml:
		String reportingXml = buildStatisticsXml(sumIndexValue, sumNewsValue, sumMagazineValue, sumShopValue);

		// 	3. Create a response and return it:			
		IoletResponse response = IoletResponseFactory.getIoletResponse(reportingXml);
		response.setParameter("RDE_XML_TEXT", Boolean.TRUE);
		return response;
	}

	/**
	 * Returns four counters indexed by the *_ATTRIBUTE_VALUE constants. A missing attribute counts
	 * as 0; a present value must parse as an integer, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	private Integer[] getAttributeValues(CoaUser user) {
		Integer[] attributeValues = new Integer[4];
		CoaAttribute indexAttribute;
		CoaAttribute newsAttribute;
		CoaAttribute magazineAttribute;
		CoaAttribute shopAttribute;
		indexAttribute	= user.getCoaAttribute("track.index");
		newsAttribute	= user.getCoaAttribute("track.news");
		magazineAttribute = user.getCoaAttribute("track.magazine");
		shopAttribute	= user.getCoaAttribute("track.shop");
		// Get current values for all counters
		// 1. indexAttribute:
		if (indexAttribute == null) {
			attributeValues[INDEX_ATTRIBUTE_VALUE] = 0; 
		} else {
			attributeValues[INDEX_ATTRIBUTE_VALUE] = Integer.valueOf(indexAttribute.getValue());
		}
		// 2. newsAttribute:
		if (newsAttribute == null) {
			attributeValues[NEWS_ATTRIBUTE_VALUE] = 0; 
		} else {
			attributeValues[NEWS_ATTRIBUTE_VALUE] = Integer.valueOf(newsAttribute.getValue());
		}
		// 3. magazineAttribute:
		if (magazineAttribute == null) {
			attributeValues[MAGAZINE_ATTRIBUTE_VALUE] = 0; 
		} else {
			attributeValues[MAGAZINE_ATTRIBUTE_VALUE] = Integer.valueOf(magazineAttribute.getValue());
		}
		// 4. shopAttribute:
		if (shopAttribute == null) {
			attributeValues[SHOP_ATTRIBUTE_VALUE] = 0; 
		} else {
			attributeValues[SHOP_ATTRIBUTE_VALUE] = Integer.valueOf(shopAttribute.getValue());
		}
		return attributeValues;
	}
	private String buildStatisticsXml(int indexValue, int newsValue, int magazineValue, int shopValue) {
		// Values are concatenated as plain ints, so no escaping is needed. Row order is index,
		// news, magazine, shop.
		String reportingXml =	"<report-data>" + "<rows>" +
		"<row><category>index</category>" 	// 1. row: index
		+ "<level>" + indexValue + "</level>" +
		"</row>" +
		"<row>" 							// 2. row: news
		+ "<category>news</category>"
		+ "<level>" + newsValue + "</level>" +
		"</row>" +
		"<row>" 							// 3. row: magazine
		+ "<category>magazine</category>"
		+ "<level>" + magazineValue + "</level>" +
		"</row>" +
		"<row>" 							// 4. row: shop
		+ "<category>shop</category>" +
		"<level>" + shopValue + "</level>" +
		"</row>" +
		"</rows>" + "</report-data>"; 
		return reportingXml;
	}
}
