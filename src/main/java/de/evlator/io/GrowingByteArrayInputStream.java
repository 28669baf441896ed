package de.evlator.io;

import de.evlator.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * FIFO byte buffer shared with a GrowingByteArrayOutputStream: bytes written to the paired output
 * become readable here. Valid data is buffer[offset .. offset+length).
 */
public class GrowingByteArrayInputStream extends InputStream {

	static final int DEFAULT_GROWSIZE = 32 * 1024; // autogrow in chunks of 32.768

	GrowingByteArrayOutputStream output;

	private int growSize;

	private byte[] buffer = Helper.EMPTY_BYTE_ARRAY;

	private int offset;

	private int length;

	private boolean closed;

	private static final String EMPTY_STRING = "";

	/**
	 * connect=true creates the paired output stream; connect=false is used when the output side
	 * creates this stream.
	 */
	GrowingByteArrayInputStream(int growSize, boolean connect) {
		if (connect)
			(this.output = new GrowingByteArrayOutputStream(growSize, false)).input = this;

		this.growSize = growSize;
	}

	public GrowingByteArrayInputStream() {
		this(DEFAULT_GROWSIZE, true);
	}

	public GrowingByteArrayInputStream(int growSize) {
		this(growSize, true);
	}

	public OutputStream getOutputStream() {
		return output;
	}

	@Override
	public synchronized void close() throws IOException {
		if (this.closed)
			return;
		this.closed = true;

		// After close, reads and writes throw, and the other accessors must not be used.
		this.buffer = null; // just to be idiot-safe
		this.length = 0;
	}

	@Override
	public synchronized int available() throws IOException {
		return this.length;
	}

	@Override
	public synchronized int read() throws IOException {
		if (this.closed)
			throw new IOException();
		else if (this.length == 0)
			return -1; // end of file
		else {
			--this.length;

			return this.buffer[this.offset++] & 0xff;
		}
	}

	@Override
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public synchronized int read(byte b[], int off, int len) throws IOException {
		// A request for 0 bytes also returns -1 here, because len is clamped to what is available.
		if (this.closed)
			throw new IOException();

		// determine length
		len = Math.min(this.length, len);

		// do read
		if (len > 0) {
			// read okay
			System.arraycopy(this.buffer, this.offset, b, off, len);

			this.length -= len;
			this.offset += len;

			return len;
		} else
			// end of file
			return -1;
	}

	void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Data is appended directly after the last unread byte, at offset+length.
	 */
	synchronized void write(byte[] b, int off, int len) throws IOException {
		// ensure the buffer has enough free space
		ensure(len);

		// do the write
		System.arraycopy(b, off, this.buffer, this.offset + this.length, len);

		this.length += len;
	}

	synchronized void write(int v) throws IOException {
		// ensure the buffer has enough free space
		ensure(1);

		// do the write
		this.buffer[this.offset + (this.length++)] = (byte) v;
	}

	/**
	 * Grows the buffer when the total free space is too small; otherwise unread bytes are moved to
	 * the front. Growth is rounded up to whole growSize chunks, e.g. growSize 32768, length 40000,
	 * size 100: new size about 65536+32768 before idealByteArraySize.
	 */
	private void ensure(int size) {
		// do we need to grow?
		if (this.buffer.length - this.offset - this.length < size) {
			// Free space at both ends together is still less than size, so a new array is needed.
			if (this.buffer.length - this.length < size) {
				// copy existing buffer
				byte[] temp = new byte[Helper.idealByteArraySize(this.buffer.length + (size / this.growSize + (size % this.growSize != 0 ? 1 : 0))
						* this.growSize)];
				System.arraycopy(this.buffer, this.offset, temp, 0, this.length);

				// replace buffer by new buffer
				this.buffer = temp;

				// reset offset
				this.offset = 0;
			} else if (this.offset < this.buffer.length)
				// free front space needed
				System.arraycopy(this.buffer, this.offset, this.buffer, 0, this.length);

			// reset offset
			this.offset = 0;
		}
	}

	public byte[] getBytes() {
		if (this.length > 0) {
			// copy current buffer content
			byte[] temp = new byte[this.length];
			// Copies the unread range. The second copy only adds bytes when offset+length is past
			// the end of the array; otherwise it copies 0 bytes.
			System.arraycopy(this.buffer, this.offset, temp, 0, Math.min(this.buffer.length - this.offset, this.length));
			System.arraycopy(this.buffer, 0, temp, Math.min(this.buffer.length - this.offset, this.length), this.length
					- Math.min(this.buffer.length - this.offset, this.length));

			// return result
			return temp;
		} else
			return Helper.EMPTY_BYTE_ARRAY;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[size=" + (this.buffer != null ? this.buffer.length : 0) + " growsize=" + this.growSize + " offset="
				+ this.offset + " length=" + this.length + " closed=" + this.closed + "]";
	}

	/**
	 * std api: clear buffered bytes
	 */
	public void clear() {
		if (!this.closed) {
			this.buffer = Helper.EMPTY_BYTE_ARRAY;
			this.offset = 0;
			this.length = 0;
		}
	}

	/**
	 * std api: return byte buffer without copying it
	 *
	 * buffer must be used 'read-only' and the size is determined by
	 * GrowingByteArrayInputStream.available()
	 */
	public byte[] getBytesNoCopy() {
		// Bytes start at index 0 after align(); only the first available() bytes are valid, and
		// later writes may change the array.
		if (this.length > 0) {
			this.align();

			return this.buffer;
		} else
			return Helper.EMPTY_BYTE_ARRAY;
	}

	/**
	 * std api: get string with Charset.defaultCharset()
	 */
	public String getString() {
		return getString(Charset.defaultCharset());
	}

	/**
	 * std api: get data as string for the specified charset
	 */
	public String getString(Charset charset) {
		if (this.length > 0) {
			if (this.offset + this.length > this.buffer.length)
				this.align();
			return charset.decode(ByteBuffer.wrap(this.buffer, this.offset, this.length)).toString();
		} else
			return EMPTY_STRING;
	}

	/**
	 * align byte buffer to start at offset 0
	 */
	private void align() {
		// Moves data to start at index 0. The rotate loops cover a completely full array whose
		// data wraps around, rotating in whichever direction needs fewer steps.
		if (this.offset != 0) {
			if (this.offset + this.length > this.buffer.length) {
				if (this.buffer.length == this.length) {
					// compute shift direction
					int shift = this.length - 1;
					if (this.buffer.length / 2 > this.offset) {
						while (this.offset-- != 0) {
							// shift down
							byte first = this.buffer[0];
							System.arraycopy(this.buffer, 1, this.buffer, 0, shift);
							this.buffer[shift] = first;
						}
					} else
						while (this.offset++ != this.length) {
							// shift up
							byte last = this.buffer[shift];
							System.arraycopy(this.buffer, 0, this.buffer, 1, shift);
							this.buffer[0] = last;
						}
				}
			} else {
				System.arraycopy(this.buffer, this.offset, this.buffer, 0, this.length);
			}
			this.offset = 0;
		}
	}

	/**
	 * std api: write complete stream to output and clear
	 */
	public int pump(OutputStream output) throws IOException {
		// Hands all unread bytes to output and empties the buffer while keeping its capacity.
		if (this.length > 0) {
			output.write(this.buffer, this.offset, this.length);

			int length = this.length;
			this.offset = this.length = 0;

			return length;
		} else
			return 0;
	}

}
