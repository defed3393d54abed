package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * <p>
 * Compares two Session Objects. The type of comparision that is performed
 * between them depends on sorting criterium (sortAttribute).
 * </p>
 * <p>
 * The following sort criteria are supported:
 * <ul>
 * <li> authentication status;</li>
 * <li> getValidTime();</li>
 * <li> getLogin();</li>
 * <li> getLocaleString();</li>
 * <li> getId();</li>
 * <li> getRequestCount();</li>
 * <li> remote address;</li>
 * </ul>
 * </p>
 * <p>
 * Supplying a "sortReversed" equals true does a "reverse" sort.
 * </p>
 * <p>
 * The sorting of strings is locale specific. A null string value is
 * interpreted as lowest value.
 * </p>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletSessionComparator implements Comparator<WebletSession>
{

    public static final int BY_STATUS = 0;

    public static final int BY_VALID = 1;

    public static final int BY_LOGIN = 2;

    public static final int BY_LANGUAGE = 3;

    public static final int BY_SID = 4;

    public static final int BY_REQUEST = 5;

    public static final int BY_REMOTE_IP = 6;

    private int sortAttribute;

    private boolean reverse;

    private Locale locale;

    private Collator collator;

    /**
     * The placeholder user stands in for sessions with no iolet session, so user-based criteria
     * never dereference null.
     */
    private User nullUser = BAO.User().newUser("");

    /**
     * Constructs a new WebletSessionComparator.
     * 
     * @param sortBy
     *            The criterium to sort the WebletSessions: defined in constants.
     * @param sortReversed
     *            Sort the list in reversed order or not.
     * @param sortLocale
     *            The locale used for sorting; the default locale if <code>null</code>.
     */
    public WebletSessionComparator(int sortBy, boolean sortReversed, Locale sortLocale)
    {

        // Out-of-range criteria are clamped to the nearest end rather than rejected, so -3 sorts
        // by status and 99 sorts by remote address.
        if (sortBy < BY_STATUS)
        {
            this.sortAttribute = BY_STATUS;
        }
        else if (sortBy > BY_REMOTE_IP)
        {
            this.sortAttribute = BY_REMOTE_IP;
        }
        else
        {
            this.sortAttribute = sortBy;
        }
        this.reverse = sortReversed;
        if (sortLocale == null)
        {
            this.locale = LocaleHelper.getInstance().getDefaultLocale();
        }
        else
        {
            this.locale = sortLocale;
        }
        this.collator = Collator.getInstance(this.locale);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(WebletSession firstObject, WebletSession secondObject) throws ClassCastException
    {
        String first = null;
        String second = null;
        switch (this.sortAttribute)
        {
        case BY_STATUS: {
            return intComparator(this.getUser(firstObject).getAuthenticationStatus(), this.getUser(secondObject)
                    .getAuthenticationStatus());
        }
        case BY_VALID: {
            return longComparator(this.getValidTime(firstObject), this.getValidTime(secondObject));
        }
        case BY_LOGIN: {
            first = this.getUser(firstObject).getLogin();
            second = this.getUser(secondObject).getLogin();
            break;
        }
        case BY_LANGUAGE: {
            first = this.getUser(firstObject).getLocaleString();
            second = this.getUser(secondObject).getLocaleString();
            break;
        }
        case BY_SID: {
            first = firstObject.getId();
            second = secondObject.getId();
            break;
        }
        case BY_REQUEST: {
            return longComparator(firstObject.getRequestCount(), secondObject.getRequestCount());
        }
        case BY_REMOTE_IP: {
            first = (String) firstObject.getValue("rde-rd:remote-address");
            second = (String) secondObject.getValue("rde-rd:remote-address");
            break;
        }
        default: {
            break;
        }
        }
        // A null value is the lowest value, so it sorts first, or last when the order is
        // reversed. Two nulls are equal.
        if (first == null && second == null)
        {
            return 0;
        }
        else if (first == null)
        {
            return this.reverse ? 1 : -1;
        }
        else if (second == null)
        {
            return this.reverse ? -1 : 1;
        }
        else if (this.reverse)
        {
            return this.collator.compare(second, first);
        }
        else
        {
            return this.collator.compare(first, second);
        }
    }

    private int longComparator(long first, long second)
    {
        int result;
        if (this.reverse)
        {
            // The long difference is cast to int, so a gap larger than the int range wraps and can
            // return the wrong sign.
            result = (int) (second - first);
        }
        else
        {
            result = (int) (first - second);
        }
        return result;
    }

    private int intComparator(int first, int second)
    {
        int result;
        if (this.reverse)
        {
            // Plain subtraction can overflow for status values near the int limits.
            result = second - first;
        }
        else
        {
            result = first - second;
        }
        return result;
    }

    private long getValidTime(WebletSession session)
    {
        long result;
        long invalidationMark = session.getInvalidationMarkTime();
        if (invalidationMark != -1)
        {
            // calculate time since invalidation
            result = (System.currentTimeMillis() - invalidationMark) / 60000L;
        }
        else
        {
            long lastAcces = session.getLastAccessedTime();
            if (lastAcces == -1)
            {
                lastAcces = session.getCreationTime();
            }
            long max = WebletSessionUtils.getSessionTotalTimeoutTime(session, System.currentTimeMillis());
            // Otherwise the value is the last access time, or the creation time if there is none,
            // minus the total timeout time, in whole minutes.
            result = (lastAcces - max) / 60000L;
        }
        return result;
    }

    private User getUser(WebletSession session)
    {
        User result = this.nullUser;
        if (session.getIoletSession() != null)
        {
            result = session.getSessionUserData().getUser();
        }
        return result;
    }

}
