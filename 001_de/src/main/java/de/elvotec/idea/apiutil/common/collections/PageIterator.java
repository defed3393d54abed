package de.elvotec.idea.apiutil.common.collections;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator that paginates the collection in pages
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PageIterator<T> {
    /**
     * underlying collection
     */
    private List<T> collection = new ArrayList<T>();
    /**
     * Size of one page
     */
    private int pageSize = 0;
    /**
     * the curent page
     */
    private int currentPage = 0;
    /**
     * number of pages
     */
    private int pages = 0;
    /**
     * size of complete collection
     */
    private int size = 0;

    private PageIterator() {
        super();
    }

    private PageIterator(Collection<T> c) {
        this();
        setCollection(c);
    }

    /**
     * Creates a new PageIterator
     *
     * @param c        underlying Collection
     * @param pageSize size of each page
     */
    public PageIterator(Collection<T> c, int pageSize) {
        // The page size is set first because setCollection divides by it; values below 1 become 1,
        // so the division never sees zero.
        setPageSize(pageSize);
        setCollection(c);
        // Starts on page 1; for an empty collection pages is 0, so the clamp leaves currentPage at
        // 0.
        internalSetPage(1);
    }

    private void setCollection(Collection<T> c) {
        // The items are copied, so later changes to the caller's collection do not change the
        // pages.
        collection.addAll(c);

        size = collection.size();
        if (size == -1) {
            Iterator<T> it = collection.iterator();
            size = 0;
            while (it.hasNext()) {
                size++;
                it.next();
            }
        }

        // Rounds up to whole pages, e.g. 10 items at page size 4 give 2 + 1 = 3 pages.
        setPages((size / pageSize) + ((size % pageSize) > 0 ? 1 : 0));
    }

    private void setPageSize(int pageSize) {
        if (pageSize < 1) {
            this.pageSize = 1;
        } else {
            this.pageSize = pageSize;
        }
    }

    /**
     * returns the size of pages
     *
     * @return size of pages
     */
    public int getPageSize() {
        return this.pageSize;
    }

    /**
     * indicates if collection has a next page
     *
     * @return true if collection has a next page
     */
    public boolean hasNext() {
        // currentPage is 1-based and names the page next() returns, so the last page still counts
        // as a next page.
        if ((pages == 0) || (currentPage > pages)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * indicates of collection has a previois page
     *
     * @return true if collection has a previous page
     */
    public boolean hasPrevious() {
        // This is false on page 1, where pageSize * 0 is 0, and on page 0.
        if ((pages == 0) || ((pageSize * (currentPage - 1)) <= 0)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * returns the next page
     *
     * @return list of items of next page
     * @throws NoSuchElementException
     */
    public List<T> next() throws NoSuchElementException {
        List<T> chunk = new ArrayList<T>();

        // Reads the page at currentPage and only then advances, so right after construction this
        // returns page 1, not page 2.
        Iterator<T> lit = collection.listIterator(pageSize * (currentPage - 1));
        for (int i = 0; i < pageSize && lit.hasNext(); i++) {
            chunk.add(lit.next());
        }

        currentPage++;

        return chunk;
    }

    /**
     * returns the previous page
     *
     * @return list of items of previous page
     * @throws NoSuchElementException
     */
    public List<T> previous() throws NoSuchElementException {
        List<T> chunk = new ArrayList<T>();

        // Steps back before reading, so this returns the page now current, i.e. one before the
        // page that was current.
        currentPage--;

        Iterator<T> lit = collection.listIterator(pageSize * (currentPage - 1));
        for (int i = 0; i < pageSize && lit.hasNext(); i++) {
            chunk.add(lit.next());
        }

        return chunk;
    }

    /**
     * return the current page
     *
     * @return list of items of current page
     */
    public List<T> getChunk() {
        List<T> chunk = new ArrayList<T>();

        int index = pageSize * (currentPage - 1);

        // Returns an empty list instead of throwing when the page is 0 (empty collection) or lies
        // past the end.
        if (index < 0 || index >= collection.size()) {
            return chunk;
        }

        Iterator<T> lit = collection.listIterator(index);
        for (int i = 0; i < pageSize && lit.hasNext(); i++) {
            chunk.add(lit.next());
        }

        return chunk;
    }

    /**
     * Sets the page to given value
     *
     * @param page page to set, clamped to the valid range
     */
    public void setPage(int page) {
        internalSetPage(page);
    }

    private void internalSetPage(int page) {
        // Page 1 is checked first, so with zero pages a request above 0 falls to the second branch
        // and becomes 0.
        if (page < 1) {
            currentPage = 1;
        } else if (page > pages) {
            currentPage = pages;
        } else {
            currentPage = page;
        }
    }

    /**
     * returns currentPage
     */
    public int getPage() {
        return currentPage;
    }

    /**
     * return number of pages in collection
     */
    public int getPages() {
        return pages;
    }

    @Override
    public String toString() {
        return "Pages = " + pages + " PageSize = " + pageSize + " " + "CurrentPage = " + currentPage
                + " hasPrevious = " + hasPrevious() + " " + "hasNext = " + hasNext();
    }

    /**
     * return size of collection
     *
     * @return number of items in the collection
     */
    public int getSize() {
        return size;
    }

    private void setPages(int pages) {
        this.pages = pages;
    }
}
