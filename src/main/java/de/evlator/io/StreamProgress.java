/*
 * Progress record shared with StreamUtil.pump: the pump adds to progressed, and setting abort
 * stops the copy. A length of -1 means unknown, so isEnd reports true from the start.
 */
package de.evlator.io;

public class StreamProgress {

	long progressed;

	private long length;

	boolean abort;

	{
		this.progressed = 0;
		this.length = -1;
		this.abort = false;
	}

	public long getProgressed() {
		return this.progressed;
	}

	public long getLength() {
		return this.length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public boolean isEnd() {
		return this.length <= this.progressed;
	}

	public boolean isAborted() {
		return this.abort;
	}

	public void abort() {
		this.abort = true;
	}

}
