/*
 * Passes the file and mode straight to RandomAccessFile, so every read, write and seek is the
 * inherited one.
 */
package com.lorvetro.nmsclient.util.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * 断点续传读写文件
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}
}
