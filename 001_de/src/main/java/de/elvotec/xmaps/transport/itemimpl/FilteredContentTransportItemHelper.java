/*
 * Converts between the filter values held in transport item attributes and a ContentQueryImpl.
 * buildQuery reads "project" and the contentFilter* children into a query.
 * setContentQueryAttributes writes a query's settings back into such children, and
 * getFilterDisplayDetails renders them as labelled text lines. Both directions keep status as a
 * decimal integer string and every date bound as epoch milliseconds in a decimal string, so values
 * written by appendAttributes parse again in buildQuery.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.transport.gui.TransportPackageWebletConstants;

import java.util.Date;

@RevisionInfo(revision = "$Revision: 64180 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilteredContentTransportItemHelper {

    /**
     * Returns null when no "project" child is found. Otherwise it returns a query for that project
     * with only those filters set whose children exist.
     */
    public ContentQueryImpl buildQuery(Attribute metadataAttr) {

        Attribute dialogData = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        ContentQueryImpl result = null;
        if (dialogData == null) { // no 'dialogData' section: read the filter values from the metadata itself
            dialogData = metadataAttr;
        }

        Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(dialogData, "project");

        if (projectAttr != null) {
            result = new ContentQueryImpl(projectAttr.getValue());
            String contentFilterName = getFilterValue(dialogData, "contentFilterName");
            // Name, type, group and description are applied whenever their child exists, even when
            // its value is the empty string that appendAttributes writes for an unset value.
            if (contentFilterName != null) {
                result.setName(contentFilterName);
            }
            String contentFilterType = getFilterValue(dialogData, "contentFilterType");
            if (contentFilterType != null) {
                result.setType(contentFilterType);
            }
            String contentFilterStatus = getFilterValue(dialogData, "contentFilterStatus");
            if (contentFilterStatus != null) {
                // The status must be a decimal integer; an empty or non-numeric value makes
                // parseInt throw NumberFormatException out of buildQuery.
                int status = Integer.parseInt(contentFilterStatus);
                result.setStatus(status);
            }
            String contentFilterGroup = getFilterValue(dialogData, "contentFilterGroup");
            if (contentFilterGroup != null) {
                result.setGroupPath(contentFilterGroup);
            }
            String contentFilterDescription = getFilterValue(dialogData, "contentFilterDescription");
            if (contentFilterDescription != null) {
                result.setDescription(contentFilterDescription);
            }
            String contentFilterValidateFrom = getFilterValue(dialogData, "contentFilterValidateFrom");
            if (contentFilterValidateFrom != null && !contentFilterValidateFrom.isEmpty()) {
                // Date bounds are epoch milliseconds: "86400000", for example, becomes 2 January
                // 1970 00:00 UTC. Empty strings are skipped, so an unset bound stays unset on the
                // query.
                Date validateFrom = new Date(Long.valueOf(contentFilterValidateFrom));
                result.setAppearanceBegin(validateFrom);
            }
            String contentFilterValidateTo = getFilterValue(dialogData, "contentFilterValidateTo");
            if (contentFilterValidateTo != null && !contentFilterValidateTo.isEmpty()) {
                Date validateTo = new Date(Long.valueOf(contentFilterValidateTo));
                result.setAppearanceEnd(validateTo);
            }
            String contentFilterCreateFrom = getFilterValue(dialogData, "contentFilterCreateFrom");
            if (contentFilterCreateFrom != null && !contentFilterCreateFrom.isEmpty()) {
                Date createFrom = new Date(Long.valueOf(contentFilterCreateFrom));
                result.setCreationBegin(createFrom);
            }
            String contentFilterCreateTo = getFilterValue(dialogData, "contentFilterCreateTo");
            if (contentFilterCreateTo != null && !contentFilterCreateTo.isEmpty()) {
                Date createTo = new Date(Long.valueOf(contentFilterCreateTo));
                result.setCreationEnd(createTo);
            }

        }
        return result;

    }

    /**
     * Returns null when the child is absent, otherwise its stored value.
     */
    private String getFilterValue(Attribute dialogData, String filterName) {

        String result = null;

        Attribute contentFilterAttr = BAO.Attribute().getChildByNameNoEx(dialogData, filterName);
        if (contentFilterAttr != null) {
            result = contentFilterAttr.getValue();
        }

        return result;
    }

    /**
     * Builds nine lines, one per filter, each of the form "<label>: '<value>'" and ending in a
     * newline. The validity and creation ranges take two lines each, and both upper bounds are
     * labelled with the lblTo text.
     */
    public String getFilterDisplayDetails(WebletSession session, Attribute attr) {

        CisResourceBundle rsrc = session.getResourceBundle();

        StringBuilder buff = new StringBuilder();
        buff.append(filterDisplayString(session, attr, rsrc.get("lblType"), "contentFilterType"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblStatus"), "contentFilterStatus"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblName"), "contentFilterName"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblDescription"), "contentFilterDescription"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblGroup"), "contentFilterGroup"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblValidity"), "contentFilterValidateFrom"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblTo"), "contentFilterValidateTo"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblCreationTime"), "contentFilterCreateFrom"));
        buff.append(filterDisplayString(session, attr, rsrc.get("lblTo"), "contentFilterCreateTo"));

        String result = buff.toString();
        return result;
    }

    /**
     * rsrcName carries label text that is already resolved, not a resource key. A missing child or
     * an empty value gives "<label>: ''".
     */
    private String filterDisplayString(WebletSession session, Attribute attr, String rsrcName, String filterName) {

        CisResourceBundle rsrc = session.getResourceBundle();
        String result = null;

        StringBuilder buff = new StringBuilder();

        Attribute contentFilterAttr = BAO.Attribute().getChildByNameNoEx(attr, filterName);
        if (contentFilterAttr != null) {
            String value = contentFilterAttr.getValue();
            if (value != null && !value.equals("")) {
                if (filterName.equals("contentFilterValidateFrom") || filterName.equals("contentFilterValidateTo")
                        || filterName.equals("contentFilterCreateFrom") || filterName.equals("contentFilterCreateTo")) {
                    // Dates are shown in Date.toString form, which uses the JVM's default time
                    // zone.
                    Date dateValue = new Date(Long.valueOf(value));
                    value = dateValue.toString();
                } else if (filterName.equals("contentFilterStatus")) {
                    int status = Integer.valueOf(value);
                    // Status 1 shows the lblFinal text and 2 shows lblDraft; 0 and any other
                    // number fall back to lblAll. For example, "2" yields "<lblStatus text>:
                    // '<lblDraft text>'".
                    switch (status) {
                        case 0:
                            value = rsrc.get("lblAll");
                            break;
                        case 1:
                            value = rsrc.get("lblFinal");
                            break;
                        case 2:
                            value = rsrc.get("lblDraft");
                            break;
                        default:
                            value = rsrc.get("lblAll");
                            break;
                    }
                }

                buff.append(rsrcName).append(": '").append(value).append("'\n");
            } else {
                buff.append(rsrcName).append(": ''\n");
            }
        } else {
            buff.append(rsrcName).append(": ''\n");
        }
        result = buff.toString();
        return result;

    }

    /**
     * Writes one child for each name in TransportPackageWebletConstants.CONTENT_FILTER_LIST onto
     * transportItemAttr, in list order.
     */
    public void setContentQueryAttributes(ContentQueryImpl query, Attribute transportItemAttr) {

        String[] filterList = TransportPackageWebletConstants.CONTENT_FILTER_LIST;

        for (int i = 0; i < filterList.length; i++) {
            appendAttributes(query, filterList[i], transportItemAttr);
        }

    }

    /**
     * Does nothing when query is null. An existing child is reused with its values cleared;
     * otherwise a new one is created. Either way it is appended to transportItemAttr at the end.
     */
    private void appendAttributes(ContentQueryImpl query, String filterName, Attribute transportItemAttr) {

        if (query != null) {
            Attribute filterAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, filterName);
            if (filterAttr == null) {
                filterAttr = BAO.Attribute().newAttribute(filterName);
            } else {
                filterAttr.removeAllValues();
            }

            String value = null;
            Date date = null;
            if (filterName.equals("contentFilterType")) {
                value = query.getType();
            }

            else if (filterName.equals("contentFilterName")) {
                value = query.getName();
            }

            else if (filterName.equals("contentFilterStatus")) {
                // The int status becomes its decimal text, so 2 becomes "2", which buildQuery
                // parses back with parseInt.
                value = Integer.valueOf(query.getStatus()).toString();
            }

            else if (filterName.equals("contentFilterDescription")) {
                value = query.getDescription();
            }

            else if (filterName.equals("contentFilterGroup")) {
                value = query.getGroupPath();
            }

            else if (filterName.equals("contentFilterValidateFrom")) {
                date = query.getAppearanceBegin();
            }

            else if (filterName.equals("contentFilterValidateTo")) {
                date = query.getAppearanceEnd();
            }

            else if (filterName.equals("contentFilterCreateFrom")) {
                date = query.getCreationBegin();
            }

            else if (filterName.equals("contentFilterCreateTo")) {
                date = query.getCreationEnd();
            }

            // Dates become millisecond strings: a Date at 1000 ms gives "1000".
            if (date != null) {
                value = Long.toString(date.getTime());
            }

            // An unset value is written as "" for every filter except contentFilterGroup, which is
            // left without a value. A name that matches none of the branches above also ends up
            // with "".
            if (value != null) {
                filterAttr.setValue(value);
            } else if (!filterName.equals("contentFilterGroup")) {
                filterAttr.setValue("");
            }

            BAO.Attribute().appendChild(transportItemAttr, filterAttr);

        }

    }

}
