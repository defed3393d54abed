/*
 * Renders one web-module parameter object into a parameter table when the value is a
 * WebModuleParameterObject and the parent is a WebFormTable. The parameter's metadata travels as
 * hidden fields in its title cell so that it is submitted with the form. A visible parameter gets
 * a bold title cell and a three-column description cell in one row, followed by the input element
 * and a rule from the inherited render methods. An invisible parameter gets one hidden,
 * zero-height cell across four columns that also carries its current value.
 */
package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormHiddenField;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;

/**
 * Rendert die Eingabeelemente fuer ein Parameterobjekt
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebModuleParameterObjectRenderer extends SmartEditParameterObjectRenderer {

  @Override
  public void renderParameter(WebletSession session, WebFormElement parent, int index, Object value, boolean last) {
    // Any other value or parent type renders nothing at all.
    if (value instanceof WebModuleParameterObject && (parent instanceof WebFormTable)) {
      WebFormTable table = (WebFormTable) parent;
      WebModuleParameterObject obj = (WebModuleParameterObject) value;

      // value type 3 is rendered as a checkbox
      boolean isCheckbox = (obj.getValueType() == 3);
      String css = "ioWebFormGroupCtntRow";

      // Every parameter uses this same field name, so a table of several parameters submits their
      // names as repeated values in render order. The other hidden fields take per-object names
      // from the inherited get...Name helpers.
      WebFormHiddenField names = new WebFormHiddenField("simple.param.names", obj.getName());
      WebFormHiddenField locnameField = new WebFormHiddenField(getLocalisedName(obj), obj.getLocalisedName());
      WebFormHiddenField mandatory = new WebFormHiddenField(getMandatoryName(obj), Boolean.toString(obj.isMandatory()));
      WebFormHiddenField changeable = new WebFormHiddenField(getChangeableName(obj), Boolean.toString(obj.isChangeable()));
      WebFormHiddenField visible = new WebFormHiddenField(getVisibleName(obj), Boolean.toString(obj.isVisible()));
      WebFormHiddenField descField = new WebFormHiddenField(getDescriptionName(obj), obj.getDescription());
      WebFormHiddenField locdescField = new WebFormHiddenField(getLocalisedDescriptionName(obj), obj
          .getLocalisedDescription());
      WebFormHiddenField valueTypeField = new WebFormHiddenField(getValueTypeName(obj), Integer.toString(obj
          .getValueType()));
      WebFormHiddenField valueExpressionField = new WebFormHiddenField(getValueExpressionName(obj), obj
          .getValueExpression());

      WebFormTableCell titleCell = null;
      if (obj.isVisible()) {
        /*
         * Add the title.
         */
        titleCell = table.createAndAppendCell(new WebFormSinglelineText(obj.getLocalisedName(), "B"), css, 1);
        titleCell.setVAlign(0);
        titleCell.appendChild(names);
        titleCell.appendChild(locnameField);
        titleCell.appendChild(descField);
        titleCell.appendChild(locdescField);
        titleCell.appendChild(valueTypeField);
        titleCell.appendChild(valueExpressionField);
        titleCell.appendChild(mandatory);
        titleCell.appendChild(changeable);
        titleCell.appendChild(visible);
      } else {
        // The invisible case keeps the same hidden metadata but collapses the cell to zero height
        // and hides it by style.
        titleCell = table.createAndAppendCell("", css, 4);
        titleCell.setHeight(0);
        titleCell.setNodeAttribute("style", "visibility:hidden; height: 0px; background-color: #F1F1F1;");
        titleCell.appendChild(names);
        titleCell.appendChild(locnameField);
        titleCell.appendChild(descField);
        titleCell.appendChild(locdescField);
        titleCell.appendChild(valueTypeField);
        titleCell.appendChild(valueExpressionField);
        titleCell.appendChild(mandatory);
        titleCell.appendChild(changeable);
        titleCell.appendChild(visible);
        // No input element is rendered for an invisible parameter, so its value goes back to the
        // server only through this hidden field under the input name.
        WebFormHiddenField input = new WebFormHiddenField(getInputName(obj), obj.getValue());
        titleCell.appendChild(input);
        // The row is closed here because the visible branch closes its row only after the
        // description cell.
        table.appendRow();
      }

      if (obj.isVisible()) {
          /*
           * Add the description.
           */
          String desc = obj.getLocalisedDescription();
          // A null or empty description falls back to the localized "no description" text.
          if (desc == null || desc.length() == 0) {
              desc = session.getResourceBundle().get("hfl_XWCP_noDescription");
          }
          WebFormTableCell descCell = null;
          if (isCheckbox) {
              WebFormCheckbox checkbox = null;
              WebFormHiddenField input = null;
              // A disabled checkbox is not submitted by browsers, so it gets the name suffixed
              // with "Readonly" for display only. The hidden field under the real input name
              // carries the value.
              if (!obj.isChangeable()) {
                  input = new WebFormHiddenField(getInputName(obj), obj.getValue());
                  // Boolean.valueOf is true only for "true" in any letter case, so a null or other
                  // value shows as unchecked.
                  checkbox = new WebFormCheckbox(getInputName(obj) + "Readonly", "true", Boolean.valueOf(obj.getValue()).booleanValue());
                  checkbox.setNodeAttribute("readonly", "readonly");
                  checkbox.setNodeAttribute("disabled", "disabled");
              } else {
                  // When checked, a changeable checkbox submits "true"; when unchecked, it submits
                  // nothing under its name.
                  checkbox = new WebFormCheckbox(getInputName(obj), "true", Boolean.valueOf(obj.getValue()).booleanValue());
              }

              descCell = table.createAndAppendCell(checkbox, css, 3);

              if (input != null) descCell.appendChild(input);
              descCell.appendChild(new WebFormSinglelineText(desc));
          } else {
              // For other value types, the description text itself fills the three-column cell.
              descCell = table.createAndAppendCell(desc, css, 3);
          }
          table.appendChild(descCell);
          table.appendRow();
      }

      if (obj.isVisible()) {
        /*
         * Add the input element.
         */
        renderInputElement(session, table, obj, last);
        renderHorizontalRule(session, table, obj, last);
      }
    }
  }

}
