/*
 * Reads and writes the constraint settings kept in a CMS element's placeholder XML. A constraint
 * is either a list of permission groups or a free-text query expression. Both getters parse the
 * placeholder once and cache the result for the life of the helper. The createXML overloads build
 * a publish node and hand it, with a text copy of the value, to the inherited createXML. The
 * publish node is either an import element that first clears existing constraints and then adds
 * the new one, or a plain text node.
 */
package de.elvotec.xmaps.constraints;

import com.weldero.deliveryserver.util.rdeid.api.RdeIdParameterHandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintBao;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.xmaps.content.webcomponent.plugin.CMSElementHelper;
import de.elvotec.xmaps.content.webcomponent.plugin.InvalidElementXMLException;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.10 $")
public class CMSElementHelperExpression extends CMSElementHelper {

  /**
   * Serial class UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Filled on the first getUserPermissionConstraint call and not reset afterwards.
   */
  private UserPermissionConstraint constraint = null;

  private String expression = null;

  /**
   * Creates a helper for the given request.
   * 
   * @param request the {@link WebletRequestImpl} containing the
   *        http-request-parameters
   */
  public CMSElementHelperExpression(final WebletRequestImpl request) {
    super(request);
  }

  /**
   * Get the constraint permission for the current weblet.
   * 
   * @return the constraint permissions as a UserPermissionConstraint-Object. If the current weblet has not been assigned any constraint-permission, a new
   *         and empty UserPermissionConstraint-Object is returned.
   */
  public UserPermissionConstraint getUserPermissionConstraint() {
    // Parsed once; later changes to the placeholder are not seen by this instance.
    if (constraint == null) {
      constraint = getUserPermissionConstraintFromXml(getPlaceHolder());
    }
    return constraint;
  }

  /**
   * A null or empty XML string gives a fresh permission constraint with no groups set. Otherwise
   * the groups are read from the placeholder.publish.import.constraints.constraint.group parameter
   * path.
   */
  private static UserPermissionConstraint getUserPermissionConstraintFromXml(final String xml) {

    UserPermissionConstraint result = (UserPermissionConstraint) ConstraintBao.newConstraint(ConstraintConstants.ConstraintType.PERMISSION);

    if (xml != null && xml.length() > 0) {
      Document document = DOMHelper.parse(xml);

      // The handler takes a list of nodes, so the root element is wrapped in a one-element list.
      RdeIdParameterHandler handler = new RdeIdParameterHandler(Arrays.asList(new Node[]{document.getDocumentElement()}));

      String[] values = handler.getParameterValues("placeholder.publish.import.constraints.constraint.group");

      result.setPermission(values);
    }
    return result;
  }

  public String getExpression() throws InvalidElementXMLException {
    if (expression == null) {
      expression = getExpressionFromXML(getPlaceHolder());
    }
    return expression;
  }

  /**
   * Returns the raw text between the plugin-config tags; for example
   * "<plugin-config>a=b</plugin-config>" yields "a=b". Empty input, or input without that tag
   * pair, yields "". A NullPointerException during scanning is rethrown as
   * InvalidElementXMLException.
   */
  private static String getExpressionFromXML(final String xml) throws InvalidElementXMLException {
    String expr = "";

    if (xml != null && xml.length() > 0) {
      try {
        TagHandler tagHandler = new TagHandler();
        tagHandler.setContent(xml);
        tagHandler.reset();

        if (tagHandler.nextStartTag("plugin-config") && tagHandler.getEndTag()) {
          expr = xml.substring(tagHandler.getEndPositionStartTag(), tagHandler.getStartPositionEndTag());
        }
      }
      catch (NullPointerException e) {
        throw new InvalidElementXMLException("No valid element xml given. Reaseon: Nullpointer cause of missing element: " + e.getMessage());
      }
    }
    return expr;
  }

  public String createXML(final WebletSession session,
                          final String encoding,
                          final boolean readyForPublication,
                          final UserPermissionConstraint constraint,
                          final boolean createDynament) {
    Document doc = DOMHelper.newDocument();

    Node publishNode;
    if (createDynament) {
      publishNode = createDynament(doc, constraint);
    }
    else {
      // Arrays.toString renders groups as "[a, b]", and a null array as "null".
      publishNode = doc.createTextNode(Arrays.toString(constraint.getPermission()));
    }
    return createXML(session, doc, encoding, readyForPublication, "CONSTRAINT", //$NON-NLS-1$
                     publishNode, doc.createTextNode(Arrays.toString(constraint.getPermission())));
  }

  public String createXML(final WebletSession session,
                          final String encoding,
                          final boolean readyForPublication,
                          final String query,
                          final boolean createDynament) {
    Document doc = DOMHelper.newDocument();
    Node publishNode;
    if (createDynament) {
      publishNode = createDynament(doc, query);
    }
    else {
      publishNode = doc.createTextNode(query);
    }
    return createXML(session, doc, encoding, readyForPublication, "CONSTRAINT", //$NON-NLS-1$
                     publishNode, doc.createTextNode(query));
  }

  /**
   * Builds rde-dm:import with a deleteall constraints element first, then a second constraints
   * element holding one expression constraint. The second element is added only for a non-empty
   * query, so an empty query only clears the constraints.
   */
  private Node createDynament(final Document doc, final String query) {
    Element importDynament = doc.createElement("rde-dm:import");
    Element constraintsNode = doc.createElement("constraints");
    constraintsNode.setAttribute("mode", "deleteall");
    importDynament.appendChild(constraintsNode);
    if (!BasicStringTool.isEmptyString(query)) {
      constraintsNode = doc.createElement("constraints");
      Element constraintNode = doc.createElement("constraint");
      constraintNode.setAttribute("mode", "expression");
      constraintNode.appendChild(doc.createTextNode(query));
      constraintsNode.appendChild(constraintNode);
      importDynament.appendChild(constraintsNode);
    }
    return importDynament;
  }

  /**
   * Emits one group element per permission entry. A null permission only clears the constraints,
   * while an empty array adds a permission constraint with no groups.
   */
  private Node createDynament(final Document doc, final UserPermissionConstraint constraint) {
    Element importDynament = doc.createElement("rde-dm:import");
    Element constraintsNode = doc.createElement("constraints");
    constraintsNode.setAttribute("mode", "deleteall");
    importDynament.appendChild(constraintsNode);
    if (constraint.getPermission() != null) {

      constraintsNode = doc.createElement("constraints");
      Element constraintNode = doc.createElement("constraint");
      constraintNode.setAttribute("mode", "permission");
      for (String group : constraint.getPermission()) {
        Element groupNode = doc.createElement("group");
        constraintNode.appendChild(groupNode);
        groupNode.appendChild(doc.createTextNode(group));
      }
      constraintsNode.appendChild(constraintNode);
      importDynament.appendChild(constraintsNode);
    }
    return importDynament;
  }

}
