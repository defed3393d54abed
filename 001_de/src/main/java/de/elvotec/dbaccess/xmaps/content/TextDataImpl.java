/*
 * Holds the properties of a text content object and sends every public getter and setter through
 * the object's interceptor chain rather than to the fields. Each public method casts
 * getInterceptor() to the nested Interceptor and calls it. Wrapper layers pass the call on to
 * their next layer, and the Base layer made by createBaseInterceptor reads or writes the fields of
 * the root object. Base setters record a change under the member's index in DAO_MEMBER_NAMES, from
 * id 5 for text to id 10 for extractedTags, while the parsed document is stored without a change
 * record. get() hands out that parsed document.
 */
package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Document;

/**
 * Field-backed implementation of {@link TextData}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class TextDataImpl extends ContentDataImpl implements TextData
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of TextData. */
	public static final int DAO_CLASS_ID = 105;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"localeString", "mimeType", "blob", "creationTime", "lastUpdateTime", "text", "encoding", "searchTextStrings", "addedRedundancyMode", "dynamic", "extractedTags"};

	/**
	 * The fields text to extractedTags carry member ids 5 to 10, their positions in
	 * DAO_MEMBER_NAMES; ids 0 to 4 name members not declared in this class.
	 */
	protected String text;
	protected String encoding;
	protected String searchTextStrings;
	protected int addedRedundancyMode;
	protected boolean dynamic;
	/**
	 * Starts empty, and Base.setExtractedTags turns null into a new empty LinkedHashMap, so
	 * through Base the map is never null; keys iterate in insertion order.
	 */
	protected Map<String, byte[]> extractedTags = new LinkedHashMap<String, byte[]>();
	/**
	 * Parsed form of the content; it is transient, so Java serialization skips it, and it has no
	 * member id in DAO_MEMBER_NAMES.
	 */
	protected transient Document docDOM;

	public TextDataImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies the bottom layer of the chain. The result must implement TextDataImpl.Interceptor,
	 * because every public accessor casts the interceptor to that type; subclasses return their
	 * own Base derived from this one.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * If any layer in the chain does not implement TextDataImpl.Interceptor, this cast fails with
	 * ClassCastException, and so does every accessor.
	 */
	private Interceptor icTextData() {
		return (Interceptor) getInterceptor();
	}

	public String getText() {
		return icTextData().getText();
	}

	public void setText(String value) {
		icTextData().setText(value);
	}

	public String getEncoding() {
		return icTextData().getEncoding();
	}

	public void setEncoding(String value) {
		icTextData().setEncoding(value);
	}

	public String getSearchTextStrings() {
		return icTextData().getSearchTextStrings();
	}

	public void setSearchTextStrings(String value) {
		icTextData().setSearchTextStrings(value);
	}

	public int getAddedRedundancyMode() {
		return icTextData().getAddedRedundancyMode();
	}

	public void setAddedRedundancyMode(int value) {
		icTextData().setAddedRedundancyMode(value);
	}

	public boolean getDynamic() {
		return icTextData().getDynamic();
	}

	public void setDynamic(boolean value) {
		icTextData().setDynamic(value);
	}

	/**
	 * The map operations fetch the map again on every call through extractedTagsLive; with Base at
	 * the bottom that is the field map itself, and put and remove return the previous value for
	 * the key, or null if there was none.
	 */
	public byte[] extractedTagsGet(String key) {
		return extractedTagsLive().get(key);
	}

	public byte[] extractedTagsPut(String key, byte[] value) {
		return extractedTagsLive().put(key, value);
	}

	public byte[] extractedTagsRemove(String key) {
		return extractedTagsLive().remove(key);
	}

	public boolean extractedTagsContainsKey(String key) {
		return extractedTagsLive().containsKey(key);
	}

	public int extractedTagsSize() {
		return extractedTagsLive().size();
	}

	public boolean extractedTagsIsEmpty() {
		return extractedTagsLive().isEmpty();
	}

	public void extractedTagsClear() {
		extractedTagsLive().clear();
	}

	public Iterator<byte[]> extractedTagsIterator() {
		return extractedTagsLive().values().iterator();
	}

	public Iterator<String> extractedTagsKeyIterator() {
		return extractedTagsLive().keySet().iterator();
	}

	public Iterator<Map.Entry<String, byte[]>> extractedTagsEntryIterator() {
		return extractedTagsLive().entrySet().iterator();
	}

	/**
	 * The interceptor form uses a raw Map, so the conversion to Map<String, byte[]> is unchecked;
	 * an entry of another type would only fail where it is read.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, byte[]> extractedTagsLive() {
		return icTextData().getExtractedTags();
	}

	public Document getDocDOM() {
		return icTextData().getDocDOM();
	}

	public void setDocDOM(Document value) {
		icTextData().setDocDOM(value);
	}

	/**
	 * The object value of text content is the parsed Document, not the text string; it stays null
	 * until setDocDOM stores one.
	 */
	@Override
	public Object get() {
		return getDocDOM();
	}

	/**
	 * The properties of TextData in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends ContentDataImpl.Interceptor
	{
		String getText();

		void setText(String value);
		String getEncoding();

		void setEncoding(String value);
		String getSearchTextStrings();

		void setSearchTextStrings(String value);
		int getAddedRedundancyMode();

		void setAddedRedundancyMode(int value);
		boolean getDynamic();

		void setDynamic(boolean value);
		Map getExtractedTags();

		void setExtractedTags(Map value);
		Document getDocDOM();
		void setDocDOM(Document value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends ContentDataImpl.Wrapper implements Interceptor
	{
		/**
		 * next is the layer below and layerId names this layer; each method here casts next to
		 * TextDataImpl.Interceptor, so the layer below must implement it.
		 */
		public Wrapper(TextDataImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getText() {
			return ((TextDataImpl.Interceptor) next).getText();
		}

		public void setText(String value) {
			((TextDataImpl.Interceptor) next).setText(value);
		}
		public String getEncoding() {
			return ((TextDataImpl.Interceptor) next).getEncoding();
		}

		public void setEncoding(String value) {
			((TextDataImpl.Interceptor) next).setEncoding(value);
		}
		public String getSearchTextStrings() {
			return ((TextDataImpl.Interceptor) next).getSearchTextStrings();
		}

		public void setSearchTextStrings(String value) {
			((TextDataImpl.Interceptor) next).setSearchTextStrings(value);
		}
		public int getAddedRedundancyMode() {
			return ((TextDataImpl.Interceptor) next).getAddedRedundancyMode();
		}

		public void setAddedRedundancyMode(int value) {
			((TextDataImpl.Interceptor) next).setAddedRedundancyMode(value);
		}
		public boolean getDynamic() {
			return ((TextDataImpl.Interceptor) next).getDynamic();
		}

		public void setDynamic(boolean value) {
			((TextDataImpl.Interceptor) next).setDynamic(value);
		}
		public Map getExtractedTags() {
			return ((TextDataImpl.Interceptor) next).getExtractedTags();
		}

		public void setExtractedTags(Map value) {
			((TextDataImpl.Interceptor) next).setExtractedTags(value);
		}
		public Document getDocDOM() {
			return ((TextDataImpl.Interceptor) next).getDocDOM();
		}
		public void setDocDOM(Document value) {
			((TextDataImpl.Interceptor) next).setDocDOM(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends ContentDataImpl.Base implements Interceptor
	{
		protected Base(TextDataImpl root) {
			super(root);
		}

		public String getText() {
			return ((TextDataImpl) root).text;
		}

		/**
		 * Writes the field first, then marks member id 5, the index of text in DAO_MEMBER_NAMES;
		 * the other scalar setters follow with ids 6 to 9.
		 */
		public void setText(String value) {
			TextDataImpl self = (TextDataImpl) root;
			self.text = value;
			self.markChanged(5);
		}

		public String getEncoding() {
			return ((TextDataImpl) root).encoding;
		}

		public void setEncoding(String value) {
			TextDataImpl self = (TextDataImpl) root;
			self.encoding = value;
			self.markChanged(6);
		}

		public String getSearchTextStrings() {
			return ((TextDataImpl) root).searchTextStrings;
		}

		public void setSearchTextStrings(String value) {
			TextDataImpl self = (TextDataImpl) root;
			self.searchTextStrings = value;
			self.markChanged(7);
		}

		public int getAddedRedundancyMode() {
			return ((TextDataImpl) root).addedRedundancyMode;
		}

		public void setAddedRedundancyMode(int value) {
			TextDataImpl self = (TextDataImpl) root;
			self.addedRedundancyMode = value;
			self.markChanged(8);
		}

		public boolean getDynamic() {
			return ((TextDataImpl) root).dynamic;
		}

		public void setDynamic(boolean value) {
			TextDataImpl self = (TextDataImpl) root;
			self.dynamic = value;
			self.markChanged(9);
		}

		/**
		 * Returns the field map itself, not a copy, so edits made through extractedTagsPut and the
		 * other map operations land straight in the field.
		 */
		public Map getExtractedTags() {
			return ((TextDataImpl) root).extractedTags;
		}

		/**
		 * Stores the given map as it is, or a new empty LinkedHashMap for null, then marks member
		 * id 10.
		 */
		@SuppressWarnings("unchecked")
		public void setExtractedTags(Map value) {
			((TextDataImpl) root).extractedTags = value == null ? new LinkedHashMap<String, byte[]>() : value;
			((TextDataImpl) root).markChanged(10);
		}
		public Document getDocDOM() {
			return ((TextDataImpl) root).docDOM;
		}
		public void setDocDOM(Document value) {
			((TextDataImpl) root).docDOM = value;
		}
	}
}
