package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VirtualTableReader extends MultiFileReader implements IVirtualTableReader, LogReaderConstants {

	// Überschrift über Tabelle
	private String[] tableHeader;
	
	// Die Spaltenanzahl (inkl. Spalten 'no' und 'logfile')
	private int columnCount;

	// Zeilenfilter
	private FilterChain lineFilter;
	
	// Anzahl geflterter Daten 
	private int filteredLines;
	
	// Spaltenfilter
	private List<FilterChain> columnFilters;
	
	// Freitextsuche
	private StringCriteria textSearch;
	
	// Abbruchflag
	private Interruptable interruptable = new Interruptable(false, 0L);
	
	/**
	 * Konstruktor
	 * 
	 * @param pageSize
	 * @param encoding
	 * @param files
	 */
	public VirtualTableReader(final int pageSize, final String encoding, final List<File> files) {
		super(pageSize, encoding, files);		
		filteredLines = 0;
	}

	/**
	 * Konstruktor - Bei rde-only Operationen
	 * 
	 * @param pageSize
	 * @param fileMapping
	 * @param encoding
	 * @param reader
	 */
	public VirtualTableReader(final int pageSize, final List<LinesPerFile> fileMapping, 
			final String encoding, final VirtualPageReader reader) {
		
		super(pageSize, fileMapping, encoding, reader);		
		columnCount = -1;
		
		filteredLines = 0;		
	}

	/**
	 * Konstruktor 
	 * 
	 * @param pageSize
	 * @param fileMapping
	 * @param encoding
	 * @param columnCount
	 * @param reader
	 */
	public VirtualTableReader(final int pageSize, final List<LinesPerFile> fileMapping,
			final String encoding, final int columnCount, final VirtualPageReader reader) {
		
		super(pageSize, fileMapping, encoding, reader);
		
		this.columnCount = columnCount;
		
		filteredLines = 0;		
	}
	
	/**
	 * Zeile suchen.
	 * 
	 * @return TableLine
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	@Override
	public TableLine getNextTableLine(int number, FileReaderListener readerListener) throws UnsupportedEncodingException, IOException {
		
		// Wenn Freitextsuchefilter aktiv, dann bezueglich vorhanden sein eines Wortes filterChain aktivieren
		if(textSearch != null){
			if(lineFilter == null){
				lineFilter = new FilterChain();
			}
			
			// The text search joins the line filter for a single call only.
			lineFilter.add(textSearch);	
		}
		
		TableLine result = getFilteredLine(number, readerListener);
		
		if(textSearch != null){
			// Danach wieder frei von stringCriteria machen
			lineFilter.remove(textSearch);
			
			// Clearing it here means callers must set it again before each search.
			textSearch = null;		
		}
		
		return result;
	}
	

	/**
	 * Nur matchende Zeile liefern. Nicht matchende Zeilen werden in Leserichtung
	 * uebersprungen.
	 * 
	 * @return TableLine
	 */
	private TableLine getFilteredLine(int number, FileReaderListener readerListener) throws IOException  {
		setCurrentLine(number);
		
		TableLine line = null;				

		// Gefilterte Zeile muss noch auf Spaltefilter gefiltert werden
		boolean filtered;
		
		do {
			filtered = false;
			
			String nextLine = getNextLine(readerListener);

				// fertig mit lesen
			if(nextLine == null){
				return line;
			}
				// filter, wenn not null
				if(lineFilter == null || lineFilter.isEmpty() || lineFilter.matches(nextLine)) {
					line = getTableLine(nextLine, readerListener);
					
					// Pruefe auf matchen der Zeile auf der Spaltenfilter
					if ((line.size() != columnCount && columnFiltersActive()) || (line.size() == columnCount && !columnMatches(line))) {
						line = null;
						
						filteredLines++;
 						
						// A skipped line moves the reader one step in the listener's reading
						// direction and keeps the listener's index in sync.
						int mod = readerListener.isNextDirection() ? 1 : -1;
						setCurrentLine(getCurrentLine() + mod);
						readerListener.setCurrentIndex(readerListener.getCurrentIndex() + mod);
						
						filtered = true;	
					}	
				} else {
					line = null;
					
					filteredLines++;

					int mod = readerListener.isNextDirection() ? 1 : -1;
					setCurrentLine(getCurrentLine() + mod);
					readerListener.setCurrentIndex(readerListener.getCurrentIndex() + mod);
					
					filtered = true;
				}
			
		} while (filtered && !interruptable.isCancelled());
		
		return line;
	}

	/**
	 * Feststellen, ob der Spaltenfilter aktiv ist
	 * 
	 * @return boolean
	 */
	private boolean columnFiltersActive() {

		// This throws unless setColumnFilters was called first.
		for (int i = 0; i < columnFilters.size(); i++) {
			FilterChain chain = columnFilters.get(i);

			if (!chain.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Pruefe, ob die Zeile matcht.
	 * 
	 * @return boolean
	 */
	private boolean columnMatches(TableLine line) {
		
		if (!(line instanceof LogLine)) {
			// entspricht nicht dem filter
			return false;
		}

		LogLine logLine = (LogLine) line;
		// activ FilterCHain
		for (int i = 0; i < columnFilters.size(); i++) {
			
			FilterChain chain = columnFilters.get(i);

			// The filter index i is used directly as the LogLine column index.
			if (!chain.isEmpty() && !chain.matches(logLine.get(i))) {
				// entspricht nicht dem filter
				return false;
			}
		}

		// matcht allen Filtern
		return true;
	}

	/**
	 * Wandelt eine gelesene Zeile in eine TableLine um.
	 * 
	 * @return TableLine
	 */
	private TableLine getTableLine(String nextLine, FileReaderListener readerListener) {
		if (nextLine == null) {
			return new LogLine();
		} else if (nextLine.startsWith(LOG_COMMENT_MARKER)) {
			// Kommentar-Zeile; die Feld-Deklaration enthaelt die Spaltennamen
			if (!readerListener.isFieldDeclarationExisting() && 
					nextLine.startsWith(LOG_COMMENT_MARKER + LOG_FIELDS_DECLARATION)) {

				StringTokenizer t = new StringTokenizer(nextLine);
				
				// Anzahl der Spalten +1 für No-Spalte + 1 für logfile-column
				columnCount = t.countTokens() - 1 + 2;
				
				tableHeader = new String[columnCount];
				tableHeader[0] = "no";

				t.nextToken();
				int counter = 1;

				while (t.hasMoreTokens()) {
					tableHeader[counter] = t.nextToken();
					counter++;
				}

				// Spaltenname für Extradatei setzen
				tableHeader[tableHeader.length - 1] = "logfile";
				
				readerListener.setColumnCaption(tableHeader);
				readerListener.setFieldDeclarationExisting(true);
			}
			// Line numbers are global and 1-based. They need currentFile, which getNextLine set.
			return new CommentLine(getCurrentLine() + 1, getCurrentFile().getName(), nextLine);

		} else {

			// Bei bekannter Spaltenanzahl koennen Zeilen unvollstaendig sein
			if (columnCount != -1 ) {
				readerListener.setPossibleIncorrectLines(true);
			}

			// Repeated or trailing ';' produce no empty cells, so a row can have fewer cells than
			// the header.
			StringTokenizer tErr = new StringTokenizer(nextLine, ";");
			
			LogLine logLine = new LogLine(getCurrentLine() + 1, getCurrentFile().getName());
			
			while (tErr.hasMoreTokens()) {
				String token = tErr.nextToken();
				logLine.add(token);
			}

			return logLine;
		}
	}
	
	public String[] getTableHeader() {
		return tableHeader;
	}

	@Override
	public void setLineFilter(FilterChain lineFilter) {
		this.lineFilter = lineFilter;
	}

	@Override
	public int getFilteredLines() {
		return filteredLines;
	}

	public List<FilterChain> getColumnFilters() {
		return columnFilters;
	}

	@Override
	public void setColumnFilters(List<FilterChain> columnFilters) {
		this.columnFilters = columnFilters;
	}

	public Criteria getTextSearch() {
		return textSearch;
	}

	@Override
	public void setTextSearch(StringCriteria textSearch) {
		this.textSearch = textSearch;
	}

	@Override
	public void setInterruptable(Interruptable interruptable) {
		this.interruptable = interruptable;
	}

	@Override
	public void setFilteredLines(int lines) {
		this.filteredLines = lines;
	}
	
}
