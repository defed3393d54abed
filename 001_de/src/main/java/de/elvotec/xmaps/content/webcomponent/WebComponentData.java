/*
 * Builds the description of a web component from a tree of Attribute records and derives the
 * script and style resources it needs. init reads plain fields, the localised description,
 * standard contents, parameters, the displayed web modules in seq-order, a version taken from the
 * parameters dialog, and extra resource files. getJavaScriptFileNames and getStyleFileNames then
 * assemble lists in a fixed order: component file, one file per displayed module, frame file, then
 * matching extra files. init must run before those getters, because webModules and
 * additionalResourceFiles stay null until it does. The value set by setProject becomes the project
 * of every generated entry and the fallback for extra files.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.mlsupport.dom.support.XViewable;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentData extends AbstractWebComponentData implements XmlViewable, XViewable {

    /**
     * Shared helper that supplies the version attribute name and the component, module and frame
     * script and style file names.
     */
    private static final WebComponentHelper componentHelper = WebComponentHelper.getInstance();
    /**
     * Assigned in the static block below; it is used to list the extra resource children in order.
     */
    static final private AttributeHelper attributeHelper;

    private String prefix;
    private String contentGroup;
    private String defaultWebModule = "";

    /**
     * Set only through setProject. When it is empty, ResourceFileInfo.setProject ignores it, so
     * the generated entries keep a null project.
     */
    private String project;

    /**
     * Maps each module name to its WebModuleData; the insertion order follows seq-order and is
     * built only by initWebModuleData.
     */
    protected ListOrderedMap webModules; // contains WebModuleData objects

    private List<ResourceFileInfo> additionalResourceFiles;


    /**
     * Each call replaces webModules and additionalResourceFiles with fresh collections, so calling
     * init again does not add to the previous results.
     */
    public void init(Attribute rootAttr) {

        this.setName(rootAttr.getName());
        this.setDescription(getUserAttributeValue(rootAttr, "description"));
        this.setActive(Boolean.valueOf(getUserAttributeValue(rootAttr, "active")));
        prefix = getUserAttributeValue(rootAttr, "webComponentPrefix");
        contentGroup = getUserAttributeValue(rootAttr, "contentGroup");
        defaultWebModule = getUserAttributeValue(rootAttr, "defaultWebModule");

        final LocaleHelper helper = LocaleHelper.getInstance();
        Map localisedDescription = getLocalisedField(rootAttr, "description", helper.getCmsGuiLocaleIds());
        this.setLocalisedDescription(localisedDescription);

        Attribute standardContentsAttr = BAO.Attribute().getAttributeByNameNoEx(rootAttr, "webComponentStandardContents");
        this.setStandardContents(initStandardContents(standardContentsAttr));

        this.setParameters(initParameters(rootAttr));

        initWebModuleData(rootAttr);

        // The version is the defaultValue of the dialog item under "parameters" whose name is the
        // helper's version attribute name.
        String versionAttrName = componentHelper.getVersionAttrName(this.getName());
        Attribute paramsAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "parameters");
        Attribute versionItemAttr = componentHelper.getItemAttrByNameAttrFromDynDialogRoot(paramsAttr, versionAttrName);
        // The version stays an empty string when no such item exists.
        String version = "";
        if (versionItemAttr != null) {
            version = getUserAttributeValue(versionItemAttr, "defaultValue");
        }
        this.setVersion(version);

        initAdditionalResourceFiles(BAO.Attribute().getChildByNameNoEx(rootAttr, "additionalResourceFiles"));
    }

    /**
     * Children whose contentPath is empty are skipped. An empty project on a child leaves its
     * project null, which getFileInfoOfAdditionalResourceFiles later replaces with the component's
     * project.
     */
    private void initAdditionalResourceFiles(Attribute subdialogRoot) {

        additionalResourceFiles = new ArrayList<ResourceFileInfo>();

        if (subdialogRoot != null)
        {
            for (Attribute child : attributeHelper.getOrderedChildren(subdialogRoot))
            {
                // The no-arg constructor leaves the type null; the type is assigned only when
                // entries are copied by suffix.
                ResourceFileInfo fileInfo = new ResourceFileInfo();

                String project = getUserAttributeValue(child, "project");
                fileInfo.setProject(project);
                String contentPath = getUserAttributeValue(child, "contentPath");

                if (!BasicStringTool.isEmptyString(contentPath)) {
                    fileInfo.setContentPath(contentPath);
                    additionalResourceFiles.add(fileInfo);
                }
            }
        }
    }



    /**
     * The seq-order values must be distinct and lie in 0..childCount-1, because each one is used
     * directly as an array index.
     */
    protected void initWebModuleData(Attribute rootAttr) {

        webModules = new ListOrderedMap();

        Attribute webModulesAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "webModules");

        if (webModulesAttr != null) {
            int childCount = webModulesAttr.childsSize();

            // read modules and store in array to preserve priority order
            final WebModuleData[] webModulesArray = new WebModuleData[childCount];
            for (Iterator iter = BAO.Attribute().getChildIterator(webModulesAttr); iter.hasNext(); ) {
                Attribute itemAttr = (Attribute) iter.next();
                Attribute seqOrderAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "seq-order");
                int pos = BAO.Attribute().getIntValue(seqOrderAttr);
                WebModuleData webModuleData = new WebModuleData(itemAttr);
                webModulesArray[pos] = webModuleData;
            }

            // add modules that should be displayed to ListOrderedMap to preserve priority order
            for (int i = 0; i < webModulesArray.length; i++) {
                WebModuleData webModuleData = webModulesArray[i];
                // Modules flagged cmsNotDisplay are left out of the map, so they also get no
                // script or style entries.
                if (!webModuleData.isCmsNotDisplay()) {
                    webModules.put(webModulesArray[i].getName(), webModuleData);
                }
            }
        }
    }

    /**
     * The visitor must be an XmlViewableVisitor; any other Visitor causes a ClassCastException.
     */
    public Object acceptVisitor(Visitor visitor) {
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitWebComponentData(this);
    }


    public String getContentGroup() {
        return contentGroup;
    }

    public String getDefaultWebModule() {
        return defaultWebModule;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public ListOrderedMap getWebModules() {
        return webModules;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Returns null for an unknown name and for a module hidden by cmsNotDisplay.
     */
    public WebModuleData getWebModule(String moduleName)
    {
        return (WebModuleData)webModules.get(moduleName);
    }

    /**
     * The result always has the component script first and the frame script after the module
     * scripts. With two modules the list holds four entries, followed by any extra files ending in
     * ".js".
     */
    public List<ResourceFileInfo> getJavaScriptFileNames() {
        List<ResourceFileInfo> result = new ArrayList<ResourceFileInfo>();

        ResourceFileInfo fileInfo = new ResourceFileInfo(ResourceFileInfo.Type.JAVASCRIPT);
        fileInfo.setProject(project);
        fileInfo.setContentPath(componentHelper.getScriptFileName(this.getName(), false, "cmp"));
        result.add(fileInfo);

        for (String moduleName : (Set<String>)webModules.keySet()) {
            ResourceFileInfo currentFileInfo = new ResourceFileInfo(ResourceFileInfo.Type.JAVASCRIPT);
            currentFileInfo.setProject(project);
            currentFileInfo.setContentPath(componentHelper.getScriptFileName(moduleName, true, "mod"));
            result.add(currentFileInfo);
        }
        fileInfo = new ResourceFileInfo(ResourceFileInfo.Type.JAVASCRIPT);
        fileInfo.setProject(project);
        fileInfo.setContentPath(componentHelper.getFrameScriptFileName(this.getName()));
        result.add(fileInfo);

        getFileInfoOfAdditionalResourceFiles(result, ResourceFileInfo.Type.JAVASCRIPT, ".js");

        return result;
    }

    /**
     * Mirrors getJavaScriptFileNames with the style-file helpers and the ".css" suffix.
     */
    public List<ResourceFileInfo> getStyleFileNames() {
        List<ResourceFileInfo> result = new ArrayList<ResourceFileInfo>();

        ResourceFileInfo fileInfo = new ResourceFileInfo(ResourceFileInfo.Type.CSS);
        fileInfo.setProject(project);
        fileInfo.setContentPath(componentHelper.getStylesFileName(this.getName(), false, "cmp"));
        result.add(fileInfo);

        for (String moduleName : (Set<String>)webModules.keySet()) {
            ResourceFileInfo currentFileInfo = new ResourceFileInfo(ResourceFileInfo.Type.CSS);
            currentFileInfo.setProject(project);
            currentFileInfo.setContentPath(componentHelper.getStylesFileName(moduleName, true, "mod"));
            result.add(currentFileInfo);
        }

        fileInfo = new ResourceFileInfo(ResourceFileInfo.Type.CSS);
        fileInfo.setProject(project);
        fileInfo.setContentPath(componentHelper.getFrameStyleFileName(this.getName()));
        result.add(fileInfo);

        getFileInfoOfAdditionalResourceFiles(result, ResourceFileInfo.Type.CSS, ".css");

        return result;
    }



    static
    {
        attributeHelper = AttributeHelper.getInstance();
    }



    @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class ResourceFileInfo {
        public static enum Type { JAVASCRIPT, CSS };

        private Type type;
        private String project;
        private String contentPath;

        public ResourceFileInfo() {
        }

        public ResourceFileInfo(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public String getProject() {
            return project;
        }

        public void setProject(String project) {
            // A null or empty value is ignored and the previous project is kept, so callers cannot
            // clear it through this setter.
            if(!BasicStringTool.isEmptyString(project)) {
                this.project = project;
            }
        }

        public String getContentPath() {
            return contentPath;
        }

        public void setContentPath(String contentPath) {
            this.contentPath = contentPath;
        }


    }

    /**
     * Returns null for every collection name.
     */
    @Override
    public String getCollectionElementName(String collectionName) {
        return null;
    }

    @Override
    public List<String> getFieldOrder()
    {
        return XVIEWABLE_FIELD_ORDER;
    }

    /**
     * Copies every extra file whose path ends with suffix into result as a new entry of the given
     * type. The match is case-sensitive, so "lib/X.JS" does not count as ".js". For example,
     * "lib/x.js" with no project of its own becomes a JAVASCRIPT entry with the component's
     * project.
     */
    private void getFileInfoOfAdditionalResourceFiles(List<ResourceFileInfo> result, ResourceFileInfo.Type type, String suffix) {
        for (ResourceFileInfo currentFileInfo : additionalResourceFiles) {
            if (
                    currentFileInfo.getContentPath()!=null
                            && currentFileInfo.getContentPath().endsWith(suffix)
                    ) {
                ResourceFileInfo newFileInfo = new ResourceFileInfo(type);
                newFileInfo.setContentPath(currentFileInfo.getContentPath());
                newFileInfo.setProject((currentFileInfo.getProject()==null) ? project : currentFileInfo.getProject());
                result.add(newFileInfo);
            }
        }
    }

    /**
     * project and additionalResourceFiles are not in this list.
     */
    private static final List<String> XVIEWABLE_FIELD_ORDER =
            Arrays.asList(
                    "name",
                    "description",
                    "active",
                    "prefix",
                    "contentGroup",
                    "defaultWebmodule",
                    "standardContents",
                    "parameters",
                    "webModules"
            );
}
