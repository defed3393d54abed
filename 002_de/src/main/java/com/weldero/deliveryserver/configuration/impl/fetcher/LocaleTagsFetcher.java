/*
 * Reads the configured languages from the registry and builds a LocaleTags entry that maps each
 * language tag string to a LocaleTag. Each child node with a non-empty language parameter gives
 * one tag, labelled with its def_display_name. Its locale_names children add display names per
 * Locale, with local_language parsed by LocaleUtils and mapped to local_name.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.locale.LocaleTag;
import de.elvotec.idea.locale.LocaleTags;
import de.elvotec.idea.util.ParameterHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 65568 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public class LocaleTagsFetcher implements DBStoreEntryFetcher {

	private final RegistryService registryService;

	public LocaleTagsFetcher(RegistryService registryService) {
		this.registryService = registryService;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public DBStoreEntry fetch() {
		Map<String, LocaleTag> availableLocaleTags = new HashMap<String, LocaleTag>();
		ParameterHandler handler = registryService
				.getParameterHandler("reddot.idea.configuration.pathproperty.languages");
		// Children whose language parameter is empty are skipped. If two children name the same
		// tag, the one iterated later replaces the earlier.
		for (String child : handler.getChildren("")) {
			String tag = handler.getParameter(child + "." + "language");
			if (!StringUtils.isEmptyString(tag)) {
				LocaleTag localeTag = new LocaleTag(tag, handler.getParameter(child + "." + "def_display_name"));
				availableLocaleTags.put(tag, localeTag);
				Map<Locale, String> localeMap = localeTag.getDisplayMap();
				// For example, child "en" with a locale_names child "x" whose local_language is
				// "de" and whose local_name is "Englisch" adds de to Englisch in that tag's
				// display map.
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
		return new LocaleTags(availableLocaleTags);
	}

}
