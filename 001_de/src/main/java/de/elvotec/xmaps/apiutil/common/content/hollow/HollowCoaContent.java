package de.elvotec.xmaps.apiutil.common.content.hollow;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.ContentDirectoryPathSeparator;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link CoaContent} without any content, but which contains the provided
 * attribute values.
 * </p>
 * This content object can be used to render search results as it can be
 * constructed out of the search result containing all relevant data but without
 * the expensive database retrieval.
 *
 * <p> The following methods can be safely called:
 * <pre>
 *  String getProjectId();
 *  String getPath();
 *  String getName();
 *  String getAttributeValue(String path, Locale locale);
 *  String[] getAttributeValues(String path, Locale locale);
 * </pre>
 *
 *
 * </p>
 */
@ReflectionMarker(caller = "HollowCoaContentInvocationHandler.invoke")
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 62071 $")
public class HollowCoaContent extends UnsupportedHollowCoaContent {

    /**
     * Holds only project id, path and name, so these three getters never need the database.
     */
    private CoaContentMetadata metadata;
    private Map<Locale, ParameterHandler> attributes;


    /**
     * Attribute paths that were requested for loading. A path listed here whose value is null is
     * treated as a real "no value" rather than as unknown.
     */
    private Collection<String> attributePaths;
    
    /**
     * @param attributePaths A collection of all attributes paths which should be loaded.
     * @param attributes A map of locale specific attribute
     */
    public static CoaContent newInstance(String projectId, String path, Collection<String> attributePaths, Map<Locale, ParameterHandler> attributes) {
        // The name is derived from the path, so the path must be the full content path and not
        // just a name.
        String name = ContentDirectoryPathSeparator.getName(path);
        CoaContentMetadata metadata = new CoaContentMetadata(projectId, path, name);

        return new HollowCoaContent(metadata, attributePaths, attributes);
    }


    /**
     * Private so that instances come only from newInstance, which keeps the name consistent with
     * the path.
     */
    private HollowCoaContent(CoaContentMetadata metadata, Collection<String> attributePaths, Map<Locale, ParameterHandler> attributes) {
        this.metadata = metadata;
        this.attributePaths = attributePaths;
        this.attributes = attributes;
    }


    @Override
    public String getName() {
        return metadata.getName();
    }


    @Override
    public String getPath() {
        return metadata.getPath();
    }


    @Override
    public String getProjectId() {
        return metadata.getProjectId();
    }


    /**
     * Throws UnsupportedOperationException whenever the answer cannot be given from the supplied
     * data. The invocation handler relies on exactly that exception type to fall back to the
     * database.
     */
    @Override
    public String getAttributeValue(String path, Locale locale) {
        String result = null;

        // A locale with no handler means nothing was loaded for that language, so the value is
        // unknown rather than empty.
        ParameterHandler parameterHandler = attributes.get(locale);
        if (parameterHandler != null) {
            result = parameterHandler.getParameter(path);
        } else {
            throw new UnsupportedOperationException();
        }

        // A null value counts as a valid answer only if the path was among the loaded ones. For
        // example, a path "a/b" missing from attributePaths with no value throws, while a listed
        // path returns null.
        if (result == null && !attributePaths.contains(path)) {
            throw new UnsupportedOperationException();
        }

        return result;
    }


    /**
     * Follows the same rules as getAttributeValue, for multi-valued attributes.
     */
    @Override
    public String[] getAttributeValues(String path, Locale locale) {
        String[] result = null;

        ParameterHandler parameterHandler = attributes.get(locale);
        if (parameterHandler != null) {
            result = parameterHandler.getParameterValues(path);
        } else {
            throw new UnsupportedOperationException();
        }

        if (result == null && !attributePaths.contains(path)) {
            throw new UnsupportedOperationException();
        }

        return result;
    }

    /**
     * An immutable holder for the identity fields of the content.
     */
    private static class CoaContentMetadata {

        private String projectId;
        private String path;
        private String name;


        public CoaContentMetadata(String projectId, String path, String name) {
            super();
            this.projectId = projectId;
            this.path = path;
            this.name = name;
        }


        public String getName() {
            return name;
        }


        public String getPath() {
            return path;
        }


        public String getProjectId() {
            return projectId;
        }
    }

}
