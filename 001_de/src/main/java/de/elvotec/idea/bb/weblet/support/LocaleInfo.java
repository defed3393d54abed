/*
 * Derives the locale, charset and date symbols of the current request. setup reads the
 * Accept-Language header and takes the first entry that resolves to a locale; without one it keeps
 * the server's default locale and encoding. setLocale sets the locale directly and looks up its
 * charset in LocaleToCharsetMap. Every weekday, month and AM/PM getter reads a DateFormatSymbols
 * object, which setup or setLocale must create first.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.EncodingHelper;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This locale / charset discovery stuff assumes you want to grab stuff for the current weblet request
 * only.  If you need to generate data for another client, this isn't the stuff for you because it uses
 * cached data.  Using this for anything other than for "this" request is meaningless !!!
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LocaleInfo implements Serializable {

    private static final long serialVersionUID = 1315612122653999614L;

    /**
     * Defaults come from LocaleHelper and EncodingHelper once, at construction.
     */
    private Locale defaultLocale;

    private String defaultCharset;

    private Locale requestedLocale = null;

    private String requestedCharset = null;

    /**
     * Null until setup or setLocale runs, so the symbol getters throw NullPointerException before
     * either call.
     */
    private DateFormatSymbols dfs = null;

    private String acceptLanguage;

    public LocaleInfo() {
        defaultLocale = LocaleHelper.getInstance().getDefaultLocale();
        defaultCharset = EncodingHelper.getDefaultEncoding();
    }

    public void setLocale(Locale loc) {
        requestedLocale = loc;
        requestedCharset = getCharsetForLocale(requestedLocale);
        dfs = new DateFormatSymbols(requestedLocale);
    }

    public void setAccepts(HttpServletRequest request) {
        acceptLanguage = request.getHeader("Accept-Language");
    }

    /**
     * Unlike setLocale, this keeps the default charset even when a header entry picks another
     * locale.
     */
    public void setup(HttpServletRequest request) {
        setAccepts(request);
        parseForAccepts();
        dfs = new DateFormatSymbols(requestedLocale);
    }

    private void parseForAccepts() {
        // Resetting to the defaults first keeps a repeated setup from carrying over an earlier
        // choice.
        requestedLocale = defaultLocale;
        requestedCharset = defaultCharset;
        if (acceptLanguage == null) {
            return;
        }

        // Entries are tried in header order and quality values are not compared: with
        // "fr;q=0.5,de;q=0.9", fr is tried first and wins if it resolves.
        StringTokenizer st = new StringTokenizer(acceptLanguage, ",");
        boolean appropriateSettingFound = false;
        String lang = null;
        Locale loc = null;
        while (st.hasMoreTokens()) {
            lang = st.nextToken();

            loc = getLocaleForLanguage(lang);
            if (loc != null) {
                appropriateSettingFound = true;
                break;
            }
        }

        if (appropriateSettingFound) {
            requestedLocale = loc;
        }
    }

    private Locale getLocaleForLanguage(String lang) {
        // drop the quality value after ';'
        int semi = lang.indexOf(';');
        if (semi != -1) {
            lang = lang.substring(0, semi);
        }
        lang = lang.trim();
        Locale loc = LocaleUtils.toLocale(lang, defaultLocale);
        return loc;
    }

    private String getCharsetForLocale(Locale loc) {
        return LocaleToCharsetMap.getCharset(loc);
    }

    public String[] getShortWeekdays() {
        return dfs.getShortWeekdays();
    }

    public String[] getWeekdays() {
        return dfs.getWeekdays();
    }

    public String[] getMonths() {
        return dfs.getMonths();
    }

    /**
     * True returns the full names, false the abbreviated ones.
     */
    public String[] getWeekdays(boolean _long) {
        if (_long) {
            return dfs.getWeekdays();
        } else {
            return dfs.getShortWeekdays();
        }
    }

    public String[] getMonths(boolean _long) {
        if (_long) {
            return dfs.getMonths();
        } else {
            return dfs.getShortMonths();
        }
    }

    public String[] getShortMonths() {
        return dfs.getShortMonths();
    }

    public String getCharset() {
        return requestedCharset;
    }

    public String[] getAmPmStrings() {
        return dfs.getAmPmStrings();
    }

    public String getLanguage() {
        return requestedLocale.getLanguage();
    }

    public String getDisplayLanguage() {
        return requestedLocale.getDisplayLanguage();
    }

    public String getDisplayCountry() {
        return requestedLocale.getDisplayCountry();
    }

    public String getDisplayName() {
        return requestedLocale.getDisplayName();
    }

    public Locale getLocale() {
        return requestedLocale;
    }
}
