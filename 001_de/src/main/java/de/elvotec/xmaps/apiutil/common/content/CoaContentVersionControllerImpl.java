/*
 * Exposes a content's version history in the project's archive: deleting, reading and counting
 * versions, and paging through them. Each content has a final stream and a draft stream of
 * versions. A version id string names a final version by its number and a draft version by that
 * number prefixed with "*". The words "final", "draft" and "0" address the current content instead
 * of an archived version. Paths are first resolved through getContentPath. The paging methods copy
 * a page, set its direction and offset, and rebuild it in fillPage, which merges both streams with
 * drafts placed ahead of finals.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentVersion;
import de.elvotec.api.common.content.CoaContentVersionController;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.version.CoaVersion;
import de.elvotec.api.common.version.CoaVersionPage;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectNotFoundException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.db.access.manager.version.VersionFilter;
import de.elvotec.db.access.manager.version.VersionPage;
import de.elvotec.db.access.manager.version.VersionPageImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.version.ChangeSet;
import de.elvotec.dbaccess.idea.version.UniqueUrn;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.version.VersionService;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentVersionControllerImpl implements CoaContentVersionController {

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static CoaContentVersionControllerImpl instance = new CoaContentVersionControllerImpl();

    private CoaContentVersionControllerImpl() {
    }

    public static CoaContentVersionController getInstance() {
        return instance;
    }

    @Override
    public void deleteCoaVersion(CoaSession coaSession, String projectName, String contentPath, String versionId) throws ObjectNotFoundException, AccessNotGrantedException, LockNotGrantedException {
        // These keywords act on the current content through CoaContentController, not on archived
        // versions, and are matched case-sensitively here, while getCoaContent ignores case for
        // "final" and "draft".
        if ("final".equals(versionId) || "draft".equals(versionId) || "0".equals(versionId)) {
            CoaContentController ccc = CoaContentControllerFactoryInternal.getCoaContentController();
            // For "0" the status stays 0 and the overload without a status is used; "final" and
            // "draft" pass 1 and 2 to the status overload.
            int contentStatus = 0;
            if ("final".equals(versionId)) {
                contentStatus = 1;
            } else if ("draft".equals(versionId)) {
                contentStatus = 2;
            }
            if (contentStatus == 0) {
                ccc.deleteCoaContent(coaSession, projectName, contentPath);
            } else {
                ccc.deleteCoaContent(coaSession, projectName, contentPath, contentStatus);
            }
        } else {
            boolean finalVersion = true;
            // A leading "*" selects the draft stream, so "*5" deletes draft version 5 and "5"
            // deletes final version 5; a non-numeric rest makes parseInt throw
            // NumberFormatException to the caller.
            if (versionId.startsWith("*")) {
                finalVersion = false;
                versionId = versionId.substring(1);
            }
            int versionIdInt = Integer.parseInt(versionId);
            Session ioletSession = CoaControllerHelper.getSession(coaSession);
            // In uniqueness projects the stored path of the content replaces the given one; null
            // means the content could not be read, which is reported as not found.
            contentPath = getContentPath(coaSession, projectName, contentPath);
            if (contentPath == null) {
                throw new ObjectNotFoundException("projectName=" + projectName + " contentPath is <null> not found");
            }
            // Versions live in the project's archive database, so every lookup in this class goes
            // through DBIdent.getArchive.
            DBIdent dbIdent = DBIdent.getArchive(DBIdent.getProject(projectName));
            VersionService vs = ControllerFactory.getVersionController(dbIdent);
            URN urn = new StandardContentURN(projectName, contentPath, finalVersion ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY);
            try {
                vs.deleteVersion(ioletSession, urn, versionIdInt);
            } catch (NoSuchObjectException ex) {
                throw new ObjectNotFoundException("projectName=" + projectName + " contentPath=" + contentPath + " not found");
            }
        }
    }

    /**
     * Asks the version service for the change-set count once per status URN and adds the two
     * numbers; returns 0 when the path cannot be resolved, without touching the archive.
     */
    public int getVersionCount(CoaSession coaSession, String projectName, String contentPath) throws AccessNotGrantedException {
        Session session = CoaControllerHelper.getSession(coaSession);

        int changeSetCount = 0;

        contentPath = getContentPath(coaSession, projectName, contentPath);
        if (contentPath != null) {
            DBIdent dbIdent = DBIdent.getArchive(DBIdent.getProject(projectName));
            VersionService vs = ControllerFactory.getVersionController(dbIdent);
            URN urn = new StandardContentURN(projectName, contentPath, ContentStatus.FINALONLY);
            int changeSetCountDraft = vs.getChangeSetCount(session, urn);
            urn = new StandardContentURN(projectName, contentPath, ContentStatus.DRAFTONLY);
            int changeSetCountFinal = vs.getChangeSetCount(session, urn);
            changeSetCount = changeSetCountDraft + changeSetCountFinal;
        }
        return changeSetCount;
    }

    /**
     * Only projects for which getProjectUniquess is true need this: the content is read with
     * argument 4 and its own getPath is returned, or null if nothing was read; for other projects
     * the given path comes back unchanged, with no read.
     */
    private String getContentPath(CoaSession coaSession, String projectName, String contentPath) throws AccessNotGrantedException {
        String result = contentPath;
        // check if the project is an uniquess project
        // if so, then the content has to be read to get the real contentPath
        if (ProjectPropertyUtils.getProjectUniquess(projectName)) {
            result = null;
            CoaContentController coaContentController = CoaContentControllerFactoryInternal.getCoaContentController();
            CoaContent content = coaContentController.readCoaContent(coaSession, projectName, contentPath, 4);
            if (content != null) {
                result = content.getPath();
            }
        }
        return result;
    }

    @Override
    public CoaContent getCoaContent(CoaSession coaSession, String projectName, String contentPath, String version) throws AccessNotGrantedException {
        CoaContent result = null;

        // Keyword versions read the current content through CoaContentController with the
        // arguments 4, 1 and 2; every other string is treated as an archived version id.
        if ("0".equals(version)) {
            CoaContentController ccc = CoaContentControllerFactoryInternal.getCoaContentController();
            result = ccc.readCoaContent(coaSession, projectName, contentPath, 4);
        } else if ("final".equalsIgnoreCase(version)) {
            CoaContentController ccc = CoaContentControllerFactoryInternal.getCoaContentController();
            result = ccc.readCoaContent(coaSession, projectName, contentPath, 1);
        } else if ("draft".equalsIgnoreCase(version)) {
            CoaContentController ccc = CoaContentControllerFactoryInternal.getCoaContentController();
            result = ccc.readCoaContent(coaSession, projectName, contentPath, 2);
        } else {
            // A malformed id such as "abc" or a bare "*" makes parseInt throw; the exception is
            // printed to Console.ignore and the method returns null, the same result as an
            // unresolved path or a missing version.
            try {
                boolean finalVersion = true;
                if (version.startsWith("*")) {
                    finalVersion = false;
                    version = version.substring(1);
                }
                int versionId = Integer.parseInt(version);
                Session session = CoaControllerHelper.getSession(coaSession);

                contentPath = getContentPath(coaSession, projectName, contentPath);
                if (contentPath != null) {
                    DBIdent dbIdent = DBIdent.getArchive(DBIdent.getProject(projectName));
                    VersionService vs = ControllerFactory.getVersionController(dbIdent);
                    URN urn = new StandardContentURN(projectName, contentPath, finalVersion ? ContentStatus.FINALONLY
                            : ContentStatus.DRAFTONLY);
                    // The archived object is cast to StandardContent and wrapped together with the
                    // session in a CoaContentImpl.
                    StandardContent content = (StandardContent) vs.readVersion(session, urn, versionId);
                    if (content != null) {
                        result = new CoaContentImpl(content, coaSession);
                    }
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace(Console.ignore);
            }
        }
        return result;
    }

    @Override
    public CoaVersionPage getFirstCoaVersionPage(CoaSession coaSession, String project, String path, int entriesPerPage)
            throws AccessNotGrantedException {
        DBIdent dbIdent = DBIdent.getArchive(DBIdent.getProject(project));
        // The page starts with the caller's path and is switched to the resolved one; if none
        // resolves it is returned empty with hasNext false, and fillPage is never called.
        CoaVersionPageImpl coaVersionPage = new CoaVersionPageImpl(dbIdent, path, coaSession, entriesPerPage);
        String contentPath = getContentPath(coaSession, project, path);
        if (contentPath != null) {
            coaVersionPage.setPath(contentPath);

            fillPage(coaVersionPage);
        } else {
            coaVersionPage.setHasNext(false);
            coaVersionPage.setVersions(Collections.EMPTY_LIST);
        }
        return coaVersionPage;
    }

    /**
     * Rebuilds the version list and navigation flags of a page from its direction and offset.
     * Ascending pages read forward with nextPage, drafts first and then finals. Descending pages
     * read backward with lastPage or previousPage, finals first and then drafts prepended, so the
     * list is always drafts before finals. The page's entriesPerPage caps the whole list, with -1
     * meaning no cap. The flag in the reading direction turns true when a stream still holds
     * entries that were not taken.
     */
    private void fillPage(CoaVersionPageImpl coaVersionPage) {
        DBIdent dbIdent = coaVersionPage.getDbIdent();

        VersionService vs = ControllerFactory.getVersionController(dbIdent);

        List<CoaVersion> versions = new ArrayList<CoaVersion>();

        boolean hasPrevious = false;
        boolean hasNext = false;
        // Ascending covers first and next pages; the else branch covers last and previous pages.
        if (coaVersionPage.isAscending()) {
            if (coaVersionPage.getOffset() == null) {
                // first page final+draft
                URN urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.DRAFTONLY);
                VersionFilter versionFilter = new VersionFilter();
                versionFilter.setUrn(urn.toString());

                // create draftVersionPage
                VersionPageImpl draftVersionPage = new VersionPageImpl(dbIdent, versionFilter, coaVersionPage.getEntriesPerPage(), true, false, null);

                // With no offset nextPage yields the first draft entries; a null result simply
                // adds no drafts.
                draftVersionPage = (VersionPageImpl)vs.nextPage(draftVersionPage);

                if(draftVersionPage != null) {
                    hasNext = addVersions(versions, draftVersionPage, coaVersionPage.getEntriesPerPage(), -1)
                            | draftVersionPage.hasNext();
                }

                // create finalVersionPage
                urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.FINALONLY);
                versionFilter = new VersionFilter();
                versionFilter.setUrn(urn.toString());
                int entriesPerPage = coaVersionPage.getEntriesPerPage();
                // The final stream is asked for what still fits plus one, so the page can tell
                // whether more remain: with 10 per page and 4 drafts, 7 finals are fetched, 6 are
                // added and the seventh, left in the iterator, sets hasNext; if the drafts already
                // fill all 10, 1 final is fetched only to set hasNext. -1 stays unlimited.
                if (entriesPerPage != -1) {
                    entriesPerPage = Math.max(0, (1 + entriesPerPage - versions.size()));
                }
                VersionPageImpl finalVersionPage = new VersionPageImpl(dbIdent, versionFilter, entriesPerPage , true, false, null);

                finalVersionPage = (VersionPageImpl)vs.nextPage(finalVersionPage);

                if(finalVersionPage != null) {
                    // This assignment combines with the hasNext value from the draft stream, so
                    // either stream can set hasNext here.
                    hasNext |= addVersions(versions, finalVersionPage, coaVersionPage.getEntriesPerPage(), -1)
                        | finalVersionPage.hasNext();
                }
            } else {
                // any page final(+draft)
                hasPrevious = true;
                // Reaching a page through an offset means an earlier page exists, so hasPrevious
                // is set without a query; the offset is the last entry of the page moved from, and
                // its content status (-1 final, -2 draft) tells which stream it came from.
                CoaContentVersion offset = (CoaContentVersion) coaVersionPage.getOffset();

                // Drafts are read only when the offset is a draft; an offset on a final has every
                // draft before it in ascending order, so only finals can follow.
                if (offset.getContentStatus() == -2) {
                    // create draftVersionPage
                    URN urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.DRAFTONLY);
                    VersionFilter versionFilter = new VersionFilter();
                    versionFilter.setUrn(urn.toString());

                    List<Version> offsetVersions = createOffsetVersions(offset);

                    VersionPageImpl draftVersionPage = new VersionPageImpl(dbIdent, versionFilter, coaVersionPage.getEntriesPerPage(), true, false, offsetVersions);

                    draftVersionPage = (VersionPageImpl)vs.nextPage(draftVersionPage);

                    if(draftVersionPage != null) {
                        hasNext = addVersions(versions, draftVersionPage, coaVersionPage.getEntriesPerPage(), -1)
                                | draftVersionPage.hasNext();
                    }
                }

                // create finalVersionPage
                URN urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.FINALONLY);
                VersionFilter versionFilter = new VersionFilter();
                versionFilter.setUrn(urn.toString());

                // The final stream also gets an offset built from the offset entry, whose URN is
                // the draft URN when that entry is a draft.
                List<Version> offsetVersions = createOffsetVersions(offset);

                int entriesPerPage = coaVersionPage.getEntriesPerPage();
                if (entriesPerPage != -1) {
                    entriesPerPage = Math.max(0, (1 + entriesPerPage - versions.size()));
                }
                VersionPageImpl finalVersionPage = new VersionPageImpl(dbIdent, versionFilter, entriesPerPage,
                        true, false, offsetVersions);

                finalVersionPage = (VersionPageImpl)vs.nextPage(finalVersionPage);

                if(finalVersionPage != null) {
                    hasNext |= addVersions(versions, finalVersionPage, coaVersionPage.getEntriesPerPage(), -1)
                        | finalVersionPage.hasNext();
                }
            }
        } else {
            if (coaVersionPage.getOffset() == null) {
                // first page final+draft
                URN urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.FINALONLY);
                VersionFilter versionFilter = new VersionFilter();
                versionFilter.setUrn(urn.toString());

                // create finalVersionPage
                VersionPageImpl finalVersionPage = new VersionPageImpl(dbIdent, versionFilter, coaVersionPage.getEntriesPerPage(), true, false, null);

                // On the descending first page, lastPage gives the final stream's last entries,
                // which are appended in the iterator's order.
                finalVersionPage = (VersionPageImpl)vs.lastPage(finalVersionPage);

                if(finalVersionPage != null) {
                    // hasPrevious turns true if the final page had more entries than fit or the
                    // service reports earlier ones.
                    hasPrevious = addVersions(versions, finalVersionPage, coaVersionPage.getEntriesPerPage(), -1)
                            | finalVersionPage.hasPrevious();
                }

                // create draftVersionPage
                urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.DRAFTONLY);
                versionFilter = new VersionFilter();
                versionFilter.setUrn(urn.toString());

                int entriesPerPage = coaVersionPage.getEntriesPerPage();
                if (entriesPerPage != -1) {
                    entriesPerPage = Math.max(0, (1 + entriesPerPage - versions.size()));
                }

                VersionPageImpl draftVersionPage = new VersionPageImpl(dbIdent, versionFilter, entriesPerPage, true, false, null);

                draftVersionPage = (VersionPageImpl)vs.lastPage(draftVersionPage);

                if(draftVersionPage != null) {
                    // Index 0 makes addVersions reverse the draft page and insert each entry at
                    // the front: a page d1,d2 is reversed to d2,d1, and inserting d2 and then d1
                    // at 0 puts d1,d2 ahead of the finals in their original order, while a cap
                    // drops the earliest drafts first.
                    hasPrevious |= addVersions(versions, draftVersionPage, coaVersionPage.getEntriesPerPage(), 0)
                            | draftVersionPage.hasPrevious();
                }
            } else {
                // any page final(+draft)
                hasNext = true;
                // Moving backward from an offset implies a later page, so hasNext is set without a
                // query.
                CoaContentVersion offset = (CoaContentVersion) coaVersionPage.getOffset();
                // Finals are read only when the offset is a final; an offset on a draft has only
                // drafts before it.
                if (offset.getContentStatus() == -1) {
                    // create finalVersionPage
                    URN urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.FINALONLY);
                    VersionFilter versionFilter = new VersionFilter();
                    versionFilter.setUrn(urn.toString());

                    List<Version> offsetVersions = createOffsetVersions(offset);

                    // The two boolean arguments are the reverse of those used for forward reads,
                    // and previousPage reads the entries before the offset.
                    VersionPageImpl finalVersionPage = new VersionPageImpl(dbIdent, versionFilter, coaVersionPage.getEntriesPerPage(), false, true, offsetVersions);

                    finalVersionPage = (VersionPageImpl)vs.previousPage(finalVersionPage);

                    if(finalVersionPage != null) {
                        hasPrevious = addVersions(versions, finalVersionPage, coaVersionPage.getEntriesPerPage(), -1)
                            | finalVersionPage.hasPrevious();
                    }
                }

                URN urn = new StandardContentURN(dbIdent.getProjectId(), coaVersionPage.getPath(), ContentStatus.DRAFTONLY);
                VersionFilter versionFilter = new VersionFilter();
                versionFilter.setUrn(urn.toString());

                List<Version> offsetVersions = createOffsetVersions(offset);

                int entriesPerPage = coaVersionPage.getEntriesPerPage();
                if (entriesPerPage != -1) {
                    entriesPerPage = Math.max(0, (1 + entriesPerPage - versions.size()));
                }
                // The draft request gets the same plus-one sizing as the final request in the
                // forward branches, measured against what the finals already added.
                VersionPageImpl draftVersionPage = new VersionPageImpl(dbIdent, versionFilter, entriesPerPage, false, true, offsetVersions);
                draftVersionPage = (VersionPageImpl)vs.previousPage(draftVersionPage);
                if(draftVersionPage != null) {
                    hasPrevious |= addVersions(versions, draftVersionPage, coaVersionPage.getEntriesPerPage(), 0)
                            | draftVersionPage.hasPrevious();
                }
            }
        }

        // The page passed in is updated in place; its callers return that same object.
        coaVersionPage.setHasNext(hasNext);
        coaVersionPage.setHasPrevious(hasPrevious);
        coaVersionPage.setVersions(versions);
    }

    /**
     * Builds the offset list the version service pages from: one Version with the URN of the
     * offset entry's stream (draft for status -2, otherwise final) and a change set whose id is
     * the entry's id with the "*" mark stripped, so "*7" gives 7. A null offset yields null.
     */
    private List<Version> createOffsetVersions(CoaContentVersion offset) {
        List<Version> offsetVersions = null;
        if (offset != null) {
            offsetVersions = new ArrayList<Version>(1);
            UniqueUrn dbUrn = BAO.UniqueUrn().newUniqueUrn(new StandardContentURN(offset.getProject(), offset.getContentPath(),
                    (offset.getContentStatus() == -2) ? ContentStatus.DRAFTONLY : ContentStatus.FINALONLY).toString());
            ChangeSet dbChangeSet = BAO.ChangeSet().newChangeSet();
            String versionName = offset.getChangeSet().getChangeSetId();
            if (versionName.startsWith("*")) {
                versionName = versionName.substring(1);
            }
            dbChangeSet.setId(Integer.parseInt(versionName));
            Version version = BAO.Version().newVersion(dbUrn);
            version.setChangeSet(dbChangeSet);
            offsetVersions.add(version);
        }
        return offsetVersions;
    }

    /**
     * Copies entries from a service page into versions until the list as a whole reaches
     * maxEntries (-1 for no cap). It returns whether the page still had entries left, which
     * callers fold into hasNext or hasPrevious. Because size starts at the current list length,
     * maxEntries caps the total: with 6 entries present and maxEntries 10, at most 4 are added.
     * With index -1 entries are appended in page order. Any other index reverses the page and
     * inserts each entry at that index, and with 0 this prepends the page in its original order.
     */
    private boolean addVersions(List<CoaVersion> versions, VersionPage versionPage, int maxEntries, int index) {
        int size = versions.size();
        Iterator<Version> iter = null;
        if (index != -1) {
            List<Version> versionList = new ArrayList<Version>();
            CollectionUtils.addAll(versionList, versionPage.iterator());
            Collections.reverse(versionList);
            iter = versionList.iterator();
        } else {
            iter = versionPage.iterator();
        }
        while ((maxEntries == -1 || size < maxEntries) && iter.hasNext()) {
            Version version = iter.next();
            CoaContentVersionImpl impl = new CoaContentVersionImpl(version);
            if (index != -1) {
                versions.add(index, impl);
            } else {
                versions.add(impl);
            }
            size++;
        }
        boolean result = iter.hasNext();
        return result;
    }

    /**
     * Copies the page, clears its offset and makes it ascending, so fillPage starts from the
     * beginning of the draft stream.
     */
    public CoaVersionPage getFirstCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException {
        CoaVersionPageImpl newCoaVersionPage = new CoaVersionPageImpl((CoaVersionPageImpl)page);
        newCoaVersionPage.setAscending(true);
        newCoaVersionPage.setOffset(null);
        fillPage(newCoaVersionPage);
        return newCoaVersionPage;
    }

    /**
     * Copies the page, clears its offset and makes it descending, so fillPage starts from the end
     * of the final stream.
     */
    public CoaVersionPage getLastCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException {
        CoaVersionPageImpl newCoaVersionPage = new CoaVersionPageImpl((CoaVersionPageImpl)page);
        newCoaVersionPage.setAscending(false);
        newCoaVersionPage.setOffset(null);
        fillPage(newCoaVersionPage);
        return newCoaVersionPage;
    }

    /**
     * Uses the last entry of the current page as the offset and reads forward; returns null when
     * nothing follows. If the current page is empty, no offset is set on the copy.
     */
    public CoaVersionPage getNextCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException {
        CoaVersionPageImpl pageImpl = (CoaVersionPageImpl) page;
        CoaVersionPageImpl newCoaVersionPage = new CoaVersionPageImpl(pageImpl);
        newCoaVersionPage.setAscending(true);
        List<CoaVersion> versions = pageImpl.getVersions();
        if (!versions.isEmpty()) {
            CoaVersion offsetVersion = versions.get(versions.size() - 1);
            newCoaVersionPage.setOffset(offsetVersion);
        }
        fillPage(newCoaVersionPage);
        if (newCoaVersionPage.getVersions().isEmpty()) {
            newCoaVersionPage = null;
        }
        return newCoaVersionPage;
    }

    /**
     * Uses the first entry of the current page as the offset and reads backward; returns null when
     * nothing precedes it.
     */
    public CoaVersionPage getPreviousCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException {
        CoaVersionPageImpl pageImpl = (CoaVersionPageImpl) page;
        CoaVersionPageImpl newCoaVersionPage = new CoaVersionPageImpl(pageImpl);
        newCoaVersionPage.setAscending(false);
        List<CoaVersion> versions = pageImpl.getVersions();
        if (!versions.isEmpty()) {
            CoaVersion offsetVersion = versions.get(0);
            newCoaVersionPage.setOffset(offsetVersion);
        }
        fillPage(newCoaVersionPage);
        if (newCoaVersionPage.getVersions().isEmpty()) {
            newCoaVersionPage = null;
        }
        return newCoaVersionPage;
    }

    @Override
    public CoaVersion getCoaVersion(CoaSession coaSession, String projectName, String contentPath,
            String versionIdString) throws AccessNotGrantedException {
        // Reads only the version metadata through readVersionInfo and wraps it. Returns null when
        // the path cannot be resolved or the service returns nothing. Unlike getCoaContent, a
        // non-numeric id lets parseInt's NumberFormatException reach the caller.
        Session session = CoaControllerHelper.getSession(coaSession);

        contentPath = getContentPath(coaSession, projectName, contentPath);
        if (contentPath != null) {
            DBIdent dbIdent = DBIdent.getArchive(DBIdent.getProject(projectName));
            VersionService vs = ControllerFactory.getVersionController(dbIdent);

            boolean finalVersion = true;
            if (versionIdString.startsWith("*")) {
                finalVersion = false;
                versionIdString = versionIdString.substring(1);
            }
            int versionId = Integer.parseInt(versionIdString);
            URN urn = new StandardContentURN(projectName, contentPath, (finalVersion ? ContentStatus.FINALONLY
                    : ContentStatus.DRAFTONLY));

            Version v = vs.readVersionInfo(session, urn, versionId);
            if (v != null) {
                return new CoaContentVersionImpl(v);
            }
        }
        return null;
    }
}
