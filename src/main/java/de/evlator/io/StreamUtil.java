/*
 * Helpers that copy an InputStream into an OutputStream or read it fully into a String. Copies go
 * through a single pooled 64 KiB buffer, and a GrowingByteArrayInputStream is handled by its own
 * buffer methods, without looping over read.
 */
package de.evlator.io;

import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {

	private static final int BUFFERSIZE = 64 * 1024;

	/**
	 * Pool of at most one spare buffer. take hands it out and leaves the slot empty, so concurrent
	 * pumps get fresh arrays, and put keeps just one returned buffer.
	 */
	private static byte[] mBuffer;

	/**
	 * @see StreamUtil#getContent(InputStream, Charset)
	 */
	public static String getContent(InputStream input) throws IOException {
		return getContent(input, Charset.defaultCharset());
	}

	/**
	 * @see StreamUtil#getContent(InputStream, Charset, StreamProgress)
	 */
	public static String getContent(InputStream input, Charset charset) throws IOException {
		return getContent(input, charset, null);
	}

	/**
	 * @see StreamUtil#getContent(InputStream, Charset, StreamProgress)
	 */
	public static String getContent(InputStream input, StreamProgress progress) throws IOException {
		return getContent(input, Charset.defaultCharset(), progress);
	}

	/**
	 * std api: get string content of several InputStream with specified charset
	 *
	 * special handling for GrowingByteArrayInputStream
	 * ... otherwise pump is used to receive complete InputStream
	 */
	public static String getContent(InputStream input, Charset charset, StreamProgress progress) throws IOException {
		// Bytes already held in memory are decoded directly and then cleared, which leaves the
		// stream empty just as a full read would.
		if (input instanceof GrowingByteArrayInputStream) {
			GrowingByteArrayInputStream in = (GrowingByteArrayInputStream) input;
			final String ret = in.getString(charset);
			in.clear();
			return ret;
		} else {
			// use pump by create an output stream
			GrowingByteArrayOutputStream output = new GrowingByteArrayOutputStream();
			try {
				pump(input, output, progress);

				return output.getString(charset);
			} finally {
				output.close();
			}
		}
	}

	public static int pump(InputStream input, OutputStream output) throws IOException {
		if (input instanceof GrowingByteArrayInputStream)
			return ((GrowingByteArrayInputStream) input).pump(output);
		else {
			int total = 0;

			byte[] buffer = take();
			try {
				// The loop also stops when read returns 0, not only on -1.
				for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
					output.write(buffer, 0, read);

					total += read;
				}
			} finally {
				StreamUtil.put(buffer);
			}

			return total;
		}
	}

	public static int pump(InputStream input, OutputStream output, StreamProgress progress) throws IOException {
		if (progress == null)
			return pump(input, output);

		int total = 0;

		byte[] buffer = take();
		try {
			int read;
			// Abort is checked after each read, so once it is set the chunk just read is dropped
			// and never written or counted.
			for (read = input.read(buffer); !progress.abort && read > 0; read = input.read(buffer)) {
				output.write(buffer, 0, read);

				total += read;
				progress.progressed += read;
			}
		} finally {
			StreamUtil.put(buffer);
		}

		return total;
	}

	private static synchronized byte[] take() {
		if (mBuffer != null) {
			byte[] buffer = mBuffer;
			mBuffer = null;

			return buffer;
		} else
			return new byte[BUFFERSIZE];
	}

	/**
	 * When the slot is already filled by another caller's buffer, the returned one is discarded
	 * and left to garbage collection.
	 */
	private static synchronized void put(byte[] buffer) {
		if (mBuffer == null)
			mBuffer = buffer;
		else
			Log.d(StreamUtil.class, ".put(...) - there was a buffer -> dropping");
	}

}
