package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.AttributesBao;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.ParameterHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Business logic of {@link StandardContent}. The attributes of a content are kept per language in
 * {@link FAttrOwner}s (language tag "" holds the language independent attributes, the other tags
 * are locale strings); the content data are kept per locale string in the
 * {@link ContentLocalizedValueSet}.
 */
public class StandardContentBao extends BAOBase
{
	private static final String RD_NS = "http://www.elvotec.de/2000/rde/rd";

	private StandardContentExtension extension;

	public void setExtension(StandardContentExtension extension)
	{
		this.extension = extension;
	}

	public StandardContentExtension getExtension()
	{
		return extension;
	}

	// ------------------------------------------------------------------ creation

	/**
	 * @return a new content with empty data set and the language independent attribute owner
	 */
	public StandardContent newStandardContent()
	{
		// Creation and update time start equal. The "" owner is created up front, so every new
		// content has its language independent attributes.
		StandardContent result = new StandardContentImpl();
		long now = System.currentTimeMillis();
		result.setCreationTime(now);
		result.setLastUpdateTime(now);
		result.setLocvalues(BAO.ContentLocalizedValueSet().newContentLocalizedValueSet());
		forceFAttr(result, "");
		return result;
	}

	/**
	 * @param type content type (see {@link #getTypeName(StandardContent)})
	 */
	public StandardContent newStandardContent(short type, String name, String description, String creator)
	{
		StandardContent result = newStandardContent();
		result.setType(type);
		result.setName(name);
		result.setDescription(description);
		result.setCreator(creator);
		// The creator is also the first last editor.
		result.setLastEditor(creator);
		return result;
	}

	// ------------------------------------------------------------------ identity, names

	public String getIdentity(StandardContent dao)
	{
		return extension.getIdentity(dao);
	}

	public String getFullPath(StandardContent dao)
	{
		return extension.getFullPath(dao);
	}

	public void forceContentPath(StandardContent dao, String contentPath)
	{
		extension.forceContentPath(dao, contentPath);
	}

	public String getTypeName(StandardContent dao)
	{
		return extension.getNameFromType(dao.getType());
	}

	public Date getCreationDate(StandardContent dao)
	{
		// Times are milliseconds since the epoch.
		return new Date(dao.getCreationTime());
	}

	public Date getLastModifiedDate(StandardContent dao)
	{
		return new Date(dao.getLastUpdateTime());
	}

	public void setLastUpdateTime(StandardContent dao)
	{
		dao.setLastUpdateTime(System.currentTimeMillis());
	}

	public boolean isFinal(StandardContent dao)
	{
		return dao.getFinalStatus();
	}

	public boolean isFullText(StandardContent dao)
	{
		return dao.getFullText();
	}

	public void setFullText(StandardContent dao, boolean value)
	{
		dao.setFullText(value);
	}

	public void setPrepareConstraint4Search(StandardContent dao, boolean value)
	{
		dao.setPrepareConstraint4Search(value);
	}

	public void setMarker(StandardContent dao, boolean value)
	{
		dao.setMarker(value);
	}

	public void setLeasingTime(StandardContent dao, long value)
	{
		dao.setLeasingTime(value);
	}

	public void setContentDefinitionID(StandardContent dao, String value)
	{
		dao.setContentDefinitionID(value);
	}

	public void setValidityPeriod(StandardContent dao, Period period)
	{
		dao.setAppearance(period);
	}

	public boolean isContentDataChanged(StandardContent dao)
	{
		return dao.getContentDataChanged();
	}

	public void setContentDataChanged(StandardContent dao, boolean value)
	{
		dao.setContentDataChanged(value);
	}

	/**
	 * @return true when the content has a validity period that has not begun yet
	 */
	public boolean isScheduled(StandardContent dao)
	{
		Period period = dao.getAppearance();
		// A period that begins now or earlier is not scheduled; the end of the period is not
		// looked at.
		return period != null && period.getDateFrom() > System.currentTimeMillis();
	}

	/**
	 * Adds an action comment (e.g. "#vcManChange#") to the version comment of the content.
	 */
	public void addActionComment(StandardContent dao, String comment)
	{
		String current = dao.getVersionComment();
		// Joined with one space: "v1" and "#x#" give "v1 #x#"; a null or empty version comment is
		// replaced by the action comment.
		dao.setVersionComment(current == null || current.length() == 0 ? comment : current + " " + comment);
		dao.setActionComment(comment);
	}

	public EventContext getEventContext(StandardContent dao)
	{
		return extension.getEventContext(dao);
	}

	public ParameterHandler getParameterHandler(StandardContent dao, Locale locale)
	{
		return extension.getParameterHandler(dao, locale);
	}

	public LocalePolicy getLocalePolicy(StandardContent dao, String projectName, ContentGroup group)
	{
		return extension.getLocalePolicy(dao, projectName, group);
	}

	public Element getMetaData(StandardContent dao, Document document)
	{
		return extension.getMetaData(dao, document);
	}

	/**
	 * @return the name of the script that processed the content data last (the locale of the
	 *         processed data joined to the content's identity), or null
	 */
	public String getProcessedScriptName(StandardContent dao)
	{
		return dao.getProcessedScript();
	}

	/**
	 * Marks the content data as processed by the script (in the given locale).
	 */
	public void setProcessedScriptName(StandardContent dao, String script, Locale locale)
	{
		extension.setProcessedScript(dao, script, locale);
	}

	public Element toXmlInfoElement(StandardContent dao, Document document, ContentData data, String tagname,
			List<String> highlightWords, String constraintsResult, Locale locale, Map<String, String> contextTagsMap,
			String contextMode, Map<String, String> includeModeMap, String metainfoString, Map<String, String> metainfoMap,
			String contentIncludeAttribute, int type)
	{
		return extension.toXmlInfoElement(dao, document, data, tagname, highlightWords, constraintsResult, locale,
				contextTagsMap, contextMode, includeModeMap, metainfoString, metainfoMap, contentIncludeAttribute, type,
				null, null, null);
	}

	/**
	 * @return an element rde-rd:context holding the context text, the highlight word marked
	 */
	public Node createContextElement(StandardContent dao, Document document, String contextMode, String context,
			String highlightWord)
	{
		Element result = document.createElementNS(RD_NS, "rde-rd:context");
		if (contextMode != null)
		{
			result.setAttribute("mode", contextMode);
		}
		// A null context is written as empty text.
		String text = context == null ? "" : context;
		if (highlightWord != null && highlightWord.length() > 0)
		{
			extension.markSearchPattern(dao, result, contextMode, text, highlightWord, highlightWord.length());
		}
		else
		{
			result.appendChild(document.createTextNode(text));
		}
		return result;
	}

	// ------------------------------------------------------------------ attribute owners

	/**
	 * @return the attribute owner of the language, created (with its root attribute) when missing
	 */
	public FAttrOwner forceFAttr(StandardContent dao, String languageTag)
	{
		// A null language tag means the language independent owner "".
		String tag = languageTag == null ? "" : languageTag;
		FAttrOwner result = dao.fattrGet(tag);
		// An owner is created once per tag; later calls return the stored one.
		if (result == null)
		{
			result = BAO.FAttrOwner().newFAttrOwner(tag);
			result.setContent(dao);
			dao.fattrPut(tag, result);
			BAO.FAttrOwner().forceRoot(result);
		}
		return result;
	}

	public void createFAttr(StandardContent dao)
	{
		createFAttr(dao, false);
	}

	public void createFAttr(StandardContent dao, boolean force)
	{
		extension.createFAttr(dao, force);
	}

	/**
	 * @return the attribute at the path in the language, created when missing
	 */
	public Attribute forceAttribute(StandardContent dao, String path, String languageTag)
	{
		FAttrOwner owner = forceFAttr(dao, languageTag);
		// An existing attribute is returned without touching the tree.
		Attribute existing = owner.attributesGet(path == null ? "" : path);
		if (existing != null)
		{
			return existing;
		}
		return BAO.Attribute().forceAttributePath(BAO.FAttrOwner().forceRoot(owner), path);
	}

	/**
	 * @param localePolicy with a policy other than NONE, a path missing in the language is taken
	 *            from the language independent attributes
	 * @return the attribute, or null
	 */
	public Attribute getAttribute(StandardContent dao, String path, String languageTag, LocalePolicy localePolicy)
	{
		String tag = languageTag == null ? "" : languageTag;
		Attribute result = null;
		FAttrOwner owner = dao.fattrGet(tag);
		if (owner != null)
		{
			result = owner.attributesGet(path);
		}
		// Fallback only for a real language tag and a policy other than NONE; a null policy acts
		// like NONE.
		if (result == null && tag.length() > 0 && localePolicy != null && localePolicy != LocalePolicy.NONE)
		{
			owner = dao.fattrGet("");
			if (owner != null)
			{
				result = owner.attributesGet(path);
			}
		}
		return result;
	}

	public boolean hasAttribute(StandardContent dao, String path)
	{
		// True when the path exists in any language.
		Iterator<FAttrOwner> iter = dao.fattrIterator();
		while (iter.hasNext())
		{
			if (iter.next().attributesGet(path) != null)
			{
				return true;
			}
		}
		return false;
	}

	public String getAttributeValue(StandardContent dao, String path, String languageTag, LocalePolicy localePolicy)
	{
		Attribute attr = getAttribute(dao, path, languageTag, localePolicy);
		return attr == null ? null : BAO.Attribute().getValue(attr);
	}

	public String[] getAttributeValues(StandardContent dao, String path, String languageTag, LocalePolicy localePolicy)
	{
		Attribute attr = getAttribute(dao, path, languageTag, localePolicy);
		return attr == null ? null : BAO.Attribute().getValues(attr);
	}

	public String getAttributeValuesAsString(StandardContent dao, String path, String languageTag,
			LocalePolicy localePolicy)
	{
		Attribute attr = getAttribute(dao, path, languageTag, localePolicy);
		return attr == null ? null : BAO.Attribute().getValuesAsString(attr);
	}

	public Attribute setAttributeValue(StandardContent dao, String path, String languageTag, String value)
	{
		Attribute attr = forceAttribute(dao, path, languageTag);
		BAO.Attribute().setValue(attr, value);
		return attr;
	}

	public Attribute setAttributeValues(StandardContent dao, String path, String languageTag, String[] values)
	{
		Attribute attr = forceAttribute(dao, path, languageTag);
		BAO.Attribute().setValues(attr, values);
		return attr;
	}

	/**
	 * Removes the values of the attribute in one language.
	 */
	public void deleteAttributeValues(StandardContent dao, String path, String languageTag)
	{
		// NONE: only this language is cleared, never the language independent values through
		// fallback.
		Attribute attr = getAttribute(dao, path, languageTag, LocalePolicy.NONE);
		if (attr != null)
		{
			// The values go; the attribute stays in the tree.
			attr.valuesClear();
		}
	}

	/**
	 * Removes the attribute in all languages.
	 */
	public void deleteAttribute(StandardContent dao, String path)
	{
		for (FAttrOwner owner : owners(dao))
		{
			Attribute attr = owner.attributesGet(path);
			// Attributes without a parent, such as a root, are left in place.
			if (attr != null && attr.getParent() != null)
			{
				attr.getParent().childsRemove(attr);
			}
		}
	}

	/**
	 * Sets a flag or setting (code: 6 cookie name, 7 dontPersistValues, 8 displayChilds, 9
	 * readonly, 10 cisReserved, 11 cisAutomatic, 13 encryption, 14 encryption mode) on an attribute
	 * in all languages of the content, on the layer below the given interceptor.
	 */
	public void attributeDelegateSetter(StandardContentImpl.Interceptor content, AttributeImpl.Interceptor attr, int property,
			Object value)
	{
		StandardContent dao = (StandardContent) content.getRoot();
		// The pairs are written one layer below the given interceptor: an attribute interceptor of
		// layer 2 writes through layer 1 of every pair.
		int layer = attr.getLayerId() - 1;
		String path = attr.getPath();
		List<Attribute> pairs = new ArrayList<Attribute>();
		for (FAttrOwner owner : owners(dao))
		{
			Attribute pair = owner.attributesGet(path);
			if (pair != null)
			{
				pairs.add(pair);
			}
		}
		// When no owner holds the path, only the given attribute is set.
		if (pairs.isEmpty())
		{
			pairs.add((Attribute) attr.getRoot());
		}
		for (Attribute pair : pairs)
		{
			AttributeImpl.Interceptor ic = (AttributeImpl.Interceptor) DAOBase.getInterceptor(pair, layer);
			// Codes other than 6 to 11, 13 and 14 throw. A value of the wrong type throws
			// ClassCastException, and a null value for the boolean and number codes throws
			// NullPointerException.
			switch (property)
			{
			case 6:
				ic.setCookieName((String) value);
				break;
			case 7:
				ic.setDontPersistValues(((Boolean) value).booleanValue());
				break;
			case 8:
				ic.setDisplayChilds(((Boolean) value).booleanValue());
				break;
			case 9:
				ic.setReadonly(((Boolean) value).booleanValue());
				break;
			case 10:
				ic.setCisReserved(((Boolean) value).booleanValue());
				break;
			case 11:
				ic.setCisAutomatic(((Boolean) value).booleanValue());
				break;
			case 13:
				ic.setEncryption(((Number) value).intValue());
				break;
			case 14:
				ic.setEncryptionMode(((Number) value).intValue());
				break;
			default:
				throw new IllegalArgumentException("unknown attribute property " + property);
			}
		}
	}

	/**
	 * Moves (copy false) or copies (copy true) the attribute owners of from to to.
	 */
	public void transferFAttrOwner(StandardContent from, StandardContent to, boolean copy)
	{
		for (FAttrOwner owner : owners(from))
		{
			String tag = owner.getLanguageTag();
			if (copy)
			{
				// Copying leaves the owners of from unchanged and creates the owner with the same
				// tag in to when missing.
				FAttrOwner target = forceFAttr(to, tag);
				Attribute sourceRoot = BAO.FAttrOwner().forceRoot(owner);
				Attribute targetRoot = BAO.FAttrOwner().forceRoot(target);
				for (Attribute child : BAO.Attribute().collectChilds(sourceRoot, null, false))
				{
					BAO.Attribute().forceAttribute(targetRoot, null, AttributesBao.copy(child));
				}
			}
			else
			{
				// Safe while looping because owners() returned a copy; afterwards the owner
				// belongs to to alone.
				from.fattrRemove(tag);
				owner.setContent(to);
				to.fattrPut(tag, owner);
			}
		}
	}

	/**
	 * Removes the automatic and reserved attributes of all languages.
	 *
	 * @param mode 4: also attributes below them are removed with them
	 * @param removed receives the removed attributes
	 */
	public void removeAllAutomaticReservedAttributes(StandardContent dao, int mode, List<Object> removed)
	{
		for (FAttrOwner owner : owners(dao))
		{
			Attribute root = owner.getRootAttribute();
			if (root != null)
			{
				removeAutomaticReserved(root, removed);
			}
		}
	}

	private void removeAutomaticReserved(Attribute attr, List<Object> removed)
	{
		// The children are collected before any removal. A removed attribute is not searched
		// further, so its children are not visited.
		for (Attribute child : BAO.Attribute().collectChilds(attr, null, false))
		{
			if (child.getCisAutomatic() || child.getCisReserved())
			{
				BAO.Attribute().removeChild(attr, child);
				if (removed != null)
				{
					removed.add(child);
				}
			}
			else
			{
				removeAutomaticReserved(child, removed);
			}
		}
	}

	public boolean hasObjectFieldAttributes(StandardContent dao)
	{
		for (FAttrOwner owner : owners(dao))
		{
			Iterator<Attribute> iter = owner.attributesIterator();
			while (iter.hasNext())
			{
				if (iter.next() instanceof ObjectFieldAttribute)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prepares a content for storing: automatic values are removed and the update time is set; the
	 * search index key (seindex, written to CIS_ANALYSE) is the full path, the key the search index
	 * analysis matches contents and index entries by.
	 */
	public void beforePersist(StandardContent dao)
	{
		dao.setSeindex(getFullPath(dao));
		// Automatic and reserved attributes are dropped before the cleanup of each root.
		removeAllAutomaticReservedAttributes(dao, 4, null);
		for (FAttrOwner owner : owners(dao))
		{
			Attribute root = owner.getRootAttribute();
			if (root != null)
			{
				BAO.Attribute().cleanup(root);
			}
		}
	}

	/**
	 * Copied into a list so callers may add or remove owners while looping, as transferFAttrOwner
	 * does.
	 */
	private static List<FAttrOwner> owners(StandardContent dao)
	{
		List<FAttrOwner> result = new ArrayList<FAttrOwner>();
		Iterator<FAttrOwner> iter = dao.fattrIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}

	// ------------------------------------------------------------------ attributes by locale

	private static Attribute pairIn(Attribute attr, Locale locale)
	{
		FAttrOwner owner = attr.getOwner();
		// Without an owner, a content or a locale, the attribute stands for itself.
		if (owner == null || owner.getContent() == null || locale == null)
		{
			return attr;
		}
		// Null when the content has no owner for the locale or the path is missing there.
		FAttrOwner localized = owner.getContent().fattrGet(LocaleUtils.toString(locale));
		return localized == null ? null : localized.attributesGet(attr.getPath());
	}

	/**
	 * @return the values of the attribute in the language of the locale, falling back to the
	 *         attribute itself when the language has none
	 */
	public static String getValuesAsString(Attribute attr, Locale locale, int maxChars, boolean decrypted)
	{
		Attribute pair = pairIn(attr, locale);
		// A missing or empty pair falls back to the given attribute.
		if (pair == null || pair.valuesIsEmpty())
		{
			pair = attr;
		}
		return BAO.Attribute().getValuesAsString(pair, maxChars, decrypted);
	}

	public static boolean hasValue(Attribute attr, Locale locale, String value)
	{
		Attribute pair = pairIn(attr, locale);
		// No fallback here, unlike getValuesAsString: a missing pair means false.
		return pair != null && BAO.Attribute().getListOfValues(pair).contains(value);
	}

	public static void removeValue(Attribute attr, Locale locale, String value)
	{
		Attribute pair = pairIn(attr, locale);
		if (pair != null)
		{
			BAO.Attribute().removeValue(pair, value);
		}
	}

	public static boolean hasValues(Attribute attr, Locale locale)
	{
		Attribute pair = pairIn(attr, locale);
		return pair != null && !pair.valuesIsEmpty();
	}

	public static void removeAllValues(Attribute attr, Locale locale)
	{
		Attribute pair = pairIn(attr, locale);
		if (pair != null)
		{
			pair.valuesClear();
		}
	}

	/**
	 * @return whether the attribute has values in any language
	 */
	public static boolean hasMoreValues(Attribute attr)
	{
		Iterator<Attribute> iter = BAO.Attribute().collectPairs(attr);
		while (iter.hasNext())
		{
			if (!iter.next().valuesIsEmpty())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the attribute from its parent in all languages.
	 */
	public static void removeFromParent(Attribute attr)
	{
		// The pairs are collected before the first removal, so the iterator is never used while
		// the tree changes.
		List<Attribute> pairs = new ArrayList<Attribute>();
		Iterator<Attribute> iter = BAO.Attribute().collectPairs(attr);
		while (iter.hasNext())
		{
			pairs.add(iter.next());
		}
		for (Attribute pair : pairs)
		{
			BAO.Attribute().removeFromParent(pair);
		}
	}

	// ------------------------------------------------------------------ content data

	public ContentLocalizedValueSet getData(StandardContent dao)
	{
		// The data set is created on first access, so callers never get null.
		ContentLocalizedValueSet result = dao.getLocvalues();
		if (result == null)
		{
			result = BAO.ContentLocalizedValueSet().newContentLocalizedValueSet();
			dao.setLocvalues(result);
		}
		return result;
	}

	public ContentLocalizedValueSet getLocvalues(StandardContent dao)
	{
		return getData(dao);
	}

	public Iterator<ContentData> dataIterator(StandardContent dao)
	{
		List<ContentData> result = new ArrayList<ContentData>();
		// Copied into a list so callers may add or delete data while iterating.
		Iterator<ContentData> iter = getData(dao).locvaluesIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result.iterator();
	}

	/**
	 * @return the data of exactly this locale, or null
	 */
	public ContentData get(StandardContent dao, Locale locale)
	{
		// Exact key only; no fallback to another locale.
		return getData(dao).locvaluesGet(LocaleUtils.toString(locale));
	}

	/**
	 * @return the data for the locale following the locale policy, or null
	 */
	public ContentData getNoEx(StandardContent dao, Locale locale, LocalePolicy localePolicy)
	{
		return extension.getNoEx(dao, locale, localePolicy);
	}

	/**
	 * @return the data for the locale following the content's own locale policy, or null
	 */
	public ContentData getNoEx(StandardContent dao, Locale locale)
	{
		// With no project and no group, the policy comes from the content alone.
		return getNoEx(dao, locale, getLocalePolicy(dao, null, null));
	}

	public boolean hasData(StandardContent dao, Locale locale)
	{
		return get(dao, locale) != null;
	}

	/**
	 * Adds (or replaces) the data of its locale.
	 *
	 * @return the data
	 */
	public ContentData add(StandardContent dao, ContentData data)
	{
		// Data without a locale are stored under ""; data of a locale already present replace the
		// old data.
		String key = data.getLocaleString() == null ? "" : data.getLocaleString();
		getData(dao).locvaluesPut(key, data);
		// Flagged on every add, even when the same data are added again.
		dao.setContentDataChanged(true);
		return data;
	}

	public void deleteData(StandardContent dao, Locale locale)
	{
		// Flagged only when data were actually removed.
		if (getData(dao).locvaluesRemove(LocaleUtils.toString(locale)) != null)
		{
			dao.setContentDataChanged(true);
		}
	}

	public void removeLocalizedValues(StandardContent dao, String localeString)
	{
		// Unlike deleteData, this does not set contentDataChanged.
		getData(dao).locvaluesRemove(localeString);
	}

	public boolean hasLocalizedValues(StandardContent dao)
	{
		return !getData(dao).locvaluesIsEmpty();
	}

	/**
	 * @return the locales that the content has data for
	 */
	public List<Locale> getContentLocales(StandardContent dao)
	{
		List<Locale> result = new ArrayList<Locale>();
		Iterator<String> iter = getData(dao).locvaluesKeyIterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			// The "" key of data without a locale is left out.
			if (key != null && key.length() > 0)
			{
				result.add(LocaleUtils.toLocale(key));
			}
		}
		return result;
	}

	/**
	 * @return the locale of the first data of the content, or null
	 */
	public Locale getDefaultLocale(StandardContent dao)
	{
		List<Locale> locales = getContentLocales(dao);
		// Which locale comes first depends on the key order of the data set.
		return locales.isEmpty() ? null : locales.get(0);
	}

	/**
	 * @return an estimate of the memory the content takes in a cache, in bytes
	 */
	public long getCacheSize(StandardContent dao)
	{
		// 512 bytes base, 2 per text char, the BLOB size, and 256 per attribute: 100 chars of text
		// and 3 attributes give 512 + 200 + 768 = 1480.
		long size = 512;
		Iterator<ContentData> iter = getData(dao).locvaluesIterator();
		while (iter.hasNext())
		{
			ContentData data = iter.next();
			if (data instanceof TextData && ((TextData) data).getText() != null)
			{
				size += 2L * ((TextData) data).getText().length();
			}
			else if (data != null && data.getBlob() != null)
			{
				size += data.getBlob().getSize();
			}
		}
		for (FAttrOwner owner : owners(dao))
		{
			size += 256L * owner.attributesSize();
		}
		return size;
	}

	/**
	 * @return true when the data of the content fit its type (2 XML, 1 text, otherwise binary)
	 */
	public boolean checkTypeConsistence(StandardContent dao)
	{
		Iterator<ContentData> iter = getData(dao).locvaluesIterator();
		while (iter.hasNext())
		{
			ContentData data = iter.next();
			// An empty data set counts as consistent.
			switch (dao.getType())
			{
			case 2:
				if (!(data instanceof XmlContentData))
				{
					return false;
				}
				break;
			case 1:
				if (!(data instanceof TextContentData))
				{
					return false;
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ constraints and changes

	public void setConstraints(StandardContent dao, Constraints constraints)
	{
		dao.setConstraints(constraints);
	}

	public Constraints forceConstraints(StandardContent dao)
	{
		Constraints result = dao.getConstraints();
		if (result == null)
		{
			result = BAO.Constraints().newConstraints();
			dao.setConstraints(result);
		}
		return result;
	}

	/**
	 * @return whether the constraints of the content grant read access in the context (no
	 *         constraints grant it)
	 */
	public boolean grantsRead(StandardContent dao, ConstraintsEvaluationContext context)
	{
		Constraints constraints = dao.getConstraints();
		return constraints == null || BAO.Constraints().grantRead(constraints, context);
	}

	/**
	 * @param base change info to add to, or null for a new one
	 * @return what differs between content and other (metadata, constraints, events, the locales of
	 *         changed attributes and data)
	 */
	public ContentChangeInfo calcChangeInfo(StandardContent content, StandardContent other, ContentChangeInfo base)
	{
		ContentChangeInfo result = base != null ? base : BAO.ContentChangeInfo().newContentChangeInfo();
		// Without other, all three flags are set; the locales of attributes and data stay as they
		// are in base.
		if (other == null)
		{
			result.setChangedMetadata(true);
			result.setChangedConstraints(true);
			result.setChangedEvents(true);
			return result;
		}
		// Metadata compares only name, description, type, leasing time, final status and full
		// text.
		if (!eq(content.getName(), other.getName()) || !eq(content.getDescription(), other.getDescription())
				|| content.getType() != other.getType() || content.getLeasingTime() != other.getLeasingTime()
				|| content.getFinalStatus() != other.getFinalStatus() || content.getFullText() != other.getFullText())
		{
			result.setChangedMetadata(true);
		}
		// Constraints are compared by presence and count only.
		if ((content.getConstraints() == null) != (other.getConstraints() == null)
				|| (content.getConstraints() != null && content.getConstraints().constraintsSize() != other.getConstraints().constraintsSize()))
		{
			result.setChangedConstraints(true);
		}
		// Events are compared by presence only.
		if ((content.getEventDeclarations() == null) != (other.getEventDeclarations() == null))
		{
			result.setChangedEvents(true);
		}
		// Only the languages of content are checked; a language present only in other is not
		// reported.
		for (FAttrOwner owner : owners(content))
		{
			FAttrOwner otherOwner = other.fattrGet(owner.getLanguageTag());
			if (otherOwner == null || !sameValues(owner, otherOwner))
			{
				Locale locale = LocaleUtils.toLocale(owner.getLanguageTag());
				if (!result.changedAttributeLocalesContains(locale))
				{
					result.changedAttributeLocalesAdd(locale);
				}
			}
		}
		Iterator<String> keys = getData(content).locvaluesKeyIterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			ContentData data = getData(content).locvaluesGet(key);
			ContentData otherData = getData(other).locvaluesGet(key);
			// A locale counts as changed when other lacks it, the update times differ, or both are
			// text with different text. Data present only in other are not reported.
			if (otherData == null || data.getLastUpdateTime() != otherData.getLastUpdateTime()
					|| (data instanceof TextData && otherData instanceof TextData
							&& !eq(((TextData) data).getText(), ((TextData) otherData).getText())))
			{
				Locale locale = LocaleUtils.toLocale(key);
				if (!result.changedContentDataLocalesContains(locale))
				{
					result.changedContentDataLocalesAdd(locale);
				}
			}
		}
		return result;
	}

	private static boolean sameValues(FAttrOwner a, FAttrOwner b)
	{
		// The values are compared in order with Arrays.equals, so the same values in another order
		// count as a change.
		if (a.attributesSize() != b.attributesSize())
		{
			return false;
		}
		Iterator<String> keys = a.attributesKeyIterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			Attribute other = b.attributesGet(key);
			if (other == null || !Arrays.equals(BAO.Attribute().getValues(a.attributesGet(key)), BAO.Attribute().getValues(other)))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean eq(Object a, Object b)
	{
		// Null-safe equality: two nulls are equal.
		return a == null ? b == null : a.equals(b);
	}
}
