package de.elvotec.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Tree structure of the brackets. Internal for display the set "bracket" in the GUI as a tree.
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConstraintsGroupTree implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int startIdx;
	private int endIdx;
	private int deep;
	private boolean isNot;
	private List<ConstraintsGroupTree> childs = new ArrayList<ConstraintsGroupTree>();

	/**
	 * Creates a new tree root element with the start id = strId and deep = -1.
	 * @param strId the start filter id.
	 */
	public ConstraintsGroupTree(int strId)
	{
		this.startIdx = strId;
		// A root of -1 marks the node that holds the top-level groups; buildBracketTable draws no
		// cell for it.
		this.deep = -1;
		this.isNot = false;

	}

	/**
	 * Returns the start filter id.
	 * @return int start filter id.
	 */
	public int getStartIdx()
	{
		return this.startIdx;
	}

	/**
	 * Returns the end filter id.
	 * @return int end filter id.
	 */
	public int getEndIdx()
	{
		return this.endIdx;
	}

	/**
	 * Returns the deep of this tree node.
	 * @return int the deep of this tree node.
	 */
	public int getDeep()
	{
		return this.deep;
	}

	/**
	 * Sets the end filter id.
	 * @param endId the end filter id.
	 */
	public void setEndIdx(int endId)
	{
		this.endIdx = endId;
	}

	/**
	 * Returns all child nodes of this tree.
	 * @return List with ConstraintsGroupTree
	 */
	public List<ConstraintsGroupTree> getChilds()
	{
		return this.childs;
	}

	/**
	 * Sets the is not-flag
	 * @param isnot the not-flag
	 */
	public void setIsNot(boolean isnot)
	{
		this.isNot = isnot;
	}
	
	/**
	 * Creates a tree structure of all used open / close brackets
	 * @param list List with all filters
	 * @param map Map containing the indexes of the brackets and whether they are not-brackets
	 * @return the deep of the tree
	 */
	public int createGroupTree(List<String> list, SortedMap<Integer, Boolean> map)     
	{
		ConstraintsGroupTree child = null;
		int dp = 0;
		int end = list.size();
		int start = startIdx;
		if (map != null && !map.isEmpty())
		{
			// This node ends at the highest remaining bracket end, and that key is used up from
			// the shared map.
			this.endIdx = (map.lastKey()).intValue();
			map.remove(Integer.valueOf(this.endIdx));
			end = this.endIdx; 
			dp = 1;
		}
		if (map != null && !map.isEmpty()) 	// check if there are more brackets left
		{
			dp = 1;
			// If more brackets remain, the loop also starts at this node's own start index, so a
			// nested group that starts at the same filter becomes a child.
			start = start-1;
		}
		// bracket is of depth 1 if nothing else in between
		if ((start + 1) == end)
		{
			this.deep = dp;
		}
		for (int i = start + 1; i < end; i++)
		{
			int dpc = 0;
			SortedMap<Integer, Boolean> childMap = new TreeMap<Integer, Boolean>();
			if (map != null && !map.isEmpty())
			{
				// Children share the same map, so each bracket end is used up exactly once in the
				// whole tree.
				childMap = map;
			}
			if (!childMap.isEmpty())
			{
				child = new ConstraintsGroupTree(i);
				// The loop goes on after the child's end, so the filters inside the child are not
				// looked at again at this level.
				i = (childMap.lastKey()).intValue();
				child.setIsNot(childMap.get(i).booleanValue());
				childs.add(child);
				dpc = child.createGroupTree(list, childMap);
				if (dpc > dp)
				{
					dp = dpc;
				}
			}
		}
		this.deep = dp;
		// Returns the height counting this node: a leaf with deep 0 returns 1.
		return this.deep + 1; // if deep = 0 then returns 1
	}

	/**
	 * Return the tree as String. (for debugging)
	 * @param offset This set the offset for the current child (+2 format for the next child).
	 * @return String this.startIdx, this.endIdx, this.deep,+ String of all childs.
	 */
	public String groupToString(int offset)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < offset; i++)
		{
			result.append(" ");
		}
		result.append(" startIdx =").append(this.startIdx).append(" endIdx =").append(this.endIdx).append(" deep =").
			append(this.deep);
		result.append(")\n");
		Iterator<ConstraintsGroupTree> iter = this.childs.iterator();
		if (iter != null)
		{
			while (iter.hasNext())
			{
				ConstraintsGroupTree child = iter.next();

				if (child != null)
				{
					result.append(child.groupToString(offset + 2));
				}
			}
		}
		return result.toString();
	}

	/**
	 * Write the simplified brackets table into the HTML page and add some controls (set not / remove not / remove
	 * bracket).
	 * @param session the WebletSession.
	 * @param table the WebFormTableObject (from html page).
	 * @param maxDeep the maximum deep of the tree.
	 * @param rsrc the resource Bundle to localize.
	 */
	public void buildBracketTable(WebletSession session, WebFormTable table, int maxDeep, CisResourceBundle rsrc)
	{

		if (startIdx > -1)
		{
			String bgColor = ConstraintWebletUtils.getBGcolor(this.deep);
			// Deeper nodes sit further left: the column is 3 + maxDeep - deep, and the row is
			// shifted by one against the filter index.
			ConstraintWebletUtils.overwriteCell(table, 3 + maxDeep - this.deep, startIdx + 1, this.deep, endIdx + 2,
				bgColor);
			WebFormElement[] elem = new WebFormElement[2];
			if (this.isNot)
			{
				elem[0] =
					new WebFormImageButton("delete_not", "btDeletenot", rsrc.get("bttDeleteOperatorNot"), new String[][]
					{
							{
								"startIdx", String.valueOf(this.startIdx)
							},
							{
								"endIdx", String.valueOf(this.endIdx)
							}
					});
			} else
			{
				elem[0] =
					new WebFormImageButton("set_not", "btSetnot", rsrc.get("bttAddOperatorNot"), new String[][]
					{
							{
								"startIdx", String.valueOf(this.startIdx)
							},
							{
								"endIdx", String.valueOf(this.endIdx)
							}
					});

			}
			elem[1] =
				new WebFormImageButton("ungroup", "btRemovegroup", rsrc.get("btnRemoveBracket"), new String[][]
				{
						{
							"startIdx", String.valueOf(this.startIdx)
						},
						{
							"endIdx", String.valueOf(this.endIdx)
						}
				});
			WebFormTableCell cell = new WebFormTableCell(elem);
			cell.setNoBreak();
			cell.setBgColor(bgColor);
			cell.setCssClass("ioWebFormTreeTopLeft");
			table.overwriteCell(cell, 3 + maxDeep - this.deep, startIdx + 1);
		} else
		{
			// At the root, maxDeep is taken from the root's own depth, so all children use the
			// same column base.
			maxDeep = this.deep;
		}
		if (!childs.isEmpty())
		{
			Iterator<ConstraintsGroupTree> iter = childs.iterator();

			while (iter.hasNext())
			{
				ConstraintsGroupTree child = iter.next();
				child.buildBracketTable(session, table, maxDeep, rsrc);
			}
		}
	}
}
