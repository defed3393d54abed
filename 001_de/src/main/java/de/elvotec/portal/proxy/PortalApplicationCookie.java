/*
 * Holds one proxied application's cookie together with its expiry time. setAttribute parses cookie
 * attributes into the parent class's fields, and max-age, expires or a stored lastvalidtime set
 * lastValidTime in epoch milliseconds. flushToUserAttribute writes the fields as named child
 * attributes of a user attribute, but only while lastValidTime lies in the future.
 * readFromUserAttribute feeds those children back through setValue and setAttribute. Header
 * formatting comes from the parent class and is only traced here.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.portal.PortalConstants;
import de.elvotec.portal.app.IPortalApplication;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 A specialized class for handling HTTP Cookies.
 */
@RevisionInfo(
        revision = "$Revision: 67145 $",
        name     = "$Name: 16.0.0.687_201612052302 $")
public class PortalApplicationCookie extends BasicPortalApplicationCookie
implements IPortalApplicationCookie, XmlViewable, PortalConstants {

    private static final Logger portal_applicationLogger = LoggerFactory.getLogger(LoggerConstants.PORTAL_APPLICATION);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Absolute expiry in epoch milliseconds. It stays 0 unless max-age, expires or lastvalidtime
     * is set, and a cookie at 0 is never written by flushToUserAttribute.
     */
    private long 		lastValidTime;
    /**
     * Raw expires text as received, kept for reporting and persistence.
     */
    private String		expires;


    /**
     Make a new cookie from scratch.
     @param name The name of the cookie.
     @param value The new value of the cookie.
     @param owner The owning application (not used).
     */
    public PortalApplicationCookie( String name, String value, IPortalApplication owner ) {
        // The owner argument is not stored.
        super(name, value);
    }

    /**
     Set the content of the cookie.
     @param attrib The name of the cookie attribute ie. <tt>$path</tt>.
     @param value The new value of the attribute.
     @see IPortalApplicationCookie#toURLConnectionHeader(int)
     */
    public void setAttribute(String attrib, String value) {
        // Names are matched case-insensitively and a leading $ is dropped, so $Path, Path and path
        // all set the path.
        String attr = StringUtils.toLowerCase(attrib);
        if ( attr.startsWith("$") ) {
            attr = attr.substring(1);
        }
        try {
            if ( "comment".equals(attr) ) {
                setComment(value);
            } else if ( "domain".equals(attr)  ) {
                setDomain(value);
            } else if ( "max-age".equals(attr) ) {
                // A value that is not a number throws; the catch below logs it and leaves the
                // attribute unchanged. Unknown names are ignored.
                int maxage = Integer.parseInt(value);
                setMaxAge(maxage);
                // The long literal keeps the product from overflowing int. Max-age 3600 gives now
                // plus 3600000 ms, while in int arithmetic any max-age above 2147483 would wrap.
                lastValidTime = System.currentTimeMillis()+maxage*1000L;
            } else if ( "expires".equals(attr) ) {
                this.expires = value;
                // An unparsable date yields 0, which makes the cookie count as expired.
                this.lastValidTime = parseExpiresValueToTime(expires);
            } else if ( "path".equals(attr) ) {
                setPath(value);
                // Flag 16 is added only when the name came in lower case without $, so path adds
                // it while $Path and Path do not.
                if ( attr.equals(attrib) ) {
                    addDisplayFlag(16);
                }
            } else if ( "version".equals(attr) ) {
                setVersion(Integer.parseInt(value));
                // Flag 2 is added only for a version above 0.
                if ( getVersion() > 0 ) {
                    addDisplayFlag(2);
                }
            } else if ( "displayflags".equals(attr) ) {
                setURLConnectionHeaderDisplayFlags(Integer.parseInt(value));
            } else if ( "lastvalidtime".equals(attr) ) {
                lastValidTime = Long.parseLong(value);
            }
        } catch (Exception x) {
            logLogger.info("", x);
        }
    }

    public String toURLConnectionHeader( int flags ) {
        String result = super.toURLConnectionHeader(flags);
        portal_applicationLogger.trace("Portal Application cookie toURLConnectionHeader flags={}cookie={}",
                flags, result);
        return result;

    }

    public String reportToString( String prefix ) {
        StringBuilder sb = new StringBuilder( prefix );
        sb.append(getName());
        sb.append("=\"");
        sb.append(getValue());
        sb.append("\"; ");
        sb.append("$Path=\"");
        sb.append( getPath() );
        sb.append("\"; ");
        sb.append("$Version=\"");
        sb.append( Integer.toString(getVersion()) );
        sb.append("\"; ");
        sb.append("$Domain=\"");
        sb.append( getDomain() );
        sb.append("\"; ");
        sb.append("$Max-age=\"");
        sb.append( Integer.toString(getMaxAge() ));
        sb.append("\"; ");
        sb.append("$Expires=\"");
        sb.append( expires );
        sb.append("\"; ");
        sb.append("$Comment=\"");
        sb.append( getComment() );
        sb.append("\"; ");
        return sb.toString();
    }
    public boolean flushToUserAttribute( Attribute attr ) {
        boolean result = false;
        portal_applicationLogger.trace("Portal Application cookie flushToUserAttribute cookie={} valid={} secs",
                reportToString(""), ((lastValidTime-System.currentTimeMillis())/1000) );
        // A null attribute or an expired cookie writes nothing and returns false. Otherwise the
        // result is true if any child was created or changed. Max-age, the secure flag and the
        // name are not written.
        if (attr!=null && ((lastValidTime-System.currentTimeMillis())>0)){
            result |= updateChildValue( attr, "value", getValue() );
            result |= updateChildValue( attr, "path", getPath() );
            result |= updateChildValue( attr, "version", Integer.toString(getVersion()) );
            result |= updateChildValue( attr, "domain", getDomain() );
            result |= updateChildValue( attr, "lastvalidtime", Long.toString(lastValidTime) );
            if (expires!=null){
                result |= updateChildValue( attr, "expires", expires );
            }
            result |= updateChildValue( attr, "comment", getComment() );
            result |= updateChildValue( attr, "displayflags", Integer.toString(getURLConnectionHeaderDisplayFlags()) );
        }
        return result;
    }

    /**
     * Creates the child when it is missing and returns true. An existing child is updated only for
     * a non-null value that differs, so null never clears a stored value.
     */
    private boolean updateChildValue( Attribute attr, String childName, String childValue ){
        boolean result=false;
        Attribute child=null;
        child=BAO.Attribute().getChildByNameNoEx(attr, childName);
        if (child==null){
            BAO.Attribute().forceAttribute(attr, null, BAO.Attribute().newAttribute(childName, childValue));
            result=true;
        }
        else{
            if (childValue!=null && !childValue.equals(BAO.Attribute().get(child))){
                child.setValue(childValue);
                result=true;
            }
        }
        return result;
    }
    public void readFromUserAttribute( Attribute attr ) {
        Iterator iter = BAO.Attribute().getChildIterator(attr);
        Attribute child;
        if ( iter!=null){
            while ( iter.hasNext() ) {
                child = (Attribute)iter.next();
                // Every other child, including lastvalidtime and expires, goes through
                // setAttribute; when both are stored, whichever is read later sets lastValidTime.
                if ("value".equals(child.getName())) {
                    setValue(BAO.Attribute().get(child));
                }
                else{
                    setAttribute(child.getName(), BAO.Attribute().get(child));
                }
            }
        }
        portal_applicationLogger.trace("Portal Application cookie readFromUserAttribute cookie={}", reportToString ("") );
    }

    public long getLastValidTime() {
        return lastValidTime;
    }

    public Object acceptVisitor(Visitor visitor) {
        // A visitor that is not an XmlViewableVisitor makes this cast throw ClassCastException.
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitPortalApplicationCookie(this);
    }

    /**
     * Reads a date of the form Day, DD-Mon-YYYY HH:MM:SS GMT. Dashes become spaces and the weekday
     * up to the first space is skipped. Day, month and year then end at spaces, hour and minute at
     * colons, and seconds at the next space. The calendar starts at the current time in GMT, so a
     * field whose delimiter is missing keeps the current value. A non-numeric field throws and the
     * result is 0, as it is for null input.
     */
    private long parseExpiresValueToTime(String expires) {
        long result = 0;
        if (expires!=null){
            try{
                Calendar cal = new GregorianCalendar();
                cal.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                expires = expires.replace('-', ' ');
                int start = expires.indexOf(' ')+1;
                int index = expires.indexOf(' ', start);
                if (index != -1){
                    cal.set(Calendar.DATE, Integer.parseInt(expires.substring(start,index) ));
                    start = index+1;
                }
                index = expires.indexOf(' ', start);
                if (index != -1){
                    cal.set(Calendar.MONTH, getCalenderMonth(expires.substring(start,index)));
                    start = index+1;
                }
                index = expires.indexOf(' ', start);
                if (index != -1){
                    cal.set(Calendar.YEAR, Integer.parseInt(expires.substring(start, index)));
                    start = index+1;
                }
                index = expires.indexOf(':', start);
                if (index != -1){
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(expires.substring(start,index)));
                    start = index+1;
                }
                index = expires.indexOf(':', start);
                if (index != -1){
                    cal.set(Calendar.MINUTE, Integer.parseInt(expires.substring(start,index)));
                    start = index+1;
                }
                index = expires.indexOf(' ', start);
                if (index != -1){
                    cal.set(Calendar.SECOND, Integer.parseInt(expires.substring(start,index)));
                    start = index+1;
                }
                // Milliseconds are zeroed, so the result is whole seconds.
                cal.set(Calendar.MILLISECOND, 0);
                result = cal.getTime().getTime();
                cal.getTime().toString();

            }catch(Throwable t){
                logLogger.info("", t);
                result = 0;
            }
        }
        return result;
    }
    /**
     * Maps three-letter month names, ignoring case, to Calendar's zero-based months; jan and any
     * unrecognised text both give 0.
     */
    private int getCalenderMonth(String text) {
        if ("feb".equalsIgnoreCase(text)){
            return 1;
        }
        if ("mar".equalsIgnoreCase(text)){
            return 2;
        }
        if ("apr".equalsIgnoreCase(text)){
            return 3;
        }
        if ("may".equalsIgnoreCase(text)){
            return 4;
        }
        if ("jun".equalsIgnoreCase(text)){
            return 5;
        }
        if ("jul".equalsIgnoreCase(text)){
            return 6;
        }
        if ("aug".equalsIgnoreCase(text)){
            return 7;
        }
        if ("sep".equalsIgnoreCase(text)){
            return 8;
        }
        if ("oct".equalsIgnoreCase(text)){
            return 9;
        }
        if ("nov".equalsIgnoreCase(text)){
            return 10;
        }
        if ("dec".equalsIgnoreCase(text)){
            return 11;
        }
        return 0;
    }

    public String getExpires(){
        return expires;
    }

}
