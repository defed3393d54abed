package de.elvotec.xmaps.content;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The iolet of the content import (alias XIMPCONTENT): imports the contents of the active
 * definitions of an import task into the task's project, through the {@link ContentController}.
 * Used by the planned content import processes (File, Fix, Timestamp), the content dynament and the
 * import task utilities.
 */
public class ImportContentIolet extends BaseIolet implements InternalLicensedObject, ImportContentConstants {

	private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * The value of the request is the basis directory of an import task.
	 *
	 * @return {@link Boolean#TRUE} if it is an existing directory, {@link Boolean#FALSE} otherwise
	 */
	public IoletResponse doCheckImportDirectory(IoletSession session, IoletRequest request) throws Exception {
		String directory = request.getValue();
		// A missing value gives FALSE rather than an error.
		boolean valid = directory != null && new File(directory).isDirectory();
		return new IoletResponseImpl(Boolean.valueOf(valid));
	}

	/**
	 * The value of the request is the {@link ImportTask} (of its project's database). Each active
	 * definition is imported: with method "Http" the content data of the parameter "contentData" or
	 * else the embedded content of the definition, with the other methods the files of the basis
	 * directory (and the definition's sub directory; a file path imports that file). A content gets
	 * the definition's content name (with its prefix the file name if there is none), type, locale
	 * and group ("useGroupPathForFullPath" false: the content name is the full path); it is
	 * released if the definition says so. An existing content gets the data in place of its data of
	 * the locale (its other data and its attributes stay) only if the definition updates contents or
	 * comes from the content dynament. Parameter "checkBasedir" "true": a basis
	 * directory that does not exist is answered with a message before anything is imported.
	 * Each import is added to the definition's success or error report.
	 *
	 * @return nothing, a {@link Message} with the error reports if an import failed
	 */
	public IoletResponse doImportContent(IoletSession session, IoletRequest request) throws Exception {
		ImportTask task = request.getValue();
		// Any method other than exactly "Http", including none, reads files.
		boolean fromFiles = !"Http".equals(task.getMethod());
		String basis = task.getBasisDirectory();
		// The check runs only for file imports, and only when it is asked for. Otherwise a missing
		// directory is reported for each definition below.
		if (fromFiles && "true".equals(request.getParameter("checkBasedir")) && (basis == null || !new File(basis).exists())) {
			return new IoletResponseImpl(new Message("import directory '" + basis + "' not found"));
		}
		// Only the literal "false" turns group paths off, so a missing parameter keeps them.
		boolean groupPathForFullPath = !"false".equals(request.getParameter("useGroupPathForFullPath"));
		ContentData contentData = request.getParameter("contentData");
		ContentController contents = ControllerFactory.getContentController(DBIdent.getProject(task.getDbIdent().getProjectId()));
		List<String> errors = new ArrayList<String>();
		for (Iterator<ContentImportDefinition> iter = task.definitionsIterator(); iter.hasNext();) {
			ContentImportDefinition definition = iter.next();
			if (!definition.getDefinitionActive()) {
				continue;
			}
			if (!fromFiles) {
				String name = definition.getContentName();
				// The same request data is imported for every active definition. importContent
				// prefers it over the embedded text.
				importContent(session, contents, definition, fullPath(definition, name, groupPathForFullPath), contentData, definition.getEmbeddedContent(), null);
			} else {
				// Without a basis directory the sub directory stands alone, as a path relative to
				// the working directory.
				File source = basis == null ? null : new File(basis);
				if (definition.getSubDirectory() != null) {
					source = source == null ? new File(definition.getSubDirectory()) : new File(source, definition.getSubDirectory());
				}
				// A directory gives only its regular files, never its sub directories. Any other
				// path is tried as a single file. listFiles gives null if the directory can't be
				// read.
				File[] files = source != null && source.isDirectory() ? source.listFiles(File::isFile) : new File[] { source };
				// A path that is neither a directory nor a file, or an unreadable listing, gives
				// one error for the definition and imports nothing.
				if (source == null || files == null || !(source.isDirectory() || source.isFile())) {
					BAO.ContentImportDefinition().addToErrorReport(definition, "import directory '" + source + "' not found");
				} else {
					// Sorting by path fixes the import order.
					Arrays.sort(files);
					for (File file : files) {
						// With a content name in the definition, every file targets that one
						// content. From the second file on, it exists and is rejected unless
						// updates are allowed.
						String name = definition.getContentName() != null ? definition.getContentName()
								: (definition.getPrefix() == null ? "" : definition.getPrefix()) + file.getName();
						importContent(session, contents, definition, fullPath(definition, name, groupPathForFullPath), null, null, file);
					}
				}
			}
			// Any error entry of an active definition turns the whole answer into a message.
			errors.addAll(BAO.ContentImportDefinition().getErrorReport(definition));
		}
		if (!errors.isEmpty()) {
			return new IoletResponseImpl(new Message(String.join("; ", errors)));
		}
		return new IoletResponseImpl();
	}

	private static String fullPath(ContentImportDefinition definition, String name, boolean groupPathForFullPath) {
		return groupPathForFullPath ? ContentDirectoryPathSeparator.getFullPath(definition.getGroupName(), name) : name;
	}

	/**
	 * Stores the data (or the text, or the text of the file) as the data of the definition's locale
	 * of the content of the path.
	 */
	private static void importContent(IoletSession session, ContentController contents, ContentImportDefinition definition, String fullPath,
			ContentData data, String text, File file) {
		try {
			short type = ContentUtilities.getContentType(definition.getContentType());
			Locale locale = BAO.ContentImportDefinition().getLocale(definition);
			// The release flag selects both the status an existing content is looked up in and the
			// status of a new one. A draft and a final content of one path are therefore handled
			// apart.
			boolean release = definition.getContent_status();
			StandardContent content = contents.readContent(session, fullPath, release ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY);
			if (content != null && !definition.getUpdateContent() && !definition.getContentDynamentFlag()) {
				BAO.ContentImportDefinition().addToErrorReport(definition, "content '" + fullPath + "' exists");
				// For Http imports the file is null.
				BAO.ContentImportDefinition().addToErrorFile(definition, file);
				return;
			}
			if (data == null) {
				if (file != null) {
					// No encoding means UTF-8. An unknown charset name throws and is reported
					// below for this content only.
					Charset charset = definition.getEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(definition.getEncoding());
					text = new String(Files.readAllBytes(file.toPath()), charset);
				}
				// A missing text imports as an empty content. A null result means the type can't
				// be built from text.
				data = ContentUtilities.buildContentData(text == null ? "" : text, type, locale);
			} else {
				// Given data always takes the definition's locale.
				BAO.ContentData().setLocale(data, locale);
			}
			if (data == null) {
				BAO.ContentImportDefinition().addToErrorReport(definition, "content '" + fullPath + "': content type '" + definition.getContentType() + "' can't be imported");
				BAO.ContentImportDefinition().addToErrorFile(definition, file);
				return;
			}
			// a stored content of the same path and status gets the data in place of its data of the locale
			if (content != null) {
				BAO.StandardContent().add(content, data);
				contents.updateContent(session, content);
			} else {
				content = contents.createContent(session, fullPath, type);
				content.setFinalStatus(release);
				BAO.StandardContent().add(content, data);
				contents.insertContent(session, content, true, true);
			}
			// The source file is deleted only after the content is stored. A failed delete is
			// still reported as an error, though the content stays stored.
			if (file != null && definition.getAfterImpDel()) {
				Files.delete(file.toPath());
			}
			BAO.ContentImportDefinition().addToSuccessReport(definition, fullPath);
		} catch (Exception e) {
			contentLogger.info("", e);
			BAO.ContentImportDefinition().addToErrorReport(definition, "content '" + fullPath + "': " + e);
			BAO.ContentImportDefinition().addToErrorFile(definition, file);
		}
	}
}
