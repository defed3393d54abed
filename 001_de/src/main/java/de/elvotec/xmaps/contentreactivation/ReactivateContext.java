package de.elvotec.xmaps.contentreactivation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.version.VersionPage;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to keep the reactivation search parameters and versions in the session.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReactivateContext implements Serializable {

  private static final long serialVersionUID = -6826079798383094057L;

  private String project;

  private String creator;

  private String comment;

  private java.util.Date dateFrom;

  private java.util.Date dateTo;

  private String contentPath;

  private int searchType;

  private int selectedIndex;

  /**
   * Raw list of Version objects; getVersion casts each entry back to Version.
   */
  private List versionList;

  private VersionPage versionPage;

  private boolean isLockedContent;

  private int counter;

  /**
   * The project id is fixed for the life of the context; init sets the search defaults.
   */
  public ReactivateContext(String prjID) {
    project = prjID;
    this.init();
  }

  /**
   *  Initialization method for members.
   */
  private void init() {
    creator = null;
    comment = null;
    dateFrom = null;
    dateTo = null;
    contentPath = null;
    // Search type 1 is also the fallback used by updateParameters when the parameter is missing.
    searchType = 1;
    // -1 means that no version is selected.
    selectedIndex = -1;
    versionList = new ArrayList();
    isLockedContent = false;
    versionPage = null;
    counter = 0;
  }

  /**
   * Resets the version list, version page, selection, counter and locked state.
   */
  public void reset() {
    versionPage = null;
    isLockedContent = false;
    selectedIndex = -1;
    versionList = new ArrayList();
    counter = 0;
  }

  /**
   * Returns the project id.
   *
   * @return String
   */
  public String getProject() {
    return project;
  }

  /**
   * Returns creator.
   *
   * @return String
   */
  public String getCreator() {
    return creator;
  }

  /**
   * Returns comment.
   *
   * @return String
   */
  public String getComment() {
    return comment;
  }

  /**
   * Returns dateFrom.
   *
   * @return Date
   */
  public Date getDateFrom() {
    return dateFrom;
  }

  /**
   * Returns dateTo.
   *
   * @return Date
   */
  public Date getDateTo() {
    return dateTo;
  }

  public void setSelectedIndex(int idx) {
    this.selectedIndex = idx;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Sets the dates in the session.
   *
   * @param session WebletSession
   */
  public void setPeriodToSession(WebletSession session) {
    if (dateFrom != null) {
      session.putValue("idea.period.datefrom", dateFrom);
    }
    if (dateTo != null) {
      session.putValue("idea.period.dateto", dateTo);
    }
  }

  /**
   * Takes the dates from the session.
   *
   * @param session WebletSession
   */
  public void setPeriod(WebletSession session) {
    // Both dates are taken out of the session, so a second call without a new put sets them to
    // null.
    dateFrom = (Date) session.removeValue("idea.period.datefrom");
    dateTo = (Date) session.removeValue("idea.period.dateto");
  }

  /**
   * Sets the dateFrom in the session.
   *
   * @param session WebletSession
   */
  public void setDateToSession(WebletSession session) {
    if (dateFrom != null) {
      session.putValue("idea.calendar.date", dateFrom);
    }
  }

  /**
   * Sets the date from the session.
   *
   * @param session WebletSession
   */
  public void setDate(WebletSession session) {
    // The value is removed from the session, so the date is read only once; a missing entry clears
    // dateFrom.
    dateFrom = (Date) session.removeValue("idea.calendar.date");
  }

  /**
   * update parameters.
   *
   * @param req DSWebletRequest
   */
  public void updateParameters(DSWebletRequest req) {
    // Missing parameters overwrite the earlier values with null; the search type falls back to 1.
    creator = req.getParameter(ReactivateConstants.PARAM_CREATOR);
    comment = req.getParameter(ReactivateConstants.PARAM_COMMENT);
    contentPath = req.getParameter(ReactivateConstants.PARAM_CONTENTID);
    searchType = req.getParameterAsInt(ReactivateConstants.PARAM_SEARCHTYPE, 1);
  }

  /**
   * Returns the contentPath.
   *
   * @return String
   */
  public String getContentPath() {
    return contentPath;
  }

  /**
   * Return the current searchType
   *
   * @return int
   */
  public int getSearchType() {
    return searchType;
  }

  /**
   * Set dateFrom.
   *
   * @param dateFrom Date
   */
  public void setDateFrom(Date dateFrom) {
    this.dateFrom = dateFrom;
  }

  public void addVersion(Version version) {
    this.versionList.add(version);
  }

  public List getVersionList() {
    return this.versionList;
  }

  public void clearVersionList() {
    // A new list is assigned instead of clearing the old one, so lists handed out earlier keep
    // their entries.
    this.versionList = new ArrayList();
  }

  /**
   * Returns the version at the given index, or the selected version if the index is negative.
   *
   * @param idx index in the version list
   * @return the version, or null if neither an index nor a selection is set
   */
  public Version getVersion(int idx) {
    Version result = null;
    // A non-negative index takes precedence over the selection; an index outside the list throws
    // IndexOutOfBoundsException.
    if (idx > -1) {
      result = (Version) this.versionList.get(idx);
    } else if (this.selectedIndex > -1) {
      result = (Version) this.versionList.get(this.selectedIndex);
    }
    return result;
  }

  /**
   * set, if content is locked or not
   *
   * @param aIsLockedContent boolean
   */
  public void setLockedContent(boolean aIsLockedContent) {
    this.isLockedContent = aIsLockedContent;
  }

  /**
   * Returns, if content is locked or not
   *
   * @return boolean
   */
  public boolean isLockedContent() {
    return this.isLockedContent;
  }

  /**
   * setVersionPage
   * @param aVersionPage
   */
  public void setVersionPage(VersionPage aVersionPage) {
    this.versionPage = aVersionPage;
  }

  /**
   * getVersionPage
   * @return the version page
   */
  public VersionPage getVersionPage() {
    return this.versionPage;
  }

  /**
   * setCounter
   * @param count
   */
  public void setCounter(int count) {
    this.counter = count;
  }

  /**
   * getCounter
   * @return the counter
   */
  public int getCounter() {
    return this.counter;
  }
}
