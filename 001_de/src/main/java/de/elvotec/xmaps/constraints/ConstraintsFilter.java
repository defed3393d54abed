package de.elvotec.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.util.BasicStringTool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 *	This class stores the data for a Constraint Filter line, simple or complex in correct order.
 */
@RevisionInfo(revision = "$Revision: 1.20 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class ConstraintsFilter implements ConstraintConstants
{

	private int index;
	private String optionAndOr;
	private String type1;
	private String type2;
	private String operator;
	private String value;
	private String value2; // the second value
	private boolean isUserType;
	private Set<ConstraintsFilter> openSet; // filter with a open bracket before this filter.
	private Set<ConstraintsFilter> closeSet; // filter with a close bracket after this filter.
	private Set<ConstraintsFilter> not_Set; // filter which are in a not-open-bracket

	/**
	 * Creates a simple filter without data (data must set by setter methods)
	 */
	public ConstraintsFilter()
	{
		init();
	}

	/**
	 * Initializes all fields with their default values.
	 */
	private void init()
	{
		this.index = 0;
		this.optionAndOr = "";
		this.type1 = "";
		this.type2 = "";
		this.operator = "";
		this.value = "";
		this.value2 = "";
		this.isUserType = false;
		this.openSet = new HashSet<ConstraintsFilter>();
		this.closeSet = new HashSet<ConstraintsFilter>();
		this.not_Set = new HashSet<ConstraintsFilter>();
	}

	/**
	 * Sets the index (= appearance order).
	 * @param i the index.
	 */
	public void setIndex(int i)
	{
		this.index = i;
	}

	/**
	 * Returns the index (= appearance order).
	 * @return int the index.
	 */
	public int getIndex()
	{
		return this.index;
	}

	/**
	 * Sets the logical connector. (first filter: empty, else AND or OR)
	 * @param opt the logical connector (AND / OR)
	 */
	public void setOptionAndOr(String opt)
	{
		this.optionAndOr = opt;
	}

	/**
	 * Gets the logical connector ("and" / "or")
	 * @return the logical connector (AND / OR)
	 */
	public String getOptionAndOr()
	{
		return this.optionAndOr;
	}

	/**
	 * Sets the first type. This is the selection box, which indicates how to handle the first selected attribute
	 * @param aType1 the first type
	 */
	public void setType1(String aType1)
	{
		this.type1 = aType1;
	}

	/**
	 * Gets the first type. This is the selection box, which indicates how to handle the first selected attribute
	 * @return the first type.
	 */
	public String getType1()
	{
		return this.type1;
	}

	/**
	 * Sets the second type. This is the selection box, which indicates how to handle the second selected attribute
	 * @param aType2 the second type
	 */
	public void setType2(String aType2)
	{
		this.type2 = aType2;
	}

	/**
	 * Gets the second type. This is the selection box, which indicates how to handle the second selected attribute
	 * @return the second type.
	 */
	public String getType2()
	{
		return this.type2;
	}

	/**
	 * Sets the logical operator for the filter
	 * @param opr the logical operator
	 */
	public void setOperator(String opr)
	{
		this.operator = opr;
	}

	/**
	 * Gets the logical operator for the filter
	 * @return the operator
	 */
	public String getOperator()
	{
		return this.operator;
	}

	/**
	 * Sets the first value for the filter.
	 * @param val the first value
	 */
	public void setValue(String val)
	{
		this.value = val;
	}

	/**
	 * Gets the first value of the filter.
	 * @return the first value
	 */
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Sets the second value for the filter
	 * @param val the second value
	 */
	public void setValue2(String val)
	{
		this.value2 = val;
	}

	/**
	 * Gets the second value of the filter
	 * @return the second value
	 */
	public String getValue2()
	{
		return this.value2;
	}

	/**
	 * Adds a filter to the set of filters whose bracket is opened before this filter.
	 * @param filter the filter to add
	 */
	public void addToOpenSet(ConstraintsFilter filter)
	{
		this.openSet.add(filter);
	}

	/**
	 * Returns an iterator for the open-bracket - filter.
	 * @return the iterator for the open-filter-Set
	 */
	public Iterator<ConstraintsFilter> getOpenSetIterator()
	{
		return this.openSet.iterator();
	}

	/**
	 * Adds a filter to the set of filters whose bracket is closed after this filter.
	 * @param filter the filter to add
	 */
	public void addToCloseSet(ConstraintsFilter filter)
	{
		this.closeSet.add(filter);
	}

	/**
	 * Every filter can have a open bracket before this filter. It removes the open-bracket for this filter.
	 * @param filter the filter to remove
	 */
	public void removeFromOpenSet(ConstraintsFilter filter)
	{
		this.openSet.remove(filter);
	}

	/**
	 * Every filter can have a close bracket after this filter. It removes the close-bracket for this filter.
	 * @param filter the filter to remove
	 */
	public void removeFromCloseSet(ConstraintsFilter filter)
	{
		this.closeSet.remove(filter);
	}

	/**
	 * Every filter can have a open not-bracket before this filter.
	 * @param filter the filter with a close not-bracket before this filter
	 */
	public void addToNot_Set(ConstraintsFilter filter)
	{
		this.not_Set.add(filter);
	}

	/**
	 * Every filter can have a open not-bracket before this filter. It removes the open not-bracket for this filter.
	 * @param filter the filter to remove
	 */
	public void removeFromNot_Set(ConstraintsFilter filter)
	{
		this.not_Set.remove(filter);
	}

	/**
	 * Every filter can have a open not-bracket before this filter.
	 * @param filter the filter with a close not-bracket to test
	 * @return boolean return true if the filter is in a not-open-bracket
	 */
	public boolean isInNot_Set(ConstraintsFilter filter)
	{
		return this.not_Set.contains(filter);
	}

	/**
	 * Sets the real ContraintsFilter data from the webFormGUI to the ConstraintsFilter Data (this class data)
	 * @param req the weblet request
	 * @param idx the filter index to read from the webform
	 */
	public void updateFilter(WebletRequestImpl req, int idx)
	{
		if (this.index == idx)
		{
			// Filter 0 never has a connector.
			if (this.index > 0)
			{
				this.optionAndOr = req.getParameter(getParameterName("optionAndOr", this.index));
			} else
			{
				this.optionAndOr = "";
			}
			this.type1 = req.getParameter(getParameterName("type1", this.index));
			this.type2 = req.getParameter(getParameterName("type2", this.index));
			this.operator = req.getParameter(getParameterName("operator", this.index));
			this.value = req.getParameter(getParameterName("value", this.index));
			this.value2 = req.getParameter(getParameterName("value2", this.index));
		}
	}

	/**
	 * This method is called after that the group has updated the filter. In case that the type "usergroup" was
	 * selected the operator will be set on "containsall", otherwise on "eq", when a correction is necessary.
	 */
	public void updateFilterForType()
	{
		// operator and value correction for usergroup
		if ((this.type1.equals("usergroup") != this.isUserType)
			|| ("none".equals(this.operator) && !"userdefine".equals(this.type1)))
		{
			if (this.type1.equals("usergroup"))
			{
				// A usergroup filter has no first value; isValueEmpty still counts it as
				// non-empty.
				this.value = null;
				this.value2 = "";
				this.operator = "containsall";
			} else
			{
				// when changing from usergroup do not use containsall operator but eq
				this.operator = "eq";
				this.value2 = "";
			}
		}
		// Stores the current type so the next call can tell whether the type changed.
		setUserType();
	}

	/**
	 * Returns the <tt>field name + _ + index</tt>.
	 * @param control the field name
	 * @param idx the index
	 * @return String Returns the <tt>field name + _ + index</tt>.
	 */
	public static String getParameterName(String control, int idx)
	{
		return control + "_" + idx;
	}

	/**
	 * Builds the constraint expression of this filter and appends it to <tt>buffer</tt>:
	 * [logical connector] [open brackets] type1 operator type2 [close brackets]
	 * @param buffer StringBuilder which contains the conditions of all filters.
	 */
	public void filterAsString(StringBuilder buffer)
	{
		// A filter with an empty value adds nothing at all, including no connector and no
		// brackets.
		if (!isValueEmpty())
		{
			// The connector is left out for the first non-empty filter, even when its index is
			// above 0.
			if (buffer.length() > 0)
			{
				buffer.append(this.optionAndOr).append(" ");
			}
			setOpenBracket(buffer);

			if (!"none".equals(this.operator))
			{
				buffer.append(translateField(this.type1, this.value)).append(" ");
				buffer.append(this.operator).append(" ");
				buffer.append(translateField(this.type2, this.value2));
			} else
			{
				// operator none: only the second value is used
				buffer.append(this.value2);
			}
			setCloseBracket(buffer);
			buffer.append(" ");
		}
	}

	/**
	 * Replaces the <tt>${value}</tt> place-holder in {@linkplain ConstraintWebletUtils#FIELD_TRANSLATION} with the
	 * given value.<br>
	 * @param type the type to translate (see {@linkplain ConstraintWebletUtils#FIELD_TRANSLATION})
	 * @param value the value to put in the place-holder
	 * @return a translated field value
	 */
	private Object translateField(String type, String value)
	{
		// An unknown type translates to "", so the output is just empty for it.
		String result = StringUtils.defaultIfEmpty(ConstraintWebletUtils.FIELD_TRANSLATION.get(type), "");

		if ("constant".equals(type))
		{
			// Numeric constants are trimmed and written bare; everything else, even an empty
			// value, is quoted.
			if (StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value.trim()))
			{
				value = value.trim();
			} else
			{
				value = "\"" + value + "\"";
			}
		}
		result = BasicStringTool.replace(result, "${value}", value);
		return result;
	}

	/**
	 * Appends a close bracket for every filter of the close set whose value is not empty.
	 * @param buffer StringBuilder which contains the conditions of all filters.
	 */
	private void setCloseBracket(StringBuilder buffer)
	{
		if (!this.closeSet.isEmpty())
		{
			Iterator<ConstraintsFilter> iter = this.closeSet.iterator();
			while (iter.hasNext())
			{
				ConstraintsFilter filter = iter.next();
				// A bracket whose partner filter has an empty value is dropped, and getIndexMap
				// skips the same filters, so open and close brackets stay balanced.
				if (!filter.isValueEmpty())
				{
					buffer.append(")");
				}
			}
		}

	}

	/**
	 * Appends the open brackets (preceded by " not " for not-brackets) to the start of the filter line.
	 * @param buffer StringBuilder which contains the conditions of all filters.
	 */
	private void setOpenBracket(StringBuilder buffer)
	{
		SortedMap<Integer, Boolean> map = getIndexMap();

		while (!map.isEmpty())
		{
			// Brackets are written from the highest start index down, so the bracket opened by the
			// outermost (farthest) filter comes first.
			int lastKey = (map.lastKey()).intValue();
			if (map.get(lastKey).booleanValue())
			{
				// A not-bracket is written as " not (".
				buffer.append(" not ");
			}
			buffer.append("(");
			map.remove(lastKey);
		}
	}

	/**
	 * Returns <code>true</code> if a filter of the close set has an index lower than <tt>idx</tt>.
	 * @param idx the id to test
	 * @return boolean, return true if an close bracket exists before this filter.
	 */
	public boolean haveCloseBracket(int idx)
	{
		Iterator<ConstraintsFilter> iter = this.closeSet.iterator();
		while (iter.hasNext())
		{
			ConstraintsFilter filter = iter.next();
			if (filter.getIndex() < idx)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if a filter of the open set has an index greater than <tt>idx</tt>.
	 * @param idx the id to test
	 * @return boolean, return true if an open bracket exists after this filter.
	 */
	public boolean haveOpenBracket(int idx)
	{
		Iterator<ConstraintsFilter> iter = this.openSet.iterator();
		while (iter.hasNext())
		{
			ConstraintsFilter filter = iter.next();
			if (filter.getIndex() > idx)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if a filter with the given index is in the open bracket set.
	 * @param idx the id to test
	 * @return boolean, return true if a filter with this index is in the open bracket set
	 */
	public boolean isInOpenSet(int idx)
	{
		Iterator<ConstraintsFilter> iter = this.openSet.iterator();
		while (iter.hasNext())
		{
			ConstraintsFilter filter = iter.next();
			if (filter.getIndex() == idx)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if this filter is in a group.
	 * @return boolean, return true if this filter is in "brackets"
	 */
	public boolean isInGroup()
	{
		// A filter counts as grouped only when it opens a bracket that ends at another filter; a
		// filter that only closes one does not count.
		return !this.openSet.isEmpty();
	}

	/**
	 * Removes all brackets and groups from this and other filters. Means that all opens or close bracket sets or
	 * connections to this filter will be removed.
	 */
	public void removeAllBracket()
	{
		// Brackets are linked both ways, so the partner sets are cleaned first; only then are this
		// filter's own sets cleared.
		Iterator<ConstraintsFilter> iter = this.openSet.iterator();
		while (iter.hasNext())
		{
			ConstraintsFilter filter = iter.next();
			filter.removeFromCloseSet(this);
		}
		iter = this.closeSet.iterator();
		while (iter.hasNext())
		{
			ConstraintsFilter filter = iter.next();
			filter.removeFromOpenSet(this);
		}
		openSet.clear();
		closeSet.clear();
	}

	/**
	 * Returns the indexes of the non-empty filters of the open set, each mapped to whether its bracket is a
	 * not-bracket.
	 * @return SortedMap
	 */
	public SortedMap<Integer, Boolean> getIndexMap()
	{
		SortedMap<Integer, Boolean> indexMap = new TreeMap<Integer, Boolean>();

		if (!this.openSet.isEmpty())
		{
			Iterator<ConstraintsFilter> iter = this.openSet.iterator();
			while (iter.hasNext())
			{
				ConstraintsFilter filter = iter.next();

				if (!filter.isValueEmpty())
				{
					int idx = filter.getIndex();
					// The key is the index of the filter that ends the bracket, and the value says
					// whether the bracket is a not-bracket.
					indexMap.put(Integer.valueOf(idx), this.isInNot_Set(filter));
				}
			}
		}
		return indexMap;
	}

	/**
	 * Returns <code>true</code> if the value is empty.
	 * @return boolean return true if the value is empty.
	 */
	public boolean isValueEmpty()
	{
		boolean result = BasicStringTool.isEmptyString(this.value);

		// use empty first value (for type usergroups / none / userdefine)
		if ((this.type1.equals("usergroup")) ||
			("none".equals(this.operator) &&
				"userdefine".equals(this.type1) && !BasicStringTool
					.isEmptyString(this.value2)))
		{
			result = false;
		}

		// userattribute / userdefine as second type need a second value
		if (!result && ("userattribute".equals(this.type2) || "userdefine"
			.equals(this.type2)) && BasicStringTool.isEmptyString(this.value2))
		{
			result = true;
		}
		return result;
	}

	/**
	 * This method set the local field isUserType depending from this.type1
	 */
	private void setUserType()
	{
		this.isUserType = this.type1.equals("usergroup");
	}
}
