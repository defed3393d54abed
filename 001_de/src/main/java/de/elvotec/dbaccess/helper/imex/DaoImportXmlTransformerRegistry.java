package de.elvotec.dbaccess.helper.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

/**
 * DaoImportXmlTransormerRegistry
 * <p>
 * Internal registry for used model transformers. Create them based on version i-1 to i. This transform model methods
 * are used by importers.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DaoImportXmlTransformerRegistry
{
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private static final Object INIT_SYNC = new Object();
	private static boolean initialized = false;
	/**
	 * Keyed by source model version; each list holds every transformer starting at that version,
	 * including chains registered after a lookup. Access is guarded by locking on the map itself.
	 */
	private static final Map<String, List<DaoImportXmlTransformer>> transformerMap = 
			MemoryManager.register(DaoImportXmlTransformerRegistry.class.getName(), new HashMap<>());

	/**
	 * Register model transformers.
	 * @param transformer
	 */
	public static void registerTransformer(DaoImportXmlTransformer transformer)
	{
		String srcVersion = transformer.getSrcVersion();
		// The get-or-create and add must happen under one lock, or two threads registering the
		// same source version could each create a list and one list would be lost.
		synchronized (transformerMap)
		{
			List<DaoImportXmlTransformer> transformerList = transformerMap.get(srcVersion);
			if (transformerList == null)
			{
				transformerList = new LinkedList<>();
				transformerMap.put(srcVersion, transformerList);
			}
			transformerList.add(transformer);
		}
	}

	/**
	 * Transform the model from element version to destVersion
	 * @param element
	 *            The element to transform
	 * @param destVersion
	 *            The model version to tranform to
	 * @return The transformed element
	 * @throws NullPointerException
	 *             No possible transformer was found
	 */
	public static Element transformTo(Element element, String destVersion)
			throws DaoImportXmlTransformerException
	{
		String srcVersion = element.getAttribute("model-version");
		// A root element without a model-version attribute is treated as version 3.0, the oldest
		// version known to init().
		if (srcVersion.length() == 0) srcVersion = "3.0";
		// Equal versions return the same element unchanged, with no copy and no transformer
		// lookup.
		if (srcVersion.equals(destVersion)) return element;

		DaoImportXmlTransformer transformer = findTransformer(srcVersion, destVersion);
		if (transformer == null)
		{
			String message = "can not transform model from version '" + srcVersion + "' to version '" + destVersion
					+ "'";
			logLogger.error("XML Import - version conflict {}", message);
			// Callers see a missing path as a NullPointerException, not as
			// DaoImportXmlTransformerException, so they must catch it separately.
			throw new NullPointerException(message);
		}
		return transformer.transform(element);
	}

	/**
	 * Looks a chain of transformers to transform from source model version to dest model version. Builds a
	 * chain of transformers to get the work done.
	 * @param srcVersion
	 * @param destVersion
	 * @return
	 */
	private static DaoImportXmlTransformer findTransformer(String srcVersion, String destVersion) {
		// The built-in XSL transformers must be registered before any lookup, so every search path
		// goes through init() first.
		init();

		DaoImportXmlTransformer transformer = null;
		if (srcVersion.equals(destVersion)) {
			transformer = new DaoImportXmlNoActionTransformer(srcVersion);
		} else {
			transformer = findDirectTransformer(srcVersion, destVersion);
			if (transformer == null) {
				transformer = findTransformerChain(srcVersion, destVersion);
				if (transformer != null) {
					// A chain that is found is cached under its source version, so the next lookup
					// for the same pair is answered by findDirectTransformer.
					registerTransformer(transformer);
				}
			}
		}

		return transformer;
	}

	/**
	 * Init the different model version.
	 */
	private static void init()
	{
		synchronized (INIT_SYNC)
		{
			// Runs only once. initialized is set even after a failed registration, so a missing or
			// invalid stylesheet is logged once and never retried; later steps may then be absent.
			if (initialized) return;

			try
			{
				// Only the 3.0 to 3.1 step pulls CDATA text out before the XSL runs and puts it
				// back afterwards.
				register("3.0", "3.1", "daoimportransform3031.xsl", true);
				register("3.1", "3.5", "daoimportransform3135.xsl", false);
				register("3.5", "3.6", "daoimportransform3536.xsl", false);
				register("3.6", "4.0", "daoimportransform3640.xsl", false);
			}
			catch (TransformerConfigurationException e)
			{
				logLogger.info("", e);
			}
			catch (FileNotFoundException e)
			{
				logLogger.info("", e);
			}
			initialized = true;
		}
	}

	private static void register(String versionFrom, String versionTo, String xslFileName, boolean extractCData)
			throws TransformerConfigurationException, FileNotFoundException
	{
		InputStream stream = null;
		try {
			// The reader must be fully consumed inside the constructor (newTemplates compiles the
			// stylesheet there), because the stream is closed right after.
			stream = DaoImportXmlTransformerRegistry.class.getResourceAsStream(xslFileName);
			registerTransformer(new DaoImportXmlXslTransformer(versionFrom, versionTo, new InputStreamReader(stream),
					extractCData));
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Find a transformer chain from A to Z if none transformer is available for src and Z. (Typical entry point
	 * srcVersion=3.0, destVersion=4.0 because: 3.0>3.1, 3.1>3.5 !!!!
	 * @param srcVersion
	 *            source model version of the transformation
	 * @param destVersion
	 *            destination model version of the transformation
	 * @return the transformer - based on an single or a chained known collection.
	 */
	private static DaoImportXmlTransformer findTransformerChain(String srcVersion, String destVersion) {
		DaoImportXmlTransformerChain chain = null;
		List<DaoImportXmlTransformer> transformers = null;
		// The list is copied under the lock because the recursive findTransformer below may
		// register new chains into this same list while it is being iterated.
		synchronized (transformerMap) {
			transformers = transformerMap.get(srcVersion);
			if (transformers != null)
				transformers = new ArrayList<>(transformers);
		}
		if (transformers != null) {
			for (DaoImportXmlTransformer part1 : transformers) {
				// The first working path wins; later candidates are not checked, so the chain
				// found is not necessarily the shortest.
				if (chain != null) {
					return chain;
				}
				// Recurses through intermediate versions. Example: 3.0 to 4.0 becomes 3.0>3.1 plus
				// a chain found for 3.1>4.0, and so on. A cycle among registered versions would
				// recurse without end.
				DaoImportXmlTransformer part2 = findTransformer(part1.getDestVersion(), destVersion);
				if (part2 != null) {
					chain = new DaoImportXmlTransformerChain(part1, part2);
				}
			}
		}
		return chain;
	}

	/**
	 * Find a single transformer from source version to destination version.
	 * @param srcVersion
	 * @param destVersion
	 * @return fastest (direct) transformator for the given versions, or null, if none is available
	 */
	private static DaoImportXmlTransformer findDirectTransformer(String srcVersion, String destVersion) {
		DaoImportXmlTransformer directTransformer = null;
		synchronized (transformerMap) {
			List<DaoImportXmlTransformer> transformers = transformerMap.get(srcVersion);
			if (transformers != null) {
				for (DaoImportXmlTransformer transformer : transformers) {
					// Returns the first matching transformer in registration order, so the
					// built-in direct steps win over chains that are cached later.
					if (directTransformer != null) {
						break;
					}
					if (destVersion.equals(transformer.getDestVersion())) {
						directTransformer = transformer;
					}
				}
			}
		}
		return directTransformer;
	}

}
