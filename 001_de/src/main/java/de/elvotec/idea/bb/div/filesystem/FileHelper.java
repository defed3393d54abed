package de.elvotec.idea.bb.div.filesystem;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.utils.FileHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;

@RevisionInfo(revision = "$Revision: 64340 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FileHelper {

	private FileHelper() {
	}
	
	private static final Comparator<File> FILENAME_COMPARATOR_ASCENDING = new FilenameComparator(true); // cached copy
	private static final Comparator<File> FILENAME_COMPARATOR_DESCENDING = new FilenameComparator(false); // cached copy
	private static final Comparator<File> FILEMODIFIED_COMPARATOR_ASCENDING = new FileModifiedComparator(true); // cached copy
	private static final Comparator<File> FILEMODIFIED_COMPARATOR_DESCENDING = new FileModifiedComparator(false); // cached copy

	/**
	 * Moves the first two characters to the end, as in "abcd" to "cdab"; inputs shorter than 2
	 * characters throw.
	 */
	public static String swap2Bytes(String toSwap) {
		return toSwap.substring(2)+toSwap.substring(0,2);
	}
	
	/**
	 * Reads count bytes from offset from and returns them as two lowercase hex digits each; 10 and
	 * 255 become "0a" and "ff". Any IO failure, including hitting end of file early, yields an
	 * empty string.
	 */
	public static String readCountOfBytesAsHexStringBeginAtStartFromFile(long from, int count, String aFilename) {
		StringBuilder result = new StringBuilder();

		try {
			RandomAccessFile myRAFile = new RandomAccessFile(aFilename, "r");
			try {
				myRAFile.seek(from);
				for (int index = 0; index < count; index++) {
					int value = myRAFile.readUnsignedByte();
					String temp = Integer.toHexString(value);
					result.append(value > 15 ? temp : "0" + temp);
				}
			} finally {
				myRAFile.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(Console.ignore);
			return "";
		}

		return result.toString();
	}
	
	/**
	 * Check if the filepath is suitable for writing.
	 * Answers an error message if the path is empty, is a directory,
	 * is not writable or its parent directory does not exist, and a
	 * question (e.g. 'FSM0001Q: {path} already exists. Do you want to
	 * overwrite it?') if the file already exists.
	 * @param path filepath to check
	 * @param rsrc resource bundle for information text
	 * @return severity with CHECK-Id and information text
	 * 			if filepath possibly is problematic.
	 * 			Otherwise null.
	 */
	public static Message checkPathFile(String path, CisResourceBundle rsrc) {
		
		String code = "";
		int msgType = 0;
		Message message = null;
		StringTool strTool = null;
		
		if(StringUtils.isEmptyString(path)) {
			code = "MSW0001E";
			strTool = new StringTool(rsrc.get("MSW0001E"));
			msgType = 2;
		} else {
			File file = new File(path);
			if(file.exists()) {
				if(file.isDirectory()) {
					code = "FSM0001E";
					strTool = new StringTool(rsrc.get("FSM0001E"));
					strTool.replace("{path}", file.getPath());
					msgType = 2; // ConflictMessageResource.CHK_ERROR;
				} else  if(!file.canWrite()) {
					code = "FSM0002E";
					strTool = new StringTool(rsrc.get("FSM0002E"));
					strTool.replace("{path}", file.getPath());
					msgType = 2; // ConflictMessageResource.CHK_ERROR;
				} else {
					code = "FSM0001Q";
					strTool = new StringTool(rsrc.get("FSM0001Q"));
					strTool.replace("{path}", file.getPath());
					msgType = 3; // ConflictMessageResource.CHK_QUESTION;
				}
			} else{
				File parent = file.getParentFile();
				// A bare file name has no parent file, so a relative name with no directory part
				// is also reported as an error.
				if(parent == null || !parent.exists()) {
					code = "FSM0003E";
					strTool = new StringTool(rsrc.get("FSM0003E"));
					strTool.replace("{path}", path);
					msgType = 2; // ConflictMessageResource.CHK_ERROR;
				}
			}
		}
		if (strTool != null)
			message = new Message(msgType, 0, code, strTool.toString());
		return message;
	}

	/**
	 * 0 and 1 sort by name ascending and descending, 2 and 3 by modification time; any other value
	 * falls back to name ascending.
	 */
	public static Comparator<File> getComparator(int sortComp) {
		Comparator<File> comp;
		switch(sortComp) {
			case 0:
				comp = FILENAME_COMPARATOR_ASCENDING;
				break;
			case 1:
				comp = FILENAME_COMPARATOR_DESCENDING;
				break;	
			case 2:
				comp = FILEMODIFIED_COMPARATOR_ASCENDING;
				break;
			case 3:
				comp = FILEMODIFIED_COMPARATOR_DESCENDING;
				break;
			default:
				comp = FILENAME_COMPARATOR_ASCENDING;
				break;
		}
		
		return comp;
	}

	/**
	 * Get the files of a directory, sorted by the given comparator.
	 * @param directory
	 * @param fileFilter
	 * @param comparator
	 * @return sorted files or <code>null</code> if passed file is not of directory type
	 * or does not exist or has no read permission.
	 */
	public static File[] getFilesInOrder(File directory, FileFilter fileFilter, Comparator<File> comparator) {
		File[] files = null;
		// check for nullity, exists, isDirectory, canRead
		if(directory == null ||
			!directory.exists() || 
			!directory.isDirectory() || 
			!directory.canRead() ) {
			return files;
		}
		if(fileFilter == null) {
			// listFiles may still return null, for example on an IO error, and sortFiles passes
			// that null through.
			files = FileHandler.decorate(directory).listFiles();
		} else {
			files = FileHandler.decorate(directory).listFiles(fileFilter);
		}
		return sortFiles(files, comparator);
	}
	
	/**
	 * Get the files of a directory, sorted by the given comparator.
	 * @param directory
	 * @param filenameFilter
	 * @param comparator
	 * @return sorted files or <code>null</code> if passed file is not of directory type
	 * or does not exist or has no read permission.
	 */
	public static File[] getFilesInOrder(File directory, FilenameFilter filenameFilter, Comparator<File> comparator) {
		File[] files = null;
		// check for nullity, exists, isDirectory, canRead
		if(directory == null ||
			!directory.exists() || 
			!directory.isDirectory() || 
			!directory.canRead() ) {
			return files;
		}
		if(filenameFilter == null) {
			files = FileHandler.decorate(directory).listFiles();
		} else {
			files = FileHandler.decorate(directory).listFiles(filenameFilter);
		}
		return sortFiles(files, comparator);
	}
	
	/**
	 * Sort array of files according comparator.
	 * @param files
	 * @param comparator
	 * @return no new array but same array sorted.
	 */
	public static File[] sortFiles(File[] files, Comparator<File> comparator) {

		if(comparator == null) {
			return files;
		}
		if(files == null) {
			return files;
		}
		// Sorts in place; the caller's array is reordered and returned.
		Arrays.sort(files, comparator);
		return files;
	}	   
	
    /**
     * Collects files below a base directory.
     * <p>
     * Directories accepted by the directory filter are searched recursively;
     * files accepted by the file filter are added.
     *
     * @param baseDir the base directory
     * @param directoryFilter a filter to select the sub directories to descend into, or null
     * @param fileFilter The filter used to chose the contents of the directories
     * @param fileList collection to add the files to, or null to create a new one
     * @return The collection of collected files
     */
    public static Collection<File> listFiles(File baseDir, FileFilter directoryFilter, FileFilter fileFilter, Collection<File> fileList) {
    	
    	if(fileList == null) {
    		fileList = new LinkedList<File> ();
    	}
        
        // A directory only adds files found by fileFilter directly inside it; a plain file is
        // added only if fileFilter accepts it, so fileFilter must not be null here.
        if (baseDir.isDirectory()) {
        	if(directoryFilter != null) {
        		// include all dirs which match.
	            File[] dirs = FileHandler.decorate(baseDir).listFiles(directoryFilter);
	            // recursive
	            for(int i = 0; dirs != null && i < dirs.length; i++) {
	            	// Recurses into every accepted subdirectory; the same fileList collects
	            	// results across all levels.
	            	listFiles(dirs[i], directoryFilter, fileFilter, fileList);            	
	            }
        	}
        	// add only valid files under valid dirs
        	File[] dirs = FileHandler.decorate(baseDir).listFiles(fileFilter);
        	if(dirs != null) {
        		fileList.addAll(Arrays.asList(dirs));
        	}
        } else {
        	if(baseDir.isFile() && 
        			fileFilter.accept(baseDir)) {
        		fileList.add(baseDir);       		
        	}
        }

        return fileList;
    }
}
