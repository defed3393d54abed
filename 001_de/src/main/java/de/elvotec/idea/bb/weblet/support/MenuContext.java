/*
 * Holds navigation and menu state, most of it stored separately for each section name.
 * setSectionName chooses the current section, and the anchor, active item, method name, weblet and
 * child-display accessors all read and write the entry for that section. Call setSectionName
 * before them, or they use the null key. The project, alias, preview, unlock and navigation-flag
 * values are shared across sections. The menu Attribute is transient, so it is not serialized.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 68913 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class MenuContext implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Maps each section name to that section's child-display map. getDisplayChildrenStatus creates
   * entries on demand.
   */
  private final Map<String, Map<String, String>> displayChildrenStatus;
  private String section;
  /**
   * -1 is the initial value and the only value for which isNavigationActive returns true.
   */
  private int navigationFlag;
  private final Map<String, String> menuAnchors;
  private final Map<String, String> methodNames;
  private final Map<String, String> activeItems;
  private final Map<String, String> weblets;
  private String project;
  private String defaultProject;
  private String webletAlias;
  private boolean isPreview;
  /**
   * Transient, so it is null after deserialization, which means the section's own menu is used.
   */
  private transient Attribute menuAttribute;
  private boolean unlockKey;

  public MenuContext() {
    this.displayChildrenStatus = new HashMap();
    this.navigationFlag = -1;
    this.isPreview = false;
    this.menuAnchors = new HashMap();
    this.activeItems = new HashMap();
    this.methodNames = new HashMap();
    this.weblets = new HashMap();
  }

  public void setProject(String aProject) {
    this.project = aProject;
  }

  public String getProject() {
    return this.project;
  }

  public void setDefaultProject(String defProject) {
    this.defaultProject = defProject;
  }

  public String getDefaultProject() {
    return this.defaultProject;
  }

  public void setWebletAlias(String aWebletAlias) {
    this.webletAlias = aWebletAlias;
  }

  public String getWebletAlias() {
    return this.webletAlias;
  }

  public Map<String, String> getDisplayChildrenStatus() {
    // computeIfAbsent stores the new empty map, so changes the caller makes to the returned map
    // stay in the context for this section. HashMap also accepts a null section as the key.
    Map<String, String> result = this.displayChildrenStatus.computeIfAbsent(this.section, f -> {
      return new HashMap();
    });
    return result;
  }

  public boolean isNavigationActive() {
    return this.navigationFlag == -1;
  }

  public void setNavigationFlag(int nf) {
    this.navigationFlag = nf;
  }

  public int getNavigationFlag() {
    return this.navigationFlag;
  }

  /**
   * Returns true when the stored flag differs from the argument. For example, stored -1 and
   * argument 0 gives true.
   */
  public boolean isNavigationFlagChanged(int nfc) {
    return this.navigationFlag != nfc;
  }

  /**
   * Switches the key used by every per-section getter and setter. Values stored under other
   * sections are kept and return when that section is selected again.
   */
  public void setSectionName(String sec) {
    this.section = sec;
  }

  public String getSectionName() {
    return this.section;
  }

  public void setMenuAnchor(String ma) {
    // The anchor is stored under the current section. Called before setSectionName, it is stored
    // under the null key.
    this.menuAnchors.put(this.section, ma);
  }

  public String getMenuAnchor() {
    return this.menuAnchors.get(this.section);
  }

  public void setActiveItem(String item) {
    this.activeItems.put(this.section, item);
  }

  public String getActiveItem() {
    return this.activeItems.get(this.section);
  }

  /**
   * Sets the menu shown in the navigation instead of the one of the section; null for the menu of
   * the section.
   */
  public void setMenuAttribute(Attribute aMenuAttribute) {
    this.menuAttribute = aMenuAttribute;
  }

  public Attribute getMenuAttribute() {
    return this.menuAttribute;
  }

  /**
   * Marks that the system keys of the encryption must be unlocked by an administrator.
   */
  public void setUnlockKey(boolean aUnlockKey) {
    this.unlockKey = aUnlockKey;
  }

  public boolean isUnlockKey() {
    return this.unlockKey;
  }

  public void setIsPreview(boolean preview) {
    this.isPreview = preview;
  }

  public boolean isPreview() {
    return this.isPreview;
  }

  public String getMethodName() {
    return this.methodNames.get(this.section);
  }

  public void setMethodName(String methodName) {
    this.methodNames.put(this.section, methodName);
  }

  public void setWeblet(String weblet) {
    this.weblets.put(this.section, weblet);
  }

  public String getWeblet() {
    return this.weblets.get(this.section);
  }
}
