/*
 * Picks the encoding that a leading byte-order mark names and hides the mark from the reader.
 * Reads and close go to an inner InputStreamReader.
 */
package com.lorvetro.nmsclient.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * 读取文本时跳过文件开头的BOM，按BOM确定编码，没有BOM时用默认编码
 */
public class UnicodeReader extends Reader {
	private final InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEnc) throws IOException {
		// Four bytes of pushback room cover the most this constructor ever unreads, which is all
		// four peeked bytes when no mark matches.
		PushbackInputStream pin = new PushbackInputStream(in, 4);
		byte[] bom = new byte[4];
		int n = pin.read(bom, 0, 4);
		String enc = defaultEnc;
		int skip = 0;
		// UTF-8 is tested first. For example, EF BB BF 41 gives UTF-8 with skip 3, and FF FE 41 00
		// gives UTF-16LE with skip 2.
		if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			enc = "UTF-8";
			skip = 3;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			enc = "UTF-16BE";
			skip = 2;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			enc = "UTF-16LE";
			skip = 2;
		}
		// Only the bytes after the mark go back. On an empty stream n is -1, so nothing is unread,
		// and read may also return fewer than four bytes.
		if (n > skip) {
			pin.unread(bom, skip, n - skip);
		}
		reader = new InputStreamReader(pin, enc);
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	public void close() throws IOException {
		reader.close();
	}
}
