package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;

/**
 * Field-backed implementation of {@link XmlContentData}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class XmlContentDataImpl extends TextDataImpl implements XmlContentData
{
	/**
	 * The member list equals that of TextDataImpl and only DAO_CLASS_ID differs (68 against 105),
	 * so the markChanged ids of TextDataImpl.Base apply unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** DAO class id of XmlContentData. */
	public static final int DAO_CLASS_ID = 68;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"localeString", "mimeType", "blob", "creationTime", "lastUpdateTime", "text", "encoding", "searchTextStrings", "addedRedundancyMode", "dynamic", "extractedTags"};

	public XmlContentDataImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Layer 0 must be this class's Base, so that the chain implements
		// XmlContentDataImpl.Interceptor. Without it the cast in icXmlContentData fails.
		return new Base(this);
	}

	/**
	 * Like icTextData, this cast holds only when every layer of the chain implements this class's
	 * Interceptor.
	 */
	private Interceptor icXmlContentData() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * The properties of XmlContentData in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends TextDataImpl.Interceptor
	{

	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends TextDataImpl.Wrapper implements Interceptor
	{
		/**
		 * Adds nothing of its own. Layers for XML data extend it so that they also satisfy the
		 * XmlContentDataImpl.Interceptor cast.
		 */
		public Wrapper(XmlContentDataImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}


	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends TextDataImpl.Base implements Interceptor
	{
		protected Base(XmlContentDataImpl root) {
			super(root);
		}


	}
}
