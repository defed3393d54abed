package de.elvotec.xmaps.searchengine;

import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.TagHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks over the searchable regions of a document: the contents of the query dynaments marked
 * searchable (<tt>&lt;rde-dm:query searchable="true"&gt;...&lt;/rde-dm:query&gt;</tt>), which are
 * the only parts of a document that go into the search index when a document has such regions.
 */
public class SearchableRegionsIterator {

    private static final String REGION_TAG = "rde-dm:query";

    private final List<String> regions = new ArrayList<String>();
    private boolean searchableRegions;
    private int position;

    /**
     * Reads all searchable regions of the content of the tag handler.
     *
     * @param handler the tag handler, set to the start of the document
     */
    public SearchableRegionsIterator(TagHandler handler) {
        // Scans forward only, so the handler must start at the beginning of the document and is
        // left past the last region tag.
        while (handler.nextStartTag(REGION_TAG)) {
            TagHandler.Attribute searchable = handler.getTagParameters().getAttribute("searchable");
            if (searchable != null && BasicStringTool.isPositive(searchable.getValue())) {
                // Set even when the region is empty or has no end tag. So
                // containsSearchableRegions can be true while hasNext is false.
                searchableRegions = true;
                // Whitespace-only regions are skipped. The others are stored untrimmed.
                if (handler.getEndTag() && handler.getTagValue().trim().length() > 0) {
                    regions.add(handler.getTagValue());
                }
            }
        }
    }

    /**
     * @return true if there is a region not read yet
     */
    public boolean hasNext() {
        return position < regions.size();
    }

    /**
     * @return the text of the next region
     */
    public String nextRegion() {
        // Throws IndexOutOfBoundsException past the last region, so check hasNext first.
        return regions.get(position++);
    }

    /**
     * @return true if the document has searchable regions, even empty ones
     */
    public boolean containsSearchableRegions() {
        return searchableRegions;
    }
}
