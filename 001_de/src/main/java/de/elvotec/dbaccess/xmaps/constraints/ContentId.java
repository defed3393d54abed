/*
 * Immutable holder naming one content item by project, content path, locale and locale policy,
 * optionally with a constraint and a scheduling window given as strings. Every field is final and
 * set once in the seven-argument constructor, to which the shorter constructor delegates. The
 * getters return the stored values unchanged, and toString lists all seven.
 */
package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentId {
  private final String project;
  private final String contentPath;
  private final Locale locale;
  private final String localePolicy;

  private final String constraint;
  private final String scheduledFrom;
  private final String scheduledTo;


  /**
   * Leaves constraint, scheduledFrom and scheduledTo null, so callers of those getters must handle
   * null.
   */
  public ContentId(String project, String contentPath, Locale locale, String localePolicy) {
    this(project, contentPath, locale, localePolicy, null, null, null);
  }

  public ContentId(String project, String contentPath, Locale locale, String localePolicy, String constraint, String scheduledFrom, String scheduledTo) {
    this.project = project;
    this.contentPath = contentPath;
    this.locale = locale;
    this.localePolicy = localePolicy;

    this.constraint = constraint;
    this.scheduledFrom = scheduledFrom;
    this.scheduledTo = scheduledTo;
  }

  public String getProject() {
    return this.project;
  }

  public String getContentPath() {
    return this.contentPath;
  }

  public Locale getLocale() {
    return this.locale;
  }

  public String getLocalePolicy() {
    return this.localePolicy;
  }

  public String getConstraint() {
    return this.constraint;
  }

  public String getScheduledFrom() {
    return this.scheduledFrom;
  }

  public String getScheduledTo() {
    return this.scheduledTo;
  }

  /**
   * Null fields print as "null" through string concatenation rather than failing.
   */
  public String toString() {
    return "ContentId(project=" + getProject() + ", contentPath=" + getContentPath() + ", locale=" + getLocale() + ", localePolicy=" + getLocalePolicy() + ", constraint=" + getConstraint() + ", scheduledFrom=" + getScheduledFrom() + ", scheduledTo=" + getScheduledTo() + ")";
  }
}
