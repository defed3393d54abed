package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.VirtualFileReader;
import de.elvotec.idea.log.Console;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.collections.map.LRUMap;

/**
 * Ein FileReader, der zusaetzlich die Moeglichkeit anbietet, innerhalb der
 * Datei paging zu verwenden Halb virtuell: der reader ist auf eine
 * bestimmte seite gesprungen und liest ab dort so viele zeile, wie der
 * eingestellte seitenumfang vorsieht kommt also erst zum tragen, wenn
 * 'scanLines()' gemacht wurde.
 * 
 */
@RevisionInfo(revision = "$Revision: 66430 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VirtualPageReader extends VirtualFileReader implements LogReaderConstants {
	
	// zaehler aller lesbaren zeilen im file
	private int readableLines;

	// gesamte seitenumbruch-size und der bereich eines segments
	private int pageSize;
	
	// Hilfsobjekt, welches die position und extension jeder seite haelt
	private List<PagePosition> pagePositions;

	// boolen, der den paging-lese-mechanismus an or abstellt.
	private boolean isPaging;

	// liefert zum virtual scroll die daten aus der aktuellen seite
	private String[] cachedLines = null;
	
	// nummer der aktuellen ueber 'cachedLines' im zugriff befindlichen page
	private int lastPage;
	
	// Cache für Paging-Abschnitt und last visible Page line number
	private SoftReference<LRUMap> cache = new SoftReference<>(new LRUMap(2));

	/**
	 * Standard-init mit eigener pagingsize.
	 * 
	 * @param pageSize
	 */
	public VirtualPageReader(int pageSize) {
		this.pageSize = pageSize;
		pagePositions = new ArrayList<>();
		isPaging = false;
		lastPage = -1;
	}

	/**
	 * Zuruecksetzen.
	 * 
	 * @throws IOException
	 */
	public void reset() throws IOException {
		// This closes the source and drops the page positions. The file stays set, and
		// readableLines is kept.
		super.close();
		pagePositions.clear();
	}

	@Override
	public void scan() throws IOException {
		if (isPaging) {
			scanPages();
		} else {
			scanLines();
		}
	}
	
	/**
	 * scannt das file und bestimmt readable lines.
	 * 
	 * @throws IOException
	 */
	private void scanLines() throws IOException {
		if (getSrc() == null) {
			return;
		}

		// aktuelle position im file
		long currentPosition = 0;
		// liest momentan eine zeile?
		boolean inLine = false;

		// die gesamtlaenge des files
		long length = getFile().length();

		// anzahl aller lesbaren zeilen
		int counter = 0;
		byte b;

		try {
			for (;;) {
				b = nextByte();

				// A last byte with no newline still ends a line, so the final unterminated line is
				// counted. Runs of \r and \n count only once.
				if (b == '\n' || b == '\r' || currentPosition + 1 == length) {
					if (inLine) {
						counter++;
					}
					inLine = false;
					currentPosition++;
				} else {
					currentPosition++;
					inLine = true;
				}
			}

		}catch (EOFException eof) {
			// The loop ends only when nextByte hits end of file.
			eof.printStackTrace(Console.ignore);
		}

		// ZAEHLT DIE DATEN, OB NUN VALIDE ODER NICHT!
		readableLines = counter;
	}

	/**
	 * scannt das file und bestimmt die exakten positionen aller segmente.
	 * 
	 * @throws IOException
	 */
	private void scanPages() throws IOException {
		if (getSrc() == null) {
			return;
		}

		// position auf dem anfang der letzen seite:
		long lastPosPage = 0;
		// aktuelle position im file
		long currentPosition = 0;
		// liest momentan eine zeile?
		boolean inLine = true;
		// anzahl aller lesbaren zeilen
		int counter = 0;
		byte b;

		try {
			for (;;) {
				b = nextByte();

				if (b == '\n' || b == '\r') {

					if (inLine) {
						counter++;
						// Every pageSize lines closes one page. Example: with pageSize 100, the
						// 100th line ends page 0.
						if (counter % pageSize == 0) {
							// reine tiefe der seite
							int blockLength = (int) (currentPosition - lastPosPage);
							PagePosition pos = new PagePosition(lastPosPage, blockLength);
							// merken
							pagePositions.add(pos);
							// start pos der folgeseite
							lastPosPage = currentPosition;
						}
					}
					// keine Zeile
					inLine = false;
					currentPosition++;
					if (counter % pageSize == 0) {
						// The next page starts after the newline byte that ends the page.
						lastPosPage++;
					}
				} else {
					currentPosition++;
					inLine = true;
				}
			}

		}catch (EOFException eof) {
			eof.printStackTrace(Console.ignore);

			// tiefe der letzten seite = aktuelle bis zum ende der datei!
			int blockLength = (int) (currentPosition - lastPosPage);

			// letzte seite ans ende adden
			PagePosition pos = new PagePosition(lastPosPage, blockLength);
			pagePositions.add(pos);
		}

	}

	/**
	 * Liest die gegebene seite und zerlegt sie in einzelne zeilen.
	 * 
	 * @param page
	 * @throws IOException
	 */
	protected void scanOnePage(PagePosition page) throws IOException {
		if (getSrc() == null) {
			return;
		}

		// start pos
		long pos = page.pos;
		// reine tiefe der seite
		int length = page.length;
		// temp read buffer
		byte[] pageBuff = new byte[length];
		// positioniere auf seite
		getSrc().seek(pos);
		// lese seite
		getSrc().readFully(pageBuff);

		// finde trenner
		String readLines = new String(pageBuff, ENCODING);
		// Empty lines produce no token, so the offsets inside a page skip them.
		StringTokenizer tokenizer = new StringTokenizer(readLines, "\n\r");

		// Each call reads the whole page again; lastPage is only recorded.
		cachedLines = new String[tokenizer.countTokens()];
		int count = 0;
		while (tokenizer.hasMoreTokens()) {
			cachedLines[count] = tokenizer.nextToken();
			count++;
		}
	}

	/**
	 * Liefert die zeile zur aktuellen zeilennummer aus der zugehoerigen seite.
	 */
	@Override
	public String getNextLine() throws IOException, UnsupportedEncodingException {
		// aktuelle seite
		int page = getCurrentLine() / pageSize;

		// position innerhalb seite
		int offset = getCurrentLine() % pageSize;
		String result;
		if (pagePositions.size() > page && page >= 0) {
			PagePosition lp = pagePositions.get(page);
			
			getSrc().seek(lp.pos);
			
			// cache this page
			scanOnePage(lp);
			lastPage = page;

			// gib nur die position der aktuellen seite zurueck.
			if (offset < 0 || cachedLines.length <= 0) {
				result = null;
			} else if (offset < cachedLines.length) {
				result = cachedLines[offset];
			} else {
				// An offset past the page's last line gives back the last line.
				result = cachedLines[cachedLines.length - 1];
			}

			return result;
		}else{
			return null;
		}
	}

	public int getReadableLines() {
		return readableLines;
	}

	/**
	 * @return Anzahl der bekannten seiten
	 */
	public int getPageCount() {
		return pagePositions.size();
	}

	public boolean isPaging() {
		return isPaging;
	}

	public void setPaging(boolean isPaging) {
		this.isPaging = isPaging;
		// Changing the mode asks the base reader to reset the file, so the next open rescans.
		setFileReset(true);
	}

	/**
	 * haelt die position und die 'reiche' einer seite innerhalb der datei.
	 * 
	 */
	@RevisionInfo(revision = "$Revision: 66430 $", name = "$Name: 16.0.0.687_201612052302 $")
	public static class PagePosition {

		private long pos = 0;

		// Laenge der Seite in Bytes
		private int length = 0;
		
		PagePosition(long pos, int length) {
			super();
			this.pos = pos;
			this.length = length;
		}

		@Override
		public String toString() {
			StringBuffer buff = new StringBuffer();
			buff.append("PagePosition: ");
			buff.append("pos = " + pos + ", ");
			buff.append("length = " + length);

			return buff.toString();
		}
	}

	public List<PagePosition> getPagePositions() {
		return pagePositions;
	}

}
