package com.dortator.android.app.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A network stream may skip fewer bytes than asked, or none, before its end; BitmapFactory then
 * fails to decode. This skip reads a byte when the stream skips none, so it stops only at the end.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long step = in.skip(n - skipped);
			if (step == 0) {
				if (read() < 0) break;
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}
