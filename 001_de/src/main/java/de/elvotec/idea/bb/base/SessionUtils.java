/*
 * Static helpers that read and write flags and identifiers kept as named values on a Session; the
 * class itself holds no state. Boolean flags are stored as Boolean.TRUE when set and removed when
 * cleared, so a missing key reads as false. String setters likewise remove the key when given
 * null. isClusterReplicatable combines several of these flags with the global cluster replication
 * switch.
 */
package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 68608 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionUtils {
    /**
     * Private constructor so the class is only used through its static methods.
     */
    private SessionUtils() {
    }

    public static int getValueAsInt(Session session, String aName) {
        // A default of -1 is returned when the value is absent.
        return getValueAsInt(session, aName, -1);
    }

    public static int getValueAsInt(Session session, String aName, int defaultValue) {
        int result = defaultValue;
        Object value = session.getValue(aName);
        if (value != null) {
            // Going through toString accepts a stored Integer or a numeric String alike;
            // defaultValue is passed on as the fallback.
            result = BasicStringTool.toInt(value.toString(), defaultValue);
        }
        return result;
    }

    @SuppressWarnings({"unchecked"})
    public static <T> List<T> getValuesList(Session session, String aPrefix) {
        // Stays null unless some key matches, so callers get null, not an empty list, for a null
        // prefix or no match.
        List<Serializable> list = null;
        if (aPrefix != null) {
            Iterator<String> e = session.getValues().keySet().iterator();
            while (e.hasNext()) {
                String key = e.next();
                if (key.startsWith(aPrefix)) {
                    if (list == null) {
                        list = new ArrayList<Serializable>();
                    }
                    // Values are collected in the iteration order of the session's key set.
                    list.add(session.getValues().get(key));
                }
            }
        }
        // The cast is unchecked; a value of an unexpected type fails only where the caller uses
        // the element.
        return (List<T>)list;
    }

    public static boolean isPreviewSession(Session session) {
        // Boolean.TRUE.equals makes null, or a non-Boolean value such as the string "true", read
        // as false.
        return Boolean.TRUE.equals(session.getValue("rde-rd:xmaps.preview"));
    }


    public static void setPreviewSession(Session session, boolean flag) {
        if (flag) {
            session.putValue("rde-rd:xmaps.preview", Boolean.TRUE);
        } else {
            session.removeValue("rde-rd:xmaps.preview");
        }
    }

    public static boolean isRedDotSession(Session session) {
        return Boolean.TRUE.equals(session.getValue("rde-rd:xmaps.reddot"));
    }


    public static void setRedDotSession(Session session, boolean flag) {
        if (flag) {
            session.putValue("rde-rd:xmaps.reddot", Boolean.TRUE);
        } else {
            session.removeValue("rde-rd:xmaps.reddot");
        }
    }

    public static boolean isExternPreviewSession(Session session) {
        return Boolean.TRUE.equals(session.getValue("rde-rd:xmaps.externpreview"));
    }


    public static boolean isClusterReplicatable(Session session) {
        // Short-circuits, so when replication is inactive no session value is read. Otherwise the
        // session must not be in the IDEA pool, not a service session, not marked invalid, and
        // neither kind of preview.
        return ClusterReplicationUtils.isActive()
                && ((session.getCacheType() != WebletSessionPoolType.IDEA)
                && !isServiceSession(session)
                && !session.isMarkedAsInvalid()
                && !isExternPreviewSession(session)
                && !isPreviewSession(session));
    }

    public static boolean isServiceSession(Session session) {
        // This flag is stored as the string "true" rather than Boolean.TRUE, so it is tested with
        // isPositive instead of Boolean.TRUE.equals.
        return BasicStringTool.isPositive(session.getValue("multiplicity"));
    }


    public static void setServiceSession(Session session, boolean serviceSession) {
        if (serviceSession) {
            session.putValue("multiplicity", "true");
        } else {
            session.removeValue("multiplicity");
        }

    }


    public static String getPreviewSid(Session session) {
        // The cast throws ClassCastException if a non-String value is stored under this key.
        return (String)session.getValue("rdePreviewSessionId");
    }


    public static String getAdminSid(Session session) {
        return (String)session.getValue("rdeAdminSessionId");
    }


    public static void setAdminSid(Session session, String sid) {
        if (sid != null) {
            session.putValue("rdeAdminSessionId", sid);
        } else {
            session.removeValue("rdeAdminSessionId");
        }
    }

    public static void setPreviewSid(Session session, String sid) {
        if (sid != null) {
            session.putValue("rdePreviewSessionId", sid);
        } else {
            session.removeValue("rdePreviewSessionId");
        }
    }

    /**
     * @return true, if currently reddot xCS preview is runs as this session
     */
    public static boolean isPreviewRunning(Session session) {
        // Separate from the preview-session flag: this one marks that a preview is running in this
        // session.
        return Boolean.TRUE.equals(session.getValue("rde-rd:xmaps.preview.running"));
    }

    public static void setPreviewRunning(Session session, boolean flag) {
        if (flag) {
            session.putValue("rde-rd:xmaps.preview.running", Boolean.TRUE);
        } else {
            session.removeValue("rde-rd:xmaps.preview.running");
        }
    }

    public static void setPreviewUrl(Session session, String url) {
        if (url != null) {
            session.putValue("rde-rd:xmaps.preview.url", url);
        } else {
            session.removeValue("rde-rd:xmaps.preview.url");
        }
    }

    public static String getPreviewUrl(Session session) {
        return (String)session.getValue("rde-rd:xmaps.preview.url");
    }

}
