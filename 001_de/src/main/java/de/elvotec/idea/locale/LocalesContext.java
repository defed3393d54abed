/*
 * Holds one user's locale selection: the tags configured in the data store with names in the
 * user's GUI locale, the chosen tags in chosen order, and the tags not yet chosen. The constructor
 * takes a snapshot of the available tags and splits them into the selected and delta lists.
 * addToSelected, removeFromSelected and shiftSelected then move keys between or within those two
 * lists. The getters turn the lists into two-column key/label arrays for forms, while the static
 * helpers resolve a single tag's name against the store on each call.
 */
package de.elvotec.idea.locale;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.config.PathPropertyConstants;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.SortArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Content Management Languages
 * 
 *
 */
@RevisionInfo(revision="$Revision: 65568 $", name="$Name: 16.0.0.687_201612052302 $")
public class LocalesContext implements PathPropertyConstants, Serializable
{

   private static final long serialVersionUID = -7989554747551168188L;

   /**
    * Rows of {tag, display name}, one per available tag, in the order SortArray leaves them; later
    * passes rely on this order.
    */
   private String[][] availableLocales = (String[][]) null;

   /**
    * Lookup from tag to display name for the selected-locale getters; tags missing here are
    * labelled with the raw tag.
    */
   private Map<String, String> availableMap = null;

   /**
    * Available tags outside the selection; removeFromSelected appends to it, so its own order is
    * not the display order.
    */
   private List<String> deltaLocales = null;

   /**
    * Ordered selection; when the constructor gets a list it keeps that same list object, so edits
    * here also appear in the caller's list.
    */
   private List<String> selectedLocales = null;

   private String returnURL = null;

   /**
    * Standard-Constructor
    * 
    * @param session current session of request
    * @param selLocale default-List of selected locales
    * @param url return url
    */
   public LocalesContext(WebletSession session, List<String> selLocale, String url)
   {
      super();
      returnURL = url;
      setAvailableLocale(session, selLocale);
   }

   /**
    * @param session weblet session
    * @param selLocale list of selected locale tags
    */
   private void setAvailableLocale(WebletSession session, List<String> selLocale)
   {
      Map<String, LocaleTag> availableLocaleTags = getAvailableLocaleTags();

      Locale userLocale = session.getGuiLocale();

      availableMap = new TreeMap<String, String>();
      deltaLocales = new ArrayList<String>();
      if (selLocale != null)
      {
         selectedLocales = selLocale;
      }
      else
      {
         selectedLocales = new ArrayList<String>();
      }
      int len = availableLocaleTags.size();
      availableLocales = new String[len][2];
      int idx = 0;
      for (Map.Entry<String, LocaleTag> entry : availableLocaleTags.entrySet())
      {
         String key = entry.getKey();
         LocaleTag localeTag = entry.getValue();
         // LocaleTag falls back to related or other locales, and then to its default name, when
         // the GUI locale has no exact entry.
         String displayName = localeTag.getDisplayName(userLocale);

         availableLocales[idx][0] = key;
         availableLocales[idx][1] = displayName;
         availableMap.put(key, displayName);
         idx++;
      }
      // The array goes to SortArray with the user locale and column index 1, the display-name
      // column; the delta list below is filled in the array's order after this call.
      SortArray.sort(availableLocales, true, userLocale, 1);

      for (int i = 0; i < len; i++)
      {
         String key = availableLocales[i][0];

         if (key != null)
         {
            // With no initial selection every available tag becomes delta; otherwise only tags
            // absent from selLocale do, e.g. available de, en, fr with selection [en] leave delta
            // de and fr.
            if (selLocale != null)
            {
               if (!selLocale.contains(key))
               {
                  deltaLocales.add(key);
               }
            }
            else
            {
               deltaLocales.add(key);
            }
         }
      }
   }

   /**
    * Delta RFC Locales
    * 
    * @return String[][] with 1dim RFC and 2dim fullengl name
    */
   public String[][] getDeltaRFCLocales()
   {
      String[][] delta = (String[][]) null;
      if (deltaLocales != null)
      {
         int size = deltaLocales.size();
         delta = new String[size][2];
         int availableSize = availableLocales.length;
         // Walks availableLocales rather than deltaLocales, so rows keep array order even after
         // removeFromSelected appended keys; j counts filled rows, and a delta key missing from
         // the array or listed twice leaves trailing rows null. E.g. rows [de, Deutsch], [en,
         // English] with delta [en] give [[en, en (English)]].
         for (int i = 0, j = 0; i < availableSize; i++)
         {
            String key = availableLocales[i][0];
            if (deltaLocales.contains(key))
            {
               delta[j][0] = key;
               delta[j][1] = key + " (" + availableLocales[i][1] + ")";
               j++;
            }
         }
      }
      return delta;
   }

   /**
    * Selected locales
    * 
    * @return String[][] with 1dim RFC and 2dim fullengl name
    */
   public String[][] getSelectedLocales()
   {
      String[][] selected = (String[][]) null;
      if (selectedLocales != null)
      {
         int size = selectedLocales.size();
         selected = new String[size][2];
         int i = 0;
         for (String key : selectedLocales)
         {
            String value = availableMap.get(key);
            // An unknown tag keeps itself as label, e.g. a selected "xx" gives [xx, xx].
            if (value == null)
            {
               value = key;
            }
            selected[i][0] = key;
            selected[i][1] = value;
            i++;
         }
      }
      return selected;
   }

   /**
    * Selected RFC Locales
    * 
    * @return String[][] with 1dim RFC and 2dim fullengl name
    */
   public String[][] getSelectedRFCLocales()
   {
      String[][] selected = (String[][]) null;
      if (selectedLocales != null)
      {
         int size = selectedLocales.size();
         selected = new String[size][2];
         int i = 0;
         for (String key : selectedLocales)
         {
            String value = availableMap.get(key);
            if (value == null)
            {
               value = key;
            }
            else
            {
               // A known tag gets its name appended, e.g. "de" named "Deutsch" becomes "de
               // (Deutsch)"; unknown tags stay bare.
               value = key + " (" + value + ")";
            }
            selected[i][0] = key;
            selected[i][1] = value;
            i++;
         }
      }
      return selected;
   }

   /**
    * Add locales to selected locales
    * 
    * @param selected Strings with RFC
    */
   public void addToSelected(String[] selected)
   {
      if (selected != null)
      {
         int size = selected.length;
         if (size > 0)
         {
            if (selectedLocales == null)
            {
               selectedLocales = new ArrayList<String>();
            }
            for (int i = 0; i < size; i++)
            {
               // Keys are appended without a duplicate check, so adding a tag that is already
               // selected lists it twice; remove(Object) drops only the first matching delta
               // entry.
               String key = selected[i];
               selectedLocales.add(key);
               deltaLocales.remove(key);
            }
         }
      }
   }

   /**
    * Remove locales from selected locales
    * 
    * @param selected Strings with RFC
    */
   public void removeFromSelected(String[] selected)
   {
      if (selected != null)
      {
         int size = selected.length;
         if (size > 0)
         {
            for (int i = 0; i < size; i++)
            {
               String key = selected[i];
               // Each key is appended to delta even if it was not selected; the constructor
               // ensures selectedLocales is non-null here.
               selectedLocales.remove(key);
               deltaLocales.add(key);
            }
         }
      }
   }

   /**
    * move selected element in selected list
    * 
    * @param key of element
    * @param mode [0 = top, 1 = up, 2 = down, 3 = bottom]
    */
   public void shiftSelected(String key, int mode)
   {
      if (selectedLocales != null)
      {
         int idx = selectedLocales.indexOf(key);
         int size = selectedLocales.size();
         // An absent key (index -1) or a mode outside 0 to 3 leaves the list unchanged.
         if ((idx > -1) && (idx < size))
         {
            switch (mode)
            {
               case 0:
                  if (idx > 0)
                  {
                     selectedLocales.remove(idx);
                     selectedLocales.add(0, key);
                  }
                  break;
               // Removing and reinserting at idx - 1 swaps the key with the entry before it, e.g.
               // [a, b, c] with c gives [a, c, b].
               case 1:
                  if (idx > 0)
                  {
                     selectedLocales.remove(idx);
                     selectedLocales.add(idx - 1, key);
                  }
                  break;
               case 2:
                  // After removal the next entry shifts into idx, so inserting at idx + 1 puts the
                  // key behind it, e.g. [a, b, c] with a gives [b, a, c].
                  if (idx < (size - 1))
                  {
                     selectedLocales.remove(idx);
                     selectedLocales.add(idx + 1, key);
                  }
                  break;
               case 3:
                  if (idx < (size - 1))
                  {
                     selectedLocales.remove(idx);
                     selectedLocales.add(key);
                  }
                  break;
            }
         }
      }
   }

   /**
    * Returns selected locales as list
    * 
    * @return list with selected locales
    */
   public List<String> getSelectedLocalesList()
   {
      return selectedLocales;
   }

   /**
    * Getter for field 'returnURL'
    * 
    * @return return url
    */
   public String getReturnURL()
   {
      return returnURL;
   }

   /**
    * Get Display Name
    * 
    * @param session		cis-session
    * @param locale		locale
    * @return a string of locale and human readable name
    */
   public static String getDisplayName(WebletSession session, Locale locale)
   {
      return getDisplayName(session, LocaleUtils.toString(locale));
   }

   /**
    * Get Display Name
    * 
    * @param session		cis-session
    * @param localeStr		locale
    * @return a string of locale and human readable name
    */
   public static String getDisplayName(WebletSession session, String localeStr)
   {
      Map<String, LocaleTag> availableLocaleTags = getAvailableLocaleTags();
      // A tag without a store entry is returned as given, with null turned into the empty string.
      String result = localeStr == null ? "" : localeStr;

      LocaleTag localeTag = availableLocaleTags.get(localeStr);
      if (localeTag != null)
      {
         Locale userLocale = session.getGuiLocale();
         result = localeTag.getDisplayName(userLocale);
         // LocaleTag already falls back to its default name, so null here means that default is
         // null; the GUI locale's own string is used instead.
         if (result == null)
         {
            result = LocaleUtils.toString(userLocale);
         }
      }
      return result;
   }

   /**
    * Get Display Name
    * 
    * @param session		cis-session
    * @param locale		locale
    * @return a string of locale and human readable name
    */
   public static String getRFCDisplayName(WebletSession session, Locale locale)
   {
      String localeStr = LocaleUtils.toString(locale);
      Map<String, LocaleTag> availableLocaleTags = getAvailableLocaleTags();
      String result = localeStr == null ? "" : localeStr;
      LocaleTag localeTag = availableLocaleTags.get(localeStr);
      if (localeTag != null)
      {
         Locale userLocale = session.getGuiLocale();
         String localeName = LocaleUtils.toString(userLocale);
         result = localeTag.getDisplayName(userLocale);
         if (result == null)
         {
            // This fallback gets no tag prefix, e.g. "de" named "Deutsch" gives "de (Deutsch)",
            // but a null name gives only the GUI locale string.
            result = localeName;
         }
         else
         {
            result = localeStr + " (" + result + ")";
         }
      }
      return result;
   }

   /**
    * @return map with all available locales
    */
   public static Map<String, LocaleTag> getAvailableLocaleTags()
   {
      // The store is queried again on every call, so the constructor and each display-name lookup
      // see the current LocaleTags entry.
      DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
      LocaleTags availableLocaleTags = dataStore.get(LocaleTags.class);
      return availableLocaleTags;
   }

}
