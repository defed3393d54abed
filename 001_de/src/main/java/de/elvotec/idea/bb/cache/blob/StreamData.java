package de.elvotec.idea.bb.cache.blob;

import java.io.Serializable;

/**
 * A chunk of the data of a blob: a buffer, the position of the data in it and its length
 * (-1 at the end of the data).
 */
public class StreamData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the buffer */
	public final byte[] data;

	/** the position of the chunk in the buffer */
	public final int pos;

	/** the number of bytes of the chunk, -1 at the end of the data */
	public final int length;

	/**
	 * The buffer is kept, not copied. The chunk spans data[pos] to data[pos + length - 1], unless
	 * length is -1.
	 */
	public StreamData(byte[] data, int pos, int length) {
		this.data = data;
		this.pos = pos;
		this.length = length;
	}
}
