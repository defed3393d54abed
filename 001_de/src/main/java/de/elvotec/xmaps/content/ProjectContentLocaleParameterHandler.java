/*
 * Collects content parameter handlers in a map keyed by project name, encoded content name and
 * locale string, joined by dots. It answers dotted attribute paths by using the first three
 * segments to pick a handler and passing the rest to that handler. add builds the keys;
 * getParameterValues and getChildren split attributes on dots with a StringTokenizer to find them
 * again. Every key is reported read-only, and iteration yields only the composed handler keys, not
 * the parameters inside them.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.SimpleParameterHandler;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Represents a ParameterHandler for a whole project
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectContentLocaleParameterHandler extends SimpleParameterHandler {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 558215824324097627L;
    /**
     * Reserved set passed to encodeToHexHex when the content name goes into a key; only '.' is
     * set, the separator between key segments.
     */
    private final static BitSet RESERVEDCHARACTERS = new BitSet();
    static {
        RESERVEDCHARACTERS.set('.');
    }
    /**
     * The map of parameter handlers.
     */
    private Map<String, ParameterHandler> handlers = new HashMap<String, ParameterHandler>();

    /**
     * Adds a content parameter handler to the project content locale parameter handler.
     *
     * @param handler content parameter handler to add
     */
    public void add(ContentParameterHandler handler) {
        // For example, a handler for project "p", content "news" and a locale whose string form is
        // "de" is stored as "p.news.de". A second add for the same triple replaces the first
        // handler.
        String key = handler.getProjectName() + "." + BasicStringTool.encodeToHexHex(handler.getContentName(), RESERVEDCHARACTERS) + "." + LocaleUtils.toString(handler.getLocale());
        handlers.put(key, handler);
    }

    @Override
    public boolean isReadOnlyFlag(String key) {
        // Returns true for any key, whether or not a handler or parameter exists for it.
        return true;
    }

    @Override
    public String[] getParameterValues(String attribute) {
        String[] result = null;
        // StringTokenizer skips empty tokens, so "p..news.de.x" resolves the same as
        // "p.news.de.x".
        StringTokenizer tokenizer = new StringTokenizer(attribute, ".");
        if (tokenizer.hasMoreTokens()) {
            String project = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                String content = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens()) {
                    String locale = tokenizer.nextToken();
                    String key = project + "." + content + "." + locale;
                    // The cast holds because add is the only method that writes to the private
                    // map, and it only stores ContentParameterHandler instances.
                    ContentParameterHandler handler = (ContentParameterHandler) handlers.get(key);
                    // A path with only three segments, or with an unknown triple, returns null.
                    // Otherwise the remaining segments are joined back with '.', so
                    // "p.news.de.title.text" asks handler "p.news.de" for "title.text".
                    if (handler != null && tokenizer.hasMoreTokens()) {
                        StringBuilder path = new StringBuilder(tokenizer.nextToken());
                        while (tokenizer.hasMoreTokens()) {
                            path.append('.').append(tokenizer.nextToken());
                        }
                        result = handler.getParameterValues(path.toString());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Iterator<String> iterator() {
        // Yields the composed "project.content.locale" keys, which getChildren uses to list the
        // project and content levels.
        return handlers.keySet().iterator();
    }

    @Override
    public List<String> getChildren(String name) {
        List<String> result = new ArrayList<String>();
        // The number of segments picks the level. Null, empty or all-dot names list top-level
        // children. One segment lists children under a project, and two list children under a
        // content. With three or more, the matching handler's own keys are searched, and an
        // unknown triple gives an empty list.
        if (name != null && name.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(name, ".");
            if (tokenizer.hasMoreTokens()) {
                String project = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens()) {
                    String content = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens()) {
                        String locale = tokenizer.nextToken();
                        String key = project + "." + content + "." + locale;
                        ContentParameterHandler handler = (ContentParameterHandler) handlers.get(key);
                        if (handler != null) {
                            if (tokenizer.hasMoreTokens()) {
                                StringBuilder path = new StringBuilder(tokenizer.nextToken());
                                while (tokenizer.hasMoreTokens()) {
                                    path.append('.').append(tokenizer.nextToken());
                                }
                                result = BasicParameterHandlerHelper.getChildren(handler.iterator(), path.toString());
                            } else {
                                result = BasicParameterHandlerHelper.getChildren(handler.iterator(), null);
                            }
                        }
                    } else {
                        result = BasicParameterHandlerHelper.getChildren(iterator(), project + '.' + content);
                    }
                } else {
                    result = BasicParameterHandlerHelper.getChildren(iterator(), project);
                }
            } else {
                result = BasicParameterHandlerHelper.getChildren(iterator(), null);
            }
        } else {
            result = BasicParameterHandlerHelper.getChildren(iterator(), null);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ProjectContentLocaleParameterHandler other = (ProjectContentLocaleParameterHandler) obj;
        
        // Two instances compare equal when they hold equal handlers; hashCode stays constant,
        // which remains consistent with this.
        return handlers.equals(other.handlers);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        return hash;
    }
}
