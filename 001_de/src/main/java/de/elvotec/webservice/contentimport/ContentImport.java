package de.elvotec.webservice.contentimport;

import de.elvotec.webservice.VersionInfoReply;
import de.elvotec.webservice.WebServiceReply;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

import org.apache.axis.attachments.OctetStream;

/**
 * The SOAP/XML service interface for importing single contents; the content itself travels as
 * an attachment of the SOAP message.
 */
public interface ContentImport extends Remote {

    /**
     * Returns the version of this service.
     */
    VersionInfoReply getServiceVersion() throws RemoteException;

    /**
     * Imports one content, with an attachment argument.
     *
     * @return WebServiceReply with the return code and message
     */
    WebServiceReply singleContentImportR(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type, String language,
            String group, String script_before_import, boolean flag_archive_prev_version, boolean flag_create_log, boolean flag_set_final, boolean flag_overwrite_content,
            boolean flag_overwrite_group_assignment, boolean flag_indexing, OctetStream attachment) throws RemoteException;

    /**
     * Imports one content, with inline function, search text preparation and context tags; the
     * reply holds the import report.
     */
    ContentImportReply singleContentImportR2(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type, String language,
            String group, String script_before_import, boolean flag_archive_prev_version, boolean flag_create_log, boolean flag_set_final, boolean flag_overwrite_content,
            boolean flag_overwrite_group_assignment, boolean flag_indexing, OctetStream attachment, String inlineFunctionName, int prepareSearchText, String contextTags,
            boolean ignore_metaData) throws RemoteException;

    /**
     * Imports one content.
     *
     * @return WebServiceReply with the return code and message
     */
    WebServiceReply singleContentImport(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type, String language,
            String group, String script_before_import, boolean flag_archive_prev_version, boolean flag_create_log, boolean flag_set_final, boolean flag_overwrite_content,
            boolean flag_overwrite_group_assignment, boolean flag_indexing) throws RemoteException;

    /**
     * Imports one content for a preview; the reply message holds the preview URI.
     */
    ContentImportReply singleContentImportPreview(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type,
            String language, String group, String script_before_import, boolean flag_create_log, boolean flag_overwrite_group_assignment, OctetStream attachment,
            String inlineFunctionName, boolean ignore_metaData, int previewType) throws RemoteException;
}
