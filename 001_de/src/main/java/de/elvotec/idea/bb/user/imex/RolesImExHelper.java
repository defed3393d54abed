/*
 * Converts a Roles collection to and from role elements under a parent element that the caller
 * supplies. Four role properties are written as field elements through PropertyHandler, using
 * descriptors from a static map built once on first construction. Reading creates a new role per
 * element, sets the known fields from their text and adds the role to the collection. Errors are
 * gathered as messages in the returned list rather than thrown.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.reflection.DbReflectionHelper;
import de.elvotec.dbaccess.idea.bb.rights.roles.Role;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class RolesImExHelper {

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Stored and exposed through its accessors; neither conversion method reads it.
     */
    private ImExMetaData contextData; 
    /**
     * Shared, lazily built descriptor map; volatile for the same double check used by the
     * constructor.
     */
    private static volatile Map<String, PropertyDescriptor> properties = null;
    /**
     * Fixes both the properties that are written and the only field names that are honoured on
     * import.
     */
    private static final String[] propertyNames = {
            "name", "additionalParameter", "validFrom", "validTo"
    };

    /**
     * Private, so instances come only through the public constructor, which chains here to make
     * sure the descriptor map exists.
     */
    private RolesImExHelper() {
        if (properties == null) initPropertyDescriptors();
    }

    public RolesImExHelper(ImExMetaData contextData) {
        this();
        this.contextData = contextData;
    }

    /**
     * Appends one role element per role to rolesElement; a null or empty Roles returns an empty
     * list and adds nothing.
     */
    public List<String> toXml(Element rolesElement, Roles roles) {
        List<String> expList = new LinkedList<String>();
        if (roles == null || BAO.Roles().size(roles) == 0) {
            return expList;
        }
        Iterator it = BAO.Roles().iterator(roles);
        while (it.hasNext()) {
            Role role = (Role) it.next();
            Element roleElement = new Element("role", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
            Element fieldsElement = new Element("fields", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
            roleElement.addContent(fieldsElement);
            for (int i = 0; i < propertyNames.length; i++) {
                PropertyDescriptor pd = properties.get(propertyNames[i]);
                Element field = new Element("field", "rde-idea", "http://www.elvotec.de/2000/rde/idea");
                field.setAttribute("name", propertyNames[i]);
                try {
                    Object res = PropertyHandler.getProperty(role, pd);
                    if (res != null) {
                        field.setText(res.toString());
                    }
                    // Inside the try, so a property that cannot be read is left out of the role's
                    // fields, its stack trace printed to the console and its error returned.
                    fieldsElement.addContent(field);
                } catch (Throwable e) {
                    Console.err.println("Exception accessing property=" + propertyNames[i]);
                    e.printStackTrace(Console.err);
                    expList.add(e.toString());
                }
            }
            rolesElement.addContent(roleElement);
        }
        return expList;
    }

    /**
     * Reads only role children in the rde-idea namespace and, for each one, the field children of
     * its fields child. Each role starts with an empty name before its fields are applied. A field
     * that fails to set is reported, and the role is still added. Any other exception while
     * building a role means that role is not added and the exception is reported.
     */
    @SuppressWarnings("unchecked")
    public List<String> fromXml(Element rolesElement, Roles roles) {
        List<String> expList = new LinkedList<String>();
        List rolesList = rolesElement.getChildren("role", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));
        Iterator it = rolesList.iterator();
        while (it.hasNext()) {
            try {
                Role role = BAO.Role().newRole("");
                Element roleElement = (Element) it.next();
                Element fields = roleElement.getChild("fields", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea"));
                Iterator fieldsIterator = fields.getChildren("field", Namespace.getNamespace("rde-idea", "http://www.elvotec.de/2000/rde/idea")).iterator();
                while (fieldsIterator.hasNext()) {
                    Element field = (Element) fieldsIterator.next();
                    String propertyName = field.getAttributeValue("name");
                    PropertyDescriptor pd = properties.get(propertyName);
                    // Field names other than the four listed are skipped.
                    if (pd == null) {
                        continue;
                    }
                    String content = field.getText();
                    try {
                        PropertyHandler.setProperty(role, pd, content);
                    } catch (Throwable t) {
                        logLogger.info("", t);
                        expList.add("  ERROR imporing field [" + propertyName + "]. Message: " + t.toString());
                    }
                }
                BAO.Roles().add(roles, role);
            } catch (Exception e) {
                logLogger.info("", e);
                expList.add("  ERROR importing roles. Message: " + e.toString());
            }
        }
        return expList;
    }

    /**
     * Builds the descriptor map at most once. A single try covers the whole loop, so the first
     * failing name stops it and later names get no descriptor. The partial map is still
     * registered, and no further attempt is made.
     */
    private static final synchronized void initPropertyDescriptors() {
        if (properties != null) {
            return;
        }
        Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();
        try {
            for (int i = 0; i < propertyNames.length; i++) {
                // Descriptors are looked up through DbReflectionHelper with the second argument as
                // given, not by bean introspection on a class.
                map.put(propertyNames[i], DbReflectionHelper.getPropertyDescriptor(propertyNames[i], 62));
            }
        } catch (Exception e) {
            logLogger.info("", e);
        }
        properties = MemoryManager.register(RolesImExHelper.class.getName(), map);
    }

    public ImExMetaData getContextData() {
        return contextData;
    }

    public void setContextData(ImExMetaData contextData) {
        this.contextData = contextData;
    }
}
