/*
 * Reads, caches and saves the list of registered Java methods, which is kept as one user attribute
 * bound as registeredmethod-RDEMASTER and accessed through IUSERATTRDB iolet requests.
 * forceMethodNames caches the attribute it reads in the session. saveDataToDb writes the list and
 * then sends the evt:MethodActionHelper notification that JavaMethodActionHelper.removeFromStore
 * checks for. getRegisteredMethods groups the child attributes by class.
 */
package de.elvotec.idea.bb.event;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class RegisteredJavaMethodsHelper {
    private static Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);
    private static final RegisteredJavaMethodsHelper INSTANCE = new RegisteredJavaMethodsHelper();

    private RegisteredJavaMethodsHelper() {
    }

    public static RegisteredJavaMethodsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call in a session reads the database. A failed or null read caches a new
     * empty registeredmethod attribute, so later calls in that session do not retry.
     */
    public Attribute forceMethodNames(Session session) {
        Attribute result = (Attribute)session.getValue("de.elvotec.idea.bb.event.RegisteredMethodData");
        if (result == null) {
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", "registeredmethod-RDEMASTER");

            try {
                IoletResponse ioletResp = session.handleRequest(request);
                result = (Attribute)ioletResp.getValue();
            } catch (Exception e) {
                eventLogger.info("failed: get registered java method names from db", e, new Object[0]);
            }

            if (result == null) {
                result = BAO.Attribute().newAttribute("registeredmethod");
            }

            session.putValue("de.elvotec.idea.bb.event.RegisteredMethodData", result);
        }

        return result;
    }

    /**
     * The notification is sent even when the write threw an exception or returned a non-zero
     * Integer; a non-zero result is only logged at debug level.
     */
    public void saveDataToDb(Session session, Attribute methodListAttr) {
        IoletRequest ioletReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "WriteUserAttribute", methodListAttr);
        ioletReq.setParameter("userattriolet.bindname", "registeredmethod-RDEMASTER");
        IoletResponse ioletResp = null;

        try {
            ioletResp = session.handleRequest(ioletReq);
        } catch (Exception e) {
            eventLogger.info("failed: save registered java method names to db", e, new Object[0]);
        }

        if (ioletResp != null && ioletResp.getValue() != null && (Integer)ioletResp.getValue() != 0) {
            eventLogger.debug("failed: save registered java method names to db ", new Object[0]);
        }

        ClusterCommunicationUtils.sendStandardNotification("evt:MethodActionHelper");
    }

    /**
     * Each child's name is a method name and its value is the class name: for example, children
     * run=a.C and stop=a.C give {a.C=[run, stop]}. The method names of each class are sorted, and
     * duplicates collapse into one entry.
     */
    public Map<String, SortedSet<String>> getRegisteredMethods(Attribute rootAttr) {
        Map<String, SortedSet<String>> result = new HashMap();

        for (Attribute child : BAO.Attribute().getChildIterator(rootAttr)) {
            String methodName = child.getName();
            String className = child.getValue();
            SortedSet<String> methodNames = result.get(className);
            if (methodNames == null) {
                methodNames = new TreeSet();
                result.put(className, methodNames);
            }

            methodNames.add(methodName);
        }

        return result;
    }
}
