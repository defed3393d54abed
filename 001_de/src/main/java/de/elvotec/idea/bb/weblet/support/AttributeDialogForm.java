package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Container class for the definition and exchange of attribute dialogue element. <br>
 * <br>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeDialogForm
{
    /** Display name of the default tabulator */
    private String defaultTab = null;

    /** Key of the message to be displayed as return message */
    private String returnMessageDialogKey = null;

    /** Key of the dialogue form */
    private String dialogKey = null;

    /** Prefix of the dialogue key */
    private String dialogKeyPrefix = null;

    /** Title string of the edit window */
    private String titleOfEditWindow = null;

    /** Title string of the list window */
    private String titleOfListWindow = null;

    /*
     * ---------------------------------------------------------------------------------------
     * Accessor methods
     */
    /**
     * Returns the key of the dialogue form
     * 
     * @return key of the dialogue form
     */
    public String getDialogKey()
    {
        return dialogKey;
    }

    /**
     * Returns the key prefix of the dialogue form
     * 
     * @return key prefix of the dialogue form
     */
    public String getDialogKeyPrefix()
    {
        return dialogKeyPrefix;
    }

    /**
     * Returns the window title string for the edit forms
     * 
     * @return title string for the edit forms
     */
    public String getEditWindowTitle()
    {
        return titleOfEditWindow;
    }

    /**
     * Returns the window title string for the list forms
     * 
     * @return title string for the list forms
     */
    public String getListWindowTitle()
    {
        return titleOfListWindow;
    }

    /**
     * Returns the name of the default tabulator
     * 
     * @return name of the default tabulator
     */
    public String getDefaultTabulator()
    {
        return defaultTab;
    }

    /*
     * ---------------------------------------------------------------------------------------
     * Setter methods
     */
    /**
     * Set the key of the message to be displayed as return message
     * 
     * @param aReturnMessageDialogKey Key of the message to be displayed as return message
     */
    public void setReturnMessageDialogKey(final String aReturnMessageDialogKey)
    {
        this.returnMessageDialogKey = aReturnMessageDialogKey;
    }

    /**
     * Returns the key of the message to be displayed as return message
     * 
     * @return {@link String} Key of the message to be displayed as return message
     */
    public String getReturnMessageDialogKey()
    {
        return returnMessageDialogKey;
    }

    /**
     * Set the given <code>aTabName</code> as default tabulator
     * 
     * @param aTabName given name as default tabulator
     */
    public void setDefaultTabulator(final String aTabName)
    {
        this.defaultTab = aTabName;
    }

    /**
     * Sets the title string of the edit window
     * 
     * @param aTitle title string of the edit window
     */
    public void setEditWindowTitle(final String aTitle)
    {
        titleOfEditWindow = aTitle;
    }

    /**
     * Sets the title string of the list window
     * 
     * @param aTitle title string of the list window
     */
    public void setListWindowTitle(final String aTitle)
    {
        titleOfListWindow = aTitle;
    }

    /**
     * Sets the key of the dialogue form. The prefix is the part up to and including the first '_', otherwise the
     * first three characters.
     * 
     * @param aKey the key of the dialogue form
     */
    public void setDialogKey(final String aKey)
    {
        // A null key is ignored and keeps the previous key and prefix.
        if (aKey != null)
        {
            this.dialogKey = aKey;
            // The prefix is reset so an older value never survives a key that yields none.
            dialogKeyPrefix = null;
            int index = dialogKey.indexOf('_');
            // index > 0 excludes a leading underscore, e.g. "ATT_EDIT" gives "ATT_", "_X" falls
            // through.
            if (index > 0)
            {
                dialogKeyPrefix = dialogKey.substring(0, index + 1);
            }
            else if (dialogKey.length() > 2)
            {
                dialogKeyPrefix = dialogKey.substring(0, 3);
            }
        }
    }
}
