package de.elvotec.idea.locale;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.xmaps.project.Project;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * LocalePolicyUtils
 * 
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LocalePolicyUtils
{

	/**
	 * Returns the effective locale order as list calculated
	 * by given locale tag, the project locales and default locale and the locale
	 * policy.
	 * 
	 * @param requestedLocaleTag	the requested locale tag
	 * @param project				the project
	 * @param policy				the applied policy
	 * 
	 * @return ordered list with the effective locales.
	 * The first element is the one to be used. If empty list is returned no
	 * element should be used.
	 */
	public static List<Locale> getEffectiveLocaleOrder(Locale requestedLocaleTag, Project project, LocalePolicy policy)
	{
		// Passes the project's own default locale, so the first-locale fallback of the list
		// variant applies only when the project has none.
		return getEffectiveLocaleOrder(requestedLocaleTag, project.getLocalesAsList(), project.getDefaultLocale(), policy);
	}

	/**
	 * Returns the effective locale order as list calculated
	 * by given locale tag, the array of project locales and the locale
	 * policy.
	 * If no default locale is given, the first locale in the array is used as default locale.
	 * 
	 * @param requestedLocaleTag	the requested locale tag
	 * @param projectLocales	the project locales
	 * @param projectDefaultLocale the default locale
	 * @param policy			the applied policy
	 * 
	 * @return ordered list with the effective locales.
	 * The first element is the one to be used. If empty list is returned no
	 * element should be used.
	 */
	public static List<Locale> getEffectiveLocaleOrder(Locale requestedLocaleTag, Locale[] projectLocales, Locale projectDefaultLocale,
			LocalePolicy policy)
	{
		// Arrays.asList wraps the array without copying, so a null array fails here and null
		// elements are kept and skipped later.
		return getEffectiveLocaleOrder(requestedLocaleTag, Arrays.asList(projectLocales), projectDefaultLocale, policy);
	}

	/**
	 * Returns the effective locale order as list calculated
	 * by given locale tag, the project locales and the locale
	 * policy.
	 * If no default locale is given, the first locale in the list is used as default locale.
	 * 
	 * @param requestedLocaleTag	the requested locale tag
	 * @param projectLocales	the project locales
	 * @param projectDefaultLocale the default locale
	 * @param policy			the applied policy
	 * 
	 * @return ordered list with the effective locales.
	 * The first element is the one to be used. If empty list is returned no
	 * element should be used.
	 */
	public static List<Locale> getEffectiveLocaleOrder(Locale requestedLocaleTag, List<Locale> projectLocales, Locale projectDefaultLocale,
			LocalePolicy policy)
	{
		List<Locale> result = new LinkedList<Locale>();

		// Only fills in a missing default; with an empty list and no default the DEFAULT policy
		// adds nothing.
		if (projectDefaultLocale == null && projectLocales.size() > 0)
		{
			projectDefaultLocale = projectLocales.get(0);
		}

		// A null request is replaced by the application default locale, so matching always has a
		// tag to compare.
		if (requestedLocaleTag == null)
		{
			requestedLocaleTag = LocaleUtils.getDefaultLocale();
		}

		// Both sides are lower-cased before comparing, so "de_DE" and "de_de" count as an exact
		// match.
		String requestedLocaleTagLower = StringUtils.toLowerCase(LocaleUtils.toString(requestedLocaleTag));
		String requestedLanguageTag = StringUtils.toLowerCase(requestedLocaleTag.getLanguage());
		Locale locale = null;
		String localeTagLower = null;
		String languageTag = null;
		boolean exactMatch = false;
		List<Locale> languageMatch = new LinkedList<Locale>();
		List<Locale> noMatch = new LinkedList<Locale>();

		for (int i = 0; i < projectLocales.size(); i++)
		{
			// With NONE only the exact match matters, so the scan stops once it is found and the
			// other lists stay incomplete.
			if (policy == LocalePolicy.NONE && exactMatch)
			{
				break;
			}
			locale = projectLocales.get(i);
			// Null entries in the project list are ignored rather than failing.
			if (locale != null)
			{
				localeTagLower = StringUtils.toLowerCase(LocaleUtils.toString(locale));
				if (requestedLocaleTagLower.equals(localeTagLower))
				{
					// An exact match is recorded but not added to either list, so it never appears
					// twice in the result.
					exactMatch = true;
				}
				else
				{
					languageTag = StringUtils.toLowerCase(locale.getLanguage());
					if (requestedLanguageTag.equals(languageTag))
					{
						languageMatch.add(locale);
					}
					else
					{
						noMatch.add(locale);
					}
				}
			}
		}

		if (exactMatch)
		{
			// The requested locale itself is added, not the project entry, so its casing comes
			// from the request.
			result.add(requestedLocaleTag);
		}

		switch (policy)
		{
			case NONE:
				break;
			case ANY:
				// Example: request de_DE, project [en, de_AT, fr, de_DE] gives de_DE, de_AT, en,
				// fr; project order is kept within each group.
				result.addAll(languageMatch); // 1. Order the matching languages
				result.addAll(noMatch); // 2. Order the other languages
				break;
			case DEFAULT:
				// The default is added after an exact match unless equal to it, so DEFAULT yields
				// at most two entries.
				if(projectDefaultLocale != null  && !result.contains(projectDefaultLocale))
				{
					result.add(projectDefaultLocale);
				}
				break;
		}
		return result;
	}

	/**
	 * Calculates the effective locale (first element of effective locale order)
	 * by given locale tag, array of project locales and locale policy.
	 * If no default locale is given, the first locale in the array is used as default locale.
	 * 
	 * @param requestedLocaleTag	the requested locale tag
	 * @param projectLocales	the project locales
	 * @param defaultLocale		the default locale
	 * @param policy			the applied policy
	 * 
	 * @return calculated effective locale or the given default locale
	 */
	public static Locale getEffectiveLocale(Locale requestedLocaleTag, Locale[] projectLocales, Locale defaultLocale, LocalePolicy policy)
	{
		// The given default is returned only when the order is empty, e.g. NONE without an exact
		// match.
		Locale result = defaultLocale;
		List<Locale> order = getEffectiveLocaleOrder(requestedLocaleTag, projectLocales, defaultLocale, policy);

		if (order.size() > 0)
		{
			result = order.get(0);
		}

		return result;
	}

}
