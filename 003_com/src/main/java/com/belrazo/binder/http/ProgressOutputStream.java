/*
 * Pass-through stream that counts written bytes and reports the running total to a LongCallback
 * after every write.
 */
package com.belrazo.binder.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends FilterOutputStream {
	private final LongCallback listener;
	private long bytesWritten;

	public ProgressOutputStream(OutputStream out, LongCallback listener) {
		super(out);
		this.listener = listener;
		this.bytesWritten = 0;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// Writing the whole range to out avoids FilterOutputStream's byte-by-byte default;
		// write(byte[]) also lands here, so every write is counted.
		out.write(buffer, offset, count);
		bytesWritten += count;
		listener.onValue(this.bytesWritten);
	}

	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		bytesWritten++;
		listener.onValue(this.bytesWritten);
	}
}
