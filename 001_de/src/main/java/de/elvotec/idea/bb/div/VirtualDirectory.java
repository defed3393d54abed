package de.elvotec.idea.bb.div;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.utils.FileHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;

/**
 * Spreads files over numbered subdirectories of a root directory, so that a single
 * directory never holds more than a given number of files. When using a File System
 * with a smaller limit (eg. 4096 files) the maximum number of files inside a single
 * directory can be reduced accordingly.<br>
<br>
 */
@RevisionInfo(revision="$Revision: 62891 $",name="$Name: 16.0.0.687_201612052302 $")
public class VirtualDirectory implements Serializable
{

    private static final long serialVersionUID = -5305191929515717089L;

    /** The default maximum of files that can be present inside one subdirectory */
    public static final int DEFAULT_LIMIT = 10000;
    
    public static final String DEFAULT_DIR_PREFIX = "subdir";
    
    public static final String DIR_SUFFIX_FORMAT = "{0,number,00000}";
    
    private MessageFormat formatter = new MessageFormat(DIR_SUFFIX_FORMAT);


    /** The root directory */
    private final File root;

    /** The maximum number of files that can be present inside one subdirectory */
    private final int maxFiles;

    /** Filefilter used for matching */
    private FileFilter fileFilter;

    /** The file extension to accept  */
    private String fileExtension;

    /** The current directory. */
    private File currentDirectory;
    
    /**
     * The current prefix for directories.
     */
    private String dirPrefix = DEFAULT_DIR_PREFIX;
    
    
    /**
     * Whether the last call to getDirectory() created a new subdirectory.
     */
    private boolean directoryNew = false;
    
    /**
     * The current number of subfolders, namely the suffix.
     */
    private int currentSubDirCount = 0;
    
    /**
     * The current number of files in the current subdir.
     */
    private int currentSubDirFileCount = 0;
    
    
    /**
     *  If set, the files per subdirectory are counted in memory instead of listing the directory.
     */
    private boolean relaxedDirCreation;
    
    

    /**
     * Construct a Directory with the given root directory.
     * The maximum number of files that can be present inside one subdirectory is the default.
     *
     * @param root The root directory
     */
    public VirtualDirectory(File root)
    {
        this.root = root;
        this.currentDirectory = root;
        this.maxFiles = DEFAULT_LIMIT;
        this.setFileExtension(null);
        // The formatter combines the prefix with the five-digit suffix pattern, so with the
        // default prefix suffix 7 formats as "subdir00007"; getDirectorySuffix parses names back
        // with this same pattern.
        this.formatter = new MessageFormat(dirPrefix + DIR_SUFFIX_FORMAT);
    }

    /**
     * Construct a Directory with the given root directory.
     *
     * @param root The root directory
     * @param maxFiles The maximum number of files that can be present inside one subdirectory
     */
    public VirtualDirectory(File root, int maxFiles)
    {
        this.root = root;
        this.currentDirectory = root;
        this.maxFiles = maxFiles;
        this.setFileExtension(null);
        this.formatter = new MessageFormat(dirPrefix + DIR_SUFFIX_FORMAT);
    }

    /**
     * Construct a Directory with the given root directory.
     *
     * @param root The root directory
     * @param maxFiles The maximum number of files that can be present inside one subdirectory
     * @param fileExtension the file extension to accept, null for all files
     */
    public VirtualDirectory(File root, int maxFiles, String fileExtension)
    {
        this.root = root;
        this.currentDirectory = root;
        this.maxFiles = maxFiles;
        this.setFileExtension(fileExtension);
        this.formatter = new MessageFormat(dirPrefix + DIR_SUFFIX_FORMAT);
    }

    /**
     * Gets the root directory represented by a java.io.File object.
     *
     * @return the root directory of this object.
     */
    public File getRoot()
    {
        return root;
    }

    /**
     * Gets the maximum number of files that can be present inside one subdirectory
     *
     * @return the maximum number of files that can be present inside one subdirectory.
     */
    public int getMaxFiles()
    {
        return maxFiles;
    }

    /**
     * Gets a String representing the file extension for files accepted by this
     * Directory.
     *
     * @return the file extension for accepted files or null if there are none set.
     */
    public String getFileExtension()
    {
        return fileExtension;
    }

    /**
     * Sets the file extension (name ending) of the files that this
     * directory accepts.
     *
     * @param fileExtension a String holding the file extension to accept.
     */
    private void setFileExtension(String fileExtension)
    {
        this.fileFilter = new ExtensionFilter(fileExtension);
        this.fileExtension = fileExtension;
    }

    /**
     * Returns an array of java.io.File Objects read from a directory.
     * If the directory is not usable, the files of the root directory are listed.
     *
     * @return a java.io.File array with the accepted files of a directory, null if the
     *         contents cannot be listed.
     */
    public File[] getFilesFrom(File dir)
    {
        if (dir != null && dir.exists() && dir.isDirectory())
            return FileHandler.decorate(dir).listFiles(fileFilter);
        return FileHandler.decorate(this.root).listFiles(fileFilter);
    }

    /**
     * Returns the directories contained in a directory.
     *
     * @return a java.io.File array with the subdirectories of a directory, empty if
     *         dir is null, a file or does not exist.
     */
    public File[] getDirectoriesFrom(File dir)
    {
        if (dir == null || dir.isFile() || !dir.exists())
            return new File[0];
        return FileHandler.decorate(dir).listFiles(new DirectoryFilter());
    }

    public FileFilter getFileFilter()
    {
        return fileFilter;
    }
    
    public File[] getFilesFromCurrentDirectory()
    {
        return getFilesFrom(this.currentDirectory);
    }

    public File[] getDirectoriesFromCurrentDirectory()
    {
        return getDirectoriesFrom(this.currentDirectory);
    }
    
    /**
     * Tries to read all the involved folders from the <b>dir</b> parameter,
     * replying to the client with all involved (children) subdirectories.
     * 
     * @param dir the starting directory.
     * @return the subdirectories, deriving from 'dir', matching the <i>dirPrefix</i> member.
     */
    public File[] getSubdirectoriesFrom(File dir)
    {
       // PRE: 
       // The argument must be not null.
       // The argument has to exist and has to be a directory.
       
       // 1. List all the subdirectories with the given prefix
       return FileHandler.decorate(dir).listFiles(new SubDirectoryFilter(this.dirPrefix));
    }
    
    /**
     * Returns an File array of all Files and Directories in the current
     * subdirectory.
     *
     * @return an File array of Objects, if the current subdirectory is empty, the array is of size 0.
     */
    public File[] getAllFromCurrentDirectory()
    {
        return FileHandler.decorate(this.currentDirectory).listFiles();
    }

    /**
     * Gets the current subdirectory, the one returned by the last getDirectory() call.
     *
     * @return current subdirectory.
     */
    public File getCurrentDirectory()
    {
        return this.currentDirectory;
    }

    /**
     * @return the dirPrefix
     */
    public String getDirPrefix()
    {
        return this.dirPrefix;
    }

    /**
     * @param dirPrefix the dirPrefix to set
     */
    public void setDirPrefix(String dirPrefix)
    {
        this.dirPrefix = dirPrefix;
        // The formatter is rebuilt here because getDirectorySuffix parses with it; a stale
        // formatter would reject directories named with the new prefix.
        this.formatter = new MessageFormat(dirPrefix + DIR_SUFFIX_FORMAT);
    }

    /**
     * @return the directoryNew
     */
    public boolean isDirectoryNew()
    {
      return this.directoryNew;
    }
    
    
    /**
     * Tells the method to fetch the most appropriate subdirectory and return it to 
     * the client.
     * It has been built to reduce the File operations over the folders.
     * 
     * @return the subdirectory to use, a new one if the latest subdirectory is full.
     */
    public File getDirectory()
    {
      if (!this.root.exists())
        this.root.mkdirs();
      
      if (this.relaxedDirCreation)
      {
        // The files are counted in memory instead of listing the folder; a new folder 
        // is only created once more than maxFiles files have been handed out.
        
        if (this.currentSubDirCount == 0)
        {
          // The first call in relaxed mode looks once at the numbered directories already on
          // disk; afterwards only the in-memory counters are consulted.
          File subdirs[] = getSubdirectoriesFrom(this.root);
          Arrays.sort(subdirs, new SubDirectoryComparator(new MessageFormat(this.dirPrefix + DIR_SUFFIX_FORMAT)));
          if (subdirs.length > 0)
          {
            this.currentSubDirCount = getDirectorySuffix(subdirs[0]);
            this.currentDirectory = subdirs[0];
            File files[] = getFilesFrom(subdirs[0]);
            this.currentSubDirFileCount = files != null ? files.length : 0;
          }
          if (subdirs.length == 0 || this.currentSubDirFileCount >= this.maxFiles)
          {
            this.currentSubDirCount++;
            this.currentSubDirFileCount = 0;
            this.currentDirectory = new File(this.root, createDirName(this.currentSubDirCount));
          }
          this.currentSubDirFileCount++;
          this.directoryNew = !this.currentDirectory.exists();
          this.currentDirectory.mkdirs();
          
          return this.currentDirectory;
        }
        
        // The count is checked before it is incremented, so a directory receives maxFiles + 1
        // handouts before the next is created; with maxFiles 2, calls one to three return
        // subdir00001 and the fourth returns subdir00002.
        if (this.currentSubDirFileCount > this.maxFiles)
        {
          this.currentSubDirFileCount = 1;
          this.currentSubDirCount++;
          this.currentDirectory = new File(this.root, createDirName(this.currentSubDirCount));
          this.currentDirectory.mkdirs();
          
          this.directoryNew = true;
          return this.currentDirectory;
        }
        
        
        this.directoryNew = false;
        
        this.currentSubDirFileCount++;
        return this.currentDirectory;
      }
      
      // Without relaxed mode every call lists the root and counts files again, so the directory
      // chosen always reflects what is actually on disk.
      File subdirs[] = getSubdirectoriesFrom(this.root);
      
      // Sort the subdirs by their suffix, highest first.
      Arrays.sort(subdirs, new SubDirectoryComparator(new MessageFormat(this.dirPrefix + DIR_SUFFIX_FORMAT)));
      
      if (subdirs.length > 0)
      {
        // get the highest suffix
        int subs = getDirectorySuffix(subdirs[0]);
        // The files are counted in the highest subdirectory, subdirs[0].
        File files[] = getFilesFrom(subdirs[0]);
        
        // A full directory yields the highest suffix plus one, so gaps in the numbering are never
        // refilled.
        if (files.length >= this.maxFiles)
        {
          
          // I can create a subdir with the last suffix incremented.
          this.currentSubDirCount = subs + 1;
          File newSubDir = new File(this.root, createDirName(this.currentSubDirCount));
          newSubDir.mkdirs();
          this.currentDirectory = newSubDir;
          this.directoryNew = true;
          return this.currentDirectory;
        }
        
        // I return the latest folder.
        this.currentDirectory = subdirs[0];
        
        this.directoryNew = false;
        return this.currentDirectory;
      }
      
      // Otherwise, there are no directories into the root directory.
      // I create the first one.
      this.currentDirectory = new File(this.root, createDirName(1));
      this.currentDirectory.mkdirs();
      this.directoryNew = true;
      
      return this.currentDirectory;
    }
    

    /**
     * Returns an array of all Files in the virtual Directory obeying the
     * predetermined file Filter. If there are no accepted Files, the array is
     * of size 0.
     *
     * @return a File array of Objects.
     */
    public File[] getAllFiles()
    {
        Deque<File[]> filesStack = new ArrayDeque<File[]>();
        Deque<File[]> dirStack = new ArrayDeque<File[]>();
        int count = 0;
        // Root files are collected first, but the stack is popped last-in-first-out, so in the
        // result they come after the files of the subdirectories.
        File[] files = getFilesFrom(this.root);
        if (files != null && files.length > 0)
        {
            count+=files.length;
            filesStack.push(files);
        }
        File[] dirs = getDirectoriesFrom(this.root);
        if ( dirs != null && dirs.length > 0)
            dirStack.push(dirs);

        while (!dirStack.isEmpty())
        {
            File[] subdirs = dirStack.pop();
            for (File subdir : subdirs)
            {
                files = getFilesFrom(subdir);
                if (files != null && files.length > 0)
                {
                    count+=files.length;
                    filesStack.push(files);
                }
                dirs = getDirectoriesFrom(subdir);
                if ( dirs != null && dirs.length > 0)
                    dirStack.push(dirs);
            }
        }

        // The result array is sized from the running count, so every pushed array fits exactly and
        // the copy below never overruns.
        File result[] = new File[count];
        int pos = 0;
        while (!filesStack.isEmpty())
        {
            File[] f = filesStack.pop();
            System.arraycopy(f, 0, result, pos, f.length);
            pos+=f.length;
        }
        return result;
    }

    /**
     * Returns the total size of all files in this Directory structure.
     * @return sizeOf all accepted files in this Directory structure
     */
    public long sizeOf()
    {
        File files[] = getAllFiles();
        long ret = 0;
        // getFilesFrom can return null when a listing fails; such directories are skipped while
        // counting, so the result holds only the files that could be listed.
        if (files != null)
            for (File file : files)
                ret+=file.length();
        return ret;
    }

    /**
     * Deletes all accepted files in this Directory structure.
     *
     * @param deleteEmptyDirs true to also delete the subdirectories afterwards
     */
    public void deleteAllFiles(boolean deleteEmptyDirs)
    {
        Deque<File[]> filesStack = new ArrayDeque<File[]>();
        Deque<File[]> dirStack = new ArrayDeque<File[]>();
        Deque<File[]> toDelete = new ArrayDeque<File[]>();

        File files[] = getFilesFrom(this.root);
        if (files != null && files.length > 0)
            filesStack.push(files);
        File[] dirs = getDirectoriesFrom(this.root);
        if ( dirs != null && dirs.length > 0)
            dirStack.push(dirs);

        while (!dirStack.isEmpty())
        {
            File[] subdirs = dirStack.pop();
            // The directory arrays are pushed in discovery order, so popping deletes the deepest
            // ones first; a parent can only be removed after its children because File.delete
            // fails on non-empty directories.
            if (deleteEmptyDirs)
                toDelete.push(subdirs);
            for (File subdir : subdirs)
            {
                files = getFilesFrom(subdir);
                if (files != null && files.length > 0)
                    filesStack.push(files);
                dirs = getDirectoriesFrom(subdir);
                if ( dirs != null && dirs.length > 0)
                    dirStack.push(dirs);
            }
        }
        // Files are deleted before any directory so that directories are empty when their delete
        // is attempted; files that do not match the filter remain and keep their directory alive.
        while (!filesStack.isEmpty())
        {
            File[] f = filesStack.pop();
            for (File f1 : f)
                f1.delete();
        }
        while (!toDelete.isEmpty())
        {
            File[] d = toDelete.pop();
            for (File d1 : d)
                d1.delete();
        }
    }

    /**
     * @return the formatter
     */
    public MessageFormat getFormatter()
    {
        return this.formatter;
    }
    
    /**
     * Output information about this Directory.
     * @return stats
     */
    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder(getClass().getName());
        buff.append(":");
        buff.append("\n  Root=").append(this.root.getAbsolutePath());
        buff.append("\n  Current directory=").append(this.currentDirectory.getAbsolutePath());
        buff.append("\n  Current Subdirectory Count=").append(this.currentSubDirCount);
        buff.append("\n  #Files in current subdirectory=");
        File[] files = getFilesFromCurrentDirectory();
        buff.append(files != null ? files.length : 0);
        return buff.toString();
    }
    
    
    /**
     * Creates a new directory name into the root folder given the correct prefix and suffix.
     * 
     * @param suffix The suffix, the current number of folders under the root dir.
     * @return the directory name
     */
    private String createDirName(int suffix)
    {
      return MessageFormat.format(this.dirPrefix + DIR_SUFFIX_FORMAT, new Object[] {suffix});
    }
    
    
    /**
     * From the parameter subdir, namely a File object, it fetches the relative suffix, the last numeric
     * part of the directory name.
     * 
     * @param dir the dir from which we'd extract the suffix.
     * @return the current directory suffix, the current (last) number of subdirectories.
     */
    private int getDirectorySuffix(File dir)
    {
      // The dir name is the complete name of the directory (no absolute path).
      String name = dir.getName();
      Long count = Long.valueOf(-1);
      
      try
      {
        Object result[] = this.formatter.parse(name);
        
        // The cast relies on MessageFormat parsing integral numbers as Long; a name that does not
        // match the pattern throws instead of returning -1.
        count = (Long) result[0];
      }
      catch (ParseException pe)
      {
        // A name that passed SubDirectoryFilter but fails to parse here is reported as an illegal
        // state rather than skipped.
        throw new IllegalStateException(pe.toString());
      }
      
      return count.intValue();
    }
    
    

    /**
     * This class accepts all Files whose name ends with a given extension.
     */
    @RevisionInfo(revision="$Revision: 62891 $",name="$Name: 16.0.0.687_201612052302 $")
    private static class ExtensionFilter implements FileFilter, Serializable
    {
        private static final long serialVersionUID = 1L;

        /** The extension to accept */
        String extension;

        /**
         * Create a File FileFilter that accepts a given extension.
         *
         * @param extension extension to match for
         */
        ExtensionFilter(String extension)
        {
            this.extension = extension;
        }

        /**
         * Accepts all files with a given extension.
         * @param file the file
         * @return matches for <i>extension</i>
         */
        @Override
        public boolean accept(File file)
        {
            if (this.extension == null)
            {
                if (file.isFile())
                    return true;
                else
                    return false;
            }
            // A null extension accepts every regular file; otherwise only the name ending is
            // compared, without a dot being added.
            return file.isFile() && file.getName().endsWith(this.extension);
        }
    }

    
    /**
     * Simple file filter to list only directories
     */
    @RevisionInfo(revision="$Revision: 62891 $",name="$Name: 16.0.0.687_201612052302 $")
    private static class DirectoryFilter implements FileFilter
    {

        DirectoryFilter()
        {}

        /**
         * {@inheritDoc}
         * @param dir the directory to check
         * @return true if 'dir' is a directory
         * @see java.io.FileFilter#accept(java.io.File)
         */
        @Override
        public boolean accept(File dir)
        {
            if (dir == null)
                return false;
            return dir.isDirectory();
        }
    }
    
    /**
     * A filter for directories named like
     * <i>dirPrefix + suffix</i>
     */
    @RevisionInfo(revision="$Revision: 62891 $",name="$Name: 16.0.0.687_201612052302 $")
    private static class SubDirectoryFilter implements FileFilter
    {
      
      /**
       * The directory name prefix.
       */
      private final String dirPrefix;
      
      public SubDirectoryFilter(String dirPrefix)
      {
        this.dirPrefix = dirPrefix;
      }
      

      @Override
      public boolean accept(File file)
      {
        if (file == null || !file.isDirectory())
          return false;

        if (file.getName().startsWith(this.dirPrefix))
        {
          MessageFormat format = new MessageFormat(this.dirPrefix + DIR_SUFFIX_FORMAT);
          try
          {
            Object result[] = format.parse(file.getName());
            // The name must yield exactly one parsed value that is a whole number, so names such
            // as "subdirABC" are rejected even though they start with the prefix.
            if (result.length > 1)
              return false;
            else if (result[0] instanceof Integer || result[0] instanceof Long)
              return true;
            else
              return false;   // ensure it's a number
          }
          catch (ParseException pe)
          {
            // If, somehow, i couldn't parse that dirname, do not accept it.
            // print a stack trace but ignore this.
            pe.printStackTrace(Console.ignore);
            return false;
          }
        }
        return false;
      }
    }

    
    
    /**
     * The comparator for subdirectories.
     */
    @RevisionInfo(revision="$Revision: 62891 $",name="$Name: 16.0.0.687_201612052302 $")
    private static class SubDirectoryComparator implements Comparator<File>
    {
      /**
       * The format used to parse the suffix of the directory names.
       */
      private final MessageFormat format;
      
      /**
       * 
       * @param format the format used to parse the suffix of the directory names
       */
      public SubDirectoryComparator(MessageFormat format)
      {
        this.format = format;
      }
      
      
      /**
       * @param obj1 the first directory
       * @param obj2 the second directory
       * @return the result of comparing the two suffixes
       */
      @Override
      public int compare(File obj1, File obj2)
      {
        int result = 0;
        String dir1 = obj1.getName();
        String dir2 = obj2.getName();
        
        Object[] res1 = null;
        Object[] res2 = null;
        
        Comparable c1 = null;
        Comparable c2 = null;
        
        try
        {
          // A parse failure leaves the result at 0, so unparseable names are ordered as equal to
          // their neighbour.
          res1 = this.format.parse(dir1);
          c1 = (Comparable) res1[0];
          res2 = this.format.parse(dir2);
          c2 = (Comparable) res2[0];
          
          // multiply by -1 because i wanna reverse sort this.
          result = - c1.compareTo(c2);
        }
        catch (ParseException pe)
        {
          pe.printStackTrace(Console.ignore);
        }
        
        return result;
      }
    }

    /**
     * @return the relaxedDirCreation
     */
    public boolean isRelaxedDirCreation()
    {
      return this.relaxedDirCreation;
    }

    /**
     * @param relaxedDirCreation the relaxedDirCreation to set
     */
    public void setRelaxedDirCreation(boolean relaxedDirCreation)
    {
      this.relaxedDirCreation = relaxedDirCreation;
    }
}
