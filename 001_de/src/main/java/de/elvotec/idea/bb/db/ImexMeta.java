package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlConvertable;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.xmaps.project.CommonProjectConstants;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A <code>ImexMeta</code> provides information about a project dump in the file system.
 * <p/>
 */
@RevisionInfo(revision = "$Revision: 64986 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ImexMeta extends ImexMetaConstants implements XmlConvertable, Serializable, CommonProjectConstants {

    private static final long serialVersionUID = -5458417321833133401L;
    private static Logger filesystemLogger = LoggerFactory.getLogger(LoggerConstants.FILESYSTEM);    // NOSON
    private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);    // NOSON
    private static final int DEFAULT_MODE = 0;

    private int mode;
    private String name;
    private String description;
    private String project;
    private int errors;
    private int warnings;
    private long objects;
    private Attribute attribute;
    private Set<Attribute> cacheSet;
    private ExportContentDefinition exportDefinition;
    private boolean toImportReports;
    private String user;
    private String exportDefinitionName;
    private long startTime;     // NOSONAR

    /**
     * Creates a new <code>ImexMeta</code>
     *
     * @param aMode        import/export mode
     * @param aName        project name
     * @param aDescription project description
     * @param aFromTime    not yet used
     * @param aToTime      not yet used
     */
    public ImexMeta(final int aMode, final String aName, final String aDescription, @SuppressWarnings("unused") final long aFromTime, @SuppressWarnings("unused") final long aToTime) {
        mode = aMode;
        name = aName;
        description = aDescription;
        project = "";
        errors = 0;
        warnings = 0;
        objects = 0;
        attribute = null;
        exportDefinition = null;
        toImportReports = true;
        cacheSet = null;
    }

    /**
     * Creates a new <code>ImexMeta</code>
     */
    public ImexMeta() {
        // Defaults to mode 0, DEFAULT_NAME and an empty description.
        this(DEFAULT_MODE,
                DEFAULT_NAME,
                "",
                0L,
                0L
        );
    }

    public String getDescription() {
        return description;
    }

    public String getShortName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getProject() {
        return project;
    }

    public int getErrors() {
        return errors;
    }

    public int getWarnings() {
        return warnings;
    }

    public long getObjects() {
        return objects;
    }

    public void setProject(String aPrjid) {
        project = aPrjid;
    }

    public void setExportDefinition(ExportContentDefinition aExportDefinition) {
        exportDefinition = aExportDefinition;
    }

    public ExportContentDefinition getExportDefinition() {
        return exportDefinition;
    }

    @Override
    public Object acceptVisitor(Visitor visitor) {
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitImexMeta(this);
    }

    /**
     * create new ImExMeta and fill it with values read from file system
     *
     * @param report   report object
     * @param metaFile file to read the data
     * @return filled ImexMeta
     */
    public static ImexMeta readFromFileSystem(ImexReport report, File metaFile) {
        Element element = null;
        ImexMeta imexMeta = new ImexMeta();
        try {
            element = ExportImportHelper.getElementFromFile(report, metaFile, null, null);
        } catch (Exception ex) {
            contentLogger.trace("ImexMeta.readFromFileSystem()", ex);   // NOSONAR
        }
        if (element != null) {
            XmlConvertableHelper.fromXmlNode(imexMeta, element);
        }

        return imexMeta;
    }

    /**
     * Writes the import/export information to the destination path given by aFileName
     *
     * @param aReport     The <code>ImexReport</code> if one was used for the dump
     * @param aExportPath Path to destination
     * @param zipHandler  IOLets
     */
    public void writeToFileSystem(ImexReport aReport, String aExportPath, OutputHandler zipHandler) {
        final String fileStr;
        // With no export path the file is written as plain meta.xml at the root, otherwise as path
        // + separator + meta.xml.
        if (aExportPath == null) {
            fileStr = METAFILE;
        } else {
            fileStr = aExportPath + BasicPFS.NEUTRAL_FILE_SEPARATOR + METAFILE;
        }
        contentLogger.trace("ImexMeta.writeToFileSystem(){}", fileStr);
        Document doc = DOMHelper.newDocument();
        doc.appendChild(XmlConvertableHelper.toXmlNode(this, doc));
        ExportImportHelper.write(aReport, doc, zipHandler, fileStr);
    }

    /**
     * Initializes errors, warnings, objects members from a report object
     *
     * @param aReport <code>ImexReport</code> object
     */
    public void setValuesFromImexReport(ImexReport aReport) {
        // Overwrites any counts set before; aReport must not be null.
        errors = aReport.getErrors();
        warnings = aReport.getWarnings();
        objects = aReport.getObjects();
    }

    /**
     * Set project specific attributes
     *
     * @param aAttributes project specific attributes
     */
    public void setAttributes(Attribute aAttributes) {
        attribute = aAttributes;
    }

    /**
     * Get project specific attributes
     *
     * @return aAttributes
     */
    public Attribute getAttributes() {
        return attribute;
    }

    /**
     * Adds a cache url attribute to the import meta
     *
     * @param cacheAttr cache url
     */
    public void setCacheUrl(Attribute cacheAttr) {
        // The set is created on first use, so getCacheUrl returns null until a cache url is added.
        if (cacheSet == null) {
            cacheSet = new HashSet<>();
        }

        // Adding an attribute already in the set does not duplicate it.
        cacheSet.add(cacheAttr);
    }

    /**
     * Get the cache url objects
     *
     * @return the cache url objects
     */
    public Set<Attribute> getCacheUrl() {
        return cacheSet;
    }

    public boolean isToImportReports() {
        return toImportReports;
    }

    /**
     * False when no project attributes are set; otherwise depends on the unique_names child value.
     */
    public boolean isUniqueNames() {
        boolean result = false;
        if (attribute != null) {
            final String value = BAO.Attribute().getChildValueNoEx(attribute, "unique_names");
            result = BasicStringTool.isPositive(value);
        }
        return result;
    }

    public void setToImportReports(boolean toImportReports1) {
        this.toImportReports = toImportReports1;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getExportDefinitionName() {
        return exportDefinitionName;
    }

    public void setExportDefinitionName(String exportDefinitionName) {
        this.exportDefinitionName = exportDefinitionName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;    // NOSONAR
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public void setObjects(long objects) {
        this.objects = objects;
    }

    /**
     * Read data from ZIP file
     *
     * @param inputHandler IO Let
     * @param name         name of ZIP file
     * @return ImexMeta representation of data from ZIP file
     */
    public static ImexMeta readFromZIPfile(InputHandler inputHandler, String name) {
        Element element = null;
        ImexMeta imexMeta = new ImexMeta();
        InputStream inputStream = null;

        try {
            inputStream = inputHandler.getInputStreamItemMetadata(ExportImportHelper.getZIPpath(name));
            String metadataXml = FileUtils.getSourceCode(inputStream, "UTF-8");
            Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
            element = doc.getDocumentElement();
        } catch (Exception e) {
            filesystemLogger.info("Unexpected exception if read meta data from zip file, file name={}", e, name);
        } finally {
            // Closes the stream on every path, including a null stream when opening failed.
            IOUtils.closeQuietly(inputStream);
        }

        if (element != null) {
            XmlConvertableHelper.fromXmlNode(imexMeta, element);

        }

        return imexMeta;
    }

}
