package com.obbetra;

/**
 * A stream implementation that the caller writes, through which a document is read and saved
 * without holding it in a byte array. Secure.openStream reads the document through it and
 * Secure.saveToStream writes the saved document to it.
 */
public interface Stream
	{
		/**
		 * Reads bytes from the stream.
		 * @param position The position in the stream of the first byte to read.
		 * @param buffer The buffer to fill.
		 * @return Returns the number of bytes read into the buffer, or -1 at the end of the stream.
		 */
		int read(long position, byte[] buffer);

		/**
		 * Appends bytes to the stream.
		 * @param buffer The bytes to append.
		 * @return Returns true after the bytes were written otherwise false.
		 */
		boolean write(byte[] buffer);
	}
