/*
 * A List<String> that keeps lines in an ArrayList until maxMemoryLines is reached, then copies
 * them all into a SegmentedTextFileDevice and appends there from then on. It supports only
 * appending, clearing, size, reads by index, copied sublists and forward or backward iteration;
 * operations that insert, replace, remove or search throw UnsupportedOperationException. Each read
 * checks memoryLines first, so the in-memory list is used for as long as it exists. Public methods
 * synchronize on the list, and iterators call back into them one step at a time.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.SegmentedTextFileDevice;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A List implementation which initially stores the list data in memory and switches to file
 * based storage once some limit is reached.
 */
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 68566 $")
public class FileBackedList implements List<String> {
	
	/**
	 * List containing lines of text. Is {@code null} once the lines
	 * have been moved to {@link #fileLines}.
	 */
	private List<String> memoryLines = null;
	
	/**
	 * Max. number of lines to keep in memory on the heap. If more lines then 
	 * this limit are written, the lines will be written to a file with a permanently
	 * open {@link SegmentedTextFileDevice} instance.
	 */
	private int maxMemoryLines;
	
	/** 
	 * List containing lines of text. Might be {@code null}.
	 */
	private SegmentedTextFileDevice fileLines = null;
	
	/**
	 * Ensures the system property is read only once, so the init() call made by clear() after a
	 * file switch keeps the limit.
	 */
	private boolean initialised;
	
	/**
	 * Constructs a new empty FileBackedList
	 */
	public FileBackedList() {
		init();
	}

	private void init() {
		if (!this.initialised) {
			// The key is built from the runtime class name, so a subclass reads its own property;
			// the default is 10000 lines.
			this.maxMemoryLines = SysProp.getInteger(this.getClass().getName() + ".maxMemoryLines", 10000);
		}
		this.memoryLines = new ArrayList<String>();
		this.initialised = true;
	}
	
	public synchronized int size() {
		return this.memoryLines != null ? this.memoryLines.size() : 
				this.fileLines != null ? this.fileLines.getLines() : 0;
	}
	
	public synchronized void clear() {
		if (this.memoryLines != null) {
			this.memoryLines.clear();
		} else if (this.fileLines != null) {
			// After the file is cleared, the device is dropped and init() creates an empty memory
			// list, so the list starts again in memory.
			this.fileLines.clear();
			this.fileLines = null;
			this.init();
		}
	}
	
	public synchronized boolean isEmpty() {
		return this.memoryLines != null ? this.memoryLines.isEmpty() :
				this.fileLines != null ? this.fileLines.getLines() == 0 : true; 
	}
	
	public synchronized String[] toArray() {
		throw new UnsupportedOperationException("This operation is prohibitively expensive for FileBackedList and is therefore not supported");
		
	}
	
	public synchronized String get(int index) {
		String obj = null;
		try {
			// If the file read fails, the stack trace is printed and null is returned; an
			// out-of-range index on the memory list throws from ArrayList.
			obj = this.memoryLines != null ? this.memoryLines.get(index) : fileLines != null ? this.fileLines.getLineAt(index) : null;
		} catch (IOException e) {
			e.printStackTrace(Console.ignore);
		}
		return obj;
	}
	
	public synchronized String remove(int index) {
		throw new UnsupportedOperationException("FileBackedList does not support operations which decrease the number of elements");
	}
	
	public synchronized void add(int index, String element) {
		throw new UnsupportedOperationException("FileBackedList does not support insert operations");
	}
	
	public synchronized int indexOf(Object o) {
		throw new UnsupportedOperationException("This operation is prohibitively expensive for FileBackedList and is therefore not supported");
	}
	
	public synchronized int lastIndexOf(Object o) {
		throw new UnsupportedOperationException("This operation is prohibitively expensive for FileBackedList and is therefore not supported");
	}
	
	public synchronized boolean add(String toAdd) {
		// The switch happens before the add that would go over the limit: with a limit of 10000
		// and 10000 lines in memory, the 10001st add moves all 10000 lines to the file and then
		// appends there.
		boolean ret = this.checkLimits();
		if (!ret) {
			// If the switch failed, the line is not added and false is returned; memoryLines is
			// still set, so the next add tries the switch again with a new device.
			return ret;
		}
		if (this.memoryLines != null) {
			ret = this.memoryLines.add(toAdd);
		} else if (this.fileLines != null) {
			try {
				this.fileLines.add(toAdd);
				ret = true;
			} catch (IOException e) {
				e.printStackTrace(Console.ignore);
			}
		}
		return ret;
	}

	private boolean checkLimits() {
		// check limits
		if (this.memoryLines != null && this.memoryLines.size() >= this.maxMemoryLines) {
			boolean ok = false;
			this.fileLines = new SegmentedTextFileDevice();
			// The device is prepared and opened before copying; the memory list is set to null
			// only after every line has been copied.
			this.fileLines.init(null);
			try {
				this.fileLines.open();
				for (String line : this.memoryLines) {
					this.fileLines.add(line);
				}
				this.memoryLines.clear();
				this.memoryLines = null;
				ok = true;
			} catch (IOException e) {
				e.printStackTrace(Console.ignore);
			}
			return ok;
		}
		return true;
	}
	
	public synchronized boolean contains(Object o) {
		throw new UnsupportedOperationException("This operation is prohibitively expensive for FileBackedList and is therefore not supported");
	}
	
	public synchronized boolean remove(Object o) {
		throw new UnsupportedOperationException("FileBackedList does not support operations which decrease the number of elements");
	}
	
	@SuppressWarnings("unchecked")
	public synchronized boolean addAll(int index, Collection c) {
		throw new UnsupportedOperationException("FileBackedList does not support insert operations");
	}
	
	public synchronized boolean addAll(Collection<? extends String> c) {
		boolean ok = true;
		Iterator<? extends String> it = c.iterator();
		while (it.hasNext()) {
			String element = (String)it.next();
			// Adding continues after a failure; the result is false if any single add failed.
			ok &= this.add(element);
		}
		return ok;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized boolean containsAll(Collection c) {
		throw new UnsupportedOperationException("This operation is prohibitively expensive for FileBackedList and is therefore not supported");
	}
	
	@SuppressWarnings("unchecked")
	public synchronized boolean removeAll(Collection c) {
		throw new UnsupportedOperationException("FileBackedList does not support operations which decrease the number of elements");
	}
	
	@SuppressWarnings("unchecked")
	public synchronized boolean retainAll(Collection c) {
		throw new UnsupportedOperationException("FileBackedList does not support operations which decrease the number of elements");
	}
	
	/**
	 * The iterator is not synchronized itself; each step makes its own synchronized call to size()
	 * or get().
	 */
	public Iterator<String> iterator() {
		return new FileBackedListIterator();
	}
	
	public synchronized List<String> subList(int fromIndex, int toIndex) {
		// Returns a separate ArrayList copy filled through get, so changes to it are not written
		// back.
		List<String> ret = new ArrayList<String>(toIndex-fromIndex);
		for (int i = fromIndex; i < toIndex; i++) {
			ret.add(this.get(i));
		}
		return ret;
	}
	
	public ListIterator<String> listIterator() {
		// The cast works because iterator() always returns a FileBackedListIterator, which
		// implements ListIterator.
		return (ListIterator<String>) this.iterator();
	}
	
	public ListIterator<String> listIterator(int index) {
		return new FileBackedListIterator(index);
	}
	
	public String set(int index, String element) {
		throw new UnsupportedOperationException("FileBackedList does not support set operations");
	}
	
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("This operation is prohibitively expensive for FileBackedList and is therefore not supported");
	}	
	
	
	/**
	 * True when index is below the current line count of whichever storage is in use; false when
	 * neither storage exists.
	 */
	protected boolean hasNextAfter(int index) {
		boolean ret = false;
		if(this.memoryLines != null){
			ret = index < this.memoryLines.size();
		} else if(this.fileLines != null){
			ret = index < this.fileLines.getLines();
		}
		return ret;
	}
	
	protected boolean hasPreviousBefore(int index){
		return index > 0;
	}
	
	@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 68566 $")
	private class FileBackedListIterator implements ListIterator<String> {
		
		// index of the element before the next one to return
		int index; 
		
		private FileBackedListIterator() {
			this(0);
		}
		
		/**
		 * Iterates over the list starting at position index
		 * 
		 * @param index index to start with (position of first element to be returned by {@link #next()})
		 */
		private FileBackedListIterator(int index) {
			// index may equal size(), which places the iterator after the last element.
			if(index < 0 || index > size()) {
				throw new IndexOutOfBoundsException();
			}
			this.index = index - 1;
		}
		
		public int nextIndex() {
			int size = size();
			// The result is capped at size(), so hasNext() and next() compare against size() to
			// detect the end.
			int nextIndex = index+1;
			if(nextIndex >= size) {
				nextIndex = size;
			}
			return nextIndex;
		}
		
		public int previousIndex() {
			return index;
		}

		public void remove() {
			throw new UnsupportedOperationException("FileBackedList does not support operations which decrease the number of elements");
		}
	
		public boolean hasNext() {
			return nextIndex() != size();
		}
		
		public boolean hasPrevious() {
			return previousIndex() != -1;
		}
		
		public String next() {
			// Example: on a fresh iterator over two lines, index -1 gives nextIndex 0; get(0) is
			// returned and index becomes 0.
			int nextIndex = nextIndex();
			if(nextIndex == size()) {
				throw new NoSuchElementException("End of list");
			}
			index = nextIndex;
			return get(index);
		}
	
		public String previous() {
			int previousIndex = previousIndex();
			if(previousIndex == -1) {
				throw new NoSuchElementException("Beginning of list");
			}
			index = previousIndex;
			String result = FileBackedList.this.get(index);
			index--;
			return result;
		}
		
		public void add(String o) {
			throw new UnsupportedOperationException("FileBackedList does not support insert operations");
		}
		
		public void set(String o) {
			throw new UnsupportedOperationException("FileBackedList does not support replacement operations.");
		}
		
	}
	
}
