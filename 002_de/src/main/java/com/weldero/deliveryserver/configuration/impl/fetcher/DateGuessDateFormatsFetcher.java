/*
 * Builds, for each configured language, the date patterns used for date guessing, and wraps them
 * in a DateGuessDateFormats entry keyed by Locale. Patterns listed directly under the dateguess
 * parameter of the search service registry node go under Locale.ROOT and are appended to every
 * language's list. For each language tag read from the languages subtree, the list holds that
 * language's own dateguess patterns first, then the platform's SHORT to FULL date formats for the
 * locale, then the root patterns, in that order.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.MapStoreEntry;
import com.weldero.deliveryserver.searchservice.base.DateGuessDateFormats;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocaleTag;
import de.elvotec.idea.util.ParameterHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 65570 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class DateGuessDateFormatsFetcher implements DBStoreEntryFetcher {
	private final RegistryService registryService;

	public DateGuessDateFormatsFetcher(RegistryService registryService) {
		this.registryService = registryService;
	}

	@SuppressWarnings("boxing")
	@Override
	public DBStoreEntry fetch() {
		// The Locale.ROOT entry is always put, even when it stays empty.
		Map<Locale, Collection<SynchronizedSimpleDateFormat>> formats = new HashMap<Locale, Collection<SynchronizedSimpleDateFormat>>();
		ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.searchservice");
		String[] values = parameterHandler.getParameterValues("dateguess");
		Collection<SynchronizedSimpleDateFormat> allLocales = new ArrayList<SynchronizedSimpleDateFormat>();
		// A null values array is skipped, so the root list is still registered, just empty.
		if (values != null) {
			allLocales.addAll(buildDateFormats(values, Locale.ROOT));
		}
		formats.put(Locale.ROOT, allLocales);

		// Repeats the registry walk of LocaleTagsFetcher.fetch. Only the tag strings used as keys
		// matter here.
		Map<String, LocaleTag> availableLocaleTags = getAvailableLocaleTags();
		Iterator<String> iterator = availableLocaleTags.keySet().iterator();
		while (iterator.hasNext()) {
			String localeStr = iterator.next();
			// Formats is a HashMap, so if two tags convert to the same Locale, the later one
			// replaces the earlier list. Which one wins follows the unspecified iteration order.
			Locale locale = LocaleHelper.getInstance().toLocale(localeStr);
			Collection<SynchronizedSimpleDateFormat> dateFormats = new ArrayList<SynchronizedSimpleDateFormat>();
			formats.put(locale, dateFormats);
			// Language patterns are read only when the tag is a child of the dateguess node. For
			// example, tag "de" reads the values of "dateguess.de".
			if (parameterHandler.getChildren("dateguess").contains(localeStr)) {
				values = parameterHandler.getParameterValues("dateguess." + localeStr);
				if (values != null) {
					dateFormats.addAll(buildDateFormats(values, locale));
				}
			}
			// With two "dateguess.de" patterns and three root patterns, the de list ends with 2
			// own, up to 4 default and 3 root entries, in that order.
			dateFormats.addAll(buildDefaultLocaleDateFormats(locale));
			// addAll adds the same root format objects, so every language list shares those
			// instances with the ROOT list.
			dateFormats.addAll(allLocales);
		}
		return new DateGuessDateFormats(formats);
	}

	/**
	 * Each pattern becomes a SimpleDateFormat for the given locale. An invalid pattern makes that
	 * constructor throw IllegalArgumentException, which escapes fetch.
	 */
	private Collection<SynchronizedSimpleDateFormat> buildDateFormats(String[] values, Locale locale) {
		Collection<SynchronizedSimpleDateFormat> result = new ArrayList<SynchronizedSimpleDateFormat>();
		for (String value : values) {
			result.add(new SynchronizedSimpleDateFormat(new SimpleDateFormat(value, locale)));
		}
		return result;
	}

	@SuppressWarnings("synthetic-access")
	private MapStoreEntry<String, LocaleTag> getAvailableLocaleTags() {
		Map<String, LocaleTag> availableLocaleTags = new HashMap<String, LocaleTag>();
		ParameterHandler handler = registryService
				.getParameterHandler("reddot.idea.configuration.pathproperty.languages");
		for (String child : handler.getChildren("")) {
			String tag = handler.getParameter(child + "." + "language");
			if (!StringUtils.isEmptyString(tag)) {
				LocaleTag localeTag = new LocaleTag(tag, handler.getParameter(child + "." + "def_display_name"));
				availableLocaleTags.put(tag, localeTag);
				// Display names are written into the map the tag returns from getDisplayMap.
				Map<Locale, String> localeMap = localeTag.getDisplayMap();
				for (String names : handler.getChildren(child + "." + "locale_names")) {
					Locale locale = LocaleUtils.toLocale(handler.getParameter(child + "." + "locale_names"
							+ "." + names + "." + "local_language"));
					localeMap.put(
							locale,
							handler.getParameter(child + "." + "locale_names" + "." + names + "."
									+ "local_name"));
				}
			}
		}
		return new MapStoreEntry<String, LocaleTag>(availableLocaleTags);
	}

	/**
	 * Requests date-only formats in the four standard styles, so the result holds at most four
	 * entries, with any null result left out.
	 */
	private Collection<SynchronizedSimpleDateFormat> buildDefaultLocaleDateFormats(Locale locale) {
		Collection<SynchronizedSimpleDateFormat> result = new ArrayList<SynchronizedSimpleDateFormat>();
		for (int i : new int[]{ DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL }) {
			DateFormat dateFormat = DateFormat.getDateInstance(i, locale);
			if (dateFormat != null) {
				result.add(new SynchronizedSimpleDateFormat(dateFormat));
			}
		}
		return result;
	}

}
