package de.evlator.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writing side of the pair; all data and state live in the connected GrowingByteArrayInputStream.
 */
public class GrowingByteArrayOutputStream extends OutputStream {

	GrowingByteArrayInputStream input;

	public GrowingByteArrayOutputStream() {
		this(GrowingByteArrayInputStream.DEFAULT_GROWSIZE, true);
	}

	public GrowingByteArrayOutputStream(int growSize) {
		this(growSize, true);
	}

	GrowingByteArrayOutputStream(int growSize, boolean connect) {
		if (connect)
			(this.input = new GrowingByteArrayInputStream(growSize, false)).output = this;
	}

	@Override
	public void close() throws IOException {
		// Closing either side closes the shared buffer, which makes later writes throw.
		this.input.close();
	}

	@Override
	public void write(int v) throws IOException {
		this.input.write(v);
	}

	@Override
	public void write(byte[] b) throws IOException {
		this.input.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		this.input.write(b, off, len);
	}

	/**
	 * std api: get input stream for this output stream
	 */
	public GrowingByteArrayInputStream getInputStream() {
		return this.input;
	}

	/**
	 * std api: clear output buffer
	 */
	public void clear() {
		this.input.clear();
	}

	/**
	 * std api: get a copy of the buffered data
	 */
	public byte[] getBytes() {
		return this.input.getBytes();
	}

	/**
	 * std api: get output stream buffer without a copy
	 * ... best read GrowingByteArrayInputStream.getBytesNoCopy()
	 */
	public byte[] getBytesNoCopy() {
		// Returns the shared array itself; only the first getInputStream().available() bytes are
		// meaningful.
		return this.input.getBytesNoCopy();
	}

	/**
	 * std api: get string with Charset.defaultCharset()
	 */
	public String getString() {
		return this.input.getString();
	}

	/**
	 * std api: get string with provided charset
	 */
	public String getString(Charset charset) {
		return this.input.getString(charset);
	}

}
