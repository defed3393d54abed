/*
 * Holds, unchanged after construction, the form definition title, panel title and help id for the
 * list component weblet, in a serializable form.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListComponentWebletData implements Serializable {

  private static final long serialVersionUID = 2414116923342529065L;

  private String webFormDefinitionTitle;
  private String panelTitle;
  private String helpId;


  public ListComponentWebletData(String webFormDefinitionTitle, String panelTitle, String helpId) {
    this.webFormDefinitionTitle = webFormDefinitionTitle;
    this.panelTitle = panelTitle;
    this.helpId = helpId;
  }

  public String getHelpId() {
    return helpId;
  }

  public String getPanelTitle() {
    return panelTitle;
  }

  public String getWebFormDefinitionTitle() {
    return webFormDefinitionTitle;
  }

}
