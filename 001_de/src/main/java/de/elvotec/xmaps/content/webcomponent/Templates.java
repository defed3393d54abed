package de.elvotec.xmaps.content.webcomponent;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Holds the templates of every file named "templates..." in one configuration directory, grouped
 * by component name.
 */
@RevisionInfo(
        revision = "$Revision: 64345 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class Templates {

    private static Logger web_componentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);

    public static final String PLACEHOLDER_DIALOG_ELEMENTS = "[#rdeComponent:dialogElements#]";

    private static final String TEMPLATE_BOUNDARY = "____#template-boundary#____";
    private static final String FILE_NAME_PREFIX = "templates";
    private static final String DEFAULT = "____DEFAULT____";
    private static final String TEMPLATE_NAME = "template-name:";
    private static final String TEMPLATE_PLACEHOLDER_PREFIX = "[#rdeTemplate:";

    private Map<String, Map<String, String>> templateMaps;

    public Templates(String templatesDir) {
        this.templateMaps = init(templatesDir);
    }

    /**
     * Initializes a map of template-maps. For each template-file there is one template-map. The template-map represents
     * the content of exactly one template file. The template names and templates are taken out of the file's content.
     * The templates are read from file {web-component}/templates{-componentName}.
     *
     * @param templatesDir name of dir under the configuration directory, where templates are placed
     * @return map of all template maps. Key is the middle part of the file name. The value is the map built
     *         from this file.
     */
    private Map<String, Map<String, String>> init(String templatesDir) {
        Map<String, Map<String, String>> allMaps = new HashMap<>();

        // If the directory is missing or cannot be listed, listFiles yields null and the loop
        // below throws a NullPointerException.
        String dir = FileNames.getConfDir() + File.separator + templatesDir;
        File parentDir = new File(dir);
        File[] files = FileHandler.decorate(parentDir).listFiles();
        Map<String, String> currentMap = null;
        int i = 0;

        for (i = 0; i < files.length; i++) {
            // get Key for web component
            String fileName = files[i].getName();
            if (!files[i].isDirectory() && fileName.startsWith(FILE_NAME_PREFIX)) {
                String componentName;
                // The component name lies between the first and last dash. For "templates-news-v2"
                // it is "news"; for "templates-news" the last dash equals the first, so the name
                // runs to the end: "news". A file without any dash becomes the default map.
                int startIndex = fileName.indexOf('-');
                if (startIndex == -1) {
                    componentName = DEFAULT;
                }
                else {
                    int endIndex = fileName.lastIndexOf('-');
                    if (endIndex == startIndex) {
                        endIndex = fileName.length();
                    }
                    componentName = fileName.substring(startIndex + 1, endIndex);
                }
                currentMap = readTemplatesFromFile(files[i]);
                // Two files that give the same component name overwrite each other, and the last
                // one listed wins; listing order is not defined.
                allMaps.put(componentName, currentMap);
            }
        }
        return allMaps;
    }

    /**
     * Reads all templates of one template file.
     *
     * @param file the template file to read
     * @return map containing all templates of one web component. Key is the template name,
     *         value is the template itself
     */
    private Map<String, String> readTemplatesFromFile(File file) {

        Map<String, String> result = new HashMap<>();
        BufferedReader reader = null;

        try {
            Map<String, String> templatePlaceholderToTemplate = new HashMap<>();
            reader = new BufferedReader(new InputStreamReader(DSIOMonitorUtils.newInputStream(file), "UTF-8"));
            // An empty file returns null here, and startsWith below throws; the catch logs it and
            // an empty map is returned.
            String currentLine = ReadLineLimiter.readLine(reader, -1);
            do {

                // Each block must begin with a "template-name:" line. Any other line ends parsing,
                // keeping only the templates read so far.
                if (currentLine.startsWith(TEMPLATE_NAME)) {

                    String templateName = currentLine.substring(TEMPLATE_NAME.length()).trim();
                    StringBuilder currentTemplate = new StringBuilder();
                    currentLine = ReadLineLimiter.readLine(reader, -1);

                    // start reading the template, until boundary
                    while (currentLine != null && !currentLine.equals(TEMPLATE_BOUNDARY)) {
                        currentTemplate.append(currentLine);
                        currentTemplate.append('\n');
                        currentLine = ReadLineLimiter.readLine(reader, -1);
                    }
                    // Only templates defined earlier in the same file are substituted, so a
                    // template can refer only to those above it.
                    String finalTemplate = replaceTemplateplaceholders(currentTemplate.toString(), templatePlaceholderToTemplate);
                    result.put(templateName, finalTemplate);

                    // build templatePlaceholder
                    StringBuilder templatePlaceholder = new StringBuilder(TEMPLATE_PLACEHOLDER_PREFIX);
                    templatePlaceholder.append(templateName);
                    templatePlaceholder.append("#]");

                    // The key has the form "[#rdeTemplate:" + name + "#]". Later templates that
                    // contain this placeholder get the fully expanded text.
                    templatePlaceholderToTemplate.put(templatePlaceholder.toString(), finalTemplate);
                    currentLine = ReadLineLimiter.readLine(reader, -1);

                    // skip empty lines
                    while (currentLine != null && currentLine.trim().length() == 0) {
                        currentLine = ReadLineLimiter.readLine(reader, -1);
                    }
                } else {
                    String fName = file != null ? file.getName() : null;
                    web_componentsLogger.warn("Cannot read template file, wrong format; file={}, line={}", fName, currentLine);
                    return result;
                }
            } while (currentLine != null);
        } catch (Exception e) {
            String fName = file != null ? file.getName() : null;
            web_componentsLogger.warn("Cannot read WebComponent templates file file={}", fName);
            web_componentsLogger.info("Unexpected Exception while reading template file, file={}", e, fName);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * Each template can contain placeholder for other templates. These must be replaced at start.
     */
    private String replaceTemplateplaceholders(String template, Map<String, String> templatePlaceholdersToTemplates) {
        String result = template;

        // The map is a HashMap, so the order of replacement is not fixed. This matters only when
        // one replacement brings in another unresolved placeholder.
        for (Map.Entry<String, String> entry : templatePlaceholdersToTemplates.entrySet()) {
            String placeholder = entry.getKey();
            String replacement = entry.getValue();
            result = BasicStringTool.replace(result, placeholder, replacement);
        }

        return result;
    }

    /**
     * Returns the template with the given name, falling back to the default templates.
     */
    protected String getTemplate(String name) {

        String result = null;
        Map<String, String> templateMap = templateMaps.get(name);
        if (templateMap != null) {
            result = templateMap.get(name);
        }
        if (result == null) {
            templateMap = templateMaps.get(DEFAULT);
            if (templateMap != null) {
                result = templateMap.get(name);
            }
        }
        // log missing template
        if (result == null) {
            web_componentsLogger.info("Cannot get template with name \"{}\"", name);
        }

        return result;
    }
}
