/*
 * Holds the outcome of one search query: a list of document records, a collection of categories
 * with their facets, and raw result sections kept as DOM elements. The categories can also be
 * rendered as a "categories" DOM element, which is built on first request and then cached, so
 * later calls return that same element.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.api.query.Category;
import com.weldero.deliveryserver.searchservice.api.query.Facet;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 61945 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so get throws IndexOutOfBoundsException for any index until records
     * are set.
     */
    private List<DocumentRecord> documentRecords = Collections.emptyList();

    private Collection<Category> categories = Collections.emptyList();

    /**
     * Has no default, so getRawResultSections returns null until setRawResultSections is called.
     */
    private List<Element> rawResultSections;

    /**
     * Filled by the first categoriesToElement call that finds categories, and returned as is by
     * later calls.
     */
    private Element catgoriesElement = null;

    /**
     * Index is zero-based and passed straight to the list.
     */
    public DocumentRecord get(int index) {
        return documentRecords.get(index);
    }

    /**
     * With no cached element and no categories this returns null and caches nothing; otherwise the
     * element is built in a new DOM document.
     */
    public Element categoriesToElement() {
        Element result = catgoriesElement;
        if (result == null && !categories.isEmpty()) {
            Document document = DOMHelper.newDocument();
            result = document.createElement("categories");
            appendCategories(document, result);
            catgoriesElement = result;
        }
        return result;
    }

    /**
     * For example, a category "type" with a facet "pdf" of value "12" gives a category element
     * with name "type" holding a facet element with name "pdf" and text "12".
     */
    private void appendCategories(Document document, Element resultElement) {
        for (Category category : getCategories()) {
            Element categoryElement = document.createElement("category");
            categoryElement.setAttribute("name", category.getName());

            resultElement.appendChild(categoryElement);

            for (Facet facet : category.facets()) {
                Element facetElement = document.createElement("facet");
                facetElement.setAttribute("name", facet.getName());
                facetElement.appendChild(document.createTextNode(facet.getValue()));
                categoryElement.appendChild(facetElement);
            }
        }
    }

    public List<DocumentRecord> getDocumentRecords() {
        return documentRecords;
    }

    public void setDocumentRecords(List<DocumentRecord> documentRecords) {
        this.documentRecords = documentRecords;
    }

    public Collection<Category> getCategories() {
        return categories;
    }

    public void setCategories(Collection<Category> categories) {
        this.categories = categories;
    }

    public List<Element> getRawResultSections() {
        return this.rawResultSections;
    }

    public void setRawResultSections(List<Element> rawResultSections) {
        this.rawResultSections = rawResultSections;
    }

}
