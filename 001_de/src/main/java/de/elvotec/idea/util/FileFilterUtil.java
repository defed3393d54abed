/*
 * Small file-filter combinators, each usable both as a FileFilter and as a FilenameFilter. The
 * static factories return shared instances for the directory, file and exists tests, and new
 * instances for name, regex, prefix and suffix tests and for and/or/not, which can be nested.
 * AbstractIFileFilter maps the (dir, name) form onto accept(File), so most filters implement only
 * the File form.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public class FileFilterUtil {
	
	/**
	 * Joins both JDK filter types, so one filter can be passed to either listFiles overload of
	 * File.
	 */
	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	public interface IFileFilter extends FileFilter, FilenameFilter {
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private abstract static class AbstractIFileFilter implements IFileFilter {

		/**
		 * Builds the child File, so tests on the file system such as isDirectory or exists look at
		 * the entry inside dir.
		 */
		public boolean accept(File dir, String name) {
			return this.accept(new File(dir, name));
		}
		
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class And extends AbstractIFileFilter {

		private IFileFilter left;
		private IFileFilter right;

		public And(IFileFilter left, IFileFilter right) {
			super();
			this.left = left;
			this.right = right;
		}

		public boolean accept(File pathname) {
			// Short-circuits: right is not evaluated when left rejects the file.
			return this.left.accept(pathname) && this.right.accept(pathname);
		}
		
	}
	
	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class Or extends AbstractIFileFilter {

		private IFileFilter left;
		private IFileFilter right;

		public Or(IFileFilter left, IFileFilter right) {
			super();
			this.left = left;
			this.right = right;
		}

		public boolean accept(File pathname) {
			// Short-circuits: right is not evaluated when left already accepts the file.
			return this.left.accept(pathname) || this.right.accept(pathname);
		}
		
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class Suffix extends AbstractIFileFilter {

		private String suffix;

		public Suffix(String suffix) {
			super();
			this.suffix = suffix;
		}
		
		public boolean accept(File pathname) {
			// Case-sensitive test on the last path element only; the (dir, name) override below
			// skips creating a File.
			return pathname.getName().endsWith(this.suffix);
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(this.suffix);
		}
		
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class Prefix extends AbstractIFileFilter {

		private String prefix;

		public Prefix(String prefix) {
			super();
			this.prefix = prefix;
		}
		
		public boolean accept(File pathname) {
			return pathname.getName().startsWith(this.prefix);
		}

		public boolean accept(File dir, String name) {
			return name.startsWith(this.prefix);
		}
		
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class Directory extends AbstractIFileFilter {
		
		/**
		 * Private constructor; the single instance is handed out by directory().
		 */
		private Directory() {
			// singleton...
		}

		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
		
	}
	
	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class IsFile extends AbstractIFileFilter {
		
		private IsFile() {
			// singleton...
		}

		public boolean accept(File pathname) {
			return pathname.isFile();
		}
		
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class Exists extends AbstractIFileFilter {
		
		private Exists() {
			// singleton...
		}

		public boolean accept(File pathname) {
			return pathname.exists();
		}
		
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class Not extends AbstractIFileFilter {

		private IFileFilter left;

		public Not(IFileFilter left) {
			super();
			this.left = left;
		}
		
		public boolean accept(File pathname) {
			return !this.left.accept(pathname);
		}
		
	}

	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class Name extends AbstractIFileFilter {

		private String name;

		public Name(String name) {
			super();
			this.name = name;
		}
		
		public boolean accept(File pathname) {
			// Exact, case-sensitive match of the last path element, not of the full path.
			return pathname.getName().equals(this.name);
		}
		
	}
	
	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
	private static class NamePattern extends AbstractIFileFilter {

		private Pattern pattern;

		public NamePattern(String pattern) {
			super();
			// Compiled once here; an invalid expression throws PatternSyntaxException when the
			// filter is created, not when it is used.
			this.pattern = Pattern.compile(pattern);
		}
		
		public boolean accept(File pathname) {
			Matcher matcher = this.pattern.matcher(pathname.getName());
			// matches() requires the whole name to match: "\\d+\\.dat" accepts "12.dat" but
			// rejects "a12.dat".
			return matcher.matches();
		}
		
	}
	

	/**
	 * These filters hold no state, so one shared instance of each is enough.
	 */
	private static final Directory DIRECTORY = new Directory();

	public static IFileFilter directory() {
		return DIRECTORY;
	}

	private static final IsFile ISFILE = new IsFile();

	public static IFileFilter isFile() {
		return ISFILE;
	}

	private static final Exists EXISTS = new Exists();
	
	public static IFileFilter exists() {
		return EXISTS;
	}

	/**
	 * Filters nest, e.g. and(isFile(), suffix(".dat")) accepts only regular files whose names end
	 * in ".dat".
	 */
	public static IFileFilter and(IFileFilter left, IFileFilter right){
		return new And(left, right);
	}

	public static IFileFilter or(IFileFilter left, IFileFilter right){
		return new Or(left, right);
	}

	public static IFileFilter not(IFileFilter left){
		return new Not(left);
	}

	public static IFileFilter name(String name) {
		return new Name(name);
	}

	public static IFileFilter namePattern(String pattern) {
		return new NamePattern(pattern);
	}

	public static IFileFilter prefix(String prefix) {
		return new Prefix(prefix);
	}

	public static IFileFilter suffix(String suffix) {
		return new Suffix(suffix);
	}

}
