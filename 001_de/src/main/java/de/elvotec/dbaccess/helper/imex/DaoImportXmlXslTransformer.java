/*
 * Wraps one compiled XSL stylesheet that converts an import XML element from srcVersion to
 * destVersion. The constructor compiles the stylesheet once into a Templates object and builds a
 * soft-reference pool that uses this same instance as its factory, so each pooled TransformObj
 * carries its own Transformer made from the shared template. transform borrows a wrapper, runs it
 * and always hands it back; when extractCData is set, text nodes are lifted out before the XSL
 * step and reinserted into the result afterwards. validateObject uses the wrapper's error flag to
 * keep a wrapper whose last run threw from being handed out again.
 */
package de.elvotec.dbaccess.helper.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DaoImportXmlXslTransformer
 * <p>
 * Implements a model transformer using XSL files as transformer definition.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DaoImportXmlXslTransformer implements DaoImportXmlTransformer, PoolableObjectFactory
{
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private String srcVersion;
	private String destVersion;
	/**
	 * Holds TransformObj wrappers produced by makeObject, so each concurrent transform works with
	 * its own Transformer instead of sharing one.
	 */
	private ObjectPool transformerPool;
	/**
	 * Compiled once per instance; makeObject draws a fresh Transformer from it for every new pool
	 * entry.
	 */
	private Templates xslTemplate;
	/**
	 * When true, text nodes are kept out of the XSL run and put back into the result tree
	 * afterwards.
	 */
	private boolean extractCData;

	/**
	 * Creates a model transformer based on a xsl file.
	 * @param srcVersion source model version
	 * @param destVersion destination model version
	 * @param xslReader The reader with the xsl template
	 * @param extractCData
	 * @throws TransformerConfigurationException
	 * @throws FileNotFoundException
	 */
	public DaoImportXmlXslTransformer(String srcVersion, String destVersion, Reader xslReader, boolean extractCData)
			throws TransformerConfigurationException, FileNotFoundException
	{
		this.srcVersion = srcVersion;
		this.destVersion = destVersion;
		this.extractCData = extractCData;
		prepareXslEngine(xslReader);
	}

	private void prepareXslEngine(Reader xslReader)
			throws TransformerConfigurationException, FileNotFoundException {
		TransformerFactory tf = DOMHelper.newTransformerFactory();
		Source xslSource = new StreamSource(xslReader);
		this.xslTemplate = tf.newTemplates(xslSource);
		// The pool is created after xslTemplate is assigned, because makeObject reads the template
		// whenever the pool needs a new entry.
		this.transformerPool = new SoftReferenceObjectPool(this);
	}

	@Override
	public String getSrcVersion()
	{
		return srcVersion;
	}

	@Override
	public String getDestVersion()
	{
		return destVersion;
	}

	@Override
	public Element transform(Element element)
			throws DaoImportXmlTransformerException
	{
		// Namespaces are added to the source element before transforming so the stylesheet sees
		// them on its input.
		DOMHelper.addRdeNamespaces(element);
		Document entitesDocument = element.getOwnerDocument();
		Document doc = NullHandlerDocumentWrapper.decorateNullHandler(entitesDocument);
		// Defaults to an empty list, so the isEmpty check below skips reinsertion when nothing was
		// extracted.
		List extractedNodes = Collections.EMPTY_LIST;
		if (extractCData)
			extractedNodes = DOMHelper.extractNodes(doc, element, null, Node.TEXT_NODE, false);

		DOMSource source = new DOMSource(element);
		DOMResult result = new DOMResult();
		TransformObj to = null;
		try {
			to = (TransformObj) transformerPool.borrowObject();
			// A throw here leaves the wrapper's error flag set; it is still returned in finally,
			// and validateObject then reports it as invalid.
			to.transform(source, result);
			Element resultElement = extractResult(result);
			if (!extractedNodes.isEmpty()) {
				// The result lives in a new document from the transformer, so that document is
				// wrapped again before the extracted nodes are inserted into it.
				doc = NullHandlerDocumentWrapper.decorateNullHandler(resultElement
						.getOwnerDocument());
				DOMHelper.insertExtractedNodes(doc, resultElement, extractedNodes);
			}
			return resultElement;
		} catch (Exception ex) {
			logLogger.critical("DaoImportXmlXslTransformer.transform", ex);
			throw new DaoImportXmlTransformerException(ex);
		} finally {
			// Runs on success and on failure; 'to' is still null if the borrow itself failed, and
			// silentReturn then does nothing.
			silentReturn(transformerPool, to);
		}
	}

	/**
	 * Exceptions from returning to the pool are only logged, so they can neither mask the result
	 * nor replace the exception being thrown.
	 */
	private void silentReturn(ObjectPool pool, TransformObj to) {
		if (to != null) {
			try {
				pool.returnObject(to);
			} catch (Exception e) {
				logLogger.info("", e);
			}
		}
	}

	private Element extractResult(DOMResult result) {
		Node resultNode = result.getNode();
		// A DOMResult created without a node receives a whole Document from the transformer; its
		// root element is unwrapped so callers always get an Element.
		if (resultNode instanceof Document)
			resultNode = ((Document) resultNode).getDocumentElement();
		return (Element) resultNode;
	}

	/********************************************************************************************
	 * THE POOLABLE TRANSFORMER FACTORY
	 *******************************************************************************************/
	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class TransformObj
	{
		boolean error;
		Transformer transformer;

		public void transform(DOMSource source, DOMResult result)
				throws TransformerException {
			// The flag is set before the call and cleared only after the call returns normally, so
			// any exception leaves it true.
			error = true;
			transformer.transform(source, result);
			error = false;
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#activateObject(java.lang.Object)
	 */
	public void activateObject(Object obj) throws Exception
	{
		// nothing to do
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#destroyObject(java.lang.Object)
	 */
	public void destroyObject(Object obj) throws Exception
	{
		TransformObj to = new TransformObj();
		to.transformer = null;
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#makeObject()
	 */
	public Object makeObject() throws Exception
	{
		TransformObj to = new TransformObj();
		// Each wrapper gets its own Transformer from the shared compiled template.
		to.transformer = xslTemplate.newTransformer();
		return to;
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#passivateObject(java.lang.Object)
	 */
	public void passivateObject(Object obj) throws Exception
	{
		// nothing to do
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#validateObject(java.lang.Object)
	 */
	public boolean validateObject(Object obj)
	{
		TransformObj t = (TransformObj) obj;
		// A wrapper whose last transform threw is reported invalid.
		return !t.error;
	}
}
