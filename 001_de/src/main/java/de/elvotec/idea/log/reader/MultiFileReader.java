package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.map.LRUMap;

/**
 * Verarbeitet Log-Dateien, die in einem Log-Verzeichnis stehen.
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MultiFileReader implements LogReaderConstants {

	// liste der dateien, in denensich die log-informationen befinden sollen
	private List<File> files;

	// file deren daten aktuell gelesen werden
	private File currentFile;

	// aktueller zeilenindex ueber alle dateien
	private int currentLine;

	// der encoding-key
	private String encoding;

	// liste mit aufsteigenden zeilennummern, die den dateien zugeordnet sind
	// und aufsteigend sind!
	private List<LinesPerFile> fileMapping;

	// gesamt anzahl aller zeilen der log-dateien
	private int totalLines;

	// erste zeilennr der aktuellen datei innerhalb aller dateien
	private int lastPosition;

	// hat kein 'getter'!
	protected VirtualPageReader pageReader;

	// Blockweises Anspringen von Logdateien, die mehr als ein gewissen Anzahl von Logzeilen beinhalten
	private int pageSize;

	// Caching der gelesenen Daten
	private SoftReference<LRUMap> cache = new SoftReference<>(new LRUMap(LINE_CACHE_SIZE));

	/**
	 * Initialisiert den MultiFileReader damit er sich auf das bekannte
	 * Dateiformat stuetzen kann.
	 * 
	 * @param pageSize
	 */
	public MultiFileReader(final int pageSize, final String encoding, final List<File> files) {
		this.pageSize = pageSize;
		this.encoding = encoding;
		this.files = files;
		fileMapping = new ArrayList<>();
	}

	public MultiFileReader(final int pageSize, final List<LinesPerFile> fileMapping, final String encoding, final VirtualPageReader reader) {
		this.pageSize = pageSize;
		this.encoding = encoding;
		this.fileMapping = fileMapping;
		files = null;
		pageReader = reader;
	}
	
	/**
	 * Hole aktuellen Cache
	 * 
	 */
	private LRUMap getCache() {
		LRUMap current = cache.get();
		if(current != null){
			return current;
		}else{
			LRUMap map = new LRUMap(LINE_CACHE_SIZE);
			cache = new SoftReference<>(map);
			return map;
		}
	}
	
	/**
	 * Scannt alle dateien und erstellt das file-mapping Dient als
	 * vorbereitung um im reader-verfahren zu wissen, nach welcher seite auf
	 * welche datei zugegriffen werden muss.
	 * 
	 * @throws IOException
	 */
	public void scanFiles() throws IOException {
		// zaehler der zeilen in allen bisher besuchten dateien
		int totalNumber = 0;
		// Throws if files is null, which is the case for readers built from a file mapping.
		Iterator<File> iter = files.iterator();

		// alle zur verfuegung stehenden dateien im verzeichnis durchlaufen
		while (iter.hasNext()) {
			// Each file gets a fresh reader with no paging, so open() only counts lines.
			pageReader = new VirtualPageReader(pageSize);
			// datei durchlaufen
			File file = iter.next();
			// zaehlt lesbare zeilen (sind nicht alle!)
			pageReader.setFile(file);
			pageReader.setEncoding(encoding);
			pageReader.open();

			// der file-mapping
			fileMapping
					.add(new LinesPerFile(totalNumber, pageReader.getReadableLines(), file.getAbsolutePath(), file.lastModified()));
			// Example: with files of 120 and 80 lines, the start lines are 0 and 120, and the
			// total is 200.
			totalNumber += pageReader.getReadableLines();

			pageReader.close();
			pageReader = null;
		}
		
		totalLines = totalNumber;
	}

	/**
	 * Scannt jedesmal nur das RDE-log
	 * @param readerListener
	 */
	public int scanRdeOnly(FileReaderListener readerListener) throws IOException {

		pageReader = new VirtualPageReader(pageSize);
		
		// datei durchlaufen
		pageReader.setFile(files.get(files.size() - 1));
		pageReader.setEncoding(encoding);
		pageReader.open();
		// The first open counts lines without paging. The reader is then reset and reopened with
		// paging on, so the page positions get built.
		pageReader.close();
		pageReader.reset();
		pageReader.setPaging(true);
		pageReader.open();
		
		readerListener.setPageReader(pageReader);

		return pageReader.getReadableLines();
	}

	/**
	 * @param files
	 *            The files to set.
	 */
	public void setFiles(final List<File> files) {
		this.files = files;
	}

	/**
	 * @return Returns the currentLine.
	 */
	public int getCurrentLine() {
		return currentLine;
	}

	/**
	 * @param currentLine
	 *            The currentLine to set.
	 */
	public void setCurrentLine(final int currentLine) {
		this.currentLine = currentLine;
	}

	protected String getNextLine(FileReaderListener readerListener) throws IOException {
		// Bei gleichen Eintraegen optimiert access innerhalb des LRUMap's
		String line = (String) getCache().get(currentLine);
		
		if (line != null) {
			// Treffer im Cache zaehlen
			readerListener.incCacheCount();
			return line;
		} else {

			// After a reset the file is null, so a new reader is made and handed to the listener.
			if ((pageReader == null) || (pageReader.getFile() == null)) {
				pageReader = new VirtualPageReader(pageSize);
				readerListener.setPageReader(pageReader);
			}

			currentFile = pageReader.getFile();
			if (!isFileUpToDate()) {
				pageReader.reset();

				// bestimme aktuell richtige datei aus fieleMapping
				Iterator<LinesPerFile> iter = fileMapping.iterator();
				// Throws if fileMapping is empty.
				LinesPerFile entry = iter.next();

				// bis der richtige wert getroffen wird:
				int value = entry.getLine();
				LinesPerFile last = entry;
				// This walks forward until it reaches the first file whose start lies past
				// currentLine. last then holds the file before it.
				while (currentLine >= value && iter.hasNext()) {
					last = entry;
					entry = iter.next();
					value = entry.getLine();
				}

				LinesPerFile result = null;
				// soll in der letzten datei gearbeitet werden?
				if (!iter.hasNext() && currentLine >= value) {
					result = entry;
				} else {
					result = last;
				}

				lastPosition = result.getLine();
				currentFile = new File(result.getFileName());

				pageReader.setFile(currentFile);
				pageReader.setEncoding(encoding);
				pageReader.setPaging(true);
				pageReader.open();
			}
			
			// This turns the global index into a line within the file. Example: global 130 in a
			// file starting at 120 gives 10.
			pageReader.setCurrentLine(currentLine - lastPosition);
			String result = pageReader.getNextLine();
			// Null results are not cached, so a line past the end is read again each time.
			if(result != null){
				getCache().put(currentLine, result);
			}

			return result;
		}
	}

	/**
	 * @return Returns the encoding.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @return Returns the fileMapping.
	 */
	public List<LinesPerFile> getFileMapping() {
		return fileMapping;
	}

	/**
	 * @return Returns the totalLines. Wird vorher durch {@link #scanFiles()}
	 *         gesetzt
	 */
	public int getTotalLines() {
		return totalLines;
	}

	/**
	 * Stimmt count der zeilen innerhalb der aktuellen datei ?
	 * 
	 * @return boolean: <code>true</code> wenn zeilennummer und dateistand
	 *         uebereinstimmen; <code>false</code> ist so zu verstehen, dass
	 *         die gegeben zeilennummer zu keiner datei passt
	 */
	private boolean isFileUpToDate() {
		// bedingungen: currentLine muss zwischen initalFileLine der aktuellen
		// datei und [inital...] von der nachfolgenden datei liegen oder, wenn
		// keine weitere vorhanden ist, fuer groessere linecounts!

		if (currentFile != null) {
			Iterator<LinesPerFile> iter = fileMapping.iterator();

			// die aktuelle position ist valide auf die aktuelle datei?
			LinesPerFile item;

			// bis zur richtigen position iterieren
			while (iter.hasNext()) {
				item = iter.next();
				if (item.getLine() == lastPosition) {
					break;
				}
			}

			// basis positionen ermittelt: finde obere grenze ...
			if (iter.hasNext()) {
				item = iter.next();
				int max = item.getLine();

				// The file is current only while lastPosition <= currentLine < the next file's
				// start.
				if (currentLine >= max || currentLine < lastPosition) {
					return false;
				}
			} else {
				// The last file has no upper bound.
				if (currentLine >= lastPosition) {
					return true;
				} else {
					return false;
				}
			}

		} else {
			// wenn keine datei gesetzt ist, dann dateistand 'false'
			return false;
		}

		return true;
	}

	public int getCurrentIndex() {
		return currentLine;
	}

	/**
	 * @return Returns the currentFile.
	 */
	public File getCurrentFile() {
		return currentFile;
	}

	/**
	 * @param currentFile
	 *            The currentFile to set.
	 */
	public void setCurrentFile(File currentFile) {
		this.currentFile = currentFile;
	}

	/**
	 * @return Returns the lastPosition.
	 */
	public int getLastPosition() {
		return lastPosition;
	}

	/**
	 * @param lastPosition
	 *            The lastPosition to set.
	 */
	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}

	/**
	 * Cache explizit loeschen
	 */
	public void deleteCache(){
		// After this, the next getCache() call creates a new map.
		cache.clear();
	}

}
