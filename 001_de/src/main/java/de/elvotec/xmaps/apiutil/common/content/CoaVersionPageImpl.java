package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.version.CoaVersion;
import de.elvotec.api.common.version.CoaVersionPage;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;

import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link CoaVersionPage}.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaVersionPageImpl implements CoaVersionPage
{

   /**
    * The class declares a serialVersionUID, but it holds a session and a DBIdent whose
    * serializability is defined elsewhere.
    */
   private static final long serialVersionUID = 1L;

   private CoaSession coaSession;
   private DBIdent dbIdent;
   private String path;
   private int entriesPerPage;
   private boolean hasNext;
   private boolean hasPrevious;
   private List<CoaVersion> versions;
   private CoaVersion offset;
   private boolean ascending;


   /**
    * Constructor for a version page handle
    *
    * @param dbIdent
    *           project database name
    * @param path
    *           path of the content or for the folder itself
    * @param coaSession
    * @param entriesPerPage
    *           the entries to return per page, should be greater 0
    */
   public CoaVersionPageImpl(DBIdent dbIdent, String path, CoaSession coaSession, int entriesPerPage)
   {
      this.coaSession = coaSession;
      this.dbIdent = dbIdent;
      this.path = path;
      this.entriesPerPage = entriesPerPage;
      // A new handle starts at the first page, with no offset version and ascending order.
      this.offset = null;
      this.ascending = true;
   }

   /**
    * Only db, path, session and page size are copied; offset, order, versions and the
    * next/previous flags start fresh.
    */
   public CoaVersionPageImpl(CoaVersionPageImpl versionPage)
   {
      this(versionPage.getDbIdent(), versionPage.getPath(), versionPage.getCoaSession(), versionPage.getEntriesPerPage());
   }

   @Override
   public Iterator<CoaVersion> iterator()
   {
      // versions stays null until setVersions is called, so iterating earlier throws
      // NullPointerException.
      return versions.iterator();
   }

   /**
    * Reports the same flag as isHasNext.
    */
   public boolean hasNext()
   {
      return hasNext;
   }

   public boolean hasPrevious()
   {
      return hasPrevious;
   }

   /**
    * @return the coaSession
    */
   CoaSession getCoaSession()
   {
      return coaSession;
   }

   /**
    * @param coaSession
    *           the coaSession to set
    */
   void setCoaSession(CoaSession coaSession)
   {
      this.coaSession = coaSession;
   }

   /**
    * @return the dbIdent
    */
   DBIdent getDbIdent()
   {
      return dbIdent;
   }

   /**
    * @param dbIdent
    *           the dbIdent to set
    */
   void setDbIdent(DBIdent dbIdent)
   {
      this.dbIdent = dbIdent;
   }

   /**
    * @return the entriesPerPage
    */
   int getEntriesPerPage()
   {
      return entriesPerPage;
   }

   /**
    * @param entriesPerPage
    *           the entriesPerPage to set
    */
   void setEntriesPerPage(int entriesPerPage)
   {
      this.entriesPerPage = entriesPerPage;
   }

   /**
    * @return the hasNext
    */
   boolean isHasNext()
   {
      return hasNext;
   }

   /**
    * @param hasNext
    *           the hasNext to set
    */
   void setHasNext(boolean hasNext)
   {
      this.hasNext = hasNext;
   }

   /**
    * @return the hasPrevious
    */
   boolean isHasPrevious()
   {
      return hasPrevious;
   }

   /**
    * @param hasPrevious
    *           the hasPrevious to set
    */
   void setHasPrevious(boolean hasPrevious)
   {
      this.hasPrevious = hasPrevious;
   }

   /**
    * @return the path
    */
   String getPath()
   {
      return path;
   }

   /**
    * @param path
    *           the path to set
    */
   void setPath(String path)
   {
      this.path = path;
   }

   /**
    * @return the versions
    */
   public List<CoaVersion> getVersions()
   {
      // Returns the stored list itself, so changes made by the caller are visible through
      // iterator().
      return versions;
   }

   /**
    * @param versions
    *           the versions to set
    */
   void setVersions(List<CoaVersion> versions)
   {
      this.versions = versions;
   }

   /**
    * @return the ascending
    */
   boolean isAscending()
   {
      return ascending;
   }

   /**
    * @param ascending
    *           the ascending to set
    */
   void setAscending(boolean ascending)
   {
      this.ascending = ascending;
   }

   /**
    * @return the offset version
    *
    */
   CoaVersion getOffset()
   {
      return offset;
   }

   /**
    * @param offset
    *           the offset version to start
    */
   void setOffset(CoaVersion offset)
   {
      this.offset = offset;
   }

}
