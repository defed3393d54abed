/*
 * Converts a user to and from a per-user XML file. toXml writes the user's mapped bean properties,
 * roles, attributes and parent-group references under one namespaced root element. fromXml parses
 * such a file, trying up to three times, and applies each section back onto a User. The property
 * descriptors for both directions are looked up once into a static map that all instances share.
 * Roles, attributes and groups go to their own helpers, each built from the same ImExMetaData, and
 * toXml also updates that context's export counters. Failures of single fields or sub-items are
 * collected as strings in the returned list.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.reflection.DbReflectionHelper;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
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
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@RevisionInfo(revision="$Revision: 64184 $", name="$Name: 16.0.0.687_201612052302 $")
public class UserImExHelper {

    private static final Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);

    /**
     * Context handed to every sub-helper; it supplies the encoding, the validation flag and the
     * export counters, so it must be set before toXml or fromXml.
     */
    private ImExMetaData              contextData;
    /**
     * Shared by all instances and filled lazily by the first constructor call; it is published
     * only once it is filled.
     */
    private static volatile Map<String, PropertyDescriptor> properties = null;
    /**
     * User bean properties exported, in this order, as field elements (33 names); on import, a
     * field named here or by an alias in aliasedProperties is set.
     */
    private static final String[] propertyNames = new String[]{
            "accountValidFrom",
            "accountValidTo",
            "anonymous",
            "authenticationStatus",
            "authenticationMethod",
            "authenticationSystem",
            "cisFallbackAuthentication",
            "cookieStatusFlag",
            "createToLdap",
            "deleteAfterLdapSynch",
            "directoryServiceLink",
            "guiLanguageTag",
            "lastPasswordChange",
            "localeString",
            "login",
            "name",
            "firstName",
            "lastName",
            "email",
            "onlyAdminDelete",
            "password",
            "passwordDigest",
            "passwordSalt",
            "passwordSaltDigest",
            "passwordValidDay",
            "passwordValidStatus",
            "readOnly",
            "sessionLockTimeOut",
            "sessionMultiplicity",
            "sessionTimeOut",
            "status",
            "synchroStatus",
            "updateInLdap"

    };

    /**
     * Alias/real-name pairs: the alias gets the same descriptor as the real property, so an import
     * field named "language" sets localeString; toXml iterates only propertyNames, so exported
     * files never contain an alias, and an alias is dropped when its target got no descriptor.
     */
    private static final String[][] aliasedProperties = new String[][]{
                                                                 {"language", "localeString"},
                                                                 {"authStatus", "authenticationStatus"},
                                                                 };

    /**
     * Public list for CSV import; each of its 21 names also appears in propertyNames.
     */
    public static final String[] csvImportProperties = new String[]{
            "authenticationMethod",
            "authenticationSystem",
            "accountValidFrom",
            "accountValidTo",
            "lastPasswordChange",
            "cisFallbackAuthentication",
            "cookieStatusFlag",
            "guiLanguageTag",
            "localeString",
            "login",
            "name",
            "firstName",
            "lastName",
            "email",
            "password",
            "passwordDigest",
                   "passwordSalt",
            "passwordSaltDigest",
            "passwordValidDay",
            "sessionTimeOut",
            "status"

    };

    /**
     * Base directory for the files toXml writes, as exportDirectory/guid.xml; set it with
     * setExportDirectory before exporting.
     */
    private String exportDirectory;

    /**
     * Reached only through the public constructor; the unlocked null check is a fast path, and
     * initPropertyDescriptors checks again under the class lock.
     */
    private UserImExHelper() {
       if (properties == null) {
          initPropertyDescriptors();
       }
    }

    public UserImExHelper(ImExMetaData contextData) {
       this();
       this.contextData = contextData;
    }

    /**
     * Fills the map once under the class lock. A property whose lookup throws
     * IntrospectionException is logged and left out, so toXml skips it. The field is assigned only
     * after every entry and alias is in, using the value returned by MemoryManager.register, so
     * unlocked readers of the volatile field never see a partly built map.
     */
    private static synchronized void initPropertyDescriptors() {
       if (properties != null) {
          return;
       }
       Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();
       for (String propertyName : propertyNames) {
          try {
             map.put(propertyName, DbReflectionHelper.getPropertyDescriptor(propertyName, 69));
          }
          catch (IntrospectionException ie) {
             user_imexLogger.trace("Thrown in initPropertyDescriptors", ie);
          }
       }

       for (String[] aliasedPropertie : aliasedProperties) {
          PropertyDescriptor pd = map.get(aliasedPropertie[1]);
          if (pd != null) {
             map.put(aliasedPropertie[0], pd);
          }
       }
       properties = MemoryManager.register(UserImExHelper.class.getName(), map);
    }

    /**
     * Writes the file and returns the error strings from property reads, the sub-helpers and the
     * write. A null property value gives an empty field element. Only a failed write counts the
     * user as unexportable; property or sub-helper errors still count as an export.
     */
    public List<String> toXml(User user) {
        List<String> expList = new LinkedList<String>();

        String guidString = user.getGuidString();

        String fileName = guidString + ".xml";
        File baseDir = new File(exportDirectory);
        File xmlFile = new File(baseDir, fileName);

        // Root and doctype name user-export.dtd, which fromXml uses only when the context asks for
        // validation.
        Element rootElement = new Element("user", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        rootElement.setAttribute("login", user.getLogin());
        DocType docType = new DocType("rde-idea:user", "user-export.dtd");
        Document doc = new Document(rootElement, docType);

        Element fields = new Element("fields", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        rootElement.addContent(fields);

        // Each getter failure is printed, recorded and skipped, so one bad property doesn't stop
        // the rest; a field is added only after its text is set.
        for (String propertyName : propertyNames) {
            try {
               PropertyDescriptor pd = properties.get(propertyName);
               if (pd != null) {
                   Object res = PropertyHandler.getProperty(user, pd);
                   Element field = new Element("field", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
                   field.setAttribute("name", propertyName);
                   if (res != null) {
                      field.setText(res.toString());
                   }
                   fields.addContent(field);
               }
            } catch (Throwable e) {
                e.printStackTrace(Console.err);
                expList.add(e.toString());
               user_imexLogger.trace("Thrown in toXml", e);
            }
        }

        //----> roles
        RolesImExHelper rolesHelper = new RolesImExHelper(this.contextData);
        Element rolesElement = new Element("roles", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        expList.addAll(rolesHelper.toXml(rolesElement, user.getRoles()));
        rootElement.addContent(rolesElement);
        //<---- roles

        //----> attributes
        Element attributesElement = new Element("attributes", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        Attributes attributes = BAO.User().getAttributes(user);
        AttributeImExHelper attributeHelper = new AttributeImExHelper(this.contextData);
        Iterator<Attribute> attrIterator = attributes.attributesIterator();
        while (attrIterator.hasNext()) {
            Attribute attribute = attrIterator.next();
            expList.addAll(attributeHelper.toXml(attributesElement, attribute));

        }
        rootElement.addContent(attributesElement);
        //<---- attributes

        //----> parent groups
        Element parentGroups = new Element("parentGroups", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
        // Parent groups are written through toReferenceXml rather than as full group content; the
        // raw iterator's elements are cast to UserGroup.
        Iterator groupsIterator = BAO.User().groupIterator(user);
        UserGroupImExHelper groupsHelper = new UserGroupImExHelper(this.contextData);

        while (groupsIterator.hasNext()) {
            expList.addAll(groupsHelper.toReferenceXml(parentGroups, (UserGroup) groupsIterator.next()));
        }
        rootElement.addContent(parentGroups);
        //<----- parent groups

        Format format = Format.getPrettyFormat().setEncoding(this.contextData.getEncoding());
        format = format.setIndent("    ");

        // Counters are read before the write and stored once afterwards, depending on whether an
        // IOException occurred.
        boolean unexportable = false;
        int unexportableCount = this.contextData.getTotalUnexportableUsers();
        int exportedCount = this.contextData.getTotalExportedUsers();

        XMLOutputter out = new XMLOutputter(format);
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(xmlFile, this.contextData.getEncoding());
            out.output(doc, writer);

            writer.flush();
            writer.close();
        } catch (IOException ioe) {
            ioe.printStackTrace(Console.err);
            expList.add(ioe.toString());
            unexportable = true;
           user_imexLogger.trace("Thrown in toXml", ioe);
        } finally {
           // Closes the writer when the try left before close; a second close after success has no
           // effect.
           IOUtils.closeQuietly(writer);
        }
        // Exactly one counter goes up per call: with 1 unexportable and 4 exported beforehand, a
        // failed write gives 2 and 4, a successful one 1 and 5.
        this.contextData.setTotalUnexportableUsers(unexportable ? unexportableCount+1 : unexportableCount);
        this.contextData.setTotalExportedUsers(unexportable ? exportedCount : exportedCount+1);

        return expList;
    }

    /**
     * Parses the file, then overwrites the user's fields, roles, attributes and parent groups from
     * it. If no parse attempt succeeds, only the parse errors are returned and the user is left
     * untouched.
     */
    public List<String> fromXml(File userXmlFile, User user) {
        List<String> expList = new LinkedList<String>();

        Document doc = null;
        int attempts = 0;
        boolean abort = false;
        // Attempt 0 parses the file directly. Attempt 1 rereads it through
        // createAlternativeXmlStream with no encoding. Attempt 2 runs only when the
        // alternative-encoding system property is set, and uses that encoding. Setting attempts to
        // 3 ends the loop on success; abort marks final failure.
        while (!abort && attempts < 3) {
            switch (attempts) {
                case 0:
                    try {
                        SAXBuilder builder = createSaxBuilder();
                        doc = builder.build(userXmlFile);
                        attempts = 3;
                    } catch (Exception buildException) {
                        attempts++;
                        expList.add(buildException.toString());
                        user_imexLogger.trace("Thrown in fromXml", buildException);
                    }
                    break;
                case 1:
                    try {
                        // Clearing drops the previous attempt's error, so a later success returns
                        // no stale parse error and a failure reports only the latest one.
                        expList.clear();
                        SAXBuilder builder = createSaxBuilder();
                        // The file URL is passed as the system id, so relative references such as
                        // the DTD resolve against the file's own location.
                        doc = builder.build(ImExUtilities.createAlternativeXmlStream(userXmlFile, null), userXmlFile.toURL().toString());
                        attempts = 3;
                    } catch (Exception buildException) {
                        attempts++;
                        expList.add(buildException.toString());
                        user_imexLogger.trace("Thrown in fromXml", buildException);
                    }
                    break;
                case 2:
                    // With the property unset, the returned list holds only attempt 1's error.
                    if (SysProp.getProperty("reddot.import.alt.encoding") == null) {
                        attempts++;
                        abort = true;
                    } else {
                        try {
                            expList.clear();
                            SAXBuilder builder = createSaxBuilder();
                            doc = builder.build(ImExUtilities.createAlternativeXmlStream(userXmlFile, SysProp.getProperty("reddot.import.alt.encoding")), userXmlFile.toURL().toString());
                            attempts = 3;
                        } catch (Exception buildException) {
                            abort = true;
                            expList.add(buildException.toString());
                            user_imexLogger.trace("Thrown in fromXml", buildException);
                        }
                    }
                    break;
                default:
                    attempts = 3;
                    abort = true;
            }
        }
        if (abort) {
            return expList;
        }

        // Sections are looked up in the namespace toXml writes; fromXml expects the fields and
        // attributes sections to be present.
        Element rootElement = doc.getRootElement();
        Element fields = rootElement.getChild("fields", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));
        Element rolesElement = rootElement.getChild("roles", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));
        Element attributesElement = rootElement.getChild("attributes", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));
        Element parentGroups = rootElement.getChild("parentGroups", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));

        List fieldsList = fields.getChildren("field", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));

        // Fields are applied in file order, and alias names resolve through the shared map; an
        // exception while setting one field is recorded and the next field is still applied.
        Iterator fieldsIterator = fieldsList.iterator();
        while (fieldsIterator.hasNext()) {
            Element field = (Element) fieldsIterator.next();
            String propertyName = field.getAttributeValue("name");
            String propertyValue = field.getText();
            PropertyDescriptor pd = properties.get(propertyName);
            try {
                // An empty password element, which toXml writes for a null password, is skipped so
                // an existing password is not replaced by an empty value.
                if ("password".equals(propertyName) && BasicStringTool.isEmptyString(propertyValue)) {
                   continue;    //we don't need to set an empty password
                }
                PropertyHandler.setProperty(user, pd, propertyValue);
            } catch (Throwable e) {
                expList.add(e.toString());
               user_imexLogger.trace("Thrown in fromXml", e);
            }
        }

        //---> roles
        Roles roles = user.getRoles();
        // Creates and attaches a Roles object when the user has none, so the roles helper always
        // gets an object to fill.
        if (roles == null) {
            roles = BAO.Roles().newRoles();
            BAO.User().setRoles(user, roles);
        }
        RolesImExHelper rolesHelper = new RolesImExHelper(this.getContextData());
        expList.addAll(rolesHelper.fromXml(rolesElement, roles));
        //<--- roles

       //---> attributes
       BAO.User().setAttributes(user, null);
       Attributes attributes = BAO.User().getAttributes(user);
        AttributeImExHelper attributeHelper = new AttributeImExHelper(this.getContextData());
        Iterator children = attributesElement.getChildren("attribute", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea")).iterator();
        while (children.hasNext()) {
            Element attributeElement = (Element) children.next();
            Attribute attribute = BAO.Attribute().newAttribute();
            expList.addAll(attributeHelper.fromXml(attributeElement, attribute));
            BAO.Attributes().setProfile(attributes, attribute);

        }
        //<--- attributes

        //---> parent groups
        UserGroupImExHelper userGroupHelper = new UserGroupImExHelper(this.getContextData());
        // Group references are resolved against the user by fromReferentialXml.
        expList.addAll(userGroupHelper.fromReferentialXml(parentGroups, user));
        //<--- parent groups

        return expList;
    }

    /**
     * External general and parameter entities are disabled in every case; without validation the DTD is not
     * fetched either, via the no-op resolver.
     */
    private SAXBuilder createSaxBuilder() {
        boolean validate = this.getContextData().isToValidate();
        SAXBuilder builder = new SAXBuilder(validate);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        if (!validate) {
            builder.setEntityResolver(new NoOpEntityResolver());
        }
        return builder;
    }

    public ImExMetaData getContextData() {
        return this.contextData;
    }


    public void setContextData(ImExMetaData contextData) {
        this.contextData = contextData;
    }


    public String getExportDirectory() {
        return this.exportDirectory;
    }

    public void setExportDirectory(String exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

}
