package de.elvotec.idea.bb.div;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The VirtualFileReader class implements a text file reader that keeps the byte offsets of
 * all lines when the file is opened.<br>
 * This faster the access to some line of a file, while for big files it might slow down or work not properly due to memory usage.
 */
@RevisionInfo(revision="$Revision: 66430 $",name="$Name: 16.0.0.687_201612052302 $")
public class VirtualFileReader
{
    // constants
    private static final int PREFETCH_BUFFER_SIZE = 4096;

    // members
    private byte[] buffer = null;
    private int bufferOffset = 0;
    private long bufferLength = 0;
    private long fileOffset = 0;
    private long lastFileOffset = 0;
    private long fileSize = 0;

    private List<LinePosition> linePositions = new ArrayList<LinePosition>();
    private File file = null;
    private boolean fileReset = false;
    private long lastModified = -1;
    private boolean opened = false;
    private RandomAccessFile src = null;

    private int currentLine = 0;
    private String encoding;
    private boolean EOF = false;

    /**
     * Returns the underlying file
     * @return the file used by this object.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Opens the underlying File.
     * @throws IOException in case of an IO Error
     * @throws FileNotFoundException in case the File couldn't be found or couln't be opened for reading
     */
    public void open() throws IOException, FileNotFoundException
    {
    	this.src = new RandomAccessFile(this.file, "r");
        EOF = false;
        opened = true;
        fileSize = file.length();
        currentLine = 0;
        fileOffset = 0;
        lastFileOffset = 0;
        bufferLength = 0;
        bufferOffset = 0;

        // if we first open this file or it has been set another file
        if (lastModified != file.lastModified() || fileReset)
        {
            linePositions.clear();
            lastModified = file.lastModified();
            fileReset = false;
            src.seek(0);
            // scan the file and store the offsets of all lines at once
            buffer = new byte[PREFETCH_BUFFER_SIZE];
            // The first buffer is filled before scan, because nextByte only refills once
            // bufferOffset reaches bufferLength, and both are 0 at this point.
            nextBuffer(buffer);
            fileOffset = src.getFilePointer();
            bufferLength = fileOffset - lastFileOffset;
            scan();
        }
    }

    /**
     * Close the underlying File.
     * @param clearLinePositions true to release used resources and clear the line buffer, flasle to keep the line infos for all lines
     * @throws IOException in case of an IO Error
     */
    public void close(boolean clearLinePositions) throws IOException
    {
        buffer = null;
        fileOffset = 0;
        if (clearLinePositions && linePositions != null)
        {
            linePositions.clear();
            lastModified = -1;
        }
        if (src != null)
        {
            try
            {
                src.close();
            }
            finally
            {
                src = null;
                opened = false;
            }
        }
    }

    /** close(true) for convenience */
    public void close() throws IOException
    {
        close(true);
    }

    /**
     * Scans the file from the given byte offset and adds the offsets of the found lines.
     * @param scanFrom the byte offset to start from
     * @throws IOException in case of an IO error
     */
    protected void scan(long scanFrom) throws IOException
    {
        if (src == null)
            return;

        long lastPosition = scanFrom;
        long currentPosition = scanFrom;
        boolean inLine = false;
        fileSize = file.length();
        long length = fileSize;
        try
        {
            while (true)
            {
                byte b = nextByte();
                // A byte is counted as inside a line unless it is a line break, or it is the last
                // byte of the file, which closes the final line even when it has no trailing
                // newline.
                if (b != '\n' && b != '\r' && currentPosition+1 != length)
                {
                    currentPosition++;
                    inLine = true;
                    continue;
                }
                // add here offset/line length
                if (inLine || (b != '\n' && b != '\r'))
                {
                    linePositions.add(new LinePosition(
                            lastPosition,
                            (int) (currentPosition - lastPosition + ((currentPosition+1 == length)?1:0))));
                    lastPosition = currentPosition;
                }
                inLine = false;
                // Each line break moves the start past itself, so "\r\n" yields no empty line; a
                // blank line between two breaks is never recorded either.
                lastPosition++;
                currentPosition++;
            }
        }
        catch (EOFException eof)
        {
            eof.printStackTrace(Console.ignore);
        }
    }

    /**
     * Scans the file and initializes the line offsets
     * @throws IOException in case of an IO Error
     */
    protected void scan() throws IOException
    {
        scan(0);
    }

    private void nextBuffer(byte[] buffer) throws IOException
    {
    	long currentPosition = this.src.getFilePointer();
    	try
    	{
            this.src.readFully(buffer, 0, buffer.length);
            this.EOF = false;
    	}
    	catch (EOFException ioe)
    	{
    		this.EOF = true;
    		// readFully throws at the end of the file after a partial read,
    		// so the remaining bytes are read again from the start position.
    		
    		long latestPosition = this.src.getFilePointer();
    		this.src.seek(currentPosition);
    		// The partial read is repeated from the saved position so the buffer holds exactly the
    		// remaining bytes and the file pointer marks their end.
    		this.src.readFully(buffer, 0, (int)(latestPosition - currentPosition));
    	}
    }

    /**
     * Reads the next byte from the buffer, refilling it from the file if needed.
     * @return byte the next byte
     * @throws IOException
     */
    protected byte nextByte() throws IOException
    {
        if (bufferOffset >= bufferLength && !EOF)
        {
            lastFileOffset = fileOffset;
            nextBuffer(buffer);
            fileOffset = src.getFilePointer();
            bufferLength = fileOffset - lastFileOffset;
            bufferOffset = 0;
        }

        // The exception is the only way scan leaves its loop; it is thrown once the final partial
        // buffer has been consumed.
        if (bufferOffset >= bufferLength && EOF)
            throw new EOFException();

        return buffer[bufferOffset++];
    }

    /**
     * Sets the File to read for
     * @param file the File
     */
    public void setFile(File file)
    {
        if (this.file != null && opened)
            throw new IllegalArgumentException("File already set and opened.");
        // Setting the same file again keeps fileReset unchanged, so cached line offsets remain
        // valid for the next open.
        if (this.file != null && this.file.equals(file))
            return;
        if (this.file != null)
            fileReset = true;
        this.file = file;
    }

    /**
     * Returns the current line
     * @return int the current line
     */
    public int getCurrentLine()
    {
        return currentLine;
    }

    /**
     * Sets the current line
     * @param currentLine - the line pointer to set
     */
    public void setCurrentLine(int currentLine)
    {
        this.currentLine = currentLine;
    }

    /**
     * Checks if there are further lines
     * @return boolean true iff the currentline pointer is not at the end yet
     */
    public boolean hasNextLine()
    {
        return currentLine < linePositions.size();
    }

    /**
     * Checks if there were previous lines
     * @return boolean true iff the current line pointer is not at the beginning yet
     */
    public boolean hasPreviousLine()
    {
        return currentLine > 0;
    }

    /**
     * Returns the next line and increments the current line pointer.
     * @throws IOException iff an IO Error occurs or the file couldn't be opened for reading
     * @throws UnsupportedEncodingException iff the encoding is not supported (should not propagate up because only Strings are handled)
     * @return String the line
     */
    public String getNextLine() throws IOException, UnsupportedEncodingException
    {
        LinePosition lp = linePositions.get(currentLine);
        this.src.seek(lp.pos);
        byte[] buff = new byte[lp.length];
        this.src.readFully(buff);
        String ret = new String(buff, this.encoding);
        currentLine++;
        return ret;
    }

    /**
     * Returns the previous line and decrements the current line pointer.
     * @throws IOException iff an IO Error occurs or the file couldn't be opened for reading
     * @throws UnsupportedEncodingException iff the encoding is not supported (should not propagate up because only Strings are handled)
     * @return String the line
     */
    public String getPreviousLine() throws IOException, UnsupportedEncodingException
    {
        currentLine--;
        LinePosition lp = linePositions.get(currentLine);
        this.src.seek(lp.pos);
        byte[] buff = new byte[lp.length];
        this.src.readFully(buff);
        String ret = new String(buff, this.encoding);

        return ret;
    }

    /**
     * Returns the line at location <i>position</i> and sets the current line pointer accordingly
     * @param position the line position in the file
     * @return String the requested line
     * @throws IOException if an IO Error occurs or the File couln't be opened for reading
     */
    public String getLineAt(int position) throws IOException
    {
        // A position past the end is clamped to the last line; on a file with no lines this index
        // is -1 and get fails.
        int correctedPosition = (position < linePositions.size() ? position : linePositions.size()-1);
        LinePosition lp = linePositions.get(correctedPosition);
        currentLine = correctedPosition;
        this.src.seek(lp.pos);
        byte[] buff = new byte[lp.length];
        this.src.readFully(buff);
        String ret = new String(buff, this.encoding);

        return ret;
    }

    /**
     * @return the current line
     * @throws IOException in case of an IO Error
     */
    public String readCurrentLine() throws IOException
    {
        return getLineAt(currentLine);
    }

    /** LinePosition class to store Offset/Length in the file for each line of the file */
    @RevisionInfo(revision="$Revision: 66430 $",name="$Name: 16.0.0.687_201612052302 $")
    private static class LinePosition
    {
        private long pos = 0;
        private int length = 0;

        public LinePosition(long pos, int length)
        {
            this.pos = pos;
            this.length = length;
        }
        @Override
        public String toString()
        {
            return "LinePosition: pos = " + pos + ", length = " + length;
        }
    }

    /**
     * Gets the number of lines of this file
     * @return int the number of lines
     */
    public int lines()
    {
        return linePositions.size();
    }

    /** @return true iff the end of file was reached after scanning or reading the file */
    public boolean isEOF()
    {
        return EOF;
    }

    /**
     * @return true iff the VirtualFileReader has been opened
     */
    public boolean isOpened()
    {
        return opened;
    }

    /**
     * Returns the RandomAccessFile used for reading.
     * @return RandomAccessFile the RandomAccessFile used for reading.
     */
    public RandomAccessFile getSrc()
    {
        return src;
    }

    /**
     * @return the encoding
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * @param fileReset the fileReset to set
     */
    public void setFileReset(boolean fileReset)
    {
        this.fileReset = fileReset;
    }

    /**
     * Scans the part of the file added since the last scan; reopens the file if it has shrunk.
     * @throws IOException in case of an IO Error
     */
    public void rescan() throws IOException
    {
        if (fileSize == 0)
        {
            setFileReset(true);
            EOF = false;
            bufferLength = 0;
            bufferOffset = 0;
            scan();
        }
        else if (fileSize > file.length())
        {
            close();
            setFileReset(true);
            open();
        }
        else
        {
            bufferLength = 0;
            bufferOffset = 0;
            lastModified = file.lastModified();
            int lastPos = linePositions.size()-1;
            LinePosition lastLine = linePositions.remove(lastPos);
            // Scanning resumes at the start of the last known line, which is recorded again
            // because it may have been extended or may have ended at the former end of the file.
            long scanFrom = lastLine.pos;
            lastFileOffset = scanFrom;
            this.src.seek(scanFrom);

            // scan the remaining part of the file
            nextBuffer(buffer);  // keep buffer;
            // set file pointers
            fileOffset = this.src.getFilePointer();
            bufferLength = fileOffset - lastFileOffset;

            scan(scanFrom);
        }
    }
}
