/*
 * Builds a version-information panel: an outer 300-pixel table with a background image, whose
 * single cell stacks a version table, an optional title table, an optional module list and an
 * optional button bound to self.close. buildInfo wraps that panel in a full HTML document with
 * header, stylesheet, script and title, and returns the markup as a string. The WebForm passed to
 * setWebForm inserts rows via setRow and must be set before either method runs, because both
 * dereference it without a null check.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlBodyNode;
import de.elvotec.mlsupport.ml.html.HtmlDocumentNode;
import de.elvotec.mlsupport.ml.html.HtmlHeadNode;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;

/**
 * The WebFormInfo allows to perform an information webpage with the version informations.
 * 
 * @version $Revision: 1.21 $
 */
@RevisionInfo(revision = "$Revision: 1.21 $", name = "")
public final class WebFormInfo extends WebFormElement 
{
    private static final long serialVersionUID = -2483142300089503570L;
    
    private WebForm form;
    /**
     * Each row holds a module name at index 0 and a marker at index 1; a null marker shows the
     * module as inactive.
     */
    private String[][] module;
    private String version;
    private String title;
    /**
     * Stored by the constructor, but never read by the shown rendering code.
     */
    private String suiteValue;
    private String actionValue;

    private static String BACKGROUND_IMAGE = "image.bg.info.dialog";
    
    public WebFormInfo(String aVersion, String aTitle, String aSuiteValue)
    {
       version = aVersion;
       title = aTitle;
       suiteValue = aSuiteValue;
       
       form = null;
       module = (String[][]) null;
       actionValue = null;
    }

    public void setWebForm(WebForm aForm)
    {
        form = aForm;
    }    
    
    public void setActionValue(String aActionValue)
    {
        actionValue = aActionValue;
    }

    public void setTitle(String aTitle)
    {
       title = aTitle;
    }
    
    public void setModule(String[][] aModule)
    {
       module = aModule;
    }

    /**
     * Appends nothing when no modules are set; otherwise it appends a full-width table with one
     * row per module, in array order, framed by setRow calls before and after.
     */
    private void getModuleTable(HtmlTableDataNode outData)
    {
        HtmlTableRowNode moduleRow;
        HtmlTableDataNode moduleData;
        HtmlTableNode moduleTable = null; 

       if (module != null)
       {
          moduleTable = new HtmlTableNode(-1, -1, 0, null);
          moduleTable.setWidthInPercent(100);

          form.setRow(moduleTable, null, null, false, "3", 3, 1, 2, -1);
          
          String img, css;
          for (int i = 0, len = module.length; i < len; i++) 
          {
              // A null marker gives the shim image with class moduleInfoInAct; any non-null marker
              // gives image.final with class moduleInfo.
              if (module[i][1] == null) {
            	  img = "shim";
            	  css = "moduleInfoInAct";
              } else {
            	  img = "image.final";
            	  css = "moduleInfo";
              }
              moduleRow = moduleTable.createRow();
              // Each status icon is 19 by 19, centred in a 30-wide first cell, with the module
              // name in the second cell.
              moduleData = moduleRow.createData(new HtmlImageNode(buildSource(img), null, 19, 19));
              moduleData.setWidth(30);
              moduleData.setHAlign(1);
       	  
              moduleData = moduleRow.createData(module[i][0]);
              moduleData.setClass(css);
          }
          form.setRow(moduleTable, null, null, false, "10", 10, 1, 2, -1);
          
          outData.appendChild(moduleTable);
       }            
    }
    
    /**
     * Builds the version info html page.
     * 
     * @return the html info page
     */
    public String buildInfo()
    {
       HtmlDocumentNode doc = new HtmlDocumentNode();
       HtmlHeadNode head = doc.createHead();
       // The head returned by createHeader is the one that receives the stylesheet, script and
       // title.
       head = WebFormUtils.createHeader(head, "Info");
       WebFormUtils.setStyleSheetBlob(head, "licensestyle.css");
       WebFormUtils.setScriptBlob(head, "navigscript.js");
       head.appendChild(new HtmlNode("TITLE").append("OpenText"));
       
       HtmlBodyNode body = new HtmlBodyNode();
       doc.appendChild(body);
       
       // The body holds only the panel built by getHtmlNode.
       body.appendChild(getHtmlNode());
       
       return doc.toString();
    }
    
    public HtmlNode getHtmlNode()
    {
        HtmlTableNode outTable = new HtmlTableNode(0, 0, 0, null);
        outTable.setBackgroundColor(""); 
        String bgImage = BACKGROUND_IMAGE;
        // The background image is set through an inline style so that it does not repeat.
        outTable.setAttribute("style", "background-image:url("+buildSource(bgImage)+");background-repeat:no-repeat;");
        outTable.setAttribute("valign", "middle");
        outTable.setWidth(300);
        
        HtmlTableRowNode outRow = outTable.createRow();
        HtmlTableDataNode outData = outRow.createData();

        // version info
        HtmlTableNode versionTable = new HtmlTableNode(-1, -1, 0, null);
        versionTable.setWidthInPercent(100);

        // The version row is placed between two setRow calls on the same table.
        form.setRow(versionTable, null, null, false, "100", 100, 1, 2, -1);
        HtmlTableRowNode versionRow = versionTable.createRow();
        versionRow.setHeight(10);
        HtmlTableDataNode versionData = versionRow.createData(version);
        versionData.setClass("versionInfo");

        // An empty second cell pairs with the version cell.
        versionRow.createData("");
        
        form.setRow(versionTable, null, null, false, "10", 10, 1, 2, -1);
        
        HtmlTableNode serverTable = null;
        // The title section is built only when a title is set; setTitle(null) removes it.
        if (title != null) {
            serverTable = new HtmlTableNode(-1, -1, 0, null);
            serverTable.setWidthInPercent(100);

            // setRow returns the row it adds; the title cell and a 5-by-1 shim image cell are
            // placed in it.
            HtmlTableRowNode serverRow = form.setRow(serverTable, null, null, false, null, 1, 5, -1, -1); 
            HtmlTableDataNode serverData = serverRow.createData(title);
            serverData.setClass("moduleHeader");
            serverRow.createData(new HtmlImageNode(buildSource("shim"), null, 5, 1));
        }            
            
        // action
        HtmlTableNode actionTable = null;
        
        if (actionValue != null) {
            actionTable = new HtmlTableNode(-1, -1, 0, null);
            actionTable.setWidthInPercent(100);
            
            HtmlTableRowNode actionRow = actionTable.createRow();
            HtmlImageNode img = new HtmlImageNode(buildSource("image.action.ok"), null, -1, -1);
            // The self.close handler is set on this element before getButtonsTable is called; the
            // button uses image.action.ok and actionValue as both its alternate text and its
            // label.
            setEventHandler("onClick", "self.close", null);
            HtmlTableDataNode actionData = actionRow.createData(getButtonsTable("infoLicense", actionValue, actionValue, img));
            
            actionData.setHAlign(2);
            actionRow.createData("");
        
            form.setRow(actionTable, null, null, false, "10", 10, 1, 2, -1);
        }
            
        // The sections are appended in a fixed order: version, title, modules, action; absent
        // sections are skipped.
        outData.appendChild(versionTable);
        if (serverTable != null)
            outData.appendChild(serverTable);
        if (module != null)
        {
            getModuleTable(outData);
        }
        if (actionTable != null)
        {
            outData.appendChild(actionTable);
        }
        
        return outTable;
    }
}
