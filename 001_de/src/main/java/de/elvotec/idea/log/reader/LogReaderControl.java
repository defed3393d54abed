/*
 * Pages through a directory of log files as a table: it keeps a file mapping of line counts per
 * file, the page of table lines now shown, and the index where that page starts, and moves this
 * window forward or backward. refreshFileMapping rescans when the modification time of the log
 * directory or of rde.log changes. getLogLines then reads a page through a VirtualTableReader in
 * the current direction, applying line filters, column filters and a text search, and turns the
 * direction when it reaches either end. The navigation methods mainly set currentIndex,
 * nextDirection and takeCache, and some of them rescan; the page itself is read on the next
 * getLogLines call. Column state (header, tableInfo, tableInfoConfig) is built from the first page
 * or from an LRU map, and column moves go through ShiftList.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.FileFilterUtil;
import de.elvotec.liveserver.utils.FileHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Holds all view state in fields and passes itself as the FileReaderListener to the reader's
 * getNextTableLine and scanRdeOnly calls.
 */
@RevisionInfo(
   revision = "$Revision: 61735 $",
   name = "$Name: 16.0.0.687_201612052302 $"
)
public class LogReaderControl implements LogReaderConstants, ILogReaderControl, FileReaderListener {
   private static final long serialVersionUID = 1L;
   /**
    * Built lazily by prepareLineFetching and reused across pages; refreshFileMapping sets it to
    * null after each scan, so the next fetch builds a fresh reader over the new mapping.
    */
   private transient IVirtualTableReader reader;
   /**
    * Line counts per file in scan order; scanDirectory appends rde.log last, and
    * computeNewTotalLines relies on the last entry being rde.log.
    */
   private List<LinesPerFile> fileMapping;
   /**
    * Sum of the line counts in fileMapping.
    */
   private int totalLines;
   private StringCriteria criteria;
   private String searchText;
   /**
    * Zero-based start of the page when reading forward and the exclusive end when reading
    * backward; after each read it is reset to the first cached line's number minus one.
    */
   private int currentIndex;
   /**
    * Position inside lineCache, not a log line number.
    */
   private int selectedLine;
   private String logLevel;
   private String logCategory;
   /**
    * tableInfo holds the columns as shown, and tableInfoConfig is the list that the column-move
    * methods edit.
    */
   private ShiftList<TableInfoEntry> tableInfo;
   private ShiftList<TableInfoEntry> tableInfoConfig;
   /**
    * The current page in ascending line order; backward reads insert at index 0 to keep that
    * order.
    */
   private List<TableLine> lineCache;
   private int linesPerPage;
   private List<FilterItem> filters;
   private List<FilterItem> initialFilters;
   private String[] tableHeader;
   private FilterChain lineFilters;
   private List<FilterChain> columnFilters;
   /**
    * Lines hidden by filters, taken from the reader on the first forward read after computeFilter;
    * used as the lower bound for the start of the log.
    */
   private int filteredLines;
   /**
    * Hidden-line count recorded when a backward read reaches the last line; computeLastNext
    * subtracts it from totalLines.
    */
   private int filteredLinesAtEnd;
   /**
    * A SoftReference from setPageReader, demoted to a WeakReference by allowMemory; the raw type
    * is why getPageReaderReference checks the referent with instanceof.
    */
   private transient Reference pageReader;
   /**
    * Given to the reader before each fetch and read back after it, so the next fetch resumes where
    * the reader stopped.
    */
   private int lastPosition;
   /**
    * Shared with the reader by allowMemory; the page loops stop as soon as it reports cancelled.
    */
   private Interruptable interruptable;
   private String popupOpen;
   private int currentItem;
   private long logDirLastModified;
   private long rdeLastModified;
   /**
    * Column name mapped to "yes" for visible columns, with a pending page size; both are applied
    * by the next getLogLines and then cleared, and -1 means no page size is pending.
    */
   private Map<String, String> lruMap;
   private int lruTabSize;
   private boolean searchActive;
   /**
    * When true, getNextLogLines and getPreviousLogLines do nothing, so getLogLines returns the
    * cached page again.
    */
   private boolean takeCache;
   private boolean detailOpen;
   private boolean nextDirection;
   /**
    * filterChange is consumed by the first forward read after computeFilter; filterChange4PrevCalc
    * makes computeFirstPrev return false once.
    */
   private boolean filterChange;
   private boolean filterChange4PrevCalc;
   private boolean fieldDeclarationExisting;
   private boolean possibleIncorrectLines;
   private boolean backAfterFailedSearch;
   private boolean alreadyTurned;
   private boolean newFilterInserted;
   private int cacheCount;

   /**
    * Starts with no mapping, 100 lines per page, forward direction and no pending LRU data.
    */
   public LogReaderControl() {
      this.logDirLastModified = 0L;
      this.rdeLastModified = 0L;
      this.criteria = null;
      this.searchText = "";
      this.searchActive = false;
      this.currentIndex = 0;
      this.selectedLine = 0;
      this.takeCache = false;
      this.detailOpen = false;
      this.logLevel = "";
      this.logCategory = "";
      this.tableInfo = new ShiftList<>();
      this.tableInfoConfig = null;
      this.lineCache = new ArrayList<>();
      this.linesPerPage = 100;
      this.filters = new ArrayList<>();
      // One empty filter row, so the filter form starts with a row.
      this.filters.add(new FilterItem());
      this.initialFilters = null;
      this.lineFilters = new FilterChain();
      this.columnFilters = new ArrayList<>();
      this.filteredLines = 0;
      this.filteredLinesAtEnd = 0;
      this.nextDirection = true;
      this.filterChange = false;
      this.filterChange4PrevCalc = false;
      this.pageReader = null;
      this.lastPosition = 0;
      this.fieldDeclarationExisting = false;
      this.possibleIncorrectLines = false;
      this.backAfterFailedSearch = false;
      this.interruptable = new Interruptable(false, 0L);
      this.popupOpen = "false";
      this.currentItem = 1;
      this.cacheCount = 0;
      this.alreadyTurned = false;
      this.newFilterInserted = false;
      this.lruMap = null;
      this.lruTabSize = -1;
   }

   /**
    * Stored only; getLogLines applies the page size before reading and the column visibility after
    * reading.
    */
   public void setLRUinfo(Map<String, String> aLruMap, int aLruTabSize) {
      this.lruMap = aLruMap;
      this.lruTabSize = aLruTabSize;
   }

   /**
    * Rescans only when the directory time or rde.log's time differs from the times recorded by
    * scanDirectory; any exception is printed to Console.ignore.
    */
   public void refreshFileMapping() {
      try {
    	 File logDir = FileNames.getLogDir();
    	 File rde = new File(FileNames.getLogDir(), "rde.log");
         if(logDir.lastModified() != this.logDirLastModified || rde.lastModified() != this.rdeLastModified) {
            List<File> fileList;
            // Fast path when only rde.log changed and the view is at the end: for example, with
            // 500 lines, a page of 100 and a forward start at 400, 400 + 100 == 500, so only
            // rde.log is recounted. Backward reading counts as at the end when currentIndex equals
            // totalLines.
            if(logDir.lastModified() == this.logDirLastModified && rde.lastModified() != this.rdeLastModified && this.currentIndex + (this.nextDirection?this.linesPerPage:0) == this.totalLines) {
               fileList = this.scanDirectory();
               // This reader only counts lines and is dropped right after, so it never serves a
               // page.
               this.reader = new VirtualTableReader(50, "ISO-8859-1", fileList);
               this.computeNewTotalLines(this.reader.scanRdeOnly(this));
               this.reader = null;
            } else {
               // Full rescan: the mapping and totalLines are replaced by the reader's new counts.
               fileList = this.scanDirectory();
               this.reader = new VirtualTableReader(50, "ISO-8859-1", fileList);
               this.reader.scanFiles();
               this.fileMapping = this.reader.getFileMapping();
               this.totalLines = this.reader.getTotalLines();
               this.reader = null;
            }

         }
      } catch (Exception e) {
         e.printStackTrace(Console.ignore);
      }
   }

   /**
    * Overwrites the count of the last entry (rde.log) and sums all counts again; the update clause
    * adds each entry after next() returns it. Example: counts 300, 200, 50 with newRde 80 give
    * 580. This needs a mapping from an earlier full scan.
    */
   private void computeNewTotalLines(int newRde) {
      LinesPerFile current = null;
      LinesPerFile rde = this.fileMapping.get(this.fileMapping.size() - 1);
      rde.setNumberOfLines(newRde);
      this.totalLines = 0;

      for(Iterator<LinesPerFile> iter = this.fileMapping.iterator(); iter.hasNext(); this.totalLines += current.getNumberOfLines()) {
         current = iter.next();
      }

   }

   /**
    * Resolves the selected cached line's file name against the log directory; a page must be
    * loaded and selectedLine must lie within it.
    */
   public File getCurrentFile() {
      TableLine line = this.lineCache.get(this.selectedLine);
      File file = new File(FileNames.getLogDir(), line.getFileName());
      return file;
   }

   /**
    * Records the directory time even when the directory is missing. Matching rde_*.log files come
    * in listFiles order, and rde.log is added last whether or not it exists.
    */
   private List<File> scanDirectory() {
      List<File> fileList = new ArrayList<>();
      File logDir = FileNames.getLogDir();
      this.logDirLastModified = logDir.lastModified();
      if(logDir.exists()) {
    	 File[] files = FileHandler.decorate(logDir).listFiles((FileFilter)getLogFileFilter());
         fileList.addAll(Arrays.asList(files));
         File rde = new File(FileNames.getLogDir(), "rde.log");
         fileList.add(rde);
         this.rdeLastModified = rde.lastModified();
      }

      return fileList;
   }

   /**
    * Order matters: interrupts are cleared, a pending page size is applied, a page is read in the
    * current direction, LRU columns are applied, and short lines are then folded into comments.
    * Returns the live lineCache list.
    */
   public List<TableLine> getLogLines() throws UnsupportedEncodingException, IOException {
      this.interruptable.setInterrupted(false);
      this.alreadyTurned = false;
      if(this.fileMapping != null && !this.fileMapping.isEmpty()) {
         // The page size is applied before reading, so this page already uses it.
         if(this.lruMap != null && this.lruTabSize > -1) {
            this.computeChangeLine(this.lruTabSize);
         }

         if(this.nextDirection) {
            this.getNextLogLines();
         } else {
            this.getPreviousLogLines();
         }

         if(this.lruMap != null) {
            this.setParameterFromLRU();
         }

         // With no header yet, the widest cached line sets the column count, and narrower log
         // lines become comments. Example: lines of 11, 11 and 3 cells give Column_1 to Column_11,
         // and the 3-cell line becomes a CommentLine.
         if((this.tableHeader == null || this.tableHeader.length == 0) && this.lineCache != null && !this.lineCache.isEmpty()) {
            int maxColumnCount = 0;
            ListIterator<TableLine> iter = this.lineCache.listIterator();

            while(iter.hasNext()) {
               int currentColumnCount = iter.next().size();
               if(currentColumnCount > maxColumnCount) {
                  maxColumnCount = currentColumnCount;
               }
            }

            ListIterator<TableLine> iter1 = this.lineCache.listIterator();

            while(iter1.hasNext()) {
               TableLine line = iter1.next();
               if(line instanceof LogLine && line.size() < maxColumnCount) {
                  iter1.set(this.transformToComment((LogLine)line));
               }
            }

            this.createEmergencyHeader(maxColumnCount);
            // Also creates one tableInfo entry and one empty column filter per generated caption.
            this.setColumnCaption(this.tableHeader);
         }

         // Set from outside through setPossibleIncorrectLines; log lines shorter than the header
         // become comments, and the flag is reset so this runs once per setting.
         if(this.possibleIncorrectLines) {
            ListIterator<TableLine> iter = this.lineCache.listIterator();

            while(iter.hasNext()) {
               TableLine line = iter.next();
               if(line instanceof LogLine && line.size() < this.tableHeader.length) {
                  iter.set(this.transformToComment((LogLine)line));
               }
            }

            this.possibleIncorrectLines = false;
         }

         this.cacheCount = 0;
         return this.lineCache;
      } else {
         this.lineCache.clear();
         return this.lineCache;
      }
   }

   /**
    * Joins all cells with no separator into one comment, keeping the line number and file name.
    */
   private CommentLine transformToComment(LogLine line) {
      StringBuilder comment = new StringBuilder();
      String[] cells = line.getCells().toArray(new String[0]);
      int count = cells.length;

      for(int i = 0; i < count; ++i) {
         String s = cells[i];
         comment.append(s);
      }

      return new CommentLine(line.getNumber(), line.getFileName(), comment.toString());
   }

   /**
    * Names columns Column_1 to Column_n and marks the field declaration as existing.
    */
   private void createEmergencyHeader(int columnCount) {
      this.tableHeader = new String[columnCount];

      for(int i = 0; i < this.tableHeader.length; ++i) {
         this.tableHeader[i] = "Column_" + (i + 1);
      }

      this.fieldDeclarationExisting = true;
   }

   /**
    * Empties the page and reuses the reader if one exists; otherwise it builds one, passing the
    * header width once a header is known. The page reader passed in may be null if it has been
    * collected.
    */
   private void prepareLineFetching() {
      this.lineCache.clear();
      if(this.reader == null) {
         this.reader = this.tableHeader == null?new VirtualTableReader(50, this.fileMapping, "ISO-8859-1", this.getPageReaderReference()):new VirtualTableReader(50, this.fileMapping, "ISO-8859-1", this.tableHeader.length, this.getPageReaderReference());
      }

      this.reader.setLastPosition(this.lastPosition);
      // The line filter is set only when it has criteria, while column filters are passed every
      // time; the search criteria go in only while a search is active.
      if(!this.lineFilters.isEmpty()) {
         this.reader.setLineFilter(this.lineFilters);
      }

      this.reader.setColumnFilters(this.columnFilters);
      if(this.searchActive) {
         this.reader.setTextSearch(this.criteria);
      }

   }

   /**
    * Reads up to linesPerPage lines from currentIndex. A null from the reader stores nothing and
    * does not advance currentIndex, but it still uses up one turn of the loop.
    */
   public void getNextLogLines() throws UnsupportedEncodingException, IOException {
      if(!this.takeCache) {
         try {
            this.prepareLineFetching();

            for(int i = 0; i < this.linesPerPage; ++i) {
               TableLine logLine = this.reader.getNextTableLine(this.currentIndex, this);
               // The hidden-line count is taken once, right after the first read that follows a
               // filter change.
               if(this.filterChange) {
                  this.filteredLines = this.reader.getFilteredLines();
                  this.filterChange = false;
               }

               // Checked after the read, so a line read while cancelling is dropped.
               if(this.interruptable.isCancelled()) {
                  break;
               }

               if(logLine != null) {
                  this.lineCache.add(logLine);
                  ++this.currentIndex;
               }

               // end reached: fill the page backwards from the last line instead
               if(this.currentIndex >= this.totalLines && !this.alreadyTurned && !this.searchActive) {
                  this.alreadyTurned = true;
                  // the file the reader holds now, as the backward read starts from it
                  this.lastPosition = this.reader.getLastPosition();
                  // Example: with 120 lines, a page of 100 and a start at 50, the end is hit after
                  // 70 lines; the page is then rebuilt backward from the end as a full page.
                  this.currentIndex = this.totalLines;
                  this.nextDirection = false;
                  this.getPreviousLogLines();
                  return;
               }
               // end reached after the page turned at the start: the log is shorter than the page
               if(this.currentIndex >= this.totalLines && !this.searchActive) {
                  break;
               }
            }

            // Saved so that the next fetch continues from the reader's position.
            this.lastPosition = this.reader.getLastPosition();
            if(this.lineCache != null && this.lineCache.size() > 0) {
               TableLine tLine = this.lineCache.get(0);
               // Line numbers are one-based, so the first line's number minus one is its
               // zero-based index.
               this.currentIndex = tLine.getNumber() - 1;
            }
         } catch (FileNotFoundException e) {
            // A file of the mapping is gone: rescan even if the times of the log directory and
            // rde.log look unchanged, as no directory time is -1.
            this.logDirLastModified = -1L;
            this.refreshFileMapping();
            // If totalLines is smaller than linesPerPage, the page starts at 0.
            if(this.currentIndex > this.totalLines - this.linesPerPage) {
               this.currentIndex = Math.max(0, this.totalLines - this.linesPerPage);
            }

            // Reads the page again from the rescanned mapping, going through the LRU and header
            // steps again.
            this.getLogLines();
         }
      }

   }

   /**
    * currentIndex is the exclusive end here and is decremented first, so the first read is the
    * line just before it; each hit is inserted at the front.
    */
   public void getPreviousLogLines() throws UnsupportedEncodingException, IOException {
      if(!this.takeCache) {
         try {
        	--this.currentIndex;
            this.prepareLineFetching();

            for(int i = 0; i < this.linesPerPage; ++i) {
               TableLine logLine = this.reader.getNextTableLine(this.currentIndex, this);
               // True when the read position plus the hidden lines reaches totalLines, that is, at
               // the last line; the hidden count at that point is kept for computeLastNext.
               if(this.currentIndex + 1 + this.reader.getFilteredLines() == this.totalLines) {
                  this.filteredLinesAtEnd = this.reader.getFilteredLines();
               }

               if(this.interruptable.isCancelled()) {
                  break;
               }

               if(logLine != null) {
                  this.lineCache.add(0, logLine);
                  --this.currentIndex;
               }

               // start reached: fill the page forwards from the first line instead
               if(this.currentIndex <= this.filteredLines && !this.alreadyTurned) {
                  this.alreadyTurned = true;
                  // the file the reader holds now, as the forward read starts from it
                  this.lastPosition = this.reader.getLastPosition();
                  this.currentIndex = 0;
                  this.nextDirection = true;
                  this.getNextLogLines();
                  return;
               }
            }

            if(this.lineCache != null && this.lineCache.size() > 0) {
               TableLine tLine = this.lineCache.get(0);
               this.currentIndex = tLine.getNumber() - 1;
            }

            // Saved so that the next fetch continues from the reader's position.
            this.lastPosition = this.reader.getLastPosition();
         } catch (FileNotFoundException e) {
            // A file of the mapping is gone: rescan even if the times of the log directory and
            // rde.log look unchanged, as no directory time is -1.
            this.logDirLastModified = -1L;
            this.refreshFileMapping();
            if(this.currentIndex > this.totalLines - this.linesPerPage) {
               this.currentIndex = Math.max(0, this.totalLines - this.linesPerPage);
            }

            this.getLogLines();
         }
      }

   }

   /**
    * Splits the text into unmarked and marked pieces and always ends with the unmarked remainder.
    * Example: "abcab" with "ab" gives "", "ab"(marked), "c", "ab"(marked), "".
    */
   public List<MarkedText> getMarkedSearchText(String text, String wantedWord) {
      List<MarkedText> result = new ArrayList<>();
      String restText = text;

      while(restText.indexOf(wantedWord) != -1) {
         int startPos = restText.indexOf(wantedWord);
         String before = restText.substring(0, startPos);
         restText = restText.substring(before.length() + wantedWord.length());
         result.add(new MarkedText(before, false));
         result.add(new MarkedText(wantedWord, true));
      }

      result.add(new MarkedText(restText, false));
      return result;
   }

   /**
    * input is one-based. The result is clamped to [0, totalLines - linesPerPage] so a full page
    * fits. If the log is shorter than one page, the start is 0.
    */
   public void computeGotoLine(int input) {
      --input;
      // Rescans only when the target lies past the last full page, where the log may have grown.
      // Example: with 1000 lines and a page of 100, input 950 becomes 949 > 900, so it rescans and
      // clamps to 900.
      if(input > this.totalLines - this.linesPerPage) {
         this.refreshFileMapping();
      }

      int max = Math.max(0, this.totalLines - this.linesPerPage);
      int result;
      // Input 1 and input 2 become 0 and 1 after the decrement; anything below 1 starts at 0.
      if(input < 1) {
         result = 0;
      } else if(input > max) {
         result = max;
      } else {
         result = input;
      }

      // Forward direction with takeCache off, so the next getLogLines reads from here.
      this.currentIndex = result;
      this.selectedLine = 0;
      this.takeCache = false;
      this.nextDirection = true;
   }

   /**
    * input is the new page size; it rescans when the size is larger than the known total.
    */
   public void computeChangeLine(int input) {
      if(input > this.totalLines) {
         this.refreshFileMapping();
      }

      // Only a positive input changes linesPerPage.
      if(input > 0) {
         this.linesPerPage = input;
      } else if(input > this.totalLines) {
         this.linesPerPage = this.totalLines;
      }

      // Pulls the start back so a full page fits. Example: with 250 lines, a start of 200 and a
      // new size of 100, 300 > 250, so the start becomes 150.
      if(this.currentIndex + this.linesPerPage > this.totalLines) {
         this.currentIndex = Math.max(0, this.totalLines - this.linesPerPage);
      }

      this.takeCache = false;
   }

   /**
    * Direction and index are set before the rescan, so if only rde.log changed, the fast path's
    * end test (currentIndex == totalLines when reading backward) matches.
    */
   public void switchToLastIndex() {
      this.nextDirection = false;
      this.currentIndex = this.totalLines;
      this.refreshFileMapping();
      this.selectedLine = 0;
      this.takeCache = false;
   }

   public void switchToNextIndex() {
      if(!this.lineCache.isEmpty()) {
         this.nextDirection = true;
         // The last line's one-based number is the zero-based index of the line after it.
         this.currentIndex = this.lineCache.get(this.lineCache.size() - 1).getNumber();
         // Rescans near the end. Example: with 1000 lines, a page of 100 and a last line of 850,
         // 950 >= 900, so it rescans.
         if(this.currentIndex + this.linesPerPage >= this.totalLines - this.linesPerPage) {
            this.refreshFileMapping();
         }

         this.selectedLine = 0;
         this.takeCache = false;
      }

   }

   /**
    * Keeps currentIndex at the page's first line, so the backward read ends just before the
    * current page.
    */
   public void switchToPreviousIndex() {
      this.selectedLine = 0;
      this.takeCache = false;
      this.nextDirection = false;
   }

   public void switchToFirstIndex() {
      this.currentIndex = 0;
      this.selectedLine = 0;
      this.takeCache = false;
      this.nextDirection = true;
   }

   /**
    * A previous page exists when more lines lie before the start than filters hide; this returns
    * false once after each filter change.
    */
   public boolean computeFirstPrev() {
      if(this.filterChange4PrevCalc) {
         this.filterChange4PrevCalc = false;
         return false;
      } else {
         return this.currentIndex - this.filteredLines > 0;
      }
   }

   /**
    * A short page means the end was reached; otherwise the last line is compared with the last
    * visible line. Example: with 500 lines and 10 hidden at the end, a last line of 490 gives
    * false.
    */
   public boolean computeLastNext() {
      if(this.lineCache.size() < this.linesPerPage) {
         return false;
      } else {
         int size = this.lineCache.size();
         int lastLine = this.totalLines;
         if(size > 0) {
            lastLine = this.lineCache.get(this.lineCache.size() - 1).getNumber();
         }

         return lastLine < this.totalLines - this.filteredLinesAtEnd;
      }
   }

   /**
    * The first column has no previous column, and the last tableInfo entry has no next one.
    */
   public boolean computeFirstPrevCol(int i) {
      return i != 0;
   }

   public boolean computeLastNextCol(int i) {
      return i != this.tableInfo.size() - 1;
   }

   public void setTableInfoConfig(ShiftList<TableInfoEntry> list) {
      this.tableInfoConfig = list;
   }

   public ShiftList<TableInfoEntry> getTableInfoConfig() {
      return this.tableInfoConfig;
   }

   public void setTableInfo(ShiftList<TableInfoEntry> tableInfoConfig) {
      this.tableInfo = tableInfoConfig;
   }

   /**
    * check holds the indices of the checked columns, and every other column becomes hidden; widths
    * are read by position in tableInfoConfig. tableInfoConfig must have no more entries than the
    * header has columns.
    */
   public void updateColumnData(String[] check, String[] width) {
      boolean[] checked = new boolean[this.tableHeader.length];

      for(int i = 0; i < check.length; ++i) {
         checked[Integer.parseInt(check[i])] = true;
      }

      ListIterator<TableInfoEntry> iter = this.tableInfoConfig.listIterator();

      while(iter.hasNext()) {
         TableInfoEntry entry = iter.next();
         int i = iter.previousIndex();
         entry.setVisible(checked[i]);
         if(width != null) {
            entry.setSize(Integer.parseInt(width[i]));
         }
      }

   }

   /**
    * Each column move first stores the submitted visibility and widths, then passes the row to
    * tableInfoConfig.
    */
   public void computeFirstCol(String[] check, String[] width, int row) {
      this.updateColumnData(check, width);
      this.tableInfoConfig.shiftToSecond(row);
   }

   public void computeLastCol(String[] check, String[] width, int row) {
      this.updateColumnData(check, width);
      this.tableInfoConfig.shiftToBeforeLast(row);
   }

   public void computeNextCol(String[] check, String[] width, int row) {
      this.updateColumnData(check, width);
      this.tableInfoConfig.shiftToNext(row);
   }

   public void computePreviousCol(String[] check, String[] width, int row) {
      this.updateColumnData(check, width);
      this.tableInfoConfig.shiftToPrevious(row);
   }

   /**
    * While the mapping is null, getLogLines empties and returns the page.
    */
   public void deleteFileMapping() {
      this.fileMapping = null;
   }

   public String getSearchText() {
      return this.searchText;
   }

   public void setSearchText(String searchText) {
      this.searchText = searchText;
   }

   /**
    * Long.MAX_VALUE serves as the cancel timestamp when no time is given.
    */
   public void allowMemory(boolean cancelAllOperations) {
      this.allowMemory(cancelAllOperations, Long.MAX_VALUE);
   }

   /**
    * Demotes the page reader to a weak reference so the GC can free it. The reader itself is
    * wrapped, so getPageReaderReference returns it until it is collected.
    */
   public void allowMemory(boolean cancelAllOperations, long timeStamp) {
      this.pageReader = new WeakReference<>(this.getPageReaderReference());
      if(cancelAllOperations) {
         this.interruptable.setInterrupted(true);
         this.interruptable.setTime(timeStamp);
      }

      // The live reader receives the interruptable so that its reading sees the cancel, and its
      // cache is dropped.
      if(this.reader != null) {
         this.reader.setInterruptable(this.interruptable);
         this.reader.deleteCache();
      }

   }

   public void computeSearch(String input) {  
	  if(input != null && input.length() > 0) {
	     // Searching the same text again moves one line forward, so the next hit is found past the
	     // current one.
	     if(input.equals(this.searchText)) {
	        ++this.currentIndex;
	     }
	
	     this.searchActive = true;
	     this.criteria = new StringCriteria(input);
	     this.nextDirection = true;
	  }
	  // An empty or null input leaves searchActive and the criteria unchanged but still stores the
	  // text; searchActive is reset only through setSearchActive.
	  this.setSearchText(input);
   }

   public void addFilter() {
      this.filters.add(new FilterItem());
      // takeCache is set so that growing the form shows the same page without reading again.
      this.takeCache = true;
      this.newFilterInserted = true;
   }

   public void removeFilter(int input) {
      this.filters.remove(input);
   }

   /**
    * Appends one tableInfo entry and one empty filter chain per caption; columnFilters position i
    * belongs to column i, which computeFilter relies on.
    */
   public void setColumnCaption(String[] tableHeader) {
      this.tableHeader = tableHeader;

      for(int i = 0; i < tableHeader.length; ++i) {
         this.tableInfo.add(new TableInfoEntry(tableHeader[i], -1, true, i));
         this.columnFilters.add(new FilterChain());
      }

   }

   public String[] getTableHeader() {
      if(this.tableHeader == null) {
         // Falls back to 11 generic columns while no header is known.
         this.createEmergencyHeader(11);
      }

      return this.tableHeader;
   }

   /**
    * Empties each chain but keeps the list, so column positions stay valid.
    */
   private void clearColumnFilters() {
      Iterator<FilterChain> iter = this.columnFilters.iterator();

      while(iter.hasNext()) {
         FilterChain chain = iter.next();
         chain.clear();
      }

   }

   public int getIndexOfSelectedLine() {
      // The selected line's log number, or -1 when the selection lies past the page.
      return this.lineCache.size() > this.selectedLine?this.getSelectedTableLine().getNumber():-1;
   }

   private TableLine getSelectedTableLine() {
      return this.lineCache.size() > this.selectedLine?this.lineCache.get(this.selectedLine):null;
   }

   /**
    * Negative input is ignored. For a log line, the values at positions 9 and 3 become category
    * and level; other lines clear both.
    */
   public void setSelectedLine(int selectedLine) {
      if(selectedLine >= 0) {
         this.selectedLine = selectedLine;
         TableLine line = this.getSelectedTableLine();
         if(line instanceof LogLine) {
            LogLine logLine = (LogLine)line;
            this.logCategory = logLine.get(9);
            this.logLevel = logLine.get(3);
         } else {
            this.logCategory = "";
            this.logLevel = "";
         }
      }

   }

   public ShiftList<TableInfoEntry> getTableInfo() {
      // Builds default visible entries from the header when empty, so tableHeader must be set
      // then.
      if(this.tableInfo == null || this.tableInfo.size() == 0) {
         for(int i = 0; i < this.tableHeader.length; ++i) {
            this.tableInfo.add(new TableInfoEntry(this.tableHeader[i], -1, true, i));
         }
      }

      return this.tableInfo;
   }

   /**
    * The reader is returned only while its reference has not been cleared; otherwise null.
    */
   public VirtualPageReader getPageReaderReference() {
      if(this.pageReader != null) {
         Object obj = this.pageReader.get();
         if(obj instanceof VirtualPageReader) {
            return (VirtualPageReader)obj;
         }
      }

      return null;
   }

   /**
    * -1 keeps the current selection; takeCache makes the next getLogLines show the same page.
    */
   public void computeSelectedLine(int param) {
      if(param != -1) {
         this.setSelectedLine(param);
      }

      this.setTakeCache(true);
   }

   public int computeCommentColSpan() {
      // Header width minus 2, minus one for each hidden column. Example: 11 columns with 2 hidden
      // give 7.
      int result = this.getTableHeader().length - 2;

      TableInfoEntry entry;
      for(Iterator<TableInfoEntry> iter = this.tableInfo.iterator(); iter.hasNext(); result = entry.isVisible()?result:result - 1) {
         entry = iter.next();
      }

      return result;
   }

   /**
    * Restarts at the top, reading forward, and rebuilds all criteria. The arrays are indexed by
    * filter row: a null check skips the row, a select of -1 filters whole lines, and a column
    * index outside columnFilters is ignored.
    */
   public void computeFilter(String[] filterCheck, int[] filterSelect, String[] filterText) {
      this.filterChange = true;
      this.filterChange4PrevCalc = true;
      this.currentIndex = 0;
      this.nextDirection = true;
      this.takeCache = false;
      this.lineFilters.clear();
      this.clearColumnFilters();
      this.filteredLines = 0;
      if(this.reader != null) {
         this.reader.setFilteredLines(0);
      }

      for(int i = 0; i < this.filters.size(); ++i) {
         if(filterCheck[i] != null) {
            if(filterSelect[i] == -1) {
               this.lineFilters.add(new StringCriteria(filterText[i]));
            } else if(filterSelect[i] < this.columnFilters.size()) {
               FilterChain chain = this.columnFilters.get(filterSelect[i]);
               chain.add(new StringCriteria(filterText[i]));
            }
         }
      }

   }

   public void saveFilter(String[] filterCheck, int[] filterSelect, String[] filterText) {
      this.filters.clear();

      // The new list takes its length from filterCheck, not from the old filters.
      for(int i = 0; i < filterCheck.length; ++i) {
         boolean check = filterCheck[i] != null;
         this.filters.add(new FilterItem(check, filterSelect[i], filterText[i]));
      }

   }

   public boolean isNextDirection() {
      return this.nextDirection;
   }

   public boolean isFieldDeclarationExisting() {
      return this.fieldDeclarationExisting;
   }

   public void setFieldDeclarationExisting(boolean existing) {
      this.fieldDeclarationExisting = existing;
   }

   public boolean isPossibleIncorrectLines() {
      return this.possibleIncorrectLines;
   }

   public void setPossibleIncorrectLines(boolean possibleIncorrectLines) {
      this.possibleIncorrectLines = possibleIncorrectLines;
   }

   public void setSearchActive(boolean searchActive) {
      this.searchActive = searchActive;
   }

   public boolean isBackAfterFailedSearch() {
      return this.backAfterFailedSearch;
   }

   public void setBackAfterFailedSearch(boolean backAfterFailedSearch) {
      this.backAfterFailedSearch = backAfterFailedSearch;
   }

   public List<LinesPerFile> getFileMapping() {
      return this.fileMapping;
   }

   public boolean isSearchActive() {
      return this.searchActive;
   }

   public List<FilterItem> getFilters() {
      // Pending initial filters replace the list once and are then cleared.
      if(this.initialFilters != null) {
         this.takeCache = false;
         this.newFilterInserted = false;
         this.filters = this.initialFilters;
         this.initialFilters = null;
      }

      return this.filters;
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   public void setCurrentIndex(int currentIndex) {
      this.currentIndex = currentIndex;
   }

   public void setLinesPerPage(int linesPerPage) {
      this.linesPerPage = linesPerPage;
   }

   public String getLogCategory() {
      return this.logCategory;
   }

   public void setLogCategory(String logCategory) {
      this.logCategory = logCategory;
   }

   public String getLogLevel() {
      return this.logLevel;
   }

   public void setLogLevel(String logLevel) {
      this.logLevel = logLevel;
   }

   public boolean isDetailOpen() {
      return this.detailOpen;
   }

   public void setDetailOpen(boolean detailOpen) {
      this.detailOpen = detailOpen;
   }

   public boolean isTakeCache() {
      return this.takeCache;
   }

   public void setTakeCache(boolean takeCache) {
      this.takeCache = takeCache;
   }

   public int getSelectedLine() {
      return this.selectedLine;
   }

   public void setPageReader(VirtualPageReader pageReader) {
      // Soft reference: the reader is kept until memory runs low or allowMemory demotes it.
      this.pageReader = new SoftReference<>(pageReader);
   }

   public int getLinesPerPage() {
      return this.linesPerPage;
   }

   public String getPopupOpen() {
      return this.popupOpen;
   }

   public void setPopupOpen(String popupOpen) {
      this.popupOpen = popupOpen;
   }

   public int getCurrentItem() {
      return this.currentItem;
   }

   public void setCurrentItem(int currentItem) {
      this.currentItem = currentItem;
   }

   public Interruptable getInterruptable() {
      return this.interruptable;
   }

   /**
    * Counted per page; getLogLines resets it to 0.
    */
   public void incCacheCount() {
      ++this.cacheCount;
   }

   public int getCurrentLineCount() {
      return this.lineCache.size();
   }

   public boolean isNewFilterInserted() {
      return this.newFilterInserted;
   }

   public void setNewFilterInserted(boolean newFilterInserted) {
      this.newFilterInserted = newFilterInserted;
   }

   /**
    * Closes the page reader only if it is still reachable; IO errors are printed to
    * Console.ignore.
    */
   public void closeFile() {
      VirtualPageReader reader = this.getPageReaderReference();
      if(reader != null) {
         try {
            reader.close();
         } catch (IOException e) {
            e.printStackTrace(Console.ignore);
         }
      }
   }

   private FileFilterUtil.IFileFilter getLogFileFilter() {
      // Matches regular files named rde_*.log; rde.log itself lacks the "rde_" prefix, so
      // scanDirectory adds it separately.
      FileFilterUtil.IFileFilter nameCondition = FileFilterUtil.and(FileFilterUtil.prefix("rde_"), FileFilterUtil.suffix(".log"));
      return FileFilterUtil.and(nameCondition, FileFilterUtil.isFile());
   }

   public void setNextDirection(boolean nextDirection) {
      this.nextDirection = nextDirection;
   }

   public List<TableLine> getLineCache() {
      return this.lineCache;
   }

   /**
    * Applies the LRU columns only when the header has exactly as many names as the map and every
    * name is a key. tableInfo is then rebuilt in the map's key order and tableInfoConfig is
    * cleared. The pending LRU data is cleared either way, so it applies at most once.
    */
   private void setParameterFromLRU() {
      boolean isEquals = true;
      Set<String> set = null;
      if(this.tableHeader != null) {
         int len = this.tableHeader.length;
         if(len == this.lruMap.size()) {
            set = this.lruMap.keySet();

            for(int i = 0; i < len; ++i) {
               if(!set.contains(this.tableHeader[i])) {
                  isEquals = false;
                  break;
               }
            }
         }
      }

      if(isEquals && set != null) {
         this.tableInfo = new ShiftList<>();
         Iterator<String> iter = set.iterator();

         while(iter.hasNext()) {
            String key = iter.next();
            int x = this.getIndex(key);
            this.tableInfo.add(new TableInfoEntry(key, -1, this.isVisible(this.lruMap.get(key)), x));
         }

         this.setTableInfoConfig(null);
      }

      this.lruMap = null;
      this.lruTabSize = -1;
   }

   /**
    * Position of the name in the header, or -1 from ArrayUtils when it is absent; 1 when there is
    * no header.
    */
   private int getIndex(String key) {
      int result = 1;
      if(this.tableHeader != null) {
         result = ArrayUtils.indexOf(this.tableHeader, key);
      }

      return result;
   }

   /**
    * Only exactly "yes" is visible; null and any other value are hidden.
    */
   private boolean isVisible(String value) {
      boolean result = true;
      if(!"yes".equals(value)) {
         result = false;
      }

      return result;
   }

   /**
    * Queued until the next getFilters call, which swaps these rows in.
    */
   public void addInitialFilter() {
      if(this.initialFilters == null) {
         this.initialFilters = new ArrayList<>();
      }

      this.initialFilters.add(new FilterItem());
   }
}
