package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the information about the index item template. The template is divided into:
 * <ul>
 * <li>the main-part, where the content between each &lt;@index-item&gt; .. &lt;/@index-item&gt; pair is removed and only
 * the opening tag remains as place-holder</li>
 * <li>the index item fragments, each with its keyword and constraint fragments and the remaining index item text</li>
 * </ul>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TemplateData {

	/**
	 * Main-part
	 */
	private String template;

	/**
	 * Index item fragments of the template
	 */
	private List<IndexItemFragmentData> indexItemFragments = new ArrayList<IndexItemFragmentData>(5);

	/**
	 * Splits the given template into its main-part and index item fragments.
	 * 
	 * @param sourceTemplate
	 *            sourceTemplate string for the index configuration
	 */
	public TemplateData(String sourceTemplate) {
		init(sourceTemplate);
	}

	private void init(String templateValue) {

		// get IndexItems and Template
		List<String> indexItemListIIF = new ArrayList<String>(5);
		// The main part keeps each opening index-item tag as a place-holder; only the content and
		// the closing tag are removed.
		template = getTemplateFragments(indexItemListIIF, templateValue, "index-item");

		// create an indexItemFragmentData for each fragment
		for (String currentIndexItemFragment : indexItemListIIF) {

			IndexItemFragmentData indexItemData = new IndexItemFragmentData();
			// query for keywords
			List<String> keywordList = new ArrayList<String>(5);
			// Keyword contents are removed first, so the constraint search below runs on text that
			// no longer contains keyword contents.
			String indexItemTemp = getTemplateFragments(keywordList, currentIndexItemFragment, "keyword");
			indexItemData.setKeywordFragments(keywordList);

			// query for constraints
			keywordList = new ArrayList<String>(5);
			indexItemTemp = getTemplateFragments(keywordList, indexItemTemp, "constraint");
			indexItemData.setConstraintFragments(keywordList);

			// take the rest of the index-fragment
			indexItemData.setIndexItemFragement(indexItemTemp);

			indexItemFragments.add(indexItemData);
		}
	}

	/**
	 * Returns the index item fragments of the template
	 * 
	 * @return the index item fragments
	 */
	public List<IndexItemFragmentData> getIndexItemFragments() {
		return indexItemFragments;
	}

	/**
	 * Returns the String of the main part, the relevant Indexitems are replaced by place-holders
	 * 
	 * @return the String of the main part
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * Sets an arbitrary text part into the template data
	 * 
	 * @param arbitraryText
	 *            the text, null is stored as empty string
	 */
	public void setArbitraryText(String arbitraryText) {
		if (arbitraryText == null) {
			arbitraryText = "";
		}
		this.arbitraryText = arbitraryText;
	}

	/**
	 * Returns the String of the arbitrary text that is between currently processed indexitems
	 * 
	 * @return the String of the arbitrary text that is between currently processed indexitems
	 */
	public String getArbitraryText() {
		return arbitraryText;
	}

	/**
	 * Collects the contents between the opening and closing tags of the given fragment name into the list and returns the
	 * template with these contents and the closing tags removed.
	 */
	private String getTemplateFragments(List<String> inList, String templateValue, String fragmentName) {
		int beginIndex;
		int endIndex;
		String fragment;
		String startElem = buildOpeningFragmentPlaceHolder(fragmentName);
		String endElem = buildClosingFragmentPlaceHolder(fragmentName);
		int index = 0;

		// The loop needs at least two characters left after index; a template of length zero or
		// one is returned unchanged.
		while (index < templateValue.length() - 1) {
			beginIndex = templateValue.indexOf(startElem, index);
			// The closing tag is searched from the start, not from index, because earlier closing
			// tags have already been removed. Nested tags of the same name therefore pair an inner
			// opening tag with the first closing tag.
			endIndex = templateValue.indexOf(endElem);
			// Stops at the first unmatched or out-of-order pair; any fragments after it stay in
			// the returned text.
			if ((beginIndex == -1) || (endIndex == -1) || (beginIndex >= endIndex)) {
				break;
			}
			fragment = templateValue.substring(beginIndex + startElem.length(), endIndex);
			inList.add(fragment);

			// Example: "a<@k>x</@k>b" becomes "a<@k>b" with "x" added to the list.
			templateValue = templateValue.substring(0, beginIndex + startElem.length())
					+ templateValue.substring(endIndex + endElem.length());

			// Continues after the kept opening tag, so the same tag is not found again.
			index = beginIndex + startElem.length();
		}
		return templateValue;
	}

	private String arbitraryText;

	/**
	 * Public so other code can look up the place-holders left in the main part.
	 */
	public static String buildOpeningFragmentPlaceHolder(String fragmentName) {
		return "<@" + fragmentName + ">";
	}

	private String buildClosingFragmentPlaceHolder(String fragmentName) {
		return "</@" + fragmentName + ">";
	}

	private boolean deleteSearchEngineTaskFlag;

	public boolean getDeleteSearchEngineTaskFlag() {
		return deleteSearchEngineTaskFlag;
	}

	public void setDeleteSearchEngineTask(boolean deleteSearchEngineTaskFlag) {
		this.deleteSearchEngineTaskFlag = deleteSearchEngineTaskFlag;
	}

	/**
	 * Meta data regarding an index item fragment in the template
	 * 
	 */
	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	public static class IndexItemFragmentData {

		/**
		 * List of keywords referenced inside the index item fragment
		 */
		private List<String> keywordFragments;

		/**
		 * List of constraints referenced inside the index item fragment
		 */
		private List<String> constraintFragments;

		/**
		 * Rest of the index item fragment after removing the keyword and constraint contents
		 */
		private String indexItemFragement;

		public List<String> getConstraintFragments() {
			return constraintFragments;
		}

		public void setConstraintFragments(List<String> constraintFragments) {
			this.constraintFragments = constraintFragments;
		}

		public String getIndexItemFragement() {
			return indexItemFragement;
		}

		public void setIndexItemFragement(String indexItemFragement) {
			this.indexItemFragement = indexItemFragement;
		}

		public List<String> getKeywordFragments() {
			return keywordFragments;
		}

		public void setKeywordFragments(List<String> keywordFragments) {
			this.keywordFragments = keywordFragments;
		}

	}
}
