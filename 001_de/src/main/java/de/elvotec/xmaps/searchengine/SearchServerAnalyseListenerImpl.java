/*
 * Compares the search index with the project's database content and reports four kinds of problem:
 * index entries whose content is gone, content that is missing from the index, entries whose sync
 * id differs, and entries that cannot be placed. begin() resets the per-run state and opens a
 * paged, ascending walk over the content. Each handleHit call then merges one hit against that
 * walk, and end() reports any content left over as missing and writes the summary. The merge only
 * works if hits arrive in the same ascending order, judged by the English Collator, as the content
 * walk.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.api.SearchServerAnalyseListener;
import com.weldero.deliveryserver.searchservice.api.query.Hit;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.PagingInformation;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.SearchServerAnalyseError.AnalyseResult;

import java.text.Collator;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchServerAnalyseListenerImpl implements SearchServerAnalyseListener
{
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SEARCHINDEXANALYSE);

	/**
	 * Cap for each AnalyseResult list; once all four lists are full (4 × 100 = 400 entries),
	 * addError sets processStop.
	 */
	private static final int MAX_ERRORS = 100;

	//parameter
	private CisResourceBundle rsrc;

	private String project;

	private ProcessInfo processInfo;

	//processing
	private long counter;

	private boolean processStop;

	/**
	 * Cleared by abort so that end() keeps the abort message instead of writing the result
	 * summary.
	 */
	private boolean overwriteMessage;

	private ContentIterator contentIterator;

	/**
	 * One-ahead cursor into the content walk; it is null once the content is exhausted, and check
	 * then treats every further hit as DELETED.
	 */
	private ContentIdentity next;

	private Map<AnalyseResult, List<SearchServerAnalyseError>> errors;

	/**
	 * English-locale collator used for every comparison between a content sort value and a hit's
	 * CIS_ANALYSE value.
	 */
	private Collator collator;

	/**
	 * Counts only errors that were stored in a list, so errors dropped by the cap do not raise it.
	 */
	private int errorCount;

	private final Locale locale;

	public SearchServerAnalyseListenerImpl(CisResourceBundle rsrc, ProcessInfo processInfo, String project, Locale locale)
	{
		super();
		this.rsrc = rsrc;
		this.processInfo = processInfo;
		this.project = project;
		this.locale = locale;
		overwriteMessage = true;
	}

	/**
	 * Returns true when no listed content has field 33 (the same id ContentIterator sorts by)
	 * empty or null. A page size of 5 is enough, because only whether any row exists matters.
	 */
	public boolean checkAnalyseField()
	{
		boolean result;
		final ContentManager contentManager = ManagerFactory.getContentManager();
		final DBIdent dbIdent = DBIdent.fromAlias(project);
		//search for objects with an empty analyse field
		final PagingInformation pagingInformation = new PagingInformation();
		pagingInformation.setPageSize(5);
		Filter filter = FilterImpl.eq(24, Boolean.TRUE);
		filter = FilterImpl.and(filter, FilterImpl.eq(25, Boolean.TRUE));
		filter = FilterImpl.and(filter, FilterImpl.or(FilterImpl.eq(33, ""), FilterImpl.eq(33, null)));

		final Page<ContentIdentity> page = contentManager.list(dbIdent, null, filter, null, pagingInformation);

		//return true if page is empty
		result = !page.iterator().hasNext();

		return result;
	}

	public void begin()
	{
		// All four lists must exist up front, because addError and end() call get on them without
		// a null check.
		errors = new EnumMap<>(AnalyseResult.class);
		errors.put(AnalyseResult.DELETED, new ArrayList<>());
		errors.put(AnalyseResult.MISSING, new ArrayList<>());
		errors.put(AnalyseResult.SYNCHID, new ArrayList<>());
		errors.put(AnalyseResult.ERROR, new ArrayList<>());
		contentIterator = new ContentIterator(project);
		// Loads the first content into next before any hit arrives.
		nextDS();
		errorCount = 0;
		counter = 0;
		processStop = false;
		collator = Collator.getInstance(Locale.ENGLISH);
	}

	public void handleHit(Hit hit)
	{
		// A stop request only marks the run as stopped; the hit is ignored and not counted.
		if (processInfo.getShallStop())
		{
			processStop = true;
		}
		else
		{
			try
			{
				progressNoteItemAndIncCounter("Index", hit.getId());
				check(hit);
			}
			catch (Throwable throwable)
			{
				// Any failure inside check is recorded as an ERROR for the current content instead
				// of ending the run.
				logger.info("SearchServerAnalyseListenerImpl.handleHit: {}", throwable, next);
				addError(AnalyseResult.ERROR,
						new SearchServerAnalyseError(new ContentIdentity(DBIdent.fromAlias(project), next.getIdentifier(), ContentStatus.FINALONLY),
								AnalyseResult.ERROR, next.getIdentifier()));
			}
		}
	}

	/**
	 * Fills the {counter}, {currentItem} and {errors} placeholders of the lblAnalyseProcessInfo
	 * text. The counter rises for each hit and for each content reported as MISSING.
	 */
	private void progressNoteItemAndIncCounter(String itemOrigin, String item)
	{
		counter++;
		String infoText = BasicStringTool.replace(rsrc.get("lblAnalyseProcessInfo"), "{counter}", Long.toString(counter));
		infoText = BasicStringTool.replace(infoText, "{currentItem}", item);
		infoText = BasicStringTool.replace(infoText, "{errors}", Integer.toString(errorCount));
		processInfo.setProgressDetail(infoText);
	}

	/**
	 * Merge step. Equal names compare sync ids and advance the content side. Otherwise a hit
	 * sorting before or level with the current content has no content, so it counts as DELETED; content sorting
	 * before the hit is MISSING. A hit without an analyse value cannot be placed and counts as
	 * ERROR.
	 */
	private void check(Hit hit)
	{
		if (next != null)
		{
			if (next.getIdentifier().equals(hit.getContentName()))
			{
				// Sync ids are compared as text: the content's int id is turned into a string, so
				// an index value "7" matches synch id 7 but "07" does not.
				final String seSynchId = (String) hit.getFields().get("CIS_SYNCID");
				if (Integer.toString(next.getSynchId()).equals(seSynchId))
				{
					processInfo.addToReport("OK: " + next.getIdentifier());
				}
				else
				{
					addError(AnalyseResult.SYNCHID,
							new SearchServerAnalyseError(new ContentIdentity(DBIdent.fromAlias(project), next.getIdentifier(), ContentStatus.FINALONLY),
									AnalyseResult.SYNCHID, next.getIdentifier()));
				}
				// The content side advances only on a name match; on a mismatch the hit is
				// consumed and next stays where it is.
				nextDS();
			}
			else
			{
				String seIndexValue = (String) hit.getFields().get("CIS_ANALYSE");
				if (StringUtils.isEmptyString(seIndexValue))
				{
					logger.info("SearchServerAnalyseListenerImpl.check: CIS_ANALYSE field missing! {}", hit.getContentName());
					addError(AnalyseResult.ERROR, new SearchServerAnalyseError(
							new ContentIdentity(DBIdent.fromAlias(hit.getProject()), hit.getContentName(), ContentStatus.FINALONLY), AnalyseResult.ERROR,
							hit.getContentName()));
				}
				else if (collator.compare(next.getSeindex(), seIndexValue) >= 0)
				{
					addError(AnalyseResult.DELETED,
							new SearchServerAnalyseError(new ContentIdentity(DBIdent.fromAlias(project), hit.getContentName(), ContentStatus.FINALONLY),
									AnalyseResult.DELETED, hit.getContentName()));
				}
				else
				{
					//sort -> order ascending
					while ((next != null) && (collator.compare(next.getSeindex(), seIndexValue) < 0))
					{
						if (checkContentDataForLocale(next))
						{
							progressNoteItemAndIncCounter("DeliveryServer", next.getIdentifier());
							addError(AnalyseResult.MISSING, new SearchServerAnalyseError(next, AnalyseResult.MISSING, next.getIdentifier()));

						}
						nextDS();
					}
					//we are missing one read!
					check(hit);
				}
			}
		}
		else
		{
			// With the content exhausted, no content remains for this or any later hit.
			addError(AnalyseResult.DELETED, new SearchServerAnalyseError(
					new ContentIdentity(DBIdent.fromAlias(project), hit.getContentName(), ContentStatus.FINALONLY), AnalyseResult.DELETED, hit.getContentName()));
		}

	}

	public void end()
	{
		if (processStop)
		{
			processInfo.setStatus("AsynchStopped");
		}
		else
		{
			// Reports content left after the last hit as MISSING, stopping once that list holds
			// 100 entries, since addError would drop further ones anyway.
			while ((next != null) && errors.get(AnalyseResult.MISSING).size() < 100)
			{

				if (checkContentDataForLocale(next))
				{
					progressNoteItemAndIncCounter("DeliveryServer", next.getIdentifier());
					addError(AnalyseResult.MISSING, new SearchServerAnalyseError(
							new ContentIdentity(DBIdent.fromAlias(project), next.getIdentifier(), ContentStatus.FINALONLY), AnalyseResult.MISSING,
							next.getIdentifier()));
				}
				nextDS();
			}
		}

		String infoText;
		if (errorCount == 0)
		{
			infoText = BasicStringTool.replace(rsrc.get("lblAnalyseResultNoErrors"), "{counter}", Long.toString(counter));
		}
		else
		{
			infoText = BasicStringTool.replace(rsrc.get("lblAnalyseResultErrors"), "{counter}", Long.toString(counter));
			infoText = BasicStringTool.replace(infoText, "{errors}", Integer.toString(errorCount));
		}
		// After abort, the abort message stays as the progress detail.
		if (overwriteMessage)
		{
			processInfo.setProgressDetail(infoText);
		}
		processInfo.setStatus("AsynchDone");
		contentIterator.done();
	}

	/**
	 * The message is a resource key that is looked up in rsrc.
	 */
	public void abort(String message)
	{
		processStop = true;
		overwriteMessage = false;
		processInfo.setProgressDetail(rsrc.get(message));
	}

	public boolean isStopped()
	{
		return processStop;
	}

	/**
	 * Advances the cursor; next becomes null when the walk is exhausted.
	 */
	private void nextDS()
	{
		next = null;
		if (contentIterator.hasNext())
		{
			next = contentIterator.next();
		}
	}

	private void addError(final AnalyseResult analyseResult, final SearchServerAnalyseError analyseError)
	{
		// Requires that begin() has run, since errors is null before it.
		final List<SearchServerAnalyseError> analyseErrors = errors.get(analyseResult);
		if (analyseErrors.size() < MAX_ERRORS)
		{
			analyseErrors.add(analyseError);
			//if the list ist not too long, it will be added to the report message OK and Errors:
			processInfo.addToReport("ERR: " + analyseError.getId() + " " + analyseResult);
			errorCount++;
		}
		else
		{
			if (errors.get(AnalyseResult.DELETED).size() + errors.get(AnalyseResult.MISSING).size()
					+ errors.get(AnalyseResult.SYNCHID).size() + errors.get(AnalyseResult.ERROR).size() >= (4 * MAX_ERRORS))

			{
				//Here we stop, if there are 400 or more entries
				processInfo.addToReport("ERR: max errors reached -> stop analysis");
				processStop = true;
			}
		}
	}

	/**
	 * Returns true when the content lists no locales, or lists the language code of the analysed
	 * locale, e.g. "de" for Locale.GERMAN.
	 */
	private boolean checkContentDataForLocale(ContentIdentity cntId)
	{
		boolean result = true;
		//the locale list may be null; such content counts as matching
		if (cntId.getLocales() != null)
		{
			result = cntId.getLocales().contains(locale.getLanguage());
		}
		return result;
	}

	/**
	 * Returns the live map, so callers see entries added after the call.
	 */
	public Map<AnalyseResult, List<SearchServerAnalyseError>> getErrors()
	{
		return errors;
	}

	/**
	 * Walks the project's content sorted ascending by sort type 33, 25 rows per page, and fetches
	 * the next page only when the current one is used up. It keeps one element of lookahead in
	 * next, so hasNext needs no database call.
	 */
	private static class ContentIterator implements Iterator<ContentIdentity>
	{
		private ContentManager contentManager;

		private ContentIdentity next;

		private Iterator<ContentIdentity> iterator;

		private Page<ContentIdentity> page;

		public ContentIterator(String project)
		{
			super();
			contentManager = ManagerFactory.getContentManager();
			final DBIdent dbIdent = DBIdent.fromAlias(project);
			final PagingInformation pagingInformation = new PagingInformation();
			pagingInformation.setAscending(true);
			pagingInformation.setSortType(33);
			pagingInformation.setPageSize(25);
			Filter filter = FilterImpl.eq(24, Boolean.TRUE);
			filter = FilterImpl.and(filter, FilterImpl.eq(25, Boolean.TRUE));
			page = contentManager.list(dbIdent, null, filter, null, pagingInformation);
			iterator = page.iterator();

			// Loads the first element so that hasNext is correct right after construction.
			findNext();
		}

		public void done()
		{

		}

		@Override
		public boolean hasNext()
		{
			return next != null;
		}

		@Override
		public ContentIdentity next()
		{
			final ContentIdentity result = next;
			findNext();
			return result;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}

		private void findNext()
		{
			next = null;

			// pageDown refills the same page object, so the iterator must be fetched again; if
			// that page is empty, next stays null and the walk ends.
			if (!iterator.hasNext() && page.moreDown())
			{
				contentManager.pageDown(null /* cis */, page, null /* locale */);
				iterator = page.iterator();
			}

			if (iterator.hasNext())
			{
				next = iterator.next();
			}
		}
	}
}
