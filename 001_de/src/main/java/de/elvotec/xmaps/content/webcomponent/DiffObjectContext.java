/*
 * Keeps the state of one paged difference list view: the rows, the first visible row, the selected
 * row, the select-all state, the sort mode, and the name, type and version of the compared object.
 * Paging steps by DifferenceConstants.MAX_ROW rows, and the selected index is a position in the
 * current list.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.List;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DiffObjectContext implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private List<DiffObject> diffObjectList;
    private int startIndex;
    private int selectAllItem;
    private int selectedItem;
    private int sortMode;
    
    private int objectType;
    private String objectName;
    private String version;
    
    public DiffObjectContext(List<DiffObject> diffObjectList)
    {
        this.diffObjectList = diffObjectList;
        startIndex = 0;
        selectAllItem = 0;
        // -1 means no row is selected; getSelectedObject then returns null.
        selectedItem = -1;
        sortMode = 0;
        // Stays -1 until setObjectType is called.
        objectType = -1;
    }
    
    public void setDiffObjectList(List<DiffObject> diffObjectList)
    {
        this.diffObjectList = diffObjectList;
    }
    
    public List<DiffObject> getDiffObjectList()
    {
        return diffObjectList;
    }
    
    public boolean isEmptyDiffList()
    {
        return diffObjectList == null || diffObjectList.isEmpty();
    }
    
    public int getDiffObjectListSize()
    {
        if (diffObjectList != null)
        {
            return diffObjectList.size();
        } else
        {
            return 0;
        }
    }
    
    public void setObjectType(int type)
    {
        objectType = type;
    }
    
    public int getObjectType()
    {
        return objectType;
    }
    
    public void setObjectName(String name)
    {
        objectName = name;
    }
    
    public String getObjectName()
    {
        return objectName;
    }
    
    public void setSelectedItem(int index)
    {
        selectedItem = index;
    }
    
    public int getSelectedItem()
    {
        return selectedItem;
    }
    
    public void setStartIndex(int index)
    {
        // Negative indexes are clamped to 0; no upper bound is applied.
        if (index < 0)
        {
            startIndex = 0;
        } else
        {
            startIndex = index;
        }
    }
    
    public int getStartIndex()
    {
        return startIndex;
    }
    
    public boolean isMoreUp()
    {
        return (startIndex > 0);
    }
    
    public boolean isMoreDown()
    {
        int size = 0;
        if (diffObjectList != null)
        {
            size = diffObjectList.size();
        }
        // True while rows remain past the visible page, e.g. 45 rows with startIndex 20 give 45 >
        // 40, true; with startIndex 25 they give 45 > 45, false.
        return (size > (startIndex + DifferenceConstants.MAX_ROW));
    }
    
    public void setSelectAllItem(int select)
    {
        selectAllItem = select;
    }
    
    public int getSelectAllItem()
    {
        return selectAllItem;
    }
    
    public void updateSelectAllItem()
    {
        // Only state 2 changes, to 1; states 0 and 1 are left as they are.
        if (selectAllItem == 2)
        {
            selectAllItem = 1;
        }
    }
    
    public void setSortMode(int newSortMode)
    {
        this.sortMode = newSortMode;
    }
    
    public int getSortMode()
    {
        return sortMode;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    public DiffObject getSelectedObject()
    {
        DiffObject result = null;
        if (diffObjectList != null && selectedItem > -1)
        {
            // selectedItem must be below the list size, otherwise List.get throws
            // IndexOutOfBoundsException, e.g. after the list is replaced with a shorter one.
            result = diffObjectList.get(selectedItem);
        }
        return result;
    }
}
