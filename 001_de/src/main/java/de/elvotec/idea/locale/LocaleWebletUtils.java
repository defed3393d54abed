package de.elvotec.idea.locale;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utitlity methods for weblet use
 * 
 *
 */
@RevisionInfo(revision="$Revision: 65928 $", name="$Name: 16.0.0.687_201612052302 $")
public class LocaleWebletUtils
{

   /**
    * One context per session under this key; preparing again replaces the previous context.
    */
   public static final String SESSION_LOCALES_CONTEXT = "ilocale.session.context";

   /**
    * Default-Constructor
    */
   public LocaleWebletUtils()
   {
   }

   /**
    * Prepare locales context
    * 
    * @param session			cis-session
    * @param selLocales		selected locales
    * @param returnURL			return url
    */
   public static void prepareLocalesContext(WebletSession session, List<String> selLocales, String returnURL)
   {
      LocalesContext context = new LocalesContext(session, selLocales, returnURL);
      session.putValue(SESSION_LOCALES_CONTEXT, context);
   }

   /**
    * Get locales as list
    * 
    * @param session		cis-session
    * @return list with selected locales
    */
   public static List<String> getSelectedLocalesList(WebletSession session)
   {
      List<String> list = null;
      // removeValue makes every getter one-shot: the first call consumes the context and later
      // calls return null until it is prepared again.
      LocalesContext context = (LocalesContext) session.removeValue(SESSION_LOCALES_CONTEXT);
      if (context != null)
      {
         list = context.getSelectedLocalesList();
      }
      return list;
   }

   /**
    * Return all selected locales with their display names
    * 
    * @param session	current session
    * @return locales with display names
    */
   public static String[][] getSelectedLocales(WebletSession session)
   {
      // Null when no context was prepared or another getter already consumed it.
      String[][] locales = (String[][]) null;
      LocalesContext context = (LocalesContext) session.removeValue(SESSION_LOCALES_CONTEXT);
      if (context != null)
      {
         locales = context.getSelectedLocales();
      }
      return locales;
   }

   /**
    * Return all selected locales as RFC content type
    * 
    * @param session	current session
    * @return locales as RFC content type
    */
   public static String[][] getSelectedRFCLocales(WebletSession session)
   {
      String[][] locales = (String[][]) null;
      LocalesContext context = (LocalesContext) session.removeValue(SESSION_LOCALES_CONTEXT);
      if (context != null)
      {
         locales = context.getSelectedRFCLocales();
      }
      return locales;
   }

   /**
    * Get select with all possible locales
    * 
    * @param session		session
    * @param parameterName	name of parameter in html
    * @param param			request map oder NULL 
    * @param selectedLocale	default-selection
    * @return select with all CIS-Locales
    */
   public static WebFormSelect getLocalesSelectBox(WebletSession session, String parameterName, String selectedLocale,
         Map<String, String[]> param)
   {
      WebFormSelect select = new WebFormSelect(session, parameterName, selectedLocale, param);
      // The request parameter may override the passed default, so the selection is reread from the
      // select.
      selectedLocale = select.getValue();
      boolean isAvailabel = false;
      // An empty selection counts as found, so no extra option is added for it.
      if (BasicStringTool.isEmptyString(selectedLocale))
      {
         isAvailabel = true;
      }
      Map<String, LocaleTag> availableLocales = LocalesContext.getAvailableLocaleTags();

      for (String key : availableLocales.keySet())
      {
         if (!isAvailabel && key.equals(selectedLocale))
         {
            isAvailabel = true;
         }
         // Option text is "tag (display name)"; for tags without a LocaleTag the display name is
         // the tag itself.
         String value = key + " (" + LocalesContext.getDisplayName(session, key) + ")";
         select.addOption(key, value);
      }
      // A selected tag missing from the stored tags still gets an option, so the current value is
      // not lost when the form is shown.
      if (!isAvailabel)
      {
         select.addOption(selectedLocale, selectedLocale + " (" + LocalesContext.getDisplayName(session, selectedLocale)
               + ")");
      }

      return select;
   }

   /**
    * Get select with all possible locales
    * 
    * @param session			session
    * @param parameterName		name of parameter in html
    * @param param				request map oder NULL 
    * @param selectedLocale	default-selection
    * @return select with supported GUI-Locales
    */
   public static WebFormSelect getGuiLocalesSelectBox(WebletSession session, String parameterName, String selectedLocale,
         Map<String, String[]> param)
   {
      WebFormSelect select = new WebFormSelect(session, parameterName, selectedLocale, param);
      for (Locale locale : LocaleHelper.getInstance().getGuiLocales())
      {
         String key = LocaleUtils.toString(locale);
         String value = key + " (" + LocalesContext.getDisplayName(session, locale) + ")";
         select.addOption(key, value);
      }

      return select;
   }

   /**
    * Get select with all possible locales
    * 
    * @param session			session
    * @param parameterName		name of parameter in html
    * @param param				request map oder NULL 
    * @param selectedLocale	default-selection
    * @return select with supported online-help-Locales
    */
   public static WebFormSelect getOnlineHelpLocalesSelectBox(WebletSession session, String parameterName, String selectedLocale,
         Map<String, String[]> param)
   {
      CisResourceBundle rsrc = session.getResourceBundle();
      WebFormSelect select = new WebFormSelect(session, parameterName, selectedLocale, param);
      select.addOption("en", "en (" + LocalesContext.getDisplayName(session, "en") + ")");
      // The "de" entry adds a localized suffix from the session resource bundle after its name.
      select.addOption("de", "de (" + LocalesContext.getDisplayName(session, "de") + " " + rsrc.get("lblIfavailable") + ")");

      return select;
   }
}
