/*
 * Serialises a WCLocalisation into XML strings through the DOMHelper. One form lists every text of
 * every bundle by language. The other pairs each source-language text with its target-language
 * translation for a language database. Both walk the dialog bundles first, then the text bundles,
 * as collected by bundles().
 */
package de.elvotec.common.util.i18n.webcomponent;

import de.elvotec.idea.util.DOMHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes localisations as XML: all texts ({@link #toXML(WCLocalisation)}) or the texts to
 * translate from one language into another ({@link #exportForLanguageDB}).
 */
public final class WCLocalisationSupport {

	private WCLocalisationSupport() {
	}

	private static List<WCResourceBundle> bundles(WCLocalisation localisation) {
		// Builds a new list so the localisation's own lists are not changed; the order is dialog
		// bundles, then text bundles.
		List<WCResourceBundle> result = new ArrayList<>(localisation.getDialogResources());
		result.addAll(localisation.getTextResources());
		return result;
	}

	/**
	 * @return &lt;localisation name&gt;&lt;bundle id type&gt;&lt;entry key lang&gt;text...
	 */
	public static String toXML(WCLocalisation localisation) {
		Document document = DOMHelper.newDocument("localisation");
		Element root = document.getDocumentElement();
		root.setAttribute("name", localisation.getName());
		for (WCResourceBundle bundle : bundles(localisation)) {
			Element bundleElement = document.createElement("bundle");
			// A null id is written as an empty attribute.
			bundleElement.setAttribute("id", bundle.getId() == null ? "" : bundle.getId());
			// Any bundle that is not a WCTextResourceBundle is labelled dialog.
			bundleElement.setAttribute("type", bundle instanceof WCTextResourceBundle ? "text" : "dialog");
			for (String language : bundle.getLanguages()) {
				for (Map.Entry<String, String> entry : bundle.getEntries(language).entrySet()) {
					Element entryElement = DOMHelper.createElementWithTextNode(document, "entry", entry.getValue());
					entryElement.setAttribute("key", entry.getKey());
					entryElement.setAttribute("lang", language);
					bundleElement.appendChild(entryElement);
				}
			}
			root.appendChild(bundleElement);
		}
		return DOMHelper.prettyPrint(document);
	}

	/**
	 * @return the texts of all languages for a language database (source and target "DEFAULT")
	 */
	public static String exportForLanguageDB(WCLocalisation localisation) {
		// Uses DEFAULT as both source and target, so each target repeats its source text; the
		// output is UTF-8 with an empty product.
		return exportForLanguageDB(localisation, "DEFAULT", "DEFAULT", "UTF-8", "");
	}

	/**
	 * @return per key the source text and the target text (empty if not yet translated):
	 *         &lt;languagedb product source target&gt;&lt;text id key&gt;&lt;source/&gt;&lt;target/&gt;
	 */
	public static String exportForLanguageDB(WCLocalisation localisation, String sourceLanguage, String targetLanguage, String encoding,
			String productId) {
		Document document = DOMHelper.newDocument("languagedb");
		Element root = document.getDocumentElement();
		root.setAttribute("name", localisation.getName());
		root.setAttribute("product", productId == null ? "" : productId);
		root.setAttribute("source", sourceLanguage);
		root.setAttribute("target", targetLanguage);
		for (WCResourceBundle bundle : bundles(localisation)) {
			Map<String, String> source = bundle.getEntries(sourceLanguage);
			// When the bundle has no texts in the source language, the DEFAULT texts become the
			// source; e.g. with source en absent and DEFAULT {a=Hallo}, the result is one text
			// with key a and source Hallo.
			if (source.isEmpty()) {
				source = bundle.getEntries("DEFAULT");
			}
			Map<String, String> target = bundle.getEntries(targetLanguage);
			for (Map.Entry<String, String> entry : source.entrySet()) {
				Element text = document.createElement("text");
				text.setAttribute("id", bundle.getId() == null ? "" : bundle.getId());
				text.setAttribute("key", entry.getKey());
				text.appendChild(DOMHelper.createElementWithTextNode(document, "source", entry.getValue()));
				// A key missing from the target language gives an empty target element, marking it
				// as untranslated.
				String translated = target.get(entry.getKey());
				text.appendChild(DOMHelper.createElementWithTextNode(document, "target", translated == null ? "" : translated));
				root.appendChild(text);
			}
		}
		// A null encoding falls back to UTF-8.
		return DOMHelper.prettyPrint(document, encoding == null ? "UTF-8" : encoding);
	}
}
