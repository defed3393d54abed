/*
 * Handler methods each take a CoaSession and an IoletRequest, run one content API operation
 * against fixed paths in the "demo" group, and wrap a result string in an IoletResponse from
 * IoletResponseFactory. Two handlers pass the session to a new ContentAPITestBuilder, and the rest
 * get a CoaContentController from its factory to read, lock, update, create, insert or delete
 * contents. In most handlers, access and lock exceptions are caught, logged through LogService
 * under the session login, and turned into message text. doDeleteContent looks for the
 * tempcontent.xml that doCreateContent makes, so it finds something only after a successful
 * create. No handler reads the request.
 */
package de.elvotec.idea.apiutil;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.app.io.IoletResponseFactory;
import de.elvotec.api.app.iolet.IoletAdapter;
import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.content.CoaLock;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.util.LogService;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Simple test iolet for content api
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentAPITestIolet extends IoletAdapter {

	/**
	 * Unlike the controller-based handlers, this one catches nothing, so any exception from the
	 * builder reaches the caller as declared.
	 */
	public final IoletResponse doInitContentHandling(CoaSession session, IoletRequest req) throws Exception {
		ContentAPITestBuilder builder = new ContentAPITestBuilder();
		String result = builder.initContentHandling(session);
		IoletResponse response = IoletResponseFactory.getIoletResponse(result);
		return response;
	}

	/**
	 * Same delegation pattern as doInitContentHandling, with any exception from the builder left
	 * to the caller.
	 */
	public final IoletResponse doCleanUp(CoaSession session, IoletRequest req) throws Exception {
		ContentAPITestBuilder builder = new ContentAPITestBuilder();
		String result = builder.cleanUp(session);
		IoletResponse response = IoletResponseFactory.getIoletResponse(result);
		return response;
	}


	/**
	 * Returns the joined text of every content data entry of news-3.xml, read under a lock. The
	 * result stays empty if no content is found or if access or locking is refused; in those cases
	 * the exception is only logged.
	 */
	public final IoletResponse doReadContent(CoaSession session, IoletRequest req) {
		String result = "";
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();
		try {
			CoaContent content = ctrl.readCoaContent(session, "demo", "/demo/news/newsxml/news-3.xml", 3);
			if (content != null) {
				CoaLock lock = ctrl.lockCoaContent(session, content);
				// read content data
				Iterator iter = content.getCoaContentDatas();
				// Texts are appended with no separator, so entries "a" and "b" give "ab".
				while (iter.hasNext()) {
					CoaContentData data = (CoaContentData) iter.next();
					result += data.getText();
				}
				ctrl.unlockCoaContent(session, lock);
			}
		} catch (AccessNotGrantedException e) {
			LogService.log(session.getLogin(), 3, 0, e.getMessage());
		} catch (LockNotGrantedException e) {
			LogService.log(session.getLogin(), 3, 0, e.getMessage());
		}
		IoletResponse response = IoletResponseFactory.getIoletResponse(result);
		return response;
	}

	/**
	 * Locks and at once unlocks each content on the first page of the group, with a page size of
	 * 10, and collects the contents whose lock is refused. A lock failure on one content does not
	 * stop the loop.
	 */
	public final IoletResponse doReadContents(CoaSession session, IoletRequest req) {
		String message;
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();
		CoaContentFilter filter = ctrl.createContentFilter("demo");
		// read all contents from this group
		filter.setContentGroupPath("/demo/images/content");
		List<CoaContent> failedContents = new ArrayList<CoaContent>();
		message = "";
		try {
			CoaContentPage page = ctrl.getFirstCoaContentPage(session, filter, 10);
			Iterator iter = page.iterator();
			while (iter.hasNext()) {
				CoaContent content = (CoaContent) iter.next();
				try {
					CoaLock lock = ctrl.lockCoaContent(session, content);
					ctrl.unlockCoaContent(session, lock);
				}
				catch (LockNotGrantedException e) {
					failedContents.add(content);
					LogService.log(session.getLogin(), 3, 0, e.getMessage());
					// The message is rebuilt on each failure, so it shows the final count: after
					// two refused locks it reads "Process incomplete. 2 could not be read."
					message = "Process incomplete. " + failedContents.size() + " could not be read.";
				}
			}
			// Only a run with no refused locks replaces the incomplete message.
			if (failedContents.isEmpty())
				message = "Process complete.";
		} catch (AccessNotGrantedException e) {
			LogService.log(session.getLogin(), 3, 0, e.getMessage());
			// A refused page read replaces any message set so far, because no content was visited.
			message = "Process not executed because the access to the group is not granted.";
		}
		IoletResponse response = IoletResponseFactory.getIoletResponse(message);
		return response;
	}

	/**
	 * The inner finally releases the lock even when the update throws. The inner catches order
	 * matters: AccessNotGrantedException must come before the general Exception, which then covers
	 * lock and other write failures. The outer catch handles refusal of the read itself.
	 */
	public final IoletResponse doUpdateContent(CoaSession session, IoletRequest req) {
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();
		String message = "";
		try {
			CoaContent content = ctrl.readCoaContent(session, "demo", "/demo/news/newsxml/news-3.xml", 3);
			if (content != null) {
				try {
					CoaLock lock = ctrl.lockCoaContent(session, content);
					try {
						ctrl.updateCoaContent(session, content);
					} finally {
						ctrl.unlockCoaContent(session, lock);
					}
				} catch (AccessNotGrantedException e) {
					message = " A content could not be written. Perhaps you don't have the right to write this content.";
					LogService.log(session.getLogin(), 3, 0, e.getMessage() + message);
				} catch (Exception e) {
					message = " A content could not be locked or written.";
					LogService.log(session.getLogin(), 3, 0, e.getMessage() + message);
				}
			}
		} catch (AccessNotGrantedException e) {
			message = " A content could not be read. Perhaps you don't have the right to read this content.";
			LogService.log(session.getLogin(), 3, 0, e.getMessage() + message);
		}
		// An empty message means no catch ran, which includes the case where no content was found.
		if (message.isEmpty())
			message = "The content could be processed.";
		IoletResponse response = IoletResponseFactory.getIoletResponse(message);
		return response;
	}

	/**
	 * The content is built in memory with its data and description, then inserted, then updated.
	 * Any failure in these steps lands in the single catch, and steps that already succeeded are
	 * not undone here.
	 */
	public final IoletResponse doCreateContent(CoaSession session, IoletRequest req) {
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();
		String message = "";
		try {
			// create content in group with the specified path and content type
			CoaContent newContent = ctrl.createCoaContent(session, "demo", "/demo/news/newsxml/tempcontent.xml", 0);
			// create new coa content data with english locale for default variant
			CoaContentData contentData = newContent.getCoaContentData(Locale.ENGLISH, "default", true);
			contentData.setText("<text> Hello World. </text>");
			// set a description
			newContent.setDescription("A new content created with the content API.");
			// insert the new content
			ctrl.insertCoaContent(session, "demo", newContent, false, false);
			// update the content with the content data
			ctrl.updateCoaContent(session, newContent);
		} catch (Exception e) {
			message = "The process is not complete because the content could not be created, inserted or updated.";
			LogService.log(session.getLogin(), 3, 0, e.getMessage());
		}
		if (message.isEmpty())
			message = "The process is complete.";
		IoletResponse response = IoletResponseFactory.getIoletResponse(message);
		return response;
	}

	/**
	 * A missing tempcontent.xml gives a null content, so nothing is deleted and the message still
	 * reports the content as deleted.
	 */
	public final IoletResponse doDeleteContent(CoaSession session, IoletRequest req) {
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();
		String message = "";
		// delete the created content
		try {
			CoaContent content = ctrl.readCoaContent(session, "demo", "/demo/news/newsxml/tempcontent.xml", 3);
			if (content != null) {
				try {
					ctrl.deleteCoaContent(session, "demo", content.getPath());
				} catch (AccessNotGrantedException e) {
					message = " The content can't be deleted because the right to delete is missing.";
					LogService.log(session.getLogin(), 3, 0, e.getMessage() + message);
				} catch (LockNotGrantedException e) {
					message = " The content can't be deleted because the content can't be locked.";
					LogService.log(session.getLogin(), 3, 0, e.getMessage());
				}
			}
		} catch (AccessNotGrantedException e) {
			message = " The content can't be deleted because the content can't be read.";
			LogService.log(session.getLogin(), 3, 0, e.getMessage());
		}
		if (message.isEmpty())
			message = "The content is deleted.";
		IoletResponse response = IoletResponseFactory.getIoletResponse(message);
		return response;
	}

	public final IoletResponse doBrowseGroup(CoaSession session, IoletRequest req) {
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();
		CoaContentFilter filter = ctrl.createContentFilter("demo");
		// read all contents from this group
		filter.setContentGroupPath("/demo/images/content");
		// restrict by content type
		filter.setProperty("de.elvotec.api.common.content.CoaContentFilter.contentType", 2);
		IoletResponse response = IoletResponseFactory.getIoletResponse("test");
		return response;
	}

	/**
	 * Adds an attribute whose name ends in the current time in milliseconds, so repeated calls
	 * create distinct attributes. The lock is taken before the try, so the finally unlocks only a
	 * lock that was actually granted. The response is always "test", and failures are only logged.
	 */
	public final IoletResponse doCreateAttribute(CoaSession session, IoletRequest req) {
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();

		try {
			CoaContent content = ctrl.readCoaContent(session, "demo", "/demo/news/newsxml/news-3.xml", 3);
			if (content != null) {
				CoaLock lock = ctrl.lockCoaContent(session, content);
				String attributeName = "Attribute" + System.currentTimeMillis();
				try {
					content.setAttribute(attributeName, Locale.ENGLISH, "test value");
					ctrl.updateCoaContent(session, content);
				} finally {
					ctrl.unlockCoaContent(session, lock);
				}
			}
		} catch (Exception e) {
			LogService.log(session.getLogin(), 3, 0, e.getMessage());
		}
		IoletResponse response = IoletResponseFactory.getIoletResponse("test");
		return response;
	}

	/**
	 * Sets operator, attribute path and a time-suffixed value on a new constraint created from the
	 * content, then updates the content while it is locked. As in doCreateAttribute, the response
	 * is always "test", and errors are only logged.
	 */
	public final IoletResponse doCreateAttributeConstraint(CoaSession session, IoletRequest req) {
		CoaContentController ctrl = CoaContentControllerFactory.getCoaContentController();

		try {
			CoaContent content = ctrl.readCoaContent(session, "demo", "/demo/news/newsxml/news-3.xml", 3);
			if (content != null) {
				CoaLock lock = ctrl.lockCoaContent(session, content);
				CoaAttributeConstraint attrConstraint = content.createCoaAttributeConstraint();
				attrConstraint.setOperator(3);
				attrConstraint.setAttributePath("address.name");
				attrConstraint.setValue("TestValue" + System.currentTimeMillis());
				try {
					ctrl.updateCoaContent(session, content);
				} finally {
					ctrl.unlockCoaContent(session, lock);
				}
			}
		} catch (Exception e) {
			LogService.log(session.getLogin(), 3, 0, e.getMessage());
		}
		IoletResponse response = IoletResponseFactory.getIoletResponse("test");
		return response;
	}

}
