/*
 * Builds language pack information from the patch registry file .patch-status.xml in the
 * configuration directory. init takes only installed patches whose pack id starts with "langpack-"
 * and merges them into one VersionInfo per type and language. Each entry collects
 * version-to-author pairs. html entries also get an active flag, and active languages are added to
 * the online help set. Both getters return the collections built by the last init call, and they
 * are null before init runs.
 */
package de.elvotec.idea.util;

import com.weldero.installer.patchRegistry.IPatch;
import com.weldero.installer.patchRegistry.IPatchRegistry;
import com.weldero.installer.patchRegistry.PatchRegistry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class LangVersion {

    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    public final static String LANGVERSION_ROOT = "reddot.langversion";

    private final static String REGISTRY_FILE = ".patch-status.xml";

    public final static String TYPE_GUI = "gui";
    public final static String TYPE_PDF = "pdf";
    public final static String TYPE_HTML = "html";

    private Collection<VersionInfo> versionInfos;
    private Collection<String> onlineHelperLanguages;


    /**
     * Each call replaces both collections. If the file is missing or unreadable, they stay empty.
     */
    public void init(ParameterHandler parameterHandler) {
        final Map<VersionInfo, VersionInfo> versionMap = new HashMap<VersionInfo, VersionInfo>();
        onlineHelperLanguages = new TreeSet<String>();
        versionInfos = new TreeSet<VersionInfo>();

        final IPatchRegistry patchRegistry = PatchRegistry.getInstance();
        final File patchRegistryFile = new File(FileNames.getConfDir(), REGISTRY_FILE);

        if (patchRegistryFile.exists() && patchRegistryFile.canRead()) {
            try {
                patchRegistry.setRegistryFile(patchRegistryFile);
                final Collection<IPatch> patches = patchRegistry.getInstalledPatches();
                for (IPatch patch : patches) {
                    if (patch.getPackID().startsWith("langpack-")) {
                        setVersionInfo(versionMap, patch, parameterHandler);
                    }
                }

            } catch (final Exception ex) {
                // Any failure, including a malformed pack id, stops the loop, so patches already
                // read stay in the collections.
                logger.critical("LangVersion.getVersionMap:", ex);
            }
        }
    }

    public Collection<VersionInfo> getVersionInfos() {
        return versionInfos;
    }

    private void setVersionInfo(Map<VersionInfo, VersionInfo> versionMap, IPatch patch, ParameterHandler parameterHandler) {
        // For example, "langpack-html-de" splits into langpack, html and de, which gives type html
        // and language de. An id with fewer than three parts throws, and init catches it.
        final String[] parts = patch.getPackID().split("\\-");
        final String type = parts[1];
        final String lang = parts[2];
        final String version = patch.getVersion().toString();
        final String author = patch.getAuthor().toString();

        // TODO make VersionInfo immutable

        final VersionInfo vi = new VersionInfo(type, lang);

        // A later patch with an equal VersionInfo reuses the first instance, so its versions merge
        // into that one.
        VersionInfo oldVi = versionMap.get(vi);
        if (oldVi == null) {
            oldVi = vi;
            versionMap.put(vi, vi);
            versionInfos.add(vi);
        }

        // Versions are map keys, so a repeated version overwrites the author stored before.
        oldVi.getVersions().put(version, author);

        if ("html".equals(type)) {
            // English is always active. Any other language is active unless the parameter
            // html.<lang>.active, such as html.de.active, counts as negative.
            oldVi.setActive("en".equals(lang) || !BasicStringTool.isNegative(parameterHandler.getParameter("html." + lang + ".active")));

            if (oldVi.isActive()) {
                onlineHelperLanguages.add(lang);
            }
        }
    }

    public Collection<String> getOnlineHelpLanguages() {
        return onlineHelperLanguages;
    }
}
