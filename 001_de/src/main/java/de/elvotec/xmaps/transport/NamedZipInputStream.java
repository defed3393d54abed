package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;
import com.weldero.deliveryserver.util.UnclosableInputStream;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

@RevisionInfo(
				revision="$Revision: 68008 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class NamedZipInputStream implements InputStreamHandler {
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	private File file;

	/** a list of names of entries */
	private List<String> entryNames;

	/** the current stream positioned to known entry */
	private ZipInputStream zipInputStream;

	/** a cache of package metadata files */
	private ZipInputCache metadataCache;

	/** a cache for all requested zip entries */
	private SoftReference<ZipInputCache> zipInputCache = new SoftReference<ZipInputCache>(new ZipInputCache());

	/** the current stream of result data */
	private InputStream resultInputStream;

	/** current index of zip entry in stream */
	private int currentIndex;

	/**
	 * this constructor saves the file reference
	 *
	 * @param file the file, containing the input data
	 */
	public NamedZipInputStream(File file) {
		this.file = file;
	}

	/**
	 * Makes one full pass to record every entry name in archive order. The names list is the index
	 * that getInputStream seeks by, so it must match the order a fresh stream yields. The stream
	 * is closed afterwards, so the first content request opens a new one.
	 */
	@Override
	public void init() throws IOException {
		metadataCache = new ZipInputCache();
		zipInputStream = new ZipInputStream(DSIOMonitorUtils.newInputStream(file));
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		entryNames = new ArrayList<String>();

		while (zipEntry != null) {
			entryNames.add(zipEntry.getName());
			// read in files for package metadata
			if (isMetdata(zipEntry)) {
				// The cache reads the current entry's data here, while the stream is still
				// positioned on it. The next getNextEntry call would move past those bytes.
				metadataCache.add(zipEntry.getName(), zipInputStream);
			}
			zipEntry = zipInputStream.getNextEntry();
		}
		IOUtils.closeQuietly(zipInputStream);
		zipInputStream = null;
	}

	private boolean isMetdata(ZipEntry zipEntry) {
		boolean result = false;
		String name = zipEntry.getName();

		if (name.endsWith("item-metadata.xml") || name.endsWith("meta.xml") || name.endsWith(".properties") || name.endsWith("event.xml") || name.startsWith("package-metadata")) {
			result = true;
		}
		return result;
	}

	/**
	 * Order of lookup: metadata cache, then the skipped-entry cache, then seeking the shared
	 * stream. The stream returned by a seek stays valid only until the next call moves the stream
	 * on.
	 */
	@Override
	public InputStream getInputStream(String path) throws IOException {
		// search in meta data cache an return, if found
		InputStream result = metadataCache.get(path);
		if (result == null) {
			// check, if we have the requested content in the cache as well.
			result = getZipInputCache().poll(path);
		}
		if (result == null) {
			// the stream has not been opened or is too far positioned
			if (zipInputStream == null) {
				// stream is closed open it
				currentIndex = -1;
				// currentIndex -1 means no entry has been read yet, so the first entry is one step
				// away.
				zipInputStream = new ZipInputStream(DSIOMonitorUtils.newInputStream(file));
				// The wrapper lets callers close their result without closing the shared zip
				// stream.
				resultInputStream = new UnclosableInputStream(zipInputStream);
			}
			try {
				// seek until stream is positioned to requested input stream
				int index = entryNames.indexOf(path);
				// count entries up to target position
				int steps = index - currentIndex;
				logger.debug("next zip entry in {} steps", new Object[] { steps });
				// If the path is not in the list, index is -1 and steps is below 1, so the stream
				// is reset instead of seeking.
				if (steps > 1) {
					// if there are more than 64 target steps skip them quickly
					while (steps > 64) {
						zipInputStream.getNextEntry();
						currentIndex++;
						steps--;
					}
					// there are still more than one entry ahead -> cache them.
					while (steps > 1) {
						ZipEntry zipEntry = zipInputStream.getNextEntry();
						currentIndex++;
						steps--;
						getZipInputCache().add(zipEntry.getName(), zipInputStream);
					}
				} else if (steps < 1) {
					// the stream is already past the requested entry -> reread it
					currentIndex = index;
					result = resetStream().poll(path);
				}
				if (steps == 1) {
					// advance to the requested entry
					ZipEntry zipEntry = zipInputStream.getNextEntry();
					// A null entry means the archive has ended, and the result stays null.
					if (zipEntry != null) {
						// return the current resultInputStream.
						result = resultInputStream;
					}
					currentIndex++;
				}

				// after all, read a little bit more if the last required item is more than 1 item ahead
				//  of the actual position
				if (index > currentIndex + 1) {
					// check, if the differences between new position
					//  and needed position exceeds 25.
					while ((index - currentIndex) > 25) {
						zipInputStream.getNextEntry();
						currentIndex++;
					}
					logger.info("read {}: current: {} position={}", new Object[] { path, currentIndex, index });
				}
				if (result == null) {
					logger.info("missing zip entry '{}'", new Object[] { path });
				}
			} catch (Exception e) {
				logger.warn("Unexpected exception while getting an input stream of zip entry '{}'",
								e,
								new Object[] { path }
								);
				// the position of the stream is unknown now: the next call opens the file again
				close();
				throw e;
			}
		}
		return result;
	}

	/**
	 * Closes only the seek stream. The caches stay in place, and the next getInputStream reopens
	 * the file.
	 */
	@Override
	public void close() {
		IOUtils.closeQuietly(zipInputStream);
		zipInputStream = null;
	}

	@Override
	public boolean exists(String path) {
		boolean result = entryNames.contains(path);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * This method for zip searches for every entry, that starts with the
	 * specified name, but one hierarchy level less. Therefore you can't
	 * retrieve all descendants at once. You rather have to scan the entries
	 * top down, e.g.:
	 * <code>
	 * &#160; Collection<String> liveResourcesSubs = idea.getChildren(AbstractContentGroupTypeAttr.XMAPS_LIVE_RESOURCES_NAME);<br>
	 * &#160; Iterator<String> iter = liveResourcesSubs.iterator();<br>
	 * &#160; while (iter.hasNext()) {<br>
	 * &#160; &#160; LOG.debug(idea.getChildren(AbstractContentGroupTypeAttr.XMAPS_LIVE_RESOURCES_NAME
	 * &#160; &#160; &#160;   + '/' + iter.next()));<br>
	 * &#160; }<br>
	 * </code>
	 */
	@Override
	public Collection<String> getChildren(String path) {
		List<String> result = new ArrayList<String>();
		String prefix = path + BasicPFS.NEUTRAL_FILE_SEPARATOR;

		Iterator<String> iter = entryNames.iterator();
		while (iter.hasNext()) {
			String currentEntry = iter.next();
			if (currentEntry.startsWith(prefix)) {
				currentEntry = currentEntry.substring(prefix.length());
				int index = currentEntry.indexOf(BasicPFS.NEUTRAL_FILE_SEPARATOR);
				if (index != -1) {
					currentEntry = currentEntry.substring(0, index);
				}

				// hack for avoiding zero-length child names
				if (currentEntry.length() != 0) {
					result.add(currentEntry);
				}
			}
		}
		return result;
	}

	/**
	 * A null regex accepts every entry with the prefix. Otherwise the whole entry name has to
	 * match, not just part of it.
	 */
	@Override
	public Collection<String> getChildren(String pathPrefix, String pathRegex) {
		List<String> result = new ArrayList<String>();
		Pattern p = null;

		// create the pattern from the path
		if (pathRegex != null) {
			p = Pattern.compile(pathRegex);
		}
		Iterator<String> iter = entryNames.iterator();
		while (iter.hasNext()) {
			String currentEntry = iter.next();

			if (currentEntry.startsWith(pathPrefix)) {
				if (pathRegex == null) {
					result.add(currentEntry);
				} else {
					if (p.matcher(currentEntry).matches()) {
						result.add(currentEntry);
					}
				}
			}
		}
		return result;
	}

	@Override
	public InputStream getInputStreamItemMetadata(String path) throws IOException {
		// metadata files are always valid
		InputStream result = metadataCache.get(path);
		return result;
	}

	/**
	 * get the representation of the current zip input stream
	 *
	 * @return the representation of the input stream
	 */
	private ZipInputCache getZipInputCache() throws IOException {
		// The soft reference may have been cleared under memory pressure. In that case the stream
		// is rebuilt and entries up to currentIndex are cached again.
		ZipInputCache result = zipInputCache.get();
		if (result == null) {
			result = resetStream();
		}
		return result;
	}

	/**
	 * just reads zip entries in a separate cache for later retrieval
	 *
	 * @throws FileNotFoundException if zip file has disapperared
	 * @throws IOException
	 */
	public ZipInputCache resetStream() throws FileNotFoundException, IOException {
		int steps = currentIndex;

		logger.debug("reset {}", new Object[] { steps });
		currentIndex = -1;
		IOUtils.closeQuietly(zipInputStream);
		zipInputStream = new ZipInputStream(DSIOMonitorUtils.newInputStream(file));
		resultInputStream = new UnclosableInputStream(zipInputStream);
		// avoid skipping ( more than 32 )
		while (steps > 32) {
			// only skip, don't do anything else
			zipInputStream.getNextEntry();
			currentIndex++;
			steps--;
		}

		ZipInputCache result = zipInputCache.get();
		if (result == null) {
			result = new ZipInputCache();
		}
		while (steps > -1) {
			ZipEntry entry = zipInputStream.getNextEntry();
			result.add(entry.getName(), zipInputStream);
			currentIndex++;
			steps--;
		}
		// Stored in a fresh reference so a cache that was just rebuilt is held again.
		zipInputCache = new SoftReference<ZipInputCache>(result);

		return result;
	}

	/**
	 * get the list of all entry names in the zip file
	 *
	 * @return a list of entry names
	 */
	public List<String> getEntryNames() {
		return entryNames;
	}

}
