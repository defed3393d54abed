package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterObjectRenderer;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormDIV;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormHiddenField;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormMultilineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;

import java.util.StringTokenizer;

/**
 * Implementation of {@link de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterObjectRenderer} used for editing
 * parameters.
 * 
 * This is SimpleParameterObjectRenderer which allows to change all types of
 * parameters with or without restrictions like mandatory or readonly.
 * Boolean parameters are displayed as checkboxes, select based parameters become combo boxes
 * and all other parameters are displayed as text boxes.
 */
@RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TempEditParameterObjectRenderer implements SimpleParameterObjectRenderer {
    /**
     * Every form field name starts with this prefix and the parameter name, so renaming it changes
     * the names read back on submit.
     */
    public static final String PARAM_PREFIX = "simple.param";
    /**
     * All parameters share this one field name, so a submit carries every parameter name under a
     * single key.
     */
    public static final String PARAM_NAMES = PARAM_PREFIX + ".names";
    public static final String PARAM_VALUE_TYPE = "valueType";
    public static final String PARAM_VALUE_EXPRESSION = "valueExpression";
    public static final String PARAM_LOCALISED_NAME = "localisedName";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_LOCALISED_DESCRIPTION = "localisedDescription";
    public static final String PARAM_MANDATORY = "mandatory";
    public static final String PARAM_CHANGEABLE = "changeable";
    public static final String PARAM_VISIBLE = "visible";
    public static final String PARAM_DEPRECATED = "deprecated";
    /**
     * The checkbox value is the parameter name, so several ticked deprecated parameters arrive as
     * multiple values under this single key.
     */
    public static final String PARAM_TO_DELETE = "to_delete";

    @Override
    public void beforeRenderParameter(WebletSession session, WebFormElement parent, int index) {
        if (parent instanceof WebFormTable) {
            WebFormTable table = (WebFormTable) parent;
            // Full width with zero spacing lets the four-column rows built per parameter line up
            // across the table.
            table.setWidthInPercent(100);
            table.setCellSpacing(0);
            table.setCellPadding(3);
        }
    }

    @Override
    public void afterRenderParameter(WebletSession session, WebFormElement parent, int index) {
        // place to modify rendered element if necessary
    }

    @Override
    public void renderParameter(WebletSession session, WebFormElement parent, int index, Object value,
            boolean last) {
        if ((value instanceof WebModuleParameterObject) && (parent instanceof WebFormTable)) {
            WebFormTable table = (WebFormTable) parent;
            WebModuleParameterObject obj = (WebModuleParameterObject) value;
            // value type 3 is a boolean parameter
            boolean checkbox = obj.getValueType() == 3;

            // False here because the flags get real checkboxes further down, and a hidden field
            // with the same name would send a second value.
            renderHiddenFields(session, table, obj, false, checkbox);
            final String css = "ioWebFormGroupCtntRow";
            // Boolean parameters return early, so this adds no row for them; their checkbox was
            // already placed in the description cell.
            renderInputElement(session, table, obj, last);

            // ---------------------------------------------------------------------------------------------
            // editable flags mandatory, changeable and visible
            table.createAndAppendCell("", css, 1);

            // mandatory
            WebFormTableCell mandatoryCell = table.createAndAppendCell("", css, 1);
            String title = session.getResourceBundle().get("hfl_XWCP_mandatory");
            String tooltip = session.getResourceBundle().get("hfl_XWCP_mandatoryDesc");
            WebFormSinglelineText text = new WebFormSinglelineText(title);
            text.setToolTip(tooltip);
            mandatoryCell.appendChild(text);

            // A browser sends an unchecked checkbox not at all, so an unticked flag arrives only
            // as a missing field, not as "false".
            WebFormCheckbox mandatory = new WebFormCheckbox(getMandatoryName(obj), "true", obj.isMandatory());
            mandatory.setTitle(tooltip);
            mandatoryCell.appendChild(mandatory);

            // changeable
            WebFormTableCell changeableCell = table.createAndAppendCell("", css, 1);
            title = session.getResourceBundle().get("hfl_XWCP_changeable");
            tooltip = session.getResourceBundle().get("hfl_XWCP_changeableDesc");
            text = new WebFormSinglelineText(title);
            text.setToolTip(tooltip);
            changeableCell.appendChild(text);

            WebFormCheckbox changeable = new WebFormCheckbox(getChangeableName(obj), "true", obj.isChangeable());
            changeable.setTitle(tooltip);
            changeableCell.appendChild(changeable);

            // visible
            WebFormTableCell visibleCell = table.createAndAppendCell("", css, 1);
            title = session.getResourceBundle().get("hfl_XWCP_visible");
            tooltip = session.getResourceBundle().get("hfl_XWCP_visibleDesc");
            text = new WebFormSinglelineText(title);
            text.setToolTip(tooltip);
            visibleCell.appendChild(text);

            WebFormCheckbox visible = new WebFormCheckbox(getVisibleName(obj), "true", obj.isVisible());
            visible.setTitle(tooltip);
            visibleCell.appendChild(visible);

            // ---------------------------------------------------------------------------------------------

            table.appendRow();

            // The separator comes last so it sits below the parameter's flag row.
            renderHorizontalRule(session, table, obj, last);
        }
    }

    /**
     * Renders the title, all hidden fields and the description. If <tt>change</tt> is <b>true</b> the optional
     * parameters <tt>mandatory</tt>, <tt>changeable</tt> and <tt>visible</tt> will be transferred.
     * 
     * Row "ioWebFormGroupCtntRow":
     *      1. <TABLE-CELL><b>localisedName</b> plus hidden fields</TABLE-CELL>
     *      2. <TABLE-CELL>(checkbox) <b>description</b>, spanning 3 columns</TABLE-CELL>
     * 
     * @param session current {@link de.elvotec.idea.bb.weblet.support.WebletSession}
     * @param table {@link de.elvotec.idea.bb.weblet.support.webform.WebFormTable} to render parameter
     * @param obj {@link WebModuleParameterObject} to render
     * @param change <b>true</b> in case the implementing dialog allows to edit parameters otherwise <b>false</b>
     * @param isCheckbox <b>true</b> in case the parameter is boolean type. The checkbox is rendered in the
     *            description cell.
     */
    protected void renderHiddenFields(WebletSession session, WebFormTable table, WebModuleParameterObject obj,
            boolean change, boolean isCheckbox) {
        WebFormTableCell titleCell = table
                .createAndAppendCell(new WebFormSinglelineText(obj.getLocalisedName(), "B"), "ioWebFormGroupCtntRow", 1);
        // Zero is handed to setVAlign so the title lines up with the description cell, which may
        // span several lines.
        titleCell.setVAlign(0);

        // The name goes under the shared PARAM_NAMES key, so a submit lists every rendered
        // parameter even when its value field is disabled.
        WebFormHiddenField names = new WebFormHiddenField(PARAM_NAMES, obj.getName());
        titleCell.appendChild(names);

        // These hidden flags share names with the parent renderer's checkboxes, so only one of the
        // two may be emitted per parameter.
        if (change) {
            // transfer following fields if the dialog allows to edit values
            WebFormHiddenField mandatory = new WebFormHiddenField(getMandatoryName(obj),
                    Boolean.toString(obj.isMandatory()));
            titleCell.appendChild(mandatory);

            WebFormHiddenField changeable = new WebFormHiddenField(getChangeableName(obj),
                    Boolean.toString(obj.isChangeable()));
            titleCell.appendChild(changeable);

            WebFormHiddenField visible = new WebFormHiddenField(getVisibleName(obj), Boolean.toString(obj.isVisible()));
            titleCell.appendChild(visible);
        }

        // transfer some information in order to read values and build new parameter objects
        WebFormHiddenField locnameField = new WebFormHiddenField(getLocalisedName(obj), obj.getLocalisedName());
        titleCell.appendChild(locnameField);

        WebFormHiddenField locdescField = new WebFormHiddenField(getLocalisedDescriptionName(obj),
                obj.getLocalisedDescription());
        titleCell.appendChild(locdescField);

        WebFormHiddenField valueTypeField = new WebFormHiddenField(getValueTypeName(obj),
                Integer.toString(obj.getValueType()));
        titleCell.appendChild(valueTypeField);

        WebFormHiddenField valueExpressionField = new WebFormHiddenField(getValueExpressionName(obj),
                obj.getValueExpression());
        titleCell.appendChild(valueExpressionField);

        WebFormHiddenField valueDeprecatedField = new WebFormHiddenField(getDeprecatedName(obj),
                Boolean.toString(obj.isDeprecated()));
        titleCell.appendChild(valueDeprecatedField);

        // render description, or a default text if none exists
        String desc = obj.getLocalisedDescription();
        // Both null and empty descriptions fall back to the bundle text; the hidden field below
        // still carries the raw value.
        if ((desc == null) || desc.length() == 0) {
            desc = session.getResourceBundle().get("hfl_XWCP_noDescription");
        }

        WebFormTableCell descCell = null;
        if (isCheckbox) { // extend this cell to 3 columns
            WebFormCheckbox checkbox = null;
            WebFormHiddenField input = null;
            // Disabled inputs are not submitted, so the real value goes into a hidden field under
            // the real name and the visible box gets a "Readonly" suffix.
            if (!obj.isChangeable()) {
                // value is not changeable: create a disabled checkbox plus hidden field for the real value which
                // will be transferred by submit
                input = new WebFormHiddenField(getInputName(obj), obj.getValue());
                checkbox = new WebFormCheckbox(getInputName(obj) + "Readonly", "true",
                        Boolean.valueOf(obj.getValue()).booleanValue());
                checkbox.setNodeAttribute("readonly", "readonly");
                checkbox.setNodeAttribute("disabled", "disabled");
            } else {
                checkbox = new WebFormCheckbox(getInputName(obj), "true", Boolean.valueOf(obj.getValue()).booleanValue());
            }
            // One title cell plus this three-column cell fills the four-column row used for every
            // parameter.
            descCell = table.createAndAppendCell(checkbox, "ioWebFormGroupCtntRow", 3);
            if (input != null) {
                descCell.appendChild(input);
            }
            descCell.appendChild(new WebFormMultilineText(desc));
        } else {
            descCell = table.createAndAppendCell(new WebFormMultilineText(desc), "ioWebFormGroupCtntRow", 3);
        }

        // add description as hidden field too
        WebFormHiddenField descField = new WebFormHiddenField(getDescriptionName(obj), obj.getDescription());
        descCell.appendChild(descField);

        table.appendRow();
    }

    /**
     * Renders a horizontal line for graphical separation of the parameters.
     * 
     * @param session current {@link de.elvotec.idea.bb.weblet.support.WebletSession}
     * @param table {@link de.elvotec.idea.bb.weblet.support.webform.WebFormTable} to render parameter
     * @param obj {@link WebModuleParameterObject} to render
     * @param last indicates that line must not be added for the last parameter
     */
    protected void renderHorizontalRule(WebletSession session, WebFormTable table, WebModuleParameterObject obj,
            boolean last) {
        if (!last) {
            // Spans all four columns so the line runs across the whole parameter block.
            WebFormTableCell emptyCell = table.createAndAppendCell("", "ioWebFormGroupCtntRow", 4);
            WebFormDIV div = new WebFormDIV("hr" + obj.getName());
            div.setAttribute("style", "width: 100%; border-bottom: 2px solid #ADAAAD;");
            emptyCell.appendChild(div);
            table.appendRow();
        }
    }

    /**
     * Renders the input form element for changing parameter values.
     * 
     * @param session current {@link de.elvotec.idea.bb.weblet.support.WebletSession}
     * @param table {@link de.elvotec.idea.bb.weblet.support.webform.WebFormTable} to render parameter
     * @param obj {@link WebModuleParameterObject} to render
     * @param last indicates whether this is the last parameter
     */
    protected void renderInputElement(WebletSession session, WebFormTable table, WebModuleParameterObject obj,
            boolean last) {
        // Value type 3 is boolean; its checkbox is rendered in the description cell instead.
        if (obj.getValueType() == 3) {
            return; // for boolean parameter do nothing on this level
        }

        // invalid values are marked
        WebFormTableCell errCell = table.createAndAppendCell("", "ioWebFormGroupCtntRow", 1);
        // An invalid parameter is marked only as invalid, even if it is also deprecated, so it
        // gets no delete checkbox.
        if (!obj.isValid()) {
            errCell.appendChild(new WebFormSinglelineText(" * " + session.getResourceBundle().get("hfl_XWCP_invalid"),
                    "B"));
            errCell.setNodeAttribute("style", "color: red;");
            errCell.setNoBreak();
        } else if (obj.isDeprecated()) {
            // deprecated values should be rendered and editable, but marked as removable
            errCell.appendChild(new WebFormCheckbox(PARAM_TO_DELETE, obj.getName()));
            errCell
                    .appendChild(new WebFormSinglelineText(" * " + session.getResourceBundle().get("hfl_XWCP_deprecated")));
            errCell.setNodeAttribute("style", "color: red;");
            errCell.setNoBreak();
            // Marks the session when at least one deprecated parameter was rendered; the key is
            // the same as the checkbox name.
            session.putValue(PARAM_TO_DELETE, "yes");
        }

        WebFormTableCell inputCell = table.createAndAppendCell("", "ioWebFormGroupCtntRow", 3);
        // value type 4 is a select based parameter
        if (obj.getValueType() == 4) {
            WebFormSelect select = null;
            if (!obj.isChangeable()) {
                WebFormHiddenField input = new WebFormHiddenField(getInputName(obj), obj.getValue());
                inputCell.appendChild(input);
                // The suffixed name keeps the disabled control from clashing with the hidden field
                // that carries the real value.
                select = new WebFormSelect(session, getInputName(obj) + "Readonly", 1);
                select.setNodeAttribute("readonly", "readonly");
                select.setNodeAttribute("disabled", "disabled");
            } else {
                select = new WebFormSelect(session, getInputName(obj), 1);
            }

            // Options come from a semicolon list, e.g. "a;b;c" gives three options; empty tokens
            // are skipped, and a current value not in the list selects nothing.
            StringTokenizer tokenizer = new StringTokenizer(obj.getValueExpression(), ";");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.equals(obj.getValue())) {
                    select.addOption(token, token, true);
                } else {
                    select.addOption(token, token);
                }
            }
            inputCell.appendChild(select);
        } else {
            WebFormInput input = null;
            if (!obj.isChangeable()) {
                WebFormHiddenField inputHidden = new WebFormHiddenField(getInputName(obj), obj.getValue());
                inputCell.appendChild(inputHidden);
                // Size 48 and maximum length 255 characters match the changeable branch below.
                input = new WebFormInput(getInputName(obj) + "Readonly", 48, 255, obj.getValue());
                input.setNodeAttribute("readonly", "readonly");
                input.setNodeAttribute("disabled", "disabled");
            } else {
                input = new WebFormInput(getInputName(obj), 48, 255, obj.getValue());
            }

            input.setNodeAttribute("style", "width: 100%; font-size:11px;");
            inputCell.appendChild(input);
            inputCell.setNoBreak();
        }
        table.appendRow();
    }

    /**
     * For a parameter named "p" this gives "simple.param.p"; the other helpers add a suffix, e.g.
     * "simple.param.p.mandatory".
     */
    public static String getInputName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName();
    }

    public static String getLocalisedName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_LOCALISED_NAME;
    }

    public static String getValueTypeName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_VALUE_TYPE;
    }

    public static String getValueExpressionName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_VALUE_EXPRESSION;
    }

    public static String getDescriptionName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_DESCRIPTION;
    }

    public static String getLocalisedDescriptionName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_LOCALISED_DESCRIPTION;
    }

    public static String getMandatoryName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_MANDATORY;
    }

    public static String getChangeableName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_CHANGEABLE;
    }

    public static String getVisibleName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_VISIBLE;
    }

    public static String getDeprecatedName(WebModuleParameterObject obj) {
        return PARAM_PREFIX + "." + obj.getName() + "." + PARAM_DEPRECATED;
    }

}
