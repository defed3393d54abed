/*
 * Handles xsl:include elements by turning their href into a content path within the current
 * project. With the standard resolver the element itself is returned with the resolved href. With
 * any other resolver it builds an rde-dm:include element, processes it under a temporary node and
 * collects the output in a new xsl:include element. The resolver comes from configuration and can
 * be overridden per element; postProcess removes the process-id and resolver attributes
 * afterwards.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Xsl-include dynament. Resolves the href of an xsl:include against the current project, or, for a
 * non-standard resolver, includes the referenced content via rde-dm:include.
 *
 */
@RevisionInfo(revision = "$Revision: 63646 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslIncludeDynament extends XmlDynaMent {

    public static final String DM_INCLUDE = "xsl:include";

    /**
     * The attribute name of the fragment to include.
     */
    public static final String ATTR_HREF = "href";

    public static final String[][] dmPrivateAttributes = new String[][] {
            {ATTR_HREF, "yes", "yes", "", ""}
    };
    /**
     * Set in config from a service property; it stays null until config has run.
     */
    private String defaultResolver;

    public XslIncludeDynament() {
        setDynamentAttributes(dmPrivateAttributes);
    }


    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.XSLINCLUDE;
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // Falls back to "standard" when the property is not configured.
        defaultResolver = context.getProperty("reddot.dynament.xslinclude.resolver", "standard");
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;
        XmlDynamentHelper.noteComplexity(getType(), "", 1);
        // A null here, meaning an empty or absolute href or an unknown project, makes doProcess
        // return null.
        String content = getIncludeContent(context);
        if( content != null ) {
            String resolver = getProcessedAttribute(context, "resolver", defaultResolver );
            // The standard resolver keeps the original element and only replaces its href with the
            // resolved path.
            if( "standard".equals( resolver ) ) {
                result = context.getDynamentElement();
                result.setAttribute(ATTR_HREF, content);
            }
            else {
                ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("XslIncludeDynament.doProcess");
                // Sets the default tag to "notag" for this element before its generated include is
                // processed.
                setAttributeDefaultValue(context, "tag", "notag");
                Document doc = getDocument(context);
                result = doc.createElementNS("http://www.xmaps.example/rde/ns/dm", DM_INCLUDE);
                // A throwaway wrapper is appended under the dynament element so processChildren
                // can expand the generated include in place; the nodes it yields are then appended
                // to the new result.
                Element processNode = doc.createElement("dummy");
                Element includeDynaMent = getXmlIncludeDynaMent(context, content);
                processNode.appendChild(includeDynaMent);
                context.getDynamentElement().appendChild(processNode);
                XmlDynamentProcessor.processChildren(context, processNode);
                DOMHelper.appendChildren(result, processNode.getChildNodes());
                ResponseTimer.endTransaction(rtt);
            }
        }

        return result;
    }

    private Element getXmlIncludeDynaMent(XmlDynaMentProcessingContext context, String content) {
        Document doc = getDocument(context);
        String project = context.getCurrentProjectId();
        String locale = LocaleUtils.toString(context.getLocale());

        // The generated include uses fixed settings: noroot mode, depth 5, the current project and
        // locale, and the default locale policy.
        Element dynament = doc.createElementNS("http://www.xmaps.example/rde/ns/dm", "rde-dm:include");
        dynament.setAttribute("mode", "noroot");
        dynament.setAttribute("project", project);
        dynament.setAttribute("content", content);
        dynament.setAttribute("depth", "5");
        dynament.setAttribute("locale", locale);
        dynament.setAttribute("locale-policy", "default");
        return dynament;
    }

    private String getIncludeContent(XmlDynaMentProcessingContext context) {
        String includeContent = getProcessedAttribute(context, ATTR_HREF, null);
        if( includeContent.length() == 0 || includeContent.startsWith( "http") || includeContent.startsWith( "file") ) {
            // empty and absolute references are not resolved
            return null;
        }

        String result;
        Project project = ProjectPropertyUtils.getProject(context.getCurrentProjectId());

        if (project != null) {
            // With unique names only the last name of the href is kept.
            if (project.getUniqueNames()) {
                // if a project has unique names the path is ignored
                result = ContentDirectoryPathSeparator.getName(includeContent);
            } else {
                // Relative hrefs resolve against the folder of the current content, e.g. parent
                // "a/b" and href "../c/x.xsl" give "a/b/../c/x.xsl", which normalizes to
                // "a/c/x.xsl".
                String includePath = ContentDirectoryPathSeparator.normalizePath(includeContent);
                String currentContent = context.getCurrentContentId();
                String parentPath = ContentDirectoryPathSeparator.getParentPath(currentContent);
                result = parentPath + "/" + includePath;
                result = normalizePath(result);
            }
        } else {
            result = null;
            // An unknown project is reported as -320, and the null result suppresses any output.
            XmlDynamentHelper.reportError(this, context, -320);
        }

        return result;
    }

    private static String normalizePath(String result) {
        // Segments are pushed onto the head of the deque, so descendingIterator returns them in
        // path order; empty and "." segments drop out, leading slashes are lost, and a ".." with
        // nothing left to pop is ignored, so "../x" becomes "x".
        Deque<String> stack = new ArrayDeque<>();
        for( String s : result.split( "\\/" ) ) {
            if( ".".equals( s ) || "".equals( s ) ) {
                continue;
            }
            if( "..".equals( s ) ) {
                if( !stack.isEmpty() ) {
                    stack.pop();
                }
            }
            else {
                stack.push( s );
            }
        }
        result = StringUtils.join(stack.descendingIterator(), "/");
        return result;
    }

    @Override
    public void postProcess(XmlProcessingContext context) {
        context.getDynamentElement().removeAttribute("rdeProcessId");
        context.getDynamentElement().removeAttribute("resolver");
    }
}
