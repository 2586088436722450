/*
 * Streams a file through MessageDigest in 8 KB chunks and formats the MD5 digest as hex.
 */
package com.lorvetro.nmsclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件MD5
 */
public class MD5Util {

	/** 文件的小写32位十六进制MD5 */
	public static String getFileMD5String(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			// The loop stops when read returns -1 at end of file. The finally block closes the
			// stream even when a read throws.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// Masking gives 0 to 255, so byte -1 prints as ff rather than a sign-extended value,
			// and the 16 digest bytes always give 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
