/*
 * Records which attributes a context commit or transfer affects, and renders them as a bold header
 * followed by a list. newInstance reads the child "attribute" elements of a DOM element in three
 * forward-only phases: names first, then includes, then excludes. The resulting beans keep
 * document order, and the constructor stores that list reference as given. The transfer flag only
 * decides whether the header says transfer or commit.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 *    Holds depedencies of a context commit or transfer
 *    together with the names, includes and excludes of the affected attributes.
 */
@RevisionInfo(revision = "$Revision: 62598 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContextDynamentCommitTransferModeDepedency extends AttributeDependency {
    private static final long serialVersionUID = -1807924076148612725L;

    /**
     * Pairs an attribute name or pattern with the kind of declaration it came from.
     */
    public static class AttributeNameBean {
        private final String name;
        private final Operation operation;

        public AttributeNameBean(String name, Operation operation) {
            this.name = name;
            this.operation = operation;
        }

        public String getName() {
            return name;
        }

        public Operation getOperation() {
            return operation;
        }
    }

    public enum Operation {NAME, INCLUDE, EXCLUDE};
    private final AttributeConstants.Source source;
    private final boolean transfer;
    private final List<AttributeNameBean> attributeNameBeans;

    /**
     * Parsing phases. Parsing moves forward from ATTRIBUTE to INCLUDE to EXCLUDE and never returns
     * to an earlier phase.
     */
    private enum CopyType {ATTRIBUTE, INCLUDE, EXCLUDE, END};


    /**
     * Create a new instance of this class.
     */
    public static ContextDynamentCommitTransferModeDepedency newInstance(AttributeConstants.Source source, Element root, boolean transfer) {
        List<AttributeNameBean> attributeNameBeans = new ArrayList<AttributeNameBean>();
        List<Element> attributeElements = DOMHelper.getChildElementsByName(root, "attribute");
        // With no attribute children, the dependency gets an empty list.
        if (!attributeElements.isEmpty()) {
            CopyType copyType = CopyType.ATTRIBUTE;
            for (Element element : attributeElements) {

                // The three phase checks are sequential ifs, not else-if. An element that ends one
                // phase is therefore tested for the next phase's attribute in the same pass. For
                // example, name="a", include="b*", exclude="c", then an element with none of these
                // give [a NAME, b* INCLUDE, c EXCLUDE], and parsing stops at the fourth element.
                // During the name phase, an element carrying both name and include records only
                // the name.
                if (copyType == CopyType.ATTRIBUTE) {
                    String attributeName = element.getAttribute("name");
                    if (!BasicStringTool.isEmptyString(attributeName)) {
                        attributeNameBeans.add(new AttributeNameBean(attributeName, Operation.NAME));
                    } else {
                        copyType = CopyType.INCLUDE;
                    }
                }
                // Once this phase is reached, any name attributes on later elements are ignored.
                if (copyType == CopyType.INCLUDE) {
                    String include = element.getAttribute("include");
                    if (!BasicStringTool.isEmptyString(include)) {
                        attributeNameBeans.add(new AttributeNameBean(include, Operation.INCLUDE));
                    } else {
                        copyType = CopyType.EXCLUDE;
                    }
                }
                if (copyType == CopyType.EXCLUDE) {
                    String exclude = element.getAttribute("exclude");
                    if (!BasicStringTool.isEmptyString(exclude)) {
                        attributeNameBeans.add(new AttributeNameBean(exclude, Operation.EXCLUDE));
                    } else {
                        // Stops parsing, so later elements are ignored even if they carry values.
                        break;
                    }
                }
            }
        }
        ContextDynamentCommitTransferModeDepedency result = new ContextDynamentCommitTransferModeDepedency(source, attributeNameBeans, transfer);
        return result;
    }


    /**
     * Keeps the caller's list itself, so changes the caller makes later show up in the report and
     * in the getter.
     */
    public ContextDynamentCommitTransferModeDepedency(AttributeConstants.Source source, List<AttributeNameBean> attributeNameBeans, boolean transfer) {
        super(DependencyType.COMMITTRANSFER);
        this.source = source;
        this.attributeNameBeans = attributeNameBeans;
        this.transfer = transfer;
    }

    @Override
    public void appendReportAsHtml(StringBuilder buffer, CisResourceBundle rsrc) {
        // The header reads "context=transfer" or "context=commit", followed by the source's string
        // form.
        buffer.append("\uf777<").append("B").append("\uf777>").append("context=").append((transfer ? "transfer" : "commit")).append(" ").append(source).append("\uf777<").append("/B").append("\uf777>");
        buffer.append("\uf777<").append("ul").append("\uf777>");
        // Writes one list item per bean, prefixed name=, include= or exclude= according to its
        // operation, in stored order.
        for (AttributeNameBean attributeNameBean : attributeNameBeans) {
            switch (attributeNameBean.getOperation()) {
            case NAME: {
                buffer.append("\uf777<").append("li").append("\uf777>");                
                buffer.append("name=").append(attributeNameBean.getName());                
                buffer.append("\uf777<").append("/li").append("\uf777>");
                break;
            }
            case INCLUDE: {
                buffer.append("\uf777<").append("li").append("\uf777>");                
                buffer.append("include=").append(attributeNameBean.getName());                
                buffer.append("\uf777<").append("/li").append("\uf777>");
                break;
            }
            case EXCLUDE: {
                buffer.append("\uf777<").append("li").append("\uf777>");                
                buffer.append("exclude=").append(attributeNameBean.getName());                
                buffer.append("\uf777<").append("/li").append("\uf777>");
                break;
            }
            }
        }
        buffer.append("\uf777<").append("/ul").append("\uf777>");
    }

    public AttributeConstants.Source getSource() {
        return source;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public List<AttributeNameBean> getAttributeNameBeans() {
        return attributeNameBeans;
    }


    @Override
    public String toString() {
        return "ContextDynamentCommitTransferModeDepedency(" +
               "source=" + getSource() +
               ", transfer=" + isTransfer() +
               ", attributeNameBeans=" + getAttributeNameBeans() +
               ")";
    }
}
