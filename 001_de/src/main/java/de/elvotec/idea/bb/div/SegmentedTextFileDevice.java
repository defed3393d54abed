/*
 * Writes text lines to a sequence of segment files on disk and reads them back by one global line
 * index across all segments. The writer appends to the newest segment. Once that file grows past
 * the size limit, it is closed and open() starts the next numbered segment. Each segment has a
 * VirtualFileReader, kept in segments in creation order, and reads map the shared cursor to a
 * segment by summing per-segment line counts. Typical use is the constructor, optionally
 * init(Map), then open(), add(...) and read calls, and finally close() or clear(); after clear()
 * the instance cannot be opened again.
 */
package de.elvotec.idea.bb.div;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.monitoring.api.WeakReferenceHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.support.LocaleToCharsetMap;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Textdevice for segmented textfiles
 * 
 */
@RevisionInfo(revision = "$Revision: 63991 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SegmentedTextFileDevice
{
    
    /**
     * Used only to warn when a segment file cannot be deleted.
     */
    private static final Logger access_logLogger = LoggerFactory.getLogger(LoggerConstants.ACCESS_LOG);
    /**
     * Keys accepted in the init(Map) parameter map; each value must have the type its field is
     * cast to (NumberFormat, String, Long or Boolean), otherwise init throws ClassCastException.
     */
    public static final String SEGMENT_NUMBER_FORMAT = "segmentNumber";
    public static final String BASE_DIRECTORY = "baseDir";
    public static final String FILENAME_BASE = "fileBase";
    public static final String FILE_EXTENSION = "fileExtension";
    public static final String MAX_SEGMENT_SIZE = "maxSegmentSize";
    public static final String FILE_ENCODING = "encoding";
    public static final String RETAINED_NEW_LINES = "retainedNewLines";
    

    private String baseDir;
    private String fileBase;

    /**
     * One reader per segment file, in segment order; the list size is also the number used in the
     * next segment's file name.
     */
    private List<VirtualFileReader> segments;
    
    /**
     * Writer for the newest segment only; each open() replaces it.
     */
    private PrintWriter out;
    
    private NumberFormat segmentNumber;
    private long maxSegmentSize;
    private String fileExtension;
    
    /**
     * Global zero-based line index across all segments, shared by every read method.
     */
    private int cursor;

    private String encoding;
    
    private File baseDirectory;
    /**
     * File of the newest segment; its length is compared with maxSegmentSize after each add.
     */
    private File currentLog;

    private VirtualFileReader currentActiveReader;
    
    /**
     * opened makes init run only once; dirty is set by clear() and makes any later open() throw.
     */
    private boolean opened = false;
    private boolean dirty = false;
    /**
     * When true, the read methods append a newline to every returned line.
     */
    private boolean retainedNewLines = true;

    public SegmentedTextFileDevice(String baseDir, String fileBase, String fileExtension, long maxSegmentSize, String encoding)
    {
        this.baseDir = baseDir;
        this.fileBase = fileBase;
        this.fileExtension = fileExtension;
        this.maxSegmentSize = maxSegmentSize;
        this.encoding = encoding;
    }

    /**
     * Applies map overrides over the constructor values and creates the empty segment list. It
     * does nothing once the device is initialised, so a call made before open() wins and open()'s
     * own init(null) is then skipped. A null map keeps the constructor values and uses the default
     * number format.
     */
    public void init(Map parameters)
    {
        if (opened)
        {
            return;
        }
        else if (parameters == null)
        {
            parameters = new HashMap();
        }
        Object obj = parameters.get(SEGMENT_NUMBER_FORMAT);
        if (obj != null)
        {
            this.segmentNumber = (NumberFormat) obj;
        }
        else
        {
            // The default segment number is exactly four digits without grouping, so segment 3 is
            // written as 0003.
            this.segmentNumber = NumberFormat.getIntegerInstance();
            this.segmentNumber.setMinimumIntegerDigits(4);
            this.segmentNumber.setMaximumIntegerDigits(4); // restrict ourselves to 4 digits
            this.segmentNumber.setGroupingUsed(false);
        }
        obj = parameters.get(BASE_DIRECTORY);
        if (obj != null)
        {
            this.baseDir = (String) obj;
        }
        obj = parameters.get(FILENAME_BASE);
        if (obj != null)
        {
            this.fileBase = (String) obj;
        }
        obj = parameters.get(FILE_EXTENSION);
        if (obj != null)
        {
            this.fileExtension = (String) obj;
        }
        obj = parameters.get(MAX_SEGMENT_SIZE);
        if (obj != null)
        {
            this.maxSegmentSize = (Long) obj;
        }
        obj = parameters.get(FILE_ENCODING);
        if (obj != null)
        {
            this.encoding = (String) obj;
        }
        obj = parameters.get(RETAINED_NEW_LINES);
        if (obj != null)
        {
            // Only Boolean.TRUE enables it; any other non-null value, such as the string "true",
            // disables it.
            this.retainedNewLines = Boolean.TRUE.equals(obj);
        }
        segments = new ArrayList<VirtualFileReader>();
        cursor = 0;
        baseDirectory = new File(baseDir);
        opened = true;
    }

    public SegmentedTextFileDevice()
    {
        // Defaults are the daily log directory, a per-thread time-based base name, the .log
        // extension, a size limit from a system property (1000000 when unset) and the system
        // default charset.
        this(FileNames.getDailyLogDir().getAbsolutePath(), getRandomBaseName(), ".log", SysProp.getInteger("reddot.logging.maxsizeoffile", 1000000).intValue(), LocaleToCharsetMap.getSystemDefaultCharset());
    }

    /**
     * Starts a new segment whose name uses the current segment count, so the first open() with the
     * default format creates fileBase-0000 plus the extension. The file is registered with the
     * weak-reference helper, and its new reader becomes the active one.
     */
    public void open() throws IOException
    {
        if (dirty)
        {
            throw new IllegalStateException("Instances of SegmentedTextFileDevices cannot be reused");
        }
        init(null);
        String log = getCurrentSegmentFilename();
        File logFile = new File(baseDirectory, log);
        currentLog = logFile;
        logFile.createNewFile();
        WeakReferenceHelper weakReferenceHelper = DSHelperProvider.get(WeakReferenceHelper.class);
        weakReferenceHelper.addWeakFile(logFile);
        // The writer and the reader for the same file both use the configured encoding.
        out = new PrintWriter(logFile, encoding);
        VirtualFileReader vfr = new VirtualFileReader();
        vfr.setFile(logFile);
        vfr.setEncoding(encoding);
        currentActiveReader = vfr;
        segments.add(vfr);
    }

    /**
     * Flushes and closes the writer, then rescans the active reader so its line count covers
     * everything written.
     */
    public void close() throws IOException
    {
        out.flush();
        out.close();
        currentActiveReader.rescan();
    }

    /**
     * Clears this textfile device by closing all open filehandles and deleting all segment files
     * 
     */
    public void clear()
    {
        clear(true);
    }

    /**
     * Marks the device as used up, closes the writer and every segment reader, and optionally
     * deletes the segment files. A failing reader close is printed and the loop goes on with the
     * next segment; a failed delete is only logged. Returns early if init never ran.
     */
    public void clear(boolean deleteBackingFiles)
    {
        dirty = true;
        if (out != null)
        {
            out.flush();
            out.close();
        }
        if (segments == null)
        {
            return;
        }
        for (VirtualFileReader vfr : segments)
        {
            try
            {
                vfr.close();
            }
            catch (IOException e)
            {
                e.printStackTrace(Console.ignore);
            }
            if (deleteBackingFiles)
            {
                File backingFile = vfr.getFile();
                if (backingFile != null)
                {
                    String fileName = backingFile.getAbsolutePath();
                    if (backingFile.delete() != true)
                    {
                        access_logLogger.warn("Unable to delete backing file {}", new Object[] {fileName});
                    }
                }
            }
        }
    }

    /**
     * Writes one entry, turning each embedded newline into a line break and always ending with
     * one. It then refreshes the active reader and may roll over to a new segment. String.split
     * drops trailing empty parts, so "a\nb" becomes two lines and "a\n" only one.
     */
    public void add(String line) throws IOException
    {
        if (line.indexOf('\n') > -1) 
        {
            String[] splits = line.split("\n");
            for (int i = 0; i < splits.length; i++)
            {
                if (i > 0)
                {
                    out.println();
                }
                out.print(splits[i]);
            }
        } else {
            out.print(line);
        }
        out.println(); // Lines are now terminated.
        // Flushing before the reader update makes the new bytes visible to rescan or open.
        out.flush();

        // The first add to a fresh segment opens its reader; later adds rescan it to pick up the
        // new lines.
        if (currentActiveReader.isOpened() && currentActiveReader.lines() > 0)
        {
            currentActiveReader.rescan();
        }
        else
        {
            currentActiveReader.open();
        }

        // The check runs after writing, so a segment can exceed maxSegmentSize by the size of its
        // last entry.
        checkNewSegment();
    }

    public String getFileBase()
    {
        return fileBase;
    }

    public long getMaxSegmentSize()
    {
        return maxSegmentSize;
    }

    public NumberFormat getSegmentNumber()
    {
        return segmentNumber;
    }

    /**
     * Sum of all segment line counts, i.e. the largest readable cursor plus one.
     */
    public int getLines()
    {
        int size = segments.size();
        int lines = 0;

        for (int i = 0; i < size; i++)
        {
            VirtualFileReader vfr = segments.get(i);
            lines += vfr.lines();
        }

        return lines;
    }

    /**
     * Locating the reader also moves it to the cursor's offset inside its segment before the line
     * is read.
     */
    public String getCurrentLine() throws IOException
    {
        VirtualFileReader vfr = getReaderForLine(cursor);
        String line = vfr.readCurrentLine();
        // append the line terminator if requested
        if (retainedNewLines)
        {
            line = line + "\n";
        }
        return line;
    }

    /**
     * Looks one line ahead without changing the cursor, though the lookup does reposition the
     * reader that holds that line; false when that line lies past the last segment.
     */
    public boolean hasNextLine() throws IOException
    {
        VirtualFileReader vfr = getReaderForLine(cursor + 1);
        return vfr != null && vfr.hasNextLine();
    }

    /**
     * At cursor 0 this gives false, because a negative index finds no reader.
     */
    public boolean hasPreviousLine() throws IOException
    {
        VirtualFileReader vfr = getReaderForLine(cursor - 1);
        return vfr != null && vfr.hasPreviousLine();
    }

    /**
     * The cursor is moved before reading, so it stays moved even if the read throws.
     */
    public String nextLine() throws IOException
    {
        cursor+=1;
        return getCurrentLine();
    }

    public String previousLine() throws IOException
    {
        cursor-=1;
        return getCurrentLine();
    }

    /**
     * Sets the shared cursor to the given global index, so later nextLine/previousLine calls
     * continue from there.
     */
    public String getLineAt(int cursor) throws IOException
    {
        this.cursor = cursor;
        return getCurrentLine();
    }

    public int getCursor()
    {
        return cursor;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    private String getCurrentSegmentFilename()
    {
        return fileBase + "-" + getSegmentString() + fileExtension;
    }

    /**
     * The number of existing segments, formatted, becomes the index of the segment about to be
     * created.
     */
    private String getSegmentString()
    {
        return segmentNumber.format(segments.size()); 
    }

    /**
     * Identity hash of the calling thread joined to the current milliseconds, in the form
     * <hash>-<millis>.
     */
    private static String getRandomBaseName()
    {
        return System.identityHashCode(Thread.currentThread()) + "-" + System.currentTimeMillis();
    }

    /**
     * When the newest file is strictly longer than the limit, closes its writer, rescans its
     * reader so that segment's count is final, and opens the next segment.
     */
    private void checkNewSegment() throws IOException
    {
        if (currentLog.length() > maxSegmentSize)
        {
            out.close();
            currentActiveReader.rescan();
            open();
        }
    }

    private VirtualFileReader getReaderForLine(int cursor)
    {
        if (cursor < 0)
        {
            return null;
        }
        int lines = 0;
        for (VirtualFileReader vfr : segments)
        {
            if (cursor < vfr.lines() + lines)
            {
                vfr.setCurrentLine(cursor - lines);
                return vfr;
            }
            lines += vfr.lines();
        }
        return null; // No lines available  
    }

   
    public String getBaseDir()
    {
        return baseDir;
    }

    /**
     * baseDirectory is built from baseDir in init, so changing it afterwards does not move where
     * segments are created.
     */
    public void setBaseDir(String baseDir)
    {
        this.baseDir = baseDir;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setFileBase(String fileBase)
    {
        this.fileBase = fileBase;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
    }

    public void setMaxSegmentSize(long maxSegmentSize)
    {
        this.maxSegmentSize = maxSegmentSize;
    }

    public boolean isRetainedNewLines()
    {
        return retainedNewLines;
    }

    public void setRetainedNewLines(boolean retainedNewLine)
    {
        this.retainedNewLines = retainedNewLine;
    }


}
