/*
 * Presents a database ContentPage through the CoaContentPage API, tied to one session and project
 * name. Iterating the page wraps each underlying StandardContent in a CoaContentImpl carrying the
 * same session, one element at a time as the caller advances. The page-level hasPrevious and
 * hasNext report the underlying page's moreUp and moreDown flags, and the internal wrapper
 * accessor returns this object itself.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.project.content.ContentPage;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContentPage;

import java.util.Iterator;
import java.util.NoSuchElementException;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentPageImpl implements InternalCoaContentPage {
    private static final long serialVersionUID = -2700435830212047053L;
    
    private ContentPage realPage;
    private CoaSession session;

    private String projectName;
    
	public CoaContentPageImpl(ContentPage realPage, CoaSession session, String projectName) {
        this.realPage = realPage;
        this.session = session;
        this.projectName = projectName;
    }

	@Override
	public Iterator iterator() {
		// Looks ahead by one element: hasNext fetches and caches a wrapped item in next, and
		// next() returns it and clears the cache, so repeated hasNext calls consume only one
		// underlying element.
		return new Iterator() {
			private Iterator iter = realPage.iterator();
			private CoaContentImpl next;

			@Override
			public boolean hasNext() {
				if (next == null) {
					getNext();
				}
				return next != null;
			}

			private void getNext() {
				if (next == null) {

					if (iter.hasNext()) {
						// Every page element must be a StandardContent; any other type fails here
						// with ClassCastException.
						StandardContent realContent = (StandardContent) iter.next();
						next = new CoaContentImpl(realContent, session);
					}
				}
			}

			@Override
			public Object next() {
				if (next == null) {
					getNext();
				}
				if (next == null) {
					throw new NoSuchElementException();
				}

				Object result = next;
				next = null;

				return result;
			}

			@Override
			public void remove() {
				// Removal is refused, so the page cannot be changed through this iterator.
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public boolean hasPrevious() {
		return realPage.moreUp();
	}

	/**
	 * Page-level paging, separate from the element iterator above: this reports moreDown, not
	 * whether elements remain.
	 */
	@Override
	public boolean hasNext() {
		return realPage.moreDown();
	}

    public ContentPage getRealPage() {
    	return realPage;
    }

	public String getProjectName() {
        return this.projectName;
    }

	public String getSessionId() {
        return session.getId();
    }

	public CoaSession getSession() {
		return session;
	}

	@Override
    public CoaContentPage getWrappedCoaContentPage() {
        return this;
    }
}
