package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.xpath.LSXPathFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of parameter handler allowing to access an dom node and its children.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ElementParameterHandler extends AbstractParameterHandler {

    private static final long serialVersionUID = -1208493580762573067L;

    public static final String RESERVED_ELEMENT_NAME = "debug-information";

    public static final String RESERVED_ATTRIBUTE_NAME = "debug-name";

    private Element element;


    private Map<String,String> descriptionMap;

    private Map<String,Element> childMap;



    public ElementParameterHandler(Element element) {

        if (element != null) {
            // A deep clone is taken so that the debug-name attributes written below never touch
            // the caller's element; the root is marked "0".
            this.element = (Element) element.cloneNode(true);
            this.element.setAttribute(RESERVED_ATTRIBUTE_NAME, "0");

        }

        descriptionMap = new HashMap<String,String>();
        childMap = new HashMap<String,Element>();
    }


    /**
     * Returns the {@link Element} node that belongs to the given <CODE>debugName</CODE>.
     *
     * @param debugName the parameter handlers debug path
     * @return the corresponding {@link Element} or <CODE>null</CODE> if no node is found.
     */
    public Element getElementFromDebugName(String debugName) {
        // The cache key uses the root prefix "0.", so for debugName "1.2" it looks up "0.1.2"; on
        // a miss the tree is searched.
        Element child = childMap.get(0+"."+debugName);
        if (child == null) {
            child = getElementFromDebugName(debugName, "");
        }
        return child;
    }


    /**
     * Returns the {@link Element} node that belongs to the given <code>debugName</code>.
     *
     * @param debugName the parameter handlers debug path
     * @param path the optional additional path specification
     * @return the corresponding {@link Element} or <CODE>null</CODE> if no node is found.
     */
    public Element getElementFromDebugName(String debugName, String path) {

        Element result = null;
        // The debug name is quoted in the XPath as is, so a name containing a double quote would
        // break the expression.
        result = (Element) LSXPathFactory.newXPath().evaluateNode("//*[@debug-name=\""+0+"."+debugName+"\"]" + path, element);

        return result;
    }


    /**
     * Returns the {@link Element} node that belongs to the given <code>path</code>.
     *
     * @param path expression excluding "//" as initiation
     * @return the corresponding {@link Element} or <CODE>null</CODE> if no node is found.
     */
    public Element getElementFromPath(String path) {
        Element result = null;

        // The path is evaluated relative to the cloned root element.
        result = (Element) LSXPathFactory.newXPath().evaluateNode(path, element);

        return result;
    }


    /**
     * Throws an {@link UnsupportedOperationException} because
     * the {@link ParameterHandler#getParameterValues(String)}
     * method is not supported by this implementation.
     *
     * @param key
     * @see ParameterHandler#getParameterValues(String)
     */
    @Override
    public String[] getParameterValues(String key) {

        // This handler is read-only, so all value accessors throw.
        throw new UnsupportedOperationException();
    }


    /**
     *
     * @param key
     * @param values
     * @return
     * @see ParameterHandler#setParameter(String, String[]);
     */
    @Override
    public String[] setParameter(String key, String[] values) {

        throw new UnsupportedOperationException();
    }


    /**
     * @param key
     * @return
     * @see de.elvotec.idea.util.ParameterHandler#removeParameter(String)
     */
    @Override
    public String[] removeParameter(String key) {

        throw new UnsupportedOperationException();
    }


    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return ParameterHandlerConstants.ParameterHandlerType.ELEMENT;
    }


    /**
     * {@inheritDoc}
     *
     * @param name
     * @return
     */
    @Override
    public boolean hasChildren(String name) {
        boolean result = false;

        Element parent = element;
        // An empty name means the root; a name that cannot be resolved gives false, and a null
        // name throws NullPointerException.
        if (name.length() > 0) {
            parent = getElementFromDebugName(name);
        }

        if (parent != null) {

            //check if there are any nodes available that would be counted
            //by the remote methods getParameters(String) as child-level
            //
            //It doesnt have to be checked that there any children because
            //a remote handler will not include nodes without children either
            //

            Node child = parent.getFirstChild();
            // Only Element children are counted; text or whitespace children are skipped.
            if (child != null) {
                for ( ;!result && child != null; child = child.getNextSibling()) {
                    // The loop stops at the first element child that is not the reserved
                    // debug-information element.
                    result = child.getNodeType() == Node.ELEMENT_NODE
                            && !RESERVED_ELEMENT_NAME.equals(child.getNodeName());
                }
            }
        }

        return result;
    }


    @Override
    public List<String> getChildren(String name) {

        List<String> result = new ArrayList<String>();

        Element parent = element;
        if (name.length() > 0) {
            parent = getElementFromDebugName(name);
        }

        if (parent != null) {

            // Children are numbered under the parent's debug name, for example the third visible
            // child of "0.1" becomes "0.1.2".
            String parentDebugName = parent.getAttribute(RESERVED_ATTRIBUTE_NAME) + ".";

            Node node = parent.getFirstChild();
            if (node != null) {
                for ( ; node != null; node = node.getNextSibling()) {
                    if (node.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element child = (Element) node;

                    if (!RESERVED_ELEMENT_NAME.equals(child.getNodeName())) {

                        // Debug names are assigned only once, so positions stay stable on repeated
                        // calls; the reserved element is skipped and not counted.
                        if (BasicStringTool.isEmptyString(child.getAttribute(RESERVED_ATTRIBUTE_NAME))) {
                            child.setAttribute(RESERVED_ATTRIBUTE_NAME, parentDebugName + result.size());
                            
                            //cache
                            childMap.put(parentDebugName + result.size(), child);
                        }

                        // Returns the position index relative to the parent, not the full debug
                        // name.
                        result.add(Integer.toString(result.size()));
                    }
                }
            }

        }

        return result;
    }


    /**
     * Returns <code>true</code> because element data is always read only.
     *
     * @param key
     * @return <code>true</code> always
     * @see ParameterHandler#isReadOnlyFlag(String)
     * @see ParameterHandlerConstants.ParameterHandlerType#ELEMENT
     */
    @Override
    public boolean isReadOnlyFlag(String key) {
        return true;
    }


    /**
     * Stores the description for the given parameter handler path.
     *
     * @param path the parameter handler path
     * @param description the description
     */
    public void setDescription(String path, String description) {
        descriptionMap.put(path, description);
    }



    /**
     * Returns the description that belongs to the given <code>path</code>.
     *
     * @param path the parameter handler path
     * @return the stored description or <CODE>null</CODE> if none is stored.
     */
    public String getDescription(String path) {
        String desc = descriptionMap.get(path);

        return desc;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ElementParameterHandler other = (ElementParameterHandler) obj;
        // Equality depends only on the cloned element and not on the caches or descriptions.
        if (this.element != other.element && (this.element == null || !this.element.equals(other.element))) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 41 * hash + (this.element != null ? this.element.hashCode() : 0);
        return hash;
    }
}
