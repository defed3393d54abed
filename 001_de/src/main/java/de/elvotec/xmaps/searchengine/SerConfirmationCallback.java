/*
 * Walks search hits in index order, decides which of them need a constraint check, and records the
 * outcome of each check. After init, the caller alternates two calls: nextId, which returns the
 * next hit that needs a database check or null when the batch is done, and setResult for that hit.
 * The arrays and list passed to init are kept by reference, so every status, flag and confirmed
 * index written here is visible to the caller. indexUnconfirmed is the hit being examined, and
 * indexConfirmed counts the hits accepted for display.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.ConfirmationCallback;
import de.elvotec.dbaccess.xmaps.constraints.ContentId;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.Serializable;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SerConfirmationCallback implements ConfirmationCallback, Serializable
{
	private static final Logger queryLogger = LoggerFactory.getLogger(LoggerConstants.QUERY);

	private static final long serialVersionUID = 24467155273l;

	private SearchEngineConstants.ConstraintPolicy constraintPolicy;

	/**
	 * Per-hit status: 0 while untouched, 9 for a hit whose mustConfirm flag was already false, and
	 * the check result plus 10 after setResult, e.g. 10 for result 0.
	 */
	private int[] confirmationStatus;

	private int indexUnconfirmed;

	private boolean[] mustConfirm;

	private DocumentRequestProtocol drp;

	private List<Integer> sessionConfirmedIndex;

	private SearchQueryResult searchQueryResult;

	private Session session;

	private int indexConfirmed;

	private int readLastIndex;

	private DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode;

	private int confirmSize;

	private int numberOfHits;

	private int numberOfContentsWithUnmatchedConstraints;

	/**
	 * Counts hits whose check failed since init, each hit at most once.
	 */
	public int getNumberOfContentswithUnmatchedConstraints()
	{
		return numberOfContentsWithUnmatchedConstraints;
	}

	@Override
	public ContentId nextId()
	{
		ContentId result = getNext();
		return result;
	}

	/**
	 * See interface for contract.
	 */
	@Override
	public void setResult(ContentId currentId, int confirmationResult, ParameterHandler contentParams, DocumentRequestProtocol itemDrp)
	{
		// VALUE_CONSTRAINTS is indexed by result + 1, so result -1 maps to entry 0; a result
		// beyond the table logs an empty name.
		queryLogger.trace("Fulltext getContentChunk confirm content result={}({}) for session={} indexUnconfirmed={} name={}", confirmationResult,
				(confirmationResult + 1 < SearchEngineResult.VALUE_CONSTRAINTS.length) ? SearchEngineResult.VALUE_CONSTRAINTS[confirmationResult + 1] : "",
				session.getId(), indexUnconfirmed, currentId.getContentPath());
		boolean confirmed;
		if (confirmationResult == -1)
		{
			// Don't need to query constraints for this content any longer.
			mustConfirm[indexUnconfirmed] = false;
			// Confirmed is irrelevant in this case, as based on this information the contents are not shown but skipped.
			confirmed = true;
		}
		else
		{
			confirmed = (confirmationResult == 0);
			if (confirmed)
			{
				if (itemDrp != null && drp != null)
				{
					drp.mergeDocumentRequestProtocol(itemDrp);
				}
			}
			else
			{
				// Counted only while the status is still 0, so the same hit is not counted twice.
				if (confirmationStatus[indexUnconfirmed] == 0)
				{
					++numberOfContentsWithUnmatchedConstraints;
				}
			}
		}
		confirmationStatus[indexUnconfirmed] = confirmationResult + 10;
		if (confirmed)
		{
			queryLogger.trace("Fulltext getContentChunk note unconfirmed index={} as confirmed index={}/{} mustconf={}", indexUnconfirmed, indexConfirmed,
					sessionConfirmedIndex.size(), mustConfirm[indexUnconfirmed]);
			sessionConfirmedIndex.add(Integer.valueOf(indexUnconfirmed));
			indexConfirmed++;
		}
		// The hit returned by nextId is only passed here, so this increment is what moves on to
		// the next hit.
		indexUnconfirmed++;

	}

	private ContentId getNext()
	{
		ContentId result = null;

		while (true)
		{
			// In mode NO the batch ends once readLastIndex hits are confirmed; in other modes it
			// ends once readLastIndex hits have been examined. In both cases it also ends when the
			// hits or confirmSize run out. Example: with readLastIndex 10, mode NO and
			// indexConfirmed 10, the loop stops.
			if (((indexConfirmed >= readLastIndex || ignoreConstraintsMode != DynaMentConstants.IgnoreConstraintsMode.NO)
					&& (indexUnconfirmed >= readLastIndex || ignoreConstraintsMode == DynaMentConstants.IgnoreConstraintsMode.NO))
					|| indexUnconfirmed >= numberOfHits || indexUnconfirmed >= confirmSize)
			{
				// Enough entries read or no hits left.
				break;
			}

			queryLogger.trace("Fulltext getContentChunk check unconfirmed index={} as confirmed index={} of size={} mustconf={}", indexUnconfirmed, indexConfirmed,
					sessionConfirmedIndex.size(), mustConfirm[indexUnconfirmed]);

			if (mustConfirm[indexUnconfirmed])
			{
				// External hits are accepted without a database check, and their flag is cleared
				// so they are never checked again.
				boolean confirmed = searchQueryResult.get(indexUnconfirmed).isExternal();
				ResponseTimeTransaction rttConfirmOne = null;

				if (confirmed)
				{
					rttConfirmOne = ResponseTimer.beginTransaction("SerConfirmationCallback.getNext", "One Content (external)");
					mustConfirm[indexUnconfirmed] = false;
					// External contents need no confirmation.
					confirmed = true;
				}
				else
				{
					rttConfirmOne = ResponseTimer.beginTransaction("SerConfirmationCallback.getNext", "One Content");
					String contentName = searchQueryResult.get(indexUnconfirmed).getCntID();
					String projectName = searchQueryResult.get(indexUnconfirmed).getPrjID();
					String constraint = null;
					String scheduledFrom = null;
					String scheduledTo = null;

					// Constraint and schedule values are taken from the index fields only when the
					// policy is not DATABASE_ONLY; otherwise they stay null.
					if (constraintPolicy != SearchEngineConstants.ConstraintPolicy.DATABASE_ONLY)
					{
						constraint = DocumentRecordUtils.getAttribute(searchQueryResult.get(indexUnconfirmed), "CIS_CONSTRAINT_HIDDEN");
						scheduledFrom = DocumentRecordUtils.getAttribute(searchQueryResult.get(indexUnconfirmed), "CIS_DATEFROM_HIDDEN");
						scheduledTo = DocumentRecordUtils.getAttribute(searchQueryResult.get(indexUnconfirmed), "CIS_DATETO_HIDDEN");
					}

					queryLogger.trace("Fulltext getContentChunk confirm prj={} name={} policy={}", projectName, contentName, constraintPolicy);
					// Returns without advancing indexUnconfirmed; setResult advances it after the
					// check.
					if (projectName != null && contentName != null)
					{
						result = new ContentId(projectName, contentName, null, null, constraint, scheduledFrom, scheduledTo);
						break;
					}
					// A hit without a project or content name cannot be checked, so it is marked
					// external and accepted.
					searchQueryResult.get(indexUnconfirmed).setExternal(true);
					confirmed = true;
				}
				ResponseTimer.endTransaction(rttConfirmOne);

				if (confirmed)
				{
					queryLogger.trace("Fulltext getContentChunk note unconfirmed index={} as confirmed index={}/{} mustconf={}", indexUnconfirmed, indexConfirmed,
							sessionConfirmedIndex.size(), mustConfirm[indexUnconfirmed]);
					sessionConfirmedIndex.add(Integer.valueOf(indexUnconfirmed));
					indexConfirmed++;
				}
			}
			else
			{
				// Hits that no longer need a check are accepted and get status 9, the same value
				// setResult stores for result -1.
				confirmationStatus[indexUnconfirmed] = 9;
				queryLogger.trace("Fulltext getContentChunk note unconfirmed index={} as confirmed index={}/{} mustconf={}", indexUnconfirmed, indexConfirmed,
						sessionConfirmedIndex.size(), mustConfirm[indexUnconfirmed]);
				sessionConfirmedIndex.add(Integer.valueOf(indexUnconfirmed));
				indexConfirmed++;
			}
			indexUnconfirmed++;
		}
		return result;
	}

	public void init(SearchEngineResult.SearchType searchType, int[] confirmationStatus, int indexUnconfirmed, boolean[] mustConfirm, DocumentRequestProtocol drp,
			List<Integer> sessionConfirmedIndex, SearchQueryResult searchQueryResult, Session session, int indexConfirmed, int readLastIndex,
			DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode, int confirmSize, int numberOfHits)
	{
		// DATABASE_ONLY is the default; only QUERY searches use the configured policy.
		constraintPolicy = SearchEngineConstants.ConstraintPolicy.DATABASE_ONLY;
		if (searchType == SearchEngineResult.SearchType.QUERY)
		{
			constraintPolicy = SearchEngineUtils.getConstraintPolicy();
		}
		this.confirmationStatus = confirmationStatus;
		this.indexUnconfirmed = indexUnconfirmed;
		this.mustConfirm = mustConfirm;
		this.drp = drp;
		this.sessionConfirmedIndex = sessionConfirmedIndex;
		this.searchQueryResult = searchQueryResult;
		this.session = session;
		this.indexConfirmed = indexConfirmed;
		this.readLastIndex = readLastIndex;
		this.ignoreConstraintsMode = ignoreConstraintsMode;
		this.confirmSize = confirmSize;
		this.numberOfHits = numberOfHits;
		
		// The unmatched count restarts with each init.
		this.numberOfContentsWithUnmatchedConstraints = 0;
	}
}
