package de.elvotec.idea.locale;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Content Management Locale Tags
 * 
 *
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class LocaleTag
{

   private String tag;

   private String defaultDisplayName;

   private Map<Locale, String> userLocaleToDisplayName;

   /**
    * Standard-Constructor
    * 
    * @param aTag locale tag
    * @param defName default display name
    */
   public LocaleTag(String aTag, String defName)
   {
      super();
      this.tag = aTag;
      this.defaultDisplayName = defName;
      this.userLocaleToDisplayName = new HashMap<Locale, String>();
   }

   /**
    * Getter for locale tag
    * 
    * @return locale tag
    */
   public String getTag()
   {
      return tag;
   }

   /**
    * @param userLocale <lang>_<country> of the userLocale
    * @return diplayName of the userLocale
    */
   public String getDisplayName(Locale userLocale)
   {
      String result = userLocaleToDisplayName.get(userLocale);
      if (result == null)
      {
         // array setup
         Locale[] availableLocales = userLocaleToDisplayName.keySet().toArray(
               new Locale[userLocaleToDisplayName.size()]);
         // filter locales
         List<Locale> localeOrder = LocalePolicyUtils.getEffectiveLocaleOrder(userLocale, availableLocales, null, LocalePolicy.ANY);
         for (Locale locale : localeOrder)
         {
            result = userLocaleToDisplayName.get(locale);
            if (result != null)
            {
               break;
            }
         }

         // Only reached when the map is empty, since ANY puts every non-null key into the order.
         if (result == null)
         {
            result = defaultDisplayName;
         }
         return result;
      }
      else
      {
         return result;
      }
   }

   /**
    * Getter for userLocale to dispayName map
    * 
    * @return map with diplay names
    */
   public Map<Locale, String> getDisplayMap()
   {
      // The live map is returned; entries added by callers change later display names.
      return userLocaleToDisplayName;
   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      return "LocaleTag{tag=" + tag + ", defaultDisplayName=" + defaultDisplayName + ", userLocaleToDisplayName="
            + userLocaleToDisplayName + '}';
   }

}
