/*
 * Supplies the dialog for a transport item that exports several projects: a row table describes
 * the fields, and two callbacks serve the Select buttons of the project list and of the two
 * update-period dates. A button press first runs prepareParamButtonAction, which reads the current
 * child attribute and starts a selection action. processParamButtonResult later takes that
 * action's outcome: for projects it stores the chosen ids under a "projects" child, and for dates
 * it returns the chosen value. getLocalizedValue shows stored millisecond values of the period
 * fields as localized date-time text, and contentStatus gets a default choice.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.SelectDatePrepareAction;
import de.elvotec.xmaps.transport.SelectDateProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectsPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectsProcessResultAction;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings({"serial"})
@RevisionInfo(revision = "$Revision: 68077 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectsTransportItemDialogHelper extends TransportItemDialogHelper
{
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
	private static final long serialVersionUID = 1L;
	// Both constants appear only in the param-button rows of the definition, SELECT in the fifth
	// column and SELECT1 in the sixth.
	private static final String SELECT1 = "Select";
	private static final String SELECT = "select";
	
	@Override
	public String[][] getDialogDefinition()
	{
		// Each row has seven columns, with the attribute name first and the widget type third.
		// Rows sharing a name belong to one field: projectslist gets both an option list and its
		// Select button, and the three contentStatus rows give three choices for one option group.
		String[][] result = {
			{ "projectslist", null, "cis-optionlist", "display-ever", null, null, null },
			{ "projectslist", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", SELECT,
					SELECT1, null },
			{ "exportProjectArchive", null, "cis-checkbox", "display-ever", null, null, null },
			{ "contentStatus", null, "cis-option", "display-ever", "contentStatusAll", "contentStatusAll", null },
			{ "contentStatus", null, "cis-option", "display-ever", "contentStatusFinal", "contentStatusFinal", null },
			{ "contentStatus", null, "cis-option", "display-ever", "contentStatusDraft", "contentStatusDraft", null },
			{ "transport_groups", null, "cis-text", "display-ever", null, null, null },
			{ "lblUpdatePeriod", null, "cis-fieldset", "display-ever", null, null, null },
			{ "updatePeriodFrom", null, "cis-text", "display-readonly", null, null, null },
			{ "updatePeriodFrom", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", SELECT,
					SELECT1, null },
			{ "updatePeriodTo", null, "cis-text", "display-readonly", null, null, null },
			{ "updatePeriodTo", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", SELECT,
					SELECT1, null }, { null, null, "cis-fieldset", "display-ever", null, null, null },
			{ "importModeOfProjectObjects", null, "cis-selectbox", "display-ever", "appendAndOverWriteItems",
					"optAppendAndOverwrite", null },
			{ "importModeOfProjectObjects", null, "cis-selectbox", "display-ever",
					"appendDoNotImportExistingItems", "optAppendAndNotImportExistingItems", null },
			{ "importModeOfProjectObjects", null, "cis-selectbox", "display-ever", "doNotImportItems",
					"optDoNotImportItems", null },
			{ "importModeOfProjectObjects", null, "cis-selectbox", "display-ever", "discardExistingItems",
					"optDiscardExistingItems", null },
			{ "lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null },
			{ "storageLocation", null, "cis-selectbox", "display-ever", "interactiveDialog",
					"optInteractiveDialog", null },
			{ "storageLocation", null, "cis-selectbox", "display-ever", "lsRepository", "lblLsRepository", null },
			{ null, null, "cis-fieldset", "display-ever", null, null, null } };
		return result;
	}
	
	@Override
	public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp,
			String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl)
	{
		WebletCallData result = null;
		
		// The project picker is seeded from the "projects" child, not from "projectslist", and
		// starts from an empty array when that child does not exist yet.
		if ("projectslist".equals(attrName))
		{
			Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "projects");
			String[] oldValues = new String[0];
			
			if (projectAttr != null)
			{
				oldValues = projectAttr.getValues();
			}
			
			result = new SelectProjectsPrepareAction().execute(session, oldValues);
		}
		else if ("updatePeriodFrom".equals(attrName) || "updatePeriodTo".equals(attrName))
		{
			// Each date button reads the child named after the pressed button, so From and To keep
			// separate values.
			Attribute dataAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
			String oldValue = dataAttr.getValue();
			result = new SelectDatePrepareAction().execute(session, oldValue);
		}
		// Any other attribute name gets null.
		return result;
	}
	
	@Override
	public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp,
			String attrName, String oldAttrValue, Attribute transportItemAttr)
	{
		String result = null;
		
		if ("projectslist".equals(attrName))
		{
			// This marker is returned even when the selection yields null, so the projectslist
			// field is never given a direct value; the chosen ids are written elsewhere.
			result = "DONT_OVERWRITE_VALUE";
			String[] projects = new SelectProjectsProcessResultAction().execute(session);
			if (projects != null)
			{
				// The old projectslist child is dropped and the ids go into "projects", created by
				// forceAttributePath if missing, which is where prepareParamButtonAction reads
				// them on the next press.
				Attribute projectListAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "projectslist");
				BAO.Attribute().removeFromParent(projectListAttr);
				Attribute projectsAttr = BAO.Attribute().forceAttributePath(transportItemAttr, "projects");
				projectsAttr.setValues(projects);
			}
		}
		else if ("updatePeriodFrom".equals(attrName) || "updatePeriodTo".equals(attrName))
		{
			result = new SelectDateProcessResultAction().execute(session, oldAttrValue);
		}
		return result;
		
	}
	
	@Override
	public String getLocalizedValue(WebletSession session, String value, String fullName, Attribute editEntry)
	{
		String result = value;
		// Only full names ending like "transportItemCategories.project.item-3.updatePeriodFrom"
		// are treated as dates; item-[0-9]* also matches "item-" with no digits.
		if (fullName != null && (Pattern.matches(
				".*\\.transportItemCategories\\.project\\.item-[0-9]*\\.updatePeriod(From|To)", fullName)))
		{
			DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
					session.getGuiLocale());
			// A value that does not parse leaves this at 0, so such a value, like a stored "0", is
			// shown unchanged; for example "abc" is returned as "abc".
			long timeMillis = 0;
			try
			{
				timeMillis = Long.parseLong(value);
			}
			catch (NumberFormatException e)
			{
				logger.trace("", e);
			}
			if (timeMillis != 0)
			{
				result = formatDate.format(new Date(timeMillis));
			}
		}
		// A null value becomes an empty string, so callers never get null back.
		return result != null ? result : "";
	}
	
	@Override
	public String getDefaultRadioCheckedValue(WebletSession session, AttributeDialogHelper dialogHelper,
			String fieldAttr)
	{
		String result = null;
		// contentStatus defaults to the first of its three options; every other field gets null.
		if ("contentStatus".equals(fieldAttr))
		{
			result = "contentStatusAll";
		}
		return result;
	}
	
}
