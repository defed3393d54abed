/*
 * Serializes an ImExMetaData object to an XML file and reads such a file back into one. Both
 * directions share a static map from property name to bean PropertyDescriptor, built once by
 * initPropertyDescriptors, and use PropertyHandler to read or set each simple property as text.
 * The user and user-group attribute import rules are handed to AttributeRuleImExHelper. toXml
 * writes ImExMetaData.xml into the export directory, so setExportDirectory should be called first,
 * and fromXml parses a given file with up to three parsing strategies. Per-item problems are not
 * thrown: each method collects error messages into the list it returns.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRule;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class MetaDataImExHelper {

    private static Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Set by the constructor and replaced on each toXml call; fromXml adds the imported import
     * rules to this object.
     */
    private ImExMetaData metaData = null;
    /**
     * Shared by all instances and filled once; volatile so that the unsynchronized null check in
     * the constructor sees the map published by the synchronized initPropertyDescriptors. Names
     * whose descriptor could not be created are absent from it.
     */
    private static volatile Map<String, PropertyDescriptor> properties = null;

    /**
     * Directory for ImExMetaData.xml; while it is null, new File(null, name) resolves the file
     * against the working directory.
     */
    private String exportDirectory;

    /**
     * The null check only avoids entering the synchronized initializer on later constructions; the
     * initializer checks again itself.
     */
    public MetaDataImExHelper(ImExMetaData metaData) {
        if (properties == null) {
            initPropertyDescriptors();
        }
        this.metaData = metaData;
    }

    /**
     * Writes each name from ImExMetaData.getPropertyNames as a field element with a name attribute
     * and the value's toString as text, left empty when the value is null. It then adds one child
     * per user and per user-group import rule, and saves the document pretty-printed with a
     * four-space indent in the metadata's encoding. The returned list holds one message per failed
     * property, the rule helper's messages and any write error, so an empty list means success.
     */
    public List<String> toXml(ImExMetaData metaData) {
        this.metaData = metaData;
        List<String> report = new LinkedList<String>();
        String[] propertyNames = (String[]) ImExMetaData.getPropertyNames();
        Element rootElement = new Element("ImExMetaData", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        DocType docType = new DocType("ImExMetaData");
        Document doc = new Document(rootElement, docType);
        Element fields = new Element("fields", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        for (int i = 0; i < propertyNames.length; i++) {
            Element field = new Element("field", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
            field.setAttribute("name", propertyNames[i]);
            try {
                PropertyDescriptor pd = properties.get(propertyNames[i]);
                Object res = PropertyHandler.getProperty(this.metaData, pd);
                if (res != null) {
                    field.setText(res.toString());
                }
            } catch (Throwable e) {
                // A property that cannot be read still yields an empty field element, because
                // addContent below runs regardless, so its name stays in the file.
                logLogger.info("", e);
                report.add(e.toString());
            }
            fields.addContent(field);
        }
        rootElement.addContent(fields);
        Element userAttributeImportRules = new Element("UserAttributeImportRules", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        // Rule order in the file follows the values() order of the map the metadata returns.
        for (AttributeImportRule rule : this.metaData.getUserAttributeImportRules().values()) {
            report.addAll(AttributeRuleImExHelper.toXml(userAttributeImportRules, rule));
        }
        rootElement.addContent(userAttributeImportRules);

        Element userGroupAttributeImportRules = new Element("UserGroupAttributeImportRules", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        for (AttributeImportRule rule : this.metaData.getUserGroupAttributeImportRules().values()) {
            report.addAll(AttributeRuleImExHelper.toXml(userGroupAttributeImportRules, rule));
        }
        rootElement.addContent(userGroupAttributeImportRules);

        File xmlFile = new File(exportDirectory, "ImExMetaData.xml");
        PrintWriter writer = null;
        try {
            // The same encoding sets the writer's charset and the XML declaration, so the two stay
            // in step; an unsupported encoding fails here and is reported like any write error.
            writer = new PrintWriter(xmlFile, metaData.getEncoding());
            Format format = Format.getPrettyFormat().setEncoding(metaData.getEncoding());
            format = format.setIndent("    ");
            XMLOutputter out = new XMLOutputter(format);
            out.output(doc, writer);
            writer.flush();
            writer.close();
        } catch (Exception ioe) {
            report.add("  ERROR Writing ImExMetaData.xml to file. Message: " + ioe.toString());
            user_imexLogger.trace("Thrown in toXml", ioe);
            return report;
        } finally {
            // Also runs after the early return in the catch block, so the writer is closed on
            // failure; closing it again after the normal close has no effect.
            IOUtils.closeQuietly(writer);
        }
        return report;
    }

    // Builder that does not resolve external entities of the imported file
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder(false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Also keeps the parser from fetching the external DTD named in the DOCTYPE that toXml
        // writes; SAXBuilder(false) already turns validation off.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Parses the file and fills the metadata. Each field element whose name has a descriptor is
     * set from its text, and unknown names are skipped. Each rule element becomes a new
     * AttributeImportRule filled by AttributeRuleImExHelper. If no parse succeeds, only the parse
     * errors are returned and nothing is changed.
     */
    public List<String> fromXml(File metaDataXmlFile, ImExMetaData metaData) {
        List<String> expList = new LinkedList<String>();
        Document doc = null;
        int attempts = 0;
        boolean abort = false;

        // attempts selects the strategy: 0 parses the file directly, 1 reparses it through
        // ImExUtilities.createAlternativeXmlStream with no encoding, and 2 does so with the
        // encoding named by the system property reddot.import.alt.encoding. Success sets attempts
        // to 3, ending the loop with abort false. Example: the direct parse fails and the
        // null-encoding stream fails, but the property is unset; abort is then set and the list
        // holds only the second error, since case 1 cleared the first.
        while (!abort && attempts < 3) {
            switch (attempts) {
                case 0:
                    try {
                        SAXBuilder builder = createBuilder();
                        doc = builder.build(metaDataXmlFile);
                        attempts = 3;
                    } catch (Exception buildException) {
                        attempts++;
                        expList.add(buildException.toString());
                        user_imexLogger.trace("Thrown in fromXml", buildException);
                    }
                    break;
                case 1:
                    try {
                        SAXBuilder builder = createBuilder();
                        // Clearing drops the earlier error, so a later success returns an empty
                        // list and a failure keeps only its own message.
                        expList.clear();
                        doc = builder.build(ImExUtilities.createAlternativeXmlStream(metaDataXmlFile, null), metaDataXmlFile.toURL().toString());
                        attempts = 3;
                    } catch (Exception buildException) {
                        attempts++;
                        expList.add(buildException.toString());
                        user_imexLogger.trace("Thrown in fromXml", buildException);
                    }
                    break;
                case 2:
                    // Without the property there is no third strategy; the loop stops with abort
                    // set and keeps the message from the previous attempt.
                    if (SysProp.getProperty("reddot.import.alt.encoding") == null) {
                        abort = true;
                        attempts++;
                        break;
                    }
                    try {
                        SAXBuilder builder = createBuilder();
                        expList.clear();
                        doc = builder.build(ImExUtilities.createAlternativeXmlStream(metaDataXmlFile, SysProp.getProperty("reddot.import.alt.encoding")), metaDataXmlFile.toURL().toString());
                        attempts = 3;
                    } catch (Exception buildException) {
                        abort = true;
                        expList.add(buildException.toString());
                        user_imexLogger.trace("Thrown in fromXml", buildException);
                    }
                    break;
                default:
                    attempts = 3;
                    abort = true;
                    break;
            }
        }
        // abort is set only when every strategy tried has failed, so doc is non-null beyond this
        // point.
        if (abort) {
            return expList;
        }

        Element rootElement = doc.getRootElement();
        List children = rootElement.getChildren();
        Iterator childrenIterator = children.iterator();
        Element fieldsElement = null;
        Element userAttrImportElement = null;
        Element userGroupAttrImportElement = null;
        // The three sections are matched by local name regardless of namespace; if a name occurs
        // twice, the last one wins.
        while (childrenIterator.hasNext()) {
            Element e = (Element) childrenIterator.next();
            String elementName = e.getName();
            if (elementName.equals("fields")) {
                fieldsElement = e;
            } else if (elementName.equals("UserAttributeImportRules")) {
                userAttrImportElement = e;
            } else if (elementName.equals("UserGroupAttributeImportRules")) {
                userGroupAttrImportElement = e;
            }
        }
        // first the fields
        Iterator fieldsIterator = fieldsElement.getChildren().iterator();
        while (fieldsIterator.hasNext()) {
            Element fieldElement = (Element) fieldsIterator.next();
            String fieldName = fieldElement.getAttributeValue("name");
            // Names outside ImExMetaData's property list, or names whose descriptor could not be
            // built, are skipped without a message.
            PropertyDescriptor pd = properties.get(fieldName);
            if (pd == null) {
                continue;
            }
            String fieldValue = fieldElement.getText();
            try {
                // PropertyHandler converts the text to the property's type; a failure is recorded
                // and the remaining fields still load.
                PropertyHandler.setProperty(metaData, pd, fieldValue);
            } catch (Throwable e) {
                logLogger.info("", e);
                expList.add(e.toString());
            }
        }

        Iterator importRuleIterator = userAttrImportElement.getChildren().iterator();
        while (importRuleIterator.hasNext()) {
            Element ruleElement = (Element) importRuleIterator.next();
            // Each element gets a new rule, which is added whatever messages
            // AttributeRuleImExHelper returns for it.
            AttributeImportRule rule = BAO.AttributeImportRule().newAttributeImportRule();
            expList.addAll(AttributeRuleImExHelper.fromXml(ruleElement, rule));
            this.metaData.addUserAttributeImportRule(rule);
        }

        importRuleIterator = userGroupAttrImportElement.getChildren().iterator();
        while (importRuleIterator.hasNext()) {
            Element ruleElement = (Element) importRuleIterator.next();
            AttributeImportRule rule = BAO.AttributeImportRule().newAttributeImportRule();
            expList.addAll(AttributeRuleImExHelper.fromXml(ruleElement, rule));
            this.metaData.addUserGroupAttributeImportRule(rule);
        }
        return expList;
    }

    public String getExportDirectory() {
        return exportDirectory;
    }

    public void setExportDirectory(String exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

    /**
     * Builds the name-to-descriptor map for ImExMetaData's bean properties. It is synchronized and
     * has an inner null check, so concurrent first constructions build it only once. A name whose
     * accessor pair cannot be found is logged and left out, and the rest are still added. The
     * stored map is whatever MemoryManager.register returns for this class's name.
     */
    public static synchronized void initPropertyDescriptors() {
        String[] propertyNames = (String[]) ImExMetaData.getPropertyNames();
        if (properties == null) {
            Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();
            for (int i = 0; i < propertyNames.length; i++) {
                try {
                    map.put(propertyNames[i], new PropertyDescriptor(propertyNames[i], ImExMetaData.class));
                } catch (Exception e) {
                    user_imexLogger.trace("Thrown in initPropertyDescriptors", e);
                }
            }
            properties = MemoryManager.register(MetaDataImExHelper.class.getName(), map);
        }
    }
}
